/*
 * Lists the possible outcomes when someone tries to join a duel.
 */
package com.example.lernappk.duel

enum class JoinResult {
    SUCCESS,
    INVALID_CODE,
    NO_ACCESS
}

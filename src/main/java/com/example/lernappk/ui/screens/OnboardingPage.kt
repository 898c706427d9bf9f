/*
 * Holds the emoji, title and description for one onboarding page.
 */
package com.example.lernappk.ui.screens

data class OnboardingPage(val emoji: String, val title: String, val description: String)

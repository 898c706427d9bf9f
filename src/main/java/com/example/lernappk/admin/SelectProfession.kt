/*
 * Click handler that writes its profession's name into the shared selectedProfession state when
 * invoked.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState
import com.example.lernappk.profession.Profession

class SelectProfession(private val profession: Profession, private val selectedProfession: MutableState<String>) : () -> Unit {
    override fun invoke() { selectedProfession.value = profession.name }
}

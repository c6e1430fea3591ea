/*
 * Creates a new dropdown visibility state, starting hidden, on every call; nothing is remembered
 * here.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SmallSearchDropdownStateProvider : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}

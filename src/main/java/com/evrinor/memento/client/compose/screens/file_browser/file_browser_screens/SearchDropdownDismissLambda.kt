/*
 * Hides the small search dropdown at once and opens the path loading and scrolling dialog later,
 * from a coroutine on the given scope.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SearchDropdownDismissLambda(
    private val coroutineScope: CoroutineScope,
    private val showSmallSearchDropdown: MutableState<Boolean>,
    private val showPathLoadingAndScrollingDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSmallSearchDropdown.value = false
        coroutineScope.launch {
            // The dialog flag changes at least 50 ms after the dropdown flag, and never if the
            // scope is cancelled first.
            delay(50)
            showPathLoadingAndScrollingDialog.value = true
        }
    }
}

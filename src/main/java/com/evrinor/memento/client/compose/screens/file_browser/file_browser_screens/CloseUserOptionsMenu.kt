package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

/**
 * Closing the menu also sets stateJustLoaded to true, so both states change in one call.
 */
class CloseUserOptionsMenu(private val showUserOptionsDropDownMenu : MutableState<Boolean>, private val fileBrowserUiState : MutableState<FileBrowserLocalProviders.FileBrowserUiState>) : () -> Unit {
    override fun invoke() {
        showUserOptionsDropDownMenu.value = false
        // Only the first property of the UI state is changed, the rest is kept
        fileBrowserUiState.value = fileBrowserUiState.value.copy(stateJustLoaded = true)
    }
}

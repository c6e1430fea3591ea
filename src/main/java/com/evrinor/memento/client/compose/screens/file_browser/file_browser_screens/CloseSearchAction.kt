/*
 * No-argument callback that hides the small search dropdown and resets the readyToFire flag in the
 * shared search state.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class CloseSearchAction(
    private val showSmallSearchDropdown: MutableState<Boolean>,
    private val searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>,
) : () -> Unit {
    override fun invoke() {
        showSmallSearchDropdown.value = false
        // copy keeps isSearchMode and every other search field as it was, so only readyToFire
        // changes.
        searchUiState.value =
            searchUiState.value.copy(
                readyToFire = false,
            )
    }
}

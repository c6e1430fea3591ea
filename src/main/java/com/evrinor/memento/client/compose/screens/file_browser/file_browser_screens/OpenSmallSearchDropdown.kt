/*
 * No-argument callback that puts the screen into search mode with the search field focused, and
 * shows the small search dropdown in place of the big search dialog.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class OpenSmallSearchDropdown(
    private val searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>,
    private val showBigSearchDialog: MutableState<Boolean>,
    private val showSmallSearchDropdown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchUiState.value =
            searchUiState.value.copy(
                isSearchMode = true,
                isSearchFieldFocused = true,
            )
        // The big dialog flag is cleared before the dropdown flag is set, so after each call only
        // the dropdown flag is true.
        showBigSearchDialog.value = false
        showSmallSearchDropdown.value = true
    }
}

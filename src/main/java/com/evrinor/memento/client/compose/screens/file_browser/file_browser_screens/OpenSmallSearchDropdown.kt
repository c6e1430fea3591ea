package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class OpenSmallSearchDropdown(
    private val searchUiStateDelegate: MutableState<FileBrowserLocalProviders.SearchUiState>,
    private val showBigSearchDialogDelegate: MutableState<Boolean>,
    private val showSmallSearchDropdownDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the dropdown is shown afterwards, since the big dialog flag is cleared; copy keeps
        // every other search field as it was.
        searchUiStateDelegate.value =
            searchUiStateDelegate.value.copy(
                isSearchMode = true,
                isSearchFieldFocused = true,
            )
        showBigSearchDialogDelegate.value = false
        showSmallSearchDropdownDelegate.value = true
    }
}

package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class CloseSearchAction(
    private val showSmallSearchDropdownDelegate: MutableState<Boolean>,
    private val searchUiStateDelegate: MutableState<FileBrowserLocalProviders.SearchUiState>,
) : () -> Unit {
    override fun invoke() {
        // Hides the dropdown and clears readyToFire, but leaves isSearchMode and other search
        // fields unchanged.
        showSmallSearchDropdownDelegate.value = false
        searchUiStateDelegate.value =
            searchUiStateDelegate.value.copy(
                readyToFire = false,
            )
    }
}

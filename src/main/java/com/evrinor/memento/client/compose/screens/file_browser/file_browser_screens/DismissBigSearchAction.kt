/*
 * Ends the big search: the search state is replaced by a copy with isSearching false, keeping its
 * other fields, then the dialog flag is cleared.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

internal class DismissBigSearchAction(private val searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>, private val showBigSearchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        with(searchUiState) {
            value = value.copy(isSearching = false)
        }
        with(showBigSearchDialog) {
            value = false
        }
    }
}

/*
 * Switches from the small search dropdown to the big search dialog: it clears keepExpandedOnClear
 * in the search UI state, hides the dropdown and then shows the dialog.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchUiState

internal class ResetSearchAndOpenBigDialogLambda(
    private val searchUiState: MutableState<SearchUiState>,
    private val showSmallSearchDropdown: MutableState<Boolean>,
    private val showBigSearchDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // copy leaves every other search UI field as it was.
        searchUiState.value = searchUiState.value.copy(
            keepExpandedOnClear = false
        )
        showSmallSearchDropdown.value = false
        showBigSearchDialog.value = true
    }
}

package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowPathLoadingAction(private val coroutineScope: CoroutineScope, private val searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>, private val showBigSearchDialog: MutableState<Boolean>, private val showPathLoadingAndScrollingDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Marks the search as running with results and hides the big search dialog, then shows the
     * path-loading dialog 50 ms later.
     */
    override fun invoke() {
        with(searchUiState) {
            value = value.copy(isSearching = true, hasResults = true)
        }

        with (showBigSearchDialog) {
            value = false
        }

        // Launched rather than awaited, so invoke returns at once.
        coroutineScope.launch {
            showPathLoadingAfterDelay(showPathLoadingAndScrollingDialog)
        }
    }
}

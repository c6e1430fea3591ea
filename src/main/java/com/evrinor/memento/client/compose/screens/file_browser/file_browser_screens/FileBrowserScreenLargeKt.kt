package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Restarts the debounced search on a fresh scope, or clears the search when the query is empty.
private fun runSearchWithDebounce(
    processAction: (Action) -> Unit,
    searchFilterState: MutableState<FileBrowserLocalProviders.SearchFilterState>,
    searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>,
) {
    if (searchFilterState.value.query.isNotEmpty()) {
        // Cancelling the previous scope drops any search still in its debounce, so only the latest
        // query runs.
        searchUiState.value.searchCoroutineScope?.cancel()
        // A cancelled scope cannot launch again, so each query needs a new one.
        searchUiState.value = searchUiState.value
            .copy(searchCoroutineScope = CoroutineScope(Dispatchers.Default))
        searchUiState.value.searchCoroutineScope?.launch {
            runSearchWithDebounceBlock(processAction, searchFilterState, searchUiState)
        }

    } else {
        processAction(UserRequestedClearSearch)
        // Otherwise a search pending from an earlier query could still fire after the clear.
        searchUiState.value.searchCoroutineScope?.cancel()
    }
}

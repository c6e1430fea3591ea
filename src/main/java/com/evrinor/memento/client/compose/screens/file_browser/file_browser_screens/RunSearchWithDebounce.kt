/*
 * Debounced search step meant to run in a coroutine. It suspends for one second, then reads the
 * current query and filters and dispatches them as one UserRequestedSearch through processAction.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RunSearchWithDebounce (
    private val processAction: (Action) -> Unit,
    private val searchFilterState : MutableState<FileBrowserLocalProviders.SearchFilterState>,
    private val searchUiState : MutableState<FileBrowserLocalProviders.SearchUiState>
    ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Debounce: wait before issuing the search request
        delay(1000)
        // The state is read after the delay, so edits made during the wait are used. If the
        // coroutine is cancelled while in delay, nothing is dispatched.
        val searchFilters = MementoSearchFilters(searchFilterState.value.selectedStorages, searchFilterState.value.yearRange, searchFilterState.value.selectedFileCategories)
        // searchCoroutineScope must be set by now, or !! throws.
        processAction(
            UserRequestedSearch(searchFilterState.value.query, searchFilters, searchUiState.value.searchCoroutineScope!!)
        )
    }
}

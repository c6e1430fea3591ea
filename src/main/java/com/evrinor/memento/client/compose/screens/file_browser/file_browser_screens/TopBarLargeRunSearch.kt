/*
 * Callback that passes its dispatcher and the filter and search UI states to runSearchWithDebounce
 * on each call. It adds no waiting of its own.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import com.evrinor.common.statemachine.Action

class TopBarLargeRunSearch(private val processAction : (Action) -> Unit, private val searchFilterState : MutableState<FileBrowserLocalProviders.SearchFilterState>, private val searchUiState : MutableState<FileBrowserLocalProviders.SearchUiState>) : () -> Unit {
    override fun invoke() {
        runSearchWithDebounce(processAction, searchFilterState, searchUiState)
    }
}

/*
 * Jumps the storage list, without animation, to the index in focusedStorageView, read from the UI
 * state when the call runs.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToFocusedStorage(scrollState: LazyListState, fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>) {
    with(fileBrowserUiState) {
        scrollState.scrollToItem(value.focusedStorageView)
    }
}

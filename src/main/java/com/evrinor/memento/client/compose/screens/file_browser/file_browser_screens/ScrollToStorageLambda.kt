package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToStorageLambda(
    private val availableStorageIds: List<String>,
    private val coroutineScope: CoroutineScope,
    private val scrollState: LazyListState,
    private val numStorages: Int
): (String) -> Unit {
    override fun invoke(storageId: String) {
        // indexOf gives -1 when the id is not in the list, and that -1 is passed on to
        // scrollToNextStorage unchanged.
        val storageIndex = availableStorageIds.indexOf(storageId)
        coroutineScope.launch {
            scrollToNextStorage(scrollState, storageIndex, numStorages)
        }
    }

}

/*
 * Looks up a storage id's position in availableStorageIds, then launches a coroutine that scrolls
 * to the following item, capped at numStorages.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StorageIdScrollHandler(
    private val availableStorageIds: List<String>,
    private val coroutineScope: CoroutineScope,
    private val scrollState: LazyListState,
    private val numStorages: Int,
) : (String) -> Unit {
    override fun invoke(storageId: String) {
        // An unknown id gives -1 here, so the list scrolls to item 0.
        val index = availableStorageIds.indexOf(storageId)
        coroutineScope.launch {
            scrollToNextStorage(scrollState, index, numStorages)
        }
    }
}

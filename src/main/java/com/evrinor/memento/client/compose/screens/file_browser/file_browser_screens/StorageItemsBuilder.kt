/*
 * Fills a LazyRow with one AddStorageButton for each available storage id. Each button gets the
 * shared state, callbacks, size values, scroll state and its own index. When numStorages is above
 * 3, the buttons are framed by 8 dp spacers. The spacer choice uses numStorages, not the length of
 * the id list.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState

import kotlinx.coroutines.CoroutineScope

private class StorageItemsBuilder(
    private val numStorages: Int,
    private val storageState: State<UserFileStorageState>,
    private val processAction: (Action) -> Unit,
    private val maxWidth: Float,
    private val viewMetrics: Pair<Int, Int>,
    private val columnWidth: Float,
    private val isLoadingStorage: MutableState<Boolean>,
    private val lastScrollRequestId: MutableState<ULong>,
    private val dirty: Int,
    private val coroutineScope: CoroutineScope,
    private val scrollState: LazyListState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // With 4 or more storages, this leading spacer becomes row position 0 and the first button
        // moves to position 1. With 3 or fewer storages, the first button is at position 0.
        if (numStorages > 3) {
            lazyRow.item {
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
        // The index counts storage ids only, not the leading spacer, so when spacers are present
        // it is one less than the button's row position.
        lazyRow.itemsIndexed(
            storageState.value.availableStorageIds,
            // The index is appended so that repeated storage ids still get unique keys
            key = { index: Int, storageId: String -> storageId + index },
        ) { index, storageId ->
            AddStorageButton(
                storageId,
                storageState,
                processAction,
                maxWidth,
                viewMetrics,
                columnWidth,
                numStorages,
                isLoadingStorage,
                lastScrollRequestId,
                index,
                dirty,
                coroutineScope,
                scrollState,
            )
        }
        if (numStorages > 3) {
            lazyRow.item {
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
}

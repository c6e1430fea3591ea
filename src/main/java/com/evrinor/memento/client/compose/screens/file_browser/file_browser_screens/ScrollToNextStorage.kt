/*
 * Jumps to the item after index, capped at numStorages: index 3 with numStorages 3 gives 3, not 4.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNextStorage(scrollState: LazyListState, index: Int, numStorages: Int) {
    val targetIndex = (index + 1).coerceAtMost(numStorages)
    scrollState.scrollToItem(targetIndex)
}

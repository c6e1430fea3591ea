/*
 * Suspending callback that jumps the list to the item after index and ignores its scope argument.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class ScrollToNextItem(
    private val scrollState: LazyListState,
    private val index: Int,
    private val numStorages: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The target is capped at numStorages: index 3 with numStorages 5 targets 4, while index 5
        // still targets 5.
        scrollState.scrollToItem((index + 1).coerceAtMost(numStorages))
    }
}

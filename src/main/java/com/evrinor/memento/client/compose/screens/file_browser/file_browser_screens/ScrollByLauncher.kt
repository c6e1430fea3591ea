/*
 * Wraps the suspending LazyListState.scrollBy in a plain (Float) -> Unit callback by launching it
 * in the given coroutine scope.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollByLauncher(
    private val coroutineScope: CoroutineScope,
    private val scrollState: LazyListState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Returns at once; the scroll runs in a new coroutine that is bound to the scope's
        // lifetime.
        coroutineScope.launch {
            scrollState.scrollBy(delta)
        }
    }
}

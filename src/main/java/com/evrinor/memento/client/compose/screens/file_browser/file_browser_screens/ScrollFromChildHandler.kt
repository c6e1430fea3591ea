/*
 * Sends each child scroll delta to a new coroutine on the given scope, where scrollByDelta scrolls
 * the list by minus the delta, then by scrollFromChild's current value.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollFromChildHandler(private val coroutineScope: CoroutineScope, private val scrollState: LazyListState, private val scrollFromChild: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        coroutineScope.launch {
            scrollByDelta(scrollState, delta, scrollFromChild)
        }
    }
}

package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Two scrolls in sequence: against the child's delta, then by the amount the child has stored.
 */
internal suspend fun scrollByDelta(scrollState: LazyListState, delta: Float, scrollFromChild: MutableState<Float>) {
    with (scrollFromChild) {
        scrollState.scrollBy(-delta)
        // The child's value is read only after the first scroll has finished
        scrollState.scrollBy(value)
    }
}

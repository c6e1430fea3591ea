/*
 * (ULong) -> Unit callback that stores the given scroll request id in shared state, replacing the
 * previous id even when the new one is smaller.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class ScrollRequestIdSetter(
    private val lastScrollRequestId: MutableState<ULong>,
) : (ULong) -> Unit {
    override fun invoke(scrollRequestId: ULong) {
        lastScrollRequestId.value = scrollRequestId
    }
}

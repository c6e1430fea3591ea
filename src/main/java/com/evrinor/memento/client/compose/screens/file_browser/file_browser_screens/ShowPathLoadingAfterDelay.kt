/*
 * Waits 50 ms, then raises the path-loading dialog flag; cancellation during the wait leaves it
 * unset.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showPathLoadingAfterDelay(showPathLoadingAndScrollingDialog: MutableState<Boolean>) {
    delay(50)
    with(showPathLoadingAndScrollingDialog) {
        value = true
    }

}

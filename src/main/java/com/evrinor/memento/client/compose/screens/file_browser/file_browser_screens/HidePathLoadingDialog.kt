/*
 * No-argument callback that hides the path loading and scrolling dialog; repeated calls leave it
 * false.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class HidePathLoadingDialog(
    private val showPathLoadingAndScrollingDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPathLoadingAndScrollingDialog.value = false
    }
}

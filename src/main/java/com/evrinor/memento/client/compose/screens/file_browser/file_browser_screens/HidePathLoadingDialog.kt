package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

private class HidePathLoadingDialog(
    private val showPathLoadingAndScrollingDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only this flag changes; no other state is reset.
     */
    override fun invoke() {
        showPathLoadingAndScrollingDialogDelegate.value = false
    }
}

package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState

import kotlin.ULong

private class ScrollRequestIdSetter(
    private val lastScrollRequestIdDelegate: MutableState<ULong>,
) : (ULong) -> Unit {
    /**
     * Stores the id as given, with no check that it increases.
     */
    override fun invoke(it: ULong) {
        lastScrollRequestIdDelegate.value = it
    }
}

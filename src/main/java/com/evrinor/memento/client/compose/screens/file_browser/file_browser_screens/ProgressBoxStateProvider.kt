/*
 * Exposes the overlay's progress card state to composables by delegating to
 * OverlayProviders.progressCardStateExtractor inside a composable call.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.common.client.compose.overlay.OverlayProviders

internal object ProgressBoxStateProvider {
    @Composable
    operator fun invoke(): MutableState<OverlayProviders.ProgressCardState> {
        return OverlayProviders.progressCardStateExtractor()
    }
}

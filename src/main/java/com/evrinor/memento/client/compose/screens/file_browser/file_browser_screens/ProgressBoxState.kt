/*
 * Returns the progress-card MutableState supplied by OverlayProviders. Because invoke is
 * @Composable, it can only be called during composition.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrinor.common.client.compose.overlay.OverlayProviders

object ProgressBoxState {
    @Composable
    operator fun invoke(): MutableState<OverlayProviders.ProgressCardState> {
        return OverlayProviders.progressCardStateExtractor()
    }
}

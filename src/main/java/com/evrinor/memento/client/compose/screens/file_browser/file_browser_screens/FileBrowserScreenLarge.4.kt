package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.common.ui.MementoColors

@Composable
fun TopBarButtonLarge(
    icon: EvriNorDrawable,
    modifier : Modifier = Modifier.padding(horizontal = 12.dp),
    isEnabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding from the default modifier sits outside the 48dp square. Clipping comes before
    // background and clickable so the fill and the press ripple both follow the rounded shape.
    Box(modifier = modifier
        .size(48.dp)
        .clip(ShapeUtil.roundedCornerShape)
        .background(
            color = if (isEnabled) {
                MementoColors.Primary100.composeColor()
            }
            else {
                // When disabled, the same fill is drawn at 25% alpha and clickable ignores taps.
                MementoColors.Primary100.composeColor().copy(alpha = 0.25f)
            }
        )
        .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Centered on its own despite the box's TopStart alignment. The tint stays Primary900
        // whether enabled or not.
        Image(
            painter = icon.asPainter(),
            contentDescription = icon.description(),
            modifier = Modifier.align(Alignment.Center),
            colorFilter = ColorFilter.tint(MementoColors.Primary900.composeColor())
        )
    }
}

// Accessors for the state holders delegated to in FileBrowserScreenLarge.
private val MutableState<OverlayProviders.ProgressCardState>.progressBoxState: OverlayProviders.ProgressCardState
    get() = value

/**
 * Writing value makes composables that read this state recompose.
 */
private fun MutableState<OverlayProviders.ProgressCardState>.setProgressBoxState(newState: OverlayProviders.ProgressCardState) {
    value = newState
}

internal val MutableState<FileBrowserLocalProviders.FileBrowserUiState>.fileBrowserUiState: FileBrowserLocalProviders.FileBrowserUiState
    get() = value

internal val MutableState<FileBrowserLocalProviders.SearchUiState>.searchUiState: FileBrowserLocalProviders.SearchUiState
    get() = value

/*
 * A layout callback that writes the top bar's on-screen placement into the search UI state each
 * time it is invoked.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Density
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchUiState

internal class SearchUiStateBoundsUpdater(
    private val density: Density,
    private val searchUiState: MutableState<SearchUiState>
): (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        // Bounds are in pixels relative to the root layout. At density 2.5, a 900 px wide bar
        // starting at 60 px stores 360 and 24, which are passed to copy by position.
        val topBarRect = layoutCoordinates.boundsInRoot()
        // Stores the bar's width and left edge, converted from pixels to dp
        searchUiState.value = searchUiState.value.copy(
            topBarRect.width / density.density,
            topBarRect.bottomLeft.x / density.density
        )
    }
}

/*
 * Draws the top bar's search clear icon, an 18 dp tinted exit image whose tap clears in two
 * stages. A tap with a non-empty query empties it. A tap with an empty query drops
 * keepExpandedOnClickOutside and closes the dropdown. Either way, the search is then rerun through
 * runSearchWithDebounce with the updated states.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchFilterState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders.SearchUiState

internal class TopBarSearchClearIcon(
    private val isEnabled: Boolean,
    private val searchFilterState: MutableState<SearchFilterState>,
    private val searchUiState: MutableState<SearchUiState>,
    private val closeSearchDropdown: () -> Unit,
    private val processAction: (action: Action) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The handler is remembered with every constructor value as a key, so a new lambda is
        // built only when one of them changes.
        val onClick: () -> Unit = remember(
            isEnabled,
            searchFilterState,
            searchUiState,
            closeSearchDropdown,
            processAction
        ) {
            {
                // When the icon is disabled, a tap does nothing, not even a debounced search.
                if (isEnabled) {
                    val query = searchFilterState.value.query
                    // For example, a query of "abc" becomes "" on the first tap, and a second tap
                    // then closes the dropdown.
                    if (query.isEmpty()) {
                        searchUiState.value = searchUiState.value.copy(
                            keepExpandedOnClickOutside = false
                        )
                        closeSearchDropdown()
                    } else {
                        searchFilterState.value = searchFilterState.value.copy(query = "")
                    }
                    // This runs after both branches, so emptying the query and closing the
                    // dropdown each start a new search.
                    runSearchWithDebounce(
                        processAction,
                        searchFilterState,
                        searchUiState
                    )
                }
            }
        }
        Image(
            painter = EvriNorDrawables.exitIcon.asPainter(),
            contentDescription = EvriNorDrawables.exitIcon.description.toString(),
            modifier = Modifier
                .size(18.dp)
                .clickable(onClick = onClick),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(EvriNorColors.Shade900.composeColor())
        )
    }
}

/*
 * Search field, result card and navigation progress card of the file browser. The field reads and
 * writes its text in the shared search states and calls TopBarLargeRunSearch whenever the text
 * changes. A clicked result sends a navigation request with its storage, folder and item name,
 * then runs the caller's callbacks. NavigatingToResultCard is a plain progress card.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.IndividualStorageState
import com.evrinor.memento.client.common.statemachine.storage.StorageItem
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedNavigation
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.TopBarLargeRunSearch
import com.evrinor.memento.common.localization.MementoStrings

/**
 * The search field; its text lives in SearchUiState.textFieldValue and SearchFilterState.query,
 * and each change of it runs the debounced search.
 */
@Composable
fun SearchTextField(
    isEnabled: Boolean,
    leadingIcon: @Composable () -> Unit,
    trailingIcon: @Composable () -> Unit,
    placeHolderText: String,
    onClearTextClick: () -> Unit,
    onClick: () -> Unit,
) {
    val processAction = communicator()
    // The MutableState objects are kept alongside the delegates, because TopBarLargeRunSearch
    // takes the states themselves.
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    var searchUiState by searchUiStateMutable
    var searchFilterState by searchFilterStateMutable
    val runSearch = TopBarLargeRunSearch(processAction, searchFilterStateMutable, searchUiStateMutable)
    // The shown text always comes from the filter query, while selection and composition come from
    // the stored TextFieldValue. A query set elsewhere, such as by the clear button, therefore
    // appears in the field. Only a real text change triggers a search; cursor or selection moves
    // only update the stored value.
    TextField(
        value = searchUiState.textFieldValue.copy(text = searchFilterState.query),
        onValueChange = {
            val textChanged = it.text != searchFilterState.query
            searchUiState = searchUiState.copy(textFieldValue = it, showClearTextIcon = it.text.isNotEmpty())
            searchFilterState = searchFilterState.copy(query = it.text)
            if (textChanged) runSearch()
        },
        modifier = Modifier.fillMaxWidth()
            .onFocusChanged { searchUiState = searchUiState.copy(isSearchFieldFocused = it.isFocused) }
            .pointerInput(Unit) {
                // Waiting on the Initial pass sees each press before the text field handles it,
                // without consuming it, so onClick runs for every press and the field still gets
                // the press.
                awaitEachGesture {
                    awaitFirstDown(pass = PointerEventPass.Initial)
                    onClick()
                }
            },
        enabled = isEnabled,
        singleLine = true,
        colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.White),
        placeholder = { Text(placeHolderText) },
        leadingIcon = leadingIcon,
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clear button shows only while showClearTextIcon is set, which onValueChange
                // sets whenever the text is non-empty.
                if (searchUiState.showClearTextIcon) {
                    Text("Clear", Modifier.clickable {
                        // After the caller's callback, the query is emptied and the search runs
                        // again. Because the field's text is read from the query, the field
                        // empties as well.
                        onClearTextClick()
                        searchFilterState = searchFilterState.copy(query = "")
                        runSearch()
                    }.padding(8.dp), style = EvriNorTextStyles.body)
                }
                // The caller's trailing icon always follows the clear button.
                trailingIcon()
            }
        },
    )
}

object SearchFieldLeadingIconComposables {
    @Composable
    fun SearchIcon() {
        Image(MementoDrawables.searchIcon.asPainter(), MementoDrawables.searchIcon.description(), Modifier.size(24.dp))
    }
}

/**
 * The search results, each with its name, folder and storage; a click opens the result's folder
 * in its storage's column and brings it into view.
 */
@Composable
fun SearchAndResultsCard(
    searchResults: List<StorageItem>?,
    individualStorageStateMap: Map<String, IndividualStorageState>,
    searchMode: Boolean,
    isDropDownView: Boolean,
    onResultClick: (String) -> Unit,
    onSearchFieldEnabledChanged: () -> Unit,
    closeSearchResults: () -> Unit,
) {
    val processAction = communicator()
    Card(Modifier.fillMaxSize(), elevation = 8.dp) {
        Column(Modifier.padding(8.dp)) {
            // The dropdown view has no title row and no close button; the full card has both.
            if (!isDropDownView) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(MementoStrings.mementoSearchStrings.title, Modifier.weight(1f), style = EvriNorTextStyles.h3)
                    Text("✕", Modifier.clickable(onClick = closeSearchResults).padding(8.dp), style = EvriNorTextStyles.h3)
                }
            }
            when {
                // Nothing is shown outside search mode or while results are null; an empty list
                // shows the no-results text.
                !searchMode || searchResults == null -> {}
                searchResults.isEmpty() -> Text(MementoStrings.mementoSearchStrings.noResults, Modifier.padding(8.dp))
                else -> LazyColumn {
                    items(searchResults) { result ->
                        Column(Modifier.fillMaxWidth().clickable {
                            // The request carries the result's storage, folder and item name. The
                            // two callbacks run after it, in this order.
                            processAction(UserRequestedNavigation(result.storageId, result.folder, result.name))
                            onResultClick(result.storageId)
                            onSearchFieldEnabledChanged()
                        }.padding(8.dp)) {
                            Text(result.name, fontWeight = FontWeight.Bold)
                            // A storage missing from the map prints "null" as its name, followed
                            // by the result's folder as a path from the root.
                            Text(
                                "${individualStorageStateMap[result.storageId]?.storageMementoName} · /${result.folder}",
                                style = EvriNorTextStyles.body,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun NavigatingToResultCard() {
    Card(elevation = 8.dp) {
        Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator()
            Text(MementoStrings.mementoSearchStrings.navigatingToResult, Modifier.padding(start = 16.dp))
        }
    }
}

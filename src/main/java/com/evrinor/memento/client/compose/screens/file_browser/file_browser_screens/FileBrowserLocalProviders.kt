/*
 * Defines the file browser's four UI state types and the composition locals that hand them out.
 * Provide creates one remembered MutableState per type and places all four in the composition.
 * Every composable below it then reads and writes the same instances through the extractor
 * functions. Changes are made by assigning copies of the data classes. Calling an extractor
 * outside Provide throws, because the locals have no default.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import com.evrinor.memento.client.common.statemachine.storage.FileCategory
import com.evrinor.memento.client.common.statemachine.storage.StorageItem
import kotlinx.coroutines.CoroutineScope

/** The file browser's UI states, one shared MutableState each, provided once by the start. */
object FileBrowserLocalProviders {
    /**
     * Flags that open dialogs and panels, plus the item and storage selections. For
     * filesAndFoldersSelectedForAction, both null and an empty list mean nothing is selected.
     */
    data class FileBrowserUiState(
        val stateJustLoaded: Boolean = false,
        val isAddStorageWindowVisible: Boolean = false,
        val isFileActionDialogVisible: Boolean = false,
        val isRenameStorageDialogVisible: Boolean = false,
        val isRemoveStorageDialogVisible: Boolean = false,
        val selectedStorage: String? = null,
        val filesAndFoldersSelectedForAction: List<StorageItem>? = null,
        val isMultiSelect: Boolean = false,
        val userRequestedDragAndDropMove: Boolean = false,
        val focusedStorageView: Int = 0,
    )

    /**
     * Sizes and flags of the search field and its dropdown. SearchTextField stores the field's
     * TextFieldValue here and its text in SearchFilterState.query.
     */
    data class SearchUiState(
        val searchDropdownWidth: Float = 0f,
        val offsetForSearchDropDown: Float = 0f,
        val isSearchFieldEnabled: Boolean = true,
        val showSearchField: Boolean = false,
        val searchFieldWidth: Float = 0f,
        val searchFieldHeight: Float = 0f,
        val textFieldValue: TextFieldValue = TextFieldValue(""),
        val showClearTextIcon: Boolean = false,
        val searchCoroutineScope: CoroutineScope? = null,
        val readyToFire: Boolean = false,
        val isSearching: Boolean = false,
        val hasResults: Boolean = false,
        val isSearchMode: Boolean = false,
        val isSearchFieldFocused: Boolean = false,
        val keepExpandedOnClear: Boolean = false,
        val keepExpandedOnClickOutside: Boolean = false,
    )

    /**
     * The inputs a search runs with. updateSearchSuggestions passes the storages, year range and
     * categories on as MementoSearchFilters unchanged, including empty sets and a null range.
     */
    data class SearchFilterState(
        val query: String = "",
        val selectedStorages: Set<String> = emptySet(),
        val yearRange: IntRange? = null,
        val selectedFileCategories: Set<FileCategory> = emptySet(),
    )

    /** Pointer and folder bounds are in root coordinates; the bounds map is shared by every copy. */
    data class FileBrowserDragState(
        val isDragging: Boolean = false,
        val pointer: Offset = Offset.Zero,
        val draggedTargetFolder: StorageItem? = null,
        val folderBounds: MutableMap<StorageItem, Rect> = mutableMapOf(),
    )

    /**
     * staticCompositionLocalOf suits this because the provided MutableState object never changes.
     * Readers recompose through the state's value, not through the local.
     */
    val LocalFileBrowserUiState = staticCompositionLocalOf<MutableState<FileBrowserUiState>> { error("Not provided") }
    /**
     * These three are private, so they are read only through the extractors below; the UI state
     * local stays public.
     */
    private val LocalSearchUiState = staticCompositionLocalOf<MutableState<SearchUiState>> { error("Not provided") }
    private val LocalSearchFilterState = staticCompositionLocalOf<MutableState<SearchFilterState>> { error("Not provided") }
    private val LocalFileBrowserDragState = staticCompositionLocalOf<MutableState<FileBrowserDragState>> { error("Not provided") }

    /**
     * Each extractor returns the MutableState itself, so callers can either delegate to it or pass
     * it on.
     */
    @Composable
    fun fileBrowserUiStateExtractor() = LocalFileBrowserUiState.current

    @Composable
    fun searchUiStateExtractor() = LocalSearchUiState.current

    @Composable
    fun searchFilterStateExtractor() = LocalSearchFilterState.current

    @Composable
    fun fileBrowserDragStateExtractor() = LocalFileBrowserDragState.current

    @Composable
    fun Provide(content: @Composable () -> Unit) {
        // remember keeps each state across recompositions of Provide. Once Provide leaves
        // composition the states are discarded, and the browser starts again from the defaults.
        CompositionLocalProvider(
            LocalFileBrowserUiState provides remember { mutableStateOf(FileBrowserUiState()) },
            LocalSearchUiState provides remember { mutableStateOf(SearchUiState()) },
            LocalSearchFilterState provides remember { mutableStateOf(SearchFilterState()) },
            LocalFileBrowserDragState provides remember { mutableStateOf(FileBrowserDragState()) },
            content = content,
        )
    }
}

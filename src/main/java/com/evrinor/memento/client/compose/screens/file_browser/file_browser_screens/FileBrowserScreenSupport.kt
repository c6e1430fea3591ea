/*
 * Shared pieces of the file browser screen: the loading states a storage column switches on, error
 * codes, colours and the action dialog's size. It also holds extensions on the action sender that
 * each turn one UI event into one Action. Those actions run or clear a search, or push the screen
 * of a given token onto the stack.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.LightError
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedSearch
import com.evrinor.memento.client.compose.AdderAddDeviceScreenToken
import com.evrinor.memento.client.compose.MementoSettingsScreenToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * MainContent shows an error text for FirstLoadActionProblem and an empty text for
 * FirstLoadSuccessfulEmpty and CannotLoadEmptyStorage. It shows the listing for
 * FirstLoadSuccessful and a progress indicator for every other state.
 */
sealed interface StorageLoadingState {
    object NotYetLoaded : StorageLoadingState
    object FirstLoadIn : StorageLoadingState
    object FirstLoadInProgress : StorageLoadingState
    data class FirstLoadActionProblem(val lightError: LightError) : StorageLoadingState
    object FirstLoadSuccessfulEmpty : StorageLoadingState
    data class FirstLoadSuccessful(val itemCount: Int) : StorageLoadingState
    object CannotLoadEmptyStorage : StorageLoadingState
}

/**
 * MainContent compares these with LightError.errorCode. WrongPassword picks the wrong-password
 * text; any other code gets the no-files text.
 */
enum class ErrorCode { WrongPassword, NoFilesForGivenPin }

/**
 * primaryLightColor is the card background of ListHolder; selectedColor is the background of
 * selected rows in ItemRow.
 */
object AppColors {
    val primaryLightColor = Color(0xFFEEF3FF)
    val selectedColor = Color(0xFFB9CCFA)
}

/**
 * The width is at least 360dp, otherwise 40% of the available width, and the height is at most 80%
 * of the available height. Example: 1200dp wide gives 480dp; 600dp wide gives 360dp, because 240dp
 * is below the minimum.
 */
fun getActionDialogSizeModifier(maxWidth: Dp, maxHeight: Dp): Modifier =
    Modifier.width(maxOf(360.dp, maxWidth * 0.4f)).heightIn(max = maxHeight * 0.8f)

/** Runs the search for [query] at once, or clears the results when it is empty. */
fun ((Action) -> Unit).updateSearchSuggestions(query: String, searchFilterState: FileBrowserLocalProviders.SearchFilterState) {
    // Only a fully empty query clears the results; a query of spaces still searches.
    if (query.isEmpty()) {
        this(UserRequestedClearSearch)
    } else {
        // The filters come from the filter state. The query is passed in separately, so the caller
        // decides which text is searched.
        val filters = MementoSearchFilters(searchFilterState.selectedStorages, searchFilterState.yearRange, searchFilterState.selectedFileCategories)
        // Every search gets a new coroutine scope on the Default dispatcher, which is handed to
        // the state machine along with the request.
        this(UserRequestedSearch(query, filters, CoroutineScope(Dispatchers.Default)))
    }
}

/**
 * Pushes the screen of AdderAddDeviceScreenToken onto the stack through AddToStack;
 * showSettingsScreen does the same for MementoSettingsScreenToken.
 */
fun ((Action) -> Unit).startSync() = this(AddToStack(AdderAddDeviceScreenToken))

fun ((Action) -> Unit).showSettingsScreen() = this(AddToStack(MementoSettingsScreenToken))

@Composable
fun AddStorageButton(
    storageId: String,
    storageState: State<UserFileStorageState>,
    processAction: (Action) -> Unit,
    maxWidth: Float,
    viewMetrics: Pair<Int, Int>,
    columnWidth: Float,
    numStorages: Int,
    isLoadingStorage: MutableState<Boolean>,
    lastScrollRequestId: MutableState<ULong>,
    index: Int,
    dirty: Int,
    coroutineScope: CoroutineScope,
    scrollState: LazyListState,
) {
    // Draws the large add-storage panel, using the column width as dp and the current loading
    // flag.
    AddNewStorageLarge(Modifier.width(columnWidth.dp), isLoadingStorage.value)
}

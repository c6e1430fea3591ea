/*
 * Lays out the wide-screen file browser: a top bar with logo, operation indicator, search field
 * and user menu, above a horizontally scrolling row of storage cards, plus the dialogs and
 * overlays the browser can show. FileBrowserScreenLarge reads shared UI, search, filter and drag
 * state from FileBrowserLocalProviders and the storage state it receives, and on each
 * recomposition decides from them which dialogs and overlays to compose. calculateViewMetrics and
 * minimumColumnWidth set the column width. storageColumns fills the LazyRow with one leading item
 * followed by one keyed item per storage id. TopBarLarge and TopBarButtonLarge draw the bar.
 * runSearchWithDebounce restarts or clears the search on a coroutine scope kept in the search UI
 * state.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.client.compose.overlay.operations.OperationIndicator
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.statemachine.SuperState
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.composeColor
import com.evrinor.memento.client.compose.screens.file_browser.BottomDrawerAndActionMenuItem
import com.evrinor.memento.client.compose.screens.file_browser.DragAndDropAlertDialog
import com.evrinor.memento.client.compose.screens.file_browser.DraggedItem
import com.evrinor.memento.client.compose.screens.file_browser.MultiSelectBar
import com.evrinor.memento.client.compose.screens.file_browser.ShowAddNewStorageDialog
import com.evrinor.memento.client.compose.screens.file_browser.action_problem.ShowActionProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.action_problem.ShowTransferListProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.RemoveStorageAlertDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowActionDialog
import com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog.ShowRenameStorageDialog
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.rename_or_create_folder_problem.ShowRenameOrCreateFolderProblemDialog
import com.evrinor.memento.client.compose.screens.file_browser.search.NavigatingToResultCard
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchAndResultsCard
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchFieldLeadingIconComposables
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchTextField
import com.evrinor.memento.common.components.file_validation.FileAndFolderWithSameName
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.FoldersWithSameName
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenCharacters
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenEndingCharacters
import com.evrinor.memento.common.components.file_validation.NameIsForbidden
import com.evrinor.memento.common.components.file_validation.SameNameDifferentCapitalisationNotAllowed
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Builds the whole large-screen browser from storageState, which drives the columns, problem
 * dialogs and search results, and from the provider-held UI holders, which drive visibility flags.
 * maxWidth and maxHeight come from the caller and size the columns, the dropdown and the overlays.
 * The caller owns showSearchDialogMutableState, so both the caller and this screen can open and
 * close the search dialog. Everything is recomputed on each recomposition: dialogs appear whenever
 * their flag or problem map is set, with no other sequencing.
 */
@Composable
fun FileBrowserScreenLarge(
    storageState: State<UserFileStorageState>,
    appState: State<SuperState>,
    maxWidth: Dp,
    maxHeight: Dp,
    showSearchDialogMutableState: MutableState<Boolean>,
) {
    // Dispatcher for state-machine actions, handed down to the storage columns so their user input
    // reaches the state machine.
    val communicator = communicator()

    // Progress card visibility lives in the overlay provider, so setting it here also changes what
    // the overlay layer draws.
    var showProgressBoxState by rememberProvidedState { OverlayProviders.progressCardStateExtractor() }
    // The mutable holders are kept separately because several dialogs below receive the holder
    // itself and write back into it, while the delegated values further down are only read.
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    val dragStateMutable = FileBrowserLocalProviders.fileBrowserDragStateExtractor()

    // Delegating through remember means every read of these values subscribes this composable to
    // the holder, so changes made by dialogs trigger recomposition here.
    val fileBrowserUiState by remember { fileBrowserUiStateMutable }
    val searchUiState by remember { searchUiStateMutable }
    val searchState by remember { searchFilterStateMutable }
    val dragState by remember { dragStateMutable }

    // Writes go straight into the caller's MutableState, so closing the dialog from inside this
    // screen is also seen by the caller.
    var showSearchDialog by remember { showSearchDialogMutableState }

    // Set when a search result starts navigation and cleared either by tapping the dim background
    // or by the check below once the scroll request counts as handled.
    var showPathLoadingAndScrollingPanel by remember { mutableStateOf(false) }

    val scrollState = rememberLazyListState()

    val coroutineScope = rememberCoroutineScope()

    // Collects the horizontal drag deltas reported by the LazyRow's draggable modifier; each delta
    // is added to the running total.
    val scrollFromChild = remember { mutableStateOf(0f) }

    var isLoadingStorage by remember { mutableStateOf(false) }

    val interactionSource = remember { MutableInteractionSource() }

    val lastShowScrollRequest by remember { mutableStateOf(0UL) }
    // May be null. In that case the comparison below uses 0 as the request id.
    val scrollRequest = storageState.value.scrollToRequest
    // The pending scroll request has already been handled
    val showScrollAnimation = lastShowScrollRequest == (scrollRequest?.requestId ?: 0UL)
    // Hiding happens during composition, so the navigating panel is dropped in the same frame.
    // Example: with lastShowScrollRequest 0 and a pending request whose id is 5, the ids differ
    // and the panel stays; with no request both sides are 0 and the panel is hidden.
    if (showPathLoadingAndScrollingPanel && showScrollAnimation) {
        showPathLoadingAndScrollingPanel = false
    }

    // Keyed on a constant, so it runs once when the screen enters composition. It jumps back to
    // the first column unless a file action dialog is already open, which keeps the current scroll
    // position while that dialog is showing.
    LaunchedEffect(true) {
        coroutineScope.launch {
            if (fileBrowserUiState.isFileActionDialogVisible.not()) {
                scrollState.scrollToItem(0)
            }
        }
    }

    // rememberSaveable keeps the dropdown open or closed across configuration changes, unlike the
    // plain remember flags around it.
    var showSearchDropdown by rememberSaveable {
        mutableStateOf(false)
    }

    Column(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            // Any tap on the screen body that no child consumes closes the progress card. The null
            // indication means no ripple is drawn for this catch-all click.
            if (showProgressBoxState.show) {
                showProgressBoxState = showProgressBoxState.copy(show = false)
            }
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val searchFieldEnabled = searchUiState.isSearchFieldEnabled
        // The top bar gets only open and close callbacks. The dropdown itself is drawn further
        // down inside the content box, so that it can overlay the storage columns.
        TopBarLarge(
            isEnabled = searchFieldEnabled,
            appState = appState,
            showSearchDropdown = {
                showSearchDropdown = true
            },
            closeSearchDropdown = {
                showSearchDropdown = false
            }
        )
        BoxWithConstraints(
            modifier = Modifier
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.Center
        ) {
            val availableStorageIds = storageState.value.availableStorageIds
            val numOfStoragePanels = availableStorageIds.size

            // Pair of (column count, extra width in dp to subtract), which depends only on how
            // many storages exist.
            val viewMetrics = calculateViewMetrics(numOfStoragePanels)

            // Example: maxWidth 1200dp with 4 storages gives metrics (3, 35), so (1200 − 35) / 3 ≈
            // 388dp. With maxWidth 700dp and 2 storages the result is 700 / 2 = 350dp, which is
            // raised to the 380dp minimum, so the row scrolls instead of squeezing the columns.
            val viewWidth = ((maxWidth - viewMetrics.second.dp) / viewMetrics.first).coerceAtLeast(minimumColumnWidth)
            LazyRow(
                modifier = Modifier.fillMaxWidth()
                    .draggable(state = rememberDraggableState {
                        // Only accumulates; the LazyRow scrolls through its own state, and this
                        // total is exposed through scrollFromChild.
                        scrollFromChild.value += it
                    }, orientation = Orientation.Horizontal),
                state = scrollState,
            ) {
                // Adds item 0, the leading placeholder that depends on how many storages exist,
                // and then one item per storage id. The search callbacks below rely on this order.
                storageColumns(
                    storageCount = numOfStoragePanels,
                    storageState = storageState,
                    communicator = communicator,
                    maxWidth = maxWidth,
                    viewMetrics = viewMetrics,
                    viewWidth = viewWidth,
                    isLoadingStorage = isLoadingStorage,
                    lastShowScrollRequest = lastShowScrollRequest,
                    coroutineScope = coroutineScope,
                    scrollState = scrollState
                )
            }
            if (showSearchDropdown) {
                // The full-size transparent box catches taps outside the dropdown card and closes
                // the dropdown, without a ripple.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            showSearchDropdown = false
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    val searchDropdownWidth = searchUiState.searchDropdownWidth
                    val searchDropdownOffset = searchUiState.offsetForSearchDropDown

                    // Width and horizontal offset come from the search field's measured bounds in
                    // searchUiState, so the card lines up under the field. Height is half the
                    // screen but at least 300dp: maxHeight 900dp gives 450dp, while maxHeight
                    // 500dp gives 300dp.
                    Column(
                        modifier = Modifier.width(searchDropdownWidth.dp)
                            .height(maxOf(300.dp, maxHeight / 2))
                            .offset(x = searchDropdownOffset.dp, y = -16.dp)
                    ) {
                        SearchAndResultsCard(
                            searchResults = storageState.value.filteredSearchResults,
                            individualStorageStateMap = storageState.value.individualStorageStates,
                            searchMode = true,
                            isDropDownView = true,
                            onResultClick = { storageId ->
                                val index = availableStorageIds.indexOf(storageId)
                                if (index in 0 until numOfStoragePanels) {
                                    coroutineScope.launch {
                                        scrollState.animateScrollToItem(index + 1)
                                    }
                                }
                            },
                            onSearchFieldEnabledChanged = {
                                showSearchDropdown = false
                                coroutineScope.launch {
                                    // The flag is set from a coroutine on the composition scope
                                    // rather than directly inside the callback. It then shows the
                                    // navigating panel until the scroll request check above hides
                                    // it.
                                    showPathLoadingAndScrollingPanel = true
                                }
                            },
                            closeSearchResults = {
                                showSearchDropdown = false
                                showSearchDialog = false
                            }
                        )
                    }
                }
            }

            // Receives the mutable holder so the dialog can clear its own visibility flag.
            if (fileBrowserUiState.isAddStorageWindowVisible) {
                ShowAddNewStorageDialog(
                    fileBrowserUiState = fileBrowserUiStateMutable
                )
            }

            if (fileBrowserUiState.isFileActionDialogVisible) {
                // Sizes the action dialog from the screen bounds passed to this screen, not from
                // the BoxWithConstraints constraints.
                val modifier = getActionDialogSizeModifier(
                    maxWidth = maxWidth,
                    maxHeight = maxHeight
                )
                ShowActionDialog(
                    storageState = storageState,
                    fileBrowserUiState = fileBrowserUiStateMutable,
                    modifier = modifier
                )
            }

            if (fileBrowserUiState.isRenameStorageDialogVisible) {
                // Only shown when a storage is selected; a null or empty selection composes
                // nothing, even though the flag is set.
                if (!fileBrowserUiState.selectedStorage.isNullOrEmpty()) {
                    val storageId = fileBrowserUiState.selectedStorage!!
                    // The non-null assertion throws if the selected id has no entry in
                    // individualStorageStates, so the selection must always name a loaded storage.
                    val individualStorageState = storageState.value.individualStorageStates[storageId]!!
                    val currentName = individualStorageState.storageMementoName
                    ShowRenameStorageDialog(
                        storageId = storageId,
                        currentName = currentName,
                        fileBrowserUiState = fileBrowserUiStateMutable
                    )
                }
            }

            if (storageState.value.renameOrCreateFolderProblemMap.isNotEmpty()) {
                // One dialog for each storage id with problems, showing only the first problem.
                // first() throws on an empty list, so every entry must hold at least one problem.
                storageState.value.renameOrCreateFolderProblemMap.forEach { (key, problems) ->
                    val firstProblem = problems.first()

                    // Maps each validation problem to its localized message. The three name-rule
                    // cases pass along the offending characters or names from the problem.
                    val problemString = when(firstProblem) {
                        is NameHasForbiddenCharacters -> {
                            MementoStrings.actionProblemsString.nameHasForbiddenCharacters(firstProblem.forbiddenCharacters)
                        }
                        is NameHasForbiddenEndingCharacters -> {
                            MementoStrings.actionProblemsString.nameHasForbiddenEndingCharacters(firstProblem.forbiddenEndingCharacters)
                        }
                        is NameIsForbidden -> {
                            MementoStrings.actionProblemsString.nameIsForbidden(firstProblem.forbiddenNames)
                        }
                        is FilesWithSameName -> {
                            MementoStrings.actionProblemsString.fileWithSameNameExists
                        }
                        is FoldersWithSameName -> {
                            MementoStrings.actionProblemsString.folderWithSameNameExists
                        }
                        is FileAndFolderWithSameName -> {
                            MementoStrings.actionProblemsString.itemWithSameNameExists
                        }
                        is SameNameDifferentCapitalisationNotAllowed -> {
                            MementoStrings.actionProblemsString.itemWithSameNameDifferentCapitalisationExists
                        }

                        else -> {
                            // Any problem type not listed above stops composition with an
                            // exception, so new problem types must be added to this when.
                            throw RuntimeException("Unexpected problem type: $firstProblem")
                        }
                    }
                    ShowRenameOrCreateFolderProblemDialog(
                        storageId = key,
                        problemString = problemString
                    )
                }
            }

            if (storageState.value.sourceProblemMap.isNotEmpty()) {
                // Each source problem list gets its own dialog, composed without any filtering.
                storageState.value.sourceProblemMap.forEach { (key, sourceProblems) ->
                    ShowTransferListProblemDialog(key, sourceProblems)
                }
            }

            if (storageState.value.transferProblemMap.isNotEmpty()) {
                storageState.value.transferProblemMap.forEach { (key, problemSolution) ->
                    val targetProblems = problemSolution.transferProblems.filter {
                        it.problemType == FileTransferProblem.MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME
                    }
                    if (targetProblems.isNotEmpty()) {
                        // The false flag separates this call from the source-problem call above,
                        // which uses the default. The return below leaves the content lambda, so
                        // later transfer entries, the second pass, the dragged item, the search
                        // dialog and the navigating panel are all skipped. The multi-select bar,
                        // drag-and-drop and remove dialogs outside the Column are still composed.
                        ShowTransferListProblemDialog(
                            key,
                            targetProblems,
                            false
                        )
                        // Same-name conflicts in a target folder are shown alone, nothing else is composed meanwhile
                        return@BoxWithConstraints
                    }
                }

                //No same-name conflicts in a target folder, process other problems
                storageState.value.transferProblemMap.forEach { (key, problemSolution) ->
                    val problem = problemSolution.transferProblems.firstOrNull {
                        // Problems that already have a solution are passed over. The first
                        // unsolved one is shown, so the user works through a storage's problems
                        // one at a time, and entries with every problem solved show nothing.
                        it.problemSolution == null
                    }
                    if (problem != null) {
                        ShowActionProblemDialog(
                            targetStorageId = key,
                            problem = problem
                        )
                    }
                }
            }

            //region Dragging item
            if (dragState.isDragging) {
                // The drag overlay needs both the drag flag and a non-null selection; dragging
                // with nothing selected draws nothing.
                if (fileBrowserUiState.filesAndFoldersSelectedForAction != null) {
                    DraggedItem(
                        maxWidth,
                        maxHeight,
                        selectedItems = fileBrowserUiState.filesAndFoldersSelectedForAction!!,
                    )
                }
            }
            //endregion

            //region Search results
            if (showSearchDialog) {
                // Centred modal: DialogBackground dims the screen and closes the dialog on tap,
                // and the card takes half the width and 80% of the height.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    DialogBackground {
                        showSearchDialog = false
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .fillMaxHeight(0.8f),
                        contentAlignment = Alignment.TopStart,
                    ) {

                        // Uses the same results and click handling as the dropdown, with
                        // isDropDownView false. Clicks scroll to the storage's column, offset by
                        // one for the leading item.
                        SearchAndResultsCard(
                            searchResults = storageState.value.filteredSearchResults,
                            individualStorageStateMap = storageState.value.individualStorageStates,
                            searchMode = true,
                            isDropDownView = false,
                            onResultClick = { storageId ->
                                val index = availableStorageIds.indexOf(storageId)
                                if (index in 0 until numOfStoragePanels) {
                                    coroutineScope.launch {
                                        scrollState.animateScrollToItem(index + 1)
                                    }
                                }
                            },
                            onSearchFieldEnabledChanged = {
                                showSearchDialog = false
                                coroutineScope.launch {
                                    showPathLoadingAndScrollingPanel = true
                                }
                            },
                            closeSearchResults = {
                                showSearchDialog = false
                                showSearchDropdown = false
                            }
                        )
                    }
                }
            }
            //endregion

            //region Navigating to set position panel
            if (showPathLoadingAndScrollingPanel) {
                // A tap on the dim background cancels the panel without waiting for the scroll
                // request to be handled.
                DialogBackground {
                    showPathLoadingAndScrollingPanel = false
                }
                Box(
                    modifier = Modifier
                        .width(maxWidth)
                        .height(maxHeight),
                    contentAlignment = Alignment.Center
                ) {
                    NavigatingToResultCard()

                }
            }
            //endregion
        }
    }

    //region MultiSelect bar
    if (
        fileBrowserUiState.filesAndFoldersSelectedForAction != null &&
        fileBrowserUiState.filesAndFoldersSelectedForAction!!.size > 1
        ||
        fileBrowserUiState.isMultiSelect
    ) {
        // && binds tighter than ||, so the bar shows when more than one item is selected or when
        // multi-select mode is on. Example: one item selected with isMultiSelect false hides it.
        MultiSelectBar(true)
    }

    //endregion

    if (fileBrowserUiState.userRequestedDragAndDropMove && fileBrowserUiState.filesAndFoldersSelectedForAction != null && dragState.draggedTargetFolder != null) {
        // Asks for confirmation of a drag-and-drop move, and only once a selection and a target
        // folder are both known.
        DragAndDropAlertDialog(
            selectedItems = fileBrowserUiState.filesAndFoldersSelectedForAction!!,
            targetFolder = dragState.draggedTargetFolder!!
        )
    }

    //region RemoveStorageDialog
    if (fileBrowserUiState.isRemoveStorageDialogVisible) {
        // Same selection rules as the rename dialog: nothing is shown without a selected id, and
        // an id missing from individualStorageStates throws.
        if (!fileBrowserUiState.selectedStorage.isNullOrEmpty()) {
            val storageId = fileBrowserUiState.selectedStorage!!
            val individualStorageState = storageState.value.individualStorageStates[storageId]!!
            val mementoName = individualStorageState.storageMementoName
            RemoveStorageAlertDialog(
                storageId, mementoName,
            )
        }
    }
    //endregion

}

/**
 * Emits the LazyRow items. Item 0 is a leading panel chosen by storageCount, and it is present
 * even when the count is 3 or more, where it composes nothing. After it comes one Card per storage
 * id, in availableStorageIds order.
 */
private fun LazyListScope.storageColumns(
    storageCount: Int,
    storageState: State<UserFileStorageState>,
    communicator: (Action) -> Unit,
    maxWidth: Dp,
    viewMetrics: Pair<Int, Int>,
    viewWidth: Dp,
    isLoadingStorage: Boolean,
    lastShowScrollRequest: ULong,
    coroutineScope: CoroutineScope,
    scrollState: LazyListState,
) {
    // Builds content for the leading storage selection list. It draws the shared main content
    // without a storageId, then the given empty-state text under it.
    fun textComposable(textValue: MementoStrings.EmptyStatesStrings): @Composable () -> Unit {
        return {
            StorageScreenComposables.MainContent(
                storageState = storageState.value,
                isLoadingStorage = isLoadingStorage,
                viewWidth = viewWidth,
                maxWidth = maxWidth,
                viewMetrics = viewMetrics,
                communicator = communicator,
                lastShowScrollRequest = lastShowScrollRequest,
                coroutineScope = coroutineScope,
                scrollState = scrollState
            )
            Text(
                text = textValue.getString(),
            )
        }
    }

    item {
        when (storageCount) {
            // No storages: one column-wide holder with no storage id, and a selection list whose
            // selected id is an empty string.
            0 -> {
                FileBrowserScreenShared.ListHolder(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(viewWidth),
                    storageId = null
                ) {
                    StorageContainerUtils.storageSelectionList(
                        storageState.value.individualStorageStates,
                        "",
                        communicator,
                        mainContent = textComposable(
                            MementoStrings.emptyStatesStrings.addStoragePanelStrings.addStorageExplanation
                        )
                    )
                }
            }
            // With 1 storage the metrics are (2, 0), so one empty holder slot (2 − 1) fills the
            // space next to the single storage card. The Row spans the full maxWidth.
            1 -> {
                Row(modifier = Modifier.fillMaxHeight().width(maxWidth)) {
                    FileBrowserScreenShared.EmptyStorageHolder((viewMetrics.first - 1)) {
                        StorageContainerUtils.storageSelectionList(
                            storageState.value.individualStorageStates,
                            storageState.value.availableStorageIds.first(),
                            communicator,
                            mainContent = textComposable(
                                MementoStrings.emptyStatesStrings.addStoragePanelStrings.addSecondStorageTitle
                            )
                        )
                    }
                }
            }
            2 -> {
                Row(modifier = Modifier.fillMaxHeight().width(maxWidth)) {
                    // With 2 storages the metrics are also (2, 0), so 2 − 2 gives zero empty
                    // slots. The selection list still marks the first storage id and shows the
                    // add-third-storage text.
                    FileBrowserScreenShared.EmptyStorageHolder((viewMetrics.first - 2)) {
                        StorageContainerUtils.storageSelectionList(
                            storageState.value.individualStorageStates,
                            storageState.value.availableStorageIds.first(),
                            communicator,
                            mainContent = textComposable(
                                MementoStrings.emptyStatesStrings.addStoragePanelStrings.addThirdStorageTitle
                            )
                        )
                    }
                }
            }
            else -> {}
        }
    }
    // Keyed by storage id, so each card keeps its composition when the order changes. The lazy
    // list requires keys to be unique, so duplicate ids in availableStorageIds raise an exception.
    items(
        items = storageState.value.availableStorageIds,
        key = { storageId -> storageId },
        contentType = {storageId ->
            val individualStorage = storageState.value.individualStorageStates[storageId]
            if (individualStorage == null) {
                "EmptyStorage"
            } else {
                // Cards that share a content type can reuse each other's compositions, so the type
                // string follows the load outcome. A storage id without an entry in
                // individualStorageStates counts as "EmptyStorage".
                when(val sendResult = individualStorage.storageLoadingState.lastLoadSendResult) {
                    StorageLoadingState.NotYetLoaded -> {
                        "NotYetLoaded"
                    }
                    StorageLoadingState.FirstLoadIn -> {
                        "FirstLoadIn"
                    }
                    is StorageLoadingState.FirstLoadActionProblem -> {
                        // The authentication error is checked before the error code, so a failure
                        // with both reports "AEADAuthenticationError".
                        if (sendResult.lightError.hasAEADAuthenticationError) {
                            "AEADAuthenticationError"
                        } else {
                            when (sendResult.lightError.errorCode) {
                                ErrorCode.WrongPassword -> {
                                    "WrongPassword"
                                }
                                ErrorCode.NoFilesForGivenPin -> {
                                    "NoFilesForGivenPin"
                                }
                                else -> {
                                    // Only the wrong-password and no-files-for-pin codes are
                                    // expected here; any other code throws while the list is laid
                                    // out.
                                    throw RuntimeException("Unexpected error code: ${sendResult.lightError.errorCode}")
                                }
                            }
                        }
                    }
                    StorageLoadingState.FirstLoadSuccessfulEmpty -> {
                        "FirstLoadSuccessfulEmpty"
                    }
                    is StorageLoadingState.FirstLoadSuccessful -> {
                        "FirstLoadSuccessful"
                    }
                    StorageLoadingState.FirstLoadInProgress -> {
                        "FirstLoadInProgress"
                    }
                    StorageLoadingState.CannotLoadEmptyStorage -> {
                        // A storage in this state is expected never to reach the row; if one does,
                        // the list throws.
                        throw RuntimeException("Can't happen")
                    }
                }
            }
        }
    ) {storageId ->
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .width(viewWidth)
                .padding(2.dp),
            backgroundColor = AppColors.primaryLightColor,
        ) {
            // The storage card passes its storageId, unlike the leading item's content, so each
            // card draws that storage's own panel.
            StorageScreenComposables.MainContent(
                storageState = storageState.value,
                isLoadingStorage = isLoadingStorage,
                storageId = storageId,
                viewWidth = viewWidth,
                maxWidth = maxWidth,
                viewMetrics = viewMetrics,
                communicator = communicator,
                lastShowScrollRequest = lastShowScrollRequest,
                coroutineScope = coroutineScope,
                scrollState = scrollState
            )
        }
    }
}

/**
 * Returns (visible columns, dp subtracted from the width before dividing). Up to 2 storages get
 * two columns with nothing subtracted. Exactly 3 get three columns. From 4 storages on, 35dp is
 * subtracted so the columns shrink a little. Negative counts fall into the last branch.
 */
fun calculateViewMetrics(numOfStorages: Int): Pair<Int, Int> {
    return when (numOfStorages) {
        0,1,2 -> {
            Pair(2, 0)
        }
        3 -> {
            Pair(3, 0)
        }
        else -> {
            Pair(3, 35)
        }
    }
}

/**
 * Lower bound for each storage column width; narrower screens scroll horizontally rather than
 * shrink the columns below this.
 */
val minimumColumnWidth = 380.dp

/**
 * Draws the 96dp bar. isEnabled controls only the search text field, and the two callbacks let the
 * bar open the search dropdown and close it on any tap of the bar.
 */
@Composable
fun TopBarLarge(isEnabled: Boolean, appState: State<SuperState>, showSearchDropdown: () -> Unit, closeSearchDropdown: () -> Unit) {
    // Collects the operation tracking of every submachine state that implements HasOperations;
    // other states add nothing.
    val listOfSubmachineOperations: List<SubMachineOperationTracking> = appState.value.submachineStates.flatMap { (_, value) ->
        when (value) {
            is HasOperations -> {
                listOf(value.operations)
            }

            else -> {
                emptyList()
            }
        }
    }
    // Merges the per-submachine maps with +. When keys are equal, the later map wins, so an
    // operation present in two maps is counted once.
    val runningOperationsTotalMap = listOfSubmachineOperations.map {
        it.runningOperationsMap
    }.fold(emptyMap<Any?, Any?>()) { accumulator, element ->
        accumulator + element
    }

    val completedOperationsTotalMap = listOfSubmachineOperations.map {
        it.completedOperationsMap
    }.fold(emptyMap<Any?, Any?>()) { accumulator, element ->
        accumulator + element
    }
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    var fileBrowserUiState by remember { fileBrowserUiStateMutable }
    var showProgressBoxState by rememberProvidedState { OverlayProviders.progressCardStateExtractor() }
    val processAction = communicator()
    var showUserOptionsDropDownMenu by remember { mutableStateOf(false) }
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    var searchUiState by remember { searchUiStateMutable }
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    val searchFilterState by remember { searchFilterStateMutable }
    val density = LocalDensity.current

    Column(
        modifier = Modifier.fillMaxWidth()
            .height(96.dp)
            .background(EvriNorColors.Primary800.composeColor())
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    closeSearchDropdown()
                },
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.height(48.dp).padding(start = 30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Image(
                    painter = MementoDrawables.mementoLogoNoPadding.asPainter(),
                    contentDescription = MementoDrawables.mementoLogo.description(),
                    modifier = Modifier.fillMaxHeight(0.5f),
                    contentScale = ContentScale.FillHeight
                )
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                ){
                // The cloud icon and its indicator are replaced by the search field while the
                // field is showing.
                if (!searchUiState.showSearchField) {
                    Box(
                        modifier = Modifier,
                    ) {
                        // Copies the progress card state with the negated current show value as
                        // the first argument, so each tap flips it.
                        Image(
                            painter = MementoDrawables.cloudConture.asPainter(),
                            contentDescription = MementoDrawables.cloudConture.description(),
                            modifier = Modifier.padding(bottom = 30.dp).clickable(
                                onClick = {
                                    val previousShowState = showProgressBoxState.show
                                    showProgressBoxState = showProgressBoxState.copy(!previousShowState)
                                }
                            ),
                        )
                        // Padded so the small indicator sits over the cloud icon's top-right area
                        // inside the same Box.
                        Row(
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(
                                start = 20.dp,
                                top = 2.dp
                            ),
                        ) {
                            // The indicator is hidden when no operation is running or completed.
                            // It uses the success colour when all are completed and the secondary
                            // colour while any is still running.
                            if (runningOperationsTotalMap.isNotEmpty() || completedOperationsTotalMap.isNotEmpty()) {
                                if (runningOperationsTotalMap.isEmpty()) {
                                    OperationIndicator(EvriNorColors.Success500)
                                } else {
                                    OperationIndicator(EvriNorColors.Secondary3100)
                                }
                            }
                        }
                    }
                }
                // The search field animates in at a fixed 456dp once the search button below sets
                // showSearchField.
                AnimatedVisibility(
                    visible = searchUiState.showSearchField,
                    modifier = Modifier.width(456.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp).width(456.dp)
                            .onGloballyPositioned {
                                // Records the field's measured size in dp. Example: 912px wide at
                                // density 2 gives 456dp. The screen reads the search UI state's
                                // dropdown width and offset to place the results dropdown.
                                searchUiState = searchUiState.copy(
                                    searchFieldWidth = with(density) { it.size.width.toDp().value },
                                    searchFieldHeight = with(density) { it.size.height.toDp().value }
                                )
                            }
                            .onGloballyPositioned(SearchUiStateBoundsUpdater(density, searchUiStateMutable)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        SearchTextField(
                            isEnabled = isEnabled,
                            leadingIcon = {
                                SearchFieldLeadingIconComposables.SearchIcon()
                            },
                            trailingIcon = {
                                TopBarSearchClearIcon(isEnabled, searchFilterStateMutable, searchUiStateMutable, closeSearchDropdown, processAction)()
                            },
                            placeHolderText = MementoStrings.mementoSearchStrings.title,
                            onClearTextClick = {
                                //Clears the textFieldValue and gets an updated list of suggestions
                                processAction.updateSearchSuggestions("", searchFilterState)
                                //Clears search UI
                                searchUiState = searchUiState.copy(
                                    textFieldValue = TextFieldValue(""),
                                    showClearTextIcon = false
                                )
                            },
                            onClick = {
                                showSearchDropdown()
                            }
                        )
                    }
                }
                if (!searchUiState.showSearchField) {
                    // Only reveals the search field. The button then disappears because
                    // showSearchField is now true.
                    TopBarButtonLarge(
                        icon = MementoDrawables.searchIcon,
                        onClick = {
                            searchUiState = searchUiState.copy(showSearchField = true)
                        },
                    )
                }
                Column(
                    modifier = Modifier.fillMaxHeight(0.6f).padding(bottom = 30.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                ) {
                    // Passing a plain Modifier replaces the default horizontal padding of
                    // TopBarButtonLarge for this button.
                    TopBarButtonLarge(
                        icon = MementoDrawables.personIcon,
                        modifier = Modifier,
                        onClick = {
                            showUserOptionsDropDownMenu = true
                        },
                    )

                    // Each menu item below closes the menu before doing its own work, so the menu
                    // never stays open over the next screen or dialog.
                    DropdownMenu(expanded = showUserOptionsDropDownMenu, onDismissRequest = {
                        showUserOptionsDropDownMenu = false
                    }, modifier = Modifier) {
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.addDriveIcon,
                            text = MementoStrings.mementoFileBrowserScreenStrings.addDriveAccount,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                //Just refreshing the view since all drives are already in the list
                                fileBrowserUiState = fileBrowserUiState
                            }
                        )
                        // Starts a device sync through the action dispatcher.
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.syncDevice,
                            text = MementoStrings.mementoFileBrowserScreenStrings.syncDevice,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                processAction.startSync()
                            }
                        )
                        // Asks the state machine to show the settings screen.
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.settingsIcon,
                            text = MementoStrings.mementoFileBrowserScreenStrings.settings,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                processAction.showSettingsScreen()
                            }
                        )
                    }
                }

            }

        }

    }

}

/**
 * Draws the add-storage panel, or a loading indicator while storage is loading.
 */
@Composable
fun AddNewStorageLarge(modifier: Modifier = Modifier, isLoadingStorage: Boolean = false) {
    // Delegates to the provided file browser UI state, so the copy written on tap replaces the
    // shared value that the screen reads to open the add-storage dialog.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.LocalFileBrowserUiState.current }
    Column(
        modifier = modifier.fillMaxSize()
            .clip(ShapeUtil.roundedCornerShape)
            .background(MaterialTheme.colors.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While storage is loading only the spinner is shown, so the icon that opens the add-storage
        // dialog cannot be tapped.
        if (isLoadingStorage) {
            CircularProgressIndicator()
        } else {
            // The icon is the only clickable element. Tapping it copies the UI state with
            // isAddStorageWindowVisible set to true, which opens the add-storage dialog, and keeps
            // every other field.
            Image(
                painter = MementoDrawables.addDriveIcon.asPainter(),
                contentDescription = MementoDrawables.addDriveIcon.description(),
                modifier = Modifier
                    .clickable(onClick = {
                        fileBrowserUiState =
                            fileBrowserUiState.copy(isAddStorageWindowVisible = true)
                    })
                    .size(200.dp),
                colorFilter = ColorFilter.tint(EvriNorColors.Primary100.composeColor())
            )
            // Heading and explanation text shown under the icon only when not loading.
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.addNewSpace,
                color = EvriNorColors.Primary800.composeColor(),
                style = EvriNorTextStyles.h3
            )
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.experienceFullSolution,
                color = EvriNorColors.Primary800.composeColor(),
                style = EvriNorTextStyles.body
            )
        }
    }
}

/**
 * Square 48dp icon button. A caller's modifier replaces the default 12dp horizontal padding rather
 * than adding to it.
 */
@Composable
fun TopBarButtonLarge(
    icon: EvriNorDrawable,
    modifier : Modifier = Modifier.padding(horizontal = 12.dp),
    isEnabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, the background is drawn at 25% alpha and clickable is turned off, so onClick
    // is never called.
    Box(modifier = modifier
        .size(48.dp)
        .clip(ShapeUtil.roundedCornerShape)
        .background(
            color = if (isEnabled) {
                MementoColors.Primary100.composeColor()
            }
            else {
                MementoColors.Primary100.composeColor().copy(alpha = 0.25f)
            }
        )
        .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Icon centred and tinted with the dark primary colour whatever isEnabled is.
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
 * Replaces the holder's value, which recomposes every reader of the progress card state.
 */
private fun MutableState<OverlayProviders.ProgressCardState>.setProgressBoxState(newState: OverlayProviders.ProgressCardState) {
    value = newState
}

/**
 * Read-only view of the holder's current file browser UI state.
 */
internal val MutableState<FileBrowserLocalProviders.FileBrowserUiState>.fileBrowserUiState: FileBrowserLocalProviders.FileBrowserUiState
    get() = value

/**
 * Read-only view of the holder's current search UI state.
 */
internal val MutableState<FileBrowserLocalProviders.SearchUiState>.searchUiState: FileBrowserLocalProviders.SearchUiState
    get() = value

// Restarts the debounced search on a fresh scope, or clears the search when the query is empty.
internal fun runSearchWithDebounce(
    processAction: (Action) -> Unit,
    searchFilterState: MutableState<FileBrowserLocalProviders.SearchFilterState>,
    searchUiState: MutableState<FileBrowserLocalProviders.SearchUiState>,
) {
    // An empty query skips the debounce and goes to the clear branch.
    if (searchFilterState.value.query.isNotEmpty()) {
        // Cancels the previous search scope before replacing it, so an earlier debounced search
        // cannot finish after a newer one has started.
        searchUiState.value.searchCoroutineScope?.cancel()
        // The new scope is stored in the search UI state, so the next call or a clear can cancel
        // it.
        searchUiState.value = searchUiState.value
            .copy(searchCoroutineScope = CoroutineScope(Dispatchers.Default))
        // RunSearchWithDebounce builds the work, which is run with the new scope as its argument;
        // cancelling that scope stops it.
        searchUiState.value.searchCoroutineScope?.launch {
            RunSearchWithDebounce(processAction, searchFilterState, searchUiState)(this)
        }

    } else {
        // Clearing is sent as an action first, then any running search scope is cancelled. The
        // cancelled scope stays in the state until the next search replaces it.
        processAction(UserRequestedClearSearch)
        searchUiState.value.searchCoroutineScope?.cancel()
    }
}

/*
 * Draws the file browser's storage columns and their rows, and turns user gestures into actions or
 * edits of the shared UI and drag states. MainContent picks what a column shows from its loading
 * state and carries out scroll requests. StorageHeader opens the storage rename and remove dialogs
 * by setting flags. Listing and ItemRow show the current folder and turn gestures into selection
 * changes, folder openings and drop targets. Folder rows record their bounds in the shared drag
 * state, so a drag started in any column can find the folder under the pointer.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.IndividualStorageState
import com.evrinor.memento.client.common.statemachine.storage.ScrollRequestHandled
import com.evrinor.memento.client.common.statemachine.storage.StorageItem
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedNavigation
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.BottomDrawerAndActionMenuItem
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.coroutines.CoroutineScope

object StorageScreenComposables {
    /**
     * One storage column: its name with its menu, then by its loading state a progress indicator,
     * an error text, an empty text or the listing of its current folder. With no storageId it is
     * the add-storage panel, which brings the storage of a pending scroll request into view.
     */
    @Composable
    fun MainContent(
        storageState: UserFileStorageState,
        isLoadingStorage: Boolean,
        storageId: String? = null,
        viewWidth: Dp,
        maxWidth: Dp,
        viewMetrics: Pair<Int, Int>,
        communicator: (Action) -> Unit,
        lastShowScrollRequest: ULong,
        coroutineScope: CoroutineScope,
        scrollState: LazyListState,
    ) {
        // A request counts only while its id differs from the last one shown, so a request that
        // was already handled does not scroll again.
        val request = storageState.scrollToRequest?.takeIf { it.requestId != lastShowScrollRequest }
        // Built from the ordered storage ids, their count and the outer scroll state; it is called
        // below with a storage id.
        val scrollToStorage = ScrollToStorageLambda(storageState.availableStorageIds, coroutineScope, scrollState, storageState.availableStorageIds.size)
        // With no id, or an id that has no state, this column becomes the add-storage panel.
        val storage = storageId?.let { storageState.individualStorageStates[it] }
        if (storage == null) {
            // The panel carries out scroll requests for any storage. Keying the effect on the
            // request id runs it once per new id, and a null request runs nothing.
            LaunchedEffect(request?.requestId) { request?.let { scrollToStorage(it.storageId) } }
            AddNewStorageLarge(Modifier.heightIn(max = 420.dp), isLoadingStorage)
            return
        }
        val listState = rememberLazyListState()
        // The storage's own column acts only when the request names it and its current folder is
        // the requested one. Until that folder is open, it leaves the request alone.
        if (request != null && request.storageId == storageId && request.folder == storage.currentFolder) {
            // Brings the column into view, scrolls the list to the first item with the requested
            // name, then reports the request as handled. Example: items [a, b, photo] with
            // itemName "photo" scroll to index 2. A missing name skips the list scroll but still
            // reports.
            LaunchedEffect(request.requestId) {
                scrollToStorage(storageId)
                val index = storage.items.indexOfFirst { it.name == request.itemName }
                if (index >= 0) listState.scrollToItem(index)
                communicator(ScrollRequestHandled(request.requestId))
            }
        }
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            StorageHeader(storage)
            // Only the last load result decides what is shown. Unmatched states, such as
            // NotYetLoaded, show a progress indicator.
            when (val loadingState = storage.storageLoadingState.lastLoadSendResult) {
                is StorageLoadingState.FirstLoadActionProblem -> Text(
                    when {
                        // An AEAD authentication error takes priority over the error code.
                        loadingState.lightError.hasAEADAuthenticationError -> MementoStrings.emptyStatesStrings.aeadAuthenticationError
                        loadingState.lightError.errorCode == ErrorCode.WrongPassword -> MementoStrings.emptyStatesStrings.wrongPassword
                        else -> MementoStrings.emptyStatesStrings.noFilesForGivenPin
                    }
                )
                StorageLoadingState.FirstLoadSuccessfulEmpty, StorageLoadingState.CannotLoadEmptyStorage ->
                    Text(MementoStrings.emptyStatesStrings.emptyStorage)
                is StorageLoadingState.FirstLoadSuccessful -> Listing(storage, listState, communicator)
                else -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

    @Composable
    private fun StorageHeader(storage: IndividualStorageState) {
        // Delegated, so the assignments in the menu write a copy back into the shared UI state.
        var fileBrowserUiState by FileBrowserLocalProviders.fileBrowserUiStateExtractor()
        // Menu visibility belongs to this header alone.
        var showMenu by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(storage.storageMementoName, Modifier.weight(1f), style = EvriNorTextStyles.h3)
            Box {
                Text("⋮", Modifier.clickable { showMenu = true }.padding(8.dp), style = EvriNorTextStyles.h3)
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    BottomDrawerAndActionMenuItem(MementoDrawables.renameIcon, MementoStrings.mementoFileBrowserScreenStrings.rename) {
                        showMenu = false
                        // Records which storage the dialog is for; the rename and remove dialogs
                        // clear it again when they close.
                        fileBrowserUiState = fileBrowserUiState.copy(selectedStorage = storage.storageId, isRenameStorageDialogVisible = true)
                    }
                    BottomDrawerAndActionMenuItem(MementoDrawables.removeIcon, MementoStrings.mementoFileBrowserScreenStrings.remove) {
                        showMenu = false
                        fileBrowserUiState = fileBrowserUiState.copy(selectedStorage = storage.storageId, isRemoveStorageDialogVisible = true)
                    }
                }
            }
        }
    }

    @Composable
    private fun Listing(storage: IndividualStorageState, listState: LazyListState, communicator: (Action) -> Unit) {
        // The root folder is the empty string, so the up row appears only inside a folder.
        if (storage.currentFolder.isNotEmpty()) {
            Text(
                "⬑ ${MementoStrings.mementoFileBrowserScreenStrings.up}   /${storage.currentFolder}",
                Modifier.fillMaxWidth().clickable {
                    // Opens the parent path: "a/b/c" goes to "a/b", and "a", which has no slash,
                    // goes to the empty root.
                    communicator(UserOpenedFolder(storage.storageId, storage.currentFolder.substringBeforeLast('/', "")))
                }.padding(8.dp)
            )
        }
        LazyColumn(state = listState) {
            // Rows are keyed by path, so paths must be unique within a listing. The key keeps each
            // row's remembered state and effects tied to its own item when the list changes.
            items(storage.items, key = { it.path }) { item -> ItemRow(item, communicator) }
        }
    }

    /**
     * A click selects the item, a long click adds it to the selection or takes it out, a double
     * click opens a folder; a selected item can be dragged onto a folder of any column.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun ItemRow(item: StorageItem, communicator: (Action) -> Unit) {
        var fileBrowserUiState by FileBrowserLocalProviders.fileBrowserUiStateExtractor()
        var dragState by FileBrowserLocalProviders.fileBrowserDragStateExtractor()
        // A null selection is read as empty.
        val selection = fileBrowserUiState.filesAndFoldersSelectedForAction.orEmpty()
        val selected = item in selection
        // The row's own layout coordinates, used to turn drag positions local to the row into root
        // positions.
        var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
        if (item.isFolder) {
            // Keyed by the item, so its bounds leave the shared map when the row leaves
            // composition or shows another item. Otherwise folders that are no longer listed could
            // still catch a drop.
            DisposableEffect(item) { onDispose { dragState.folderBounds.remove(item) } }
        }
        // A click replaces the selection with this item and leaves multi-select. A long click
        // first keeps only the selected items of this item's storage, then adds or removes this
        // item. Example: with x and y of storage S selected, a long click on y leaves [x]; on z of
        // S it gives [x, y, z]; on an item of storage T it gives just that item. An emptied
        // selection becomes null and turns multi-select off. A double click opens a folder at its
        // full path; files have no double-click handler.
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) AppColors.selectedColor else Color.Transparent)
                .onGloballyPositioned {
                    // Keeps the latest coordinates for the drag handlers below.
                    coordinates = it
                    // Folder bounds are rewritten on every layout pass, so they follow scrolling.
                    // The shared map is changed in place, without assigning a new drag state.
                    if (item.isFolder) dragState.folderBounds[item] = it.boundsInRoot()
                }
                .pointerInput(item, selected) {
                    // Restarts whenever the item or its selection changes, and only a selected row
                    // starts a drag. Pointer positions are turned into root coordinates to match
                    // folderBounds. On drop, the first folder that contains the pointer and is not
                    // itself being dragged becomes the target. Only a found target sets
                    // userRequestedDragAndDropMove; a drop outside every folder leaves the target
                    // null.
                    if (selected) detectDragGestures(
                        onDragStart = { dragState = dragState.copy(isDragging = true, pointer = coordinates!!.localToRoot(it)) },
                        onDrag = { change, _ -> dragState = dragState.copy(pointer = coordinates!!.localToRoot(change.position)) },
                        onDragCancel = { dragState = dragState.copy(isDragging = false) },
                        onDragEnd = {
                            val dragged = fileBrowserUiState.filesAndFoldersSelectedForAction.orEmpty()
                            val target = dragState.folderBounds.entries
                                .firstOrNull { (folder, bounds) -> folder !in dragged && bounds.contains(dragState.pointer) }?.key
                            dragState = dragState.copy(isDragging = false, draggedTargetFolder = target)
                            if (target != null) fileBrowserUiState = fileBrowserUiState.copy(userRequestedDragAndDropMove = true)
                        },
                    )
                }
                .combinedClickable(
                    onClick = { fileBrowserUiState = fileBrowserUiState.copy(filesAndFoldersSelectedForAction = listOf(item), isMultiSelect = false) },
                    onLongClick = {
                        val others = selection.filter { it.storageId == item.storageId && it != item }
                        val newSelection = if (selected) others else others + item
                        fileBrowserUiState = fileBrowserUiState.copy(filesAndFoldersSelectedForAction = newSelection.ifEmpty { null }, isMultiSelect = newSelection.isNotEmpty())
                    },
                    onDoubleClick = if (item.isFolder) ({ communicator(UserOpenedFolder(item.storageId, item.path)) }) else null,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Folders and files differ only in their icon here.
            val icon = if (item.isFolder) MementoDrawables.folderIcon else MementoDrawables.fileIcon
            Image(icon.asPainter(), icon.description(), Modifier.size(20.dp))
            Text(item.name, Modifier.weight(1f).padding(start = 8.dp))
            // The actions entry appears only when this is the sole selected item. It only opens
            // the dialog, which then acts on the selection already stored.
            if (selected && selection.size == 1) {
                Text(
                    MementoStrings.mementoFileBrowserScreenStrings.actions,
                    Modifier.clickable { fileBrowserUiState = fileBrowserUiState.copy(isFileActionDialogVisible = true) }.padding(4.dp),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

object FileBrowserScreenShared {
    @Composable
    fun ListHolder(modifier: Modifier, storageId: String?, content: @Composable () -> Unit) {
        // Every holder uses the same light card with 2dp of outer and 8dp of inner padding.
        Card(modifier.padding(2.dp), backgroundColor = AppColors.primaryLightColor) {
            Column(Modifier.padding(8.dp)) { content() }
        }
    }

    /** The placeholder slot beside the storages, with an empty share of the row for each column no storage fills. */
    @Composable
    fun EmptyStorageHolder(emptyColumns: Int, content: @Composable () -> Unit) {
        // The holder takes 1 / (emptyColumns + 1) of the width. Example: two empty columns give a
        // third; zero gives the full width.
        ListHolder(Modifier.fillMaxHeight().fillMaxWidth(1f / (emptyColumns + 1)), storageId = null, content)
    }
}

object StorageContainerUtils {
    /** The account's storages by name, the current one marked; a click brings that storage into view. */
    @Composable
    fun storageSelectionList(
        individualStorageStates: Map<String, IndividualStorageState>,
        currentStorageId: String,
        communicator: (Action) -> Unit,
        mainContent: @Composable () -> Unit,
    ) {
        // Entries follow the map's iteration order. The storage whose id equals currentStorageId
        // is marked with a filled dot and drawn in bold.
        individualStorageStates.values.forEach { storage ->
            val current = storage.storageId == currentStorageId
            // A click asks for navigation to the storage with null folder and item, while a search
            // result passes both.
            Text(
                (if (current) "● " else "○ ") + storage.storageMementoName,
                Modifier.fillMaxWidth().clickable { communicator(UserRequestedNavigation(storage.storageId, null, null)) }.padding(8.dp),
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
            )
        }
        // mainContent is drawn below the list of storages.
        mainContent()
    }
}

/*
 * Draws the parts of the file browser that sit over its columns: menu rows, the bar for a
 * multi-selection, the dialog for a new storage, the card that follows a drag and the dialog that
 * confirms a drop. These parts share the browser's UI and drag state through
 * FileBrowserLocalProviders. They send storage actions through communicator(), and each way of
 * closing writes its own flags back so the dialog disappears.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.statemachine.storage.StorageItem
import com.evrinor.memento.client.common.statemachine.storage.Transfer
import com.evrinor.memento.client.common.statemachine.storage.UserAddedStorage
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedTransfer
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings
import java.io.File
import kotlin.math.roundToInt

private val strings = MementoStrings.mementoFileBrowserScreenStrings

/** A state that a composition local provides, as one MutableState to delegate to. */
@Composable
fun <T> rememberProvidedState(provider: @Composable () -> MutableState<T>): MutableState<T> = provider()

@Composable
fun BottomDrawerAndActionMenuItem(icon: EvriNorDrawable, text: String, onClick: () -> Unit) {
    // Serves both drawer and action menus; onClick alone decides what the row does.
    DropdownMenuItem(onClick = onClick) {
        Image(icon.asPainter(), icon.description(), Modifier.size(24.dp))
        Text(text, Modifier.padding(start = 12.dp))
    }
}

/** How many items are selected, with a way to their actions and to clear the selection. */
@Composable
fun MultiSelectBar(show: Boolean) {
    // Delegated, so assigning fileBrowserUiState writes back to the provided state.
    var fileBrowserUiState by FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // Returns after the state is read, so nothing is drawn while show is false.
    if (!show) return
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        Card(elevation = 8.dp) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null selection counts as 0.
                Text(strings.selected(fileBrowserUiState.filesAndFoldersSelectedForAction.orEmpty().size))
                // Opens the actions dialog for the selection.
                TextButton(onClick = { fileBrowserUiState = fileBrowserUiState.copy(isFileActionDialogVisible = true) }) {
                    Text(strings.actions)
                }
                // Leaves multi-select as well as clearing the selection.
                TextButton(onClick = {
                    fileBrowserUiState = fileBrowserUiState.copy(filesAndFoldersSelectedForAction = null, isMultiSelect = false)
                }) { Text(strings.clearSelection) }
            }
        }
    }
}

/** Takes the folder of a new storage; its memento name is the folder's name. */
@Composable
fun ShowAddNewStorageDialog(fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>) {
    val processAction = communicator()
    // The text typed so far, kept only while the dialog is in the composition.
    var folder by remember { mutableStateOf("") }
    // Hides the dialog by clearing its flag in the shared UI state.
    val close = { fileBrowserUiState.value = fileBrowserUiState.value.copy(isAddStorageWindowVisible = false) }
    // Confirm ignores blank input but closes the dialog either way. The trimmed path is sent with
    // its last segment as the name, so /data/Photos adds a storage named Photos.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(strings.addNewSpace) },
        text = { OutlinedTextField(folder, { folder = it }, label = { Text(strings.storageFolder) }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                if (folder.isNotBlank()) processAction(UserAddedStorage(File(folder.trim()).name, folder.trim()))
                close()
            }) { Text(strings.add) }
        },
        dismissButton = { TextButton(onClick = close) { Text(strings.cancel) } },
    )
}

/** The selected items, drawn at the pointer while they are dragged. */
@Composable
fun DraggedItem(maxWidth: Dp, maxHeight: Dp, selectedItems: List<StorageItem>) {
    val dragState by FileBrowserLocalProviders.fileBrowserDragStateExtractor()
    // This box's position in the window, updated on each layout.
    var origin by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInRoot() }) {
        // The pointer is in root coordinates, so the origin is subtracted: a pointer at (300, 200)
        // over an origin at (100, 50) draws the card at (200, 150).
        val position = dragState.pointer - origin
        // The card is at most a third of maxWidth wide, and the offset is rounded to whole pixels.
        Card(Modifier.offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }.widthIn(max = maxWidth / 3), elevation = 8.dp) {
            Column(Modifier.padding(8.dp)) {
                selectedItems.forEach { Text(it.name, style = EvriNorTextStyles.body) }
            }
        }
    }
}

/** Asks to move the dragged items into the folder they were dropped on. */
@Composable
fun DragAndDropAlertDialog(selectedItems: List<StorageItem>, targetFolder: StorageItem) {
    val processAction = communicator()
    var fileBrowserUiState by FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    var dragState by FileBrowserLocalProviders.fileBrowserDragStateExtractor()
    // Both answers end here, clearing the dialog flag, the selection, multi-select and the drop
    // target.
    val close = {
        fileBrowserUiState = fileBrowserUiState.copy(userRequestedDragAndDropMove = false, filesAndFoldersSelectedForAction = null, isMultiSelect = false)
        dragState = dragState.copy(draggedTargetFolder = null)
    }
    // Yes moves the items into the dropped-on folder's path in its storage as one transfer, which
    // StorageLogic validates before anything moves.
    AlertDialog(
        onDismissRequest = close,
        text = { Text(strings.moveItemsTo(selectedItems.size, targetFolder.name)) },
        confirmButton = {
            TextButton(onClick = {
                processAction(UserRequestedTransfer(Transfer(selectedItems, targetFolder.storageId, targetFolder.path, move = true)))
                close()
            }) { Text(strings.yes) }
        },
        dismissButton = { TextButton(onClick = close) { Text(strings.no) } },
    )
}

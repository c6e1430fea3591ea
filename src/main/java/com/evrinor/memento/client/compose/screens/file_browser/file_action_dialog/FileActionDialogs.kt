/*
 * Dialogs opened from the file browser's shared UI state. Each one sends at most one action
 * through communicator(). Each closes by writing a copy of FileBrowserUiState with its own
 * visibility flag turned off and its selection cleared. The action dialog first steps through a
 * small local mode machine and only sends an action from the last step. The two storage dialogs
 * act on the storage id they are given.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.Transfer
import com.evrinor.memento.client.common.statemachine.storage.UserCreatedFolder
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRemovedStorage
import com.evrinor.memento.client.common.statemachine.storage.UserRenamedItem
import com.evrinor.memento.client.common.statemachine.storage.UserRenamedStorage
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedTransfer
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Localized texts of the file browser screen, used by all three dialogs.
 */
private val strings = MementoStrings.mementoFileBrowserScreenStrings

/**
 * Steps of the action dialog. Choose shows one button per action; every other mode shows the input
 * field or target list of a single action.
 */
private enum class ActionMode { Choose, Rename, NewFolder, CopyTo, MoveTo }

/**
 * The actions for the selected items: rename (one item), a new folder in their storage's current
 * folder, and copy or move into another storage's current folder. Each closes the dialog.
 */
@Composable
fun ShowActionDialog(
    storageState: State<UserFileStorageState>,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
    modifier: Modifier,
) {
    // Sends actions to the state machine. Every button below calls it at most once, after closing
    // the dialog.
    val processAction = communicator()
    // A null selection is read as empty, which makes the early return below draw nothing.
    val selection = fileBrowserUiState.value.filesAndFoldersSelectedForAction.orEmpty()
    // remember keeps mode and name across recompositions. They reset only when this composable
    // leaves composition.
    var mode by remember { mutableStateOf(ActionMode.Choose) }
    // Rename starts from the single item's current name. With several items selected the field
    // starts empty.
    var name by remember { mutableStateOf(selection.singleOrNull()?.name ?: "") }
    // Hides the dialog and drops both the selection and multi-select. ItemRow colours rows by this
    // selection, so no row stays highlighted afterwards.
    val close = {
        fileBrowserUiState.value = fileBrowserUiState.value.copy(
            isFileActionDialogVisible = false, filesAndFoldersSelectedForAction = null, isMultiSelect = false,
        )
    }
    // The first item's storage is used for the whole selection; a long click in ItemRow only
    // gathers items of one storage. With nothing selected, no dialog is drawn.
    val storageId = selection.firstOrNull()?.storageId ?: return
    Dialog(onDismissRequest = close) {
        Card(modifier) {
            Column(Modifier.padding(16.dp)) {
                // The title lists every selected name, separated by commas.
                Text(selection.joinToString { it.name }, style = EvriNorTextStyles.h3)
                when (mode) {
                    ActionMode.Choose -> {
                        // Rename is offered only for a single item, since UserRenamedItem below
                        // takes selection.single().
                        if (selection.size == 1) TextButton(onClick = { mode = ActionMode.Rename }) { Text(strings.rename) }
                        // The field is cleared so that a new folder name does not start from the
                        // selected item's name.
                        TextButton(onClick = { name = ""; mode = ActionMode.NewFolder }) { Text(strings.newFolder) }
                        TextButton(onClick = { mode = ActionMode.CopyTo }) { Text(strings.copyTo) }
                        TextButton(onClick = { mode = ActionMode.MoveTo }) { Text(strings.moveTo) }
                    }
                    ActionMode.Rename, ActionMode.NewFolder -> {
                        // Rename and NewFolder share this field and the OK button. The current
                        // mode decides which action OK sends.
                        OutlinedTextField(name, { name = it }, singleLine = true)
                        // close() runs first, then the action is built from the selection and name
                        // already captured in this lambda.
                        TextButton(onClick = {
                            close()
                            processAction(
                                if (mode == ActionMode.Rename) UserRenamedItem(selection.single(), name)
                                else UserCreatedFolder(storageId, name)
                            )
                        }) { Text(strings.ok) }
                    }
                    // One button per other storage. The source storage is filtered out, so a copy
                    // or move always targets a different storage. Example: with storages A, B and
                    // C and a selection from B, the list shows A and C.
                    ActionMode.CopyTo, ActionMode.MoveTo -> storageState.value.availableStorageIds.filter { it != storageId }.forEach { targetId ->
                        val target = storageState.value.individualStorageStates.getValue(targetId)
                        // The transfer goes into the target storage's current folder. Its last
                        // flag is true only in MoveTo mode.
                        TextButton(onClick = {
                            close()
                            processAction(UserRequestedTransfer(Transfer(selection, targetId, target.currentFolder, mode == ActionMode.MoveTo)))
                        }) { Text(target.storageMementoName) }
                    }
                }
                // Cancel is shown in every mode; it only closes and sends nothing.
                TextButton(onClick = close) { Text(strings.cancel) }
            }
        }
    }
}

/** Renames a storage of the account; an empty name is not taken. */
@Composable
fun ShowRenameStorageDialog(
    storageId: String,
    currentName: String,
    fileBrowserUiState: MutableState<FileBrowserLocalProviders.FileBrowserUiState>,
) {
    val processAction = communicator()
    // Starts from the storage's current name and keeps the typed text across recompositions.
    var name by remember { mutableStateOf(currentName) }
    // Closing also clears selectedStorage, which StorageHeader set when it opened this dialog.
    val close = { fileBrowserUiState.value = fileBrowserUiState.value.copy(isRenameStorageDialogVisible = false, selectedStorage = null) }
    // OK with a blank name only closes. Otherwise the trimmed name is sent before closing, so "
    // Photos " becomes "Photos". Dismissing works like Cancel.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(strings.renameStorage) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                if (name.isNotBlank()) processAction(UserRenamedStorage(storageId, name.trim()))
                close()
            }) { Text(strings.ok) }
        },
        dismissButton = { TextButton(onClick = close) { Text(strings.cancel) } },
    )
}

/** Removes a storage from the account; its files stay where they are. */
@Composable
fun RemoveStorageAlertDialog(storageId: String, mementoName: String) {
    val processAction = communicator()
    // Unlike the rename dialog, this one reads the shared UI state from the composition local.
    // Assigning through the delegate writes the new copy back into that MutableState.
    var fileBrowserUiState by FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    val close = { fileBrowserUiState = fileBrowserUiState.copy(isRemoveStorageDialogVisible = false, selectedStorage = null) }
    // The confirm button closes first, then sends the removal, as the action dialog does.
    AlertDialog(
        onDismissRequest = close,
        text = { Text(strings.removeStorage(mementoName)) },
        confirmButton = {
            TextButton(onClick = {
                close()
                processAction(UserRemovedStorage(storageId))
            }) { Text(strings.remove) }
        },
        dismissButton = { TextButton(onClick = close) { Text(strings.cancel) } },
    )
}

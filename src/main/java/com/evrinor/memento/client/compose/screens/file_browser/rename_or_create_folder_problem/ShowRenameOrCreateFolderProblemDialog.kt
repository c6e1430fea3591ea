/*
 * Shows the given problem text in an alert that has no visibility flag of its own, unlike the
 * other file browser dialogs; its only effect is the clear action.
 */
package com.evrinor.memento.client.compose.screens.file_browser.rename_or_create_folder_problem

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.ClearRenameOrCreateFolderProblem
import com.evrinor.memento.common.localization.MementoStrings

/** Tells why a new name was not taken; closing it clears that storage's problems. */
@Composable
fun ShowRenameOrCreateFolderProblemDialog(storageId: String, problemString: String) {
    val processAction = communicator()
    // OK and dismissal share this lambda, so both send the same clear action for the storage.
    val close = { processAction(ClearRenameOrCreateFolderProblem(storageId)) }
    AlertDialog(
        onDismissRequest = close,
        text = { Text(problemString) },
        confirmButton = { TextButton(onClick = close) { Text(MementoStrings.mementoFileBrowserScreenStrings.ok) } },
    )
}

/*
 * Shows the two dialogs for a transfer that StorageLogic held back. The first lists clashing names
 * and can only be closed, which cancels the transfer. The second offers a choice between replacing
 * and skipping for one item. Both answer with actions keyed by the target storage.
 */
package com.evrinor.memento.client.compose.screens.file_browser.action_problem

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import com.evrinor.common.client.compose.communicator
import com.evrinor.memento.client.common.statemachine.storage.StorageItem
import com.evrinor.memento.client.common.statemachine.storage.UserCancelledTransfer
import com.evrinor.memento.client.common.statemachine.storage.UserChoseProblemSolution
import com.evrinor.memento.common.components.file_validation.ProblemSolution
import com.evrinor.memento.common.components.file_validation.TransferProblem
import com.evrinor.memento.common.localization.MementoStrings

private val strings = MementoStrings.actionProblemsString

/** Lists the items whose names clash; closing it cancels the transfer to that storage. */
@Composable
fun ShowTransferListProblemDialog(
    targetStorageId: String,
    problems: List<TransferProblem<StorageItem>>,
    isSourceProblem: Boolean = true,
) {
    val processAction = communicator()
    // OK and dismissal both cancel, which clears both problem maps for this target.
    val close = { processAction(UserCancelledTransfer(targetStorageId)) }
    AlertDialog(
        onDismissRequest = close,
        text = {
            Column {
                // The same list serves clashes within the selection and clashes with the target
                // folder.
                Text(if (isSourceProblem) strings.sameNameInSelection else strings.sameNameInTargetFolder)
                // Items are listed by their path within their storage.
                problems.forEach { Text("• ${it.item.path}") }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(MementoStrings.mementoFileBrowserScreenStrings.ok) } },
    )
}

/** Offers the solutions for one item whose name is taken in the target folder. */
@Composable
fun ShowActionProblemDialog(targetStorageId: String, problem: TransferProblem<StorageItem>) {
    val processAction = communicator()
    // Each choice is stored on the pending transfer, and the last missing one starts it.
    val choose = { solution: ProblemSolution -> processAction(UserChoseProblemSolution(targetStorageId, problem, solution)) }
    // Dismissal does nothing, so the dialog goes away only once Replace or Skip has been chosen.
    AlertDialog(
        onDismissRequest = {},
        text = { Text(strings.itemExistsInTarget(problem.item.name)) },
        confirmButton = { TextButton(onClick = { choose(ProblemSolution.REPLACE) }) { Text(strings.replace) } },
        dismissButton = { TextButton(onClick = { choose(ProblemSolution.SKIP) }) { Text(strings.skip) } },
    )
}

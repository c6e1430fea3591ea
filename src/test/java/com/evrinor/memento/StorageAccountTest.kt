/*
 * Tests managing the storages of the account: adding one by path from the placeholder panel,
 * renaming one, and removing one. A restart checks that additions and renames persist, and that a
 * path which does not exist is still added and shows the missing-folder text.
 */
package com.evrinor.memento

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StorageAccountTest : ClientTest() {
    @Test
    fun addAStorageFromThePanelAndFindItAfterARestart() {
        start("Photos" to folder("photos", "a.txt"))
        val music = folder("music", "song.mp3")
        icon("Add storage").performClick()
        // The typed path becomes the storage, and its column is titled after the folder's name.
        rule.onNode(hasSetTextAction()).performTextInput(music.path)
        text("Add").performClick()
        waitFor("○ music")
        restart()
        waitFor("○ music")
        icon("Add storage").performClick()
        // This folder was never created, so the new storage shows the missing-folder text under
        // the name "gone".
        rule.onNode(hasSetTextAction()).performTextInput(File(tmp.root, "gone").path)
        text("Add").performClick()
        waitFor("No files were found for this PIN.")
        text("gone").assertExists()
    }

    @Test
    fun renameAStorageButNotToAnEmptyName() {
        start("Photos" to folder("photos", "a.txt"), "Docs" to folder("docs"), "Music" to folder("music"))
        waitFor("a.txt")
        // The first "⋮" opens the first column's menu, which is the Photos storage.
        text("⋮").performClick()
        text("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Holidays")
        text("OK").performClick()
        waitFor("Holidays")
        restart()
        waitFor("Holidays")
        text("⋮").performClick()
        text("Rename").performClick()
        // A blank name closes the dialog but leaves "Holidays" in place.
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        text("OK").performClick()
        waitGone("OK")
        text("Holidays").assertExists()
    }

    @Test
    fun removeAStorageKeepsItsFilesAndCancelKeepsTheStorage() {
        val photos = folder("photos", "a.txt")
        start("Photos" to photos, "Docs" to folder("docs"), "Music" to folder("music"))
        waitFor("a.txt")
        text("⋮").performClick()
        text("Remove").performClick()
        text("Cancel").performClick()
        waitGone("Cancel")
        text("Photos").assertExists()
        text("⋮").performClick()
        text("Remove").performClick()
        // Waits until the menu has closed and only the confirmation dialog's Remove button is
        // left.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Remove").fetchSemanticsNodes().size == 1 }
        text("Remove").performClick()
        waitGone("a.txt")
        // Scrolls the columns back to the start so the placeholder panel is in view.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor("Add a third storage for even more safety.")
        text("Photos").assertDoesNotExist()
        // Removing a storage leaves its files on disk.
        assertTrue(File(photos, "a.txt").exists())
    }
}

/*
 * Exercises file actions in the browser columns: selection, renaming, new folders, refused names,
 * copy and move with name clashes, and dragging onto a folder. startWithTwoColumns builds Photos
 * and Docs with a few items and an empty Music, then waits until the first two columns show their
 * items. action selects one item, opens Actions and clicks each given step through choose, which
 * picks the last node with that text so that a dialog's copy wins over one behind it.
 */
package com.evrinor.memento

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class FileActionsTest : ClientTest() {
    /**
     * Set by startWithTwoColumns, which every test calls first.
     */
    private lateinit var photos: File
    private lateinit var docs: File

    private fun startWithTwoColumns() {
        // The name "album/" ends in a slash, so it becomes a folder. Each file's content is its
        // own name, so docs/b.txt holds "b.txt".
        photos = folder("photos", "a.txt", "b.txt", "album/")
        docs = folder("docs", "b.txt", "inbox/")
        start("Photos" to photos, "Docs" to docs, "Music" to folder("music"))
        // Waits for one item from each column, so both columns have loaded before any action.
        waitFor("a.txt")
        waitFor("inbox")
    }

    private fun action(item: String, vararg steps: String) {
        text(item).performClick()
        text("Actions").performClick()
        steps.forEach(::choose)
    }

    /** Dialogs come last, so of the nodes with the text, the dialog's is the last. */
    private fun choose(option: String) = rule.onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    @Test
    fun selectTwoItemsAndClearTheSelection() {
        startWithTwoColumns()
        // A long click adds an item to the selection, so two long clicks give "2 selected".
        text("a.txt").performTouchInput { longClick() }
        text("album").performTouchInput { longClick() }
        waitFor("2 selected")
        text("Clear").performClick()
        waitGone("2 selected")
        // After clearing, nothing is selected and the Actions button is gone.
        text("Actions").assertDoesNotExist()
    }

    @Test
    fun renameAFileAndCreateAFolder() {
        startWithTwoColumns()
        action("a.txt", "Rename")
        // onNode expects a single match, so the rename dialog must show the only text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("c.txt")
        text("OK").performClick()
        waitFor("c.txt")
        assertTrue(File(photos, "c.txt").exists())
        action("c.txt", "New folder")
        rule.onNode(hasSetTextAction()).performTextReplacement("trips")
        text("OK").performClick()
        waitFor("trips")
        assertTrue(File(photos, "trips").isDirectory)
    }

    @Test
    fun aNameWithProblemsShowsThemAndChangesNothing() {
        startWithTwoColumns()
        action("a.txt", "Rename")
        // The "?" makes the name fail, and the dialog then lists that character.
        rule.onNode(hasSetTextAction()).performTextReplacement("a?.txt")
        text("OK").performClick()
        waitFor("The name can't contain ?")
        text("OK").performClick()
        action("a.txt", "Rename")
        // "B.TXT" equals the existing "b.txt" only ignoring case, so it gets the capitalisation
        // message rather than a files clash.
        rule.onNode(hasSetTextAction()).performTextReplacement("B.TXT")
        text("OK").performClick()
        waitFor("An item with this name in other capitals already exists.")
        text("OK").performClick()
        waitGone("An item with this name in other capitals already exists.")
        // The folder listing is unchanged, which shows that both refused renames did nothing.
        assertEquals(listOf("a.txt", "album", "b.txt"), photos.list()!!.sorted())
    }

    @Test
    fun copyFilesAndMoveAFolderToAnotherStorage() {
        startWithTwoColumns()
        text("a.txt").performTouchInput { longClick() }
        text("album").performTouchInput { longClick() }
        text("Actions").performClick()
        choose("Copy to")
        choose("Music")
        // count = 2 because a.txt now shows in both the Photos column and the Music column.
        waitFor("a.txt", count = 2)
        assertTrue(File(photos, "a.txt").exists())
        action("inbox", "Move to", "Photos")
        waitFor("inbox")
        assertTrue(File(photos, "inbox").isDirectory)
        // A move leaves nothing behind in the source storage.
        assertFalse(File(docs, "inbox").exists())
    }

    @Test
    fun aTakenNameOffersReplaceAndSkip() {
        startWithTwoColumns()
        // The copy now differs from docs/b.txt, whose content is "b.txt", so the test can tell
        // whether it was replaced.
        File(photos, "b.txt").writeText("from photos")
        action("b.txt", "Copy to", "Docs")
        text("Skip").performClick()
        waitGone("Skip")
        // Skip keeps the target's own content.
        assertEquals("b.txt", File(docs, "b.txt").readText())
        action("b.txt", "Copy to", "Docs")
        text("Replace").performClick()
        // runCatching lets the poll go on while the file is briefly unreadable during the replace.
        rule.waitUntil(5_000) { runCatching { File(docs, "b.txt").readText() }.getOrNull() == "from photos" }
        // With both b.txt and B.txt in Docs, two target names match ignoring case, so only the
        // several-items message with OK is offered.
        File(docs, "B.txt").writeText("second")
        action("b.txt", "Copy to", "Docs")
        waitFor("The target folder holds several items with the same name as:")
        choose("OK")
        waitGone("The target folder holds several items with the same name as:")
        // Dismissing that message changes neither target file.
        assertEquals("second", File(docs, "B.txt").readText())
    }

    @Test
    fun dragAFileOntoAFolderInAnotherColumnAndConfirm() {
        startWithTwoColumns()
        text("a.txt").performClick()
        // The node centres in root coordinates give the drag's total offset, which is split into
        // 10 equal moves.
        val from = text("a.txt").fetchSemanticsNode().boundsInRoot.center
        val to = text("inbox").fetchSemanticsNode().boundsInRoot.center
        text("a.txt").performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset((to.x - from.x) / 10, (to.y - from.y) / 10)) }
            up()
        }
        // The confirmation text is the one built by moveItemsTo(1, "inbox").
        waitFor("Move 1 item(s) into \"inbox\"?")
        text("Yes").performClick()
        rule.waitUntil(5_000) { File(docs, "inbox/a.txt").exists() }
        // The moved file disappears from the Photos column.
        waitGone("a.txt")
    }
}

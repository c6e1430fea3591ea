/*
 * Tests searching from the top bar. startAndSearch builds three storages, waits for the first
 * column, opens search and types the query. The tests check that results from every storage are
 * labelled "Storage · /folder", that a result opens its folder, the no-match text and the two ways
 * to clear, that the dropdown closes, and that Enter opens the larger dialog.
 */
package com.evrinor.memento

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import org.junit.Test

class SearchTest : ClientTest() {
    private fun startAndSearch(query: String) {
        start(
            "Photos" to folder("photos", "2024/summer/beach.jpg", "a.txt"),
            "Docs" to folder("docs", "beach-notes.txt"),
            "Music" to folder("music", "song.mp3"),
        )
        waitFor("a.txt")
        icon("Search").performClick()
        // The field is clicked before typing so that the text goes into it.
        rule.onNode(hasSetTextAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(query)
    }

    @Test
    fun typingListsTheMatchesOfEveryStorageAndAResultOpensItsFolder() {
        // The upper-case query still finds beach.jpg in Photos and beach-notes.txt in Docs.
        startAndSearch("BEACH")
        waitFor("Photos · /2024/summer")
        text("Docs · /").assertExists()
        text("beach.jpg").performClick()
        // Opening the result moves the Photos column into /2024/summer.
        waitFor("⬑ Up   /2024/summer")
        text("beach.jpg").assertExists()
        waitGone("Going to the result...")
        // After navigating, the progress text and the dropdown close.
        waitGone("Docs · /")
    }

    @Test
    fun noMatchShowsItsTextAndClearingClearsTheResults() {
        startAndSearch("zebra")
        waitFor("No files match your search.")
        // "Clear" empties the field and its no-match text, and a new query can then be typed.
        text("Clear").performClick()
        waitGone("No files match your search.")
        rule.onNode(hasSetTextAction()).performTextInput("song")
        waitFor("Music · /")
        icon("Clear search").performClick()
        waitGone("Music · /")
        // A second clear with nothing to clear must not open the dialog.
        icon("Clear search").performClick()
        rule.onNodeWithTag("DialogBackground").assertDoesNotExist()
    }

    @Test
    fun aTapOnTheTopBarClosesTheDropdown() {
        startAndSearch("song")
        waitFor("Music · /")
        icon("Memento").performClick()
        waitGone("Music · /")
    }

    @Test
    fun enterOpensTheBigDialogWhoseBackgroundClosesIt() {
        startAndSearch("song")
        waitFor("Music · /")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        // Enter opens the dialog, which lists the result again, so two nodes carry the label.
        waitFor("Music · /", count = 2)
        text("Search files").assertExists()
        // Clicks near the corner of the background, outside the dialog's content, which closes the
        // dialog and leaves one label.
        rule.onNodeWithTag("DialogBackground").performTouchInput { click(Offset(5f, 5f)) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Music · /").fetchSemanticsNodes().size == 1 }
        text("Search files").assertDoesNotExist()
    }
}

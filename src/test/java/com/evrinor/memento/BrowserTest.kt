/*
 * Drives the full client through a Compose test rule, on storage folders created fresh in a
 * temporary folder for each test. ClientTest writes an account.txt that lists the storages, mounts
 * MementoApp over a StorageService on the data folder, and offers waits and lookups by text or
 * content description. restart rebuilds the app in place by changing a key instead of mounting it
 * again. BrowserTest checks that the columns load, that the placeholder panel follows the storage
 * count, folder navigation, the operation indicator, the user menu screens and the search button.
 */
package com.evrinor.memento

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.evrinor.common.storage.StorageService
import com.evrinor.memento.client.compose.MementoApp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Runs the client as main joins it, on a data folder of storages made for each test. */
abstract class ClientTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * This is lazy because TemporaryFolder only creates its root when the rule runs, so it is
     * created on first use inside a test.
     */
    val data: File by lazy { tmp.newFolder("data") }
    /**
     * Compose state read by key() in start. Changing it throws away the app's composition and
     * builds a new one.
     */
    private var generation by mutableStateOf(0)

    /** A storage folder holding the given files; a name ending in "/" is a folder. */
    fun folder(name: String, vararg files: String): File = tmp.newFolder(name).also { dir ->
        files.forEach { File(dir, it).apply { parentFile.mkdirs(); if (it.endsWith("/")) mkdirs() else writeText(it) } }
    }

    /**
     * Must run before any lookup, and only once per test; restart then rebuilds the app from the
     * same data folder.
     */
    fun start(vararg storages: Pair<String, File>) {
        // Writes one line per storage: "storage-N", a tab, the display name, a tab, then the
        // folder path, with N counted from 1. start() with no storages writes an empty file.
        File(data, "account.txt").writeText(storages.withIndex().joinToString("") { (i, s) -> "storage-${i + 1}\t${s.first}\t${s.second}\n" })
        // StorageService(data) is created inside the keyed lambda, so each restart builds a new
        // service over the same data folder.
        rule.setContent { key(generation) { MementoApp(StorageService(data)) } }
    }

    /**
     * Lets a test change account.txt or check that earlier changes are still there after the
     * client is rebuilt.
     */
    fun restart() {
        generation++
        rule.waitForIdle()
    }

    /**
     * Waits up to 5 seconds until at least count nodes show exactly this text, and fails with a
     * timeout otherwise.
     */
    fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

    /**
     * Waits up to 5 seconds until no node shows the text.
     */
    fun waitGone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * The index chooses among several nodes with the same text; the default takes the first.
     */
    fun text(text: String, index: Int = 0): SemanticsNodeInteraction = rule.onAllNodesWithText(text)[index]

    fun icon(description: String) = rule.onNodeWithContentDescription(description)
}

class BrowserTest : ClientTest() {
    @Test
    fun columnsLoadTheirRootsAndAMissingFolderShowsItsError() {
        // The "Old disk" folder "gone" is never created, so its column shows the missing-folder
        // text while "Empty" shows the empty-storage text.
        start("Photos" to folder("photos", "2024/beach.jpg", "notes.txt"), "Empty" to folder("empty"), "Old disk" to File(tmp.root, "gone"))
        waitFor("2024")
        text("Photos").assertExists()
        text("notes.txt").assertExists()
        waitFor("This storage has no files yet.")
        waitFor("No files were found for this PIN.")
    }

    @Test
    fun placeholderSlotFollowsTheStorageCount() {
        start()
        waitFor("Add a storage to keep your files in Memento.")
        // The second restart below is the one that picks up the storage written to account.txt.
        restart()
        File(data, "account.txt").writeText("storage-1\tPhotos\t${folder("photos", "a.txt")}\n")
        restart()
        // With one storage listed, the placeholder moves on to the second-storage text.
        waitFor("Add a second storage to keep a copy of your files.")
        text("● Photos").assertExists()
        text("Add new storage").assertExists()
    }

    @Test
    fun openAFolderGoUpAndSelect() {
        start("Photos" to folder("photos", "2024/beach.jpg", "notes.txt"), "Docs" to folder("docs"))
        text("● Photos").performClick()
        waitFor("2024")
        text("2024").performTouchInput { doubleClick() }
        waitFor("beach.jpg")
        // The Up button's label includes the current path, here "/2024".
        text("⬑ Up   /2024").performClick()
        waitFor("notes.txt")
        text("notes.txt").performClick()
        // Selecting an item makes the Actions button appear.
        waitFor("Actions")
    }

    @Test
    fun operationsShowInTheIndicatorAndTheProgressCard() {
        start("Photos" to folder("photos", "a.txt"))
        // The test tag is looked up in the unmerged tree, so it is still found when its node's
        // semantics are merged into a parent.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("OperationIndicator.Success500"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        icon("Operations").performClick()
        waitFor("Done: Loading Photos/")
        // A click elsewhere closes the progress card, so its entry disappears.
        text("Add a second storage to keep a copy of your files.").performClick()
        waitGone("Done: Loading Photos/")
    }

    @Test
    fun userMenuOpensTheOtherScreensWithAWayBack() {
        start("Photos" to folder("photos", "a.txt"))
        icon("User menu").performClick()
        text("Add drive account").performClick()
        // Choosing a menu entry closes the menu, so its other entries disappear.
        waitGone("Sync device")
        icon("User menu").performClick()
        text("Sync device").performClick()
        waitFor("Sync a new device")
        text("Back").performClick()
        waitFor("● Photos")
        icon("User menu").performClick()
        text("Settings").performClick()
        waitFor("Back")
        text("Back").performClick()
        waitFor("● Photos")
    }

    @Test
    fun searchButtonShowsTheSearchField() {
        start("Photos" to folder("photos", "a.txt"))
        icon("Search").performClick()
        waitFor("Search files")
        // Opening search leaves no success indicator showing.
        rule.onNodeWithTag("OperationIndicator.Success500", useUnmergedTree = true).assertDoesNotExist()
    }
}

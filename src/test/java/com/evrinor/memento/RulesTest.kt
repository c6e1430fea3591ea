/*
 * Tests the logic below the UI directly: name and transfer validation, storage search through a
 * StateMachine running StorageLogic, and the column metrics for each storage count. The search
 * test builds two storages in a temporary folder, loads them, and then polls the state for results
 * after each search.
 */
package com.evrinor.memento

import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.storage.StorageService
import com.evrinor.memento.client.common.statemachine.storage.FileCategory
import com.evrinor.memento.client.common.statemachine.storage.LoadAllStorages
import com.evrinor.memento.client.common.statemachine.storage.MementoSearchFilters
import com.evrinor.memento.client.common.statemachine.storage.StorageLogic
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedClearSearch
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedSearch
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.calculateViewMetrics
import com.evrinor.memento.common.components.file_validation.FileAndFolderWithSameName
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.FileValidation
import com.evrinor.memento.common.components.file_validation.FilesWithSameName
import com.evrinor.memento.common.components.file_validation.FoldersWithSameName
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenCharacters
import com.evrinor.memento.common.components.file_validation.NameHasForbiddenEndingCharacters
import com.evrinor.memento.common.components.file_validation.NameIsForbidden
import com.evrinor.memento.common.components.file_validation.SameNameDifferentCapitalisationNotAllowed
import com.evrinor.memento.common.components.file_validation.TransferValidation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class RulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun namesWithForbiddenPartsAreRefused() {
        // "a?b:c" gives one problem listing '?' then ':'. No ending problem is added, because it
        // ends in 'c'.
        assertEquals(listOf(NameHasForbiddenCharacters(listOf('?', ':'))), FileValidation.validateName("a?b:c", emptyMap()))
        assertEquals(listOf(NameHasForbiddenEndingCharacters(listOf('.'))), FileValidation.validateName("notes.", emptyMap()))
        // "con" is the part before the dot and equals "CON" ignoring case, so this is the only
        // problem.
        assertEquals(NameIsForbidden::class, FileValidation.validateName("con.txt", emptyMap()).single()::class)
        // An empty name has no last character, so NameIsForbidden is its only problem.
        assertEquals(NameIsForbidden::class, FileValidation.validateName("", emptyMap()).single()::class)
        // "console" is not a reserved name and "other" does not match, so there are no problems.
        assertEquals(emptyList<Any>(), FileValidation.validateName("console.txt", mapOf("other" to true)))
    }

    @Test
    fun namesCompareIgnoringCase() {
        assertEquals(listOf(FilesWithSameName), FileValidation.validateName("a", mapOf("a" to false)))
        assertEquals(listOf(FoldersWithSameName), FileValidation.validateName("a", mapOf("a" to true)))
        // Flags false and true both match, so the mixed case wins.
        assertEquals(listOf(FileAndFolderWithSameName), FileValidation.validateName("a", mapOf("a" to false, "A" to true)))
        // "A" is not exactly among the matching names, so the capitalisation problem is reported
        // before any file clash.
        assertEquals(listOf(SameNameDifferentCapitalisationNotAllowed), FileValidation.validateName("A", mapOf("a" to false)))
    }

    @Test
    fun transferProblemsComeFromTheItemsFirstThenFromTheTarget() {
        // "a" and "A" clash with each other, so the target "b" clash is never reported.
        val source = TransferValidation.findProblems(listOf("a", "A", "b"), { it }, listOf("b"))
        assertEquals(listOf("a", "A"), source.map { it.item })
        assertEquals(setOf(FileTransferProblem.MULTIPLE_ITEMS_WITH_SAME_NAME), source.map { it.problemType }.toSet())
        // a matches one target name ("A"), b matches two ("b" and "B"), and c matches none, so two
        // problems come back in item order.
        val target = TransferValidation.findProblems(listOf("a", "b", "c"), { it }, listOf("A", "b", "B"))
        assertEquals(
            listOf(FileTransferProblem.ITEM_WITH_SAME_NAME_IN_TARGET_FOLDER, FileTransferProblem.MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME),
            target.map { it.problemType },
        )
    }

    @Test
    fun searchKeepsToTheSelectedStoragesYearsAndCategories() {
        val photos = tmp.newFolder("photos").also { File(it, "2024").mkdir(); File(it, "2024/Beach.JPG").writeText("x"); File(it, "beach.txt").writeText("x") }
        // Sets the modification time to 2019-06-01 at 00:00 UTC in epoch milliseconds (the day
        // number times 86,400,000), which puts this file alone inside the 2018..2020 year range.
        File(photos, "beach.txt").setLastModified(java.time.LocalDate.of(2019, 6, 1).toEpochDay() * 86_400_000)
        val docs = tmp.newFolder("docs").also { File(it, "beach.pdf").writeText("x") }
        val data = tmp.newFolder("data")
        File(data, "account.txt").writeText("storage-1\tPhotos\t$photos\nstorage-2\tDocs\t$docs\n")
        val machine = StateMachine(StorageLogic(StorageService(data)))
        // Reads the StorageLogic sub-state's filtered results, which are null when there is no
        // result.
        fun results() = (machine.state.value.submachineStates[StorageLogic.NAME] as UserFileStorageState).filteredSearchResults
        fun search(filters: MementoSearchFilters): List<String>? {
            // Clearing first makes results() null, so the poll below waits for this search and not
            // for the previous one.
            machine.process(UserRequestedClearSearch)
            machine.process(UserRequestedSearch("beach", filters, CoroutineScope(Dispatchers.Default)))
            // Polls up to 50 × 100 ms, or 5 seconds, and returns null if no result arrives.
            repeat(50) { if (results() == null) Thread.sleep(100) }
            return results()?.map { it.path }?.sorted()
        }
        machine.process(LoadAllStorages)
        // "beach" matches ignoring case, so Beach.JPG is found in both storages' results.
        assertEquals(listOf("2024/Beach.JPG", "beach.pdf", "beach.txt"), search(MementoSearchFilters()))
        assertEquals(listOf("2024/Beach.JPG", "beach.txt"), search(MementoSearchFilters(selectedStorages = setOf("storage-1"))))
        // Only beach.txt has a 2019 date; the other files keep the times they were just written
        // with.
        assertEquals(listOf("beach.txt"), search(MementoSearchFilters(yearRange = 2018..2020)))
        // The Images category is expected to keep only the .JPG file.
        assertEquals(listOf("2024/Beach.JPG"), search(MementoSearchFilters(selectedFileCategories = setOf(FileCategory.Images))))
        machine.process(UserRequestedClearSearch)
        // Clearing leaves no results at all, not an empty list.
        assertNull(results())
    }

    @Test
    fun columnMetricsFollowTheStorageCount() {
        // Expects 0 and 2 storages to give the same pair, 3 to raise the first value to 3, and 4
        // to keep 3 and set the second value to 35.
        assertEquals(listOf(2 to 0, 2 to 0, 3 to 0, 3 to 35), listOf(0, 2, 3, 4).map(::calculateViewMetrics))
    }
}

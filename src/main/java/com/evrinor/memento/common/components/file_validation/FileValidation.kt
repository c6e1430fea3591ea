/*
 * Checks a proposed item name and a batch of items to copy or move, and returns every problem
 * found rather than stopping at the first. validateName tests a single name for forbidden
 * characters, a forbidden last character and reserved names, then compares it, ignoring case, with
 * the names already in the folder. TransferValidation.findProblems first looks for clashes among
 * the items themselves and checks the target folder only when there are none. Each TransferProblem
 * pairs an item with its problem and an optional REPLACE or SKIP choice, which starts out null.
 */
package com.evrinor.memento.common.components.file_validation

/**
 * A problem with a new name for an item in a folder. Names in a folder compare ignoring case, so
 * "Photos" and "photos" can't stand side by side.
 */
sealed interface NameProblem

data class NameHasForbiddenCharacters(val forbiddenCharacters: List<Char>) : NameProblem
data class NameHasForbiddenEndingCharacters(val forbiddenEndingCharacters: List<Char>) : NameProblem
data class NameIsForbidden(val forbiddenNames: List<String>) : NameProblem
object FilesWithSameName : NameProblem
object FoldersWithSameName : NameProblem
object FileAndFolderWithSameName : NameProblem
object SameNameDifferentCapitalisationNotAllowed : NameProblem

object FileValidation {
    /**
     * Used both to detect bad characters and, through NameHasForbiddenCharacters, to report the
     * ones actually found.
     */
    val forbiddenCharacters = listOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')
    val forbiddenEndingCharacters = listOf('.', ' ')
    /**
     * Holds 22 names: the four fixed ones, then COM and LPT interleaved as COM1, LPT1, COM2, LPT2
     * and so on up to 9.
     */
    val forbiddenNames = listOf("CON", "PRN", "AUX", "NUL") + (1..9).flatMap { listOf("COM$it", "LPT$it") }

    /**
     * Finds the problems of [newName] among the names in a folder, given as name to whether it is a
     * folder; the item being renamed is left out of them by the caller.
     */
    fun validateName(newName: String, existingItems: Map<String, Boolean>): List<NameProblem> {
        val problems = mutableListOf<NameProblem>()
        // Each bad character is reported once, in order of first appearance, so "a?b:c" gives
        // ['?', ':']. An empty list adds no problem.
        newName.filter { it in forbiddenCharacters }.toList().distinct().takeIf { it.isNotEmpty() }
            ?.let { problems += NameHasForbiddenCharacters(it) }
        // Only the last character is checked. "notes." gives ['.'], and an empty name has no last
        // character, so this step skips it.
        newName.lastOrNull()?.takeIf { it in forbiddenEndingCharacters }
            ?.let { problems += NameHasForbiddenEndingCharacters(listOf(it)) }
        // Only the part before the first dot is compared, so "con.txt" is refused as "con" while
        // "console.txt" passes. An empty name is refused here too, and the whole reserved list
        // goes into the problem so the message can show it.
        if (newName.isEmpty() || forbiddenNames.any { it.equals(newName.substringBefore('.'), ignoreCase = true) }) {
            problems += NameIsForbidden(forbiddenNames)
        }
        // Gathers every existing name that equals newName ignoring case, together with its folder
        // flag.
        val sameName = existingItems.filterKeys { it.equals(newName, ignoreCase = true) }
        when {
            // The order of these branches matters. A differing capitalisation is reported before
            // any file or folder clash, and only one clash problem is ever added.
            sameName.isEmpty() -> {}
            // Example: "A" against {"a"} matches ignoring case but not exactly, so it gives
            // SameNameDifferentCapitalisationNotAllowed alone.
            newName !in sameName -> problems += SameNameDifferentCapitalisationNotAllowed
            // A mix of flags means a file and a folder both match. For example, "a" against {"a":
            // false, "A": true} gives FileAndFolderWithSameName.
            sameName.values.distinct().size > 1 -> problems += FileAndFolderWithSameName
            // All matching flags are equal here, so the first one decides: true means folders,
            // false means files.
            sameName.values.first() -> problems += FoldersWithSameName
            else -> problems += FilesWithSameName
        }
        return problems
    }
}

enum class FileTransferProblem {
    /** Several of the items to transfer have the same name. */
    MULTIPLE_ITEMS_WITH_SAME_NAME,
    /** The target folder already holds several items with the name of an item. */
    MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME,
    /** The target folder already holds an item with the name of an item. */
    ITEM_WITH_SAME_NAME_IN_TARGET_FOLDER,
}

enum class ProblemSolution { REPLACE, SKIP }

/**
 * problemSolution stays null until a REPLACE or SKIP choice is set for this item.
 */
data class TransferProblem<T>(
    val item: T,
    val problemType: FileTransferProblem,
    val problemSolution: ProblemSolution? = null,
)

object TransferValidation {
    /**
     * Finds the problems of transferring [items] into a folder holding [targetNames]; problems
     * among the items themselves come alone, before the target is looked at.
     */
    fun <T> findProblems(items: List<T>, name: (T) -> String, targetNames: List<String>): List<TransferProblem<T>> {
        // Groups the items by lower-cased name and keeps every member of any group with more than
        // one item. For ["a", "A", "b"] this yields "a" and "A" in their original order.
        val sourceProblems = items.groupBy { name(it).lowercase() }.values.filter { it.size > 1 }.flatten()
            .map { TransferProblem(it, FileTransferProblem.MULTIPLE_ITEMS_WITH_SAME_NAME) }
        // Returning here means a clash with the target folder is not reported while the items
        // clash among themselves.
        if (sourceProblems.isNotEmpty()) return sourceProblems
        // Counts the target names that equal each item's name ignoring case. With target ["A",
        // "b", "B"], item a counts 1, b counts 2 and c counts 0, giving one single-match problem
        // and one multiple-match problem.
        return items.mapNotNull { item ->
            when (targetNames.count { it.equals(name(item), ignoreCase = true) }) {
                0 -> null
                1 -> TransferProblem(item, FileTransferProblem.ITEM_WITH_SAME_NAME_IN_TARGET_FOLDER)
                else -> TransferProblem(item, FileTransferProblem.MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME)
            }
        }
    }
}

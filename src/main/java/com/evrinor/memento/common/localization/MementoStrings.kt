/*
 * Holds the client's English interface texts, grouped by screen or purpose into nested objects.
 * Texts that need a value, such as a count, a name or a list of characters, are built by
 * functions. The top-level vals expose each group under a second name. The UI tests find elements
 * by these exact strings, so changing a text means changing the tests that wait for it.
 */
package com.evrinor.memento.common.localization

object MementoStrings {
    /**
     * Wraps a fixed text, and getString returns it exactly as given.
     */
    class EmptyStatesStrings(private val text: String) {
        fun getString(): String = text
    }

    object AddStoragePanelStrings {
        val addStorageExplanation = EmptyStatesStrings("Add a storage to keep your files in Memento.")
        val addSecondStorageTitle = EmptyStatesStrings("Add a second storage to keep a copy of your files.")
        val addThirdStorageTitle = EmptyStatesStrings("Add a third storage for even more safety.")
    }

    object EmptyStates {
        /**
         * Points to the same AddStoragePanelStrings object, so both paths reach the same three
         * texts.
         */
        val addStoragePanelStrings = AddStoragePanelStrings
        const val emptyStorage = "This storage has no files yet."
        const val wrongPassword = "The password of this storage is wrong."
        const val noFilesForGivenPin = "No files were found for this PIN."
        const val aeadAuthenticationError = "The files of this storage could not be decrypted."
    }

    object ActionProblems {
        /**
         * Joins the characters with spaces. ['?'] gives "The name can't contain ?", which is the
         * text FileActionsTest waits for, and ['?', ':'] gives "... contain ? :".
         */
        fun nameHasForbiddenCharacters(characters: List<Char>) = "The name can't contain ${characters.joinToString(" ")}"
        /**
         * A space is written as "a space" and any other character is quoted, so ['.'] gives: The
         * name can't end with ".".
         */
        fun nameHasForbiddenEndingCharacters(characters: List<Char>) =
            "The name can't end with ${characters.joinToString(" or ") { if (it == ' ') "a space" else "\"$it\"" }}"
        /**
         * Joins the names with ", " after the words "empty or one of", so one message covers both
         * the empty name and the reserved names.
         */
        fun nameIsForbidden(names: List<String>) = "The name can't be empty or one of ${names.joinToString(", ")}"
        const val fileWithSameNameExists = "A file with this name already exists."
        const val folderWithSameNameExists = "A folder with this name already exists."
        const val itemWithSameNameExists = "A file and a folder with this name already exist."
        const val itemWithSameNameDifferentCapitalisationExists = "An item with this name in other capitals already exists."
        const val sameNameInSelection = "Several selected items have the same name:"
        const val sameNameInTargetFolder = "The target folder holds several items with the same name as:"
        fun itemExistsInTarget(name: String) = "\"$name\" already exists in the target folder."
        const val replace = "Replace"
        const val skip = "Skip"
    }

    object SearchStrings {
        const val title = "Search files"
        const val noResults = "No files match your search."
        const val navigatingToResult = "Going to the result..."
    }

    object FileBrowserScreenStrings {
        const val addDriveAccount = "Add drive account"
        const val syncDevice = "Sync device"
        const val settings = "Settings"
        const val addNewSpace = "Add new storage"
        const val experienceFullSolution = "Experience the full solution with more storages."
        const val storageFolder = "Folder of the storage"
        const val add = "Add"
        const val cancel = "Cancel"
        const val ok = "OK"
        const val rename = "Rename"
        const val remove = "Remove"
        const val renameStorage = "Rename storage"
        /**
         * The storage name is quoted inside the question, for example: Remove "Photos" from your
         * account?
         */
        fun removeStorage(name: String) = "Remove \"$name\" from your account? Its files stay where they are."
        const val up = "Up"
        const val actions = "Actions"
        const val newFolder = "New folder"
        const val copyTo = "Copy to"
        const val moveTo = "Move to"
        /**
         * selected(2) gives "2 selected", the text the selection tests wait for.
         */
        fun selected(count: Int) = "$count selected"
        const val clearSelection = "Clear"
        /**
         * moveItemsTo(1, "inbox") gives: Move 1 item(s) into "inbox"? The drag test waits for
         * exactly this.
         */
        fun moveItemsTo(count: Int, folder: String) = "Move $count item(s) into \"$folder\"?"
        const val yes = "Yes"
        const val no = "No"
        const val back = "Back"
        const val addDeviceTitle = "Sync a new device"
    }

    /**
     * These aliases return the same objects, so a text reached through either name is the same
     * text.
     */
    val emptyStatesStrings = EmptyStates
    val actionProblemsString = ActionProblems
    val mementoSearchStrings = SearchStrings
    val mementoFileBrowserScreenStrings = FileBrowserScreenStrings
}

/*
 * Defines the data and the actions of the storage sub-machine. StorageItem, IndividualStorageState
 * and the problem maps together make up UserFileStorageState, which only StorageLogic produces.
 * The screens read that state and send the actions listed at the end, and StorageLogic answers
 * each action with a new state.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.ErrorCode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.StorageLoadingState
import com.evrinor.memento.common.components.file_validation.NameProblem
import com.evrinor.memento.common.components.file_validation.ProblemSolution
import com.evrinor.memento.common.components.file_validation.TransferProblem
import kotlinx.coroutines.CoroutineScope

/** A file or folder; path is relative to its storage's root, "/" separated. */
data class StorageItem(val storageId: String, val name: String, val path: String, val isFolder: Boolean, val year: Int) {
    /**
     * The parent path: a/b/c.txt gives a/b, and a root item c.txt gives the empty string.
     */
    val folder: String get() = path.substringBeforeLast('/', "")
}

data class LightError(val errorCode: ErrorCode, val hasAEADAuthenticationError: Boolean = false)

/**
 * NotYetLoaded by default; load checks for it so that FirstLoadInProgress is shown only before the
 * first result.
 */
data class StorageLoading(val lastLoadSendResult: StorageLoadingState = StorageLoadingState.NotYetLoaded)

/**
 * currentFolder is empty for the root. items is the listing of currentFolder and is replaced on
 * each successful load.
 */
data class IndividualStorageState(
    val storageId: String,
    val storageMementoName: String,
    val storageLoadingState: StorageLoading = StorageLoading(),
    val currentFolder: String = "",
    val items: List<StorageItem> = emptyList(),
)

/** Asks the column of storageId to show folder, with itemName in view when it is given. */
data class ScrollToRequest(val requestId: ULong, val storageId: String, val folder: String, val itemName: String?)

/**
 * targetFolder is relative to the target storage's root and empty for the root; move picks
 * service.move over service.copy.
 */
data class Transfer(val items: List<StorageItem>, val targetStorageId: String, val targetFolder: String, val move: Boolean)

/**
 * A transfer held back until every problem has a problemSolution.
 */
data class TransferProblemSolution(val transfer: Transfer, val transferProblems: List<TransferProblem<StorageItem>>)

/**
 * Extensions are lowercase and are matched against the lowercased text after a name's last dot.
 */
enum class FileCategory(vararg val extensions: String) {
    Images("jpg", "jpeg", "png", "gif", "heic", "webp"),
    Videos("mp4", "mov", "avi", "mkv"),
    Audio("mp3", "wav", "flac", "ogg"),
    Documents("pdf", "txt", "doc", "docx", "odt", "xls", "xlsx"),
}

/** Empty sets and a null year range mean all. */
data class MementoSearchFilters(
    val selectedStorages: Set<String> = emptySet(),
    val yearRange: IntRange? = null,
    val selectedFileCategories: Set<FileCategory> = emptySet(),
)

/**
 * Problem maps are keyed by storage id, the transfer ones by target storage, so a new problem
 * transfer to a storage replaces the one already pending there.
 */
data class UserFileStorageState(
    val availableStorageIds: List<String> = emptyList(),
    val individualStorageStates: Map<String, IndividualStorageState> = emptyMap(),
    /** Null while no search has run. */
    val filteredSearchResults: List<StorageItem>? = null,
    val scrollToRequest: ScrollToRequest? = null,
    val renameOrCreateFolderProblemMap: Map<String, List<NameProblem>> = emptyMap(),
    /** Keyed by the target storage of the transfer. */
    val sourceProblemMap: Map<String, List<TransferProblem<StorageItem>>> = emptyMap(),
    val transferProblemMap: Map<String, TransferProblemSolution> = emptyMap(),
    override val operations: SubMachineOperationTracking = SubMachineOperationTracking(),
) : HasOperations

/**
 * Drops all storage state except the operations and reloads every storage from the service.
 */
object LoadAllStorages : Action
data class UserOpenedFolder(val storageId: String, val folder: String) : Action
/**
 * Cancelling scope keeps this search's results from being applied.
 */
data class UserRequestedSearch(val query: String, val filters: MementoSearchFilters, val scope: CoroutineScope) : Action
object UserRequestedClearSearch : Action
/** Opens folder (null: the current one) in the storage's column and brings it into view. */
data class UserRequestedNavigation(val storageId: String, val folder: String?, val itemName: String?) : Action
/**
 * Clears the scroll request only if it still has this id.
 */
data class ScrollRequestHandled(val requestId: ULong) : Action
/**
 * folder is a path on disk, and name becomes the storage's memento name.
 */
data class UserAddedStorage(val name: String, val folder: String) : Action
data class UserRenamedStorage(val storageId: String, val name: String) : Action
data class UserRemovedStorage(val storageId: String) : Action
data class UserRenamedItem(val item: StorageItem, val newName: String) : Action
/**
 * Creates the folder inside the storage's current folder.
 */
data class UserCreatedFolder(val storageId: String, val name: String) : Action
data class ClearRenameOrCreateFolderProblem(val storageId: String) : Action
data class UserRequestedTransfer(val transfer: Transfer) : Action
/**
 * problem is matched by equality to one of the pending transfer's problems.
 */
data class UserChoseProblemSolution(val targetStorageId: String, val problem: TransferProblem<StorageItem>, val solution: ProblemSolution) : Action
/**
 * Drops both the source problems and the transfer problems for this target.
 */
data class UserCancelledTransfer(val targetStorageId: String) : Action

/*
 * Keeps the state of every storage the service holds and turns user actions into service calls and
 * new states. process handles one action at a time and returns a new UserFileStorageState. Folder
 * listings and transfers are launched on the class scope, and searches on the caller's scope. Each
 * of these reports back through a private action that process handles later. Every background job
 * is tracked as an operation: load and runTransfer add it to the running map under an id from a
 * shared counter, and FolderLoaded or OperationFinished moves it to the completed map. Name
 * validation and the target listing for transfers run synchronously inside process.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.storage.StorageService
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.ErrorCode
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.StorageLoadingState
import com.evrinor.memento.common.components.file_validation.FileTransferProblem
import com.evrinor.memento.common.components.file_validation.FileValidation
import com.evrinor.memento.common.components.file_validation.ProblemSolution
import com.evrinor.memento.common.components.file_validation.TransferProblem
import com.evrinor.memento.common.components.file_validation.TransferValidation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.io.File
import java.time.Instant
import java.time.ZoneId

/**
 * The storages of the account, as the storage service holds them. Listing folders, searching
 * and transferring run in the background and report back through actions of their own.
 */
class StorageLogic(
    private val service: StorageService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : SubMachine<UserFileStorageState> {
    override val name = NAME
    override val initialState = UserFileStorageState()
    /**
     * Pre-incremented for each ScrollToRequest, so the first request gets 1 and ids only grow
     * within one instance.
     */
    private var lastRequestId = 0UL
    /**
     * One counter serves loads and transfers, so ids such as load-1 and transfer-2 never repeat in
     * this instance's operation maps.
     */
    private var lastOperationId = 0

    /**
     * Carries the listing as a Result. On success the storage's folder and items are replaced. Its
     * loading state becomes FirstLoadSuccessfulEmpty only for an empty root, and
     * FirstLoadSuccessful with the item count otherwise. On failure the items and folder stay, and
     * the loading state carries a NoFilesForGivenPin error.
     */
    private data class FolderLoaded(val storageId: String, val folder: String, val items: Result<List<StorageItem>>, val operationId: String) : Action
    private data class SearchFinished(val results: List<StorageItem>) : Action
    /**
     * storageIds are the storages to reload when the transfer ends; each one still known is listed
     * again in its current folder.
     */
    private data class OperationFinished(val operationId: String, val storageIds: Set<String>) : Action

    /**
     * Actions not handled here return the state unchanged.
     */
    override fun process(state: UserFileStorageState, action: Action, dispatch: (Action) -> Unit): UserFileStorageState = when (action) {
        // Starts from a fresh state that keeps only the operations, so search results, problem
        // maps and scroll requests are dropped. Each storage the service lists is added and its
        // root load started; with no storages the result is an empty state.
        LoadAllStorages -> service.storages().fold(UserFileStorageState(operations = state.operations)) { loaded, entry ->
            load(loaded.withStorage(entry.id, entry.name), entry.id, "", dispatch)
        }
        is UserOpenedFolder -> load(state, action.storageId, action.folder, dispatch)
        is FolderLoaded -> state.finishOperation(action.operationId).updateStorage(action.storageId) { storage ->
            action.items.fold(onSuccess = { items ->
                val loadingState = if (action.folder.isEmpty() && items.isEmpty()) StorageLoadingState.FirstLoadSuccessfulEmpty
                else StorageLoadingState.FirstLoadSuccessful(items.size)
                storage.copy(currentFolder = action.folder, items = items, storageLoadingState = StorageLoading(loadingState))
            }, onFailure = {
                storage.copy(storageLoadingState = StorageLoading(StorageLoadingState.FirstLoadActionProblem(LightError(ErrorCode.NoFilesForGivenPin))))
            })
        }
        is UserRequestedSearch -> state.also {
            // Launched in the scope the action brings, so cancelling that scope is how a caller
            // abandons a search.
            action.scope.launch {
                // Searches the storages known when the request was processed.
                val results = search(state.availableStorageIds, action.query, action.filters)
                // Cancellation does not interrupt the search itself; this check after it throws if
                // the scope was cancelled, so stale results are never dispatched.
                ensureActive()
                dispatch(SearchFinished(results))
            }
        }
        is SearchFinished -> state.copy(filteredSearchResults = action.results)
        // Null again, the same as before any search.
        UserRequestedClearSearch -> state.copy(filteredSearchResults = null)
        is UserRequestedNavigation -> {
            // Falls back to the storage's current folder, then to the root when the storage is
            // unknown.
            val folder = action.folder ?: state.individualStorageStates[action.storageId]?.currentFolder ?: ""
            // A fresh id per request. ScrollRequestHandled clears the request only when its id
            // matches, so handling request 3 after request 4 was issued leaves 4 in place.
            val requested = state.copy(scrollToRequest = ScrollToRequest(++lastRequestId, action.storageId, folder, action.itemName))
            // A null folder only scrolls within what is shown. A given folder is also listed; for
            // an unknown storage, load leaves the state as it is, scroll request included.
            if (action.folder == null) requested else load(requested, action.storageId, folder, dispatch)
        }
        is ScrollRequestHandled -> if (state.scrollToRequest?.requestId == action.requestId) state.copy(scrollToRequest = null) else state
        is UserAddedStorage -> service.addStorage(action.name, File(action.folder)).let { entry ->
            load(state.withStorage(entry.id, entry.name), entry.id, "", dispatch)
        }
        is UserRenamedStorage -> {
            // The state is renamed only after the service call returns.
            service.renameStorage(action.storageId, action.name)
            state.updateStorage(action.storageId) { it.copy(storageMementoName = action.name) }
        }
        is UserRemovedStorage -> {
            // Removed from the service first, then from both the id list and the state map.
            service.removeStorage(action.storageId)
            state.copy(
                availableStorageIds = state.availableStorageIds - action.storageId,
                individualStorageStates = state.individualStorageStates - action.storageId,
            )
        }
        is UserRenamedItem -> changeName(state, action.item.storageId, action.newName, action.item.name, dispatch) {
            // The rename goes by the item's own path. The new name is checked against the current
            // folder's items other than those carrying the item's old name.
            service.rename(action.item.storageId, action.item.path, action.newName)
        }
        is UserCreatedFolder -> changeName(state, action.storageId, action.name, null, dispatch) { folder ->
            service.createFolder(action.storageId, childPath(folder, action.name))
        }
        is ClearRenameOrCreateFolderProblem -> state.copy(renameOrCreateFolderProblemMap = state.renameOrCreateFolderProblemMap - action.storageId)
        is UserRequestedTransfer -> requestTransfer(state, action.transfer, dispatch)
        is UserChoseProblemSolution -> state.transferProblemMap[action.targetStorageId]?.let { pending ->
            val problems = pending.transferProblems.map { if (it == action.problem) it.copy(problemSolution = action.solution) else it }
            // Problems are matched by equality, and the pending entry is stored again until every
            // problem has a solution. With two clashes, the first choice is stored and the second
            // starts the transfer.
            if (problems.any { it.problemSolution == null }) {
                state.copy(transferProblemMap = state.transferProblemMap + (action.targetStorageId to pending.copy(transferProblems = problems)))
            } else {
                // The pending entry is removed before the transfer starts; the solved problems go
                // along to decide each item.
                runTransfer(state.copy(transferProblemMap = state.transferProblemMap - action.targetStorageId), pending.transfer, problems, dispatch)
            }
        } ?: state
        is UserCancelledTransfer -> state.copy(
            sourceProblemMap = state.sourceProblemMap - action.targetStorageId,
            transferProblemMap = state.transferProblemMap - action.targetStorageId,
        )
        is OperationFinished -> action.storageIds.fold(state.finishOperation(action.operationId)) { reloaded, storageId ->
            load(reloaded, storageId, reloaded.individualStorageStates[storageId]?.currentFolder ?: "", dispatch)
        }
        else -> state
    }

    /**
     * Starts a background listing of one folder and records it as a running operation; the state
     * is returned at once and the result arrives later as FolderLoaded.
     */
    private fun load(state: UserFileStorageState, storageId: String, folder: String, dispatch: (Action) -> Unit): UserFileStorageState {
        // An unknown storage starts nothing.
        val storage = state.individualStorageStates[storageId] ?: return state
        val operationId = "load-${++lastOperationId}"
        // runCatching turns a failing listing into a failed Result, so FolderLoaded is dispatched
        // either way and the operation gets finished.
        scope.launch { dispatch(FolderLoaded(storageId, folder, runCatching { list(storageId, folder) }, operationId)) }
        // Described by memento name and folder, e.g. Photos/2021, or Photos/ for the root.
        val started = state.startOperation(operationId, "Loading ${storage.storageMementoName}/$folder")
        // Only a storage that has never loaded shows FirstLoadInProgress. Later loads keep the
        // last result on screen until FolderLoaded replaces it.
        return if (storage.storageLoadingState.lastLoadSendResult != StorageLoadingState.NotYetLoaded) started
        else started.updateStorage(storageId) { it.copy(storageLoadingState = StorageLoading(StorageLoadingState.FirstLoadInProgress)) }
    }

    /**
     * Paths come from childPath, so folder a and name b.jpg give a/b.jpg. The year comes from
     * lastModified in the system time zone, so 0 gives 1970 at or east of UTC and 1969 west of it.
     */
    private fun list(storageId: String, folder: String) = service.list(storageId, folder).map {
        StorageItem(storageId, it.name, childPath(folder, it.name), it.isFolder, Instant.ofEpochMilli(it.lastModified).atZone(ZoneId.systemDefault()).year)
    }

    /**
     * Walks every chosen storage in full on each call and filters the items in memory.
     */
    private fun search(storageIds: List<String>, query: String, filters: MementoSearchFilters): List<StorageItem> {
        // Depth first: each folder is followed by its whole content.
        fun walk(storageId: String, folder: String): List<StorageItem> =
            list(storageId, folder).flatMap { listOf(it) + if (it.isFolder) walk(storageId, it.path) else emptyList() }
        // An empty storage set means all storages. A storage whose walk throws adds nothing, not
        // even items found before the failure. An item must pass all three filters, folders
        // included. An empty query matches every name. A name without a dot has no extension and
        // passes only when no category is chosen; IMG.JPG counts as an image.
        return storageIds.filter { filters.selectedStorages.isEmpty() || it in filters.selectedStorages }
            .flatMap { runCatching { walk(it, "") }.getOrDefault(emptyList()) }
            .filter { item ->
                item.name.contains(query, ignoreCase = true) &&
                    (filters.yearRange == null || item.year in filters.yearRange) &&
                    (filters.selectedFileCategories.isEmpty() || filters.selectedFileCategories.any { category ->
                        item.name.substringAfterLast('.', "").lowercase() in category.extensions
                    })
            }
    }

    /** Validates the new name among the current folder's items, and makes the change when it has no problems. */
    private fun changeName(
        state: UserFileStorageState, storageId: String, newName: String, oldName: String?,
        dispatch: (Action) -> Unit, change: (folder: String) -> Unit,
    ): UserFileStorageState {
        // For an unknown storage nothing is validated or changed.
        val storage = state.individualStorageStates[storageId] ?: return state
        // Checks against the loaded items of the current folder as name-to-isFolder pairs; for a
        // new folder oldName is null and nothing is left out.
        val problems = FileValidation.validateName(newName, storage.items.filter { it.name != oldName }.associate { it.name to it.isFolder })
        if (problems.isNotEmpty()) {
            // The problems are kept per storage until ClearRenameOrCreateFolderProblem, and the
            // service is not called.
            return state.copy(renameOrCreateFolderProblemMap = state.renameOrCreateFolderProblemMap + (storageId to problems))
        }
        // The change runs synchronously before the reload is launched, so the new listing includes
        // it.
        change(storage.currentFolder)
        return load(state, storageId, storage.currentFolder, dispatch)
    }

    /**
     * Decides, before anything is copied, whether a transfer runs now, is refused, or waits for
     * the user's choices.
     */
    private fun requestTransfer(state: UserFileStorageState, transfer: Transfer, dispatch: (Action) -> Unit): UserFileStorageState {
        // If the target folder cannot be listed, it counts as empty and no name clashes with it.
        val targetNames = runCatching { service.list(transfer.targetStorageId, transfer.targetFolder).map { it.name } }.getOrDefault(emptyList())
        val problems = TransferValidation.findProblems(transfer.items, StorageItem::name, targetNames)
        return when {
            problems.isEmpty() -> runTransfer(state, transfer, problems, dispatch)
            // Only the first problem's type decides. A name repeated in the selection blocks the
            // transfer, shown through sourceProblemMap until it is cancelled. Other problems wait
            // in transferProblemMap for a solution for each item.
            problems.first().problemType == FileTransferProblem.MULTIPLE_ITEMS_WITH_SAME_NAME ->
                state.copy(sourceProblemMap = state.sourceProblemMap + (transfer.targetStorageId to problems))
            else -> state.copy(transferProblemMap = state.transferProblemMap + (transfer.targetStorageId to TransferProblemSolution(transfer, problems)))
        }
    }

    /**
     * Runs the transfer item by item in the background and returns at once with the operation
     * recorded.
     */
    private fun runTransfer(
        state: UserFileStorageState, transfer: Transfer, problems: List<TransferProblem<StorageItem>>, dispatch: (Action) -> Unit,
    ): UserFileStorageState {
        val operationId = "transfer-${++lastOperationId}"
        val target = transfer.targetStorageId
        scope.launch {
            // The first failure ends the loop and is swallowed. Items before it stay transferred,
            // and OperationFinished is still dispatched.
            runCatching {
                for (item in transfer.items) {
                    // Items without a problem have no solution and are transferred plainly.
                    val solution = problems.firstOrNull { it.item == item }?.problemSolution
                    if (solution == ProblemSolution.SKIP) continue
                    if (solution == ProblemSolution.REPLACE) {
                        // Deletes every entry whose name equals the item's, ignoring case, e.g.
                        // Photo.JPG is deleted before photo.jpg is written.
                        service.list(target, transfer.targetFolder).filter { it.name.equals(item.name, ignoreCase = true) }
                            .forEach { service.delete(target, childPath(transfer.targetFolder, it.name)) }
                    }
                    val targetPath = childPath(transfer.targetFolder, item.name)
                    if (transfer.move) service.move(item.storageId, item.path, target, targetPath)
                    else service.copy(item.storageId, item.path, target, targetPath)
                }
            }
            // Reloads each source storage once plus the target, e.g. two items from a moved to b
            // reload a and b.
            dispatch(OperationFinished(operationId, transfer.items.map { it.storageId }.toSet() + target))
        }
        val targetName = state.individualStorageStates[target]?.storageMementoName
        // Gives a description such as Moving 3 item(s) to Photos.
        return state.startOperation(operationId, "${if (transfer.move) "Moving" else "Copying"} ${transfer.items.size} item(s) to $targetName")
    }

    /**
     * The root is the empty string, so its children get no leading slash: the root and x give x,
     * while a and x give a/x.
     */
    private fun childPath(folder: String, name: String) = if (folder.isEmpty()) name else "$folder/$name"

    /**
     * An id already present is appended to the list again, while its map entry becomes a fresh,
     * unloaded state.
     */
    private fun UserFileStorageState.withStorage(storageId: String, name: String) = copy(
        availableStorageIds = availableStorageIds + storageId,
        individualStorageStates = individualStorageStates + (storageId to IndividualStorageState(storageId, name)),
    )

    /**
     * An unknown id returns the state unchanged.
     */
    private fun UserFileStorageState.updateStorage(storageId: String, update: (IndividualStorageState) -> IndividualStorageState) =
        individualStorageStates[storageId]?.let { copy(individualStorageStates = individualStorageStates + (storageId to update(it))) } ?: this

    private fun UserFileStorageState.startOperation(operationId: String, description: String) =
        copy(operations = operations.copy(runningOperationsMap = operations.runningOperationsMap + (operationId to description)))

    private fun UserFileStorageState.finishOperation(operationId: String): UserFileStorageState {
        // Ids that are unknown or already finished change nothing, so finishing twice has no
        // further effect.
        val description = operations.runningOperationsMap[operationId] ?: return this
        return copy(operations = SubMachineOperationTracking(
            operations.runningOperationsMap - operationId,
            operations.completedOperationsMap + (operationId to description),
        ))
    }

    companion object {
        /**
         * The key of this sub-machine's state in the machine's submachineStates; MementoApp reads
         * the state back by this name.
         */
        const val NAME = "userFileStorage"
    }
}

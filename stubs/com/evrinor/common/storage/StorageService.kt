/*
 * Stand-in for the remote storage service: each storage of the account is a folder on this
 * machine, and the account is the file account.txt in the data folder, one storage a line:
 * id, name and folder, separated by tabs. Paths inside a storage are relative, "/" separated,
 * and "" is the storage's root.
 */
package com.evrinor.common.storage

import java.io.File

class StorageService(private val dataFolder: File) {
    data class StorageEntry(val id: String, val name: String, val folder: File)
    data class RemoteItem(val name: String, val isFolder: Boolean, val lastModified: Long)

    /** A storage whose files can't be reached with the account's PIN. */
    class NoFilesForPinException(storageId: String) : Exception("No files for storage $storageId")

    private val accountFile = File(dataFolder, "account.txt")

    @Synchronized
    fun storages(): List<StorageEntry> = if (!accountFile.exists()) emptyList() else
        accountFile.readLines().filter { it.isNotBlank() }.map { line ->
            val (id, name, folder) = line.split('\t', limit = 3)
            StorageEntry(id, name, File(folder))
        }

    @Synchronized
    fun addStorage(name: String, folder: File): StorageEntry {
        val id = "storage-" + ((storages().maxOfOrNull { it.id.substringAfterLast('-').toIntOrNull() ?: 0 } ?: 0) + 1)
        return StorageEntry(id, name, folder.absoluteFile).also { save(storages() + it) }
    }

    @Synchronized
    fun renameStorage(storageId: String, name: String) =
        save(storages().map { if (it.id == storageId) it.copy(name = name) else it })

    /** Removes the storage from the account; its folder and files stay. */
    @Synchronized
    fun removeStorage(storageId: String) = save(storages().filter { it.id != storageId })

    fun list(storageId: String, path: String): List<RemoteItem> {
        val folder = file(storageId, path)
        val children = folder.listFiles() ?: throw NoFilesForPinException(storageId)
        return children.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .map { RemoteItem(it.name, it.isDirectory, it.lastModified()) }
    }

    fun rename(storageId: String, path: String, newName: String) {
        val source = file(storageId, path)
        check(source.renameTo(File(source.parentFile, newName))) { "Can't rename $path" }
    }

    fun createFolder(storageId: String, path: String) = check(file(storageId, path).mkdir()) { "Can't create $path" }

    fun delete(storageId: String, path: String) = check(file(storageId, path).deleteRecursively()) { "Can't delete $path" }

    fun copy(storageId: String, path: String, targetStorageId: String, targetPath: String) =
        check(file(storageId, path).copyRecursively(file(targetStorageId, targetPath))) { "Can't copy $path" }

    fun move(storageId: String, path: String, targetStorageId: String, targetPath: String) {
        copy(storageId, path, targetStorageId, targetPath)
        delete(storageId, path)
    }

    private fun file(storageId: String, path: String): File {
        val storage = storages().first { it.id == storageId }
        return if (path.isEmpty()) storage.folder else File(storage.folder, path)
    }

    private fun save(entries: List<StorageEntry>) {
        dataFolder.mkdirs()
        accountFile.writeText(entries.joinToString("") { "${it.id}\t${it.name}\t${it.folder.path}\n" })
    }
}

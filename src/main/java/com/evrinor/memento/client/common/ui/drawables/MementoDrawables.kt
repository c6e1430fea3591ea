/*
 * Names each image the client draws by its resource path and the description that goes with it,
 * collected in one shared object.
 */
package com.evrinor.memento.client.common.ui.drawables

import com.evrinor.common.ui.EvriNorDrawable

object MementoDrawables {
    val mementoLogo = EvriNorDrawable("drawables/memento_logo.png", "Memento")
    /**
     * The same image and description as mementoLogo.
     */
    val mementoLogoNoPadding = EvriNorDrawable("drawables/memento_logo.png", "Memento")
    val cloudConture = EvriNorDrawable("drawables/cloud.png", "Operations")
    val searchIcon = EvriNorDrawable("drawables/search.png", "Search")
    val personIcon = EvriNorDrawable("drawables/person.png", "User menu")
    val addDriveIcon = EvriNorDrawable("drawables/add_drive.png", "Add storage")
    val syncDevice = EvriNorDrawable("drawables/sync_device.png", "Sync device")
    val settingsIcon = EvriNorDrawable("drawables/settings.png", "Settings")
    val renameIcon = EvriNorDrawable("drawables/rename.png", "Rename")
    val removeIcon = EvriNorDrawable("drawables/remove.png", "Remove")
    val folderIcon = EvriNorDrawable("drawables/folder.png", "Folder")
    val fileIcon = EvriNorDrawable("drawables/file.png", "File")
}

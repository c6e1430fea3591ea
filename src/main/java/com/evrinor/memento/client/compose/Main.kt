/*
 * Starts the desktop client and wires it together. main opens one window on a StorageService.
 * MementoApp builds the state machine from the screen-stack and storage sub-machines, loads the
 * storages once and pushes the file browser as the first screen. It also provides the dispatcher
 * and the overlays to everything below.
 */
package com.evrinor.memento.client.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.evrinor.common.client.compose.LocalCommunicator
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.client.ui.ScreenStack
import com.evrinor.common.client.ui.ScreenStackMachine
import com.evrinor.common.client.ui.ScreenToken
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.storage.StorageService
import com.evrinor.memento.client.common.statemachine.storage.LoadAllStorages
import com.evrinor.memento.client.common.statemachine.storage.StorageLogic
import com.evrinor.memento.client.common.statemachine.storage.UserFileStorageState
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserLocalProviders
import com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens.FileBrowserScreenLarge
import java.io.File

fun main(args: Array<String>) {
    // Data lives in the folder given as the first argument, or else in memento-data under the
    // working directory.
    val service = StorageService(File(args.firstOrNull() ?: "memento-data"))
    application {
        // Closing the window exits the application.
        Window(onCloseRequest = ::exitApplication, title = "Memento", state = rememberWindowState(width = 1280.dp, height = 800.dp)) {
            MementoApp(service)
        }
    }
}

/** The whole client on the storage service: the state machine, the composition locals and the screen stack. */
@Composable
fun MementoApp(service: StorageService) {
    // Remembered, so one machine and one StorageLogic, counters included, last for the whole
    // composition.
    val machine = remember { StateMachine(ScreenStackMachine(), StorageLogic(service)) }
    val appState = machine.state
    // Reads the storage sub-machine's state by its NAME; the cast relies on StorageLogic being
    // registered, as it is above.
    val storageState = remember { derivedStateOf { appState.value.submachineStates[StorageLogic.NAME] as UserFileStorageState } }
    // Shared by the file browser screen and the Enter handler below.
    val showSearchDialog = remember { mutableStateOf(false) }
    // Keyed on the machine, so this runs once: the storages start loading first, then the file
    // browser becomes the first screen.
    LaunchedEffect(machine) {
        machine.process(LoadAllStorages)
        machine.process(AddToStack(object : ScreenToken {
            @Composable
            override fun Content() {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    FileBrowserScreenLarge(storageState, appState, maxWidth, maxHeight, showSearchDialog)
                }
            }
        }))
    }
    MaterialTheme {
        // communicator() calls anywhere below dispatch to this machine.
        CompositionLocalProvider(LocalCommunicator provides machine::process) {
            OverlayProviders.Provide(appState) {
                FileBrowserLocalProviders.Provide {
                    val searchUiState = FileBrowserLocalProviders.searchUiStateExtractor()
                    // Enter in the search field opens the big search dialog.
                    Box(Modifier.fillMaxSize().onPreviewKeyEvent {
                        // Returning true consumes Enter, so the focused search field does not
                        // receive it; every other key passes on.
                        val open = it.key == Key.Enter && it.type == KeyEventType.KeyDown && searchUiState.value.isSearchFieldFocused
                        if (open) showSearchDialog.value = true
                        open
                    }) {
                        // Draws the screen on top of the stack.
                        ScreenStack(appState)
                    }
                }
            }
        }
    }
}

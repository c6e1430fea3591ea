/*
 * Lets composables get the shared file browser UI state holder by calling this object like a
 * function, which forwards to fileBrowserUiStateExtractor.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

object FileBrowserUiStateProvider {

    @Composable
    operator fun invoke(): MutableState<FileBrowserLocalProviders.FileBrowserUiState> = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
}

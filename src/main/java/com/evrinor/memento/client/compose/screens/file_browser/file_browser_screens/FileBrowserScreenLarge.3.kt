package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.util.ShapeUtil
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Draws the add-storage panel, or a loading indicator while storage is loading.
 */
@Composable
fun AddNewStorageLarge(modifier: Modifier = Modifier, isLoadingStorage: Boolean = false) {
    // Delegated state, so assigning a new copy in the click handler goes through its setValue
    // instead of only changing a local variable.
    var fileBrowserUiState by rememberProvidedState { FileBrowserLocalProviders.LocalFileBrowserUiState.current }
    // Clip comes before background so the surface colour is drawn inside the rounded shape;
    // swapping them would paint square corners.
    Column(
        modifier = modifier.fillMaxSize()
            .clip(ShapeUtil.roundedCornerShape)
            .background(MaterialTheme.colors.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While storage is loading only the spinner is shown, so the icon that opens the picker
        // cannot be tapped.
        if (isLoadingStorage) {
            CircularProgressIndicator()
        } else {
            // The icon is the only clickable element. Tapping it copies the UI state with
            // imageUploadPickerOpen set to true and keeps every other field.
            Image(
                painter = MementoDrawables.addDriveIcon.asPainter(),
                contentDescription = MementoDrawables.addDriveIcon.description(),
                modifier = Modifier
                    .clickable(onClick = {
                        fileBrowserUiState =
                            fileBrowserUiState.copy(imageUploadPickerOpen = true)
                    })
                    .size(200.dp),
                colorFilter = ColorFilter.tint(EvriNorColors.Primary100.composeColor())
            )
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.addNewSpace,
                color = EvriNorColors.Primary800.composeColor(),
                style = EvriNorTextStyles.h3
            )
            Text(
                text = MementoStrings.mementoFileBrowserScreenStrings.experienceFullSolution,
                color = EvriNorColors.Primary800.composeColor(),
                style = EvriNorTextStyles.body
            )
        }
    }
}

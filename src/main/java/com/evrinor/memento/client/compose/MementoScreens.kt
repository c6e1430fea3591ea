/*
 * Provides the screen-stack tokens for adding a device and for settings. Both are plain title
 * screens with a back button. The file also converts a MementoColors value to a Compose Color.
 */
package com.evrinor.memento.client.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.ui.RemoveFromStack
import com.evrinor.common.client.ui.ScreenToken
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.ui.MementoColors

/**
 * Color(Int) reads argb as one packed ARGB value.
 */
fun MementoColors.composeColor(): Color = Color(argb)

/**
 * Opens the same kind of title screen as the settings token, with its own title.
 */
object AdderAddDeviceScreenToken : ScreenToken {
    @Composable
    override fun Content() = TitledScreen(MementoStrings.mementoFileBrowserScreenStrings.addDeviceTitle)
}

object MementoSettingsScreenToken : ScreenToken {
    @Composable
    override fun Content() = TitledScreen(MementoStrings.mementoFileBrowserScreenStrings.settings)
}

@Composable
private fun TitledScreen(title: String) {
    val processAction = communicator()
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text(title, style = EvriNorTextStyles.h3)
        // Back pops this screen off the stack through the machine.
        Button(onClick = { processAction(RemoveFromStack) }, modifier = Modifier.padding(top = 16.dp)) {
            Text(MementoStrings.mementoFileBrowserScreenStrings.back)
        }
    }
}

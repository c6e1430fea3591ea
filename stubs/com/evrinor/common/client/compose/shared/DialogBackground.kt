/* Stand-in for the maker's dialog background: a dimmed layer over the screen that a tap dismisses. */
package com.evrinor.common.client.compose.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

@Composable
fun DialogBackground(onDismiss: () -> Unit) {
    Box(
        Modifier.fillMaxSize().testTag("DialogBackground").background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    )
}

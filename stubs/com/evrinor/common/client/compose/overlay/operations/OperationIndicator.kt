/* Stand-in for the maker's operations indicator: a dot in the given colour. */
package com.evrinor.common.client.compose.overlay.operations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorColors

@Composable
fun OperationIndicator(color: EvriNorColors) {
    Box(Modifier.size(12.dp).testTag("OperationIndicator.${color.name}").background(color.composeColor(), CircleShape))
}

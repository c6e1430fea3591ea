/* Stand-in for the maker's shared shapes. */
package com.evrinor.common.client.compose.util

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object ShapeUtil {
    val roundedCornerShape = RoundedCornerShape(8.dp)
}

/*
 * Stand-in for the maker's shared Compose helpers: the communicator that sends actions to the
 * state machine, the shared colours and text styles, and drawables as painters.
 */
package com.evrinor.common.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrinor.common.statemachine.Action
import com.evrinor.common.ui.EvriNorDrawable
import org.jetbrains.skia.Image

val LocalCommunicator = staticCompositionLocalOf<(Action) -> Unit> { error("No communicator provided") }

@Composable
fun communicator(): (Action) -> Unit = LocalCommunicator.current

enum class EvriNorColors(private val argb: Long) {
    Primary100(0xFFD3E0FF),
    Primary800(0xFF1F3A7A),
    Success500(0xFF2E9E4F),
    Secondary3100(0xFFF29D38),
    Shade900(0xFF202124);

    fun composeColor(): Color = Color(argb)
}

object EvriNorTextStyles {
    val h3 = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)
    val body = TextStyle(fontSize = 14.sp)
}

@Composable
fun EvriNorDrawable.asPainter(): Painter = remember(resourcePath) {
    val bytes = EvriNorDrawable::class.java.classLoader.getResourceAsStream(resourcePath)!!.use { it.readBytes() }
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}

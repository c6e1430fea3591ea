/*
 * Stand-in for the maker's overlay providers: the progress card's state, and the card itself,
 * listing the running and completed operations of the submachines that have them.
 */
package com.evrinor.common.client.compose.overlay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.SuperState

object OverlayProviders {
    data class ProgressCardState(val show: Boolean)

    private val LocalProgressCardState =
        staticCompositionLocalOf<MutableState<ProgressCardState>> { error("No progress card state provided") }

    @Composable
    fun progressCardStateExtractor(): MutableState<ProgressCardState> = LocalProgressCardState.current

    @Composable
    fun Provide(appState: State<SuperState>, content: @Composable () -> Unit) {
        val progressCardState = remember { mutableStateOf(ProgressCardState(show = false)) }
        CompositionLocalProvider(LocalProgressCardState provides progressCardState) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
                content()
                if (progressCardState.value.show) {
                    val operations = appState.value.submachineStates.values.filterIsInstance<HasOperations>()
                        .map { it.operations }
                    Card(Modifier.padding(top = 90.dp, end = 16.dp).width(320.dp), elevation = 8.dp) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Operations", style = EvriNorTextStyles.h3)
                            operations.flatMap { it.runningOperationsMap.values }.forEach { Text("Running: $it") }
                            operations.flatMap { it.completedOperationsMap.values }.forEach { Text("Done: $it") }
                        }
                    }
                }
            }
        }
    }
}

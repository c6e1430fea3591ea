/*
 * Stand-in for the maker's screen stack: AddToStack shows a screen over the others, and
 * RemoveFromStack goes back to the one below it.
 */
package com.evrinor.common.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.common.ui.EvriNorDrawable

interface ScreenToken {
    @Composable
    fun Content()
}

class AddToStack(val token: ScreenToken) : Action

object RemoveFromStack : Action

class ScreenStackMachine : SubMachine<List<ScreenToken>> {
    override val name = NAME
    override val initialState = emptyList<ScreenToken>()

    override fun process(state: List<ScreenToken>, action: Action, dispatch: (Action) -> Unit) = when (action) {
        is AddToStack -> state + action.token
        RemoveFromStack -> if (state.size > 1) state.dropLast(1) else state
        else -> state
    }

    companion object {
        const val NAME = "screenStack"
    }
}

@Composable
fun ScreenStack(appState: State<SuperState>) {
    @Suppress("UNCHECKED_CAST")
    (appState.value.submachineStates[ScreenStackMachine.NAME] as List<ScreenToken>).lastOrNull()?.Content()
}

object EvriNorDrawables {
    val exitIcon = EvriNorDrawable("drawables/exit.png", "Clear search")
}

/*
 * Stand-in for the maker's shared state machine: each submachine keeps its own state under its
 * name in SuperState, and every Action is handed to every submachine, one action at a time.
 */
package com.evrinor.common.statemachine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot

interface Action

data class SuperState(val submachineStates: Map<String, Any>)

/** Operation id to its description, while running and once completed. */
data class SubMachineOperationTracking(
    val runningOperationsMap: Map<String, String> = emptyMap(),
    val completedOperationsMap: Map<String, String> = emptyMap(),
)

interface HasOperations {
    val operations: SubMachineOperationTracking
}

interface SubMachine<S : Any> {
    val name: String
    val initialState: S

    /** Returns the state after the action; dispatch hands later actions back to the machine. */
    fun process(state: S, action: Action, dispatch: (Action) -> Unit): S
}

class StateMachine(private vararg val subMachines: SubMachine<*>) {
    private var current = SuperState(subMachines.associate { it.name to it.initialState })
    val state: MutableState<SuperState> = mutableStateOf(current)
    private val queue = ArrayDeque<Action>()
    private var processing = false

    /** Actions sent while one is processed wait in a queue, so each sees the state the last left. */
    fun process(action: Action) {
        synchronized(this) {
            queue.addLast(action)
            if (processing) return
            processing = true
        }
        while (true) {
            val next = synchronized(this) {
                queue.removeFirstOrNull() ?: run { processing = false; null }
            } ?: return
            @Suppress("UNCHECKED_CAST")
            current = SuperState(subMachines.associate { machine ->
                machine.name to (machine as SubMachine<Any>)
                    .process(current.submachineStates.getValue(machine.name), next, ::process)
            })
            Snapshot.withMutableSnapshot { state.value = current }
        }
    }
}

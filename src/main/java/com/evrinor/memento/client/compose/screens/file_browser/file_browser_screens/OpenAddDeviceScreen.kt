/*
 * Callback for the user options menu. It first hides the dropdown, then dispatches an AddToStack
 * action carrying AdderAddDeviceScreenToken through processAction.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.MutableState
import com.evrinor.common.client.ui.AddToStack
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.compose.AdderAddDeviceScreenToken

class OpenAddDeviceScreen(private val processAction : (Action) -> Unit, private val showUserOptionsDropDownMenu : MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUserOptionsDropDownMenu.value = false
        processAction(AddToStack(AdderAddDeviceScreenToken))
    }
}

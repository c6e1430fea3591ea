/*
 * Wraps the given showSearchDropdown lambda as an object and forwards each call to it unchanged.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

class ShowSearchDropdownAction(private val showSearchDropdown : () -> Unit) : () -> Unit {
    override fun invoke() {
        showSearchDropdown()
    }
}

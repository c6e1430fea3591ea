package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.overlay.OverlayProviders
import com.evrinor.common.client.compose.overlay.operations.OperationIndicator
import com.evrinor.common.statemachine.HasOperations
import com.evrinor.common.statemachine.SubMachineOperationTracking
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.client.compose.screens.file_browser.BottomDrawerAndActionMenuItem
import com.evrinor.memento.client.compose.screens.file_browser.rememberProvidedState
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchFieldLeadingIconComposables
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchFieldTrailingIconComposables
import com.evrinor.memento.client.compose.screens.file_browser.search.SearchTextField
import com.evrinor.memento.common.localization.MementoStrings

/**
 * Large-screen top bar: logo on the left, and on the right the operations indicator, search field
 * or search button, and the user menu. isEnabled is passed to the search field and its trailing
 * icon. showSearchDropdown runs when the field is tapped, and closeSearchDropdown is handed to the
 * trailing icon.
 */
@Composable
fun TopBarLarge(isEnabled: Boolean, appState: State<SuperState>, showSearchDropdown: () -> Unit, closeSearchDropdown: () -> Unit) {
    // Only submachine states that implement HasOperations contribute. Every other state adds
    // nothing, so the list is empty when none track operations.
    val listOfSubmachineOperations: List<SubMachineOperationTracking> = appState.value.submachineStates.flatMap { (_, value) ->
        when (value) {
            is HasOperations -> {
                listOf(value.operations)
            }

            else -> {
                emptyList()
            }
        }
    }
    // Merges every submachine's running operations into one map. With Map.plus, a key found in
    // more than one submachine keeps the value from the later map. With no submachines the result
    // is empty.
    val runningOperationsTotalMap = listOfSubmachineOperations.map {
        it.runningOperationsMap
    }.fold(emptyMap<Any?, Any?>()) { accumulator, element ->
        accumulator + element
    }

    // Merged the same way as the running map, so duplicate keys resolve to the later submachine's
    // value.
    val completedOperationsTotalMap = listOfSubmachineOperations.map {
        it.completedOperationsMap
    }.fold(emptyMap<Any?, Any?>()) { accumulator, element ->
        accumulator + element
    }
    val fileBrowserUiStateMutable = FileBrowserLocalProviders.fileBrowserUiStateExtractor()
    // remember has no keys, so the state object taken on first composition is kept for the life of
    // this composable, even if the extractor later returns a different one.
    var fileBrowserUiState by remember { fileBrowserUiStateMutable }
    var showProgressBoxState by rememberProvidedState { OverlayProviders.progressCardStateExtractor() }
    val processAction = communicator()
    var showUserOptionsDropDownMenu by remember { mutableStateOf(false) }
    val searchUiStateMutable = FileBrowserLocalProviders.searchUiStateExtractor()
    var searchUiState by remember { searchUiStateMutable }
    val searchFilterStateMutable = FileBrowserLocalProviders.searchFilterStateExtractor()
    val searchFilterState by remember { searchFilterStateMutable }
    val density = LocalDensity.current

    // A tap anywhere on the bar that no inner clickable consumes closes the search dropdown.
    // indication = null means the bar shows no ripple for that tap.
    Column(
        modifier = Modifier.fillMaxWidth()
            .height(96.dp)
            .background(EvriNorColors.Primary800.composeColor())
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    searchUiState = searchUiState.copy(showSearchDropdown = false)
                },
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.height(48.dp).padding(start = 30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The logo fills half of the 48 dp column, so it is drawn 24 dp tall, and
                // FillHeight scales its width to match.
                Image(
                    painter = MementoDrawables.mementoLogoNoPadding.asPainter(),
                    contentDescription = MementoDrawables.mementoLogo.description(),
                    modifier = Modifier.fillMaxHeight(0.5f),
                    contentScale = ContentScale.FillHeight
                )
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                ){
                // The cloud icon and the search button are hidden while the search field is shown,
                // so the field takes their place in the row. Nothing in this bar sets
                // showSearchField back to false.
                if (!searchUiState.showSearchField) {
                    Box(
                        modifier = Modifier,
                    ) {
                        // Tapping the cloud toggles the progress card. It reads the current flag
                        // first, so each tap flips it once.
                        Image(
                            painter = MementoDrawables.cloudConture.asPainter(),
                            contentDescription = MementoDrawables.cloudConture.description(),
                            modifier = Modifier.padding(bottom = 30.dp).clickable(
                                onClick = {
                                    val previousShowState = showProgressBoxState.show
                                    showProgressBoxState = showProgressBoxState.copy(!previousShowState)
                                }
                            ),
                        )
                        // Box stacks its children, so this row draws over the cloud image. The
                        // padding places the indicator near the image's top edge.
                        Row(
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(
                                start = 20.dp,
                                top = 2.dp
                            ),
                        ) {
                            // No indicator is drawn when nothing is running and nothing has
                            // completed. It shows Success500 once everything has finished and
                            // Secondary3100 while at least one operation is still running.
                            if (runningOperationsTotalMap.isNotEmpty() || completedOperationsTotalMap.isNotEmpty()) {
                                if (runningOperationsTotalMap.isEmpty()) {
                                    OperationIndicator(EvriNorColors.Success500)
                                } else {
                                    OperationIndicator(EvriNorColors.Secondary3100)
                                }
                            }
                        }
                    }
                }
                // The search field slides in within a fixed 456 dp slot and only while
                // showSearchField is true.
                AnimatedVisibility(
                    visible = searchUiState.showSearchField,
                    modifier = Modifier.width(456.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp).width(456.dp)
                            .onGloballyPositioned {
                                // Stores the search row's measured size in dp rather than pixels.
                                // At a density of 2.0, a width of 912 px is stored as 456f. This
                                // callback runs on every layout pass, so the state is rewritten
                                // each time the row is positioned.
                                searchUiState = searchUiState.copy(
                                    searchFieldWidth = with(density) { it.size.width.toDp().value },
                                    searchFieldHeight = with(density) { it.size.height.toDp().value }
                                )
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        SearchTextField(
                            isEnabled = isEnabled,
                            leadingIcon = {
                                SearchFieldLeadingIconComposables.SearchIcon()
                            },
                            trailingIcon = {
                                SearchFieldTrailingIconComposables.SearchTypeIcon(isEnabled, searchFilterState, searchUiState, closeSearchDropdown, processAction)
                            },
                            placeHolderText = MementoStrings.mementoSearchStrings.title,
                            onClearTextClick = {
                                //Clears the textFieldValue and gets an updated list of suggestions
                                processAction.updateSearchSuggestions("", searchFilterState)
                                //Clears search UI
                                searchUiState = searchUiState.copy(
                                    textFieldValue = TextFieldValue(""),
                                    showClearTextIcon = false
                                )
                            },
                            onClick = {
                                showSearchDropdown()
                            }
                        )
                    }
                }
                if (!searchUiState.showSearchField) {
                    TopBarButtonLarge(
                        icon = MementoDrawables.searchIcon,
                        onClick = {
                            searchUiState = searchUiState.copy(showSearchField = true)
                        },
                    )
                }
                Column(
                    modifier = Modifier.fillMaxHeight(0.6f).padding(bottom = 30.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                ) {
                    // Opening the user menu only sets the flag. Closing it happens through
                    // onDismissRequest or through one of the items.
                    TopBarButtonLarge(
                        icon = MementoDrawables.personIcon,
                        modifier = Modifier,
                        onClick = {
                            showUserOptionsDropDownMenu = true
                        },
                    )

                    // Every item below closes the menu before it runs its action, so the menu is
                    // already dismissed when that action takes effect.
                    DropdownMenu(expanded = showUserOptionsDropDownMenu, onDismissRequest = {
                        showUserOptionsDropDownMenu = false
                    }, modifier = Modifier) {
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.addDriveIcon,
                            text = MementoStrings.mementoFileBrowserScreenStrings.addDriveAccount,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                //Just refreshing the view since all drives are already in the list
                                fileBrowserUiState = fileBrowserUiState
                            }
                        )
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.syncDevice,
                            text = MementoStrings.mementoFileBrowserScreenStrings.syncDevice,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                processAction.startSync()
                            }
                        )
                        BottomDrawerAndActionMenuItem(
                            icon = MementoDrawables.settingsIcon,
                            text = MementoStrings.mementoFileBrowserScreenStrings.settings,
                            onClick = {
                                showUserOptionsDropDownMenu = false
                                processAction.showSettingsScreen()
                            }
                        )
                    }
                }

            }

        }

    }

}

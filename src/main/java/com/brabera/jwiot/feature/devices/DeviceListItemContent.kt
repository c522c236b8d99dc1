/*
 * Renders one device row as a DeviceCard, sending toggles to the view model and clicks to the
 * open-device callback with the device id.
 */
package com.brabera.jwiot.feature.devices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brabera.jwiot.core.api.DeviceDto
import com.brabera.jwiot.core.device.CommandUiState

class DeviceListItemContent(
    private val items: List<DeviceDto>,
    private val viewModel: DeviceListViewModel,
    private val onOpenDevice: (String) -> Unit,
    private val commands: State<Map<String, CommandUiState>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        DeviceCard(
            dto = device,
            cmdState = commands.value[device.id] ?: CommandUiState.Idle,
            onToggle = { viewModel.toggle(device) },
            onClick = { onOpenDevice(device.id) },
        )
    }
}

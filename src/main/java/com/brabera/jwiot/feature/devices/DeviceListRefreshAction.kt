/*
 * Row action holding an icon button whose every click calls load on the device list view model.
 */
package com.brabera.jwiot.feature.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class DeviceListRefreshAction(
    private val viewModel: DeviceListViewModel,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        IconButton(onClick = { viewModel.load() }) { }
    }
}

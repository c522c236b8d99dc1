/*
 * Device list state: loading, loaded devices, or an error message whose unauthorized flag defaults
 * to false.
 */
package com.brabera.jwiot.feature.devices

import com.brabera.jwiot.core.api.DeviceDto

sealed interface DeviceListUiState {
    data object Loading : DeviceListUiState
    data class Content(val devices: List<DeviceDto>) : DeviceListUiState
    data class Error(val message: String, val unauthorized: Boolean = false) : DeviceListUiState
}

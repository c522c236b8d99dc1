package com.brabera.jwiot.feature.devices.detail

/**
 * Data class equality compares label, value and hint together.
 */
internal data class ParamRef(
  public val label: String,
  public val `value`: String,
  public val hint: String,
)

/*
 * Immutable holder for a labelled value and its hint text.
 */
package com.brabera.jwiot.feature.devices.detail

internal data class ParamRef(
  val label: String,
  val value: String,
  val hint: String,
)

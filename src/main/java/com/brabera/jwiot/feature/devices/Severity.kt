/*
 * Severity levels; only Safe keeps DeviceVisual.alert false.
 */
package com.brabera.jwiot.feature.devices

enum class Severity { Safe, Warning, Danger, Offline }

package com.beltetro.ble

import java.util.UUID

private val NSP_SERVICE_UUID = UUID.fromString("98ae7120-e62e-11e3-badd-0002a5d5c51b")

// NSP GATT characteristics: one for writes, one for notifications.
private val NSP_WRITE_CHAR_UUID  = UUID.fromString("c6339440-e62e-11e3-a5b3-0002a5d5c51b")
private val NSP_NOTIFY_CHAR_UUID = UUID.fromString("d0fd6b80-e62e-11e3-a2e9-0002a5d5c51b")

/**
 * Standard Client Characteristic Configuration descriptor; writing it on the notify characteristic
 * enables notifications.
 */
private val CCCD_UUID            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

private const val SCAN_TIMEOUT_MS = 15_000L

// Name prefixes of compatible watches; prefix matching also covers
// suffixed variants of these names.
private val COMPATIBLE_NAME_PREFIXES =
  listOf("Ambit3", "Traverse", "Suunto NSP")

private const val SUBSCRIBE_TIMEOUT_MS = 30_000L

// How long to wait for bonding to complete.
private const val BOND_TIMEOUT_MS = 60_000L

/**
 * Identifies this module's permission request when the result comes back.
 */
private const val BLE_PERMISSION_REQUEST_CODE = 4243

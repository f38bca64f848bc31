/*
 * Merges BLE scan results into the shared found map, keyed by device address. Each value holds a
 * display name, a flag this class only carries over, and a candidate flag. The candidate flag is
 * set by a name match, a service UUID prefix or manufacturer data.
 */
package com.beltetro.garmin

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

internal class FoundScanCallback(
  private val module: GarminBleModule,
  private val found: MutableMap<String, Triple<String, Boolean, Boolean>>,
) : ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    // The advertised name is preferred over module.safeName. An empty string means no name is
    // known.
    val name = result.scanRecord?.deviceName ?: module.safeName(result.device) ?: ""
    val uuids = result.scanRecord?.serviceUuids?.map { it.uuid.toString().uppercase() } ?: emptyList()
    val byName = GarminBleModule.NAME_RE.containsMatchIn(name)
    val byUuid = uuids.any { it.startsWith("6A4E") }
    val byManuf = result.scanRecord?.getManufacturerSpecificData(135) != null
    val candidate = byName || byUuid || byManuf
    val prev = found[result.device.address]
    // An unnamed non-candidate device that is not already in the map is never added.
    if (!candidate && name.isEmpty() && prev == null) return
    // Fields never regress. An empty name keeps the previous name, the second flag is copied from
    // the existing entry (false for new ones), and once a device is a candidate it stays one.
    found[result.device.address] = Triple(
      if (name.isNotEmpty()) name else prev?.first ?: "",
      prev?.second ?: false,
      candidate || prev?.third == true,
    )
  }

  override fun onScanFailed(errorCode: Int) {
    Log.w("GarminBle", "scan failed $errorCode")
  }
}

/*
 * Creates two native modules on the same context, BLE first and MTP second. The tests rely on that
 * order, taking index 0 as the BLE module and index 1 as the MTP one.
 */
package com.beltetro.garmin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Garmin watches: over Bluetooth LE (GarminBle) and over USB as an MTP device (GarminMtp). */
class GarminPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(GarminBleModule(reactContext), GarminMtpModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

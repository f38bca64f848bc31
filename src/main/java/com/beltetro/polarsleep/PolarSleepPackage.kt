/*
 * Both factory methods return empty lists, so the JS side gets nothing from this package.
 * MainApplicationTest expects it sixth among the app's ten packages.
 */
package com.beltetro.polarsleep

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the Polar sleep side with the React host. None of its native modules is in this code
 * yet, so it creates none.
 */
class PolarSleepPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

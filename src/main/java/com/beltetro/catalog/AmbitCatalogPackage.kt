/*
 * Hands the host no native module and no view manager. MainApplicationTest expects this package
 * seventh among the app's ten, and it contributes no module name.
 */
package com.beltetro.catalog

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the Ambit catalogue side with the React host. None of its native modules is in this code
 * yet, so it creates none.
 */
class AmbitCatalogPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

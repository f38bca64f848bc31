/*
 * Application entry point that sets up native library loading at startup and lazily builds the
 * React host. The host's package list is the autolinked packages plus ten app-specific native
 * packages, which expose the device modules (USB, BLE, watch, sensor, scale and catalog) to
 * JavaScript.
 */
package com.beltetro

import android.app.Application
import com.beltetro.ble.AmbitBlePackage
import com.beltetro.bryton.BrytonUsbPackage
import com.beltetro.catalog.AmbitCatalogPackage
import com.beltetro.garmin.GarminPackage
import com.beltetro.hrstrap.HrStrapPackage
import com.beltetro.magene.MagenePackage
import com.beltetro.polarsleep.PolarSleepPackage
import com.beltetro.scale.ScaleBlePackage
import com.beltetro.smartsensor.AmbitSmartSensorPackage
import com.beltetro.usb.AmbitUsbPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  /**
   * Created on first access rather than with the application, so the package list is assembled
   * once and reused for the host's lifetime.
   */
  override val reactHost: ReactHost by lazy {
    // Autolinked packages plus the app's own native packages.
    val packages =
        PackageList(this).packages.apply {
          add(AmbitUsbPackage())
          add(AmbitBlePackage())
          add(GarminPackage())
          add(AmbitSmartSensorPackage())
          add(HrStrapPackage())
          add(PolarSleepPackage())
          add(AmbitCatalogPackage())
          add(BrytonUsbPackage())
          add(MagenePackage())
          add(ScaleBlePackage())
        }
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // SoLoader is initialized before the new-architecture entry point loads its native code, which
    // relies on it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}

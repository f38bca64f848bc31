package com.beltetro

import com.beltetro.stubs.RecordingReactContext
import com.beltetro.stubs.plugUsbDevice
import com.beltetro.usb.AmbitUsbModule
import com.beltetro.usb.AmbitUsbPackage
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(UnstableReactNativeAPI::class)
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun reactHostGetsCorePackageAndTheTenAppPackages() {
    val delegate = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate")
      .apply { isAccessible = true }.get(app.reactHost) as DefaultReactHostDelegate
    val packages = delegate.reactPackages
    assertTrue(packages[0] is MainReactPackage)
    assertEquals(listOf("AmbitUsbPackage", "AmbitBlePackage", "GarminPackage", "AmbitSmartSensorPackage", "HrStrapPackage",
      "PolarSleepPackage", "AmbitCatalogPackage", "BrytonUsbPackage", "MagenePackage", "ScaleBlePackage"),
      packages.drop(1).map { it.javaClass.simpleName })
    val context = RecordingReactContext(app)
    val names = packages.drop(1).flatMap { p -> p.createNativeModules(context).map { it.name } }
    assertEquals(listOf("AmbitUsb", "GarminBle", "GarminMtp"), names)
  }

  private fun attachSuunto(productId: Int): RecordingReactContext {
    plugUsbDevice(app, 0x1493, productId, "Suunto")
    val context = RecordingReactContext(app)
    AmbitUsbPackage().createNativeModules(context)
    // What MainActivity.onNewIntent does on USB_DEVICE_ATTACHED.
    AmbitUsbModule.notifyUsbAttached()
    return context
  }

  @Test
  fun usbAttachNamesTheSuuntoModel() {
    val events = attachSuunto(0x001C).events
    assertEquals(1, events.size)
    assertEquals("Suunto Ambit 3 Sport", (events[0].second as ReadableMap).getString("name"))
  }

  @Test
  fun usbAttachOfAnUnlistedProductHasNoName() {
    val event = attachSuunto(0x0F00).events.single().second as ReadableMap
    assertNull(event.getString("name"))
  }
}

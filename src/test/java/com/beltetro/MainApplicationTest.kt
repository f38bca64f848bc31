/*
 * Checks the application wiring from outside. MainActivity's host must get the core package and
 * then the app's packages in a fixed order, and only three native modules may come out of them. A
 * USB attach routed by the manifest must reach the USB module, which records one event naming the
 * model, or null. attachSuunto keeps the order the attach tests need: activity set up, module
 * created on a recording context, device plugged, then the attach intent.
 */
package com.beltetro

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import com.beltetro.stubs.RecordingReactContext
import com.beltetro.stubs.plugUsbDevice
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@OptIn(UnstableReactNativeAPI::class)
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun mainActivityOpensOnAHostWithCorePackageAndTheTenAppPackages() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("Sommet", activity.reactActivityDelegate.mainComponentName)
    // Reflection reads the private delegate to see the exact package list the host was built with.
    val delegate = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate")
      .apply { isAccessible = true }.get(activity.reactActivityDelegate.reactHost) as DefaultReactHostDelegate
    val packages = delegate.reactPackages
    assertTrue(packages[0] is MainReactPackage)
    // Names are compared as a list, so the order of the app's packages is tested too.
    assertEquals(listOf("AmbitUsbPackage", "AmbitBlePackage", "GarminPackage", "AmbitSmartSensorPackage", "HrStrapPackage",
      "PolarSleepPackage", "AmbitCatalogPackage", "BrytonUsbPackage", "MagenePackage", "ScaleBlePackage"),
      packages.drop(1).map { it.javaClass.simpleName })
    val context = RecordingReactContext(app)
    // flatMap keeps package order, and packages that create no module add nothing to the list.
    val names = packages.drop(1).flatMap { p -> p.createNativeModules(context).map { it.name } }
    assertEquals(listOf("AmbitUsb", "GarminBle", "GarminMtp"), names)
  }

  private fun attachSuunto(productId: Int): RecordingReactContext {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // React Native's part: the module its host creates for the JS side.
    val context = RecordingReactContext(app)
    // The returned list is not kept: the test reads what the module sends from the context's
    // events.
    AmbitUsbPackage().createNativeModules(context)
    // The vendor id is fixed; the caller chooses the product id.
    plugUsbDevice(app, 0x1493, productId, "Suunto")
    // Android hands the attach to the open singleTask activity.
    activity.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    return context
  }

  @Test
  fun usbAttachNamesTheSuuntoModel() {
    // The manifest routes the attach of a Suunto watch to MainActivity.
    val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName)
    // single() fails if no activity takes the attach, or if more than one does.
    val routed = app.packageManager.queryIntentActivities(attach, PackageManager.GET_META_DATA).single().activityInfo
    assertEquals(MainActivity::class.java.name, routed.name)
    // The activity's meta-data under the attach action holds the resource id of its device-filter
    // XML.
    val filter = app.resources.getXml(routed.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    // Advances to the first usb-device tag, or to the end of the document if there is none.
    while (filter.next() != XmlPullParser.END_DOCUMENT && filter.name != "usb-device") continue
    // The default of 0 makes a missing attribute fail the comparison.
    assertEquals(0x1493, filter.getAttributeIntValue(null, "vendor-id", 0))
    val events = attachSuunto(0x001C).events
    assertEquals(1, events.size)
    assertEquals("Suunto Ambit 3 Sport", (events[0].second as ReadableMap).getString("name"))
  }

  @Test
  fun usbAttachOfAnUnlistedProductHasNoName() {
    // single() also checks that exactly one event was sent; product 0x0F00 has no model name, so
    // name is null.
    val event = attachSuunto(0x0F00).events.single().second as ReadableMap
    assertNull(event.getString("name"))
  }
}

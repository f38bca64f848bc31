// Stand-in for a watch plugged in by USB: a UsbDevice in Robolectric's UsbManager (it has no
// shadow of its own, so its fields are set directly).
package com.beltetro.stubs

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.setField

/** Plugs a device of that vendor and product, with or without the app's USB permission. */
fun plugUsbDevice(context: Context, vendorId: Int, productId: Int, productName: String, permission: Boolean = true): UsbDevice {
  val device = Shadow.newInstanceOf(UsbDevice::class.java)
  // Only these fields are set, while a real device also lists its interfaces and configurations.
  setField(device, "mName", "/dev/bus/usb/001/%03d".format(productId and 0xFF))
  setField(device, "mVendorId", vendorId)
  setField(device, "mProductId", productId)
  setField(device, "mProductName", productName)
  shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permission)
  return device
}

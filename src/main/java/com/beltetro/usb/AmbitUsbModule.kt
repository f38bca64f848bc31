package com.beltetro.usb

import android.content.Context
import android.hardware.usb.UsbManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

private const val SUUNTO_VID = 0x1493
private const val ACTION_USB_PERMISSION = "com.beltetro.USB_PERMISSION"
/**
 * Request codes must stay distinct so activity results can be told apart.
 */
private const val SAVE_FILE_AS_REQUEST_CODE = 4243
private const val PICK_GPX_REQUEST_CODE = 4242
private const val PICK_SML_FOLDER_REQUEST_CODE = 4299

/**
 * Keyed by USB product ID under SUUNTO_VID; unlisted IDs give null.
 */
internal val SUUNTO_PID_NAMES = mapOf(
    0x0010 to "Suunto Ambit",
    0x0019 to "Suunto Ambit 2",
    0x001A to "Suunto Ambit 2 S",
    0x001B to "Suunto Ambit 3 Peak",
    0x001C to "Suunto Ambit 3 Sport",
    0x001D to "Suunto Ambit 2 R",
    0x001E to "Suunto Ambit 3 Run",
    0x002A to "Suunto Kailash",
    0x002B to "Suunto Traverse",
    0x002C to "Suunto Ambit 3 Vertical",
    0x002D to "Suunto Traverse Alpha",
)

/**
 * The Suunto USB side as JS sees it ("AmbitUsb"). A plugged Suunto watch reaches MainActivity,
 * which tells the module the React host created through notifyUsbAttached().
 */
class AmbitUsbModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // The host creates one module per React context; the newest is the one JS listens to.
    live = this
  }

  override fun getName(): String = "AmbitUsb"

  override fun invalidate() {
    if (live === this) live = null
  }

  /** Sends "usbAttached" with the watch's product id and model (null for an unlisted id). */
  private fun emitAttached() {
    val usb = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
    // Other USB devices may be plugged too; only a Suunto one is announced.
    val device = usb.deviceList.values.firstOrNull { it.vendorId == SUUNTO_VID } ?: return
    reactContext.emitDeviceEvent("usbAttached", Arguments.createMap().apply {
      putInt("productId", device.productId)
      putString("name", SUUNTO_PID_NAMES[device.productId])
    })
  }

  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  companion object {
    @Volatile private var live: AmbitUsbModule? = null

    /** Without a live module (React not started yet) the attach is not announced. */
    fun notifyUsbAttached() {
      live?.emitAttached()
    }
  }
}

/*
 * Hosts the React Native UI for the component registered as "Sommet" and, when a USB-attach intent
 * reaches the already running activity, notifies the USB module.
 */
package com.beltetro

import android.content.Intent
import android.hardware.usb.UsbManager
import com.beltetro.usb.AmbitUsbModule
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "Sommet"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  // Forward USB-attach activity intents to the USB module.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent() calls return this one instead of the intent
    // that launched the activity.
    setIntent(intent)
    if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
      AmbitUsbModule.notifyUsbAttached()
    }
  }
}

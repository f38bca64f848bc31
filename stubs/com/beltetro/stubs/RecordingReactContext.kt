// Stand-in for the React context that React Native's runtime gives native modules: the JS side is
// not here, so the events a module sends to it are recorded.
package com.beltetro.stubs

import android.content.Context
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import java.lang.reflect.Proxy

class RecordingReactContext(base: Context) : ReactApplicationContext(base) {
  /** (event name, data) in the order the modules emitted them. */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * Calls to emit are recorded, not sent to JS as React Native's emitter does, and every call
   * returns null.
   */
  private val emitter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RCTDeviceEventEmitter::class.java)) { _, m, args ->
    if (m.name == "emit") synchronized(events) { events += args[0] as String to args[1] }
    null
  } as RCTDeviceEventEmitter

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    if (jsInterface == RCTDeviceEventEmitter::class.java) emitter as T else unsupported()

  private fun unsupported(): Nothing = throw UnsupportedOperationException("no React Native runtime here")
  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean = false
  override fun getNativeModules(): Collection<NativeModule> = emptyList()
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? = null
  override fun getNativeModule(moduleName: String): NativeModule? = null
  override fun getCatalystInstance(): CatalystInstance = unsupported()
  override fun hasActiveCatalystInstance(): Boolean = false
  /**
   * Fixed at true, though no React instance stands behind this context.
   */
  override fun hasActiveReactInstance(): Boolean = true
  override fun hasCatalystInstance(): Boolean = false
  override fun hasReactInstance(): Boolean = true
  override fun destroy() {}
  override fun handleException(e: Exception): Unit = throw e
  override fun isBridgeless(): Boolean = true
  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null
  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null
  override fun getFabricUIManager(): UIManager? = null
  override fun getSourceURL(): String? = null
  override fun registerSegment(segmentId: Int, path: String, callback: com.facebook.react.bridge.Callback) = unsupported()
}

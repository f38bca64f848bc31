// Stand-in for the promise React Native hands a @ReactMethod for the JS side: it records how the
// call settled, and runs Android's loopers and clock on while the module works.
package com.beltetro.stubs

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class RecordingPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  /**
   * Keeps the value for the test instead of handing it to the JS side, as React Native's promise
   * does.
   */
  override fun resolve(value: Any?) { this.value = value; done.countDown() }

  /**
   * Keeps only the code and message; the userInfo and the throwable's stack, which React Native
   * passes on to JS, are dropped.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code ?: "E_UNSPECIFIED"
    this.message = message ?: throwable?.message
    done.countDown()
  }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("React Native's own deprecation")
  override fun reject(message: String) = reject(null, message, null, null)

  val settled: Boolean get() = done.count == 0L

  /** The maps of a resolved array (a listing) as JS gets them; none when the call did not resolve one. */
  val rows: List<Map<String, Any?>>
    get() = (value as? ReadableArray)?.let { a -> (0 until a.size()).map { a.getMap(it)!!.toHashMap() } } ?: emptyList()

  /**
   * Runs the main looper, and moves the device's clock on in 50 ms steps whenever every looper is
   * idle (so timeouts fire only once the module has nothing left to do), until the call settles
   * or maxMs of device time have passed.
   */
  fun await(maxMs: Long = 120_000): RecordingPromise {
    var waited = 0L
    while (!settled && waited < maxMs) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done.await(5, TimeUnit.MILLISECONDS)) break
      if (ShadowLooper.getAllLoopers().all { shadowOf(it).isIdle }) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); waited += 50
      }
    }
    return this
  }
}

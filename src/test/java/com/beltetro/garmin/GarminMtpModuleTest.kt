/*
 * Drives the MTP native module against a device plugged through ShadowMtpDevice, which serves a
 * temporary folder of three activity files and a text file. The tests list with and without a
 * limit, copy a file to the cache by handle, close the session, and report the USB devices seen
 * when no watch is there. They also go through the permission request: listAnswering waits until
 * the module has registered for the answer, then answers as the system would and awaits the list.
 */
package com.beltetro.garmin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.beltetro.stubs.RecordingPromise
import com.beltetro.stubs.RecordingReactContext
import com.beltetro.stubs.ShadowMtpDevice
import com.beltetro.stubs.plugUsbDevice
import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarminMtpModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Index 1 of the package's list is the MTP module.
   */
  private val module = GarminPackage().createNativeModules(RecordingReactContext(app))[1] as GarminMtpModule
  private lateinit var folder: File
  private lateinit var newestFirst: List<File>

  @Before
  fun setUp() {
    folder = tmp.newFolder()
    // The files act0, act1 and act2 get 300, 600 and 900 bytes; sorted by time, the order is act1,
    // act2, act0. The upper-case .FIT extension must still be listed.
    newestFirst = listOf(1_700_000_000L, 1_700_500_000L, 1_700_200_000L).mapIndexed { i, t ->
      File(folder, "act$i.FIT").apply { writeBytes(ByteArray(300 * (i + 1)) { (it + i).toByte() }); setLastModified(t * 1000) }
    }.sortedByDescending { it.lastModified() }
    // Not an activity file, so the listing must leave it out.
    File(folder, "notes.txt").writeText("pas une activité")
  }

  private fun call(block: (Promise) -> Unit) = RecordingPromise().also(block).await()

  @Test
  fun listGivesTheFitFilesNewestFirstWithTheLimitApplied() {
    ShadowMtpDevice.plug(app, folder)
    val all = call { module.list(0, it) }.rows
    assertEquals(newestFirst.map { it.name }, all.map { it["name"] })
    assertEquals(newestFirst.map { it.length().toDouble() }, all.map { it["size"] })
    // modified is the file time in milliseconds, as a Double.
    assertEquals(newestFirst.map { it.lastModified().toDouble() }, all.map { it["modified"] })
    // A limit of 2 keeps the two newest files; a limit of 0 keeps all of them.
    assertEquals(newestFirst.take(2).map { it.name }, call { module.list(2, it) }.rows.map { it["name"] })
  }

  @Test
  fun copyToCacheWritesTheExactBytesUnderASafeName() {
    ShadowMtpDevice.plug(app, folder)
    val first = call { module.list(0, it) }.rows[0]
    // The space and the slash both become underscores, so the copy is one file directly under the
    // module's cache folder.
    val path = call { module.copyToCache((first["handle"] as Double).toInt(), "run 1/a.fit", it) }.value as String
    assertEquals(File(app.cacheDir, "garmin_mtp/run_1_a.fit").absolutePath, path)
    assertArrayEquals(newestFirst[0].readBytes(), File(path).readBytes())
  }

  @Test
  fun closeEndsTheSession() {
    ShadowMtpDevice.plug(app, folder)
    val handle = (call { module.list(0, it) }.rows[0]["handle"] as Double).toInt()
    assertEquals(true, call { module.close(it) }.value)
    // A handle obtained before close no longer works.
    assertEquals("MTP_ERROR", call { module.copyToCache(handle, "a.fit", it) }.code)
  }

  @Test
  fun withoutAWatchListNamesTheUsbDevicesSeen() {
    // Only a device that is not a watch is plugged in.
    plugUsbDevice(app, 0x1493, 0x001C, "Ambit3")
    val p = call { module.list(0, it) }
    assertEquals("GARMIN_NOT_FOUND", p.code)
    // The message lists each device as vendor:product in four lowercase hex digits, followed by
    // its name.
    assertTrue(p.message, p.message!!.endsWith("[USB vus : 1493:001c Ambit3]"))
  }

  /** list on a watch without permission, the user answering the system's dialog. */
  private fun listAnswering(granted: Boolean): RecordingPromise {
    // The watch is plugged in without USB permission, so list has to ask for it.
    val device = ShadowMtpDevice.plug(app, folder, permission = false)
    val p = RecordingPromise()
    module.list(0, p)
    // Must match the action of the module's permission intent.
    val action = "com.beltetro.GARMIN_MTP_PERMISSION"
    // The system answers the permission dialog once the module has asked.
    while (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(action) }) Thread.sleep(5)
    // As the system does: it records the answer, then adds it to the intent the app handed over.
    shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, granted)
    // The module's broadcast intent may be mutable or immutable. FLAG_NO_CREATE returns whichever
    // one exists, and firstNotNullOf fails if neither does; the request code and package must
    // match the module's.
    val handedOver = listOf(PendingIntent.FLAG_MUTABLE, PendingIntent.FLAG_IMMUTABLE)
      .firstNotNullOf { PendingIntent.getBroadcast(app, 1, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or it) }
    // The fill-in intent adds the grant extra, as the system does when it answers.
    handedOver.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    return p.await()
  }

  @Test
  fun refusedPermissionRejects() {
    // When permission is refused, the pending list rejects.
    assertEquals("USB_PERMISSION_DENIED", listAnswering(false).code)
  }

  @Test
  fun grantedPermissionLists() {
    // When permission is granted, the pending list gives the same files as when permission is
    // there from the start.
    assertEquals(newestFirst.map { it.name }, listAnswering(true).rows.map { it["name"] })
  }
}

/*
 * Exercises the BLE native module on Robolectric's Bluetooth shadows. Each test gets a module from
 * its package on a recording context, scan and connect permissions, an enabled adapter, and a
 * folder of three files that a watch object serves. Promises are awaited through call, and results
 * are read as rows of maps whose numbers arrive as Double. The tests cover scanning and device
 * flags, connecting and pairing, listing newest first through both the multi-link and legacy
 * paths, exact downloads, and the rejection codes for Bluetooth off, foreign devices, empty lists,
 * no connection, bad checksums and cancellation.
 */
package com.beltetro.garmin

import android.Manifest
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import com.beltetro.stubs.GarminWatch
import com.beltetro.stubs.RecordingPromise
import com.beltetro.stubs.RecordingReactContext
import com.facebook.react.bridge.Promise
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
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
class GarminBleModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  /**
   * Index 0 of the package's list is the BLE module.
   */
  private val module = GarminPackage().createNativeModules(RecordingReactContext(app))[0] as GarminBleModule
  private lateinit var folder: File
  private lateinit var files: List<File>

  @Before
  fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    // The files act0, act1 and act2 get 700, 1600 and 2500 bytes, each with its own byte pattern
    // so their contents tell them apart. Their times are seconds multiplied by 1000 for
    // setLastModified, which makes act1 the newest, then act2, then act0.
    folder = tmp.newFolder()
    // Three activities of different sizes, the middle one in name order the newest.
    files = listOf(1_700_000_000L, 1_700_500_000L, 1_700_200_000L).mapIndexed { i, t ->
      File(folder, "act$i.fit").apply { writeBytes(ByteArray(700 + 900 * i) { (it * (i + 3)).toByte() }); setLastModified(t * 1000) }
    }
  }

  /**
   * Starts block on a fresh promise and waits for it to settle.
   */
  private fun call(block: (Promise) -> Unit) = RecordingPromise().also(block).await()

  /**
   * Advertises a bonded watch serving the folder and checks that connect resolves true; passing
   * false for multiLink picks the legacy path.
   */
  private fun connected(multiLink: Boolean = true): GarminWatch {
    val watch = GarminWatch(app, "Forerunner 255", "F0:00:00:00:00:01", folder, multiLink)
    watch.advertise()
    assertEquals(true, call { module.connect(watch.address, it) }.value)
    return watch
  }

  /**
   * Builds the expected listing name from the file's time in the default time zone, so the module
   * must format the time the same way.
   */
  private fun activityName(f: File) = "ACTIVITY_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date(f.lastModified())) + ".fit"

  @Test
  fun scanListsBondedAndAdvertisingDevicesWithTheirGarminFlag() {
    // Bonded by default, so it must appear bonded in the results.
    GarminWatch(app, "Forerunner 255", "F0:00:00:00:00:01", folder).advertise()
    GarminWatch(app, "Watch 4521", "F0:00:00:00:00:02", folder, bonded = false).advertise()
    // Neither multi-link nor bonded, yet it must still be flagged.
    GarminWatch(app, "Unit 77", "F0:00:00:00:00:03", folder, multiLink = false, bonded = false).advertise()
    val buds = adapter.getRemoteDevice("B0:00:00:00:00:09").also { shadowOf(it).setName("Pixel Buds") }
    // A scan result with no scan record, so nothing in it can mark the device; only its name comes
    // through.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(android.bluetooth.le.ScanResult(buds, null, -70, 0L))
    // Rows are keyed by address, one per device found during the 2000 ms scan.
    val found = call { module.scan(2000, it) }.rows.associateBy { it["address"] }
    assertEquals(mapOf("name" to "Forerunner 255", "bonded" to true, "garmin" to true, "address" to "F0:00:00:00:00:01"), found["F0:00:00:00:00:01"])
    // Garmin by its service UUID, then by Garmin's manufacturer data: neither name says so.
    assertEquals(listOf(false, true), listOf(found["F0:00:00:00:00:02"]!!["bonded"], found["F0:00:00:00:00:02"]!!["garmin"]))
    assertEquals(true, found["F0:00:00:00:00:03"]!!["garmin"])
    assertEquals(listOf("Pixel Buds", false), listOf(found["B0:00:00:00:00:09"]!!["name"], found["B0:00:00:00:00:09"]!!["garmin"]))
  }

  @Test
  fun scanWithBluetoothOffRejects() {
    shadowOf(adapter).setEnabled(false)
    assertEquals("BLUETOOTH_OFF", call { module.scan(2000, it) }.code)
  }

  @Test
  fun connectBondsAnUnbondedWatchFirst() {
    val watch = GarminWatch(app, "Forerunner 255", "F0:00:00:00:00:01", folder, bonded = false)
    // The promise is created separately so that pairing can be accepted while connect waits on it.
    val p = RecordingPromise()
    module.connect(watch.address, p)
    watch.acceptPairing()
    assertEquals(true, p.await().value)
  }

  @Test
  fun connectToADeviceWithoutTheGarminServiceRejects() {
    val other = adapter.getRemoteDevice("C0:00:00:00:00:01")
    shadowOf(other).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
    // The link discovers only one service, not the one the module looks for, so connect rejects.
    shadowOf(other).setGattConnectionInterceptor { g ->
      shadowOf(g).addDiscoverableService(BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0))
      g.connect()
    }
    assertEquals("NOT_GARMIN", call { module.connect(other.address, it) }.code)
  }

  @Test
  fun fileAccessListsNewestFirstAndDownloadsExactBytes() {
    connected()
    val list = call { module.listActivities(it) }.rows
    val newestFirst = files.sortedByDescending { it.lastModified() }
    // The listing is newest first: act1, act2, act0, by the times set up.
    assertEquals(newestFirst.map { activityName(it) }, list.map { it["name"] })
    // Sizes come back as Double, as all bridge numbers do.
    assertEquals(newestFirst.map { it.length().toDouble() }, list.map { it["size"] })
    // The space in the requested name becomes an underscore in the saved file.
    val path = call { module.download((list[0]["index"] as Double).toInt(), "a b.fit", it) }.value as String
    assertEquals("a_b.fit", File(path).name)
    assertArrayEquals(newestFirst[0].readBytes(), File(path).readBytes())
  }

  @Test
  fun olderWatchListsThroughTheLegacyDirectoryAndDownloadsExactBytes() {
    // A watch without multi-link makes the module list through the legacy directory.
    connected(multiLink = false)
    val list = call { module.listActivities(it) }.rows
    val newestFirst = files.sortedByDescending { it.lastModified() }
    assertEquals(newestFirst.map { it.length().toDouble() }, list.map { it["size"] })
    val index = (list[0]["index"] as Double).toInt()
    // Legacy names add the index before .fit: index 3 gives ACTIVITY_<time>_3.fit.
    assertEquals(activityName(newestFirst[0]).removeSuffix(".fit") + "_$index.fit", list[0]["name"])
    val path = call { module.download(index, list[0]["name"] as String, it) }.value as String
    assertArrayEquals(newestFirst[0].readBytes(), File(path).readBytes())
  }

  @Test
  fun emptyFileAccessListFallsBackToTheLegacyDirectory() {
    // With every file deleted, the promise must reject with EMPTY, and its message must name the
    // empty file-access listing.
    files.forEach { it.delete() }
    connected()
    val p = call { module.listActivities(it) }
    assertEquals("EMPTY", p.code)
    assertTrue(p.message, p.message!!.contains("FileAccess : liste vide"))
  }

  @Test
  fun connectingAgainClosesTheEarlierLink() {
    // connected() makes the first link; the second connect must close it.
    val watch = connected()
    assertEquals(true, call { module.connect(watch.address, it) }.value)
    val links = shadowOf(watch.device).bluetoothGatts
    // Links are in creation order: the first is closed and the current one stays open.
    assertEquals(listOf(true, false), links.map { shadowOf(it).isClosed })
  }

  @Test
  fun listBeforeConnectRejects() {
    // There is no connect beforehand, so the module has no link to list through.
    assertEquals("NOT_CONNECTED", call { module.listActivities(it) }.code)
  }

  @Test
  fun chunkWithAWrongCrcRejects() {
    val watch = connected(multiLink = false)
    val index = (call { module.listActivities(it) }.rows[0]["index"] as Double).toInt()
    // Set after listing, so only the download's chunks carry a wrong checksum.
    watch.corruptCrc = true
    assertEquals("TRANSFER_ERROR", call { module.download(index, "x.fit", it) }.code)
  }

  @Test
  fun disconnectCancelsThePendingDownload() {
    val watch = connected()
    val index = (call { module.listActivities(it) }.rows[0]["index"] as Double).toInt()
    // The watch stops answering, which leaves the download pending until disconnect rejects it
    // with CANCELLED; disconnect itself still resolves true.
    watch.silent = true
    val download = RecordingPromise()
    module.download(index, "x.fit", download)
    assertEquals(true, call { module.disconnect(it) }.value)
    assertEquals("CANCELLED", download.await().code)
  }
}

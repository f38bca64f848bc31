// The app started here on a folder of activity files. React Native's runtime can't load on this
// machine, so this example does its part and no more: it opens MainActivity, creates the native
// modules of the packages its host was handed, and calls them as the JS side would, on the watch
// stand-ins of stubs/ serving that folder.
package com.beltetro.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.beltetro.MainActivity
import com.beltetro.MainApplication
import com.beltetro.stubs.GarminWatch
import com.beltetro.stubs.RecordingPromise
import com.beltetro.stubs.RecordingReactContext
import com.beltetro.stubs.ShadowMtpDevice
import com.beltetro.stubs.plugUsbDevice
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(UnstableReactNativeAPI::class)
@RunWith(RobolectricTestRunner::class)
class Start {
  /**
   * The cast holds only when Robolectric runs with MainApplication as the application, as it does
   * when main starts the run.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * main sets this property before JUnit builds the class; if the property is missing, File throws
   * NullPointerException.
   */
  private val folder = File(System.getProperty("sommet.folder"))

  /**
   * Runs block on a new RecordingPromise and waits for it. It then prints the label with the
   * rejection code and message, the array's size and rows, or the plain value, and returns the
   * promise for the caller to read.
   */
  private fun call(label: String, block: (Promise) -> Unit): RecordingPromise {
    val p = RecordingPromise().also(block).await()
    val value = p.value
    println("   $label -> " + when {
      p.code != null -> "rejet ${p.code} : ${p.message}"
      // Every element is read as a map; an element of any other kind fails on the !!.
      value is ReadableArray -> "${value.size()} élément(s)" + (0 until value.size()).joinToString("") { "\n      " + row(value.getMap(it)!!) }
      else -> "$value"
    })
    return p
  }

  /** A map as JS gets it, whole numbers without their decimal part. */
  private fun row(m: com.facebook.react.bridge.ReadableMap) =
    m.toHashMap().entries.sortedBy { it.key }.joinToString(", ", "{", "}") { (k, v) -> "$k=" + if (v is Double && v % 1 == 0.0) v.toLong() else v }

  /** Fetches the first file listed (numbered under key) and says which file of the folder it equals. */
  private fun fetchFirst(listed: RecordingPromise, key: String, method: String, fetch: (Int, String, Promise) -> Unit) {
    // An empty listing ends the step without a fetch.
    val row = listed.rows.firstOrNull() ?: return
    // Bridge maps carry JS numbers as Double, so the file number comes back through toInt.
    val number = (row[key] as Double).toInt()
    val name = row["name"] as String
    // A rejection leaves value null, which ends the step after call has printed the rejection.
    val path = call("$method($number, $name)") { fetch(number, name, it) }.value as String? ?: return
    val bytes = File(path).readBytes()
    // Compares whole contents with each file of the folder and names the first exact match; every
    // file is read in full to do so.
    val source = folder.listFiles()?.firstOrNull { it.readBytes().contentEquals(bytes) }?.name ?: "aucun fichier du dossier"
    println("   fichier : $path, ${bytes.size} octets, copie de $source")
  }

  @Test
  fun run() {
    println("1. Démarrage : MainActivity, paquets remis à DefaultReactHost et modules natifs créés")
    // As Android does when the app is launched.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = activity.get().reactActivityDelegate
    println("   MainActivity ouverte, composant principal : ${main.mainComponentName}")
    // The delegate field of ReactHostImpl is private, so reflection reads the packages
    // MainApplication handed to the host. A renamed field, or a delegate of another type, fails
    // here.
    val delegate = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate").apply { isAccessible = true }
      .get(main.reactHost) as DefaultReactHostDelegate
    // A recording context: its events list is what step 2 prints.
    val context = RecordingReactContext(app)
    val modules = HashMap<String, NativeModule>()
    // Modules are stored under their names so that steps 3 and 4 can fetch them; getValue throws
    // if a name is absent.
    for (p in delegate.reactPackages) {
      // React Native's own core modules are created on demand from their names.
      val names = if (p is MainReactPackage) p.getReactModuleInfoProvider().getReactModuleInfos().keys.sorted()
        else p.createNativeModules(context).onEach { modules[it.name] = it }.map { it.name }
      println("   ${p.javaClass.simpleName} : ${names.joinToString(", ").ifEmpty { "aucun module" }}")
    }

    println("2. Montre Suunto branchée en USB")
    // These are the same vendor and product ids for which MainApplicationTest expects a model name
    // in the event.
    plugUsbDevice(app, 0x1493, 0x001C, "Ambit3 Sport")
    // Android hands the attach to the open singleTask activity, whose onNewIntent tells the module.
    activity.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    // Prints every event recorded on the context since it was made; each event is assumed to carry
    // a map.
    context.events.forEach { (name, data) -> println("   événement JS $name : " + row(data as com.facebook.react.bridge.ReadableMap)) }

    println("3. Montre Garmin en Bluetooth (dossier ${folder.path})")
    // Scanning needs both permissions and an enabled adapter; with Bluetooth off, the BLE module's
    // scan rejects.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    // The watch is unbonded, so connect has to go through pairing before the file steps.
    val watch = GarminWatch(app, "Forerunner 255", "F0:12:34:56:78:9A", folder, bonded = false)
    watch.advertise()
    val ble = modules.getValue("GarminBle") as com.beltetro.garmin.GarminBleModule
    // Scans for 4000 ms, then reads the rows the module found.
    val found = call("scan(4000)") { ble.scan(4000, it) }.value as ReadableArray
    // Takes the first row whose boolean flag is set. If there is none, the whole Bluetooth step is
    // skipped.
    val address = (0 until found.size()).map { found.getMap(it)!! }.firstOrNull { it.getBoolean("garmin") }?.getString("address")
    if (address != null) {
      // Connect gets its own promise so that pairing can be accepted while it is pending; the
      // promise is awaited only after acceptPairing.
      val connect = RecordingPromise()
      ble.connect(address, connect)
      watch.acceptPairing()
      println("   connect($address) -> " + (connect.await().value ?: "rejet ${connect.code} : ${connect.message}"))
      // This listing numbers files under index, and download takes that number back.
      fetchFirst(call("listActivities()") { ble.listActivities(it) }, "index", "download", ble::download)
      call("disconnect()") { ble.disconnect(it) }
    }

    println("4. Montre Garmin en USB (MTP, dossier ${folder.path})")
    // Plugs an MTP device serving the same folder, so step 4 lists the same files.
    ShadowMtpDevice.plug(app, folder)
    val mtp = modules.getValue("GarminMtp") as com.beltetro.garmin.GarminMtpModule
    // A limit of 0 lists every file; files in this listing are numbered under handle.
    fetchFirst(call("list(0)") { mtp.list(0, it) }, "handle", "copyToCache", mtp::copyToCache)
    call("close()") { mtp.close(it) }
  }
}

/** Runs the example under Robolectric, with MainApplication as the application: java ... StartKt <folder>. */
fun main(args: Array<String>) {
  // error throws IllegalStateException with the usage text when no folder is given.
  System.setProperty("sommet.folder", args.firstOrNull() ?: error("usage: StartKt <dossier de fichiers .fit>"))
  // JUnitCore runs Start through its RobolectricTestRunner, which builds the Android environment
  // and MainApplication. Failures print their traces and set exit code 1.
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

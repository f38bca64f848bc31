package com.beltetro.garmin

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors

// Garmin's USB vendor id (0x091E).
private const val MTP_GARMIN_VID = 2334
private const val ACTION_GARMIN_MTP_PERMISSION = "com.beltetro.GARMIN_MTP_PERMISSION"

/**
 * Reads the Garmin watch as an MTP device through android.mtp.MtpDevice and
 * exposes the .fit files of its GARMIN/Activity folder to JS.
 */
@SuppressLint("MissingPermission")
class GarminMtpModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * A single thread runs every task in order, so mtp is only ever touched by one task at a time.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private var mtp: MtpDevice? = null
  private var pendingPromise: Promise? = null
  private var pendingAction: ((UsbDevice) -> Unit)? = null

  override fun getName(): String = "GarminMtp"

  private fun usbManager(): UsbManager =
    reactContext.getSystemService(Context.USB_SERVICE) as UsbManager

  private fun findGarmin(): UsbDevice? =
    usbManager().deviceList.values.firstOrNull { it.vendorId == MTP_GARMIN_VID }

  /**
   * Runs on the main thread. For list, the action only queues work on the executor, so the MTP
   * calls still stay off the main thread.
   */
  private val permissionReceiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
      // Unregisters itself and clears the pending state before acting, so each permission request
      // is answered at most once.
      if (intent.action != ACTION_GARMIN_MTP_PERMISSION) return
      runCatching { reactContext.unregisterReceiver(this) }
      val promise = pendingPromise
      val action = pendingAction
      pendingPromise = null
      pendingAction = null
      if (promise == null || action == null) return
      val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      // Looks the watch up again because it may have been unplugged while the permission dialog
      // was open.
      val device = findGarmin()
      if (granted && device != null) action(device)
      else promise.reject("USB_PERMISSION_DENIED", "Autorisation USB refusée (ou montre débranchée).")
    }
  }

  /** Find the watch, request USB permission if needed, then run action(device). */
  private fun withGarmin(promise: Promise, action: (UsbDevice) -> Unit) {
    // withGarmin's action can queue another task here. On this single thread that task runs after
    // the current one returns.
    executor.execute {
      // Poll for the watch for up to 15 seconds, checking every 500 ms.
      var device: UsbDevice? = null
      val deadline = System.currentTimeMillis() + 15_000L
      while (System.currentTimeMillis() < deadline) {
        device = findGarmin()
        if (device != null) break
        try { Thread.sleep(500) } catch (_: InterruptedException) {}
      }
      if (device == null) {
        promise.reject("GARMIN_NOT_FOUND",
          "Aucune montre Garmin détectée. Vérifie le câble, que la montre est allumée et déverrouillée puis recharge les activités [USB vus : " +
            describeUsbDevices(reactContext) + "]")
        return@execute
      }
      val um = usbManager()
      if (um.hasPermission(device)) {
        action(device)
        return@execute
      }
      // A call still waiting on an earlier dialog is settled here, since only this call stays pending.
      pendingPromise?.reject("CANCELLED", "Demande d'autorisation USB remplacée par une nouvelle.")
      pendingPromise = promise
      pendingAction = action
      // The system adds EXTRA_PERMISSION_GRANTED to this intent, so it must be mutable (a flag
      // required from API 31). setPackage makes the intent explicit so the broadcast only reaches
      // this app.
      val pi = PendingIntent.getBroadcast(reactContext, 1,
        Intent(ACTION_GARMIN_MTP_PERMISSION).setPackage(reactContext.packageName),
        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)
      val filter = IntentFilter(ACTION_GARMIN_MTP_PERMISSION)
      // RECEIVER_NOT_EXPORTED exists only from API 33. Older versions register without the flag.
      if (Build.VERSION.SDK_INT >= 33) {
        reactContext.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        reactContext.registerReceiver(permissionReceiver, filter)
      }
      um.requestPermission(device, pi)
    }
  }

  private fun openMtp(device: UsbDevice): MtpDevice {
    // Only one session is kept, so any earlier one is closed before a new one is opened.
    runCatching { mtp?.close() }
    mtp = null
    val conn = usbManager().openDevice(device)
      ?: throw Exception("Impossible d'ouvrir la connexion USB avec la montre à ce stade. Recharger les activités à nouveau")
    val m = MtpDevice(device)
    if (!m.open(conn)) {
      // The connection is closed here because no MtpDevice holds it when open fails.
      conn.close()
      throw Exception("La montre ne répond pas en MTP. Déverrouille-la et vérifie qu'elle est en mode USB « transfert de fichiers ». Recharger les activités à nouveau")
    }
    mtp = m
    return m
  }

  /** Handle of a child folder by name, searching one level deep under parent (0 = root). */
  private fun childFolder(d: MtpDevice, storageId: Int, parent: Int, name: String): Int? {
    val handles = d.getObjectHandles(storageId, 0, parent) ?: return null
    for (h in handles) {
      val info = d.getObjectInfo(h) ?: continue
      if (info.format == MtpConstants.FORMAT_ASSOCIATION && info.name?.equals(name, true) == true) return h
    }
    return null
  }

  private fun findActivityFolder(d: MtpDevice): Pair<Int, Int>? {
    for (storageId in d.storageIds ?: return null) {
      val garmin = childFolder(d, storageId, 0, "GARMIN") ?: continue
      val activity = childFolder(d, storageId, garmin, "Activity") ?: continue
      return storageId to activity
    }
    return null
  }

  @ReactMethod
  fun list(limit: Int, promise: Promise) = withGarmin(promise) { device ->
    executor.execute {
      // Retry opening the watch and locating GARMIN/Activity until a 30 s
      // deadline, pausing 1.5 s between attempts.
      var dev: UsbDevice? = device
      var opened: MtpDevice? = null
      var folder: Pair<Int, Int>? = null
      var lastError = "La montre ne répond pas."
      try {
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
          try {
            // Uses a fresh lookup first and falls back to the last device seen.
            dev = findGarmin() ?: dev ?: throw Exception("Montre débranchée.")
            val m = openMtp(dev)
            val f = findActivityFolder(m)
            // The break skips the close below, so this session stays in mtp for copyToCache.
            if (f != null) { opened = m; folder = f; break }
            lastError = "Dossier GARMIN/Activity introuvable : la montre n'a pas fini de démarrer son stockage."
          } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            // Only keep retrying while the watch is still plugged in — if it's
            // genuinely gone, fail right away instead of waiting the deadline out.
            if (findGarmin() == null) break
          }
          // A failed attempt is closed before the next retry.
          try { mtp?.close() } catch (_: Exception) {}
          mtp = null
          Thread.sleep(1500)
        }
        if (opened == null || folder == null) throw Exception(lastError)
        val (storageId, actId) = folder
        val handles = opened.getObjectHandles(storageId, 0, actId) ?: intArrayOf()
        data class Entry(val handle: Int, val name: String, val size: Int, val modified: Long)
        val files = ArrayList<Entry>()
        for (h in handles) {
          val info = opened.getObjectInfo(h) ?: continue
          if (info.format == MtpConstants.FORMAT_ASSOCIATION) continue
          val name = info.name ?: continue
          if (!name.endsWith(".fit", ignoreCase = true)) continue
          files.add(Entry(h, name, info.compressedSize, info.dateModified))
        }
        files.sortByDescending { it.modified }
        val arr = Arguments.createArray()
        // A limit of zero or less returns every file. With limit 5 and 12 files, the 5 most
        // recently modified are returned.
        val max = if (limit <= 0) files.size else limit
        for (e in files.take(max)) {
          val m = Arguments.createMap()
          m.putInt("handle", e.handle)
          m.putString("name", e.name)
          // Sent as doubles because JS numbers are doubles.
          m.putDouble("size", e.size.toDouble())
          m.putDouble("modified", e.modified.toDouble())
          arr.pushMap(m)
        }
        promise.resolve(arr)
      } catch (e: Exception) {
        promise.reject("MTP_ERROR", e.message ?: e.toString(), e)
      }
    }
  }

  @ReactMethod
  fun copyToCache(handle: Int, name: String, promise: Promise) {
    executor.execute {
      try {
        // Needs the session that a successful list left open. After close, or a failed list, this
        // throws.
        val m = mtp ?: throw Exception("Montre non connectée : relance la lecture.")
        val dir = File(reactContext.cacheDir, "garmin_mtp").apply { mkdirs() }
        // Any character outside letters, digits, dot, underscore and hyphen becomes _. For
        // example, "run 1/a.fit" becomes "run_1_a.fit".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(dir, safe)
        // Removes any earlier copy with the same name so the import starts from an empty file.
        if (out.exists()) out.delete()
        // MtpDevice.importFile streams the object straight to the destination
        // path; we then hand the resulting local path back to JS.
        if (!m.importFile(handle, out.absolutePath)) {
          throw Exception("Copie impossible : $name")
        }
        promise.resolve(out.absolutePath)
      } catch (e: Exception) {
        promise.reject("MTP_ERROR", e.message ?: e.toString(), e)
      }
    }
  }

  @ReactMethod
  fun close(promise: Promise) {
    executor.execute {
      runCatching { mtp?.close() }
      mtp = null
      promise.resolve(true)
    }
  }

  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}

/**
 * The USB devices Android sees, as "vendor:product name" in hex, so a GARMIN_NOT_FOUND message
 * shows what is plugged instead (or "aucun").
 */
internal fun describeUsbDevices(context: Context): String {
  val devices = (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
  if (devices.isEmpty()) return "aucun"
  return devices.joinToString(", ") { "%04x:%04x %s".format(it.vendorId, it.productId, it.productName ?: it.deviceName) }
}

/*
 * Scans for, bonds with and connects to a watch over BLE, runs the GFDI handshake and saves
 * downloaded activity files in the app cache. All connection state lives on the handler thread h:
 * React methods post onto it, GATT callbacks repost onto it, and every write goes through a queue
 * that keeps one write in flight at a time. Notifications are routed by a leading handle byte in
 * multi-link mode, COBS-decoded into GFDI frames, checked by length and CRC16, then dispatched by
 * message type. listActivities tries a protobuf FileAccess listing first and falls back to the
 * legacy directory download, and download then follows whichever path that listing chose. Each
 * list or download holds one promise, settled by success, failure, idle timeout or disconnect.
 */
package com.beltetro.garmin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Garmin BLE/GFDI client. Finds the multi-link service (6A4E2810..2814 receive,
 * +0x10 send; fallback: older V1/V0 characteristics), registers GFDI on a logical
 * handle (client id 2), frames GFDI messages (length + CRC16) with COBS
 * (0x00 delimiter), and downloads activities through FileAccess protobuf requests
 * or the legacy directory download (5002 -> file data 5004).
 * BLE operations are serialized on a dedicated handler thread.
 */
class GarminBleModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "GarminBle"

  // ===== connection state (all touched only on h) =====
  private val ht = HandlerThread("garmin-ble").apply { start() }
  /**
   * Every mutable field below is read and written only on this thread. Public methods and GATT
   * callbacks post here, so the fields need no locking.
   */
  internal val h = Handler(ht.looper)
  /**
   * Used only to time the end of a scan, and that callback touches none of the h-owned session
   * fields.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * The current link. Callbacks compare their BluetoothGatt against it with !==, so events from a
   * link that was replaced or closed are dropped.
   */
  private var gatt: BluetoothGatt? = null
  /**
   * Non-null from connect() until finishReady or failConnect settles it. It also marks a handshake
   * in progress, which routes write failures and disconnects to failConnect instead of failOp.
   */
  private var connectPromise: Promise? = null
  /**
   * Handshake watchdog, removed by finishReady or failConnect.
   */
  private var connectTimeout: Runnable? = null
  /**
   * Set only by finishReady. Listing and downloading reject with NOT_CONNECTED until it is true.
   */
  private var ready = false
  /**
   * Makes afterConfiguration run once per session, even if the watch sends its configuration
   * again.
   */
  private var configDone = false
  /**
   * 23 is the default ATT MTU. onMtuChanged may raise it, and sendGfdi sizes its chunks from it.
   */
  private var mtu = 23
  private var sendChar: BluetoothGattCharacteristic? = null
  private var recvChar: BluetoothGattCharacteristic? = null
  // multi-link state
  private var multiLink = false
  /**
   * Logical handle that the watch's REGISTER reply grants to GFDI. Handle 0 is the control channel
   * and is matched first in onNotify, so GFDI data cannot be routed before registration.
   */
  private var gfdiHandle = 0
  /**
   * Counts refused GFDI registrations. Tries 0 and 1 lead to a retry, and the third refusal fails
   * the connect.
   */
  private var registerTries = 0
  /**
   * Reassembles COBS frames that span several notifications. It is reset with the session.
   */
  private val cobs = CobsStream()
  /**
   * Pending GATT writes. pumpWrites sends the head, and onCharacteristicWrite sends the next one
   * once the previous write completes.
   */
  private val writeQueue = ArrayDeque<ByteArray>()
  /**
   * True while one write is in flight.
   */
  private var writing = false
  /**
   * Bond-state receiver, present only while bonding. unregisterBond removes it.
   */
  private var bondReceiver: BroadcastReceiver? = null
  // transfer state
  private class Transfer { var size = -1; var buf = ByteArray(0); var pos = 0; var crc = 0 }
  /**
   * In a Transfer, size stays -1 until the download response gives the file size, and buf is
   * allocated to exactly that size. pos is the next expected offset, and crc is the running CRC16
   * over every byte received so far.
   */
  private var transfer: Transfer? = null
  /**
   * Promise of the single list or download in flight. Null means idle; otherwise the start methods
   * reject with BUSY.
   */
  private var opPromise: Promise? = null
  /**
   * Idle watchdog for the current operation. armIdle replaces it and the finish or fail paths
   * remove it.
   */
  private var idleTimeout: Runnable? = null
  // diagnostics: ring log of protocol steps, appended to every error.
  private val trace = ArrayDeque<String>()
  /**
   * Keeps only the newest 40 protocol steps by dropping the oldest first.
   */
  private fun tr(s: String) { trace.addLast(s); while (trace.size > 40) trace.removeFirst() }
  /**
   * Only the last 14 steps are appended, e.g. "msg | ->5043, <-ack5043/0, ML8216=0".
   */
  private fun withTrace(msg: String): String =
    if (trace.isEmpty()) msg else "$msg | " + trace.toList().takeLast(14).joinToString(", ")
  /**
   * Name requested for the next downloaded file. It is sanitised before use as a cache file name.
   */
  private var transferName = ""
  /**
   * True when a legacy transfer carries the directory, which is parsed into a list, and false for
   * an activity file, which is written to disk.
   */
  private var transferIsDirectory = false

  companion object {
    private const val TAG = "GarminBle"
    /**
     * Matched in the permission callback, so results from other requests are ignored.
     */
    private const val PERMISSION_REQUEST_CODE = 4251
    /**
     * Format template. setupProtocol fills the four hex digits with 0x2810..0x2814 for receive and
     * adds 0x10 for send, e.g. 6A4E2810-... pairs with 6A4E2820-....
     */
    private const val BASE_UUID = "6A4E%04X-667B-11E3-949A-0800200C9A66"
    // fallbacks
    private val V1_SEND = UUID.fromString("6A4E4C80-667B-11E3-949A-0800200C9A66")
    private val V1_RECV = UUID.fromString("6A4ECD28-667B-11E3-949A-0800200C9A66")
    private val V0_SEND = UUID.fromString("DF334C80-E6A7-D082-274D-78FC66F85E16")
    private val V0_RECV = UUID.fromString("4ACBCD28-7425-868E-F447-915C8F00D0CB")
    /**
     * Standard Client Characteristic Configuration descriptor. Writing it turns on notifications
     * or indications.
     */
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Written as a little-endian 8-byte id into every multi-link control message. Control replies
     * carrying any other id are ignored.
     */
    private const val CLIENT_ID = 2L
    /**
     * Offset in seconds between Unix time and the device's timestamps. Incoming dates add it and
     * the outgoing current time subtracts it.
     */
    private const val GARMIN_EPOCH = 631065600L
    private const val CONNECT_TIMEOUT_MS = 60_000L
    /**
     * Default gap allowed between transfer messages before armIdle fails the operation.
     */
    private const val IDLE_TIMEOUT_MS = 25_000L
    private const val BOND_TIMEOUT_MS = 60_000L
    private const val SERVICE_FILE_TRANSFER = 8216  // 0x2018 (ServiceID)
    /**
     * The two system events sent once, after configuration.
     */
    private const val EV_SYNC_READY = 8
    private const val EV_TIME_UPDATED = 16
    /**
     * Generic response type. It is also the base added to the low byte of compact type codes.
     */
    private const val T_RESPONSE = 5000
    private const val T_DOWNLOAD_REQUEST = 5002
    private const val T_FILE_TRANSFER_DATA = 5004
    private const val T_DEVICE_INFORMATION = 5024
    private const val T_SYSTEM_EVENT = 5030
    private const val T_SUPPORTED_FILE_TYPES = 5031
    private const val T_PROTOBUF_REQUEST = 5043
    private const val T_PROTOBUF_RESPONSE = 5044
    private const val T_CONFIGURATION = 5050
    private const val T_CURRENT_TIME_REQUEST = 5052
    private const val T_AUTH_NEGOTIATION = 5101
    /**
     * Case-insensitive match that flags likely watches in scan results. "fr" plus 2–3 digits must
     * stand as a word, so "FR 255" and "fr55" match but "fr2551" does not.
     */
    internal val NAME_RE = Regex("garmin|forerunner|fenix|fénix|v[ií]vo|venu|instinct|epix|enduro|tactix|quatix|descent|approach|marq|edge|lily|\\bfr ?\\d{2,3}\\b", RegexOption.IGNORE_CASE)
  }

  /**
   * API 31 and newer need the dedicated scan and connect permissions. Older versions need fine
   * location to receive BLE scan results.
   */
  private fun perms(): Array<String> =
    if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

  private fun hasPermissions() = perms().all {
    ContextCompat.checkSelfPermission(reactContext, it) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Only one permission request is kept: the action to run once granted and the promise to reject
   * on refusal.
   */
  private var pendingPermission: (() -> Unit)? = null
  private var pendingPermissionPromise: Promise? = null

  /**
   * Runs then at once when every permission is held. Otherwise it asks through the current React
   * activity and runs then only if every returned result is granted.
   */
  private fun withPermissions(promise: Promise, then: () -> Unit) {
    if (hasPermissions()) { then(); return }
    // A PermissionAwareActivity is required, so with no foreground activity the promise is
    // rejected at once.
    val activity = reactContext.currentActivity as? PermissionAwareActivity
    if (activity == null) { promise.reject("NO_ACTIVITY", "Aucune activité active"); return }
    // A call still waiting on an earlier dialog is settled here, since only this call stays pending.
    pendingPermissionPromise?.reject("CANCELLED", "Demande d'autorisation Bluetooth remplacée par une nouvelle.")
    pendingPermission = then
    pendingPermissionPromise = promise
    activity.requestPermissions(perms(), PERMISSION_REQUEST_CODE) { code, _, results ->
      if (code != PERMISSION_REQUEST_CODE) return@requestPermissions false
      // An empty result array counts as a refusal.
      val granted = results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }
      val cb = pendingPermission; val pr = pendingPermissionPromise
      // The pending fields are cleared before the callback runs, so a new request made from inside
      // it is not wiped afterwards.
      pendingPermission = null; pendingPermissionPromise = null
      if (granted) cb?.invoke()
      else pr?.reject("PERMISSION_DENIED", "Autorisation Bluetooth refusée")
      true
    }
  }

  /**
   * Null when the system has no Bluetooth service.
   */
  private fun adapter(): BluetoothAdapter? =
    (reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
  // getName() throws SecurityException without BLUETOOTH_CONNECT (Android 12+); never crash scan for it
  internal fun safeName(d: BluetoothDevice): String? = try { d.name } catch (_: SecurityException) { null }

  // ===== scan =====
  @ReactMethod
  fun scan(timeoutMs: Int, promise: Promise) {
    withPermissions(promise) {
      val adapter = adapter()
      if (adapter == null || !adapter.isEnabled) {
        promise.reject("BLUETOOTH_OFF", "Le Bluetooth est désactivé"); return@withPermissions
      }
      // Maps each address to (name, bonded, name matches NAME_RE). Bonded devices go in first, and
      // LinkedHashMap keeps that insertion order in the result.
      val found = LinkedHashMap<String, Triple<String, Boolean, Boolean>>()
      try {
        // Bonded devices are listed even if they do not advertise during the scan window.
        adapter.bondedDevices?.forEach { d ->
          val name = safeName(d) ?: ""
          found[d.address] = Triple(name, true, NAME_RE.containsMatchIn(name))
        }
      } catch (_: SecurityException) {}
      // With no LE scanner available, the start and stop calls do nothing and only the bonded
      // devices are returned.
      val scanner: BluetoothLeScanner? = adapter.bluetoothLeScanner
      val callback = FoundScanCallback(this, found)
      try {
        // A null filter list means no filtering at scan level. Low-latency mode favours finding
        // devices within the short window.
        scanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
      } catch (e: SecurityException) { promise.reject("PERMISSION_DENIED", e.message); return@withPermissions }
      // The window is clamped, e.g. 500 becomes 2000 ms and 60000 becomes 30000 ms. Scanning then
      // stops and the collected map is returned.
      main.postDelayed({
        // A failed stopScan is ignored so the promise still resolves with what was found.
        try { scanner?.stopScan(callback) } catch (_: SecurityException) {}
        val arr = Arguments.createArray()
        for ((addr, t) in found) {
          arr.pushMap(Arguments.createMap().apply {
            putString("address", addr); putString("name", t.first); putBoolean("bonded", t.second); putBoolean("garmin", t.third)
          })
        }
        promise.resolve(arr)
      }, timeoutMs.coerceIn(2000, 30000).toLong())
    }
  }

  // ===== connect =====
  @ReactMethod
  fun connect(address: String, promise: Promise) {
    withPermissions(promise) {
      // Runs on h so the busy check, the session reset and the GATT callbacks never interleave.
      h.post {
        // Only one connect or transfer runs at a time.
        if (connectPromise != null || opPromise != null) {
          promise.reject("BUSY", "Une opération Bluetooth est déjà en cours"); return@post
        }
        // A new connection starts from a fully cleared session, the earlier link closed.
        closeGatt(); resetSession()
        val adapter = adapter()
        if (adapter == null || !adapter.isEnabled) { promise.reject("BLUETOOTH_OFF", "Le Bluetooth est désactivé"); return@post }
        // getRemoteDevice throws on a malformed address, which is reported as BAD_ADDRESS.
        val device: BluetoothDevice = try { adapter.getRemoteDevice(address) } catch (e: Exception) {
          promise.reject("BAD_ADDRESS", e.message); return@post
        }
        connectPromise = promise
        // Fails the connect if finishReady has not run by then. It is removed on success or
        // failure.
        connectTimeout = Runnable {
          failConnect("TIMEOUT", "La montre ne répond pas en Bluetooth (délai dépassé). Garde-la tout près du téléphone.")
        }.also { h.postDelayed(it, 120_000L) }
        // A bond state that cannot be read counts as not bonded, so bonding is attempted.
        val bonded = try { device.bondState == BluetoothDevice.BOND_BONDED } catch (_: SecurityException) { false }
        if (bonded) openGatt(device) else bondThenOpen(device)
      }
    }
  }

  /**
   * Registers for bond-state broadcasts before calling createBond, so a state change that follows
   * at once is not missed.
   */
  private fun bondThenOpen(dev: BluetoothDevice) {
    val receiver = BondStateReceiver(dev, this)
    bondReceiver = receiver
    ContextCompat.registerReceiver(reactContext, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
    val started = try { dev.createBond() } catch (_: SecurityException) { false }
    // createBond returns false when Android will not start bonding. The receiver is removed before
    // the connect fails.
    if (!started) { unregisterBond(); failConnect("BOND_FAILED", "Android n'a pas pu lancer l'association avec la montre.") }
  }
  /**
   * Can run any number of times: a receiver already removed or never registered is ignored.
   */
  internal fun unregisterBond() { bondReceiver?.let { try { reactContext.unregisterReceiver(it) } catch (_: Exception) {} }; bondReceiver = null }

  /**
   * autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces BLE on
   * dual-mode devices. The returned link becomes the one every callback is checked against.
   */
  internal fun openGatt(dev: BluetoothDevice) {
    gatt = try { dev.connectGatt(reactContext, false, cb, BluetoothDevice.TRANSPORT_LE) }
           catch (e: SecurityException) { failConnect("PERMISSION_DENIED", e.message ?: ""); null }
  }

  /**
   * Returns every session field and pending h timer to its initial state. It settles no promise;
   * its only caller, connect, runs it after checking that none is pending.
   */
  private fun resetSession() {
    ready = false; configDone = false; registerTries = 0; trace.clear(); multiLink = false; gfdiHandle = 0; mtu = 23
    sendChar = null; recvChar = null
    // Clears both the legacy and FileAccess transfer state, including foMode, so a new connection
    // lists again before it downloads.
    cobs.reset(); writeQueue.clear(); writing = false; transfer = null; opPromise = null; fo = Fo.NONE; foMode = false; pipeHandle = -1
    foItems.clear(); foNames.clear(); foBuf = null
    pipeTimer?.let { h.removeCallbacks(it) }; pipeTimer = null
    idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
  }

  /**
   * Cancels the handshake watchdog, closes the link, then rejects the connect promise with the
   * recent trace. With no connect pending it only closes the link.
   */
  internal fun failConnect(code: String, msg: String) {
    connectTimeout?.let { h.removeCallbacks(it) }; connectTimeout = null
    val p = connectPromise; connectPromise = null
    closeGatt(); p?.reject(code, withTrace(msg))
  }

  /**
   * gatt is cleared before disconnect and close, so any later callback from the old object fails
   * the g !== gatt checks. Clearing ready makes transfers reject until a new handshake.
   */
  private fun closeGatt() {
    unregisterBond()
    val g = gatt; gatt = null
    try { g?.disconnect() } catch (_: Exception) {}
    try { g?.close() } catch (_: Exception) {}
    ready = false
  }

  // React Native drops the module when its context goes (as on a reload): the link and the
  // thread go with it.
  override fun invalidate() { h.post { closeGatt() }; ht.quitSafely() }

  /**
   * Rejects any pending list or download and any connect in progress, closes the link, and always
   * resolves true.
   */
  @ReactMethod
  fun disconnect(promise: Promise) {
    h.post {
      val p = opPromise; opPromise = null
      idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
      transfer = null
      p?.reject("CANCELLED", "Opération annulée")
      if (connectPromise != null) failConnect("CANCELLED", "Connexion annulée")
      closeGatt(); promise.resolve(true)
    }
  }

  // ===== GATT callback =====
  private val cb = object : BluetoothGattCallback() {
    // GATT callbacks arrive on a binder thread and are reposted to h. The identity check drops
    // events from a link that was already replaced or closed.
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
      h.post {
        if (g !== gatt) return@post
        when (newState) {
          // Connection leads to service discovery, then an MTU request, then setupProtocol.
          BluetoothProfile.STATE_CONNECTED -> try { g.discoverServices() } catch (e: SecurityException) {}
          BluetoothProfile.STATE_DISCONNECTED -> {
            // A drop during the handshake fails the connect with the status code. Otherwise it
            // fails any pending list or download, and failOp still cleans up when none is pending.
            if (connectPromise != null) failConnect("DISCONNECTED", "La montre a coupé la connexion Bluetooth (code $status)")
            else failOp("DISCONNECTED", "La montre a coupé la connexion Bluetooth")
            closeGatt()
          }
        }
      }
    }
    // Asks for an MTU of 515. If the request cannot be sent, setupProtocol runs at once with the
    // default MTU; otherwise it runs from onMtuChanged.
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { h.post { if (g !== gatt) return@post; val asked = try { g.requestMtu(515) } catch (e: SecurityException) { false }; if (!asked) setupProtocol(g) } }
    // A failed or too-small MTU keeps the previous value, and setupProtocol runs either way.
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { h.post { if (g !== gatt) return@post; if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) this@GarminBleModule.mtu = mtu; setupProtocol(g) } }
    // Descriptor writes matter only during the handshake. On single-channel links nothing is sent
    // here, and the handshake waits for the watch's GFDI messages.
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
      h.post {
        if (g !== gatt || connectPromise == null) return@post
        if (status != BluetoothGatt.GATT_SUCCESS) { failConnect("NOTIFY_FAILED", "Impossible de s'abonner aux notifications de la montre (code $status)"); return@post }
        if (multiLink) enqueueRaw(mlCloseAll())  // close any stale links first; GFDI registration follows on the reset event
      }
    }
    // Each completed write frees the single in-flight slot and sends the next chunk. A failure
    // empties the queue, because the remaining chunks belong to frames that can no longer arrive
    // whole.
    override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
      h.post {
        writing = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
          writeQueue.clear()
          if (connectPromise != null) failConnect("WRITE_FAILED", "Écriture Bluetooth refusée (code $status)")
          else failOp("WRITE_FAILED", "Écriture Bluetooth refusée (code $status)")
          return@post
        }
        pumpWrites()
      }
    }
    // From API 33 the value is passed in directly.
    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
      h.post { onNotify(ch, value) }
    }
    @Deprecated("pre-33 path")
    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
      // Before API 33 the value is copied from the characteristic on the binder thread before
      // posting, because the characteristic object can be overwritten by the next notification.
      val v = ch.value ?: ByteArray(0); h.post { onNotify(ch, v) }
    }
  }

  /**
   * Picks the first pair among 0x2810..0x2814 whose receive and send (+0x10) both exist and sets
   * multi-link. Otherwise it falls back to V1, then V0, without handle bytes. It then enables
   * notify, or indicate when notify is not offered, on the receive characteristic, and
   * onDescriptorWrite continues the handshake.
   */
  private fun setupProtocol(g: BluetoothGatt) {
    // Runs once per session: sendChar is set on the first pass, so a repeated MTU callback does
    // nothing.
    if (sendChar != null) return
    var send: BluetoothGattCharacteristic? = null; var recv: BluetoothGattCharacteristic? = null
    for (i in 0x2810..0x2814) {
      val r = findCharacteristic(g, UUID.fromString(String.format(BASE_UUID, i)))
      val s = findCharacteristic(g, UUID.fromString(String.format(BASE_UUID, i + 0x0010)))
      if (s != null && r != null) { send = s; recv = r; multiLink = true; break }
    }
    if (recv == null) {
      recv = findCharacteristic(g, V1_RECV); send = findCharacteristic(g, V1_SEND)
      // V0 is used when either V1 characteristic is missing.
      if (recv == null || send == null) { recv = findCharacteristic(g, V0_RECV); send = findCharacteristic(g, V0_SEND) }
      multiLink = false
    }
    if (send == null || recv == null) {
      failConnect("NOT_GARMIN", "Cet appareil n'expose pas le service Garmin (est-ce bien une montre Garmin ?)"); return
    }
    sendChar = send; recvChar = recv
    try {
      g.setCharacteristicNotification(recv, true)
      val d = recv.getDescriptor(CCCD)
      if (d == null) { failConnect("NOTIFY_FAILED", "Descripteur de notification introuvable"); return }
      val value = if (recv.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
      // From API 33 writeDescriptor returns a status code; older versions return a boolean.
      val ok = if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS
               else { @Suppress("DEPRECATION") d.value = value; @Suppress("DEPRECATION") g.writeDescriptor(d) }
      if (!ok) failConnect("NOTIFY_FAILED", "Android a refusé l'abonnement aux notifications")
    } catch (e: SecurityException) {
      failConnect("PERMISSION_DENIED", e.message ?: "")
    }
  }

  private fun findCharacteristic(gatt: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? {
    // Returns the first match across all discovered services.
    for (service in gatt.services) service.getCharacteristic(uuid)?.let { return it }
    return null
  }

  // ===== multi-link routing =====
  /** Multi-link control message on handle 0: type, client id, then the tail. */
  private fun mlRequest(type: Int, tail: (ByteBuffer) -> Unit): ByteArray {
    // 13 bytes in all: handle 0, type, the 8-byte client id and 3 tail bytes. buf.array() returns
    // all 13, so a 2-byte tail such as CLOSE_ALL's leaves the last byte zero.
    val buf = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
    buf.put(0.toByte()); buf.put(type.toByte()); buf.putLong(CLIENT_ID)
    tail(buf); return buf.array()
  }
  /**
   * Type 5 with service 0. The watch's later type-6 reset event makes onNotify register GFDI.
   */
  private fun mlCloseAll() = mlRequest(5) { buf -> buf.putShort(0) }
  /** REGISTER request for the GFDI service (1). */
  private fun mlRegisterGfdi() = mlRequest(0) { buf -> buf.putShort(1); buf.put(0) }

  /**
   * Single-channel values go whole into COBS. Multi-link values start with a handle byte: 0 is
   * control, gfdiHandle is GFDI (COBS from offset 1) and pipeHandle is raw file-transfer data.
   * Anything else is dropped.
   */
  private fun onNotify(ch: BluetoothGattCharacteristic, v: ByteArray) {
    if (ch.uuid != recvChar?.uuid || v.isEmpty()) return
    if (!multiLink) { feedCobs(v, 0); return }
    val handle = v[0].toInt() and 0xFF
    if (handle == 0) {
      val buf = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN)
      buf.get()                                  // handle
      // Needs a type byte plus the 8-byte client id; shorter control messages are ignored.
      if (buf.remaining() < 9) return
      val type = buf.get().toInt()
      if (buf.long != CLIENT_ID) return
      when (type) {
        1 -> { // REGISTER reply: service, status, then the granted handle
          val service = buf.short.toInt()
          val flag = buf.get().toInt()
          tr("ML$service=$flag")
          // A file-transfer registration reply counts only while a pull is waiting for it in
          // Fo.REG.
          if (service == SERVICE_FILE_TRANSFER) {
            if (fo == Fo.REG) {
              if (flag != 0) { failOp("PIPE_REFUSED", "La montre refuse le canal de transfert de fichiers (code $flag)"); return }
              // The granted handle follows service and status in the reply.
              pipeHandle = buf.get().toInt() and 0xFF
              // Starts with an empty buffer and waits for the three-zero start marker in onPipe.
              pipeStarted = false; pipeBuf = ByteArrayOutputStream(); fo = Fo.PIPE
              // start request on the new handle, carrying the file handle from the pull reply
              enqueueRaw(byteArrayOf(pipeHandle.toByte(), 0, 0, (pipeThandle and 0xFF).toByte(), (pipeThandle shr 8 and 0xFF).toByte(), 0, 0))
              // Restarts the idle watchdog while the pipe opens.
              armIdle()
            }
          } else if (service == 1) {
            if (flag != 0) { // GFDI registration refused -> close all and try again
              // A retry resends CLOSE_ALL after 2 s, and its reset event registers GFDI again. The
              // resend is skipped if the connect has ended in the meantime.
              if (registerTries++ < 2) h.postDelayed({ if (connectPromise != null) enqueueRaw(mlCloseAll()) }, 2000)
              else failConnect("REGISTER_FAILED", "La montre refuse la session de synchronisation (code $flag). Ferme Garmin Connect et réessaie.")
            } else gfdiHandle = buf.get().toInt() and 0xFF
          }
        }
        2, 3 -> { // link closed by the watch
          val svc = buf.short.toInt() and 0xFFFF
          val hdl = buf.get().toInt() and 0xFF
          tr("MLclose$svc/$hdl")
          // Closing the active pipe forces a final inflate: the data either inflates completely or
          // the pull fails as incomplete.
          if (svc == SERVICE_FILE_TRANSFER && fo == Fo.PIPE && hdl == pipeHandle) tryFinishPipe(true)
        }
        6 -> enqueueRaw(mlRegisterGfdi()) // reset event: register GFDI again
      }
    } else if (handle == gfdiHandle) feedCobs(v, 1)
    else if (pipeHandle >= 0 && handle == pipeHandle) onPipe(v)
  }

  private fun feedCobs(v: ByteArray, off: Int) {
    // Each complete frame is handled in arrival order before this call returns.
    for (m in cobs.feed(v, off)) onGfdi(m)
  }

  /**
   * Control and pipe messages go out as single raw writes, with no COBS framing and no chunking.
   */
  private fun enqueueRaw(data: ByteArray) { writeQueue.addLast(data); pumpWrites() }

  /**
   * Logs the type, or for responses the acknowledged type, COBS-encodes the message and queues it
   * in chunks.
   */
  private fun sendGfdi(msg: ByteArray) {
    if (msg.size >= 6) {
      val mid = (msg[2].toInt() and 0xFF) or ((msg[3].toInt() and 0xFF) shl 8)
      if (mid == T_RESPONSE) { val rm = (msg[4].toInt() and 0xFF) or ((msg[5].toInt() and 0xFF) shl 8); tr("->ack$rm") } else tr("->$mid")
    }
    val encoded = cobs.encode(msg)
    // Payload per write is the MTU minus 3 ATT header bytes, minus one more for the handle byte in
    // multi-link. E.g. MTU 247 gives 243 and MTU 23 gives 19; on single-channel MTU 23 gives 20.
    val payload = (mtu - 3 - if (multiLink) 1 else 0).coerceAtLeast(19)
    var po = 0
    while (po < encoded.size) {
      val l = minOf(payload, encoded.size - po)
      var chunk = encoded.copyOfRange(po, po + l)
      if (multiLink) chunk = byteArrayOf(gfdiHandle.toByte()) + chunk
      writeQueue.addLast(chunk); po += l
    }
    pumpWrites()
  }

  /**
   * Sends the queue head only when no write is in flight, so writes stay strictly ordered.
   */
  private fun pumpWrites() {
    if (writing) return
    val data = writeQueue.removeFirstOrNull() ?: return
    val g = gatt ?: return
    val ch = sendChar ?: return
    writing = true
    val started = try {
      // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite paces the
      // queue. From API 33 the call returns a status code; older versions return a boolean.
      if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
      else { ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; @Suppress("DEPRECATION") ch.value = data; @Suppress("DEPRECATION") g.writeCharacteristic(ch) }
    } catch (_: SecurityException) { false }
    // A write that Android will not start fails the current connect or operation and empties the
    // queue.
    if (!started) {
      writing = false; writeQueue.clear()
      if (connectPromise != null) failConnect("WRITE_FAILED", "Android a refusé l'écriture Bluetooth") else failOp("WRITE_FAILED", "Android a refusé l'écriture Bluetooth")
    }
  }

  // ===== GFDI builders =====
  private fun gfdi(type: Int, body: (ByteBuffer) -> Unit): ByteArray {
    // Frame layout, all little-endian: total length (2), type (2), body, CRC16 (2). The body must
    // fit in 2048 bytes.
    val buf = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
    buf.putShort(0); buf.putShort(type.toShort()); body(buf)
    // The length is filled in after the body and counts the CRC. E.g. an ack with a 3-byte body
    // gives 2+2+3+2 = 9.
    buf.putShort(0, (buf.position() + 2).toShort())
    // The CRC starts from 0 and covers every byte before it, including the length.
    buf.putShort(crc16(0, buf.array(), 0, buf.position()).toShort())
    return buf.array().copyOf(buf.position())
  }

  private fun str(buf: ByteBuffer, s: String) {
    // Length-prefixed string. More than 255 bytes are cut to 255.
    val b = s.toByteArray()
    buf.put(minOf(b.size, 255).toByte()); buf.put(b, 0, minOf(b.size, 255))
  }

  /**
   * Echoes the acknowledged type with a one-byte status. Here 0 is sent for handled types and 2
   * for every type with no handler.
   */
  private fun ack(origType: Int, status: Int) = gfdi(T_RESPONSE) { buf ->
    buf.putShort(origType.toShort()); buf.put(status.toByte())
  }

  // ===== GFDI dispatch =====
  private fun onGfdi(m: ByteArray) {
    // Drops frames shorter than header plus CRC, frames whose length field differs from the
    // decoded size, and frames with a bad CRC. None of these get an acknowledgement.
    if (m.size < 6) return
    val buf = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN)
    val length = buf.getShort().toInt() and 0xFFFF
    if (length != m.size) { Log.w(TAG, "bad GFDI length $length vs ${m.size}"); return }
    val crc = buf.getShort(length - 2).toInt() and 0xFFFF
    if (crc != crc16(0, m, 0, length - 2)) { Log.w(TAG, "bad GFDI CRC"); return }
    val rawType = buf.getShort().toInt()
    // compact form: high bit set, low byte is the offset from 5000
    val compressed = rawType and 0x8000 != 0
    // E.g. raw 0x8A04 has the high bit set, so key = 0x04 + 5000 = 5004 and the trace adds "#10"
    // from bits 8–14. Raw 0x138C is already 5004.
    val key = if (compressed) (rawType and 0xFF) + T_RESPONSE else rawType and 0xFFFF
    tr((if (key == T_RESPONSE && length >= 9) "<-ack" + ((m[4].toInt() and 0xFF) or ((m[5].toInt() and 0xFF) shl 8)) + "/" + (m[6].toInt() and 0xFF) else "<-$key") +
      (if (compressed) "#" + ((rawType and 0xFFFF) shr 8 and 0x7F) else ""))
    // p covers only the body, after the type and before the CRC.
    val p = ByteBuffer.wrap(m, 4, m.size - 6).slice().order(ByteOrder.LITTLE_ENDIAN)
    try {
      when (key) {
        T_RESPONSE -> onResponse(p)
        T_FILE_TRANSFER_DATA -> onFileData(p)
        // Acknowledges the watch's configuration, answers with its own, then runs the
        // once-per-session follow-up.
        T_CONFIGURATION -> {
          sendGfdi(ack(key, 0))
          sendGfdi(gfdi(T_CONFIGURATION) {
            it.put(13); repeat(13) { _ -> it.put(0xFF.toByte()) }
          })
          afterConfiguration()
        }
        T_CURRENT_TIME_REQUEST -> {
          // The mask is echoed back.
          val mask = p.int
          val now = System.currentTimeMillis()
          // Local offset in seconds for the current instant, e.g. UTC+2 gives 7200.
          val offset = TimeZone.getDefault().getOffset(now) / 1000
          sendGfdi(gfdi(T_RESPONSE) {
            it.putShort(key.toShort()); it.put(0)
            // Current time in device-epoch seconds.
            it.putInt(mask); it.putInt(((now / 1000) - GARMIN_EPOCH).toInt()); it.putInt(offset); it.putInt(0); it.putInt(0)
          })
        }
        // Reads the watch's protocol version, acknowledges, then describes the phone.
        T_DEVICE_INFORMATION -> {
          val protoVer = p.short.toInt() and 0xFFFF
          sendGfdi(ack(key, 0))
          // Uses the adapter's name, or "Android" when it cannot be read.
          val btName = try { adapter()?.name } catch (_: Exception) { null } ?: "Android"
          sendGfdi(gfdi(T_RESPONSE) {
            it.putShort(key.toShort()); it.put(0)
            it.putShort(150); it.putShort(-1); it.putInt(-1); it.putShort(7791)
            it.putShort(-1)
            str(it, btName); str(it, Build.MANUFACTURER ?: "Android"); str(it, Build.DEVICE ?: "phone")
            // 1 only when the watch's version is in the 100s, e.g. 150 gives 1 and 250 gives 0.
            it.put((if (protoVer / 100 == 1) 1 else 0).toByte())
          })
        }
        // Echoes the request id and status without reading the rest of the watch's payload.
        T_PROTOBUF_REQUEST -> {
          val req = p.short.toInt() and 0xFFFF
          val status = p.int
          sendGfdi(gfdi(T_RESPONSE) { it.putShort(T_PROTOBUF_REQUEST.toShort()); it.put(0); it.putShort(req.toShort()); it.putInt(status); it.put(1); it.put(100) })
        }
        T_PROTOBUF_RESPONSE -> onProtoResponse(p)
        // Echoes the requested auth flag and reference with status 0.
        T_AUTH_NEGOTIATION -> {
          val reqAuth = p.get()
          val ref = p.int
          sendGfdi(gfdi(T_RESPONSE) { it.putShort(key.toShort()); it.put(0); it.put(0); it.put(reqAuth); it.putInt(ref) })
        }
        else -> sendGfdi(ack(key, 2))
      }
    } catch (e: Exception) {
      // A body shorter than a handler expects throws a buffer underflow, and the frame is logged
      // and dropped here.
      Log.w(TAG, "GFDI $key failed", e)
    }
  }

  /**
   * Sends the time-updated and sync-ready events, then asks for supported file types.
   */
  private fun afterConfiguration() {
    if (configDone) return
    configDone = true
    sendGfdi(gfdi(T_SYSTEM_EVENT) { it.put(EV_TIME_UPDATED.toByte()); it.put(0) })
    sendGfdi(gfdi(T_SYSTEM_EVENT) { it.put(EV_SYNC_READY.toByte()); it.put(0) })
    sendGfdi(gfdi(T_SUPPORTED_FILE_TYPES) { })
    // Resolve connect once the file-types response arrives (see onResponse), at the latest after 6 s.
    h.postDelayed({ finishReady() }, 6_000)
  }

  /**
   * Reached both from the 6 s fallback and from the file-types reply. The ready and connectPromise
   * check makes only the first one resolve the connect.
   */
  private fun finishReady() {
    if (ready || connectPromise == null) return
    ready = true
    tr("ready")
    connectTimeout?.let { h.removeCallbacks(it) }; connectTimeout = null
    val p = connectPromise; connectPromise = null
    p?.resolve(true)
  }

  // ===== incoming GFDI handlers =====
  private fun onResponse(p: ByteBuffer) {
    val rawRequest = p.short.toInt()
    // Same compact-type decoding as onGfdi, applied to the acknowledged type.
    val requestId = if (rawRequest and 0x8000 != 0) (rawRequest and 0xFF) + T_RESPONSE else rawRequest and 0xFFFF
    // Resolves the connect 800 ms after the file-types reply instead of waiting for the 6 s
    // fallback.
    if (requestId == T_SUPPORTED_FILE_TYPES) { h.postDelayed({ finishReady() }, 800); return }
    // Only download replies go further; other responses are ignored.
    if (requestId != T_DOWNLOAD_REQUEST) return
    val status = p.get().toInt()
    if (status != 0) { failOp("DOWNLOAD_REFUSED", "La montre a refusé la demande (code $status)"); return }
    val format = p.get().toInt()
    val fileSize = p.int
    if (format != 0) {
      val why = when (format) {
        1 -> "fichier inconnu"; 2 -> "fichier illisible"; 5 -> "montre pas prête (en activité ?)"
        else -> "code $format"
      }
      failOp("DOWNLOAD_REFUSED", "La montre ne peut pas envoyer ce fichier : $why")
      return
    }
    // A reply that arrives with no transfer pending is ignored.
    val tf = transfer; if (tf == null) return
    // Allocates exactly the announced size and restarts offset and CRC at 0. An empty file
    // finishes at once.
    tf.size = fileSize; tf.buf = ByteArray(fileSize); tf.pos = 0; tf.crc = 0
    if (fileSize == 0) finishTransfer() else armIdle()
  }

  /**
   * Each chunk carries the running CRC16 over all file bytes so far. E.g. after 500 bytes, a
   * 300-byte chunk at offset 500 must equal crc16(tf.crc, chunk) and moves pos to 800.
   */
  private fun onFileData(p: ByteBuffer) {
    val tf = transfer
    p.get() // file type
    val crc = p.short.toInt() and 0xFFFF
    val offset = p.int
    val content = ByteArray(p.remaining()); p.get(content)
    tr("@$offset+${content.size}")
    // every chunk is acknowledged, even without a pending transfer
    sendGfdi(gfdi(T_RESPONSE) { it.putShort(T_FILE_TRANSFER_DATA.toShort()); it.put(0); it.put(0); it.putInt(offset) })
    // With no transfer, or before the size is known, the chunk is acknowledged and dropped.
    if (tf == null || tf.size < 0) return
    if (offset != tf.pos) { failOp("TRANSFER_ERROR", "Données reçues dans le désordre (attendu ${tf.pos}, reçu $offset)"); return }
    val newCrc = crc16(tf.crc, content, 0, content.size)
    if (newCrc != crc) { failOp("TRANSFER_ERROR", "Erreur de contrôle (CRC) pendant le transfert"); return }
    // Guards the copy below: data past the announced size fails instead of writing out of bounds.
    if (tf.pos + content.size > tf.buf.size) { failOp("TRANSFER_ERROR", "La montre envoie plus de données que prévu"); return }
    tf.crc = newCrc
    System.arraycopy(content, 0, tf.buf, tf.pos, content.size); tf.pos += content.size
    // Each accepted chunk pushes the idle deadline back.
    if (tf.pos >= tf.size) finishTransfer() else armIdle()
  }

  // ===== watchdogs (all on h) =====
  private fun armIdle(ms: Long = IDLE_TIMEOUT_MS, onExpire: (() -> Unit)? = null) {
    // Only one idle watchdog exists. Arming replaces the previous one, so each message received
    // pushes the deadline back.
    idleTimeout?.let { h.removeCallbacks(it) }
    idleTimeout = Runnable {
      if (onExpire != null) onExpire() // FileAccess path handles its own failure/fallback
      else failOp("TIMEOUT", "La montre n'envoie plus rien (délai de ${ms / 1000} s dépassé)")
    }.also { h.postDelayed(it, ms) }
  }

  /**
   * Cancels both timers and releases the watch-side file-transfer link (control type 2 with
   * service and handle). It clears legacy and FileAccess state, then rejects any pending operation
   * with the trace.
   */
  private fun failOp(code: String, msg: String) {
    idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
    pipeTimer?.let { h.removeCallbacks(it) }; pipeTimer = null
    if (pipeHandle >= 0) { // release the watch-side transfer channel
      val hdl = pipeHandle; pipeHandle = -1
      enqueueRaw(mlRequest(2) { b -> b.putShort(SERVICE_FILE_TRANSFER.toShort()); b.put(hdl.toByte()) })
    }
    fo = Fo.NONE; foBuf = null
    transfer = null
    val p = opPromise; opPromise = null
    p?.reject(code, withTrace(msg))
  }

  /**
   * A directory is parsed into the activity list. Otherwise the bytes go to cacheDir/garmin_ble
   * and the promise gets the absolute path.
   */
  private fun finishTransfer() {
    idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
    val tf = transfer ?: return
    transfer = null
    // With no promise waiting, the data is discarded.
    val p = opPromise ?: return
    opPromise = null
    try {
      if (transferIsDirectory) {
        val entries = parseDirectory(tf.buf)
        tr("dir:$lastDirSummary")
        // An empty list rejects with EMPTY, naming the directory summary and any FileAccess
        // fallback reason.
        if (entries.size() == 0) p.reject("EMPTY", withTrace("Aucune activité dans le répertoire de la montre ($lastDirSummary${if (faStatus.isNotEmpty()) "; $faStatus" else ""})"))
        else p.resolve(entries)
      } else {
        val dir = File(reactContext.cacheDir, "garmin_ble").apply { mkdirs() }
        // Characters outside letters, digits, dot, underscore and dash become "_", e.g. "run
        // 1/a.fit" becomes "run_1_a.fit".
        val file = File(dir, transferName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        file.writeBytes(tf.buf)
        p.resolve(file.absolutePath)
      }
    } catch (e: Exception) {
      p.reject("TRANSFER_ERROR", e.message ?: e.toString())
    }
  }

  // ===== legacy directory download =====
  private var lastDirSummary = ""

  /**
   * Reads whole 16-byte entries and ignores any trailing bytes under 16. It keeps type 128/4
   * entries with a nonzero size as activities, sorts them and records per-type counts for the
   * diagnostic summary.
   */
  private fun parseDirectory(b: ByteArray): WritableArray {
    val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    // 16-byte entries: index(2), data type(1), subtype(1), 3 skipped bytes, flags(1),
    // size(4), date(4, seconds since the Garmin epoch). Activities are type 128/4.
    val fmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)
    val entries = mutableListOf<DirectoryEntry>()
    // A TreeMap keeps the type counts sorted by key in the summary.
    val seen = TreeMap<String, Int>()
    val actSigs = mutableListOf<String>() // flags/size signatures of 128/4 entries
    var total = 0
    while (buf.remaining() >= 16) {
      val index = buf.short.toInt() and 0xFFFF
      val dataType = buf.get().toInt() and 0xFF
      val subtype = buf.get().toInt() and 0xFF
      buf.short // skipped
      buf.get() // skipped
      val flags = buf.get().toInt() and 0xFF
      val size = buf.int
      total++
      seen.merge("$dataType/$subtype", 1, IntSum)
      // Only the first six activity signatures are kept, to bound the summary's length.
      if (dataType == 128 && subtype == 4 && actSigs.size < 6) actSigs.add("f${Integer.toHexString(flags)}s$size")
      // Read unsigned so large values stay positive, e.g. 1,000,000,000 becomes Unix 1,631,065,600
      // s.
      val garminSeconds = buf.int.toUInt().toLong()
      val unixSeconds = garminSeconds + GARMIN_EPOCH
      if (dataType == 128 && subtype == 4 && size > 0) {
        entries += DirectoryEntry(index, size, unixSeconds * 1000L)
      }
    }
    if (entries.size > 1) entries.sortWith(DirectoryEntryDateComparator())  // plus récent d'abord
    // E.g. "répertoire 48 octets, 3 entrées [128/4x2 128/8x1] activités: f0s1234,f0s980".
    lastDirSummary = "répertoire ${b.size} octets, $total entrées [" + seen.entries.joinToString(" ") { "${it.key}x${it.value}" } + "]" + (if (actSigs.isNotEmpty()) " activités: " + actSigs.joinToString(",") else "")
    val arr = Arguments.createArray()
    for (e in entries) arr.pushMap(Arguments.createMap().apply {
      putInt("index", e.index)
      // The name joins the local-time date and the directory index, e.g. index 7 gives
      // "ACTIVITY_<date>_7.fit".
      putString("name", "ACTIVITY_${fmt.format(Date(e.date))}_${e.index}.fit")
      putDouble("size", e.size.toDouble()); putDouble("date", e.date.toDouble())
    })
    return arr
  }

  /**
   * Legacy path, where the index picks the file. The FileAccess fallbacks ask for index 0 with
   * directory mode set and parse the result as the directory.
   */
  private fun startTransfer(index: Int, directory: Boolean, name: String, promise: Promise) {
    if (!ready) { promise.reject("NOT_CONNECTED", "Montre non connectée en Bluetooth"); return }
    if (opPromise != null) { promise.reject("BUSY", "Un transfert est déjà en cours"); return }
    opPromise = promise; transferIsDirectory = directory; transferName = name
    sendLegacyDownload(index)
  }

  /** Legacy GFDI download request for the given file index. */
  private fun sendLegacyDownload(index: Int) {
    // A fresh Transfer keeps size -1, so file data is dropped until the download response arrives.
    transfer = Transfer(); armIdle()
    sendGfdi(gfdi(T_DOWNLOAD_REQUEST) {
      it.putShort(index.toShort()); it.putInt(0)
      it.put(1)
      it.putShort(0)
      it.putInt(0)
    })
  }

  // ===== protobuf (File Transfer Service 5043/5044) =====
  private var foReq = 0                       // our 5044 request id on the line
  /**
   * Next id to hand out. Only the newest one, foReq, is accepted in responses.
   */
  private var foNextId = 1
  /**
   * Item chosen by the current pull.
   */
  private var curItem: GarminFileAccessProto.Item? = null
  private var foBuf: ByteArray? = null        // multi-part List/Pull reassembly

  /**
   * Ids run 1..65535 then wrap back to 1, never using 0.
   */
  private fun takeId(): Int { val v = foNextId; foNextId = if (foNextId >= 0xFFFF) 1 else foNextId + 1; return v }

  /**
   * Sends the whole message in one request: id, offset 0, then total and chunk length, both equal
   * to the payload size.
   */
  private fun sendProtobuf(id: Int, smart: ByteArray) {
    sendGfdi(gfdi(T_PROTOBUF_REQUEST) {
      it.putShort(id.toShort()); it.putInt(0); it.putInt(smart.size); it.putInt(smart.size); it.put(smart)
    })
  }

  /**
   * Starts a FileAccess listing, and paged replies gather in foItems until finishFoList. The 8 s
   * watchdog keeps the same promise and directory mode, so a fallback listing ends in
   * finishTransfer.
   */
  private fun startFoList(promise: Promise) {
    if (!ready) { promise.reject("NOT_CONNECTED", "Montre non connectée en Bluetooth"); return }
    if (opPromise != null) { promise.reject("BUSY", "Un transfert est déjà en cours"); return }
    opPromise = promise
    transferIsDirectory = true
    transferName = ""
    foItems.clear(); foNames.clear()
    foSession = null; foMode = false; foPages = 0; foBuf = null; faStatus = ""
    fo = Fo.LIST
    foReq = takeId()
    sendProtobuf(foReq, GarminFileAccessProto.listRequest(null))
    // no FileAccess reply in time: fall back to the legacy directory download
    armIdle(8000L) {
      tr("fa-timeout")
      faStatus = "FileAccess : pas de réponse (8 s)"
      fo = Fo.NONE; foBuf = null
      // Index 0 requests the directory through the legacy path.
      sendLegacyDownload(0)
    }
  }

  /**
   * Uses the item's own type name, or one learned from an earlier item with the same type key.
   */
  private fun nameOf(it: GarminFileAccessProto.Item): String? = it.typeName ?: it.typeKey?.let { k -> foNames[k] }
  /**
   * Uses the modification time if set, otherwise the upper 32 bits of uidMost, in device-epoch
   * seconds, and returns Unix milliseconds. E.g. modified 1,000,000,000 gives 1,631,065,600,000.
   */
  private fun itemDate(it: GarminFileAccessProto.Item): Long {
    val s = if (it.modified != 0L) it.modified else ((it.uidMost ushr 32) and 0xFFFFFFFFL)
    return (s + GARMIN_EPOCH) * 1000L
  }

  /** GDI_PROTOBUF_RESPONSE frame: id(2), offset(4), total(4), chunk length(4), bytes. */
  private fun onProtoResponse(p: ByteBuffer) {
    val id = p.short.toInt() and 0xFFFF
    // Offset of this part within the whole message.
    val seq = p.int.toLong() and 0xFFFFFFFFL
    val total = p.int.toLong() and 0xFFFFFFFFL
    // A negative chunk length counts as 0, and the copy never reads past the frame.
    val chunk = p.int.coerceAtLeast(0)
    val part = ByteArray(minOf(chunk, p.remaining())); p.get(part)
    // Every part is acknowledged with its id and offset, even one that is not for the current
    // request.
    sendGfdi(gfdi(T_RESPONSE) { it.putShort(T_PROTOBUF_RESPONSE.toShort()); it.put(0); it.putShort(id.toShort()); it.putInt(seq.toInt()); it.put(0); it.put(0) }) // ack
    // Only parts for the current request id count, and only while listing or pulling.
    if ((fo == Fo.LIST || fo == Fo.PULL) && id == foReq) {
      // Offset 0 starts a new reassembly, and later parts must start exactly at the size gathered
      // so far. E.g. total 600 in 250-byte parts: 0 to 250, then 250 to 500, then 500 to 600,
      // which decodes.
      val acc = (if (seq == 0L) null else foBuf) ?: ByteArray(0)
      if (acc.size.toLong() != seq) { failOp("FILEACCESS", "Réponse FileAccess dans le désordre"); return }
      val whole = acc + part
      if (whole.size < total) { foBuf = whole; armIdle() } else { // definitive response (>= total)
        foBuf = null
        val resp = GarminFileAccessProto.decode(whole)
        if (resp == null) { failOp("FILEACCESS", "Réponse FileAccess illisible (${whole.size} octets)"); return }
        onFoResponse(resp)
      }
    }
  }

  /**
   * A list reply gathers items and type names, then requests the next page while the watch returns
   * a session id. A pull reply with a good result and a handle moves on to registering the
   * file-transfer link.
   */
  private fun onFoResponse(r: GarminFileAccessProto.Response) {
    if (r is GarminFileAccessProto.Response.List && fo == Fo.LIST) {
      for (it in r.items) {
        val typeName = it.typeName
        val typeKey = it.typeKey
        if (typeName != null && typeKey != null) foNames[typeKey] = typeName
        foItems.add(it)
      }
      if (r.status != null && r.status != 0L) tr("list-status=${r.status}")
      if (r.sessionId != null && foPages++ < 40) { // at most 40 follow-up pages
        foSession = r.sessionId
        foReq = takeId()
        sendProtobuf(foReq, GarminFileAccessProto.listRequest(foSession))
        armIdle()
      } else finishFoList()
    } else if (r is GarminFileAccessProto.Response.Pull && fo == Fo.PULL) {
      val handle = r.handle
      // A missing result counts as success.
      if ((r.result == null || r.result == 0L) && handle != null) {
        // Only the low 16 bits go into the pipe start request.
        pipeThandle = (handle and 0xFFFF).toInt()
        fo = Fo.REG // register the file-transfer service on the multi-link
        // Control type 0 REGISTER for SERVICE_FILE_TRANSFER. onNotify handles its reply while in
        // Fo.REG.
        enqueueRaw(mlRequest(0) { b -> b.putShort(SERVICE_FILE_TRANSFER.toShort()); b.put(0) })
        armIdle()
      } else {
        failOp("PULL_REFUSED", "La montre refuse d'envoyer ce fichier (résultat ${r.result}, erreur ${r.error})")
      }
    } else tr("fa-unexpected")
  }

  /**
   * An empty listing falls back to the legacy directory with the same promise. Otherwise foMode is
   * set, so later downloads on this connection go through FileAccess.
   */
  private fun finishFoList() {
    idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
    fo = Fo.NONE
    val p = opPromise ?: return
    if (foItems.isEmpty()) { tr("fa-empty"); faStatus = "FileAccess : liste vide"; sendLegacyDownload(0); return }
    foMode = true
    opPromise = null
    val seen = TreeMap<String, Int>()
    for (it in foItems) { val n = nameOf(it) ?: "?"; seen.merge(n, 1, IntSum) }
    lastDirSummary = "FileAccess ${foItems.size} éléments [" + seen.entries.joinToString(" ") { "${it.key}x${it.value}" } + "]"
    tr("fa:$lastDirSummary")
    val fmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)
    // Keeps items named FIT_TYPE_4 with a nonzero size, newest first. The index is the item's
    // position in foItems, which startFoPull looks up.
    val keep = foItems.mapIndexedNotNull { i, it -> if (nameOf(it) == "FIT_TYPE_4" && it.size > 0) i to it else null }
      .sortedByDescending { itemDate(it.second) }
    if (keep.isEmpty()) { p.reject("EMPTY", "Aucune activité dans la liste de la montre ($lastDirSummary)"); return }
    val arr = Arguments.createArray()
    for ((i, it) in keep) arr.pushMap(Arguments.createMap().apply {
      // These names carry no index, unlike the legacy ones.
      putInt("index", i); putString("name", "ACTIVITY_${fmt.format(Date(itemDate(it)))}.fit")
      putDouble("size", it.size.toDouble()); putDouble("date", itemDate(it).toDouble())
    })
    p.resolve(arr)
  }

  // ===== FileAccess download path =====
  private fun startFoPull(index: Int, name: String, promise: Promise) {
    // The index must come from the last FileAccess listing; out of range rejects.
    val item = foItems.getOrNull(index)
    if (!ready || item == null) { promise.reject("NOT_CONNECTED", "Fichier ou montre indisponible"); return }
    if (opPromise != null) { promise.reject("BUSY", "Un transfert est déjà en cours"); return }
    opPromise = promise
    transferIsDirectory = false
    transferName = name
    curItem = item
    fo = Fo.PULL
    foReq = takeId()
    // The item's raw bytes from the listing are sent back to name the file.
    sendProtobuf(foReq, GarminFileAccessProto.pullRequest(item.raw))
    armIdle()
  }

  private val foItems = mutableListOf<GarminFileAccessProto.Item>()
  /**
   * Type key to type name, learned from items that carry both.
   */
  private val foNames = HashMap<Long, String>()
  /**
   * Session id of the current multi-page listing.
   */
  private var foSession: Long? = null
  private var foMode = false                  // FileAccess owns activity listing for this connection
  /**
   * Follow-up pages requested so far.
   */
  private var foPages = 0
  private var faStatus = "" // diagnostic for the "no reply" fallback

  /**
   * NONE is idle, LIST awaits list pages, PULL awaits the pull reply, REG awaits the transfer
   * link's registration, and PIPE receives file data on pipeHandle.
   */
  private enum class Fo { NONE, LIST, PULL, REG, PIPE }
  private var fo = Fo.NONE
  private var pipeHandle = -1                 // logical handle assigned to file-transfer
  private var pipeThandle = 0                 // file handle from the pull reply
  private var pipeStarted = false             // start marker received
  /**
   * Compressed file bytes received after the start marker.
   */
  private var pipeBuf = ByteArrayOutputStream()
  /**
   * Quiet-period timer, reset by each pipe packet.
   */
  private var pipeTimer: Runnable? = null

  private fun onPipe(v: ByteArray) {
    val body = v.copyOfRange(1, v.size) // strip the logical-handle byte
    if (!pipeStarted) {
      // start marker: three zero bytes
      if (body.size >= 3 && body[0].toInt() == 0 && body[1].toInt() == 0 && body[2].toInt() == 0) { pipeStarted = true; tr("pipe-ok"); armIdle() }
      else failOp("PIPE_REFUSED", "Le canal de transfert ne s'est pas ouvert (${body.take(8).joinToString("") { "%02x".format(it) }})")
      // The marker packet is not part of the file.
      return
    }
    // Later packets are appended whole once the handle byte is removed.
    pipeBuf.write(body)
    armIdle()
    // The file arrives zlib-compressed with no explicit end: after a short quiet
    // period, finish if it inflates to a clean end.
    pipeTimer?.let { h.removeCallbacks(it) }
    // 1.5 s after the last packet, inflating is tried. An incomplete stream just keeps waiting for
    // data.
    pipeTimer = Runnable { tryFinishPipe(false) }.also { h.postDelayed(it, 1500) }
  }

  /**
   * Inflates everything received so far, from the start each time, and succeeds only once the
   * stream's end is reached. final=true, on link close, turns an incomplete stream into a failure;
   * corrupt data fails at once either way.
   */
  private fun tryFinishPipe(final: Boolean) {
    if (fo != Fo.PIPE) return
    val raw = pipeBuf.toByteArray()
    val inf = Inflater()
    val out = ByteArrayOutputStream()
    val ok = try {
      inf.setInput(raw)
      val tmp = ByteArray(8192)
      while (!inf.finished()) {
        val n = inf.inflate(tmp)
        // Stops when the inflater needs more input than was received, or a preset dictionary.
        // Otherwise the loop would spin on zero-byte results.
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
        out.write(tmp, 0, n)
      }
      inf.finished() // true only once the end-of-stream frame was consumed
    } catch (_: DataFormatException) {
      inf.end(); failOp("INFLATE", "Fichier reçu illisible (${raw.size} octets)"); return
    }
    // Releases the inflater's native memory.
    inf.end()
    if (!ok) {
      if (final) failOp("INFLATE", "Fichier incomplet (${raw.size} octets reçus)")
      return // not final yet: keep accumulating
    }
    // Success cancels timers and releases the watch-side link the same way failOp does, but
    // resolves the promise instead.
    val p = opPromise
    idleTimeout?.let { h.removeCallbacks(it) }; idleTimeout = null
    pipeTimer?.let { h.removeCallbacks(it) }; pipeTimer = null
    if (pipeHandle >= 0) {
      val hdl = pipeHandle; pipeHandle = -1
      enqueueRaw(mlRequest(2) { b -> b.putShort(SERVICE_FILE_TRANSFER.toShort()); b.put(hdl.toByte()) })
    }
    fo = Fo.NONE
    opPromise = null
    try {
      val dir = File(reactContext.cacheDir, "garmin_ble").apply { mkdirs() }
      // Same file-name sanitising as the legacy path.
      val file = File(dir, transferName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
      file.writeBytes(out.toByteArray())
      tr("got ${raw.size}->${out.size()}")
      p?.resolve(file.absolutePath)
    } catch (e: Exception) { p?.reject("TRANSFER_ERROR", e.message ?: e.toString()) }
  }

  // ===== public transfer API =====
  @ReactMethod
  fun listActivities(promise: Promise) { h.post { startFoList(promise) } }

  /**
   * Uses FileAccess when the last listing did, otherwise the legacy path. The index must come from
   * that same listing.
   */
  @ReactMethod
  fun download(index: Int, name: String, promise: Promise) {
    h.post {
      if (foMode) startFoPull(index, name, promise)
      else startTransfer(index, directory = false, name, promise)
    }
  }

  // ===== helpers =====
  private fun crc16(initIn: Int, data: ByteArray, off: Int, len: Int): Int {
    // Works on each byte as two 4-bit steps, low nibble first, using a 16-entry table. initIn lets
    // onFileData carry a CRC across chunks.
    val tab = intArrayOf(0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401, 0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400)
    var crc = initIn
    for (i in off until off + len) {
      val b = data[i].toInt()
      crc = ((crc shr 4) and 0x0FFF) xor tab[crc and 0xF] xor tab[b and 0xF]
      crc = ((crc shr 4) and 0x0FFF) xor tab[crc and 0xF] xor tab[(b shr 4) and 0xF]
    }
    return crc and 0xFFFF
  }

  /**
   * Hooks that React Native's NativeEventEmitter calls. Nothing in this module emits events.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  // ===== COBS framing (0x00 delimiter) =====
  private class CobsStream {
    private var buf = ByteArrayOutputStream()
    /**
     * Time of the previous feed. Bytes still buffered more than 3 s later are dropped at the next
     * feed.
     */
    private var last = 0L
    fun reset() { buf = ByteArrayOutputStream(); last = 0 }
    /**
     * Appends the new bytes and returns each complete frame between two 0x00 delimiters, decoded.
     * A trailing partial frame stays buffered from its opening delimiter, e.g. 00 03 11 22 00 00
     * 02 yields [11 22] and keeps 00 02.
     */
    fun feed(v: ByteArray, off: Int): List<ByteArray> {
      val now = System.currentTimeMillis()
      if (now - last > 3000) buf = ByteArrayOutputStream()
      last = now
      buf.write(v, off, v.size - off)
      val data = buf.toByteArray()
      val out = mutableListOf<ByteArray>()
      var i = 0
      while (true) {
        // find the opening delimiter; bytes before it are dropped
        while (i < data.size && data[i].toInt() != 0) i++
        if (i >= data.size) break
        // skip a run of delimiters; i stays on the last one
        var start = i + 1
        // After a run of zeros, i rests on the last one, which opens the next frame.
        while (start < data.size && data[start].toInt() == 0) { i = start; start = i + 1 }
        var end = start
        while (end < data.size && data[end].toInt() != 0) end++
        if (end >= data.size) break // incomplete frame: keep it from its opening delimiter
        // An empty frame between delimiters is skipped.
        if (end > start) out += decode(data, start, end)
        i = end + 1
        if (i >= data.size) break
      }
      // Keeps only the unfinished tail for the next call.
      buf = ByteArrayOutputStream()
      if (i < data.size) buf.write(data, i, data.size - i)
      return out
    }
    /**
     * Each code byte gives code-1 data bytes and then an implied zero, except after 0xFF and at
     * the end of the frame. E.g. 03 11 22 02 33 decodes to 11 22 00 33.
     */
    private fun decode(d: ByteArray, from: Int, to: Int): ByteArray {
      val out = ByteArrayOutputStream()
      var i = from
      while (i < to) {
        val code = d[i++].toInt() and 0xFF
        val n = code - 1
        // minOf stops a code byte from reading past the end of the frame.
        if (n > 0) { out.write(d, i, minOf(n, to - i)); i += n }
        if (code != 0xFF && i < to) out.write(0)
      }
      return out.toByteArray()
    }
    /**
     * Wraps the COBS encoding in a leading and a trailing 0x00, so each message forms a complete
     * frame for feed. E.g. 11 22 00 33 encodes to 00 03 11 22 02 33 00, and an empty message to 00
     * 01 00.
     */
    fun encode(d: ByteArray): ByteArray {
      val out = ByteArrayOutputStream()
      out.write(0)
      var i = 0
      while (true) {
        var len = 0
        while (i + len < d.size && d[i + len].toInt() != 0 && len < 254) len++
        if (len == 254) {
          // A full 254-byte run is coded 0xFF with no implied zero, and no input byte is skipped
          // after it.
          out.write(255); out.write(d, i, 254); i += 254
        } else {
          out.write(len + 1); out.write(d, i, len); i += len
          // Skips the zero that ended this run, since the code byte implies it.
          if (i < d.size) { i++; continue }
          break
        }
      }
      out.write(0)
      return out.toByteArray()
    }
  }
}

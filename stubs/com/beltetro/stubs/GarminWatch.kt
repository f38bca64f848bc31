// Stand-in for a Garmin watch over Bluetooth LE, played behind Robolectric's Bluetooth shadows: it
// advertises, bonds when the user accepts, answers the phone's GATT writes with notifications and
// serves the activity files of a folder, by FileAccess (protobuf listing, zlib pull on a multi-link
// file-transfer link) or, as an older watch, by the legacy directory (5002) and file data (5004).
package com.beltetro.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.Deflater
import org.robolectric.Shadows.shadowOf

class GarminWatch(
  private val context: Context,
  val name: String,
  val address: String,
  private val folder: File,
  /** false: an older watch, with only the V1 characteristics and the legacy download. */
  private val multiLink: Boolean = true,
  private val bonded: Boolean = true,
) {
  /** Faults a test may ask for: a wrong running CRC on file data, or no answer at all. */
  var corruptCrc = false
  var silent = false

  private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  val device: BluetoothDevice = adapter.getRemoteDevice(address)
  private val recv = BluetoothGattCharacteristic(uuid(if (multiLink) "2810" else "CD28"), PROPERTY_NOTIFY, 0).apply {
    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
  }
  private val send = BluetoothGattCharacteristic(uuid(if (multiLink) "2820" else "4C80"), PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
  private val service = BluetoothGattService(uuid(if (multiLink) "2800" else "2401"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    addCharacteristic(recv); addCharacteristic(send)
  }
  private var gatt: BluetoothGatt? = null
  private var phone: BluetoothGattCallback? = null
  private val mtu = 247
  private var client = 0L
  private var gfdiHandle = -1
  private var pipeHandle = -1
  private val inbox = ByteArrayOutputStream()
  private val pulls = HashMap<Int, File>()

  init {
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    shadowOf(device).setCreatedBond(true)
    shadowOf(device).setGattConnectionInterceptor { onConnect(it) }
  }

  /** Puts the watch in range: it advertises and, once paired, is among the phone's bonded devices. */
  fun advertise() {
    val ad = ByteArrayOutputStream()
    val n = name.toByteArray()
    ad.write(n.size + 1); ad.write(0x09); ad.write(n)
    if (multiLink) {
      // 128-bit service UUID, least significant byte first.
      val u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      u.putLong(service.uuid.leastSignificantBits); u.putLong(service.uuid.mostSignificantBits)
      ad.write(17); ad.write(0x07); ad.write(u.array())
    } else {
      ad.write(4); ad.write(0xFF); ad.write(byteArrayOf(135.toByte(), 0, 1)) // Garmin's company id, 135
    }
    // Signal strength is fixed at -50 dBm and the timestamp at 0, whereas real scan results carry
    // measured values.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0L))
    if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
  }

  /**
   * What the user does on the watch when the phone asks to pair (createBond, which Robolectric
   * bonds at once): accept it, which Android announces with a bond-state broadcast.
   */
  fun acceptPairing() {
    val deadline = System.nanoTime() + 5_000_000_000L
    while (device.bondState != BluetoothDevice.BOND_BONDED && System.nanoTime() < deadline) Thread.sleep(5)
    // Android's own bond-state broadcast also carries EXTRA_PREVIOUS_BOND_STATE, but this one has
    // only the device and the new state.
    context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
      .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
  }

  /** A GATT connection from the phone: the watch sits between Android and the phone's callback. */
  private fun onConnect(g: BluetoothGatt) {
    gatt = g
    val shadow = shadowOf(g)
    shadow.addDiscoverableService(service)
    val app = shadow.gattCallback
    phone = app
    // This wrapper gives the phone an MTU of 247 whatever it asked for, whereas Android reports
    // the MTU both sides agreed on, which is never more than was asked.
    shadow.setGattCallback(object : BluetoothGattCallback() {
      override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
      override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
      // The watch takes the largest MTU it supports.
      override fun onMtuChanged(g: BluetoothGatt, asked: Int, status: Int) = app.onMtuChanged(g, mtu, status)
      override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        app.onDescriptorWrite(g, d, status)
        // Without multi-link the watch opens the GFDI session as soon as the phone listens.
        if (!multiLink) handshake()
      }
      // The watch's answers reach the phone's callback directly on the writing thread, before that
      // write's onCharacteristicWrite, not on a Binder thread as Android's real stack delivers
      // them.
      override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION") onWrite(ch.value.copyOf())
        app.onCharacteristicWrite(g, ch, status)
      }
    })
    g.connect()
  }

  private fun notify(bytes: ByteArray) {
    phone?.onCharacteristicChanged(gatt!!, recv, bytes)
  }

  private fun onWrite(v: ByteArray) {
    if (!multiLink) return gfdiIn(v, 0)
    when (v[0].toInt() and 0xFF) {
      0 -> control(ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN))
      gfdiHandle -> gfdiIn(v, 1)
      pipeHandle -> pipeStart(ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN))
    }
  }

  // ===== multi-link =====
  private fun controlReply(type: Int, tail: ByteArray = ByteArray(0)) {
    val b = ByteBuffer.allocate(10 + tail.size).order(ByteOrder.LITTLE_ENDIAN)
    b.put(0); b.put(type.toByte()); b.putLong(client); b.put(tail)
    notify(b.array())
  }

  private fun serviceAndHandle(service: Int, handle: Int, status: Int? = null): ByteArray {
    val b = ByteBuffer.allocate(if (status == null) 3 else 4).order(ByteOrder.LITTLE_ENDIAN)
    b.putShort(service.toShort()); if (status != null) b.put(status.toByte()); b.put(handle.toByte())
    return b.array()
  }

  private fun control(b: ByteBuffer) {
    b.get()
    val type = b.get().toInt()
    client = b.long
    when (type) {
      5 -> { gfdiHandle = -1; pipeHandle = -1; controlReply(6) } // close all -> reset event
      0 -> { // register a service on a new handle
        val svc = b.short.toInt() and 0xFFFF
        val handle = if (svc == GFDI_SERVICE) 1 else 2
        if (svc == GFDI_SERVICE) gfdiHandle = handle else pipeHandle = handle
        controlReply(1, serviceAndHandle(svc, handle, status = 0))
        if (svc == GFDI_SERVICE) handshake()
      }
      2 -> { // the phone closes a link
        val svc = b.short.toInt() and 0xFFFF
        val handle = b.get().toInt() and 0xFF
        if (handle == pipeHandle) { pipeHandle = -1; controlReply(3, serviceAndHandle(svc, handle)) }
      }
    }
  }

  /** Start request on the file-transfer link: the pulled file, zlib-compressed, then the link closes. */
  private fun pipeStart(b: ByteBuffer) {
    b.get(); b.short
    val file = pulls.remove(b.short.toInt() and 0xFFFF) ?: return
    val handle = pipeHandle
    notify(byteArrayOf(handle.toByte(), 0, 0, 0))
    val deflater = Deflater().apply { setInput(file.readBytes()); finish() }
    val packed = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf))
    deflater.end()
    for (chunk in packed.toByteArray().asList().chunked(mtu - 4)) notify(byteArrayOf(handle.toByte()) + chunk.toByteArray())
    pipeHandle = -1
    controlReply(3, serviceAndHandle(FILE_TRANSFER_SERVICE, handle))
  }

  // ===== GFDI: COBS frames between zero bytes, each length + type + payload + CRC16 =====
  private fun gfdiIn(v: ByteArray, from: Int) {
    for (i in from until v.size) {
      if (v[i].toInt() != 0) { inbox.write(v[i].toInt()); continue }
      if (inbox.size() > 0) onMessage(unstuff(inbox.toByteArray()))
      inbox.reset()
    }
  }

  private fun sendGfdi(type: Int, payload: ByteArray) {
    val m = ByteBuffer.allocate(payload.size + 6).order(ByteOrder.LITTLE_ENDIAN)
    m.putShort((payload.size + 6).toShort()); m.putShort(type.toShort()); m.put(payload)
    m.putShort(crc16(0, m.array(), m.position()).toShort())
    val framed = byteArrayOf(0) + stuff(m.array()) + byteArrayOf(0)
    val room = mtu - 3 - if (multiLink) 1 else 0
    for (chunk in framed.asList().chunked(room)) {
      notify(if (multiLink) byteArrayOf(gfdiHandle.toByte()) + chunk.toByteArray() else chunk.toByteArray())
    }
  }

  private fun payload(fill: (ByteBuffer) -> Unit): ByteArray {
    val b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
    fill(b)
    return b.array().copyOf(b.position())
  }

  private fun str(b: ByteBuffer, s: String) { val bytes = s.toByteArray(); b.put(bytes.size.toByte()); b.put(bytes) }

  private fun handshake() {
    sendGfdi(DEVICE_INFORMATION, payload {
      it.putShort(150); it.putShort(3291); it.putInt(address.hashCode()); it.putShort(2000); it.putShort(4096)
      str(it, name); str(it, "Garmin"); str(it, name)
    })
    sendGfdi(CONFIGURATION, byteArrayOf(2, 0x21, 0x08))
  }

  private fun onMessage(m: ByteArray) {
    val b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN)
    if (m.size < 6 || (b.short.toInt() and 0xFFFF) != m.size) return
    if ((b.getShort(m.size - 2).toInt() and 0xFFFF) != crc16(0, m, m.size - 2)) return
    if (silent) return
    when (b.short.toInt() and 0xFFFF) {
      SUPPORTED_FILE_TYPES -> sendGfdi(RESPONSE, payload { it.putShort(SUPPORTED_FILE_TYPES.toShort()); it.put(0); it.put(1); it.put(128.toByte()); it.put(4) })
      DOWNLOAD_REQUEST -> download(b.short.toInt() and 0xFFFF)
      // An older watch has no FileAccess and leaves the request unanswered.
      PROTOBUF_REQUEST -> if (multiLink) {
        val id = b.short
        b.int; b.int
        val data = ByteArray(b.int); b.get(data)
        sendGfdi(RESPONSE, payload { it.putShort(PROTOBUF_REQUEST.toShort()); it.put(0) })
        fileAccess(data)?.let { respond(id, it) }
      }
    }
  }

  /** A protobuf response in parts of at most 1 KiB: id, offset, total, part length, bytes. */
  private fun respond(id: Short, smart: ByteArray) {
    for (offset in smart.indices step 1024) {
      val part = smart.copyOfRange(offset, minOf(smart.size, offset + 1024))
      sendGfdi(PROTOBUF_RESPONSE, payload { it.putShort(id); it.putInt(offset); it.putInt(smart.size); it.putInt(part.size); it.put(part) })
    }
  }

  // ===== the folder =====
  private fun files(): List<File> =
    folder.listFiles { f -> f.isFile && f.name.endsWith(".fit", true) }?.sortedBy { it.name } ?: emptyList()

  private fun garminSeconds(f: File): Long = f.lastModified() / 1000 - GARMIN_EPOCH

  /** File index 0 is the directory; activities are numbered from 1 in name order. */
  private fun fileAt(index: Int): ByteArray? {
    val files = files()
    if (index == 0) return payload { b ->
      files.forEachIndexed { i, f ->
        b.putShort((i + 1).toShort()); b.put(128.toByte()); b.put(4); b.putShort(0); b.put(0); b.put(0)
        b.putInt(f.length().toInt()); b.putInt(garminSeconds(f).toInt())
      }
    }
    return files.getOrNull(index - 1)?.readBytes()
  }

  private fun download(index: Int) {
    val data = fileAt(index)
    if (data == null) return sendGfdi(RESPONSE, payload { it.putShort(DOWNLOAD_REQUEST.toShort()); it.put(0); it.put(1); it.putInt(0) })
    sendGfdi(RESPONSE, payload { it.putShort(DOWNLOAD_REQUEST.toShort()); it.put(0); it.put(0); it.putInt(data.size) })
    var crc = 0
    for (offset in data.indices step 500) {
      val part = data.copyOfRange(offset, minOf(data.size, offset + 500))
      crc = crc16(crc, part, part.size)
      val sent = if (corruptCrc) crc xor 1 else crc
      sendGfdi(FILE_TRANSFER_DATA, payload { it.put(0); it.putShort(sent.toShort()); it.putInt(offset); it.put(part) })
    }
  }

  // ===== FileAccess (field 43 of the smart protobuf): list (9 -> 10) and pull (1 -> 2) =====
  private fun fileAccess(smart: ByteArray): ByteArray? {
    val request = fields(fields(smart).firstOrNull { it.first == 43 }?.second as? ByteArray ?: return null).firstOrNull() ?: return null
    val body = request.second as? ByteArray ?: return null
    return when (request.first) {
      9 -> {
        val list = Proto().varint(1, 0)
        files().forEachIndexed { i, f ->
          list.bytes(4, Proto()
            .bytes(1, Proto().varint(1, (i + 1).toLong()).varint(2, 0).done())
            .bytes(2, Proto().varint(1, 0).bytes(2, "FIT_TYPE_4".toByteArray()).varint(3, 4).done())
            .varint(3, f.length()).varint(7, garminSeconds(f)).done())
        }
        Proto().bytes(43, Proto().bytes(10, list.done()).done()).done()
      }
      1 -> {
        val item = fields(fields(body).first { it.first == 1 }.second as ByteArray)
        val index = (fields(item.first { it.first == 1 }.second as ByteArray).first { it.first == 1 }.second as Long).toInt()
        val file = files().getOrNull(index - 1)
        val pull = if (file == null) Proto().varint(1, 1) else Proto().varint(1, 0).varint(2, 1).varint(3, index.toLong())
        if (file != null) pulls[index] = file
        Proto().bytes(43, Proto().bytes(2, pull.done()).done()).done()
      }
      else -> null
    }
  }

  private class Proto {
    private val out = ByteArrayOutputStream()
    private fun raw(v: Long) { var x = v; while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
    fun varint(field: Int, v: Long) = apply { raw((field shl 3).toLong()); raw(v) }
    fun bytes(field: Int, v: ByteArray) = apply { raw(((field shl 3) or 2).toLong()); raw(v.size.toLong()); out.write(v) }
    fun done(): ByteArray = out.toByteArray()
  }

  /** (field, Long or ByteArray) of a protobuf message; the watch only reads varint and length fields. */
  private fun fields(m: ByteArray): List<Pair<Int, Any>> {
    val out = mutableListOf<Pair<Int, Any>>()
    var p = 0
    fun raw(): Long { var v = 0L; var s = 0; while (true) { val b = m[p++].toInt(); v = v or ((b and 0x7F).toLong() shl s); if (b and 0x80 == 0) return v; s += 7 } }
    while (p < m.size) {
      val key = raw().toInt()
      out += (key ushr 3) to when (key and 7) {
        0 -> raw()
        2 -> { val n = raw().toInt(); m.copyOfRange(p, p + n).also { p += n } }
        else -> return out
      }
    }
    return out
  }

  companion object {
    private const val PROPERTY_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    private const val PROPERTY_WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
    private const val GFDI_SERVICE = 1
    private const val FILE_TRANSFER_SERVICE = 8216
    private const val RESPONSE = 5000
    private const val DOWNLOAD_REQUEST = 5002
    private const val FILE_TRANSFER_DATA = 5004
    private const val DEVICE_INFORMATION = 5024
    private const val SUPPORTED_FILE_TYPES = 5031
    private const val PROTOBUF_REQUEST = 5043
    private const val PROTOBUF_RESPONSE = 5044
    private const val CONFIGURATION = 5050
    private const val GARMIN_EPOCH = 631065600L

    private fun uuid(short: String) = UUID.fromString("6A4E$short-667B-11E3-949A-0800200C9A66")

    /** CRC-16 (polynomial 0x8005, reflected), continued from crc over data[0 until len]. */
    fun crc16(crc: Int, data: ByteArray, len: Int): Int {
      var c = crc
      for (i in 0 until len) {
        c = c xor (data[i].toInt() and 0xFF)
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xA001 else c ushr 1 }
      }
      return c
    }

    /** COBS: each zero becomes the distance to the next one, so the frame itself holds none. */
    private fun stuff(d: ByteArray): ByteArray {
      val out = ByteArrayOutputStream()
      var block = ByteArrayOutputStream()
      for (b in d) {
        if (b.toInt() == 0) { out.write(block.size() + 1); block.writeTo(out); block = ByteArrayOutputStream(); continue }
        block.write(b.toInt())
        if (block.size() == 254) { out.write(255); block.writeTo(out); block = ByteArrayOutputStream() }
      }
      out.write(block.size() + 1); block.writeTo(out)
      return out.toByteArray()
    }

    private fun unstuff(d: ByteArray): ByteArray {
      val out = ByteArrayOutputStream()
      var i = 0
      while (i < d.size) {
        val code = d[i++].toInt() and 0xFF
        repeat(code - 1) { if (i < d.size) out.write(d[i++].toInt()) }
        if (code != 255 && i < d.size) out.write(0)
      }
      return out.toByteArray()
    }
  }
}

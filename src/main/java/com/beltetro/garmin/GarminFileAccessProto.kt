/*
 * Builds and parses protobuf messages for the file-access sub-service using a minimal hand-written
 * wire codec. Requests are built bottom-up: ProtoWriter encodes the inner message, and smart wraps
 * it twice. The outer layer is field 43, and inside it the service field number selects the
 * operation. decode peels the same two layers and dispatches on the inner field number. Any
 * malformed layer makes decode return null rather than throw.
 */
package com.beltetro.garmin

import java.io.ByteArrayOutputStream

/**
 * Garmin Smart protobuf for the `FILE_ACCESS` (43) sub-service — directory listing
 * (service field 9, answered in field 10) and block pull (service field 1, answered
 * in field 2).
 */
object GarminFileAccessProto {
  private const val SMART_FILE_ACCESS = 43

  /**
   * Both halves are sent as the UID inside every listRequest.
   */
  const val SYNCED_FLAG_MOST = 42405L
  const val SYNCED_FLAG_LEAST = 42405L

  /** Encodes a UID message as two fixed64 fields (most, least). */
  private fun uid(m: Long, l: Long): ByteArray {
    val w = ProtoWriter()
    w.fixed64(1, m)
    w.fixed64(2, l)
    return w.result()
  }

  /**
   * Two nested length-delimited layers: outer field 43 contains a message whose only field,
   * serviceField, holds the request body.
   */
  private fun smart(serviceField: Int, inner: ByteArray): ByteArray {
    val svc = ProtoWriter()
    svc.bytes(serviceField, inner)
    val out = ProtoWriter()
    out.bytes(SMART_FILE_ACCESS, svc.result())
    return out.result()
  }

  /** Directory listing request: service field 9. */
  fun listRequest(sessionId: Long?): ByteArray {
    val lr = ProtoWriter()
    // A null session omits field 1 entirely, so the device receives no session value.
    if (sessionId != null) lr.uint(1, sessionId)
    lr.bytes(5, uid(SYNCED_FLAG_MOST, SYNCED_FLAG_LEAST))
    return smart(9, lr.result())
  }

  /** Block pull request: service field 1. */
  fun pullRequest(itemRaw: ByteArray): ByteArray {
    val pr = ProtoWriter()
    pr.bytes(1, itemRaw)
    pr.uint(2, 24)
    pr.uint(3, 0)
    pr.uint(4, 0)
    pr.uint(5, 15)
    return smart(1, pr.result())
  }

  /** One listed item: raw item bytes (kept verbatim for the pull) + decoded metadata. */
  class Item(
    val raw: ByteArray,
    val uidMost: Long,
    val uidLeast: Long,
    val typeName: String?,
    val typeKey: Long?,
    val format: Long?,
    val size: Long,
    val modified: Long,
  )

  /**
   * Parsed replies; Other carries an unrecognised inner field number of the file-access message.
   */
  sealed class Response {
    class List(val status: Long?, val sessionId: Long?, val items: kotlin.collections.List<Item>) : Response()
    class Pull(val result: Long?, val transport: Long?, val handle: Long?, val error: Long?) : Response()
    class Other(val field: Int) : Response()
  }

  fun decode(smart: ByteArray): Response? {
    val wrap = parse(smart) ?: return null
    // If field 43 appears more than once, the last occurrence wins.
    val svcField = wrap.findLast { it.num == SMART_FILE_ACCESS }?.data ?: return null
    val svc = parse(svcField) ?: return null
    // Only the first field of the service message is examined; any others are ignored.
    val sub = svc.firstOrNull() ?: return null
    val inner = sub.data?.let { parse(it) } ?: return null
    return when (sub.num) {
      10 -> { // list response
        var status: Long? = null
        var session: Long? = null
        val items = mutableListOf<Item>()
        for (f in inner) when (f.num) {
          1 -> status = f.value
          // Masking keeps the low 32 bits. For example, a negative int32 sent as the ten-byte
          // varint 0xFFFFFFFFFFFFFFFF becomes 4294967295.
          2 -> session = f.value and 0xFFFFFFFFL
          // An item whose bytes fail to parse is dropped silently, so items may hold fewer entries
          // than the device listed.
          4 -> f.data?.let { item(it)?.let(items::add) }
        }
        Response.List(status, session, items)
      }
      2 -> { // pull response
        var res: Long? = null
        var tr: Long? = null
        var h: Long? = null
        var er: Long? = null
        for (f in inner) when (f.num) {
          1 -> res = f.value and 0xFFFFFFFFL
          2 -> tr = f.value and 0xFFFFFFFFL
          3 -> h = f.value and 0xFFFFFFFFL
          // Unlike the other pull fields, the error is kept as the full 64-bit value, without
          // masking.
          5 -> er = f.value
        }
        Response.Pull(res, tr, h, er)
      }
      else -> Response.Other(sub.num)
    }
  }

  private fun item(raw: ByteArray): Item? {
    val f = parse(raw) ?: return null
    // UID halves, size and modified default to 0 when their fields are absent. Type name, key and
    // format stay null.
    var um = 0L
    var ul = 0L
    var typeName: String? = null
    var typeKey: Long? = null
    var format: Long? = null
    var size = 0L
    var modified = 0L
    for (x in f) when (x.num) {
      1 -> x.data?.let { parse(it)?.forEach { u -> when (u.num) { 1 -> um = u.value; 2 -> ul = u.value } } }
      2 -> x.data?.let { parse(it)?.forEach { t -> when (t.num) { 2 -> typeName = t.data?.toString(Charsets.UTF_8); 3 -> typeKey = t.value; 1 -> format = t.value } } }
      3 -> size = x.value
      // Only the low 32 bits of the modified value are kept.
      7 -> modified = x.value and 0xFFFFFFFFL
    }
    return Item(raw, um, ul, typeName, typeKey, format, size, modified)
  }

  // --- wire primitives ----------------------------------------------------------
  private class Field(val num: Int, val wire: Int, val value: Long, val data: ByteArray?)

  private class ProtoWriter {
    private val o = ByteArrayOutputStream()
    fun varint(v: Long) {
      var x = v
      while (true) {
        // Emits seven bits per byte, low bits first, with 0x80 marking continuation. For example,
        // 300 becomes 0xAC 0x02. Because the shift is unsigned, a negative value always takes ten
        // bytes.
        if ((x and 0x7FL.inv()) == 0L) { o.write(x.toInt()); return }
        o.write(((x and 0x7FL) or 0x80L).toInt())
        x = x ushr 7
      }
    }
    /**
     * Field 43 with wire type 2 gives (43 shl 3) or 2 = 346, encoded as 0xDA 0x02.
     */
    fun tag(f: Int, wt: Int) = varint(((f shl 3) or wt).toLong())
    fun uint(f: Int, v: Long) { tag(f, 0); varint(v) }
    fun fixed64(f: Int, v: Long) {
      tag(f, 1)
      // Writes the value in little-endian byte order, as fixed64 requires.
      for (i in 0 until 8) o.write(((v ushr (8 * i)) and 0xFF).toInt())
    }
    fun bytes(f: Int, d: ByteArray) { tag(f, 2); varint(d.size.toLong()); o.write(d) }
    fun result(): ByteArray = o.toByteArray()
  }

  private fun parse(data: ByteArray): kotlin.collections.List<Field>? {
    val out = mutableListOf<Field>()
    var p = 0
    fun varint(): Long? {
      var r = 0L
      var shift = 0
      while (true) {
        // Running out of input, or passing ten bytes (shift reaches 70), rejects the whole buffer.
        if (p >= data.size || shift >= 64) return null
        val b = data[p++]
        r = r or (((b.toInt() and 0x7F).toLong()) shl shift)
        if (b.toInt() and 0x80 == 0) return r
        shift += 7
      }
    }
    while (p < data.size) {
      val key = varint() ?: return null
      val num = (key ushr 3).toInt()
      // Field number 0 is invalid in protobuf, so it fails the parse.
      if (num <= 0) return null
      when ((key and 7L).toInt()) {
        0 -> { val v = varint() ?: return null; out += Field(num, 0, v, null) }
        1 -> { if (p + 8 > data.size) return null; var v = 0L; for (i in 0 until 8) v = v or ((data[p + i].toLong() and 0xFF) shl (8 * i)); p += 8; out += Field(num, 1, v, null) }
        // The length must fit in the remaining bytes. This also rejects lengths that would
        // overflow toInt.
        2 -> { val len = varint() ?: return null; if (len < 0 || len > data.size - p) return null; val d = data.copyOfRange(p, p + len.toInt()); p += len.toInt(); out += Field(num, 2, 0L, d) }
        // Wire types 3 and 4 (groups), and any other value, fall to the else branch and fail the
        // whole parse.
        5 -> { if (p + 4 > data.size) return null; var v = 0L; for (i in 0 until 4) v = v or ((data[p + i].toLong() and 0xFF) shl (8 * i)); p += 4; out += Field(num, 5, v, null) }
        else -> return null
      }
    }
    return out
  }
}

/*
 * Checks the decoder of the file-access messages on hand-built bytes. A list response must give
 * its status, its session and one item with its fields and exact raw bytes, while cut or malformed
 * input must give null rather than throw.
 */
package com.beltetro.garmin

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GarminFileAccessProtoTest {
  /**
   * toByte wraps values from 128 to 255 into the signed range, so the tables can be written as
   * unsigned bytes.
   */
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  // {1: {1: 5, 2: 0}, 2: {2: "FIT_TYPE_4", 3: 4}, 3: 1234, 7: 1000}
  private val item = bytes(0x0A, 4, 0x08, 5, 0x10, 0) + bytes(0x12, 14, 0x12, 10) + "FIT_TYPE_4".toByteArray() +
    bytes(0x18, 4, 0x18, 0xD2, 0x09, 0x38, 0xE8, 0x07)

  // {43: {10: {1: 0, 2: 7, 4: item}}}
  private val listResponse = bytes(0xDA, 0x02, 36, 0x52, 34, 0x08, 0, 0x10, 7, 0x22, 28) + item

  @Test
  fun listResponseDecodesToItsItemsAndSession() {
    val list = GarminFileAccessProto.decode(listResponse) as GarminFileAccessProto.Response.List
    assertEquals(listOf(0L, 7L), listOf(list.status, list.sessionId))
    val it = list.items.single()
    assertEquals(listOf<Any?>(5L, "FIT_TYPE_4", 4L, 1234L, 1000L), listOf(it.uidMost, it.typeName, it.typeKey, it.size, it.modified))
    // The item keeps its exact encoded bytes alongside the decoded fields.
    assertArrayEquals(item, it.raw)
  }

  @Test
  fun truncatedOrMalformedBytesDecodeToNull() {
    // The input is one byte short of its stated length.
    assertNull(GarminFileAccessProto.decode(listResponse.copyOf(listResponse.size - 1)))
    // Field number 0, then a group (wire type 3): neither is valid here.
    assertNull(GarminFileAccessProto.decode(bytes(0x02, 0)))
    assertNull(GarminFileAccessProto.decode(bytes(0xDB, 0x02)))
  }
}

// Stand-in for a Garmin watch read over USB as an MTP device: a shadow of android.mtp.MtpDevice
// (Robolectric has none, and its native calls do nothing there) serving one storage whose
// GARMIN/Activity folder holds an "Archive" folder and the files of a folder it is given.
package com.beltetro.stubs

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(MtpDevice::class)
class ShadowMtpDevice {
  private var open = false

  /** One object of the storage; a folder has no file. */
  private class Entry(val handle: Int, val parent: Int, val name: String, val file: File?)

  private fun entries(): List<Entry> {
    val files = folder?.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
    return listOf(Entry(1, 0, "GARMIN", null), Entry(2, 1, "Activity", null), Entry(3, 2, "Archive", null)) +
      files.mapIndexed { i, f -> Entry(10 + i, 2, f.name, f) }
  }

  /**
   * Opens whenever a folder has been plugged, ignoring the connection, whereas the real MtpDevice
   * opens an MTP session over it.
   */
  @Implementation
  fun open(connection: UsbDeviceConnection): Boolean { open = folder != null; return open }

  @Implementation
  fun close() { open = false }

  @Implementation
  fun getStorageIds(): IntArray? = if (open) intArrayOf(STORAGE) else null

  /**
   * The format argument is ignored; the real MtpDevice returns only objects of that format unless
   * it is zero.
   */
  @Implementation
  fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray? =
    if (open && storageId == STORAGE) entries().filter { it.parent == objectHandle }.map { it.handle }.toIntArray() else null

  @Implementation
  fun getObjectInfo(objectHandle: Int): MtpObjectInfo? {
    val e = entries().firstOrNull { it.handle == objectHandle }?.takeIf { open } ?: return null
    return MtpObjectInfo.Builder().setObjectHandle(e.handle).setStorageId(STORAGE).setParent(e.parent).setName(e.name)
      .setFormat(if (e.file == null) MtpConstants.FORMAT_ASSOCIATION else MtpConstants.FORMAT_UNDEFINED)
      .setCompressedSize(e.file?.length() ?: 0).setDateModified(e.file?.lastModified() ?: 0).build()
  }

  @Implementation
  fun importFile(objectHandle: Int, destPath: String): Boolean {
    val file = entries().firstOrNull { it.handle == objectHandle }?.file?.takeIf { open } ?: return false
    file.copyTo(File(destPath), overwrite = true)
    return true
  }

  companion object {
    private const val STORAGE = 0x00010001
    @Volatile private var folder: File? = null

    /** Plugs the watch (Garmin's vendor id 0x091E), with or without the app's USB permission. */
    fun plug(context: Context, folder: File, permission: Boolean = true): UsbDevice {
      this.folder = folder
      return plugUsbDevice(context, 0x091E, 0x4F42, "fenix 7", permission)
    }

    @Resetter @JvmStatic
    fun reset() { folder = null }
  }
}

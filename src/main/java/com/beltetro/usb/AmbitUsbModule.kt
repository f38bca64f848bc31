package com.beltetro.usb

private const val SUUNTO_VID = 0x1493
private const val ACTION_USB_PERMISSION = "com.beltetro.USB_PERMISSION"
/**
 * Request codes must stay distinct so activity results can be told apart.
 */
private const val SAVE_FILE_AS_REQUEST_CODE = 4243
private const val PICK_GPX_REQUEST_CODE = 4242
private const val PICK_SML_FOLDER_REQUEST_CODE = 4299

/**
 * Keyed by USB product ID under SUUNTO_VID; unlisted IDs give null.
 */
internal val SUUNTO_PID_NAMES = mapOf(
    0x0010 to "Suunto Ambit",
    0x0019 to "Suunto Ambit 2",
    0x001A to "Suunto Ambit 2 S",
    0x001B to "Suunto Ambit 3 Peak",
    0x001C to "Suunto Ambit 3 Sport",
    0x001D to "Suunto Ambit 2 R",
    0x001E to "Suunto Ambit 3 Run",
    0x002A to "Suunto Kailash",
    0x002B to "Suunto Traverse",
    0x002C to "Suunto Ambit 3 Vertical",
    0x002D to "Suunto Traverse Alpha",
)

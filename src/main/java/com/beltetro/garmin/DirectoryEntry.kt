/*
 * Holds one directory entry's index, size and date. DirectoryEntryDateComparator orders these
 * newest first.
 */
package com.beltetro.garmin

internal class DirectoryEntry(
  val index: Int,
  val size: Int,
  val date: Long,
)

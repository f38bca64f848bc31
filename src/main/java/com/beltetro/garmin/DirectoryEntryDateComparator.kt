package com.beltetro.garmin

/**
 * Compares b before a, so the newest date comes first.
 */
internal class DirectoryEntryDateComparator : Comparator<DirectoryEntry> {
  override fun compare(a: DirectoryEntry, b: DirectoryEntry): Int = compareValues(
    b.date,
    a.date,
  )
}

package com.beltetro.garmin

/**
 * Compares b before a, so the newest date comes first. Any other element type throws on the cast.
 */
internal class DirectoryEntryDateComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(
    (b as DirectoryEntry).date,
    (a as DirectoryEntry).date,
  )
}

/*
 * A function object for adding two Ints, passable as (Int, Int) -> Int.
 */
package com.beltetro.garmin

/**
 * Plain Int addition, so a sum past Int.MAX_VALUE wraps negative.
 */
internal object IntSum : (Int, Int) -> Int {
  override fun invoke(a: Int, b: Int): Int = a + b
}

/*
 * Accepts a wheel delta only if it is finite with magnitude at most 2^20, and converts pixel
 * deltas into tick counts with the sign flipped.
 */
package org.bratedex.android;

final class MdoBrowserWheel {
  static final float MAX_DELTA = 1_048_576f;

  static boolean delta(float value) {
    return Float.isFinite(value) && Math.abs(value) <= MAX_DELTA;
  }

  static float[] ticks(float x, float y, float tickPixels) {
    if (!delta(x) || !delta(y) || !Float.isFinite(tickPixels) || tickPixels <= 0f) {
      throw new IllegalArgumentException("Invalid native wheel geometry");
    }
    // The division is done in double and then narrowed, so x = 120 with tickPixels = 40 gives -3.
    // A tiny tickPixels can still overflow float, which the next check rejects.
    var horizontal = (float) (-(double) x / tickPixels);
    var vertical = (float) (-(double) y / tickPixels);
    if (!Float.isFinite(horizontal) || !Float.isFinite(vertical)) {
      throw new IllegalArgumentException("Native wheel conversion overflow");
    }
    return new float[] { horizontal, vertical };
  }
}

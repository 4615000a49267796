/*
 * Stores up to ten numeric settings by id, with an int bitfield recording which ids were actually
 * given a value. Values are written through set or merge and read back through getters that fall
 * back to a default when the id's bit is clear. size counts the set bits, so a stored zero still
 * counts as set. Ids of 10 or more are silently dropped.
 */
package app.http2;

import java.util.Arrays;

/** Settings values keyed by id. */
public final class Settings2 {
  /** Id of the header table size. See {@link Settings2#getHeaderTableSize}. */
  static final int HEADER_TABLE_SIZE = 1;

  /** Id of the max concurrent streams. */
  static final int MAX_CONCURRENT_STREAMS = 4;

  /** Id of the max frame size. */
  static final int MAX_FRAME_SIZE = 5;

  /** Id of the initial window size. */
  static final int INITIAL_WINDOW_SIZE = 7;

  /** Total number of settings. */
  static final int COUNT = 10;

  /** Bitfield of which ids have values. */
  private int set;

  /** Values indexed by id. */
  private final int[] values = new int[COUNT];

  /** Clears all ids and values. */
  void clear() {
    set = 0;
    Arrays.fill(values, 0);
  }

  /**
   * Copies only the ids set in other, overwriting this object's values for them and leaving its
   * other ids untouched.
   */
  void merge(Settings2 other) {
    for (int i = 0; i < COUNT; i++) {
      if (!other.isSet(i)) continue;
      set(i, other.valueAt(i));
    }
  }

  Settings2 set(int id, int value) {
    if (id >= values.length) {
      return this; // Discard unknown fields.
    }

    // Records the id in the bitfield so a stored value of zero is still distinguishable from
    // unset; for example, set(4, 100) makes set equal 16 and size() return 1.
    set |= 1 << id;
    values[id] = value;
    return this;
  }

  int valueAt(int i) {
    return values[i];
  }

  /** Returns -1 if unset. */
  int getHeaderTableSize() {
    return (set & (1 << HEADER_TABLE_SIZE)) != 0 ? values[HEADER_TABLE_SIZE] : -1;
  }

  int getInitialWindowSize() {
    // Falls back to 65535, the HTTP/2 default initial flow-control window, when the peer never
    // sent this id.
    return (set & (1 << INITIAL_WINDOW_SIZE)) != 0 ? values[INITIAL_WINDOW_SIZE] : 65535;
  }

  int getMaxConcurrentStreams(int defaultValue) {
    return (set & (1 << MAX_CONCURRENT_STREAMS)) != 0 ? values[MAX_CONCURRENT_STREAMS]
        : defaultValue;
  }

  int getMaxFrameSize(int defaultValue) {
    return (set & (1 << MAX_FRAME_SIZE)) != 0 ? values[MAX_FRAME_SIZE] : defaultValue;
  }

  boolean isSet(int id) {
    int mask = 1 << id;
    return (set & mask) != 0;
  }

  int size() {
    return Integer.bitCount(set);
  }
}

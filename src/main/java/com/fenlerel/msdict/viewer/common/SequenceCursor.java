/*
 * Walks a cursor over the indices 0 to size-1, either in order or through a random permutation
 * built once in the constructor, and keeps a byte of bit flags for each cursor position.
 * Navigation moves position by one after asserting the step is allowed; current, the isFlag
 * methods and the setFlag methods all act on that same position.
 */
package com.fenlerel.msdict.viewer.common;

import com.fenlerel.util.Assertions;

import java.util.Random;

public class SequenceCursor {
  int size = 0;
  boolean shuffled;
  int position;
  int order[];
  byte flags[];

  // size: number of elements
  // shuffled: order is randomly shuffled
  public SequenceCursor(int size, boolean shuffled) {
    this.size = size;
    this.shuffled = shuffled;
    this.position = 0;
    flags = new byte[size];
    if (shuffled)
      buildShuffleOrder();
  }

  /**
   * Inside-out shuffle: each new index i takes a random slot p in 0..i and the old value there
   * moves to slot i. For example, with size 3, p=0 and then p=1 give [1,2,0].
   */
  private void buildShuffleOrder() {
    order = new int[size];
    Random r = new Random();
    order[0] = 0;
    for (int i = 1; i < size; i++) {
      int p = r.nextInt(i + 1);
      order[i] = order[p];
      order[p] = i;
    }
  }

  public boolean hasPrevious() {
    return position > 0;
  }

  public boolean hasNext() {
    // The last valid position is size-1.
    return position < size - 1;
  }

  public int current() {
    return (shuffled ? order[position] : position);
  }

  public int previous() {
    Assertions.assertTrue(hasPrevious());
    return (shuffled ? order[--position] : --position);
  }

  public int next() {
    Assertions.assertTrue(hasNext());
    return (shuffled ? order[++position] : ++position);
  }

  /**
   * Flags are indexed by position, not by the element index that current returns.
   */
  public boolean isFlagOne() {
    return (flags[position] & 1) != 0;
  }

  public boolean isFlagTwo() {
    return (flags[position] & 2) != 0;
  }

  public boolean isFlagFour() {
    return (flags[position] & 4) != 0;
  }

  public void setFlagFour(boolean set) {
    if (set)
      flags[position] |= 4;
    else
      // Clear flag four
      flags[position] &= ~4;
  }

  // Set either the first or the second flag. Only one
  // of them is set at a time.
  public void setFlagOneOrTwo(boolean flagOne) {
    // For example, with flags 2 and flagOne true, 2|1 gives 3, then 3&~2 gives 1; bit 4 is kept.
    flags[position] |= (flagOne ? 1 : 2);
    flags[position] &= (flagOne ? ~2 : ~1);
  }

  public int getSize() {
    return size;
  }

  public int countFlagOne() {
    int count = 0;
    for (int i = 0; i < size; i++)
      if ((flags[i] & 1) != 0)
        count++;

    return count;
  }

  public int countFlagTwo() {
    int count = 0;
    for (int i = 0; i < size; i++)
      if ((flags[i] & 2) != 0)
        count++;

    return count;
  }
}

package com.fenlerel.dict.index;

import com.fenlerel.util.Assertions;
import com.fenlerel.dict.data.DataFile;
import com.fenlerel.dict.data.IndexEntry;
import com.fenlerel.msdict.engine.data.TextComparator;

import java.io.IOException;

// WordIndex keeps 256 entries of an index in memory
class WordIndex
  {
  /**
   * Outcome of locateEntry: a block number, and whether the word lies outside the entries held in
   * memory (true on range misses, false on matches).
   */
  class SearchResult
    {
    int index;
    boolean outsideWindow;

    SearchResult(int index, boolean outsideWindow)
      {
      this.index = index;
      this.outsideWindow = outsideWindow;
      }
    }

  protected TextComparator comparator;
  protected IndexEntry entries[]; // the array of 256 index entries

  public WordIndex(TextComparator comparator)
    {
    this.comparator = comparator;

    // allocate the index array
    entries = new IndexEntry[256];
    // and create the empty entries in it
    for (int i = 0; i < 256; i++)
      entries[i] = new IndexEntry();
    }

  /**
   * Looks the word up among the 256 entries held in memory. Every miss returns block 1, so callers
   * cannot tell a miss from a real hit on block 1.
   */
  public SearchResult locateEntry(String word)
    {
    // We check the first and last entry to quickly check if the word being searched is in range.
    // If so, a binary search is done over the entries between them.

    // Return if the first index entry is empty
    if (entries[0].word == null)
      return new SearchResult(1, true);

    // Return if the word is less than the first index entry
    if (comparator.compare(word.getBytes(), entries[0].word.getBytes(), false, false) < 0)
      return new SearchResult(1, true);

    int c;

    // Return the first block if the first one matched
    if ((c = comparator.compare(word.getBytes(), entries[0].word.getBytes(), false, false)) == 0)
      return new SearchResult(entries[0].block, false);

    // Return block 1 if the word is greater than the last index entry
    if (comparator.compare(word.getBytes(), entries[255].word.getBytes(), false, false) > 0)
      return new SearchResult(1, true);

    // Return the last block if the last one matched
    if (comparator.compare(word.getBytes(), entries[255].word.getBytes(), false, false) == 0)
      return new SearchResult(entries[255].block, false);

    // Start with first+1 item and end with the last-1 item
    int left = 1;
    // Entries 0 and 255 were already compared above, so the search covers only 1..254.
    int right = 255 - 1;
    int middle;

    // A common binary search
    while (left <= right)
      {
      // Don't care about possible Integer overflow
      middle = (left + right) / 2;

      c = comparator.compare(word.getBytes(), entries[middle].word.getBytes(), false, false);

      if (c < 0)
        right = middle - 1; // search left half
      else
        if (c > 0)
          left = middle + 1; // search right half
        else
          {
          // The entry matches exactly, return its block
          return new SearchResult(entries[middle].block, false);
          }
      }

    // Return block 1 if we didn't find it
    return new SearchResult(1, false);
    }

  /**
   * Locate block that will contain a word
   * @param dataFile Data file to use
   * @param word Word to locate
   * @return Block number
   */
  public int findBlockIndex(DataFile dataFile, String word)
    {
    long offset;
    // Block 1 is the fallback answer for every failure path below.
    int block = 1; // Use this if all else fails

    // First check the entire data file to narrow down the search
    EntryLocation loc = dataFile.locate(word, comparator);

    // Return block 1 if the word was not in its range
    if (loc.position == -1)
      return block;

    // -1 marks "no window chosen yet". The assertion below checks that one of the two range tests
    // picked a window.
    offset = -1;

    // Else go through the index that we found in memory
    if (entries[0].word != null)
      {
      // The word is before the first index word in range: move the window back
      if (comparator.compare(word.getBytes(), entries[0].word.getBytes(), false, false) < 0)
        {
        // When the word lies before the loaded window, the new window is placed so its match sits
        // near the end, 230 entries in. For example, at position 1000 the offset is 770. Positions
        // under 230 start the window at 0.
        if (loc.position < 256 - 26)
          offset = 0;
        else
          offset = loc.position - (256 - 26);
        }

      // The word is after the last index word in range: move the window forward
      if (comparator.compare(word.getBytes(), entries[256 - 1].word.getBytes(), false, false) > 0)
        {
        // When the word lies after the loaded window, the new window is placed so its match sits
        // 25 entries from the start. For example, at position 1000 the offset is 975.
        if (loc.position < 25)
          offset = 0;
        else
          offset = loc.position - 25;
        }

      Assertions.check(offset != -1);
      }
    else
      {
      // If there are no index words in range, get some
      if (loc.position < 256 / 2)
        offset = 0;
      else
        offset = loc.position - 256 / 2;
      }

    // Make sure there is no overflow
    if (offset + 256 > dataFile.getEntryCount())
      offset = Math.max(0, dataFile.getEntryCount() - 256);

    // This reload overwrites the entries array in place, so the in-memory window changes even if
    // the caller only wanted a block number.
    try
      {
      dataFile.readEntries(offset, 256, entries);
      }
    // Return block 1 if something goes wrong
    catch (IOException ex)
      {
      return 1;
      }

    // Set the block index if the data file found a matching entry
    if (loc.matchPosition != -1)
      {
      // matchPosition is an absolute entry number. Subtracting the window offset gives its slot in
      // the 256-entry array.
      Assertions.check(loc.matchPosition - offset >= 0 && loc.matchPosition - offset < entries.length);

      block = entries[(int)(loc.matchPosition - offset)].block;
      }

    return block;
    }
  }

/*
 * Writes a temporary 400-word dictionary whose articles carry 720 bytes of filler each, forcing
 * many data blocks, and checks that WordFinder.findBlock returns the block the index stores for
 * chosen words.
 */
package com.fenlerel.dict.index;

import com.fenlerel.dict.data.DataFile;
import com.fenlerel.dict.data.DictionaryWriter;
import com.fenlerel.dict.data.IndexEntry;
import com.fenlerel.msdict.engine.data.TextComparator;

import org.junit.Test;

import java.io.File;

import static com.fenlerel.dict.data.DictionaryWriter.element;
import static com.fenlerel.dict.data.DictionaryWriter.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WordFinderTest {

    /**
     * More words than the in-memory window holds, in several data blocks: the window is moved to
     * each word, up to the last entry.
     */
    @Test
    public void findsTheBlockOfEveryWordOfALargeIndex() throws Exception {
        DictionaryWriter writer = new DictionaryWriter("Large", "file:large.dict", "en");
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            filler.append("filler text ");
        }
        for (int i = 0; i < 400; i++) {
            // Zero padding makes sorted order match numeric order, so word399 is the last index
            // entry.
            writer.entry(String.format("word%03d", i), element(0, element(14, text("word" + i)), element(2, text(filler.toString()))));
        }
        File file = File.createTempFile("large", ".dict");
        writer.write(file);

        DataFile data = new DataFile(file);
        WordFinder finder = new WordFinder(data, new TextComparator());
        // Visited out of order, including the first and last entries.
        for (int i : new int[] {0, 200, 399, 5, 398}) {
            IndexEntry entry = data.readEntry(i);
            assertEquals(entry.block, finder.findBlock(entry.word));
        }
        // Fails if every word landed in one block, which would make the lookups trivial.
        assertTrue(data.readEntry(399).block > data.readEntry(0).block);
        data.close();
        file.delete();
    }
}

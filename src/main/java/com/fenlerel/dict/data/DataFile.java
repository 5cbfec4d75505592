package com.fenlerel.dict.data;

import com.fenlerel.dict.index.EntryLocation;
import com.fenlerel.msdict.engine.data.TextComparator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary file, big-endian throughout:
 * <pre>
 * header   "MSDT", u16 format, u16 version, UTF source URL, UTF name, UTF language code,
 *          u8 flags (1 searchable, 2 audio, 4 contents), u8 audio format, u16 source language,
 *          u16 target language, u32 entry count, u32 index offset, u32 contents offset,
 *          u32 contents length, u16 resource count, (UTF name, u32 offset, u32 length)*
 * blocks   64 KB each from block 1: u32 first position, u16 count,
 *          (u16 length, UTF-8 headword, u32 length, article document)*
 * index    u32 record offset * entry count, then (u16 length, UTF-8 headword, u32 block,
 *          u16 ordinal)* sorted by TextComparator without folding
 * </pre>
 * Article and contents documents are in the tagged stream that StreamDecoder reads.
 */
public class DataFile {
    /**
     * Block n starts at byte n * BLOCK_SIZE, so block 3 starts at 196608. The header sits in block
     * 0, which is why data blocks start at 1.
     */
    public static final int BLOCK_SIZE = 65536;
    public static final int FLAG_SEARCHABLE = 1;
    public static final int FLAG_AUDIO = 2;
    public static final int FLAG_CONTENTS = 4;

    /**
     * All reads share this one file pointer, so every method that seeks is synchronized to keep
     * seeks and reads from interleaving.
     */
    private final RandomAccessFile file;
    public final int version;
    public final String source;
    public final String name;
    public final String languageCode;
    public final int flags;
    public final int audioFormat;
    public final int sourceLanguage;
    public final int targetLanguage;
    private final long entryCount;
    private final long indexOffset;
    private final long contentsOffset;
    private final int contentsLength;
    private final Map<String, long[]> resources = new LinkedHashMap<>();

    public DataFile(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            byte[] magic = new byte[4];
            file.readFully(magic);
            // Only format 1 is accepted. The version that follows is kept but never checked.
            if (!"MSDT".equals(new String(magic, StandardCharsets.US_ASCII)) || file.readUnsignedShort() != 1) {
                throw new IOException("Not a dictionary file: " + path);
            }
            version = file.readUnsignedShort();
            source = file.readUTF();
            name = file.readUTF();
            languageCode = file.readUTF();
            flags = file.readUnsignedByte();
            audioFormat = file.readUnsignedByte();
            sourceLanguage = file.readUnsignedShort();
            targetLanguage = file.readUnsignedShort();
            // u32 fields are masked into a long so large values stay positive: 0xFFFFFFFF, read as
            // int -1, becomes 4294967295.
            entryCount = file.readInt() & 0xFFFFFFFFL;
            indexOffset = file.readInt() & 0xFFFFFFFFL;
            contentsOffset = file.readInt() & 0xFFFFFFFFL;
            // A length of 0 means the file has no contents document, and readContents then returns
            // null.
            contentsLength = file.readInt();
            for (int n = file.readUnsignedShort(); n > 0; n--) {
                String resource = file.readUTF();
                // Each value is {offset, length}. A repeated name replaces the earlier entry, and
                // LinkedHashMap keeps the names in file order.
                resources.put(resource, new long[] {file.readInt() & 0xFFFFFFFFL, file.readInt()});
            }
        } catch (IOException e) {
            // Closed on failure so that a rejected file does not keep its handle open.
            file.close();
            throw e;
        }
    }

    public void close() throws IOException {
        file.close();
    }

    public long getEntryCount() {
        return entryCount;
    }

    /**
     * Reads count entries from offset on; slots past the end repeat the last entry, so the window
     * stays sorted.
     */
    public synchronized void readEntries(long offset, int count, IndexEntry[] into) throws IOException {
        // into must already hold at least count entries, because fields are copied into them. With
        // entryCount 10, offset 8 and count 4, positions 8, 9, 9, 9 are read.
        for (int i = 0; i < count; i++) {
            long position = Math.min(offset + i, entryCount - 1);
            IndexEntry entry = readEntry(position);
            into[i].word = entry.word;
            into[i].block = entry.block;
            into[i].ordinal = entry.ordinal;
        }
    }

    public synchronized IndexEntry readEntry(long position) throws IOException {
        if (position < 0 || position >= entryCount) {
            throw new IOException("No entry " + position);
        }
        // The first seek reads the record's offset from the table, relative to indexOffset.
        // Position 5 reads the u32 at indexOffset + 20.
        file.seek(indexOffset + 4 * position);
        file.seek(indexOffset + (file.readInt() & 0xFFFFFFFFL));
        IndexEntry entry = new IndexEntry();
        entry.word = readUtf8(file.readUnsignedShort());
        entry.block = file.readInt();
        entry.ordinal = file.readUnsignedShort();
        return entry;
    }

    /**
     * Binary search over the whole index.
     */
    public synchronized EntryLocation locate(String word, TextComparator comparator) {
        try {
            if (entryCount == 0) {
                return new EntryLocation(-1, -1);
            }
            byte[] key = word.getBytes(StandardCharsets.UTF_8);
            long left = 0, right = entryCount - 1;
            while (left <= right) {
                long middle = (left + right) >>> 1;
                // No folding is applied, to match the order the index is sorted in. Each probe
                // reads one record from the file.
                int c = comparator.compare(key, readEntry(middle).word.getBytes(StandardCharsets.UTF_8), false, false);
                if (c == 0) {
                    return new EntryLocation(middle, middle);
                } else if (c < 0) {
                    right = middle - 1;
                } else {
                    left = middle + 1;
                }
            }
            // left is the insertion point; outside the first..last range there is no nearest entry
            return new EntryLocation(left == 0 || left == entryCount ? -1 : left, -1);
        } catch (IOException e) {
            // A read failure is reported like an empty index.
            return new EntryLocation(-1, -1);
        }
    }

    /**
     * The headwords and article documents of a data block, and the index position of its first
     * article.
     */
    public static class Block {
        public long firstPosition;
        public String[] headwords;
        public byte[][] articles;
    }

    public synchronized Block readBlock(int block) throws IOException {
        // The cast to long comes before the multiply; with int arithmetic, block 32768 * 65536 =
        // 2^31 would overflow.
        file.seek((long) block * BLOCK_SIZE);
        Block res = new Block();
        res.firstPosition = file.readInt() & 0xFFFFFFFFL;
        int count = file.readUnsignedShort();
        res.headwords = new String[count];
        res.articles = new byte[count][];
        for (int i = 0; i < count; i++) {
            res.headwords[i] = readUtf8(file.readUnsignedShort());
            // Each article is stored as a u32 length followed by that many document bytes.
            res.articles[i] = new byte[file.readInt()];
            file.readFully(res.articles[i]);
        }
        return res;
    }

    public synchronized byte[] readContents() throws IOException {
        if (contentsLength == 0) {
            // The result is null, not an empty array, when there is no contents document.
            return null;
        }
        byte[] res = new byte[contentsLength];
        file.seek(contentsOffset);
        file.readFully(res);
        return res;
    }

    public synchronized byte[] readResource(String name) throws IOException {
        long[] location = resources.get(name);
        if (location == null) {
            // An unknown resource name gives null rather than an exception.
            return null;
        }
        byte[] res = new byte[(int) location[1]];
        file.seek(location[0]);
        file.readFully(res);
        return res;
    }

    private String readUtf8(int length) throws IOException {
        byte[] bytes = new byte[length];
        file.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

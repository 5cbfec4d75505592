/*
 * Collects headwords with their documents, named resources and an optional contents document
 * through chained calls, then writes all of it in write. Records go into fixed-size data blocks
 * from block 1 in sorted headword order; resources, contents and the index follow, and the header
 * is written into block 0 last, once the offsets it holds are known. The static helpers build
 * documents as tag, length and content bytes.
 */
package com.fenlerel.dict.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes dictionary files in the format DataFile reads, with article documents in the
 * tagged stream of StreamDecoder (see the element helpers).
 */
public class DictionaryWriter {
    final String name;
    final String source;
    final String languageCode;
    /**
     * Starts as searchable; contents() and resource() add their flags with OR, and nothing clears
     * them.
     */
    int flags = DataFile.FLAG_SEARCHABLE;
    /**
     * Each resource() call overwrites this, so the header carries the format of the last resource
     * added.
     */
    int audioFormat = 0;
    byte[] contents;
    /**
     * Sorted by String order; a repeated headword replaces the earlier document.
     */
    final TreeMap<String, byte[]> entries = new TreeMap<>();
    final Map<String, byte[]> resources = new LinkedHashMap<>();

    public DictionaryWriter(String name, String source, String languageCode) {
        this.name = name;
        this.source = source;
        this.languageCode = languageCode;
    }

    public DictionaryWriter entry(String headword, byte[] document) {
        entries.put(headword, document);
        return this;
    }

    public DictionaryWriter contents(byte[] document) {
        contents = document;
        flags |= DataFile.FLAG_CONTENTS;
        return this;
    }

    public DictionaryWriter resource(String name, byte[] data, int format) {
        resources.put(name, data);
        flags |= DataFile.FLAG_AUDIO;
        audioFormat = format;
        return this;
    }

    /*
     * Documents: tag byte (class | constructed 0x20 | kind, or 0x1F and the kind in 7-bit groups),
     * then the length in 7-bit groups, high bit set on all but the last.
     */

    public static byte[] element(int type, byte[]... children) {
        // 0x60 is class 0x40 with the constructed bit 0x20; the children's bytes, concatenated,
        // are the content.
        return tlv(0x60, type, concat(children));
    }

    public static byte[] text(String s) {
        return tlv(0x00, 0x0C, s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] attribute(int slot, String value) {
        // Kinds start at 32, so for slot 1 the kind 33 takes the long form: tag 0x5F, then 0x21,
        // then the length.
        return tlv(0x40, 32 + slot, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] tlv(int tagClass, int kind, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Kinds below 0x1F fit in the tag's low five bits; 0x1F itself marks that the kind follows
        // in groups.
        if (kind < 0x1F) {
            out.write(tagClass | kind);
        } else {
            out.write(tagClass | 0x1F);
            writeGroups(out, kind);
        }
        writeGroups(out, content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    static void writeGroups(ByteArrayOutputStream out, int value) {
        // Starts at the group holding bits 28 and up and skips leading zero groups, so 300 becomes
        // 0x82 (300 >>> 7 = 2, high bit set) then 0x2C (300 & 0x7F = 44), and 0 becomes the single
        // byte 0x00.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public void write(File file) throws IOException {
        // Words in sorted order; blocks and ordinals keep, per word, its data block and its
        // position inside that block for the index.
        List<String> words = new ArrayList<>(entries.keySet());
        int[] blocks = new int[words.size()];
        int[] ordinals = new int[words.size()];

        // RandomAccessFile in rw mode does not shorten an existing file, so the old file is
        // removed first to leave no stale bytes after the new end.
        file.delete();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // data blocks from block 1
            int block = 0;
            ByteArrayOutputStream records = null;
            int first = 0, count = 0;
            // Runs one step past the last word with a null record, which flushes the block still
            // open.
            for (int i = 0; i <= words.size(); i++) {
                byte[] record = i < words.size() ? record(words.get(i), entries.get(words.get(i))) : null;
                // Six bytes cover the block's int first index and short count; a block is written
                // out when the next record would push it past BLOCK_SIZE, and a fresh block always
                // takes at least one record.
                if (records != null && (record == null || 6 + records.size() + record.length > DataFile.BLOCK_SIZE)) {
                    writeBlock(out, block, first, count, records.toByteArray());
                    records = null;
                }
                if (record == null) {
                    break;
                }
                if (records == null) {
                    records = new ByteArrayOutputStream();
                    block++;
                    first = i;
                    count = 0;
                }
                records.write(record, 0, record.length);
                blocks[i] = block;
                ordinals[i] = count++;
            }

            // Resources start at the block after the last data block; with no entries block is 0
            // and they start at BLOCK_SIZE.
            long offset = (long) (block + 1) * DataFile.BLOCK_SIZE;
            out.seek(offset);
            Map<String, long[]> resourceOffsets = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                resourceOffsets.put(resource.getKey(), new long[] {out.getFilePointer(), resource.getValue().length});
                out.write(resource.getValue());
            }
            long contentsOffset = out.getFilePointer();
            if (contents != null) {
                out.write(contents);
            }
            long indexOffset = out.getFilePointer();
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            DataOutputStream indexOut = new DataOutputStream(index);
            // The index is a table of one int per word followed by the word records; each table
            // entry is a record's offset from the index start, so with 3 words the first record
            // sits at 12.
            int recordStart = 4 * words.size();
            ByteArrayOutputStream indexRecords = new ByteArrayOutputStream();
            DataOutputStream recordOut = new DataOutputStream(indexRecords);
            for (int i = 0; i < words.size(); i++) {
                indexOut.writeInt(recordStart + recordOut.size());
                byte[] word = words.get(i).getBytes(StandardCharsets.UTF_8);
                recordOut.writeShort(word.length);
                recordOut.write(word);
                recordOut.writeInt(blocks[i]);
                recordOut.writeShort(ordinals[i]);
            }
            out.write(index.toByteArray());
            out.write(indexRecords.toByteArray());

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.write("MSDT".getBytes(StandardCharsets.US_ASCII));
            h.writeShort(1);
            h.writeShort(1);
            h.writeUTF(source);
            h.writeUTF(name);
            h.writeUTF(languageCode);
            h.writeByte(flags);
            h.writeByte(audioFormat);
            h.writeShort(9);
            h.writeShort(9);
            h.writeInt(words.size());
            h.writeInt((int) indexOffset);
            h.writeInt((int) contentsOffset);
            h.writeInt(contents != null ? contents.length : 0);
            h.writeShort(resourceOffsets.size());
            for (Map.Entry<String, long[]> resource : resourceOffsets.entrySet()) {
                h.writeUTF(resource.getKey());
                h.writeInt((int) resource.getValue()[0]);
                h.writeInt((int) resource.getValue()[1]);
            }
            out.seek(0);
            out.write(header.toByteArray());
        }
    }

    /**
     * A data record: short byte length of the UTF-8 headword, the headword bytes, the document
     * length as int, then the document.
     */
    static byte[] record(String headword, byte[] document) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] word = headword.getBytes(StandardCharsets.UTF_8);
        out.writeShort(word.length);
        out.write(word);
        out.writeInt(document.length);
        out.write(document);
        return bytes.toByteArray();
    }

    static void writeBlock(RandomAccessFile out, int block, int first, int count, byte[] records) throws IOException {
        out.seek((long) block * DataFile.BLOCK_SIZE);
        out.writeInt(first);
        out.writeShort(count);
        out.write(records);
    }
}

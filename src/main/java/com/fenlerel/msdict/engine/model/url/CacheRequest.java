/*
 * Builds the request text from fields that start as "unset": a non-negative mode or index, a
 * non-null id or query, and a dictionary id other than Integer.MIN_VALUE each add one "&" segment,
 * in a fixed order. PathResolver maps names back to the indexes of the same TYPE_NAMES and
 * MODE_NAMES arrays.
 */
package com.fenlerel.msdict.engine.model.url;

import android.net.Uri;

/**
 * Writes the request part of an engine command, "type[&mode][&key=value...]"; the command is
 * "dictionaryKey?request". PathResolver reads it back.
 */
public class CacheRequest {
    /**
     * Index 0 has no name, so toString needs type set to 1 through 6, and type 0 matches no text
     * when read back.
     */
    static final String[] TYPE_NAMES = {null, "article", "lookup", "scan", "cache", "check", "special"};
    static final String[] MODE_NAMES = {"list", "open", "locate", "data"};

    private byte type;
    private byte mode = -1;
    private String query;
    private int index = -1;
    private String id;
    private int dictionaryId = Integer.MIN_VALUE;

    public void setType(byte type) {
        this.type = type;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDictionaryId(byte dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    @Override
    public String toString() {
        // Example: type 2, mode 1, index 5 and query "a b" give "lookup&open&idx=5&q=a%20b".
        StringBuilder sb = new StringBuilder(TYPE_NAMES[type]);
        if (mode >= 0) {
            sb.append('&').append(MODE_NAMES[mode]);
        }
        if (index >= 0) {
            sb.append("&idx=").append(index);
        }
        if (id != null) {
            sb.append("&id=").append(Uri.encode(id));
        }
        if (query != null) {
            sb.append("&q=").append(Uri.encode(query));
        }
        if (dictionaryId != Integer.MIN_VALUE) {
            sb.append("&dict=").append(dictionaryId);
        }
        return sb.toString();
    }
}

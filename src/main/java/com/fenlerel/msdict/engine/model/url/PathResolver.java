/*
 * Splits a request on "&". The first segment must name a type, a segment without "=" names the
 * mode, and the "idx", "id" and "q" segments are decoded into fields. The getters expose what was
 * read, and getIndex, getArticleId and getPath all return the same idx value.
 */
package com.fenlerel.msdict.engine.model.url;

import android.net.Uri;

/**
 * Reads the request part of an engine command, as CacheRequest writes it.
 */
public class PathResolver {
    private int type;
    private int mode = -1;
    private int index = -1;
    private String value;
    private String query;

    /**
     * Returns null when the text is not a request.
     */
    public static PathResolver parse(String request) {
        if (request == null) {
            return null;
        }
        String[] parts = request.split("&");
        PathResolver res = new PathResolver();
        // TYPE_NAMES[0] is null, so indexOf never returns 0. The check of <= 0 therefore rejects
        // any unknown first segment, including the empty one that an empty request splits into.
        res.type = indexOf(CacheRequest.TYPE_NAMES, parts[0]);
        if (res.type <= 0) {
            return null;
        }
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                // An unknown mode name sets mode back to -1. When several mode segments occur, the
                // last one wins.
                res.mode = indexOf(CacheRequest.MODE_NAMES, parts[i]);
                continue;
            }
            String key = parts[i].substring(0, eq);
            // Keys other than idx, id and q, such as the dict segment that CacheRequest writes,
            // are decoded but then ignored.
            String val = Uri.decode(parts[i].substring(eq + 1));
            try {
                if (key.equals("idx")) {
                    res.index = Integer.parseInt(val);
                } else if (key.equals("id")) {
                    res.value = val;
                } else if (key.equals("q")) {
                    res.query = val;
                }
            } catch (NumberFormatException e) {
                // A non-numeric index, e.g. "idx=x", rejects the whole request rather than leaving
                // index at -1.
                return null;
            }
        }
        return res;
    }

    public static PathResolver fromQuery(String request) {
        return parse(request);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }

    public int getIndex() {
        return index;
    }

    public int getArticleId() {
        return index;
    }

    public int getPath() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public String getQuery() {
        return query;
    }
}

package com.fenlerel.msdict.engine.data.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The local copies of dictionaries, by dictionary URL; clearing one makes the engine copy it again.
 */
public class DictionaryCache {
    private static final Map<String, File> files = new HashMap<>();

    public static synchronized void put(String dictionaryUrl, File file) {
        files.put(dictionaryUrl, file);
    }

    public static synchronized void clear(String dictionaryUrl) {
        // Only files registered through put are deleted; an unknown URL changes nothing.
        File file = files.remove(dictionaryUrl);
        if (file != null) {
            file.delete();
        }
    }
}

/*
 * Splits and rebuilds article addresses at the first "?": the part before it is the dictionary
 * path, the rest the query.
 */
package com.fenlerel.msdict.engine.model.url;

/**
 * An article address, "dictionaryKey?request".
 */
public class ArticleId {
    private final String dictionaryPath;
    private final String query;

    ArticleId(String dictionaryPath, String query) {
        this.dictionaryPath = dictionaryPath;
        this.query = query;
    }

    public static ArticleId parse(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        // With no "?" the query is null and toString gives the bare path; "a?" keeps an empty
        // query and prints back as "a?".
        return q < 0 ? new ArticleId(url, null) : new ArticleId(url.substring(0, q), url.substring(q + 1));
    }

    /**
     * Resolves a link found in an article: "?request" stays in the base's dictionary.
     */
    public static ArticleId resolve(ArticleId base, String href) {
        if (href.startsWith("?") && base != null) {
            return new ArticleId(base.dictionaryPath, href.substring(1));
        }
        // Without a base, "?x" parses to an empty path with query "x".
        return parse(href);
    }

    public String getDictionaryPath() {
        return dictionaryPath;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return query == null ? dictionaryPath : dictionaryPath + "?" + query;
    }
}

/*
 * Checks that a CacheRequest survives toString and PathResolver.parse, with a query holding &, ?
 * and = coming back unchanged, that an article request has the exact text form article&open&idx=5,
 * that an unknown kind or a non-numeric index parses to null, and that ArticleId.resolve swaps the
 * query while keeping the file name.
 */
package com.fenlerel.msdict.engine.model.url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void requestsReadBackAsWritten() {
        CacheRequest lookup = new CacheRequest();
        lookup.setType((byte) 2);
        lookup.setQuery("salt & pepper?=");
        PathResolver parsed = PathResolver.parse(lookup.toString());
        assertEquals(2, parsed.getType());
        assertEquals("salt & pepper?=", parsed.getQuery());

        CacheRequest entry = new CacheRequest();
        entry.setType((byte) 1);
        entry.setMode((byte) 1);
        entry.setIndex(5);
        assertEquals("article&open&idx=5", entry.toString());
        assertEquals(5, PathResolver.parse(entry.toString()).getIndex());
        assertEquals(1, PathResolver.parse(entry.toString()).getMode());

        assertNull(PathResolver.parse("nonsense&idx=1"));
        assertNull(PathResolver.parse("article&idx=x"));
        assertEquals("a.dict?lookup&q=cat", ArticleId.resolve(ArticleId.parse("a.dict?article&idx=1"), "?lookup&q=cat").toString());
    }
}

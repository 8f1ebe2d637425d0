/*
 * Checks that page cache values stay with one instance until batchCommit, then reach any instance
 * of the same page id but not another, and that remove and removeAll clear them.
 */
package kd.tmc.fpm.business.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FpmPageCacheServiceTest {

    /** Job 103: values reach the shared cache only on batchCommit; another instance of the page reads them. */
    @Test
    void batchCommitSharesThePageValues() {
        FpmPageCacheService page = new FpmPageCacheService("pageA");
        page.put("k1", "v1");
        page.addList("l1", new String[]{"a", "b"});
        // A fresh instance reads null here because put and addList are not yet committed.
        assertNull(new FpmPageCacheService("pageA").get("k1"));
        page.batchCommit();

        FpmPageCacheService again = new FpmPageCacheService("pageA");
        assertEquals("v1", again.get("k1"));
        assertArrayEquals(new String[]{"a", "b"}, again.getList("l1"));
        assertNull(new FpmPageCacheService("pageB").get("k1"));

        page.remove("k1");
        // Before the commit, the removing instance reads an empty string rather than null.
        assertEquals("", page.get("k1"));
        page.batchCommit();
        assertNull(new FpmPageCacheService("pageA").get("k1"));

        page.removeAll();
        // The cleared list shows in a new instance even though no further batchCommit is made.
        assertEquals(0, new FpmPageCacheService("pageA").getList("l1").length);
    }
}

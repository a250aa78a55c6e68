package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The static assets of an offline package come from the cache manifest (its cached entries only)
 * or from a harness's includes (empty ones dropped); each entry names its application, file and
 * extension, and a "!"-joined name is a bundle of files.
 */
public class CacheManifestParserTest {

    private final CacheManifestParser parser = new CacheManifestParser();

    @Test
    public void manifestListsOnlyCachedEntriesOnce() {
        String manifest = "CACHE MANIFEST\n# v1\nwebwb/a_12.js\r\nNETWORK:\n*\nCACHE:\nwebwb/b.css\nwebwb/a_12.js\nFALLBACK:\n/ offline.html\n";
        assertEquals(Arrays.asList("webwb/a_12.js", "webwb/b.css"), parser.parseCacheManifest(manifest));
    }

    @Test
    public void harnessIncludesGiveTheirUrlsAndEmptyOnesAreDropped() {
        String assets = parser.removeEmptyScriptAndLinkIncludes(
                "<script src=''></script><script src=\"webwb/x.js\"></script><link rel='stylesheet' href=\"\"/><link href='webwb/y.css'>");
        assertEquals(Arrays.asList("webwb/x.js", "webwb/y.css"), parser.parseCacheManifest(assets));
    }

    @Test
    public void entryInfoSplitsApplicationNameHashAndBundle() {
        List<CacheManifestParser.ManifestEntryInfo> infos = parser.getStaticAssetEntryInfo(
                Arrays.asList("webwb/pzui_harness_1234.JS?v=2", "webwb/one!two.css", "noextension"));
        assertEquals(2, infos.size());
        CacheManifestParser.ManifestEntryInfo js = infos.get(0);
        assertEquals("webwb", js.getAppName());
        assertEquals("pzui_harness_1234", js.getFullFileName());
        assertEquals("pzui_harness", js.getFileName());
        assertEquals("js", js.getFileExtension());
        assertEquals("webwb/pzui_harness_1234.JS", js.getRelativePath());
        assertFalse(js.isBundle());
        assertTrue(infos.get(1).isBundle());
        assertEquals(Arrays.asList("one", "two"), infos.get(1).getFileNames());
    }
}

/*
 * Turns manifest or include text into parsed entries. getManifestEntryInfo renders the
 * pyCacheManifest rule, parseCacheManifest pulls the URLs out of the text, and
 * getStaticAssetEntryInfo runs each URL through ManifestEntryInfo.parse, dropping those it
 * rejects. For markup, removeEmptyScriptAndLinkIncludes belongs before parseCacheManifest. Apart
 * from the constant patterns, the parser keeps no state between calls.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the static assets an offline client must hold: either the entries of the application's
 * cache manifest (HTML5 manifest format: the explicit and CACHE: sections, comments and the
 * NETWORK:/FALLBACK: sections left out), or the script and style includes a harness emitted.
 * Each entry (a relative URL such as "webwb/pzui_harness_123.js") is described by a
 * ManifestEntryInfo.
 */
public class CacheManifestParser {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(CacheManifestParser.class);

	/** The HTML rule that renders the offline cache manifest. */
	private static final String MANIFEST_STREAM = "pyCacheManifest";
	/**
	 * Matches a whole script element, closing tag included, whose src is empty or only spaces, or
	 * a link whose href is; e.g. <script src=" "></script> matches but <script
	 * src="a.js"></script> does not.
	 */
	private static final Pattern EMPTY_INCLUDE = Pattern.compile(
			"<script\\b[^>]*\\bsrc\\s*=\\s*(\"\\s*\"|'\\s*')[^>]*>\\s*</script>|<link\\b[^>]*\\bhref\\s*=\\s*(\"\\s*\"|'\\s*')[^>]*/?>",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the URL between either kind of quote; a src of only spaces still matches here and
	 * trims to an empty entry, which is why empty includes are removed first.
	 */
	private static final Pattern INCLUDE_URL = Pattern.compile("<(?:script|link)\\b[^>]*\\b(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);
	private static final String BUNDLE_SEPARATOR = "!";

	/**
	 * Drops script and link includes whose URL is empty; they would only yield empty entries.
	 */
	public String removeEmptyScriptAndLinkIncludes(String assets) {
		if (assets == null) {
			return "";
		}
		return EMPTY_INCLUDE.matcher(assets).replaceAll("");
	}

	/**
	 * The URLs of the given text: the src/href of its includes when it holds markup, otherwise the
	 * cached entries of a manifest. Each URL is listed once, in the order met.
	 */
	public List<String> parseCacheManifest(String manifest) {
		// The LinkedHashSet keeps each URL at its first position and drops repeats.
		Set<String> entries = new LinkedHashSet<>();
		if (manifest == null) {
			return new ArrayList<>(entries);
		}
		Matcher includes = INCLUDE_URL.matcher(manifest);
		boolean markup = false;
		// A single include anywhere switches the whole text to markup mode, and then no manifest
		// lines are read at all.
		while (includes.find()) {
			markup = true;
			entries.add(includes.group(1).trim());
		}
		if (!markup) {
			// Lines before any section header belong to the explicit section and are cached; e.g.
			// "CACHE MANIFEST\na.js\nNETWORK:\n*\nCACHE:\nb.css\na.js" yields [a.js, b.css].
			boolean caching = true;
			for (String raw : manifest.split("\\r?\\n")) {
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#") || line.equals("CACHE MANIFEST")) {
					continue;
				}
				// Any trimmed line ending in a colon is taken as a section header, and only CACHE:
				// turns caching back on.
				if (line.endsWith(":")) {
					caching = line.equals("CACHE:");
					continue;
				}
				if (caching) {
					entries.add(line);
				}
			}
		}
		return new ArrayList<>(entries);
	}

	/**
	 * Keeps the input order; neither the list nor any entry in it may be null, since both are
	 * dereferenced.
	 */
	public List<ManifestEntryInfo> getStaticAssetEntryInfo(List<String> entries) {
		List<ManifestEntryInfo> infos = new ArrayList<>();
		for (String entry : entries) {
			ManifestEntryInfo info = ManifestEntryInfo.parse(entry);
			if (info != null) {
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * The entries of the application's cache manifest, rendered from its HTML rule.
	 */
	public List<ManifestEntryInfo> getManifestEntryInfo() {
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-Obj-HTML");
		keys.putString("pyClassName", "@baseclass");
		keys.putString("pyStreamName", MANIFEST_STREAM);
		ClipboardPage primary = tools.getPrimaryPage();
		// With no primary page, a temporary @baseclass page stands in for the render and is
		// removed right after, so the clipboard is left as it was found.
		boolean temporary = primary == null;
		if (temporary) {
			primary = tools.createPage("@baseclass", "");
		}
		String manifest = tools.getStream(keys, primary);
		if (temporary) {
			primary.removeFromClipboard();
		}
		// Collections.emptyList is immutable, so callers must not add to the result in this case,
		// unlike the list getStaticAssetEntryInfo returns.
		if (manifest == null) {
			oLog.error("Cache manifest " + MANIFEST_STREAM + " could not be rendered");
			return Collections.emptyList();
		}
		return getStaticAssetEntryInfo(parseCacheManifest(manifest));
	}

	/**
	 * One manifest entry, e.g. "webwb/pzui_harness_1234.js?v=1": application "webwb", full file
	 * name "pzui_harness_1234", file name "pzui_harness" (the trailing hash dropped), extension
	 * "js". A file name joining several files with "!" is a bundle of those files.
	 */
	public static class ManifestEntryInfo {

		private final String entry;
		private final String relativePath;
		private final String appName;
		private final String fullFileName;
		private final String fileName;
		private final String fileExtension;
		private final List<String> fileNames;

		ManifestEntryInfo(String entry, String relativePath, String appName, String fullFileName, String fileName, String fileExtension,
				List<String> fileNames) {
			this.entry = entry;
			this.relativePath = relativePath;
			this.appName = appName;
			this.fullFileName = fullFileName;
			this.fileName = fileName;
			this.fileExtension = fileExtension;
			this.fileNames = fileNames;
		}

		/**
		 * Returns null after a debug log when the last path segment is empty, has no dot, or has
		 * its last dot first; e.g. "webwb/", "README" and ".js" are all skipped. The query string
		 * is cut off before any '/' or '.' is looked at.
		 */
		static ManifestEntryInfo parse(String entry) {
			String path = entry;
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			// Strips any run of leading "/" and "./" prefixes; e.g. "./webwb/a.js" becomes
			// "webwb/a.js".
			while (path.startsWith("/") || path.startsWith("./")) {
				path = path.substring(path.indexOf('/') + 1);
			}
			int slash = path.lastIndexOf('/');
			String file = path.substring(slash + 1);
			int dot = file.lastIndexOf('.');
			if (file.isEmpty() || dot <= 0) {
				oLog.debug("Skipping manifest entry without a file name and extension: " + entry);
				return null;
			}
			// After stripping, slash is never 0, so a positive slash means the entry has a
			// directory; appName is then the first segment, not the whole directory, and a bare
			// file name falls back to webwb.
			String appName = slash > 0 ? path.substring(0, path.indexOf('/')) : "webwb";
			String fullFileName = file.substring(0, dot);
			String extension = file.substring(dot + 1).toLowerCase();
			// Only a trailing underscore and digits are removed: "a_1_2" gives "a_1", and
			// "pzui_harness" is unchanged.
			String shortName = fullFileName.replaceFirst("_\\d+$", "");
			List<String> names = new ArrayList<>();
			// e.g. "/a/b/x!y.CSS" gives path "a/b/x!y.CSS", appName "a", extension "css" and names
			// [x, y]; empty pieces are skipped, so "!!.js" gives no names and is not a bundle.
			if (fullFileName.contains(BUNDLE_SEPARATOR)) {
				for (String name : Arrays.asList(fullFileName.split(BUNDLE_SEPARATOR))) {
					if (!name.isEmpty()) {
						names.add(name);
					}
				}
			}
			return new ManifestEntryInfo(entry, path, appName, fullFileName, shortName, extension, names);
		}

		public String getEntry() {
			return entry;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public String getAppName() {
			return appName;
		}

		public String getFullFileName() {
			return fullFileName;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFileExtension() {
			return fileExtension;
		}

		public boolean isBundle() {
			return !fileNames.isEmpty();
		}

		/**
		 * Returns the stored list itself, not a copy, so changes to it change this entry.
		 */
		public List<String> getFileNames() {
			return fileNames;
		}
	}
}

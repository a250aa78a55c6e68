/*
 * Each method returns content as a string or byte stream and turns a missing source into empty
 * content rather than null, logging the miss. File rules are opened by application, file name and
 * extension, and assembled files come through the node's static content utilities. Relative paths
 * are read as web-accessible files in 8 KB chunks. The extension sets and isAssembledFile let a
 * caller decide how to treat a manifest entry.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the content of the static files (scripts, styles, images, fonts) that the offline
 * package carries: from their file rules (Rule-File-Text, Rule-File-Binary, whose pyFileSource
 * holds the text or the Base64 of the bytes), from the assembled static content of the node
 * (System-Static-Content), or from the web-accessible file of a relative path.
 */
public class StaticContentProvider {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(StaticContentProvider.class);

	/**
	 * Extensions are matched after lowercasing with Locale.ROOT, so "PNG" and "png" both count;
	 * null never matches.
	 */
	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList("png", "gif", "jpg", "jpeg", "bmp", "ico", "svg", "webp"));
	private static final Set<String> BINARY_EXTENSIONS = new HashSet<>(Arrays.asList("woff", "woff2", "ttf", "eot", "otf", "pdf", "swf", "zip"));
	/** Assembled skin and harness styles exist only as assembled static content. */
	private static final String[] ASSEMBLED_PREFIXES = { "pzskinv2_", "pzharnessv2_" };
	private static final String PY_FILE_SOURCE = "pyFileSource";

	private PublicAPI getTools() {
		return ThreadContainer.get().getPublicAPI();
	}

	public boolean isImageFile(String fileExtension) {
		return fileExtension != null && IMAGE_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.ROOT));
	}

	public boolean isBinaryFile(String fileExtension) {
		return fileExtension != null && BINARY_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.ROOT));
	}

	/**
	 * True for a manifest entry whose file is one of the assembled files.
	 */
	public boolean isAssembledFile(String entry) {
		if (entry == null) {
			return false;
		}
		// Only the last path segment is tested: "webwb/pzSkinV2_app.css" becomes
		// "pzskinv2_app.css" and matches. With no slash, lastIndexOf gives -1, so the whole entry
		// is used.
		String name = entry.substring(entry.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		for (String prefix : ASSEMBLED_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public String getAssembledFile(String appName, String fullFileName, String fileExtension) {
		PegaAPI tools = (PegaAPI) getTools();
		ClipboardPage assembled = tools.getStaticContentUtils().getAssembledFile((PegaDatabase) tools.getDatabase(), appName, fullFileName, fileExtension);
		// A missing assembled page yields the empty string rather than null, like the file rule
		// readers below.
		return assembled == null ? "" : assembled.getString(PY_FILE_SOURCE);
	}

	/**
	 * The Base64 content of a binary file rule, as it is stored.
	 */
	public String getBinaryFileContent(String appName, String fileName, String fileExtension) {
		ClipboardPage rule = openFileRule("Rule-File-Binary", appName, fileName, fileExtension);
		// The Base64 text is returned undecoded, and a missing rule gives the empty string.
		return rule == null ? "" : rule.getString(PY_FILE_SOURCE);
	}

	public String getFileData(String appName, String fileName, String fileExtension) {
		ClipboardPage rule = openFileRule("Rule-File-Text", appName, fileName, fileExtension);
		return rule == null ? "" : rule.getString(PY_FILE_SOURCE);
	}

	private ClipboardPage openFileRule(String ruleClass, String appName, String fileName, String fileExtension) {
		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", ruleClass);
		keys.putString("pyApplicationName", appName);
		keys.putString("pyFileName", fileName);
		keys.putString("pyFileType", fileExtension);
		try {
			// A rule that cannot be opened is logged only at debug level and read as absent, so
			// callers get empty content.
			return getTools().getDatabase().open(keys, false);
		} catch (DatabaseException e) {
			oLog.debug("No " + ruleClass + " " + appName + "/" + fileName + "." + fileExtension);
			return null;
		}
	}

	public ByteArrayOutputStream getBinaryDataForRelativePath(String relativePath) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PRFile file = ((PegaAPI) getTools()).getStaticContentUtils().getWebAccessibleFile(relativePath);
		// A missing file yields an empty stream, never null, so getFileDataForRelativePath then
		// decodes to the empty string.
		if (file == null || !file.exists()) {
			oLog.error("Static asset not found: " + relativePath);
			return out;
		}
		try (InputStream in = new PRInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; an IOException
			// mid-read keeps the bytes already copied and is logged.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			oLog.error("Cannot read static asset " + relativePath, e);
		}
		return out;
	}

	public String getFileDataForRelativePath(String relativePath) {
		// The collected bytes are decoded as UTF-8.
		return new String(getBinaryDataForRelativePath(relativePath).toByteArray(), StandardCharsets.UTF_8);
	}
}

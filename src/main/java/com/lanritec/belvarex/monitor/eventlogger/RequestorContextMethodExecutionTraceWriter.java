/*
 * Stores method execution traces as UTF-8 files with a .json suffix under a per-requestor
 * directory below the service export root. Each trigger gets a subdirectory named from its
 * category and zero-padded id, and each event becomes one file named from its sanitized id.
 * bundleTracesFor lists that subdirectory's .json files and streams each one into its own zip
 * entry. Write failures are logged, not thrown.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFilenameFilter;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RequestorContextMethodExecutionTraceWriter implements
        MethodExecutionTraceStorage {

	private static final String VERSION = ModuleVersion
	        .register("$Id: RequestorContextMethodExecutionTraceWriter.java 154216 2015-09-17 16:49:58Z RobinHale $");
	private static final LogHelper oLog = new LogHelper(
	        RequestorContextMethodExecutionTraceWriter.class);
	/**
	 * Matches on the name suffix only, and case-sensitively, so a file ending in .JSON is left out
	 * of bundles.
	 */
	private static final PRFilenameFilter oJsonFilter = new PRFilenameFilter() {

		@Override
		public boolean accept(PRFile aCandidateLocation, String aCandidateName) {
			return aCandidateName.endsWith(".json");
		}

	};
	/**
	 * Each run of characters other than ASCII letters and digits becomes a single underscore, so
	 * an event id such as req:12/a becomes req_12_a.
	 */
	private static final Pattern mNonAZ = Pattern.compile("[^A-Za-z0-9]+");

	private final String mPath;

	public RequestorContextMethodExecutionTraceWriter(
	        final String aRequestorId) {
		// The id is the last directory level, so an empty one would place traces directly under
		// MethodExecutionTraces.
		if ((aRequestorId == null) || (aRequestorId.length() == 0)) {
			throw new IllegalArgumentException(
			        "Must provide a valid requestor id");
		}

		mPath = PREngineProvider.getExec().getStaticContentConfig()
		        .getServiceExportRoot()
		        + "/MethodExecutionTraces/" + aRequestorId + "/";
	}

	@Override
	public void write(final MethodExecutionTraceTrigger aTrigger,
	        final String aId, final MethodExecutionRecord aRecord) {
		final String fileName = createTraceFileName(aTrigger, aId);

		PRWriter writer = null;

		try {
			writer = new PRWriter(new PRFileInternal(fileName), "UTF-8");
			aRecord.serialize(writer);
		} catch (final Exception e) {
			oLog.error("Error writing method execution trace " + aId, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (final IOException e) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Error closing writer", e);
					}
				}
			}
		}
	}

	private String createTraceFileName(final MethodExecutionTraceTrigger aTrigger , final String aEventId) {
		final StringBuilder buffer = StringBuilderFactory.acquire(256);

		buffer.append(createTriggerDirName(aTrigger));

		buffer.append(mNonAZ.matcher(aEventId).replaceAll("_"));
		buffer.append(".json");

		return StringBuilderFactory.exchangeForString(buffer);
	}

	private String createTriggerDirName(final MethodExecutionTraceTrigger aTrigger) {
		final StringBuilder buffer = StringBuilderFactory.acquire(256);

		// For category Rule and id 42 this appends Rule_00000042 and then a slash, giving mPath
		// followed by Rule_00000042/.
		buffer.append(mPath).append(
		        String.format("%s_%08d", aTrigger.getCategory(),
		                aTrigger.getId()));

		buffer.append('/');

		return StringBuilderFactory.exchangeForString(buffer);
	}

	@Override
	public void bundleTracesFor(final MethodExecutionTraceTrigger aTrigger,
	        final ZipOutputStream aOutputStream) throws Exception {
		final PRFile traceDir = new PRFileInternal(
		        createTriggerDirName(aTrigger));
		final String[] jsonFiles = traceDir.list(oJsonFilter);
		// One 128 KiB buffer is reused for every file in the bundle.
		final byte[] buffer = new byte[131072];

		// If list returns null, nothing is added to the stream.
		if (jsonFiles != null) {
			PRFile jsonFile;
			InputStream input;

			int read;

			for (int i = 0; i < jsonFiles.length; i++) {
				jsonFile = new PRFileInternal(traceDir, jsonFiles[i]);

				// Entries are named by bare file name. putNextEntry closes the previous entry, and
				// the last entry stays open for the caller to close or finish.
				aOutputStream.putNextEntry(new ZipEntry(jsonFile.getName()));

				input = new BufferedInputStream(new PRInputStream(jsonFile));

				read = -1;

				try {
					while ((read = input.read(buffer)) != -1) {
						aOutputStream.write(buffer, 0, read);
					}
				} finally {
					try {
						input.close();
					} catch (final Exception e) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Problem closing JSON file during bundling", e);
						}
					}
				}
			}
		}
	}
}

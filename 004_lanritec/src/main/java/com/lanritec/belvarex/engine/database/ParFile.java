/*
 * Builds and reads a multi-part archive of clipboard pages, whose pages sit in five embedded jars
 * (BasePages, RulePages, GeneralPages, BaseTemplates, GeneralTemplates), or, for a RulesMove file,
 * in one jar. The (PRFile, boolean) constructors open a JarOutputStream and empty embedded jars:
 * putPage routes each page to a jar and records it in the inventory, and close packs the jars, the
 * serialized inventory and the info into the output. The (PRFile, Properties) constructors unpack
 * the archive into a staging directory and then load or rebuild the inventory by walking the jars
 * through hasNextPage and nextPage. getPage uses the inventory to find the right jar and entry,
 * and applies template substitutions where needed. Both modes share mEmbeddedJars, mInventory and
 * mTempDir, and close removes the staging directory.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.OSFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

/* ------------------------------------------------------------------
 *
 * ParFile
 *
 * Impl for interface 'com.lanritec.belvarex.priv.rulemgmt.PegaArchive'
 *
 * Functionality:
 *
 *   A high-level wrapper around JDK/JAR I/O
 *
 *   It allows file-like control over the PAR file's structure while
 *   hiding the details of physical implementation.
 *   Also reads and writes a PAR/SAR with pages in either XML or Serializable forms.
 *
 * Creation:  The (PRFile, boolean) constructors create an archive for writing.
 *            The (PRFile, Properties) constructors open an archive for reading,
 *            inflating its pieces into a staging directory managed by EmbeddedJar
 *            objects. ParFile uses these to scan, read and store Pages.
 *            On close of a written archive, the embedded jars are packed into
 *            the newly constructed parfile.
 *
 * ------------------------------------------------------------------
 */
public final class ParFile implements PegaArchive {
	// -----------------------------------
	// Version string
	public static final String COPYRIGHT = "Copyright (c) 2002  Example Vendor Inc.";
	/**
	 * Registers the module identifier string with ModuleVersion once, when the class loads.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: ParFile.java,v 1.75.2.2 2007/05/21 19:43:29 devuser Exp $");

	// -----------------------------------
	// Logging
	private static final LogHelper oLog = new LogHelper(ParFile.class);

	// -----------------------------------
	// Member vars
	private int mParFileType = ParUtils.FILETYPE_UNKNOWN;

	private final String INVENTORY_FILE = "META-INF/inventory.ser";
	private final String INFO_FILE = "META-INF/info.ser";
	private final String PEGAMOVEXML_FILE = "PegaMOVE.xml";

	private JarOutputStream mParOS = null;

	/**
	 * Maps a jar key ("BasePages", "RulesMove" and so on) to its EmbeddedJar; putPage, getPage,
	 * nextPage and close all look up jars by these literal keys.
	 */
	private HashMap mEmbeddedJars = null;

	private ParInventory mInventory = null;
	private ParInfo mParInfo = null;

	/**
	 * Used by getPropertyParams before it falls back to the inventory.
	 */
	private ClipboardPage m51PropertyList = null;

	protected Properties mTemplateSubstitutions = null;

	/**
	 * Side-channel results of the latest nextPage call; scanForInventory reads them straight after
	 * each call to tag the page it got.
	 */
	private boolean mLastPageIsTemplate = false;
	private String mLastPageJarName = "";
	private String mEntryName = "";

	/**
	 * Staging directory under ParUtils.getStageDirectory(), named after the archive file minus its
	 * last extension; close deletes it in both modes.
	 */
	private File mTempDir = null;

	// ------------------------------------------------------------------------
	// Public interface

	public ArrayList getRuleSetVersionPreRequisites() throws InvalidStreamError {
		// Collects the distinct pyRequiresRuleSetVersion values of every Rule-RuleSet-Version
		// instance, in first-seen order. Each such page is loaded in full through getPage.
		// Example: versions requiring ["A:01"] and ["A:01","B:02"] give [A:01, B:02].
		ArrayList rsvprList = new ArrayList();
		Iterator iter = mInventory.iterator();
		while (iter.hasNext()) {
			ParInventory.InstanceInfo info = (ParInventory.InstanceInfo) iter
					.next();
			if (info.getClassName().equals("Rule-RuleSet-Version")) {
				ClipboardPage rsvPage = getPage(info.getKey());
				if (rsvPage != null) {
					ClipboardProperty requiresProp = rsvPage
							.getIfPresent("pyRequiresRuleSetVersion");
					if (requiresProp != null) {
						Iterator reqIter = requiresProp.iterator();
						while (reqIter.hasNext()) {
							ClipboardProperty aPreReqProp = (ClipboardProperty) reqIter
									.next();
							String aPreReq = aPreReqProp.getStringValue();
							if (!rsvprList.contains(aPreReq)) {
								rsvprList.add(aPreReq);
							}
						}
					}
				} else {
					// An inventory entry whose page cannot be loaded is logged and skipped, not
					// treated as an error.
					oLog.infoForced("Page is null for: " + info.getKey());
				}
			}
		}
		return rsvprList;
	}

	public ClipboardPage getPropertyParams() throws InvalidStreamError {
		// The inventory's property params are returned only when no page list has been set here.
		if (m51PropertyList != null)
			return m51PropertyList;
		else
			return mInventory.getPropertyParams();
	}

	public Inventory getInventory() {
		return mInventory;
	}

	public ArchiveInfo getArchiveInfo() {
		return mParInfo;
	}

	public boolean isValid() {
		return ParUtils.isArchiveParLike(mParFileType);
	}

	public String getArchiveType() {
		return ParUtils.getArchiveTypeString(mParFileType);
	}

	public void setSaveMode(int saveMode) {
		mInventory.setSaveMode(saveMode);
	}

	public boolean hasSaveMode(int saveMode) {
		return mInventory.hasSaveMode(saveMode);
	}

	public ParFile(PRFile prFile, boolean storeAsXml) throws IOException {
		// Writing constructor with the default sort order of 2, as used by the matching reading
		// constructor.
		this(prFile, storeAsXml, 2);
	}

	public ParFile(PRFile prFile, boolean storeAsXml, int sortOrder)
			throws IOException {
		mEmbeddedJars = new HashMap();

		// The sort order is kept by the inventory and shapes the order in which entries are kept
		// there.
		mInventory = new ParInventory(sortOrder);
		mParInfo = new ParInfo();

		initParOS(prFile, storeAsXml);
	}

	private void initParOS(PRFile prFile, boolean storeAsXml)
			throws IOException {
		String fileName = prFile.getName();
		// Rejects names with spaces before any output file or staging path is created.
		if (fileName.indexOf(" ") >= 0) {
			throw new IOException(
					"Archive file name must not contain spaces: '" + fileName
							+ "'");
		}

		String stagingDirName = "";
		// The staging name drops only the last extension: "app.v1.par" gives "app.v1", and a name
		// with no dot is used as it stands.
		if (fileName.indexOf(".") == -1) {
			stagingDirName = fileName;
		} else {
			stagingDirName = fileName.substring(0, fileName.lastIndexOf("."));
		}

		mTempDir = new File(ParUtils.getStageDirectory(), "/" + stagingDirName);

		// JAR stuff
		StringBuffer manifestBuf = null;
		try {
			manifestBuf = new StringBuffer();
			// The manifest carries only the version header; the blank line ends the main section
			// so the Manifest parser accepts it.
			manifestBuf.append("Manifest-Version: 1.0\n\n");
			InputStream manifestIS = null;
			try {
				manifestIS = new ByteArrayInputStream(manifestBuf.toString()
						.getBytes("UTF-8"));

				Manifest manifest = null;
				try {
					manifest = new Manifest(manifestIS);

					// Output passes through an Adler32 CheckedOutputStream into PROutputStream;
					// the JarOutputStream writes the manifest as its first entry.
					mParOS = new JarOutputStream(new CheckedOutputStream(
							new PROutputStream(prFile), new Adler32()),
							manifest);

					mParOS.setMethod(ZipOutputStream.DEFLATED);

					// Every page jar is created up front because putPage and close fetch them by
					// key without null checks.
					mEmbeddedJars.put("BasePages", new EmbeddedJar(mTempDir,
							"BasePages", storeAsXml));
					mEmbeddedJars.put("RulePages", new EmbeddedJar(mTempDir,
							"RulePages", storeAsXml));
					mEmbeddedJars.put("GeneralPages", new EmbeddedJar(mTempDir,
							"GeneralPages", storeAsXml));
					mEmbeddedJars.put("BaseTemplates", new EmbeddedJar(
							mTempDir, "BaseTemplates", storeAsXml));
					mEmbeddedJars.put("GeneralTemplates", new EmbeddedJar(
							mTempDir, "GeneralTemplates", storeAsXml));
				} finally {
					manifest = null;
				}
			} finally {
				manifestIS = null;
			}
		} finally {
			manifestBuf = null;
		}
	}

	public ParFile(PRFile prFile, Properties propSubs)
			throws InvalidStreamError {
		this(prFile, propSubs, 2);
	}

	public ParFile(PRFile prFile, Properties propSubs, int sortOrder)
			throws InvalidStreamError {
		// Fails fast on a null file before any staging directory is touched.
		if (prFile == null) {
			throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", "Stream is null");
		}

		mTemplateSubstitutions = propSubs;

		mEmbeddedJars = new HashMap();
		try {
			// The detected type decides between the single-jar RulesMove layout and the five-jar
			// layout for the rest of this constructor and for every later read.
			mParFileType = ParUtils.getArchiveType(prFile);
		} catch (IOException ioEx) {
			throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", ioEx.getMessage());
		}
		mInventory = new ParInventory(sortOrder);

		String fileName = prFile.getName();
		String stagingDirName = fileName;
		if (fileName.lastIndexOf(".") != -1) {
			stagingDirName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		mTempDir = new File(ParUtils.getStageDirectory(), "/"
				+ stagingDirName);

		if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			try {
				// A RulesMove file is copied whole into the staging directory and opened as one
				// jar, with no unpacking.
				ParUtils.copyPRFileToFile(prFile, new File(mTempDir, prFile
						.getName()));
				mEmbeddedJars.put("RulesMove", new EmbeddedJar(new File(
						mTempDir, prFile.getName())));
			} catch (IOException ioEx) {
				throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", ioEx.getMessage());
			}

			oLog.infoForced("Performing full parse on RulesMove file.");
			// RulesMove files carry no stored inventory, so the inventory is always rebuilt by
			// walking every page.
			scanForInventory();

			ClipboardPage pegamovePage = null;
			try {
				// Archive info for RulesMove comes from the PegaMOVE.xml page; if it is missing,
				// mParInfo stays null.
				pegamovePage = ((EmbeddedJar) mEmbeddedJars.get("RulesMove"))
						.getPage(prFile.getName(), PEGAMOVEXML_FILE);
				if (pegamovePage != null) {
					mParInfo = new ParInfo(pegamovePage);
				}
			} finally {
				pegamovePage = null;
			}

		} else {
			try {
				// Inflate the archive into the staging directory
				ParUtils.inflate(prFile, mTempDir);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", ioEx.getMessage());
			}

			try {
				mEmbeddedJars.put("BasePages", new EmbeddedJar(mTempDir,
						"BasePages"));
				mEmbeddedJars.put("RulePages", new EmbeddedJar(mTempDir,
						"RulePages"));
				mEmbeddedJars.put("GeneralPages", new EmbeddedJar(mTempDir,
						"GeneralPages"));
				mEmbeddedJars.put("BaseTemplates", new EmbeddedJar(mTempDir,
						"BaseTemplates"));
				mEmbeddedJars.put("GeneralTemplates", new EmbeddedJar(mTempDir,
						"GeneralTemplates"));
			} catch (IOException ioEx) {
				throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", ioEx.getMessage());
			}

			// A missing, old-format or unreadable stored inventory falls back to a full scan; only
			// an I/O failure aborts the constructor.
			if (!loadInventory()) {
				oLog
						.infoForced("Inventory not found or corrupted, performing full parse on file.");
				scanForInventory();
			}

			byte[] infoStream = null;
			try {
				infoStream = ParUtils.getFileContent(new File(mTempDir,
						INFO_FILE));
				if (infoStream != null) {
					ObjectInputStream in = null;
					try {
						in = new ObjectInputStream(new FileInputStream(
								new File(mTempDir, INFO_FILE)));
						// The filter allows only ParInfo and TreeSet and rejects every other class
						// with "!*"; a rejection surfaces as InvalidClassException, is logged by
						// the catch below, and leaves mParInfo null.
						in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.lanritec.belvarex.engine.database.ParInfo;java.util.TreeSet;!*"));
						mParInfo = (ParInfo) in.readObject();
					} catch (ClassNotFoundException cnfEx) {
						oLog
								.infoForced("Failed to load Archive Info due to Class Not Found: "
										+ cnfEx.getMessage());
					} catch (InvalidClassException icEx) {
						oLog
								.infoForced("Failed to load Archive Info of previous version in "
										+ mTempDir.getAbsolutePath());
					} finally {
						if (in != null) {
							in.close();
							in = null;
						}
					}
				}
			} catch (IOException ioEx) {
				throw new InvalidStreamError("ParFile", "ParFile(PRFile, Properties, int)", ioEx.getMessage());
			} finally {
				infoStream = null;
			}
		}

		// Run after either path, because a deserialized inventory carries the sort order it was
		// written with rather than the one given here.
		mInventory.validateMapOrder(sortOrder);

		// Scanning may have moved the jars' page cursors, so every jar in use is reset here, after
		// any scan, before callers read pages.
		if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			((EmbeddedJar) mEmbeddedJars.get("RulesMove")).resetForRead();
		} else {
			((EmbeddedJar) mEmbeddedJars.get("BasePages")).resetForRead();
			((EmbeddedJar) mEmbeddedJars.get("RulePages")).resetForRead();
			((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).resetForRead();
			((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).resetForRead();
			((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).resetForRead();
		}
	}

	public void close() throws IOException {

		// Each embedded jar is closed before its spanned files are copied into the output below.
		Iterator iter = mEmbeddedJars.values().iterator();
		while (iter.hasNext()) {
			EmbeddedJar emJar = (EmbeddedJar) iter.next();
			emJar.close();
		}

		// Only a writable archive has mParOS; a read archive skips straight to deleting the
		// staging directory.
		if (mParOS != null) {
			// Jars are packed in a fixed order, followed by the inventory and then the info entry.
			writeEmbeddedJarsToParFile(((EmbeddedJar) mEmbeddedJars
					.get("BasePages")).getSpannedJars());
			writeEmbeddedJarsToParFile(((EmbeddedJar) mEmbeddedJars
					.get("RulePages")).getSpannedJars());
			writeEmbeddedJarsToParFile(((EmbeddedJar) mEmbeddedJars
					.get("GeneralPages")).getSpannedJars());
			writeEmbeddedJarsToParFile(((EmbeddedJar) mEmbeddedJars
					.get("BaseTemplates")).getSpannedJars());
			writeEmbeddedJarsToParFile(((EmbeddedJar) mEmbeddedJars
					.get("GeneralTemplates")).getSpannedJars());

			mParOS.putNextEntry(new JarEntry(INVENTORY_FILE));
			// A fresh ObjectOutputStream per entry; it is flushed but not closed, because closing
			// it would also close mParOS.
			ObjectOutputStream out = new ObjectOutputStream(mParOS);

			out.writeObject(mInventory);
			out.flush();

			mParOS.closeEntry();

			if (mParInfo != null) {
				mParOS.putNextEntry(new JarEntry(INFO_FILE));
				out = new ObjectOutputStream(mParOS);

				out.writeObject(mParInfo);
				out.flush();

				mParOS.closeEntry();
			}
			// Closing the jar stream writes the central directory; clearing mParOS stops a second
			// close from writing again.
			mParOS.close();
			mParOS = null;
		}

		if (mTempDir != null && !OSFileUtils.deleteDirectory(mTempDir, true)) {
			oLog.warnForced("Failed to delete temporary parfile component: "
					+ mTempDir.getAbsolutePath());
		}
	}

	/**
	 * Copies each file in the list into its own entry, named after the file plus ".jar" (a file
	 * "X" becomes "X.jar"). It needs a writable archive, since it writes to mParOS; an empty list
	 * writes nothing.
	 */
	public void writeEmbeddedJarsToParFile(ArrayList embeddedJars)
			throws IOException {

		int ct = 0;

		File tmpfile = null;
		for (ct = 0; ct < embeddedJars.size(); ct++) {
			try {
				tmpfile = (File) embeddedJars.get(ct);

				JarEntry jarEntry = null;
				try {
					jarEntry = new JarEntry(tmpfile.getName() + ".jar");
					mParOS.putNextEntry(jarEntry);

					byte[] buffer = null;
					InputStream in = null;
					try {
						buffer = new byte[1024]; // read in 1KB at a time
						in = new FileInputStream(tmpfile);
						int len = 0;
						// read returns -1 only at end of file, so a zero-length read simply writes
						// nothing and the loop goes on.
						while ((len = in.read(buffer)) >= 0) {
							mParOS.write(buffer, 0, len);
						}
						mParOS.closeEntry();
					} finally {
						buffer = null;

						if (in != null) {
							in.close();
							in = null;
						}
					}
				} finally {
					jarEntry = null;
				}
			} finally {
				tmpfile = null;
			}
		}
	}

	/**
	 * Replaces mInventory with the stored one and returns true; returns false when the file is
	 * absent, is in the older instanceinfo form, or fails to deserialize. Only an IOException is
	 * rethrown, as InvalidStreamError.
	 */
	private boolean loadInventory() throws InvalidStreamError {
		try {
			if (ParUtils.getFileContent(new File(mTempDir, INVENTORY_FILE)) != null) {
				ObjectInputStream in = null;
				try {
					in = new ObjectInputStream(new FileInputStream(new File(
							mTempDir, "META-INF/inventory.ser")));
					// Allows ParInventory, its nested classes, TreeMap and Date, and rejects all
					// other classes; a rejected class lands in the InvalidClassException branch
					// and so triggers a full scan.
					in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.lanritec.belvarex.engine.database.ParInventory;com.lanritec.belvarex.engine.database.ParInventory$*;java.util.TreeMap;java.util.Date;!*"));
					mInventory = (ParInventory) in.readObject();

					return true;
				} catch (ClassNotFoundException cnfEx) {
					oLog.infoForced("Failed to load inventory due to Class Not Found: " + cnfEx.getMessage());
					return false;
				} catch (InvalidClassException icEx) {
					oLog.infoForced("Failed to load earlier v5.3 inventory due to definition change");
					return false;
				} finally {
					if (in != null) {
						in.close();
						in = null;
					}
				}
			} else if (ParUtils.getFileContent(new File(mTempDir,
					"META-INF/instanceinfo")) != null) {
				oLog
						.infoForced("v5.1 or v5.2 inventory detected - now deprecated");
				return false;
			} else {
				return false;
			}
		} catch (IOException ioEx) {
			throw new InvalidStreamError("ParFile", "loadInventory()", ioEx.getMessage());
		}
	}

	/**
	 * Rebuilds the inventory from scratch by walking every page that hasNextPage and nextPage
	 * yield. Template jars are walked only when substitutions were supplied, so without them
	 * templates get no inventory entries.
	 */
	private void scanForInventory() throws InvalidStreamError {
		mInventory.clear();
		oLog.infoForced("Scanning");
		while (hasNextPage()) {
			ClipboardPage aPage = nextPage();

			if (aPage != null) {
				ParInventory.InstanceInfo aInfo = new ParInventory.InstanceInfo(
						aPage, mLastPageIsTemplate, mTemplateSubstitutions);

				// Records which embedded jar held the page, so that getPage can fetch it again
				// later.
				aInfo.mEmbeddedJarName = mLastPageJarName;

				if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
					// RulesMove pages are looked up by their entry name
					aInfo.mEntryName = mEntryName;
				}

				// adds information to inventory
				mInventory.put(aInfo);
				aInfo = null;
			} else {
				// The manifest entry is expected not to parse as a page, so it alone is not warned
				// about.
				if (!mEntryName.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
					oLog.warnForced("Failed to convert jar entry to page: "
							+ mEntryName);
				}
			}
		}
	}

	public void synchronize(Database db, TreeSet bypassClasses)
			throws PRException {
		// The synchronizer returns the inventory to use from now on, and the field is replaced
		// with it.
		mInventory = ParSynchronizer.synchronizeInventory(mInventory,
				bypassClasses, mTemplateSubstitutions, db);
	}

	public void markForConsumption(Database db, TreeSet bypassClasses)
			throws PRException {
		mInventory = ParSynchronizer.markInventoryForConsumption(mInventory,
				bypassClasses, mTemplateSubstitutions, db);
	}

	/**
	 * Writes a page into one of the four page or template jars and records where it went.
	 * Rule-Obj-Class and Data-Admin-DB-* classes go to the base jars, other rules to RulePages,
	 * and everything else to GeneralPages; templates go to BaseTemplates for base classes and to
	 * GeneralTemplates otherwise. Example: a non-template "Data-Admin-DB-Table" page lands in
	 * BasePages.
	 */
	public void putPage(ClipboardPage aPage, boolean isTemplate)
			throws InvalidStreamError {
		ParInventory.InstanceInfo aInfo = new ParInventory.InstanceInfo(aPage,
				isTemplate, mTemplateSubstitutions);

		// This routing must match the one in getPage, or pages would be looked for in the wrong
		// jar.
		if (aInfo.getClassName().equals("Rule-Obj-Class")
				|| aInfo.getClassName().startsWith("Data-Admin-DB-")) {
			if (isTemplate) {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("BaseTemplates")).putInstance(aInfo, aPage);
			} else {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("BasePages")).putInstance(aInfo, aPage);
			}
		} else if (aInfo.isRule()) {
			if (isTemplate) {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("GeneralTemplates")).putInstance(aInfo, aPage);
			} else {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("RulePages")).putInstance(aInfo, aPage);
			}
		} else {
			if (isTemplate) {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("GeneralTemplates")).putInstance(aInfo, aPage);
			} else {
				aInfo.mEmbeddedJarName = ((EmbeddedJar) mEmbeddedJars
						.get("GeneralPages")).putInstance(aInfo, aPage);
			}
		}

		// adds information to inventory
		mInventory.put(aInfo);
	}

	/**
	 * Returns null when the key is not in the inventory. Otherwise it picks the jar by the same
	 * routing as putPage and fetches the entry by the jar name that was recorded. Template pages
	 * are passed through parseTemplate before they are returned.
	 */
	public ClipboardPage getPage(String pzInsKey) throws InvalidStreamError {
		ParInventory.InstanceInfo info = (ParInventory.InstanceInfo) mInventory
				.get(pzInsKey, null);
		if (info == null)
			return null;

		boolean isTemplate = info.isTemplate();
		// A non-template page is stored under its cleaned key; a template uses its stored entry
		// name, cleaned the same way; a RulesMove page uses its stored entry name unchanged.
		String entryName = ParUtils.cleanKeyForEntry(pzInsKey);
		if (isTemplate) {
			entryName = ParUtils.cleanKeyForEntry(info.getEntryName());
		} else if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			entryName = info.getEntryName();
		}

		if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			return ((EmbeddedJar) mEmbeddedJars.get("RulesMove")).getPage(info
					.getEmbeddedJarName(), entryName);
		} else if (info.getClassName().equals("Rule-Obj-Class")
				|| info.getClassName().startsWith("Data-Admin-DB-")) {
			if (isTemplate) {
				return parseTemplate(((EmbeddedJar) mEmbeddedJars
						.get("BaseTemplates")).getPage(info
						.getEmbeddedJarName(), entryName));
			} else {
				return ((EmbeddedJar) mEmbeddedJars.get("BasePages")).getPage(
						info.getEmbeddedJarName(), entryName);
			}
		} else if (info.isRule()) {
			if (isTemplate) {
				return parseTemplate(((EmbeddedJar) mEmbeddedJars
						.get("GeneralTemplates")).getPage(info
						.getEmbeddedJarName(), entryName));
			} else {
				return ((EmbeddedJar) mEmbeddedJars.get("RulePages")).getPage(
						info.getEmbeddedJarName(), entryName);
			}
		} else {
			if (isTemplate) {
				return parseTemplate(((EmbeddedJar) mEmbeddedJars
						.get("GeneralTemplates")).getPage(info
						.getEmbeddedJarName(), entryName));
			} else {
				return ((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
						.getPage(info.getEmbeddedJarName(), entryName);
			}
		}
	}

	/**
	 * Reports whether any jar in nextPage's order still has pages: BasePages, BaseTemplates,
	 * RulePages, GeneralPages, then GeneralTemplates. The template jars count only when
	 * substitutions are set.
	 */
	private synchronized boolean hasNextPage() {
		if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			if (((EmbeddedJar) mEmbeddedJars.get("RulesMove"))
					.hasMorePages()) {
				return true;
			} else {
				return false;
			}
		}

		if (((EmbeddedJar) mEmbeddedJars.get("BasePages")).hasMorePages()) {
			return true;
		} else if (mTemplateSubstitutions != null
				&& ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"))
						.hasMorePages()) {
			return true;
		} else if (((EmbeddedJar) mEmbeddedJars.get("RulePages"))
				.hasMorePages()) {
			return true;
		} else if (((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
				.hasMorePages()) {
			return true;
		} else if (mTemplateSubstitutions != null
				&& ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"))
						.hasMorePages()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the next page from the first jar that still has pages, in the same order as
	 * hasNextPage, and records the jar name, the entry name and whether it was a template. When
	 * every jar is exhausted it returns null and leaves the jar and entry names from the previous
	 * call.
	 */
	private synchronized ClipboardPage nextPage() throws InvalidStreamError {
		mLastPageIsTemplate = false;
		ClipboardPage page = null;

		if (mParFileType == ParUtils.FILETYPE_RULESMOVE) {
			page = ((EmbeddedJar) mEmbeddedJars.get("RulesMove")).nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("RulesMove"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("RulesMove"))
					.getEntryName();
		} else if (((EmbeddedJar) mEmbeddedJars.get("BasePages"))
				.hasMorePages()) {
			page = ((EmbeddedJar) mEmbeddedJars.get("BasePages")).nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("BasePages"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("BasePages"))
					.getEntryName();
		} else if (mTemplateSubstitutions != null
				&& ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"))
						.hasMorePages()) {
			mLastPageIsTemplate = true;
			page = ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"))
					.nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"))
					.getEntryName();
		} else if (((EmbeddedJar) mEmbeddedJars.get("RulePages"))
				.hasMorePages()) {
			page = ((EmbeddedJar) mEmbeddedJars.get("RulePages"))
					.nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("RulePages"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("RulePages"))
					.getEntryName();
		} else if (((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
				.hasMorePages()) {
			page = ((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
					.nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("GeneralPages"))
					.getEntryName();
		} else if (mTemplateSubstitutions != null
				&& ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"))
						.hasMorePages()) {
			mLastPageIsTemplate = true;
			page = ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"))
					.nextPage();
			mLastPageJarName = ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"))
					.getEmbeddedJarName();
			mEntryName = ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"))
					.getEntryName();
		}
		return page;
	}

	/**
	 * Applies the template substitutions to the page's XML and builds a new page from the result.
	 * A null template gives null.
	 */
	private ClipboardPage parseTemplate(ClipboardPage templatePage)
			throws InvalidStreamError {
		if (templatePage == null)
			return null;

		String pageContent = null;
		if (mTemplateSubstitutions != null) {
			pageContent = ParUtils.parseSubstitutions(templatePage.getXML(),
					mTemplateSubstitutions);
		}
		ClipboardPageAPI aPage = (ClipboardPageAPI) ClipboardPageFactory
				.acquire();
		aPage.adoptXMLForm(pageContent, true);
		// The two identity properties are upper-cased after substitution: a substituted name
		// "MyRule" becomes "MYRULE".
		aPage.putString("pzInsKey", StringUtils.toUpperCase(null, aPage
				.getString("pzInsKey")));
		aPage.putString("pxInsName", StringUtils.toUpperCase(null, aPage
				.getString("pxInsName")));
		return aPage;
	}

	/**
	 * Counts inventory entries, so it works in both modes without reading any page.
	 */
	public int size() {
		return mInventory.size();
	}
} // end of class

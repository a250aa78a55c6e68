/*
 * Adapts a file-based CustomPassivationMechanism to the passivation storage interface through
 * CustomPassivationMechanismStorageAdapter. The root directory is chosen once, when the storage is
 * built. After that, save, load, delete and list each map a PassivationKey to a path under that
 * root with fileOf, so the same key always reaches the same file. Records are Java-serialised
 * whole, and only the root is kept between calls.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.session.CustomPassivationMechanism;
import com.lanritec.belvarex.pub.session.PassivationDigest;
import com.lanritec.belvarex.pub.session.PassivationKey;
import com.lanritec.belvarex.pub.session.PassivationRecord;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Passivation storage in files of this node: one directory per requestor under "passivation" in
 * the node's default file storage, one file per requestor context, thread context or page, each
 * holding its record. A file is written beside its final name and then moved there, so that a
 * reader never sees half a record.
 */
public class FilesystemStorage extends CustomPassivationMechanismStorageAdapter
{
	private static final LogHelper oLog = new LogHelper(FilesystemStorage.class);

	/** Whether records are written through java.nio (the files are moved in place atomically) */
	static final boolean gUseNIO = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/persistrequestor/storage/filesystem/usenio", true);

	public FilesystemStorage()
	{
		super(new FileMechanism(rootDirectory()), true);
	}

	private static File rootDirectory()
	{
		// When file storage isn't initialised, or gives no path, the records go under the JVM
		// temporary directory instead.
		String path = FileStorageManager.isInitialized() ? FileStorageManager.getRealPathForFile("passivation") : null;
		File root = path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "passivation");
		// A failure here is only logged; save later calls mkdirs on the requestor directory, which
		// also creates any missing parents.
		if (!root.isDirectory() && !root.mkdirs())
		{
			oLog.error("Unable to create the passivation directory " + root);
		}
		return root;
	}

	/** The records as files of one directory per requestor */
	private static final class FileMechanism implements CustomPassivationMechanism
	{
		private static final String SUFFIX = ".rec";

		private final File mRoot;

		FileMechanism(File aRoot)
		{
			mRoot = aRoot;
		}

		@Override
		public void initialize()
		{
		}

		@Override
		public void shutdown()
		{
		}

		@Override
		public void save(PassivationRecord aRecord) throws IOException
		{
			File file = fileOf(aRecord.getKey());
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Unable to create " + dir);
			}
			// The temporary name ends in ".tmp", not SUFFIX, so list never reads a half-written
			// file.
			File temp = new File(dir, file.getName() + ".tmp");
			OutputStream out = gUseNIO ? Files.newOutputStream(temp.toPath()) : new FileOutputStream(temp);
			try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(out)))
			{
				oos.writeObject(aRecord);
			}
			if (gUseNIO)
			{
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			else if (!(file.delete() || !file.exists()) || !temp.renameTo(file))
			{
				// Reached when the old file could not be deleted and is still there, or when the
				// rename fails; a target that was already absent counts as deleted.
				throw new IOException("Unable to write " + file);
			}
		}

		@Override
		public PassivationRecord load(PassivationKey aKey) throws IOException, ClassNotFoundException
		{
			File file = fileOf(aKey);
			return file.isFile() ? read(file) : null;
		}

		@Override
		public void delete(PassivationKey aKey) throws IOException
		{
			File file = fileOf(aKey);
			if (file.exists() && !file.delete())
			{
				throw new IOException("Unable to delete " + file);
			}
			File dir = file.getParentFile();
			// The requestor directory is removed once its last file goes. dir.list gives null when
			// the directory is already gone, and a failed removal is ignored.
			String[] left = dir.list();
			if (left != null && left.length == 0)
			{
				dir.delete();
			}
		}

		@Override
		public Iterator<PassivationDigest> list(PassivationKey aKey, String aOperatorId, String aSystemId, Date aWhenOlder)
			throws IOException, ClassNotFoundException
		{
			List<PassivationDigest> digests = new ArrayList<PassivationDigest>();
			// With a requestor ID only that requestor's directory is scanned; otherwise every root
			// entry is, and a plain file's null listFiles is skipped like a missing directory.
			File[] dirs = aKey.getRequestorId() != null ? new File[] { new File(mRoot, encode(aKey.getRequestorId())) } : mRoot.listFiles();
			for (File dir : dirs == null ? new File[0] : dirs)
			{
				File[] files = dir.listFiles();
				for (File file : files == null ? new File[0] : files)
				{
					if (!file.getName().endsWith(SUFFIX))
					{
						continue;
					}
					// Every record in scope is deserialised to be tested, so an exception from one
					// file ends the whole listing.
					PassivationRecord record = read(file);
					// A null or empty operator or system ID matches any record, and the age test
					// is strict: a record created exactly at aWhenOlder is left out.
					if (record.getKey().matches(aKey)
						&& (aOperatorId == null || aOperatorId.length() == 0 || aOperatorId.equals(record.getMetadata().getOperatorId()))
						&& (aSystemId == null || aSystemId.length() == 0 || aSystemId.equals(record.getMetadata().getSystemId()))
						&& (aWhenOlder == null || record.getMetadata().getCreateDateTime().before(aWhenOlder)))
					{
						digests.add(new PassivationDigest(record.getKey(), record.getMetadata()));
					}
				}
			}
			return digests.iterator();
		}

		private PassivationRecord read(File aFile) throws IOException, ClassNotFoundException
		{
			InputStream in = gUseNIO ? Files.newInputStream(aFile.toPath()) : new FileInputStream(aFile);
			try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in)))
			{
				return (PassivationRecord) ois.readObject();
			}
		}

		/** root/requestor/TYPE!thread!page.rec, each name part encoded so that any name makes one file name */
		private File fileOf(PassivationKey aKey)
		{
			File dir = new File(mRoot, encode(aKey.getRequestorId()));
			// Example: thread "a b" and page "x/y*" encode to "a+b" and "x%2Fy%2A". URLEncoder
			// turns "!" into "%21" and "/" into "%2F", so no part can add a separator or a
			// subdirectory. A null part leaves an empty slot, as in "<type>!!.rec".
			return new File(dir, aKey.getType().name() + "!" + encode(aKey.getThreadName()) + "!" + encode(aKey.getPageName()) + SUFFIX);
		}

		private static String encode(String aName)
		{
			try
			{
				return aName == null ? "" : URLEncoder.encode(aName, "UTF-8").replace("*", "%2A");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}

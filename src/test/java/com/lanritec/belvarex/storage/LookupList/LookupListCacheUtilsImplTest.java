package com.lanritec.belvarex.storage.LookupList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

/**
 * The lookup list caches live in the llc: file storage, a directory here.
 */
public class LookupListCacheUtilsImplTest {

	private static final String ROOT = "file://llc:/LLC/";

	@Test
	public void onlyCacheFilesOfTheChosenKindGoAndTheListDirectoryStays() throws Exception {
		HashMap settings = new HashMap();
		settings.put("storage/class/llc:/type", "filesystem");
		settings.put("storage/class/llc:/rootpath", new File("target/storage-test/llc").getAbsolutePath());
		FileStorageManager.init(settings, new File("target/storage-test/temp").getAbsolutePath());
		assertTrue(new PRFile(ROOT + "TestRS/Data-Customer/").mkdirs() || new PRFile(ROOT + "TestRS/Data-Customer/").isDirectory());
		String[] files = { "TestRS/a.xml", "TestRS/a.txt", "TestRS/Data-Customer/b.xml" };
		for (String f : files) {
			FileStorageManager.getOutputStream(ROOT + f).close();
		}

		LookupListCacheUtilsImpl.getInstance().deleteDirectory(ROOT, "TestRS/", false, ".xml");

		assertFalse(new PRFile(ROOT + files[0]).exists());
		assertFalse(new PRFile(ROOT + files[2]).exists());
		assertTrue(new PRFile(ROOT + files[1]).exists());
		assertEquals(2, new PRFile(ROOT + "TestRS/").list().length);
		new PRFile(ROOT + files[1]).delete();
		new PRFile(ROOT + "TestRS/Data-Customer/").delete();
		new PRFile(ROOT + "TestRS/").delete();
	}
}

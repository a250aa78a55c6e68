/*
 * Gives the loader tests a real jar file: before any test in a subclass runs, it writes dummy.jar
 * with one entry into a class-level temporary folder and records the file's size.
 */
package com.lanritec.belvarex.install.udf.loaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Base class for UDF unit tests.
 * Intended to hold a helper methods or code common to all UDF tests.
 * Currently provides a temporary folder.
 * 
 *
 */
public abstract class UDFJarLoaderTestCase {
	
	public static final String COPYRIGHT = "Copyright (c) 2018  Northwind Labs";
	
	/**
	 * Used as both the entry's path and its content bytes, so tests can build the expected load
	 * SQL from this one class name.
	 */
	protected static final String DUMMY_JAR_CLASS = "some/dummy/entry.class";
	protected static final String DUMMY_JAR_NAME = "dummy.jar";
	protected static File dummyJar;
	protected static int dummyJarLength;

        @ClassRule
        public final static TemporaryFolder temp = new TemporaryFolder();
	
	@BeforeClass
	public static void initDummyFile() throws IOException{
		dummyJar = new File(temp.getRoot(),DUMMY_JAR_NAME);
		try (FileOutputStream fos = new FileOutputStream(dummyJar);
			JarOutputStream jos = new JarOutputStream(fos)){
			jos.putNextEntry(new ZipEntry(DUMMY_JAR_CLASS));
			jos.write(DUMMY_JAR_CLASS.getBytes(StandardCharsets.UTF_8));
		}
		// Read after try-with-resources has closed the streams, so the length includes the
		// finished jar's central directory.
		dummyJarLength = (int) dummyJar.length();
	}
}

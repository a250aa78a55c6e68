/*
 * Builds, in memory, a rule jar with a directory entry and a file in it, and stores it as a jar
 * entry inside HFIX-1.zip in the hotfix directory. It then runs the UnzipInOrder task and checks
 * that the jar staged in the temp directory has a rules.jar entry.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UnzipInOrder repackages the rule jars of a hotfix archive into the temp directory.
 */
public class UnzipInOrderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void stagesRuleJarWithDirectoryEntries() throws Exception {
		ByteArrayOutputStream ruleJar = new ByteArrayOutputStream();
		// putNextEntry closes the open entry, so "rules/" needs no closeEntry. Closing the stream
		// finishes the archive before toByteArray reads it.
		try (ZipOutputStream zos = new ZipOutputStream(ruleJar)) {
			zos.putNextEntry(new ZipEntry("rules/"));
			zos.putNextEntry(new ZipEntry("rules/rule.xml"));
			zos.write("<rule name=\"Fix\"/>".getBytes(StandardCharsets.UTF_8));
		}
		File hfixDir = temp.newFolder("hfix");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(hfixDir, "HFIX-1.zip")))) {
			zos.putNextEntry(new ZipEntry("Pega-Fix.jar"));
			zos.write(ruleJar.toByteArray());
		}
		File outDir = temp.newFolder("out");

		UnzipInOrder task = new UnzipInOrder();
		task.setHfixdir(hfixDir.getPath());
		task.setTempdir(outDir.getPath());
		task.setAppname("Fixes");
		task.setArchivedesc("hotfixes");
		task.execute();

		// The staged jar keeps the name of the entry inside the hotfix zip, and the inner "rules/"
		// content appears in it as an entry named rules.jar.
		try (ZipFile staged = new ZipFile(new File(outDir, "Pega-Fix.jar"))) {
			Assert.assertNotNull(staged.getEntry("rules.jar"));
		}
	}
}

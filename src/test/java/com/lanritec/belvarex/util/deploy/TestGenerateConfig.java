/*
 * Drives GenerateConfig with a tool type from getToolType, options from parseArguments and a
 * deploy jar, then calls run. The install tool copies the codeset version from the jar's manifest
 * into the result file. The post-upgrade tool writes no file, even with a jar that does not exist.
 * An unknown tool name throws a RuntimeException already at getToolType.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestGenerateConfig {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void installWritesTheCodesetOfTheDeployJar() throws Exception {
		File jar = temp.newFile("prdeploy.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Pega-Codeset-Version", "08-05-01");
		// Closing at once leaves a jar that holds only the manifest, which is enough for the
		// codeset value this test checks.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		File result = new File(temp.getRoot(), "config.env");

		new GenerateConfig(GenerateConfigKt.getToolType("install"),
				GenerateConfigKt.parseArguments(new String[] { "--resultFile", result.getAbsolutePath() }), jar).run();

		// The line has the form key=value, the key taken from the jar's prdeploy name and the
		// value copied unchanged from the manifest attribute.
		Assert.assertTrue(Files.readAllLines(result.toPath()).contains("prdeploy_codeset_version=08-05-01"));
	}

	@Test
	public void postUpgradeWritesNothing() throws Exception {
		File result = new File(temp.getRoot(), "config.env");
		new GenerateConfig(GenerateConfigKt.getToolType("post-upgrade"),
				GenerateConfigKt.parseArguments(new String[] { "--resultFile", result.getAbsolutePath() }), new File("missing.jar")).run();
		Assert.assertFalse(result.exists());
	}

	@Test(expected = RuntimeException.class)
	public void unknownToolIsRejected() {
		GenerateConfigKt.getToolType("deploy");
	}
}

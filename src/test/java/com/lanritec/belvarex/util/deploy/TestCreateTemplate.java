package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreateTemplate writes the export script of the given instance keys with the remapped properties
 * to tmpScript.xml in the working directory, then hands it to the launcher, whose export class
 * (deploy.internal.util.ExportImplScripted) no part ships.
 */
public class TestCreateTemplate {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesTheScriptOfTheKeys() throws Exception {
		File keys = temp.newFile("keys.txt");
		Files.write(keys.toPath(), "DATA-ADMIN-DB-TABLE PEGA-RULES!PR4_RULE\n".getBytes(StandardCharsets.UTF_8));
		File script = new File("tmpScript.xml");
		try {
			CreateTemplate.main(new String[] { keys.getPath(), "/tmp/template.zip", ".pySchemaName=@NewSchema" });
			Assert.fail("the launcher found the export class");
		} catch (RuntimeException expected) {
			Assert.assertEquals("<job>\n< archive file=\"/tmp/template.zip\">\n"
					+ "<instance key = \"DATA-ADMIN-DB-TABLE PEGA-RULES!PR4_RULE\">\n"
					+ "<change property=\".pySchemaName\" value=\"@NewSchema\"/>\n</instance>\n< /archive>\n</job>",
					new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
		} finally {
			script.delete();
		}
	}
}

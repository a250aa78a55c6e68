/*
 * Builds zips from four rule record files, runs the generator's main on each zip and checks the
 * written rule execution set. The set is checked once as text and once parsed back through the
 * local rule execution set provider. Both tests are skipped, not failed, when the local PostgreSQL
 * database cannot be reached.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.rules.admin.RuleExecutionSet;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.priv.services.jsr94.PRLocalRuleExecutionSetProvider;

/**
 * RuleSetFileGenerator, run through the bridge and the bootstrap, writes the RuleExecutionSet of a
 * zip of rule records (src/test/resources/tools/jsr94), keyed by its JSR-94 service.
 */
public class TestRuleSetFileGenerator {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesTheRuleExecutionSetOfAZip() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File zip = temp.newFile("credit.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries are added in a fixed order under their bare file names, each copied byte for
			// byte.
			for (String name : new String[] { "1-ruleset-name.xml", "2-ruleset-version.xml", "3-service.xml", "4-when.xml" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(Paths.get("src/test/resources/tools/jsr94", name)));
			}
		}
		File xml = new File(temp.getRoot(), "credit.xml");
		RuleSetFileGenerator.main(new String[] { zip.getAbsolutePath(), xml.getAbsolutePath(), "0" });
		String set = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// The set opens with its declaration and header fields in this exact order and with these
		// newlines, and it counts all four records as rules.
		Assert.assertTrue(set, set.startsWith("<?xml version=\"1.0\"?>\n<RuleExecutionSet>\n<ruleCount>4</ruleCount>\n"
				+ "<name>Credit</name>\n<description>Credit scoring rules</description>\n<version>01-01-01</version>\n"
				+ "<isProduct>no</isProduct>\n"));
		Assert.assertTrue(set.contains("<ruleName>IsYoung</ruleName>"));
		// The set ends with the service key, whose parts are joined with '!'.
		Assert.assertTrue(set.endsWith("<key>credit!Applicant!score</key>\n</RuleExecutionSet>"));
	}

	@Test
	public void descriptionsWithMarkupReadBackFromTheRuleExecutionSet() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File zip = temp.newFile("loans.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "1-ruleset-name.xml", "2-ruleset-version.xml", "3-service.xml", "4-when.xml" }) {
				String record = new String(Files.readAllBytes(Paths.get("src/test/resources/tools/jsr94", name)), StandardCharsets.UTF_8);
				// Here the entries sit under a credit folder, and the records carry an accented
				// letter and escaped markup in two descriptions.
				out.putNextEntry(new ZipEntry("credit/" + name));
				out.write(record.replace("Credit scoring rules", "Cr\u00e9dit &amp; loan scoring rules")
						.replace("Applicant is 30 or younger", "Applicant aged &lt;= 30").getBytes(StandardCharsets.UTF_8));
			}
		}
		File xml = new File(temp.getRoot(), "loans.xml");
		RuleSetFileGenerator.main(new String[] { zip.getAbsolutePath(), xml.getAbsolutePath(), "0" });
		// the set as kept in Latin-1 with its declaration, read by a caller through a reader
		String set = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("<?xml version=\"1.0\"?>", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		// The set goes in through a StringReader, so its text is already decoded and the declared
		// encoding does not change how it is read.
		RuleExecutionSet read = new PRLocalRuleExecutionSetProvider().createRuleExecutionSet(new StringReader(set), null);
		// The entity in the record is decoded once, so the description holds a plain ampersand and
		// the accented letter survives.
		Assert.assertEquals("Cr\u00e9dit & loan scoring rules", read.getDescription());
		String when = null;
		for (Object rule : read.getRules()) {
			// The Rule type is written out in full because org.junit.Rule is imported.
			if ("IsYoung".equals(((javax.rules.admin.Rule) rule).getName())) {
				when = ((javax.rules.admin.Rule) rule).getDescription();
			}
		}
		Assert.assertEquals("Applicant aged <= 30", when);
	}

	private static boolean reachable() {
		// Only opens and closes a connection; any SQLException counts as not reachable.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}

/*
 * Converts a zipped rule export into one RuleExecutionSet XML file, run from the command line with
 * an input zip, an output path and a numeric debug level. The zip is opened twice: once with
 * ZipFile only to count entries and write ruleCount, then with ZipInputStream to parse each entry
 * in order through PRule.parseEntry. The first two or three entries are header records that set
 * the name, description and versions. The header XML is written when the first later entry that is
 * not a version record appears, and every later entry is then written as it is read. On a
 * malformed layout the method closes both streams, deletes the partial output and returns.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class RuleSetFileGeneratorImpl {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RuleSetFileGeneratorImpl.java 0 2019-10-10 14:59:56Z - $");

	public static void main(String[] args){
		int debugLevel=0;
		System.out.println(COPYRIGHT);
		if (args.length != 3) {
			System.out.println("Usage");
			System.out
					.println("com.lanritec.belvarex.pub.services.jsr94.RuleSetFileGenerator <zip move file name> "
							+ "<out put file name> <debug level> ");
			return;
		}
		boolean seenServiceRecord = false;
		String inputFileName = args[0];
		String outputFileName = args[1];
		// This runs before the try block, so a non-numeric third argument throws
		// NumberFormatException before any file is opened.
		debugLevel = Integer.parseInt(args[2]);
		String recordKey = null;
		if (debugLevel > 5) {
			System.out.println(VERSION);
		}
		System.out.println("");
		System.out.println("");
		FileWriter writer = null;
		// zipMove doubles as a flag: it stays non-null only when the first entry is a move-prefs
		// record, and that later selects isProduct yes and the three-record header.
		PRule zipMove = new PRule();
		PRule ruleSetName = new PRule();
		// Collects every Rule-RuleSet-Version record in read order. The header writes the last
		// one's version and then emits and empties the whole list.
		LinkedList ruleSetVersion = new LinkedList();
		PRule aRule = new PRule();
		boolean printedVersion = false;
		try {
			System.out.println("Opening files");
			writer = new FileWriter(outputFileName);
			ZipFile file = new ZipFile(inputFileName);
			// ZipFile.size counts every entry, so the loop below calls getNextEntry exactly this
			// many times, in the same order.
			int ruleCount = file.size();
			System.out.println("Processing " + ruleCount + " rules");
			file.close();
			writer.write("<?xml version=\"1.0\"?>\n");
			writer.write("<RuleExecutionSet>\n");
			writer.write("<ruleCount>" + ruleCount + "</ruleCount>\n");
			if (debugLevel > 4) {
				System.out.println("Re openning zip file to process");
			}
			ZipInputStream zipFile = new ZipInputStream(new FileInputStream(
					inputFileName));
			int cnt = 1;
			for (int dd = 0; dd < ruleCount; dd++) {
				if (debugLevel > 7) {
					System.out.println("\nProcessing rule " + (dd + 1));
				}
				ZipEntry zipe = zipFile.getNextEntry();
				// Accepted layouts are move-prefs, then name, then version; or name, then version.
				// For example, with a name first, zipMove becomes null at cnt 1, and cnt 2 must
				// then be a version record.
				if (cnt == 1) {
					if (debugLevel > 8) {
						System.out
								.println("First record, writting pega move file or rule-ruleset-name ");
					}
					zipMove.parseEntry(zipe, zipFile, debugLevel);
					if (!zipMove.getRuleType().toLowerCase().equals(
							"code-pega-rulesmoveprefs")) {
						if (!zipMove.getRuleType().toLowerCase().equals(
								"rule-ruleset-name")) {
							System.out.println("File corruption error");
							System.out
									.println("First record in zip file is not a zip move file or a Rule-RuleSet-Name");
							zipFile.close();
							writer.flush();
							writer.close();
							File test = new File(outputFileName);
							if (test.exists()) {
								test.delete();
							}
							return;
						} else {
							// Copies the parsed name record, then nulls zipMove so that the cnt 2
							// branch expects a version record instead of a name.
							ruleSetName = new PRule(zipMove);
							zipMove = null;
							writer.write("<name>" + PRule.escapeXml(ruleSetName.getName())
									+ "</name>\n");
							writer.write("<description>"
									+ PRule.escapeXml(ruleSetName.getDescription())
									+ "</description>\n");
						}
					}
				} else if (cnt == 2) {
					if (debugLevel > 8) {
						System.out
								.println("Second record, writting rule execution set name and description ");
					}
					if (zipMove == null) {
						aRule.parseEntry(zipe, zipFile, debugLevel);
						if (!aRule.getRuleType().toLowerCase().equals(
								"rule-ruleset-version")) {
							System.out.println("File corruption error");
							System.out
									.println("Second record in zip file is not a Rule-RuleSet-Version");
							zipFile.close();
							writer.flush();
							writer.close();
							File test = new File(outputFileName);
							if (test.exists()) {
								test.delete();
							}
							return;
						}
						// A copy is stored because aRule is reused and re-parsed for every later
						// entry.
						ruleSetVersion.add(new PRule(aRule));
					} else {
						ruleSetName.parseEntry(zipe, zipFile, debugLevel);
						if (!ruleSetName.getRuleType().toLowerCase().equals(
								"rule-ruleset-name")) {
							System.out.println("File corruption error");
							System.out
									.println("Second record in zip file is not a Rule-RuleSet-Name");
							zipFile.close();
							writer.flush();
							writer.close();
							File test = new File(outputFileName);
							if (test.exists()) {
								test.delete();
							}
							return;
						}
						writer.write("<name>" + PRule.escapeXml(ruleSetName.getName())
								+ "</name>\n");
						writer.write("<description>"
								+ PRule.escapeXml(ruleSetName.getDescription())
								+ "</description>\n");
					}
				} else if (cnt == 3 && zipMove != null) {
					aRule.parseEntry(zipe, zipFile, debugLevel);
					if (debugLevel > 8 && zipMove != null) {
						System.out
								.println("Third record, checking if rule execution set version ");
					}
					if (!aRule.getRuleType().toLowerCase().equals(
							"rule-ruleset-version")) {
						System.out.println("File corruption error");
						System.out
								.println("Third record in zip file is not a Rule-RuleSet-Version");
						zipFile.close();
						writer.flush();
						writer.close();
						File test = new File(outputFileName);
						if (test.exists()) {
							test.delete();
						}
						return;
					} else {
						ruleSetVersion.add(new PRule(aRule));
					}
				} else {
					aRule.parseEntry(zipe, zipFile, debugLevel);
					if (aRule.getRuleType().toLowerCase().equals(
							"rule-ruleset-version")) {
						ruleSetVersion.add(new PRule(aRule));
						// continue skips cnt++, but cnt already routes every remaining entry to
						// this branch, so only the version list grows.
						continue;
					} else if (!printedVersion) {
						writer.write("<version>"
								+ ((PRule) ruleSetVersion.getLast())
										.getRuleSetVersion() + "</version>\n");
						if (zipMove != null) {
							writer.write("<isProduct>yes</isProduct>\n");
							zipMove.generateJSR94XML(writer);
						} else {
							writer.write("<isProduct>no</isProduct>\n");
						}
						ruleSetName.generateJSR94XML(writer);
						// The size is taken before the loop because removeFirst shrinks the list
						// while it runs.
						int rcnt = ruleSetVersion.size();
						for (int i = 0; i < rcnt; i++) {
							((PRule) ruleSetVersion.removeFirst())
									.generateJSR94XML(writer);
						}
						printedVersion = true;
					}
					if (aRule.getRuleType().toLowerCase().equals(
							"rule-service-jsr94")) {
						// A RuleExecutionSet may hold at most one service record. Its name becomes
						// the key written after all entries.
						if (seenServiceRecord) {
							System.out
									.println("Illegal RuleExecutionSet configuration.");
							System.out
									.println("Encountered multiple RULE-SERVICE-JSR94 records, a RuleExecutionSet must have only one");
							zipFile.close();
							writer.flush();
							writer.close();
							File test = new File(outputFileName);
							if (test.exists()) {
								test.delete();
							}
							return;
						}
						seenServiceRecord = true;
						recordKey = aRule.getName();

					}
					aRule.generateJSR94XML(writer);
				}
				cnt++;
			}
			// If no service record was seen, recordKey is still null, and string concatenation
			// writes the text null.
			writer.write("<key>" + recordKey + "</key>\n");
			writer.write("</RuleExecutionSet>");
			System.out.println("Done, Closing files");
			zipFile.close();
			writer.flush();
			writer.close();
		} catch (Exception e) {
			// Any I/O or parse failure in the try block is printed to standard output only, and
			// the partial output file is left in place.
			e.printStackTrace(System.out);
		}
	}
}

/*
 * Checks that the tree model of a PMML file becomes indented IF lines and that the field
 * references it reads are listed.
 */
package com.lanritec.belvarex.priv.parsing.pmml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

/**
 * The tree model of a PMML file becomes nested expressions, with the ids of a mapped field turned
 * back into its values, and the fields it reads are listed.
 */
public class TestPmml2DecisionTree {

	@Test
	public void turnsTheTreeModelIntoExpressions() throws Exception {
		String pmml = new String(Files.readAllBytes(Paths.get("src/test/resources/tools/pmml/credit-tree.pmml")),
				StandardCharsets.UTF_8);
		Pmml2DecisionTree converter = new Pmml2DecisionTree();
		// A node with children ends in CONTINUE and its children follow one tab deeper, while a
		// leaf returns its score.
		Assert.assertEquals("\tIF .age <= \"30\" THEN CONTINUE\n"
				+ "\t\tIF .region == \"North\" THEN RETURN \"low\"\n"
				+ "\t\tIF .region == \"South\" THEN RETURN \"medium\"\n"
				+ "\tIF .age > \"30\" THEN RETURN \"high\"\n", converter.doProcessing(pmml));
		// Fields appear in tree order with repeats kept, then the target field, each followed by a
		// comma.
		Assert.assertEquals("age,region,region,age,risk,", converter.returnProperties(pmml));
	}
}

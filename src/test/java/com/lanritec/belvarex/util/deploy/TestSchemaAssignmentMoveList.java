/*
 * Runs SchemaAssignmentUtility in move mode as a launcher run against the local PostgreSQL rule
 * base. It then reads the move file and checks that tables mapped for rule classes are listed and
 * tables mapped for data classes are not.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The move list of SchemaAssignmentUtility on the rule base that bin/setup-db.sh makes: the tables
 * that its table mappings (pyTableName and pyDatabaseName of pr4_base) give the rule classes go
 * to the rules schema, the tables mapped for data classes do not.
 */
public class TestSchemaAssignmentMoveList {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void movesTheTablesThatTheRuleBaseMapsRulesTo() throws Exception {
		File move = new File(tmp.getRoot(), "move.txt");
		// The -d argument is the PostgreSQL driver jar found on the test's own class path; get
		// throws if no entry there contains postgresql.
		String driverJar = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(p -> p.contains("postgresql")).findFirst().get();
		LauncherRun r = LauncherRun.run(SchemaAssignmentUtility.class.getName(), "-m", "move", "-f", move.getPath(),
				"-D", "postgres", "-d", driverJar, "-e", "org.postgresql.Driver", "-l",
				"jdbc:postgresql://localhost:5432/belvarex", "-u", "belvarex", "-p", "belvarex", "-s", "public");
		Assert.assertEquals(r.log, 0, r.exitCode);
		// The move file is read into a set, so line order and duplicate lines do not matter. Names
		// are compared in upper case.
		Set<String> tables = new HashSet<>(Files.readAllLines(move.toPath()));
		// Each assertion reports the whole table set as its message, so a failure shows what the
		// utility did move.
		Assert.assertTrue(tables.toString(), tables.containsAll(Set.of("PR4_BASE", "PR4_RULE", "PR4_RULE_PROPERTY")));
		Assert.assertFalse(tables.toString(), tables.contains("PR_SYS_STATUSNODES"));
		Assert.assertFalse(tables.toString(), tables.contains("PR_LOG_EXTRACT"));
	}
}

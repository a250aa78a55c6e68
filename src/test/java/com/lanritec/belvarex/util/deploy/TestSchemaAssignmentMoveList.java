package com.lanritec.belvarex.util.deploy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * The move list of SchemaAssignmentUtility starts from the rules tables of the shipped schema XML
 * (src/main/resources/schema/belvarex-master.xml); its data tables stay where they are.
 */
public class TestSchemaAssignmentMoveList {

	@Test
	public void movesTheRulesTablesOfTheShippedSchema() throws Exception {
		Set<String> inSchema = new HashSet<>(Set.of("PR_ENGINECLASSES", "PR_FILE_STORE"));
		SchemaAssignmentUtility sau = new SchemaAssignmentUtility(new SchemaOf(inSchema),
				SchemaAssignmentUtility.SAU_Method.GET_MOVE, "rules", false);
		Assert.assertEquals(Set.of("PR_ENGINECLASSES"), sau.getSetOfTablesToMove("BelvaRex"));
	}

	/** A schema without class mappings or index rules that holds the given tables. */
	private static class SchemaOf implements SchemaAssignmentUtilityDataModel {
		private final Set<String> tables;

		SchemaOf(Set<String> tables) {
			this.tables = tables;
		}

		public Set<DataAdminDBTable> getDADTForDADN(String dbname, String schema) {
			return Collections.emptySet();
		}

		public Set<DataAdminDBTable> getAllDADT(String schema) {
			return Collections.emptySet();
		}

		public Set<String> getIndexesOnRulesTables(String schema) {
			return Collections.emptySet();
		}

		public Set<String> validateTableSet(Set<String> set) {
			return Collections.emptySet();
		}

		public void getExistingTablesFromDBMetadata(Set<String> set) {
			set.retainAll(tables);
		}

		public Set<String> getAllTablesFromDBMetadata(String schema) {
			return tables;
		}

		public Set<String> getDataTablesMappedToShippedClasses(String dataSchema) {
			return Collections.emptySet();
		}
	}
}

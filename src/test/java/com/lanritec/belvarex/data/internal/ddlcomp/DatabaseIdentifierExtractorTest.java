/*
 * Passes one generated ALTER TABLE statement to the extractor's static method and expects only the
 * column name back.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The names that the DDL compare reads back from the statements it generates.
 */
public class DatabaseIdentifierExtractorTest {

    @Test
    public void columnNameOfAddColumnWithTheColumnKeyword() {
        // The COLUMN keyword and the schema-qualified table are skipped, and the type after the
        // name is not part of the result.
        assertEquals("pyLabel",
                DatabaseIdentifierExtractor.getColumnNameFromAlterTableAddColumn("ALTER TABLE data.pr_other ADD COLUMN pyLabel VARCHAR(64)"));
    }
}

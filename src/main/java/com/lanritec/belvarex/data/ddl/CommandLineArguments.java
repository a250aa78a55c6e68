/*
 * Parses the three or four command-line words into an operation, a schema file path, a platform
 * and an optional schema, and lets the chosen operation print that schema's statements. For an
 * empty argument array the constructor leaves every field null, so haveNoArguments has to be
 * checked before operation is used. Operation.perform reads the file, platform and schema straight
 * from the fields of the object it is given.
 */
package com.lanritec.belvarex.data.ddl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The arguments of SchemaManager's command line: an operation, the schema XML file, the
 * database platform (as SchemaGenerator names it: postgres, oracle, mssql, udb, db2zos) and
 * optionally the schema the statements qualify the objects with. The operation prints the
 * statements, one per line, each ended with a semicolon.
 */
class CommandLineArguments
{
  enum Operation
  {
    /** The statements that create the tables and indexes of the schema XML. */
    CREATE,
    /** The statements that drop the tables of the schema XML. */
    DROP;

    void perform(CommandLineArguments aArguments) throws Exception
    {
      // The schema file stream is closed once the statements are printed, and also when
      // SchemaManager or the DDL call throws.
      try (InputStream in = new FileInputStream(aArguments.schemaFile))
      {
        SchemaManager manager = new SchemaManager(in, aArguments.platform, null);
        List<String> statements;
        if (this == CREATE)
        {
          statements = manager.getCreateDDL(aArguments.platform, aArguments.schema);
        }
        else
        {
          // Dropping hands getDropDDL an XPath filter whose expression names the table elements
          // with the pega prefix.
          statements = manager.getDropDDL(aArguments.platform, aArguments.schema, new XPathFilter("//pega:table"));
        }
        for (String statement : statements)
        {
          System.out.println(statement + ";");
        }
      }
    }
  }

  private final String[] mArgs;
  Operation operation;
  String schemaFile;
  SchemaManager.DatabasePlatform platform;
  String schema;

  CommandLineArguments(String[] aArgs)
  {
    mArgs = aArgs;
    // An empty array is accepted and leaves operation, schemaFile, platform and schema null;
    // haveNoArguments reports that case.
    if (aArgs.length == 0)
    {
      return;
    }
    if (aArgs.length < 3 || aArgs.length > 4)
    {
      throw new IllegalArgumentException("Expected: create|drop <schema XML file> <platform> [schema]");
    }
    // The operation word is matched regardless of case, so create, CREATE and Create all give
    // CREATE; any other word makes valueOf throw IllegalArgumentException.
    operation = Operation.valueOf(aArgs[0].toUpperCase());
    schemaFile = aArgs[1];
    platform = SchemaGenerator.getDBPlatform(aArgs[2]);
    // With exactly three words the schema stays null.
    schema = aArgs.length == 4 ? aArgs[3] : null;
  }

  boolean haveNoArguments()
  {
    return mArgs.length == 0;
  }

  void printUsage()
  {
    System.out.println("Usage: SchemaManager create|drop <schema XML file> <platform> [schema]");
    System.out.println("  create  prints the statements that create the tables and indexes of the schema XML");
    System.out.println("  drop    prints the statements that drop its tables");
    System.out.println("  platform: postgres, oracle, mssql, udb or db2zos");
  }
}

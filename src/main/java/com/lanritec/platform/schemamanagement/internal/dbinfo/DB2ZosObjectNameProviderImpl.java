/*
 * Each public method reads the catalog for the highest suffix in use, then merges it with the
 * static givenOut map through nextNumber, so that numbers handed out earlier in this JVM are
 * skipped. Space names are keyed and queried by the z/OS database name, LOB table names by the
 * schema. Every key also holds the provider's name, so providers of other names count on their
 * own. The catalog is read again on each call.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosObjectNameProvider;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the table spaces, LOB table spaces and auxiliary LOB tables created for new tables on
 * DB2 z/OS. A z/OS table space name has 8 characters: the prefix and a zero-padded number. Each
 * name is the one after the highest number in use in the catalog (table spaces of the z/OS
 * database, auxiliary tables of the schema), or after the last name given out here when that is
 * higher: the tables of one DDL run, which the catalog does not hold until the DDL is applied, each
 * get their own name.
 */
class DB2ZosObjectNameProviderImpl implements DB2ZosObjectNameProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final int ZOS_NAME_SIZE = 8;
  private static final int LOB_TABLE_NUMBER_SIZE = ZOS_NAME_SIZE - LOBSPACE_PREFIX.length();

  /**
   * Both queries list names in descending order, so with a fixed-width digit suffix the first
   * qualifying name has the highest number; the parameters are the owner and the prefix followed
   * by %.
   */
  private static final String TABLESPACE_QUERY = "SELECT NAME FROM SYSIBM.SYSTABLESPACE WHERE DBNAME = ? AND NAME LIKE ? ORDER BY NAME DESC";
  private static final String LOBTABLE_QUERY = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = ? AND TYPE = 'X' AND NAME LIKE ? ORDER BY NAME DESC";

  /** Number after the last one given out, per database, schema and prefix. */
  private static final Map<String, Integer> givenOut = new HashMap<>();

  private final String name;
  private final String schema;
  private final PegaDBInfo dbInfo;

  DB2ZosObjectNameProviderImpl(String name, String schema, PegaDBInfo dbInfo, SystemSettings settings, Configuration configuration)
  {
    this.name = name;
    this.schema = schema;
    this.dbInfo = dbInfo;
  }

  @Override
  public String getNextAvailableTableSpaceName() throws SchemaGenerationException
  {
    return nextSpaceName(TABLESPACE_PREFIX);
  }

  @Override
  public String getNextAvailableLobSpaceName() throws SchemaGenerationException
  {
    return nextSpaceName(LOBSPACE_PREFIX);
  }

  @Override
  public String getNextAvailableLobTableName() throws SchemaGenerationException
  {
    String key = name + '/' + schema + '/' + LOBTABLE_PREFIX;
    int number = nextNumber(key, readNextNumber(LOBTABLE_QUERY, schema, LOBTABLE_PREFIX, LOB_TABLE_NUMBER_SIZE));
    return format(LOBTABLE_PREFIX, number, LOB_TABLE_NUMBER_SIZE);
  }

  private String nextSpaceName(String prefix) throws SchemaGenerationException
  {
    String zosDBName = dbInfo.getDB2ZosPropertyProvider().getOrDefault(ZosProperty.DATABASE_NAME);
    String key = name + '/' + zosDBName + '/' + prefix;
    // A prefix of two characters leaves six digits, from 000000 to 999999.
    int numberSize = ZOS_NAME_SIZE - prefix.length();
    int number = nextNumber(key, readNextNumber(TABLESPACE_QUERY, zosDBName, prefix, numberSize));
    // A number longer than the digits left cannot be written: with six digits, 1000000 fails here
    // instead of making a nine-character name.
    if (Integer.toString(number).length() > numberSize)
    {
      throw new SchemaGenerationException("No free " + prefix + " name is left in DB2 z/OS database " + zosDBName);
    }
    return format(prefix, number, numberSize);
  }

  private static int nextNumber(String key, int catalogNext)
  {
    synchronized (givenOut)
    {
      Integer last = givenOut.get(key);
      // givenOut holds the number after the last one handed out. If 000012 is the highest suffix
      // in the catalog, the first call returns 13 and stores 14. A second call before the DDL runs
      // reads 13 again from the catalog but returns 14.
      int number = last == null ? catalogNext : Math.max(catalogNext, last);
      givenOut.put(key, number + 1);
      return number;
    }
  }

  /**
   * The highest number following the prefix in the catalog names the query returns, plus one;
   * 0 when no name with a numeric suffix of that size is found.
   */
  private int readNextNumber(String query, String owner, String prefix, int numberSize)
  {
    try
    {
      return dbInfo.getWithRawJDBCConnection(conn -> {
        try (PreparedStatement ps = conn.prepareStatement(query))
        {
          ps.setString(1, owner);
          ps.setString(2, prefix + "%");
          try (ResultSet rs = ps.executeQuery())
          {
            while (rs.next())
            {
              // Names are trimmed before the prefix is cut off, so trailing blanks do not spoil
              // the length check.
              String suffix = rs.getString(1).trim().substring(prefix.length());
              // A suffix that is not all digits of the full width is passed over, and the next
              // name down is tried.
              if (suffix.length() == numberSize && suffix.chars().allMatch(Character::isDigit))
              {
                return Integer.parseInt(suffix) + 1;
              }
            }
          }
        }
        // With no qualifying name, numbering starts at 0.
        return 0;
      });
    }
    catch (SQLException e)
    {
      // A SQLException is rethrown unchecked, as SchemaGenerationRuntimeException rather than the
      // declared exception.
      throw new SchemaGenerationRuntimeException("Unable to read the " + prefix + " names in use from the DB2 z/OS catalog of " + name, e);
    }
  }

  private static String format(String prefix, int number, int numberSize)
  {
    StringBuilder sb = new StringBuilder(prefix);
    String digits = Integer.toString(number);
    // Left-pads with zeros to the width: 7 with six digits gives the prefix followed by 000007.
    for (int i = digits.length(); i < numberSize; i++)
    {
      sb.append('0');
    }
    return sb.append(digits).toString();
  }
}

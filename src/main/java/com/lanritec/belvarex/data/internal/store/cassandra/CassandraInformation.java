package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

/**
 * Cassandra database information
 *
 */
public class CassandraInformation extends DatabaseInformation implements DataStoreInformation
{
//region Version
	/** Version stamp. */
	private static final String VERSION = ModuleVersion.register("$Id$");
//endregion

//region Instance fields
	//region Instance Fields
	/** Database name */
	private final String mName;

	/** database product family as enum */
	private DBType mDBProductFamilyAsEnum;

	//endregion

	public static final int DB_TYPE_GENERIC = 0;
	public static final int DB_TYPE_MSSQL = 1;
	public static final int DB_TYPE_DB2UDB = 2;
	public static final int DB_TYPE_DB2ZOS = 3;
	public static final int DB_TYPE_ORACLE = 4;
	public static final int DB_TYPE_APACHE = 5;
	public static final int DB_TYPE_POSTGRES = 6;
	public static final int DB_TYPE_TERADATA = 7;
	public static final int DB_TYPE_COUCHBASE = 8;
	public static final int DB_TYPE_CASSANDRA = 9;

	/** Default delimiter to use for delimited identifiers */
	public static final char DELIMITER = '"';

	/** Database Configuration - this is the source of configuration information*/
	private final DataStoreConfiguration mDBConfig;

	/**
	 * The field s is never read here.
	 */
	DBType s = null;
//endregion

//region Constructors
	/**
	 * Constructor
	 * @param aName          Database name
	 * @param aDBProductName Product name as reported by the database
	 * @param aDBConfig      Database configuration
	 */
	public CassandraInformation(String aName, String aDBProductName, DataStoreConfiguration aDBConfig)
	{
		// Fields a relational store would report are passed as empty strings or zero; only the
		// product name and the Cassandra type id carry meaning.
		super( aDBProductName, "", 0,0, "", "", DBType.CASSANDRA.id, "" , 0 , 0);
		mName = aName;

		mDBConfig = aDBConfig;
	}

	/**
	 * Database product families with their integer ids
	 */
	public enum DBType implements DataStoreTableInformation.DatabaseType
	{
		/**
		 * The ids must stay equal to the matching DB_TYPE_ constants, since code converts between
		 * the two forms.
		 */
		MSSQL(1),
		DB2UDB(2),
		DB2ZOS(3),
		ORACLE(4),
		APACHE(5),
		POSTGRES(6),
		TERADATA(7),
		/**
		 * Declaration order differs from id order, so ordinal() does not equal the id; use
		 * getIntegerId().
		 */
		GENERIC(0),
		COUCHBASE(8),
		CASSANDRA(9);

		// the database product family as an integer
		private int id;

		/**
		 * Constructor
		 *
		 * @param id the database product family as an integer
		 */
		DBType(int id)
		{
			this.id = id;
		}

		@Override
		public int getIntegerId()
		{
			return id;
		}
	}

	/**
	 * Helper to switch on the dbtype and return the int rep
	 * @param aDBName the product name of the database
	 * @return the integer database type
	 */
	public static int parseDBTypeStringForInt(String aDBName)
	{
		// Matching is exact and case sensitive; a null name throws NullPointerException.
		if (aDBName.compareTo("MS SQL Server") == 0 || aDBName.compareTo("Microsoft SQL Server") == 0)
		{
			return DB_TYPE_MSSQL;
		}

		// Any name starting with "DB2" counts as DB2; a "/" in the name selects DB2UDB, otherwise
		// DB2ZOS.
		if (aDBName.startsWith("DB2"))
		{
			if ( aDBName.contains("/") )
			{
				return DB_TYPE_DB2UDB;
			}
			else
			{
				return DB_TYPE_DB2ZOS;
			}
		}

		if (aDBName.compareTo("Oracle") == 0)
		{
			return DB_TYPE_ORACLE;
		}

		if (aDBName.compareTo("Apache Derby") == 0)
		{
			return DB_TYPE_APACHE;
		}

		if (aDBName.compareTo("PostgreSQL") == 0 || aDBName.compareTo("EnterpriseDB") == 0)
		{
			return DB_TYPE_POSTGRES;
		}

		if (aDBName.compareTo("Teradata") == 0)
		{
			return DB_TYPE_TERADATA;
		}
		// Unknown products, including Cassandra and Couchbase, fall back to generic.
		return DB_TYPE_GENERIC;
	}

	/**
	 * Helper to switch on the dbtype and return the enum value
	 * @param aDBTypeVal The value to convert to an enum
	 * @return the enum value for the given database type value
	 */
	public static DBType getDBTypeEnumFromIntVal(int aDBTypeVal)
	{
		// Couchbase (8) and Cassandra (9) have no case and map to GENERIC, so this is not the
		// inverse of getIntegerId().
		switch(aDBTypeVal)
		{
			case DB_TYPE_ORACLE:
				return DBType.ORACLE;
			case DB_TYPE_MSSQL:
				return DBType.MSSQL;
			case DB_TYPE_DB2ZOS:
				return DBType.DB2ZOS;
			case DB_TYPE_DB2UDB:
				return DBType.DB2UDB;
			case DB_TYPE_APACHE:
				return DBType.APACHE;
			case DB_TYPE_POSTGRES:
				return DBType.POSTGRES;
			case DB_TYPE_TERADATA:
				return DBType.TERADATA;

			default:
				return DBType.GENERIC;
		}
	}
//endregion

//region IDatabaseInformation Methods
	@Override
	public int getDatabaseType()
	{
		// Always Cassandra, whatever product name was given to the constructor.
		return DB_TYPE_CASSANDRA;
	}

	@Override
	public String getDelimiter()
	{
		return String.valueOf(DELIMITER);
	}

	@Override
	public DataStoreConfiguration getDataStoreConfig()
	{
		return mDBConfig;
	}

	@Override
	public String getProductName()
	{
		return "Cassandra";
	}

	@Override
	public boolean supportsExplicitSchema()
	{
		return false;
	}

	@Override
	public boolean supportsExportingRecords() { return false;}

	@Override
	public boolean supportsBatchUpdates()
	{
		return false;
	}

	@Override
	public String getDefaultSchema()
	{
		return null;
	}

	@Override
	public IDatabaseInformation.IdentifierCase getIdentifierCase()
	{
		// Callers should lower-case identifiers, since unquoted identifiers are folded to lower
		// case.
		return IDatabaseInformation.IdentifierCase.LOWER;
	}

//endregion


}

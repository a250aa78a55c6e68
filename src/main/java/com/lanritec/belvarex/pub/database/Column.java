package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Bean that describes a column within a table in a database
 */
public class Column {

    /**
     * Registering the revision string makes it known to the version registry when the class loads.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: Column.java 193469 2016-05-18 13:08:35Z JamieGentry $");

    /**
     * Catalog, schema, table and DBMS type name are null when the deprecated constructor is used,
     * so readers of these fields must allow null.
     */
    final String mCatalog;
    final String mSchema;
    final String mTable; 
    final String mDBTypeName; 
    final String mName; 
    /**
     * This is the 1-based JDBC column position.
     */
    final int mPos;
    /**
     * This holds a java.sql.Types code.
     */
    final int mType;
    final String mDescr;
    /**
     * This is the only descriptive field that is not final, yet nothing in this class changes it
     * after construction.
     */
    boolean mNullable;
    /**
     * The length only has a fixed meaning for character columns; for other types it is a per-type
     * value from the column metadata.
     */
    final int mLength;
    /**
     * Constructors that are not given decimal digits store -1, meaning the value is not known.
     */
    final int mDecimalDigits;
    final boolean mIsKey;
    /**
     * Columns made by the Builder take the state token that the Builder holds.
     */
    final DatabaseStateToken mStateToken;
    /**
     * This is not final so that the three-argument copy constructor can overwrite the value that
     * the two-argument copy gave it.
     */
    boolean mIsInstancePageProperty = true;
    /**
     * This can only be true through the Builder; every public constructor sets it to false.
     */
    final boolean inLikeClause;


    /**
     * This is package-private and is reached only through Builder.build(). The state token is
     * taken from the Builder, including one that startWithCopy took from a copied column.
     */
    Column (Builder aBuilder) {
        this.mCatalog  = aBuilder.mCatalog;
        this.mSchema  = aBuilder.mSchema;
        this.mTable  = aBuilder.mTable;
        this.mDBTypeName  = aBuilder.mDBTypeName;
        this.mName  = aBuilder.mName;
        this.mPos  = aBuilder.mPos;
        this.mType  = aBuilder.mType;
        this.mDescr  = aBuilder.mDescr;
        this.mNullable  = aBuilder.mNullable;
        this.mLength  = aBuilder.mLength;
        this.mDecimalDigits  = aBuilder.mDecimalDigits;
        this.mIsKey  = aBuilder.mIsKey;
        this.mIsInstancePageProperty  = aBuilder.mIsInstancePageProperty;
        this.inLikeClause = aBuilder.inLikeClause;
        this.mStateToken = aBuilder.mStateToken;
    }

    /**
     * Construct a column descriptor that has no knowledge of the column's origin.
     * 
     * @param aName details about the column
     * @param aStateToken database state from when the column was created, or null if a new column
     * @param aPos JDBC column position, starting with 1
     * @param aType JDBC type
     * @param aIsKey true iff a key column
     * @param aDescr human-readable column type description
     * @param aLength for character columns it's the length, otherwise a per column value
     * @param aNullable true iff null is a legal value for column
     * @deprecated use constructor with not deprecated signature.
     */
    @Deprecated
    public Column (String aName, DatabaseStateToken aStateToken, int aPos, int aType,
                   boolean aIsKey, String aDescr, int aLength, boolean aNullable) {
        // Deprecated: the origin fields are set to null or defaults below, so toString returns
        // only the bare name.
        mName = aName;
        mStateToken = aStateToken;
        mPos = aPos;
        mType = aType;
        mDescr = aDescr;
        mLength = aLength;
        mNullable = aNullable;
        mIsKey = aIsKey;

        // Use default values for new attributes.
        mCatalog = null;
        mSchema = null;
        mTable = null;
        mDBTypeName = null;
        // -1 marks the decimal digits as unknown, the same value used by the twelve-argument
        // constructor.
        mDecimalDigits = -1;
        // inLikeClause is final, so it has to be given a value here even though this constructor
        // has no parameter for it.
        inLikeClause = false;
    }

    /**
     * Constructor that sets the catalog, schema, table and DB type name
     * attributes.
     *
     * @param aCatalog the catalog containing the column.
     * @param aSchema the schema containing the column.
     * @param aTable the table containing the column.
     * @param aName details about the column
     * @param aStateToken database state from when the column was created, or null if a new column
     * @param aPos JDBC column position, starting with 1
     * @param aType JDBC type
     * @param aDBTypeName DBMS data source dependent type name
     * @param aIsKey true iff a key column
     * @param aDescr human-readable column type description
     * @param aLength for character columns it's the length, otherwise a per column value
     * @param aNullable true iff null is a legal value for column
     */
    public Column (String aCatalog, String aSchema, String aTable, String aName,
                   DatabaseStateToken aStateToken, int aPos, int aType, 
                   String aDBTypeName, boolean aIsKey, 
                   String aDescr, int aLength, boolean aNullable) {
        // This is the same as the thirteen-argument constructor, except that decimal digits
        // default to -1.
        mCatalog = aCatalog;
        mSchema = aSchema;
        mTable = aTable;
        mName = aName;
        mStateToken = aStateToken;
        mPos = aPos;
        mType = aType;
        mDescr = aDescr;
        mLength = aLength;
        mNullable = aNullable;
        mIsKey = aIsKey;
        mDBTypeName = aDBTypeName;
        mDecimalDigits = -1;
        inLikeClause = false;
    }

    /**
     * Constructor that sets the mDecimalDigits field
     *
     * @param aCatalog the catalog containing the column.
     * @param aSchema the schema containing the column.
     * @param aTable the table containing the column.
     * @param aName details about the column
     * @param aStateToken database state from when the column was created, or null if a new column
     * @param aPos JDBC column position, starting with 1
     * @param aType JDBC type
     * @param aDBTypeName DBMS data source dependent type name
     * @param aIsKey true iff a key column
     * @param aDescr human-readable column type description
     * @param aLength for character columns it's the length, otherwise a per column value
     * @param aDecimalDigits the number of fractional digits
     * @param aNullable true iff null is a legal value for column
     */
    public Column (String aCatalog, String aSchema, String aTable, String aName,
                   DatabaseStateToken aStateToken, int aPos, int aType,
                   String aDBTypeName, boolean aIsKey,
                   String aDescr, int aLength, int aDecimalDigits, boolean aNullable) {
        // This constructor is the only public one that keeps a real decimal digits value.
        mCatalog = aCatalog;
        mSchema = aSchema;
        mTable = aTable;
        mName = aName;
        mStateToken = aStateToken;
        mPos = aPos;
        mType = aType;
        mDescr = aDescr;
        mLength = aLength;
        mDecimalDigits = aDecimalDigits;

        mNullable = aNullable;
        mIsKey = aIsKey;
        mDBTypeName = aDBTypeName;
        inLikeClause = false;
    }

    /**
     * Creates a copy of an existing column under a new name.
     * 
     * @param aColumn base column
     * @param aName column name
     */
    public Column (Column aColumn, String aName) {
        // This keeps the key flag, position and state token but resets inLikeClause to false.
        // mIsInstancePageProperty is not copied, so it takes its default of true.
        mName = aName;
        mCatalog = aColumn.getCatalog();
        mSchema = aColumn.getSchema();
        mTable = aColumn.getTable();
        mType = aColumn.getType();
        mDescr = aColumn.getDescr();
        mLength = aColumn.getLength();
        mNullable = aColumn.isNullable();
        mIsKey = aColumn.mIsKey;
        mPos = aColumn.mPos;
        mStateToken = aColumn.mStateToken;
        mDBTypeName = aColumn.getDBTypeName();
        mDecimalDigits = aColumn.getDecimalDigits();
        inLikeClause = false;

    }

    /**
     * Creates a copy of an existing column under a new name, setting
     * mIsInstancePageProperty to the given value.
     * 
     * @param aColumn base column
     * @param aName column name
     * @param aIsInstancePageProperty Is Instance Page Property value
     */
    public Column (Column aColumn, String aName, boolean aIsInstancePageProperty) {
        // This must delegate first, because the two-argument copy leaves mIsInstancePageProperty
        // at true; the assignment after it then overwrites that value.
        this(aColumn, aName);
        mIsInstancePageProperty = aIsInstancePageProperty;
    }

    /**
     * Getter method for the mIsInstancePageProperty instance variable.
     * @return the mIsInstancePageProperty instance variable.
     */
    public boolean getInstancePageProperty(){
        // This name does not follow the "is" prefix used by the other boolean getters.
        return mIsInstancePageProperty;
    }

    /**
     * Short description of the column.
     * 
     * @return column name (e.g. myOrderNumber)
     *  
     */
    public String getName () { return mName; }

    /**
     * Gets the column type (from java.sql.Types)
     * 
     * @return column type (from java.sql.Types)
     */
    public int getType () { return mType; }
    
    /**
     * Human readable database column type.
     * 
     * @return human readable database column type
     */
    public String getDescr () { return mDescr; }
    
    /**
     * True iff null values are allowed for the column.
     * 
     * @return true iff null values are allowed for the column
     */
    public boolean isNullable () { return mNullable; }

    /**
     * Get the column length.
     * This value does not apply to all column types.
     * 
     * @return the length of a character column, otherwise more per column value 
     */
    public int getLength () { return mLength; }

    /**
     * Get the number of digits to the right of the decimal point.
     * This value does not apply to all column types.
     *
     * @return the number of digits to the right of the decimal point.
     */
    public int getDecimalDigits() {return mDecimalDigits; }

    
    /**
     * If the result is true, this column is part of the primary key of the corresponding table.
     * 
     * @return true iff the column is part of the primary key of the corresponding table
     */
    public boolean isKey () { return mIsKey; }
    
    /**
     * The 1-based position of a column object.
     * 
     * @return column position
     */
    public int getPosition() { return mPos; }

    /**
     * Returns the name of the catalog containing the column.
     * @return the name of the catalog, may return null if not applicable.
     */
    public String getCatalog() { return mCatalog; }

    /**
     * Returns the name of the schema containing the column.
     * @return the name of the schema, may return null if not applicable.
     */
    public String getSchema() { return mSchema; }

    /**
     * Returns the name of the table containing the column.
     * @return the name of the table, may return null if not applicable.
     */
    public String getTable() { return mTable; }

    /**
     * Returns the connection dependent type name, i.e. DBMS name for the column type.
     * @return the DBMS type name
     */
    public String getDBTypeName() { return mDBTypeName; }

    /**
     * Returns if this column is part of a like clause or not.
     *
     * @return true if the column is part of a like clause, otherwise false.
     */
    public boolean isInLikeClause() { return inLikeClause; }

    /**
     * If the catalog or schema name is available, the value is used for prefix.
     * @return
     */
    @Override
    public String toString() {
        // A catalog without a schema is ignored, so catalog "C" with a null schema prints only
        // "NAME". Schema "S" gives "S.NAME", and catalog "C" with schema "S" gives "C.S.NAME".
        if (mSchema == null) {
            return mName;
        } else if (mCatalog == null) {
            return StringUtils.concat(0, mSchema, ".", mName);
        } else {
            return StringUtils.concat(0, mCatalog, ".", mSchema, ".", mName);
        }
    }

    /**
     * Builder class for {@link com.lanritec.belvarex.pub.database.Column} objects.
     */
    public static class Builder {

        /**
         * These defaults are zero or null, except mIsInstancePageProperty, which starts as true to
         * match Column's own default.
         */
        String mCatalog;
        String mSchema;
        String mTable;
        String mDBTypeName;
        String mName;
        int mPos;
        int mType;
        String mDescr;
        boolean mNullable;
        int mLength;
        int mDecimalDigits;
        boolean mIsKey;
        /**
         * This field is passed on to the Column when it is built.
         */
        DatabaseStateToken mStateToken;
        boolean mIsInstancePageProperty = true;
        boolean inLikeClause = false;

        /**
         * A Builder used without startWithCopy builds a column with a null name, position 0 and
         * type 0.
         */
        public Builder() {
        }

        /**
         * This copies every field, including the state token, so a rebuilt column keeps its token.
         */
        public Builder startWithCopy(Column aColumn) {
            this.mCatalog   = aColumn.mCatalog;
            this.mSchema    = aColumn.mSchema;
            this.mTable     = aColumn.mTable;
            this.mDBTypeName    = aColumn.mDBTypeName;
            this.mName      = aColumn.mName;
            this.mPos       = aColumn.mPos;
            this.mType      = aColumn.mType;
            this.mDescr     = aColumn.mDescr;
            this.mNullable  = aColumn.mNullable;
            this.mLength    = aColumn.mLength;
            this.mDecimalDigits = aColumn.mDecimalDigits;
            this.mIsKey     = aColumn.mIsKey;
            this.mIsInstancePageProperty = aColumn.mIsInstancePageProperty;
            this.inLikeClause = aColumn.inLikeClause;
            this.mStateToken = aColumn.mStateToken;
            return this;
        }

        /**
         * There is no setter to clear the flag; once it is set on this Builder, it stays true for
         * every later build.
         */
        public Builder setInLikeClause() {
            this.inLikeClause = true;
            return this;
        }

        /**
         * Each call makes a new Column from the Builder's current values, so one Builder can
         * produce several columns.
         */
        public Column build() {
            return new Column(this);
        }
    }
}

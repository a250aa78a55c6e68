/*
 * Builds a rule candidate from the current row of a rule-resolution result set by reading columns
 * at fixed positions. Timestamps become plain dates, strings are trimmed, and text flags are
 * mapped to booleans and an enum. Column 5 holds the object class only when the instance class
 * uses inheritance. Without that column every later column sits one position earlier, and mOffset
 * records this as 0 or -1. Database errors during the reads are rethrown as runtime exceptions,
 * while the declared SQLException passes to the caller.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Rule candidate built from the current row of a rule resolution result set.
 */
final class ResultSetRuleCandidateImpl extends RuleCandidateImpl implements RuleCandidate
{

    /**
     * Version info.
     */
    private static final String VERSION = ModuleVersion.register ("$Id: ResultSetRuleCandidateImpl.java 182112 2016-03-16 14:15:05Z DevUserA $");

    private static final LogHelper oLog = new LogHelper(ResultSetRuleCandidateImpl.class);

    /**
     * One-based column positions. Columns 1 to 4 always sit at these positions, and column 5 is
     * read only when the instance class uses inheritance.
     */
    private static final int IDX_HANDLE= 1;
    private static final int IDX_START_DATE = 2;
    private static final int IDX_RULESET = 3;
    private static final int IDX_RULESET_VERSION = 4;
    private static final int IDX_OBJECT_CLASS = 5;

    /**
     * Either 0 or -1, set once in the constructor and added to every IDX_BASE index. Without
     * inheritance, availability is read from column 6 + -1 = 5.
     */
    private final int mOffset;

    // all indices below IDX_BASE should be shifted by mOffset
    private static final int IDX_BASE_AVAILABILITY = 6;
    private static final int IDX_BASE_END_DATE = 7;
    private static final int IDX_BASE_CIRCUMSTANCE_PROPERTY = 8;
    private static final int IDX_BASE_CIRCUMSTANCE_VAL = 9;
    private static final int IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY = 10;
    private static final int IDX_BASE_CIRCUMSTANCE_DATE_VAL = 11;
    private static final int IDX_BASE_HIDES_CIRCUMSTANCED_RULES = 12;
    private static final int IDX_BASE_CIRCUMSTANCE_TYPE = 13;
    private static final int IDX_BASE_DATE_CIRCUMSTANCE_SORT = 14;

    /**
     * Kept as a field, but every value is read from the current row during construction.
     */
    private DatabaseResultSetAPI mResultSet;

    /**
     * Reads the candidate's fields from the current row of the result set.
     */
    ResultSetRuleCandidateImpl( Database aDatabase,
                              DatabaseResultSetAPI aResultSet,
                              EngineClassDefinition.I aInstanceClass ) throws SQLException
    {
        // The superclass must get the instance class first, because the inheritance check below
        // reads it back through getInstanceClass().
        super( aInstanceClass );
        mResultSet = aResultSet;

        /*
         * Copy the row's columns into this candidate
         */
        try
        {

            setHandle( mResultSet.getString (IDX_HANDLE) );

            Timestamp startDateTimestamp = mResultSet.getTimestamp (IDX_START_DATE);
            // Copies the timestamp's milliseconds into a plain Date; a null column stays null.
            setStartDate (startDateTimestamp == null ? null : new Date( startDateTimestamp.getTime() ));

            String rulesetNameString = mResultSet.getString (IDX_RULESET);
            if( rulesetNameString != null )
            {
                rulesetNameString = rulesetNameString.trim();
            }

            String rulesetVersionString = mResultSet.getString (IDX_RULESET_VERSION);
            if( rulesetVersionString != null )
            {
                rulesetVersionString = rulesetVersionString.trim();
            }

            // The rule set is resolved through the engine's specification cache only when both
            // name and version are non-null. A blank value trims to an empty string and is still
            // passed on.
            if( rulesetNameString != null && rulesetVersionString != null )
            {
                setRuleSet (
                          (RuleSet) PREngineProvider.getExec()
                          .getRuleSetSpecificationCache().getInstance( aDatabase, rulesetNameString, rulesetVersionString) );
            }
            // process pyObjClass only if this class uses inheritance; otherwise the column is absent
            if( getInstanceClass().usesInheritance() )
            {
                // The text in the object class column is looked up in the class map, and the
                // result may be null.
                setObjectClass( DataProviderBridge.get().getClassMap().getDefOrNull (mResultSet.getString( IDX_OBJECT_CLASS )) );
                mOffset = 0;
            }
            else
            {
                // Both branches assign the final mOffset, so every later read can use it.
                mOffset = -1;
            }

            String value = mResultSet.getString( IDX_BASE_AVAILABILITY + mOffset);
            if (value != null)
            {
                value = getAvailabilityConstant(value);
            }
            else
            {
                 // A missing availability defaults to "No"; any other value is converted by
                 // getAvailabilityConstant.
                 value = "No";
            }
            setAvailability(value);

            Timestamp endDateTimestamp = mResultSet.getTimestamp(IDX_BASE_END_DATE + mOffset);
            setEndDate( endDateTimestamp == null ? null : new Date( endDateTimestamp.getTime() ) );

            value = mResultSet.getString( IDX_BASE_CIRCUMSTANCE_PROPERTY + mOffset);
            if( value != null ) value = value.trim();
            setCircumstanceProperty( value );

            value = mResultSet.getString( IDX_BASE_CIRCUMSTANCE_VAL + mOffset);
            if( value != null ) value = value.trim();
            setCircumstanceVal( value );

            value = mResultSet.getString( IDX_BASE_CIRCUMSTANCE_DATE_PROPERTY + mOffset);
            if( value != null ) value = value.trim();
            setCircumstanceDateProperty( value );

            Timestamp circumstanceDateVal = mResultSet.getTimestamp( IDX_BASE_CIRCUMSTANCE_DATE_VAL + mOffset);
            setCircumstanceDateVal( circumstanceDateVal == null ? null : new Date( circumstanceDateVal.getTime() ) );

            // The flag is read as a string; null means circumstanced rules are hidden.
            String hides = mResultSet.getString( IDX_BASE_HIDES_CIRCUMSTANCED_RULES + mOffset);
            // Only the exact text "false" gives false, so values such as "true", "FALSE" or "" all
            // give true.
            setHidesCircumstancedRules( hides == null ? true : !hides.equals("false") );

            // The circumstance type is read as a string; null or empty means NONE.
            String strCircumstanceType = mResultSet.getString( IDX_BASE_CIRCUMSTANCE_TYPE + mOffset);
            if (strCircumstanceType == null || strCircumstanceType.length() == 0)
            {
                setCircumstanceType( RuleResolutionStatistics.CircumstanceType.NONE );
            }
            else
            {
                // valueOf needs the exact name of an enum constant, otherwise it throws
                // IllegalArgumentException, which this constructor does not catch.
                setCircumstanceType( RuleResolutionStatistics.CircumstanceType.valueOf( strCircumstanceType ));
            }

            String dateCircumSort = mResultSet.getString( IDX_BASE_DATE_CIRCUMSTANCE_SORT + mOffset);
            // Unlike the hides flag, a null here gives false. Any other text except exactly
            // "false" gives true.
            setSortDateCircumstancesWithinRulesetMajorVersion( dateCircumSort == null ? false : !dateCircumSort.equals("false") );

        }
        catch( DatabaseException ex )
        {
            // Converts the checked DatabaseException into the engine's runtime exception, so the
            // constructor only declares SQLException.
            throw new PRRuntimeException (ex);
        }
    }

}

package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Describes one kind of database: its product name, default schemas and how it handles the case of
 * identifiers.
 */
public interface IDatabaseInformation
{
    /**
     * Registers this file's revision string with ModuleVersion.
     */
    public final static String VERSION = ModuleVersion.register("$Id: IDatabaseInformation.java 198769 2016-06-17 16:11:12Z KimParker $");
      
    /**
     * True when the database accepts batched update statements.
     */
    boolean supportsBatchUpdates();
        
    /**
    * Gets the product name 
    * @return name
    */
    String getProductName();
    
    /**
    * Returns the default qualifier for objects in our databases as found in the connection 
    * @return database qualifier - a schema
    */
    String getDefaultSchemaForConnection();
    
    /**
    * Returns the default qualifier for non-qualified objects in our database - as a config parameter 
    * @return configuration defined qualifier - a schema
    */
    String getDefaultSchema();
    
    /**
     * What case does the current DB handle identifiers and if it has mixed requirements it is Mixed
     * @return the case the DB handles identifiers (column names etc)
     */
    IdentifierCase getIdentifierCase();
    
    /**
     * Formats the identifier in the case the current DB handles identifiers
     * @param aIdentifierName Name of database identifier (table name, col name etc)
     * @return this name to be used in queries with upper/lower case appropriate to the DB
     */
    default String formatDBIdentifierWithCorrectCase(final String aIdentifierName)
    {
      // Applies the case this database reports for identifiers.
      return formatDBIdentifierWithCorrectCase(aIdentifierName, getIdentifierCase());
    }
    
    /**
     * Formats the identifier in the given case; for mixed case the name is returned unchanged
     * @param aIdentifierName Name of database identifier (table name, col name etc)
     * @param aCase the case to apply
     * @return this name to be used in queries with upper/lower case appropriate to the DB
     */
    static String formatDBIdentifierWithCorrectCase(final String aIdentifierName , final IdentifierCase aCase)
    {
      // A null aCase throws NullPointerException here, because a switch on a null enum does so.
      switch (aCase)
      {
      // Mixed-case databases keep names exactly as written, so the name is not changed.
      case MIXED:
        return aIdentifierName;
      case UPPER:
        // Passes a null first argument to StringUtils for the upper-case conversion.
        return StringUtils.toUpperCase(null, aIdentifierName);
      case LOWER:
        return StringUtils.toLowerCase(null, aIdentifierName);
      // Reached only if a constant is added to IdentifierCase without a case here.
      default :
        throw new IllegalStateException();
      }
    }
      
    /**
     * Case in which a database handles identifiers
     */
    static enum IdentifierCase 
    {
      /**
       * Identifier case of a database; adding a constant requires a matching branch in
       * formatDBIdentifierWithCorrectCase, or the switch throws.
       */
      MIXED, UPPER, LOWER
    }
}

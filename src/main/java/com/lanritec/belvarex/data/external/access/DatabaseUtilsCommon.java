package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;
import java.util.TreeSet;

/**
 * Class defining some of the utility methods on com.lanritec.belvarex.data.external.Database itself
 */
public interface DatabaseUtilsCommon
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseUtilsCommon.java 119639 2015-01-08 18:28:39Z DevF $");

  /**
   * Get a TreeSet containing all the Classes included in a class list.
   *
   * @param classListArg1
   *
   * @return A TreeSet of the classes referenced by the classlist argument. If no classes are referenced, an empty
   *         set will be returned.
   */
  public TreeSet getClassListArg( String classListArg1 );

  /**
   * Get a set containing the given classes and their related classes.
   *
   * @return a set of classes.
   */
  public Set<String> getAllClasses( Set<String> baseClasses, boolean onlyTableBasedClasses )
    throws BadInputException;

  /**
   * Get a stream form of the clipboard page.
   *
   * @param page         the page whose clipboard stream information is to be retrieved
   *
   * @param compressFlag whether to compress
   *
   * @param aThread    the thread making the request.
   */
  public byte[] getStreamFormOfPage( ClipboardPage page, boolean compressFlag, IPRThread aThread )
    throws InvalidStreamError;

  /**
   * Initializes the EngineDatabase object and puts a database in a usable state.
   *
   * @param database The EngineDatabase to initialize.
   *
   * @param populatedDBFlag
   *
   * @return EngineDatabase - the database that was initialized
   */
  public EngineDatabase initializeDatabase( EngineDatabase database, boolean populatedDBFlag );

  /**
   * Checks whether the given class name refers to a valid class.
   *
   * @param className the class name to check
   *
   * @return true if the class is valid
   */
  public boolean isValidClass( String className );

  /**
   * This method sets the properties on save so the information from the RuleResolver is populated on the ResultPage
   * after a save operation occurs.  Properties available from the RuleResolver are:<br>
   * <ul>
   * <li>Rule-Changed.pxSaveDateTime
   * <li>Rule-Changed.pxSchemaDateTime
   * <li>Rule-Changed.pxCreateDateTime
   * <li>Rule-Changed.pxCreateUser
   * <li>Rule-Changed.pxCreateSystemID
   * <li>Rule-Changed.pxCreateNodeID
   * <li>Rule-Changed.pxSaveUser
   * <li>Rule-Changed.pxSaveSystemID
   * <li>Rule-Changed.pxSaveNodeID
   * </ul>
   *
   * @param classDefinition the class definition of the rule being saved
   * @param props           the properties from the resolver which will be copied to the ResultPage
   *
   * @param aSaveFlag
   * @param aDatabase
   */
  public void setPropertiesOnSave( ClassDefinition classDefinition, StringMap props, boolean aSaveFlag, EngineDatabase aDatabase )
    throws DatabaseException;

  /**
   * This method sets the properties on save so the information from the RuleResolver is populated on the ResultPage
   * after a save operation occurs.  Properties available from the RuleResolver are:<br>
   * <ul>
   * <li>Rule-Changed.pxSaveDateTime
   * <li>Rule-Changed.pxSchemaDateTime
   * <li>Rule-Changed.pxCreateDateTime
   * <li>Rule-Changed.pxCreateUser
   * <li>Rule-Changed.pxCreateSystemID
   * <li>Rule-Changed.pxCreateNodeID
   * <li>Rule-Changed.pxSaveUser
   * <li>Rule-Changed.pxSaveSystemID
   * <li>Rule-Changed.pxSaveNodeID
   * </ul>
   *
   * @param classDefinition the class definition of the rule being saved
   * @param props           the properties from the resolver which will be copied to the ResultPage
   *
   * @param aSaveFlag
   * @param aCopyFlag
   * @param aDatabase
   */
  public void setPropertiesOnSave( ClassDefinition classDefinition, StringMap props, boolean aSaveFlag, boolean aCopyFlag, EngineDatabase aDatabase )
    throws DatabaseException;

  /**
   * aEscape is the escape character used for SQL LIKE wildcards, so the caller must give the same
   * character in the ESCAPE clause.
   */
  public String escapeSQLWildcards( String aString, char aEscape );

  /**
   * Answers for a particular thread and table, so the result can differ from one thread to another
   * for the same table.
   */
  public boolean isTableMT( IPRThread pThread, EngineDatabaseTable pTable );

  /**
   * Compress the data.  This method also performs the encryption process.
   *
   * @param pPage
   * @param pData
   *
   * @return the compressed data as an array of bytes.
   */
  public byte[] compressAndEncrypt( final ClipboardPage pPage, final byte[] pData );
}

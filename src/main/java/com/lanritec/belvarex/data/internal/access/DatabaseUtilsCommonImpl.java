package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.DatabaseUtilsCommon;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.PRDataProviderImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;

public class DatabaseUtilsCommonImpl implements DatabaseUtilsCommon
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseUtilsCommonImpl.java 201751 2016-07-01 18:48:28Z jsample $");

  private static final LogHelper oLog = new LogHelper(DatabaseUtilsCommonImpl.class);

    
  /**
   * True if streams are to be deflated before saving in db.
   */
  private static boolean deflate =  PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/deflatestreams",true);
    
  private static final char trimSetting = Character.toUpperCase(PREngineProvider.getExec().getSettings().getSetting("compatibility/trimPropertyValues", "N").charAt(0));
 
  /**
   * Marker bytes that prefix an encrypted stream; decrypt compares a stream's first bytes against
   * this array and strips them before decrypting.
   */
  private static final byte[] enc = {(byte) 123, (byte) 69, (byte) 78, (byte) 125};

    
  /** Type value for XML files. */
  public static final int XML_FILE_TYPE = 1;

  /** Type value for CSV files. */
  public static final int CSV_FILE_TYPE = 2;

  /** Type value for database tables. */
  public static final int DATABASE_TYPE = 3;
    
  private static DatabaseUtilsCommonImpl gSingleton = new DatabaseUtilsCommonImpl();

    
  public static final String PAGE = "Page";

  /** String representation of the PageGroup type. */
  public static final String PAGE_GROUP = "PageGroup";

  /** String representation of the PageList type. */
  public static final String PAGE_LIST = "PageList";

  /** String representation of the StringList type. */
  public static final String STRING_LIST = "StringList";

  /** String representation of the StringGroupType. */
  public static final String STRING_GROUP = "StringGroup";

  /** String representation of the Text type. */
  public static final String TEXT = "Text";

  /** String representation of the Identifier type. */
  public static final String IDENTIFIER = "Identifier";

  /** String representation of the Password type. */
  public static final String PASSWORD = "Password";

  /** String representation of the Integer type. */
  public static final String INTEGER = "Integer";

  /** String representation of the Number type. */
  public static final String NUMBER = "Number";

  /** String representation of the Double type. */
  public static final String DOUBLE = "Double";

  /** String representation of the Decimal type. */
  public static final String DECIMAL = "Decimal";

  /** String representation of the DateTime type. */
  public static final String DATE_TIME = "DateTime";

  /** String representation of the Date type. */
  public static final String DATE = "Date";

  /** String representation of the TimeOfDay type. */
  public static final String TIME_OF_DAY = "TimeOfDay";

  /** String representation of the TrueFalse type. */
  public static final String TRUE_FALSE = "TrueFalse";

  /** String representation of the TextEncrypted type. */
  public static final String TEXT_ENCRYPTED = "TextEncrypted";

  /** String representation of the LongText type. */
  public static final String LONG_TEXT = "LongText";

  public static final String RULE_FILE = "Rule-File-";

  public static final String RULE_OBJ_FIELDVALUE = "Rule-Obj-FieldValue";
    
  /**
   * Private Constructor 
   * 
   */
  private DatabaseUtilsCommonImpl()
  {
      
  }
    
  /**
   * Get the singleton instance
   *
   * @return DatabaseUtilsCommonImpl
   */
  public static DatabaseUtilsCommonImpl getInstance()
  {
    return gSingleton;
  }

  /**
   * Initialize the database, using the default if aDbImpl is null
   * @param aInitEngine if engine is initialized
   * @return EngineDatabase
   */
  public EngineDatabase initializeDatabase (EngineDatabase aDbImpl, boolean aInitEngine)
  {
    // A supplied database is returned as is; only a null one is replaced.
    if (aDbImpl == null)
    {
      // With the engine initialized, the thread's database is used after making sure the
      // DeclareChangesHelper is enabled; otherwise a new database is built without a thread.
      if (aInitEngine)
      {
        PRThread aThread = ThreadContainer.get();
        // init the DeclareChangesHelper if it is not enabled yet
        if (!PREngineProvider.getExec().getDeclareChangesHelper().isEnabled())
        {
          PREngineProvider.getExec().getDeclareChangesHelper().initialize();
        }
        aDbImpl = (EngineDatabase) aThread.getDatabase();
      }
      else
      {
        try
        {
          // no thread is passed here
          aDbImpl = DatabaseImpl.newDatabaseImpl(null);
        }
        catch (com.lanritec.belvarex.pub.database.ConfigurationException e)
        {
          // A configuration failure is rethrown unchecked so callers need not declare it.
          throw new PRRuntimeException("Failed to initalize Database", e);
        }
      }

    }
    return aDbImpl;
  }

    /**
   * Get an interable list of class names from a String with class names separated by commas.
   * @param aClassStr String with zero or more class names, separated by commas.
   * @return Iterable list of class names from aClassStr. null if aClassStr is null or has no class names.
   */
  public TreeSet getClassListArg (String aClassStr)
  {
    // Both null input and input with no tokens, such as "," or "", return null rather than an
    // empty set.
    if (aClassStr == null)
    {
      return null;
    }
    TreeSet aClassList = new TreeSet();
    // Commas are separators only; tokens are not trimmed, so "A, B" yields "A" and " B". The
    // TreeSet sorts names and drops duplicates.
    StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);

    while (parser.hasMoreTokens())
    {
      aClassList.add(parser.nextToken());
    }
    if (aClassList.size() > 0)
    {
      return aClassList;
    }
    return null;
  }

  /**
   * Get the database stream form of a page.
   *
   * @param aInstancePage           The page to convert
   * @param aCalculateChecksum      If true, update the Checksum property of the page
   * @param aThread                 thread for converting object to stream
   * @return byte array for the stream.
   * @throws InvalidStreamError if the data on the page is not stream compat.
   */
  public byte[] getStreamFormOfPage(ClipboardPage aInstancePage, boolean aCalculateChecksum, IPRThread aThread)
          throws InvalidStreamError
  {
    return PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(aInstancePage, aCalculateChecksum, aThread);
  }
    
  /**
   * Compress the stream of this Page if deflating is enabled and it is not
   * compressed yet, then encrypt it for the page's class.
   *
   * @param aInstancePage   An existing page
   * @param aStream  The un-crypted ClipboardPage, as a byte[]
   * @return the encrypted stream, as a byte[].
   */
  public byte[] compressAndEncrypt(ClipboardPage aInstancePage, byte[] aStream)
  {  
    // Compression runs before encryption and is skipped for a stream that is already compressed,
    // so calling this twice does not deflate twice.
    if (deflate && !CompressImpl.getInstance().isCompressed(aStream))
    {
      aStream = CompressImpl.getInstance().deflate(aStream, null);
    }

    // The encryption step is chosen by the page's pxObjClass value.
    return PageDatabaseMapperImpl.getInstance().encrypt(aStream, aInstancePage.getString("pxObjClass"), null);
  }

  /**
     * Get the bytes of a stored stream from a result set, decrypted if needed.
     *
     * @param aResultSet                The result set (must be open)
     * @param aStreamPosition           The position in the result set
     * @param aStreamColumnType         The SQL type of the stream column
     * @throws BadInstanceDataException too big (may not be instance data)
     * @throws SQLException             any bad reported by database
     * @return a byte[] of the raw instance, in stream compatible form.
     */
    public byte[] getStreamBytes(ResultSet aResultSet, int aStreamPosition, int aStreamColumnType)
      throws BadInstanceDataException, SQLException
    {
      Blob streamBlob = null;
      byte[] streamBytes;

      if (aStreamColumnType == Types.BLOB) {
          try
          {
              streamBlob = aResultSet.getBlob(aStreamPosition);
              long streamLength = streamBlob.length();
              // The byte array can hold at most Integer.MAX_VALUE bytes, so a longer stream is
              // rejected before the cast to int would truncate it.
              if (streamLength > Integer.MAX_VALUE)
              {
                  throw new BadInstanceDataException("this instance has a stream larger than the maximum allowed length (" + Integer.MAX_VALUE + " bytes)");
              }

              // Blob positions are 1-based in JDBC, so the whole value is read starting at 1.
              streamBytes = streamBlob.getBytes(1,(int)streamLength);
          }
          finally {
              // The blob is freed even when reading fails or the length check throws, so its
              // resources are not held until the result set closes.
              if (streamBlob != null)
              {
                  streamBlob.free();
              }
          }
      } else {
          // Non-BLOB stream columns are read directly as bytes with no length check.
          streamBytes = aResultSet.getBytes(aStreamPosition);
      }

      // Both read paths end in decrypt, so callers always get the stream in its unencrypted form
      // when a site cipher exists.
      return decrypt(streamBytes, aResultSet);
    }


    /**
     * If enabled, decrypt this stream.
     * @param stream       The encrypted stream
     * @param aResultSet   The SQL result set
     * @return the decrypted stream.
     */
    @SuppressWarnings("deprecation")
    byte[] decrypt(byte[] stream, ResultSet aResultSet) throws SQLException
    {
      byte[] decStream = stream;
      // The first four bytes are compared with the marker in enc; the stream needs at least four
      // bytes for this check.
      boolean bEnc = (stream[0]==enc[0] && stream[1]==enc[1] && stream[2]==enc[2] && stream[3]==enc[3]);
      if (bEnc)
      { //stream encrypted
        IPRCipher cipher = PREngineProvider.getExec().getCrypto().getSiteCipher();
        // With no site cipher configured, the stream is returned unchanged, marker included.
        if (cipher != null)
        {
          // The marker is stripped before decryption: a stream of length 20 gives 16 bytes to the
          // cipher.
          ByteArrayOutputStream baos = new ByteArrayOutputStream(stream.length - enc.length);
          baos.write(stream, enc.length, stream.length - enc.length);
          decStream = cipher.decrypt(baos.toByteArray());
        }
      }
      return decStream;
    }
   
    public boolean isValidClass(String aClass)
    {
      EngineClassDefinition.I aClassDefn=null;
      aClassDefn= fetchDataProvider().getClassMap().getDefOrNull(aClass);
      return validateClass(aClass, aClassDefn, fetchDataProvider());
    }
    /**
     * Validate a class
     */
    protected boolean validateClass (String aClass, EngineClassDefinition.I aClassDefn, PRDataProviderImpl dataProvider)
    {      
      // A class is accepted only when it exists, can write instances, and does not descend from
      // System-; each rejection is logged.
      if (aClassDefn == null)
      {
        oLog.infoForced("Bypassing " + aClass + " (does not exist)");
      } 
      else if (! aClassDefn.canWriteInstances())
      {
        oLog.infoForced("Bypassing " + aClassDefn.getName() + " (not writable)");
      }
      else
      {
        // Bypass classes that inherit from "System-"
        if (! dataProvider.getClass("System-").isAncestorOf(aClassDefn))
        {
          return true;
        }
        oLog.infoForced("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
      }
      return false;
    }
    
    private PRDataProviderImpl fetchDataProvider() 
    {

        return DataProviderBridge.get();
    } 
    
    public void setPropertiesOnSave(ClassDefinition aInstanceClass,
			  StringMap aInstancePage,
			  boolean aIsInternal,
			  EngineDatabase aDB)
   throws DatabaseException { 
		// Convenience overload that always updates pxSaveDateTime.
		setPropertiesOnSave(aInstanceClass,aInstancePage,aIsInternal, true, aDB);
	}
  /**
    * Sets the properties of a page to be saved.
    * Properties include names, keys, host id, rule version parts and creation/update dates.
    * @param aInstanceClass : Class Definition for the page
    * @param aInstancePage  : The page to set properties on
    * @param aIsInternal    : Internal use only.  If this is a clipboardPage. For ClipboardObjInt and ClipboardPropsInt in OSEngine, this is true since
    * these pages are from the same client that created this engine.  If the page is an external page, then aIsInternal is false               
    */
  public void setPropertiesOnSave(ClassDefinition aInstanceClass,
			  StringMap aInstancePage,
			  boolean aIsInternal, boolean aSetPxSaveDateTime,
			  EngineDatabase aDB)
   throws DatabaseException { 

    // The handle is computed before any properties change and is recomputed only when a key is
    // generated.
    String handle = aDB.getHandle(aInstancePage);
    
    if (aIsInternal)
    {
      // One timestamp is used for both create and save times, so on a first save they are equal.
      String now = aDB.getDateFormat().format(new Date());


      //rules only
      if(aInstanceClass.usesRuleResolution())
      {
        String currentDate = aInstancePage.getString("pxCreateDateTime");
        // pxCreateDateTime is set only on the first save of a rule and keeps its value on later
        // saves.
        if (currentDate.equals(""))
        { //if first time,
          aInstancePage.putString("pxCreateDateTime", now);
        }
      }

      
      String instanceName = fetchDataProvider().getInstanceName().getInstanceName(aInstancePage, aInstanceClass);
      aInstancePage.putString("pxInsName", instanceName);

      // With aSetPxSaveDateTime false the previous pxSaveDateTime is kept.
      if(aSetPxSaveDateTime) aInstancePage.putString("pxSaveDateTime", now);

      
      if (aInstanceClass.isRule())
      { 
        aInstancePage.putString("pxInsId", InstanceName.getInstance().getInsIdFromInsName(aInstanceClass.getName(), instanceName));
        aInstancePage.putString("pxHostId", aDB.getHostName());
        aInstancePage.putString("pyRuleName", InstanceName.getInstance().getRuleName(aInstancePage, aInstanceClass));
               
        String ruleSetVersion = aInstancePage.getString("pyRuleSetVersion");
        String majorVersion = null;
        String minorVersion = null;
        String patchVersion = null;
        // A ruleset version is split only when its trimmed length is exactly 8; for "01-02-03"
        // this gives major "01", minor "02", patch "03". Any other value sets all three parts to
        // "-1".
        if (ruleSetVersion != null && ruleSetVersion.trim().length()==8)
        {
          majorVersion = ruleSetVersion.substring(0,2);
          minorVersion = ruleSetVersion.substring(3,5);
          patchVersion = ruleSetVersion.substring(6,8);
        }
        else
        {
          majorVersion = "-1";
          minorVersion = "-1";
          patchVersion = "-1";
        }
        aInstancePage.putString("pzRuleSetVersionMajor", majorVersion);
        aInstancePage.putString("pzRuleSetVersionMinor", minorVersion);
        aInstancePage.putString("pzRuleSetVersionPatch", patchVersion);

        // Populate pzUCShortInsId
        if(aInstancePage.getString("pxObjClass") != null && 
          (aInstancePage.getString("pxObjClass").contains(RULE_FILE) || aInstancePage.getString("pxObjClass").contains(RULE_FILE.toUpperCase())) && 
          ((aInstancePage.getString("pzUCShortInsId")) == null || aInstancePage.getString("pzUCShortInsId").length() == 0) && 
          ((aInstancePage.getString("pyFileName")) != null && 
            (aInstancePage.getString("pyFileType")) != null)){
          // The short id is the upper-cased file name and type joined by a dot: name "logo" with
          // type "png" gives "LOGO.PNG".
          String pzUCShortInsId = aInstancePage.getString("pyFileName").concat(".").concat(aInstancePage.getString("pyFileType")).toUpperCase();
          aInstancePage.putString("pzUCShortInsId",pzUCShortInsId);
        }

       // For field-value rules the short id is the upper-cased pyFieldValue, set only when
       // pzUCShortInsId is absent or empty.
       if(aInstancePage.getString("pxObjClass") != null && (aInstancePage.getString("pxObjClass").equalsIgnoreCase(RULE_OBJ_FIELDVALUE)) &&
           ((aInstancePage.get("pzUCShortInsId")) == null || aInstancePage.getString("pzUCShortInsId").length() == 0)) {
          String pzUCShortInsId = aInstancePage.getString("pyFieldValue").toUpperCase();
          aInstancePage.putString("pzUCShortInsId",pzUCShortInsId);
       }   
      }
      else
      {
            DataStoreTable table = fetchDataProvider().getClassMap().getDataStoreTableName(aInstanceClass.getName(), aDB);
            // For non-rule classes pxHostId is set only when the mapped table is a base table.
            if (table.isBaseTable(aDB)) aInstancePage.putString("pxHostId", aDB.getHostName());      
      }

    }
        //If the class specifies that column is autogenerated then generate the value.
       if(aInstanceClass.hasAutoGeneratedKey()){
           DataStoreTable dataStoreTable = fetchDataProvider().getClassMap().getDataStoreTableName(aInstanceClass.getName(), aDB);
           DataStoreTableKey tableKey = new DataStoreTableKey(dataStoreTable);
           DataStoreTableInformation tableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, null);       
           List<String> keyList = aInstanceClass.getKeyPropertyList();
           //If key properties are set for the class then validate the key and column
           if(keyList != null){
	           if(keyList.size() != 1){           
	                throw new DatabaseException("autoGeneratekey is set to true and there should be exactly one key defined "+ 
	                        "for class " + aInstanceClass.getName() + " keyList " + keyList);
	           } 
	           String keyToAutoGenerate = keyList.get(0);
	           Column keyColumn = tableInfo.getColumn(keyToAutoGenerate);
	           //Validate that the column can hold the key.  Only do this if keyColumn is part of the ddl.
                   if (tableInfo.getDBType() != DatabaseInformationImpl.DBType.COUCHBASE && 
                       tableInfo.getDBType() != DatabaseInformationImpl.DBType.CASSANDRA && 
                       keyColumn != null &&
                       keyColumn.getLength() < (aInstancePage.containsKey(keyToAutoGenerate) ? aInstancePage.getString(keyToAutoGenerate).length() : UUID.randomUUID().toString().length())){
				throw new DatabaseException("Column "+keyToAutoGenerate+ " is too small to hold " +( aInstancePage.containsKey(keyToAutoGenerate) ? aInstancePage.getString(keyToAutoGenerate).length() : UUID.randomUUID().toString().length())+ " character auto generated key");
	           }
	           //Generate the value only if the value doesn't already exist on the page.
	           if(!aInstancePage.containsKey(keyToAutoGenerate)){
	                   // A UUID string is generated only when the page lacks the key; the handle
	                   // is then recomputed because it was taken before the key existed.
	                   aInstancePage.putString(keyToAutoGenerate, UUID.randomUUID().toString());
	                   handle = aDB.getHandle(aInstancePage);
	           }
           }
       }
	  	
    // The old pzInsKey is compared with the new handle to detect a rename; an empty or missing old
    // key counts as a first save.
    String oldHandle = aInstancePage.getString("pzInsKey");
    if (oldHandle!=null)
    {
      if ((oldHandle.length() > 0) && (!oldHandle.equals(handle)))
      {
        // Rename: the instance key changed, so set the reindex flag.
        if (aIsInternal)
        {
          // Only internal pages get the reindex flag; every renamed page has its DB open time
          // cleared.
          aInstancePage.putString("pzReindex", "true");
        }
        // Clear the DB open time of the renamed instance.
        ((ClipboardPageAPI)aInstancePage).setDBOpenTime(null);
      }
    }
    // The handle is written last, so it reflects any key generated above.
    aInstancePage.putString("pzInsKey", handle);

  }
  
  

  /**
   * Expand the set of classes.
   * @param classesToGet    Names of classes to get.
   * @param includeDescendants true to include descendant classes. False to ignore descendants.
   * @return Set of class names (String).
   * @throws BadInputException if classesToGet is null.
   */
  public Set<String> getAllClasses(Set<String> classesToGet, boolean includeDescendants)
    throws BadInputException
  {
    // A null set raises BadInputException; an empty one is returned as is.
    if (classesToGet == null)
    {
      throw new BadInputException("List is null");
    }
    Set<String> descendantList = null;

    if (includeDescendants)
    {
      descendantList = expandDescendants(classesToGet);
    }
    else
    {
      // Without descendants the caller's set is returned itself, not a copy, and names are not
      // checked against the class map.
      descendantList =classesToGet;
    }
    return descendantList;
  }

    Set<String> getAllClasses(String classToGet, boolean includeDescendants)
    throws BadInputException
  {
    Set<String> tmpSet= new HashSet<String>();
    tmpSet.add(classToGet);
    return getAllClasses(tmpSet, includeDescendants);
  }

  
  /**
   * Recursively collects the names of all descendants of aClassDef, not including itself; a class
   * with no children yields an empty immutable set.
   */
  private Set<String> expandDescendants (EngineClassDefinition.I aClassDef)
  {
    Set<String> descendantSet = null;
    Collection children = aClassDef.getChildren();
    if(children.isEmpty())
    {
      descendantSet = Collections.emptySet();
    }
    else
    {
      descendantSet = new HashSet<String>();
      Iterator childIter= children.iterator();
      while(childIter.hasNext())
      {
        EngineClassDefinition.I childClassDef = (EngineClassDefinition.I)childIter.next();
        Set<String> childDesc = expandDescendants (childClassDef);
        if (childDesc.size() == 0 )
        {
          descendantSet.add (childClassDef.getName());
        }
        else
        {
          // Children and their descendants are all added, so the result covers the whole subtree.
          descendantSet.addAll(childDesc);
          descendantSet.add (childClassDef.getName());
        }
      }
    }
    return descendantSet;
    
  }
  private Set<String> expandDescendants (Set<String> aClassesToExpand)
    throws BadInputException
  {
    Set<String> descendantList = new HashSet<String>() ;    
    String parentClass = null;
    EngineClassDefinition.I parentClassDefn = null;

    Iterator<String> classItr = aClassesToExpand.iterator();

    while (classItr.hasNext())
    {
      parentClass = classItr.next();
      // Names that have no class definition are dropped silently from the result.
      parentClassDefn = fetchDataProvider().getClass(parentClass);
      if (parentClassDefn != null)
      {
        descendantList.add(parentClass);
        descendantList.addAll(expandDescendants(parentClassDefn));
      }

    }
    return descendantList;
  }

   /**
   * Convert a string into a Java identifier by replacing blanks and the
   * characters / ! @ # with underscores.
   */
  public String getJavaIdentifierfromString(String aString)
  {
    String identifier = aString.replaceAll("\b[0-9]","");
    identifier = identifier.replace(" ","_");
    identifier = identifier.replace("/","_");
    identifier = identifier.replace("!","_");
    identifier = identifier.replace("@","_");
    identifier = identifier.replace("#","_");
    return identifier;
  }




    public boolean isGeneralListType(String aType)
    {
        // Only the first character of the mode string is tested; an empty string throws.
        char theMode = aType.charAt(0);
        return theMode == 'l' || theMode == 'L' || theMode == 'u' || theMode == 'o' || theMode == 'y';
    }
    
    public boolean isGeneralGroupType(String aType)
    {
        char theMode = aType.charAt(0);
        return theMode == 'g' || theMode == 'G' || theMode == 'U' || theMode == 'O';
    }

    public boolean isPageType(String aType)
    {
        return aType.compareToIgnoreCase(PAGE) == 0;
    }

    public boolean isPageGroupType(String aType)
    {
        return aType.compareToIgnoreCase(PAGE_GROUP) == 0;
    }

    public boolean isPageListType(String aType)
    {
        return aType.compareToIgnoreCase(PAGE_LIST) == 0;
    }

    public boolean isValueListType(String aType)
    {
        return aType.compareToIgnoreCase(STRING_LIST) == 0;
    }

    public boolean isValueGroupType(String aType)
    {
        return aType.compareToIgnoreCase(STRING_GROUP) == 0;
    }

    public boolean isValueGroupOrList(String aType)
    {
        return aType.compareToIgnoreCase(STRING_LIST) == 0 ||
               aType.compareToIgnoreCase(STRING_GROUP) == 0;
    }

    public boolean isPageGrouporListType(String aType)
    {
        return aType.compareToIgnoreCase(PAGE_GROUP) == 0 || aType.compareToIgnoreCase(PAGE_LIST) == 0;
    }

    public boolean isScalarType(String aType)
    {
        return aType.compareToIgnoreCase(TEXT) == 0 ||
               aType.compareToIgnoreCase(IDENTIFIER) == 0 ||
               aType.compareToIgnoreCase(PASSWORD) == 0 ||
               aType.compareToIgnoreCase(INTEGER) == 0 ||
               aType.compareToIgnoreCase(NUMBER) == 0 ||
               aType.compareToIgnoreCase(DOUBLE) == 0 ||
               aType.compareToIgnoreCase(DECIMAL) == 0 ||
               aType.compareToIgnoreCase(DATE_TIME) == 0 ||
               aType.compareToIgnoreCase(DATE) == 0 ||
               aType.compareToIgnoreCase(TIME_OF_DAY) == 0 ||
               aType.compareToIgnoreCase(TRUE_FALSE) == 0 ||
               aType.compareToIgnoreCase(TEXT_ENCRYPTED) == 0 ||
               aType.compareToIgnoreCase(LONG_TEXT) == 0;
    }

    public boolean isStringType(String aType)
    {
        return aType.compareToIgnoreCase(TEXT) == 0 ||
               aType.compareToIgnoreCase(IDENTIFIER) == 0 ||
               aType.compareToIgnoreCase(PASSWORD) == 0 ||
               aType.compareToIgnoreCase(TEXT_ENCRYPTED) == 0;
    }
    
    public boolean isDateType(String aType)
    {
        return aType.compareToIgnoreCase(DATE) == 0 ||
               aType.compareToIgnoreCase(DATE_TIME) == 0 ||
               aType.compareToIgnoreCase(TIME_OF_DAY) == 0;
    }
    
    public boolean isNumericType(String aType)
    {
        return aType.compareToIgnoreCase(INTEGER) == 0 ||
               aType.compareToIgnoreCase(NUMBER) == 0 ||
               aType.compareToIgnoreCase(DOUBLE) == 0 ||
               aType.compareToIgnoreCase(DECIMAL) == 0;
    }

    public  boolean isTrueFalseType(String aType)
    {
        return aType.compareToIgnoreCase(TRUE_FALSE) == 0;
    }

    public static  boolean isClobType(String aType)
    {
        return aType.compareToIgnoreCase(LONG_TEXT) == 0;
    }

    /**
     * Convert a property value from String to a column type and set that column in the prepared
     * statement, according to the property column type.
     * @param aColumnName The Column name
     * @param aPropertyVal The value to insert
     * @param aType The property type, a string like "Text" or "DateTime".
     * @param aStmt The Prepared statement
     * @param aInsertIdx Which index to insert into in the statement
     * @throws SQLException Could not insert the data
     * @throws BadTableMappingException Bad table mapping
     * @throws InvalidValueException format error parsing a date/time value
     */
    public  void setStmtInsert(String aColumnName,
                                         String aPropertyVal,
                                         String aType,
                                         DatabasePreparedStatement aStmt,
                                         int aInsertIdx)
   throws SQLException, BadTableMappingException, InvalidValueException
    {
      // Trim the value according to the trimPropertyValues setting
      if (aPropertyVal != null)
      {
        // The setting is read once at class load from the first character of trimPropertyValues,
        // upper-cased.
        switch(trimSetting)
        {
          case 'B':
            aPropertyVal = aPropertyVal.trim();
            break;
          case 'W':
            aPropertyVal = aPropertyVal.trim();
            break;
          case 'S':
            aPropertyVal = aPropertyVal.trim();
            break;
          case 'N':
          default:
        }
        // After trimming, an empty value is treated as null, so blank properties are stored as SQL
        // NULL.
        if (aPropertyVal.equals(""))
        {
          aPropertyVal = null;
        }
      }
      // The SQL type given for NULL follows the property type: Date as VARCHAR, other dates as
      // TIMESTAMP, TrueFalse as SMALLINT, numbers as DOUBLE, anything else as CHAR.
      if (aPropertyVal == null)
      {
        if (isDateType(aType))
        {
            if(aType.compareToIgnoreCase(DATE) == 0) {
                aStmt.setNull(aInsertIdx, Types.VARCHAR); //Storing as a String type in database
            } else {
                aStmt.setNull(aInsertIdx, Types.TIMESTAMP);
            }
        } else if (isTrueFalseType(aType)) {
            aStmt.setNull(aInsertIdx, Types.SMALLINT);
        } else if (isNumericType(aType)) {
            aStmt.setNull(aInsertIdx, Types.DOUBLE);
        } else {
            aStmt.setNull(aInsertIdx, Types.CHAR);
        }
        return;
      }

      if(isStringType(aType)) {
        aStmt.setString(aInsertIdx, aPropertyVal);   // 1-based index
      } else if(isDateType(aType)) {
            //Storing Date as a String type in database
            if(aType.compareToIgnoreCase(DATE) == 0) {
                //simply store the String value without any parsing
                aStmt.setString(aInsertIdx, aPropertyVal);
                return;
            }

            String dateValue = null;

            if (aType.compareToIgnoreCase(DATE_TIME) == 0) {
                dateValue = aPropertyVal; // already an internal DateTime string
            } else if(aType.compareToIgnoreCase(TIME_OF_DAY) == 0) {
                // Time of Day converted to an internal DateTime string
                dateValue = PRDateFormat.formatInternalDateTime(PRDateFormat.parseAsTime(null,null,null,aPropertyVal));
            }

            // parseIDTtoLong signals a failed parse with Long.MIN_VALUE, which is turned into a
            // mapping error below.
            long parsedTimestampVal = PRDateFormat.parseIDTtoLong(dateValue);

            // It might be the case here that the property doesn't include a time portion
            //  making it so that the parsed timestamp is bogus
            if (parsedTimestampVal == Long.MIN_VALUE)
            {
              throw new BadTableMappingException("cannot parse date/time \"" + aPropertyVal + "\" in property " + aColumnName + "of type " + aType +
                      "  it is likely that the property value does not contain time portion  for a datetime");
            }

            Timestamp timestampVal = new Timestamp(parsedTimestampVal);
            if(oLog.isDebugEnabled()) {
              oLog.debug("Setting insert " + aInsertIdx + " to timestamp:\t\"" + timestampVal + "\"");
            }

            ((DatabasePreparedStatementImpl)aStmt).setTimestamp(aInsertIdx, timestampVal, aType.equalsIgnoreCase("DateTime")? "TIMESTAMP" : null);
            
        } else if(isNumericType(aType)) {
        try {
          // Every numeric type, including Integer and Decimal, is bound as a double; a non-numeric
          // value raises BadTableMappingException.
          Double doubleVal = new Double(aPropertyVal);
          if(oLog.isDebugEnabled()) {
            oLog.debug("Setting insert " + aInsertIdx + " to double:\t\"" + doubleVal + "\"");
          }

          aStmt.setDouble(aInsertIdx, doubleVal);  // 1-based index
        } catch (NumberFormatException numberFormat) {
          throw new BadTableMappingException("Cannot write property " + aColumnName +
                                             " to a double column--its value, \"" + aPropertyVal + "\", is not a double");
        }
      } else if(isTrueFalseType(aType)) {
        if(oLog.isDebugEnabled()) {
          oLog.debug("Setting insert " + aInsertIdx + " to boolean:\t\"" + aPropertyVal.equals("true") + "\"");
        }

        // Only the exact string "true" binds as true; any other value, such as "TRUE" or "1",
        // binds as false.
        aStmt.setBoolean(aInsertIdx, aPropertyVal.equals("true"));  // 1-based index
      } else if (isClobType(aType)) {
        if(oLog.isDebugEnabled()) {
            oLog.debug("Setting insert " + aInsertIdx + " to clob:\t\"" + aPropertyVal + "\"");
        }
        try {
            // A failure binding a long-text value is logged and not rethrown, so the statement
            // runs without that parameter set.
            aStmt.setCharacterStream(aInsertIdx, aPropertyVal);
        } catch (SQLException e) {
            oLog.error("Error in prepared statement: " + e.getLocalizedMessage());
        }
      } else {
        // A type outside the known scalar types stops the save.
        throw new BadTableMappingException("Encountered a column type BelvaRex does not support when trying to save an instance to the database");
      }
    }




    /**
     * The three lists run in parallel by position; statement parameters are 1-based, so list index
     * 0 binds to parameter 1.
     */
    public  void fillInStatementFromValList(List aValueList, List aColumnList, List aTypeList, DatabasePreparedStatement aStmt)
   throws SQLException, BadTableMappingException, InvalidValueException
    {
            // translate the value to column-native data if needed; add it to the statement.
            Iterator columnIter = aColumnList.iterator();
            int colCount = 0;
            while(columnIter.hasNext()) {
                String ColumnName = (String) columnIter.next();
                setStmtInsert(ColumnName, (String) aValueList.get(colCount), (String) aTypeList.get(colCount), aStmt, colCount+1);
                colCount++;
            }
    }



     /**
     *  Quote the input parameter string for inclusion in a comma-delimited list.
     *  Any double-quotes in the string are doubled and the whole string is surrounded
     *  with double-quotes. For example:
     *
     *      a               "a"
     *      a"b"            "a""b"""
     *
     *  @param  aOriginalString    The string to quote.
     *  @return A new String containing the quoted aOriginalString.
     */
    public static final String quoteAndEscape(String aOriginalString){
        // Capacity is doubled because every character could be a quote that gets doubled.
        StringBuilder newStringBuffer = StringBuilderFactory.acquire(aOriginalString.length()*2);

        for (int i = 0; i < aOriginalString.length(); i++){
            char c = aOriginalString.charAt(i);
            // if we find a double quote, double it.
            if (c == '\"') {
                newStringBuffer.append("\"\"");
            } else {
                newStringBuffer.append(c);
            }
        }

        // surround the whole string with double quotes.
        newStringBuffer.insert(0, "\"").append ("\"");

        String quotedStr = newStringBuffer.substring (0, newStringBuffer.length ());
        // The builder goes back to the factory only after its text has been copied out.
        StringBuilderFactory.release(newStringBuffer);

        return quotedStr ;
    }

    /**
     * Escape the string for literal inclusion in a SQL query.
     * The way we do this is by doubling the escape character and by adding the escape
     * character in front of the percent (%), and underscore (_), characters.
     * The string is returned unchanged if it is null, blank, or contains neither % nor _.
     * @param aOriginalString      The string to be escaped
     * @param aEscapeCharacter     The escape character for this string
     * @return A new String containing the escaped aOriginalString.
     */
    public String escapeSQLWildcards(String aOriginalString, char aEscapeCharacter){

        // Null, blank, or wildcard-free strings come back unchanged; an escape character in such a
        // string is not doubled.
        if (aOriginalString == null || aOriginalString.trim().length() == 0
            || (aOriginalString.indexOf('%') == -1 && aOriginalString.indexOf('_') == -1))
        {
          return aOriginalString;
        }
        StringBuilder buffer = StringBuilderFactory.acquire(aOriginalString.length() * 2);
        for (int i = 0; i < aOriginalString.length(); i++){
            char c = aOriginalString.charAt(i);
            // The escape character itself is doubled so it reads as a literal: with '\', "a_b\c"
            // becomes "a\_b\\c".
            if ((c == '%') || (c == '_') || (c == aEscapeCharacter)){
                buffer.append(aEscapeCharacter);
            }
            buffer.append(c);
        }
        String escapedString = StringBuilderFactory.exchangeForString(buffer);
        return escapedString;
    }

  /**
   * A table counts as multi-tenant when it has a pzTenantId column; any lookup failure counts as
   * not multi-tenant.
   */
  public boolean isTableMT(IPRThread aThread, EngineDatabaseTable aTable)
  {
    try
    {
      Database mDB = aThread.getDatabase();
      DatabaseTableKey tableKey = new DatabaseTableKey(aTable);
      TableInformation tableInfo = fetchDataProvider().getTableMap().get(tableKey, (EngineDatabase) mDB);
      return (tableInfo.getColumn("pzTenantId") != null);        
    }
    catch (BadClassDefinitionException bcdEx)
    {
      return false;
    }
    catch (com.lanritec.belvarex.pub.database.ConfigurationException cEx)
    {
      return false;
    }
    catch (DatabaseException dEx)
    {
      return false;
    }
  }

}

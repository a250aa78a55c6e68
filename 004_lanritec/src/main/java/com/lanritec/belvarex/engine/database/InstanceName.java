package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 *
 *  Builds instance handles (the database keys) and instance names from the key
 *  properties of a class.
 *
 *  A handle is the class group name, followed by a blank and the key values
 *  (the class name first for inheritance classes). Keys after the first ones are
 *  separated by '!'. For rule-resolved classes the handle ends with " #" and the
 *  creation date-time.
 */

public final class InstanceName
{
    public static final String COPYRIGHT = "Copyright (c) 2003  " +
        "Example Corp.";
    
    public final static String VERSION = ModuleVersion.register("$Id: InstanceName.java,v 1.30 2006/10/06 13:58:11 jdoe Exp $");

    public final static char INSTANCE_NAME_DELIMITER = '!';
    public final static char HANDLE_DELIMITER        = ' ';
    public final static char CLASS_DELIMITER         = ' ';

    private static final char EXTERNAL_ESCAPE = '\\';

    private static PRDateTimeUtils oDTU = (PRDateTimeUtils)PRDateTimeUtils.getInstance();


    /**
     * Method to construct a handle out of a set-able instance (as opposed to read-only)
     *
     * @param   aInstancePage       Set-able Instance page of class-specific properties. The
     *							  top-level property names must be the same as in the class
     *							  definition.
     * @param   aPageClass ClassDefinitionImpl.
     * @param   aDB         DatabaseImpl, may be null
     * @return  A string containing the instance handle, including the class group
     *              and, for rule-resolved classes, the creation date-time.
     * @see ClassMap
     * @exception DatabaseException
     */
    static String getHandle ( StringMap aInstancePage,
							  ClassDefinitionImpl aPageClass,
							  DatabaseImpl aDB )
			throws DatabaseException
    {
        // aDB may be null; then no thread is passed and the date format is null, which only works
        // if a create time is already on the page or the class is not rule-resolved.
        ClassSQL sql = ClassMap.getClassMap().getSQL( aPageClass.getName(),
                                            (aDB == null ? null : aDB.getThread()));
        return constructHandle( aInstancePage, aPageClass, sql,
			aPageClass.getKeyPropertyList(), true,
			aDB == null ? null : aDB.getDateFormat());
    }

    /**
     *
     *   Converts an instance key into an instance name: the class group and, for
     *   rule-resolved classes, the trailing " #" date-time are dropped, and blanks
     *   become '!'.
     */
    static String convertInstanceKeyToName(ClassDefinition aClassDef, String aInstanceKey)
    {
        // With no blank, indexOf gives -1 and startIndex becomes 0, so the whole key is used; the
        // startIndex check below therefore always passes.
        int startIndex = aInstanceKey.indexOf(' ')+1;
        int endIndex;

        //for instance has rule resolution, the end index is before " #"
        if(aClassDef.usesRuleResolution())
        {
            endIndex = aInstanceKey.lastIndexOf(" #");
        }
        else
        {
            endIndex = aInstanceKey.length();
        }

        // Only endIndex can be negative here: a rule-resolved key with no " #" falls through to
        // the empty string.
        if(startIndex >= 0 && endIndex >= 0)
        {
            String insHandle =  aInstanceKey.substring(startIndex, endIndex);

            //transform instance names with blanks into instance names with exclamation marks
            insHandle = insHandle.replace(' ', '!');
            return insHandle;
        }

        //return empty string if index is not found
        return ("");
    }

	/**
	 * Retrieves the Ins_Id from an Instance Name
	 *
	 * For non-inheritance classes, this is the Instance Name

	 * For inheritance classes, the Instance Name must be parsed to extract the keys.
	 * The keys consist everything from the first "!" which demarcates the object
	 * class and the instance name.
	 *
	 * @param aInstanceClass
	 *			String. Object class of the instance name
	 * @param aInstanceName
	 *			String. Name of the instance
	 * @return Instance Id
	 *			String.
	 */
	static String getInsIdFromInsName (String aInstanceClass, String aInstanceName)
		throws BadClassDefinitionException
	{
		int idx = 0;
		ClassDefinition classDef =
			ClassMap.getClassMap().getDef(aInstanceClass);
		if ( classDef.usesInheritance() )
		{
			idx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);
			// Without a '!' the whole name is returned. With one, the result still starts with the
			// '!', e.g. "Cls!K1!K2" gives "!K1!K2".
			if ( idx == -1 ) idx = 0;
		}

		return aInstanceName.substring(idx);
	}

    /**
     *  Method to construct a lockHandle out of a set-able instance (as opposed to read-only)
     *  @param - aInstancePage - An instance page, to either be inserted, updated or for which only the locks need
     *  to be taken out.  Note that the class-specific properties of the top-level properties must be
     *  accessible as set-able instances.
     *  @param aDB  DatabaseImpl
     *
     * @exception DatabaseException
     */
    static String getLockHandle ( StringMap aInstancePage,
							      ClassDefinitionImpl aPageClass,
							  	  DatabaseImpl aDB )
        throws DatabaseException
    {
    	// Unlike getHandle, aDB must not be null here.
    	ClassSQL sql = ClassMap.getClassMap().getSQL(
				aPageClass.getName(), aDB.getThread());

        // Key properties are used with class group and time only when the class has no custom lock
        // properties.
        return constructHandle( aInstancePage, aPageClass, sql,
			aPageClass.getLockPropertyList(),
			!aPageClass.hasCustomLockProperties(),
			aDB.getDateFormat());
    }

    /**
     *  Method for the common parts of constructing the handles

     *  For external classes the key values are escaped, so that
     *  the handle can be parsed back into its keys.
     *
     *  @param aInstancePage  set-able Instance page
     *  @param aPropertyList List of properties to be taken into account when generating the key.
     *  @param aIncludeClassAndTime
     *  @return A string containing the instance handle.
     */
    private static String constructHandle ( StringMap aInstancePage,
                                            ClassDefinitionImpl aPageClass,
											ClassSQL aSQL,
                                            List aPropertyList,
											boolean aIncludeClassAndTime,
                                            DateFormat aDateFormat)
			throws BadClassDefinitionException
    {
    	// The buffer is handed back through exchangeForString at the end, so every path must reach
    	// it.
    	StringBuffer handle = StringBufferFactory.acquire( 512 );
      String keyPropertyName; // name of a top-level property
      String keyValue;// value of the key property
      if (aIncludeClassAndTime)
      {
          String classGroup = ClassMap.getClassMap().getClassGroupClass( aPageClass ).getName();
          handle.append( classGroup );
      }

      Iterator iter = aPropertyList.iterator();
      boolean ruleDelimiter = false;
      if ( aPageClass.usesInheritance() )
      {
          //first property is then class name
          String className = aInstancePage.getString("pyClassName");
          handle.append( HANDLE_DELIMITER )
          		.append( className == null ? "" : className);

		  //skip the first key property, the class name is already appended
          iter.next();
      }
      else
          if ( aPageClass.isRule() ) ruleDelimiter = true;

      // The first key, if any, follows a blank

      if ( iter.hasNext() )
      {
		  handle.append( HANDLE_DELIMITER );
          // Get the first one without a delimiter
          keyPropertyName = (String)iter.next();
          keyValue = aInstancePage.getString( keyPropertyName );
		  if ( aSQL.isExternal() ) keyValue = escapeExternalHandle(keyValue);
          handle.append( keyValue == null ? "" : keyValue );
      }


      //for rules, the second key is also separated by a blank
      if( ruleDelimiter )
      {
          if( iter.hasNext() )
          {
              keyPropertyName = (String)iter.next();
              keyValue = aInstancePage.getString( keyPropertyName );
			  if ( aSQL.isExternal() ) keyValue = escapeExternalHandle(keyValue);
              handle.append(" ").append( keyValue == null ? "" : keyValue);
          }
      }

      //Extract any remaining keys.
      while ( iter.hasNext() )
      {
          keyPropertyName = (String)iter.next();
          keyValue = aInstancePage.getString( keyPropertyName );
		  if ( aSQL.isExternal() ) keyValue = escapeExternalHandle(keyValue);
          handle.append(INSTANCE_NAME_DELIMITER).append( keyValue == null ? "" : keyValue);
      }

      //for rule-resolved classes, append the creation date-time
      if( aIncludeClassAndTime && aPageClass.usesRuleResolution() )
      {
          String createDate = aInstancePage.getString ( "pxCreateDateTime" );

          // A missing creation time is filled in and written back to the page, so later handles
          // for the same page carry the same time.
          if(createDate == null || createDate.length() == 0)
          {
              createDate = aDateFormat.format ( new java.util.Date () );
              aInstancePage.putString("pxCreateDateTime", createDate);

          }
          else
          if(!createDate.endsWith(" GMT"))
          {
              Date date = oDTU.parseDateTimeStamp(createDate);
              createDate = oDTU.formatDateTimeStamp(date);
              aInstancePage.putString( "pxCreateDateTime", createDate );
          }

          //save the key
          handle.append(" #").append( createDate );
      }

	  String handleString;
	  // External handles keep their case so the escaped key values can be parsed back unchanged;
	  // all other handles are uppercased.
	  if ( aSQL.isExternal() )
	  	handleString = StringBufferFactory.exchangeForString ( handle ).trim();
	  else
          handleString = StringUtils.toUpperCase(
	                    null,
	                    StringBufferFactory.exchangeForString ( handle ).trim() );
      return handleString;
    }

	static StringMap getKeysFromExternalHandle(String aHandle)
		throws BadClassDefinitionException, BadInputException
	{
    	int pos = 0;
    	StringMap keys = new HashStringMap();
    	// Extract the class name
		int afterClass = aHandle.indexOf(' ', pos);
		if ( afterClass == -1 ) throw new BadInputException ( null,
			"Database-BadInput-InvalidExternalHandle",
			new String[] { aHandle },
			30, null, null);
		String className = aHandle.substring(pos, afterClass);
		keys.putString("pxObjClass", className);
		pos = afterClass + 1;

		// Extract the keys
        ClassDefinition classDef =
			ClassMap.getClassMap().getDef(className);
		Iterator keyIter = classDef.getKeyPropertyList().iterator();

        // Parsing starts after the first blank, so the text before it must be a class name known
        // to the class map.
        while ( pos < aHandle.length() )
    	{
            // Get a key
      		int afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER, pos);
    		if ( afterKeyPart == -1 ) afterKeyPart = aHandle.length();
    		// Find end of key
			while ( isEscapedDelimiter(aHandle, pos, afterKeyPart) )
        	{
        		afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER,
					afterKeyPart+1);

        		if ( afterKeyPart == -1 )
				{
					afterKeyPart = aHandle.length();
					break;
				}
			}

            String key = aHandle.substring(pos, afterKeyPart);
    		String keyProperty;
    		try
			{
				keyProperty = (String)keyIter.next();
			}
			catch (NoSuchElementException ex)
			{
				throw new BadInputException( null,
					"Database-BadInput-InvalidExternalHandle",
					new String[] { aHandle},
					30, null, null);
			}

    		// Put value into map
    		keys.putString(keyProperty, unescapeExternalKeyPart(aHandle, key));

			pos = afterKeyPart + 1;
		}

		// Every key property must get exactly one value; too few or too many parts both reject the
		// handle.
		if ( keyIter.hasNext() == true )
			throw new BadInputException( null,
				"Database-BadInput-InvalidExternalHandle",
				new String[] { aHandle },
				30, null, null);

		return keys;
	}

	/**
	 * Parses an instance id, key values separated by '!', into a map of the
	 * key properties of the class. For inheritance classes the first key
	 * property (the class name) is skipped.
	 */
	public static StringMap getKeysFromInsId( String className, String aInsId )
		throws BadClassDefinitionException, BadInputException
	{
    	int keyPartEnd, keyPartBegin;
    	StringMap keys = new HashStringMap();

		ClassDefinition classDef =
			ClassMap.getClassMap().getDef(className);
		Iterator keyIter = classDef.getKeyPropertyList().iterator();
		if ( classDef.usesInheritance() )
			keyIter.next();

		keyPartEnd   = 0;
		keyPartBegin = 0;

        // A leading '!' as produced by getInsIdFromInsName is skipped. An empty id throws
        // StringIndexOutOfBoundsException here.
        if (aInsId.charAt(keyPartBegin) == INSTANCE_NAME_DELIMITER)
			++keyPartBegin;

		// A trailing '!' ends the loop without producing an empty last key, so the count check
		// below may then fail.
		while ( keyPartEnd < aInsId.length() )
    	{
            // Get a key
      		keyPartEnd = aInsId.indexOf(INSTANCE_NAME_DELIMITER, keyPartBegin);
    		if ( keyPartEnd == -1 ) keyPartEnd = aInsId.length();

            String keyPart = aInsId.substring(keyPartBegin, keyPartEnd);
    		String keyProperty;
    		try
			{
				keyProperty = (String)keyIter.next();
			}
			catch (NoSuchElementException ex)
			{
				throw new BadInputException( null,
					"Database-BadInput-InvalidExternalHandle",
					new String[] { aInsId},
					30, null, null);
			}

    		// Put value into map
			keys.putString(keyProperty, unescapeExternalKeyPart(aInsId, keyPart));

			keyPartBegin = keyPartEnd + 1;
		}

		if ( keyIter.hasNext() == true )
			throw new BadInputException( null,
				"Database-BadInput-InvalidExternalHandle",
				new String[] { aInsId },
				30, null, null);

		return keys;
	}

    /**
     * Construct a Family Name string from an Instance Page Keys.
     *
     * The key values are joined with '!' and uppercased; for inheritance
	 * classes the first key property is skipped.
	 */
	public static String getFamilyName ( ClassDefinition aPageClass, StringMap aKeys)
	{
	      Iterator keyIter = aPageClass.getKeyPropertyList().iterator();
	      StringBuffer familyName = StringBufferFactory.acquire(512);
	      boolean firstKey = true;
		  String keyPropertyName; 			// name of a top-level property
		  String keyVal;			    	// value of the key property

		  // An inheritance class with no key properties has no family name, so an empty string is
		  // returned.
		  if ( aPageClass.usesInheritance() )
		  {
			  //skip the first key property
			  try
			  {			  	
			  	keyIter.next();
			  }
			  catch ( NoSuchElementException ex )
			  {
				  return "";
			  }			  
		  }
		  
		  while ( keyIter.hasNext() )
		  {
				keyPropertyName = (String)keyIter.next();
				keyVal = aKeys.getString( keyPropertyName );

				if ( firstKey )
				{
				  familyName.append ( keyVal == null ? "" : keyVal );
				  firstKey = false;
				}
				else familyName.append( INSTANCE_NAME_DELIMITER )
							.append( keyVal == null ? "" : keyVal) ;
		  }
          // The buffer is released only after the uppercase copy is made, since the copy reads
          // from it.
          String familyNameString = StringUtils.toUpperCase(
                null,
				familyName,
				0,
				familyName.length());

		  StringBufferFactory.release(familyName);
		  
     	  return familyNameString;
	}
	/**
	 * Construct a Instance Name from an Instance Page.
	 */
	static String getInstanceName ( StringMap aInstancePage, ClassDefinitionImpl aPageClass)
	{
	      Iterator keyIter = aPageClass.getKeyPropertyList().iterator();
	      StringBuffer instanceName = StringBufferFactory.acquire(1024);
	      boolean firstKey = true;
		  String keyPropertyName; 			// name of a top-level property
		  String keyVal;			    	// value of the key property

		  while ( keyIter.hasNext() )
		  {
				keyPropertyName = (String)keyIter.next();
				keyVal = aInstancePage.getString( keyPropertyName );

				if ( firstKey )
				{
				  instanceName.append ( keyVal == null ? "" : keyVal );
				  firstKey = false;
				}
				else instanceName.append( INSTANCE_NAME_DELIMITER )
							.append( keyVal == null ? "" : keyVal) ;
		  }
          // Unlike getFamilyName, all key properties, including the class name of inheritance
          // classes, are joined.
          String instanceNameString = StringUtils.toUpperCase(null, instanceName, 0, instanceName.length());
		  StringBufferFactory.release(instanceName);
          return instanceNameString;
	}

    public static String getRuleName(StringMap aKeys)
    {
        try
        {
            ClassDefinition classDef = ClassMap.getClassMap().getDef( aKeys.getString("pxObjClass") );
            return getRuleName(aKeys, classDef);
        }
        catch ( BadClassDefinitionException ex )
        {
            // A class name that is not defined is reported as an unchecked exception, so callers
            // need not declare it.
            throw new PRRuntimeException( ex );
        }

    }
    /**
     * Construct a Rule Name from an Instance Page.
     *
     * The key values are joined with blanks.
     */
    static String getRuleName ( StringMap aKeys, ClassDefinition aPageClass)
    {
        Iterator keyIter = aPageClass.getKeyPropertyList().iterator();
        StringBuffer ruleName = StringBufferFactory.acquire(1024);
        String keyPropertyName;             // name of a top-level property
        String keyVal;                      // value of the key property

        // skip the first key property of inheritance classes
        if ( aPageClass.usesInheritance() ) keyIter.next();

        while ( keyIter.hasNext() )
        {
            keyPropertyName = (String)keyIter.next();
            keyVal = aKeys.getString( keyPropertyName );
            // A blank is added only after the buffer holds text, so a leading empty key value adds
            // no separator.
            if ( ruleName.length() > 0 ) ruleName.append(' ');
            ruleName.append( keyVal == null ? "" : keyVal );
        }

        return StringBufferFactory.exchangeForString(ruleName);
    }

	/**
	 * Splits at the first '!' only, e.g. "A-B!K1!K2" gives class "A-B" and name "K1!K2"; without a
	 * '!' the name stays null.
	 */
	static InheritanceInstanceName getPartsFromInheritanceInstanceName(String aInstanceName)
	{
		InheritanceInstanceName nameParts = new InheritanceInstanceName();
		int dividerIdx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);		
		if ( dividerIdx < 0 )
		{
			nameParts.mObjectClass = aInstanceName;
		}
		else
		{			
			nameParts.mObjectClass = aInstanceName.substring(0, dividerIdx);
			nameParts.mName = aInstanceName.substring(dividerIdx + 1, aInstanceName.length());
		}
		
		return nameParts;
		
	}
	static class InheritanceInstanceName
	{
		String mObjectClass;
		String mName = null;
	}
	
	/**
	 * The class group is everything before the first blank, or the whole handle if it has none.
	 */
	static String getClassGroupFromHandle(String aHandle)
	{
		int dividerIdx = aHandle.indexOf(' ');		
		if ( dividerIdx < 0 )
		{
			return aHandle;
		}
		else
		{			
			return aHandle.substring(0, dividerIdx);			
		}		
	}
	
	/**
	 * Returns the second blank-separated field, e.g. "GRP CLS KEY" gives "CLS"; a handle without a
	 * blank gives null.
	 */
	static String getDefinedOnClassFromHandle(String aHandle)
	{
		int firstDelimiter = aHandle.indexOf(' ');
		if ( firstDelimiter == -1 ) return null;
		
		int secondDelimiter = aHandle.indexOf(' ', firstDelimiter + 1);
		if ( secondDelimiter == -1 ) secondDelimiter = aHandle.length();
		
		return aHandle.substring(firstDelimiter + 1, secondDelimiter);
	}

	// A delimiter is escaped only when an odd number of escape chars of the same key part precede it.
	private static boolean isEscapedDelimiter(String aHandle, int aStart, int aIdx)
	{
		int escapes = 0;
		while ( aIdx - escapes - 1 >= aStart &&
				aHandle.charAt(aIdx - escapes - 1) == EXTERNAL_ESCAPE ) escapes++;
		return escapes % 2 == 1;
	}

	private static String escapeExternalHandle(String aText)
	{
		if ( aText == null ) return null;
		// Fast path: values with neither '!' nor the escape char are returned unchanged, without
		// acquiring a buffer.
		if ( aText.indexOf(INSTANCE_NAME_DELIMITER) == -1 &&
			 aText.indexOf(EXTERNAL_ESCAPE) == -1 ) return aText;

		// Worst case every char is doubled, so twice the length never needs to grow.
		StringBuffer escaped = StringBufferFactory.acquire ( 2 * aText.length() );
		for ( int charIdx = 0; charIdx < aText.length(); charIdx++ )
		{
			char thisChar = aText.charAt(charIdx);
			switch ( thisChar )
			{
				case INSTANCE_NAME_DELIMITER:
				{				
					escaped.append(EXTERNAL_ESCAPE).append(INSTANCE_NAME_DELIMITER);
					break;
				}
				case EXTERNAL_ESCAPE:
				{					
					escaped.append(EXTERNAL_ESCAPE).append(EXTERNAL_ESCAPE);
					break;
				}
				default:
				{
					escaped.append(thisChar);
				}
			}
		}
		
		return StringBufferFactory.exchangeForString(escaped);	
	}
	
	private static String unescapeExternalKeyPart(String aEntireHandle, String aKey)
    	throws BadInputException
	{
		int pos = 0;
		int nextEscape = aKey.indexOf(EXTERNAL_ESCAPE);
		if ( nextEscape == -1 ) return aKey;

		StringBuffer unescapedHandle = StringBufferFactory.acquire(aKey.length());
		while ( true )
		{	
			if ( nextEscape == -1 )
			{
				unescapedHandle.append(aKey.substring(pos));
				return StringBufferFactory.exchangeForString(unescapedHandle);				
			}

			// Append the current one
			unescapedHandle.append(aKey.substring(pos, nextEscape));

			// A trailing lone escape has nothing to escape, so the key part cannot have come from
			// escapeExternalHandle.
			if ( nextEscape == aKey.length() - 1 )
			{
				throw new BadInputException ( null,
					"Database-BadInput-InvalidExternalHandle",
					new String[] { aEntireHandle},
					30, null, null);				
			}
			
			char escapeChar = aKey.charAt(nextEscape + 1);
			if ( escapeChar == INSTANCE_NAME_DELIMITER ) 
			{	
				unescapedHandle.append(INSTANCE_NAME_DELIMITER);
			}
			else if ( escapeChar == EXTERNAL_ESCAPE )
			{
				unescapedHandle.append(EXTERNAL_ESCAPE);
			}
			else 
			{
				throw new BadInputException ( null,
					"Database-BadInput-InvalidExternalHandle",
					new String[] { aEntireHandle},
					30, null, null);					
			}

			// Skip both the escape and the escaped char, e.g. "a\!b" resumes scanning at 'b' after
			// appending "a!".
			pos = nextEscape + 2;
			nextEscape = aKey.indexOf(EXTERNAL_ESCAPE, pos);			
		}
	}

	// Builds a handle from the class group name and an instance name. For rules
	// with more than one key property, the first '!' of the instance name
	// becomes a blank.
	static String getHandleFromInstanceName(ClassDefinitionImpl aClass, String aInstanceName)
		throws BadInputException
	{
    	StringBuffer handle = StringBufferFactory.acquire( 1024 );
        ClassDefinitionImpl classGroup = (ClassDefinitionImpl)aClass.getClassGroup();
		// A class without a class group uses its own uppercased name as the prefix.
		handle.append(classGroup == null ? aClass.getUCName() : classGroup.getUCName())
			.append(' ');
		// Only the first '!' becomes a blank, matching the two blank-separated leading keys that
		// constructHandle writes for rules.
		if ( aClass.isRule() && aClass.getKeyPropertyList().size() > 1  )
		{
			int point = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);
			// A multi-key rule name without '!' cannot hold all its keys, so it is rejected.
			if ( point == -1 ) throw new BadInputException ( null,
				"Database-BadInput",
				new String[] { "Instance name " + aInstanceName + " is not valid for class " + aClass.getName() + " , as it does not reflect the correct number of key properties"},
				30, null, null);

			handle.append(aInstanceName.substring(0, point));
			handle.append(' ');
			handle.append(aInstanceName.substring(point + 1));
		}
		else
		{
			handle.append(aInstanceName);
		}

		return StringBufferFactory.exchangeForString ( handle );
	}
}

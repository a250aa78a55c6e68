package com.lanritec.belvarex.data.internal.clipboard;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
  /** Logger for this class. */
  protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);

  /** The page value when this property is a page. */
  private ClipboardPageImpl mPageValue;

  /** The information associated with this property. */
  PropertyInfoAPI.I mInfo;

  /** A storage stream interface. */
  private StorageStream mPropertyStream;


  private ClipboardPropertyImpl attachJavaWrapperIfAutopopulate(ClipboardPropertyAPI llThis)
  {
     ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)llThis;
       if ( mParent != null)
       {
          IPRThread aThread = (IPRThread)getThread();
          if ( aThread == null || aThread.getDisableAutoPopulate() == true )
              return lThis;

          ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) lThis.getParentProperty();
          if ( lThis.isDefinedAsAssociation() && lThis.getmDataObjectName() != null && !lThis.getmDataObjectName().trim().equals(""))
          {  // Association case
             if ( lThis.mPageValue.getAttachedJavaObject() == null )
             {
                lThis.mPageValue.attachJavaObjectHelper(new PropertyDataPageWrapper((IPRThread)getThread(), lThis), lThis);
             }
    
             if ( lThis.mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper && ((ClipboardPage)lThis.mPageValue).isSpecialJavaPage() )
             {
               ((PropertyDataPageWrapper)lThis.mPageValue.getAttachedJavaObject()).refresh(getThread()); 
             }
          }
          else
          if ( parentProp !=null && lThis.isListElementFlag() && parentProp.isList() && parentProp.isDefinedAsAssociation() && ((ClipboardPropertyImpl)parentProp).getmDataObjectName() != null && !((ClipboardPropertyImpl)parentProp).getmDataObjectName().trim().equals(""))
          {
    	     if ( !((ClipboardPropertyImpl)parentProp).isDefinedAsRetrieveEachPageSeperately())
    	     {
     		    PRObjectWrapper wrapper = ((ClipboardPropertyImpl)parentProp).getJavaPageWrapper();
     		    if ( wrapper !=null && lThis.mPageValue.getAttachedJavaObject() == null)
     		      lThis.mPageValue.attachJavaObjectHelper(wrapper, lThis);
             }
             else
             {
                if ( lThis.mPageValue.getAttachedJavaObject() == null )
                {
                   PRObjectWrapper wrapper = new PropertyDataPageWrapper((IPRThread)getThread(), lThis);
                   lThis.mPageValue.attachJavaObjectHelper(wrapper, lThis); 
                }

                if ( lThis.mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper && ((ClipboardPage)lThis.mPageValue).isSpecialJavaPage() )
                {
             	    ((PropertyDataPageWrapper)lThis.mPageValue.getAttachedJavaObject()).refresh(getThread());               	  
                }
             }
          }
       }
       return lThis;
  }

  @Override
  void setLightweightValues( ClipboardProperty aValue )
  {
    if ( ((ClipboardPropertyImpl)aValue).getmLW() != null )
    {
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      if ( ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListColumns != null )
      {
        getmLW().mLightweightListColumns = (ArrayList) ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListColumns.clone();
      }
      if ( ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListDefinitions != null )
      {
        
        getmLW().mLightweightListDefinitions = (ArrayList) ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListDefinitions.clone();
      }
    }
    
    for ( Iterator iterator = aValue.iterator(); iterator.hasNext(); )
    {
      String[] row = (String[])iterator.next();
      String[] rowCopy = new String[ row.length ];
      System.arraycopy( row, 0, rowCopy, 0, row.length );
      getListValues().add( rowCopy );
    }
  }
  
  /** Adds a value in storage stream form to this list.
    * @param aValue The value in storage stream form.
    */
  void addFromStorageForm( Object aValue )
  {
     addToList(false, 0, aValue, true, false, true);
  }


  //*******************************************
  // Base methods
  //*******************************************

 
  /**
   * This is the length of the String or List to which the property
   * is constrained.
   *@return -  the maxLength of the field if it is a String,
   *            the maxLength of the member Strings if it is a list of strings,
   *            else 0
   */
  @Override
  public int getMaxLength()
  {
    lookupDictionaryDefinition();
    if (  checkMode()!= 's' &&
          checkMode()!= 'l' &&
          checkMode()!= 'g' &&
          checkMode()!= 'r' &&
          checkMode()!= 'y'
       )
    {
      return 0;
    }
    return mInfo.getMaxLength();
  }

  //*******************************************
  // clipboard specific methods
  //*******************************************

  /** The "parser" uses this method to keep the IncomingStreamParser from having to 
    * know what a ClipboardPropertyImpl is.
    * @param aHasNoValue true if the property has no value
    * @param aName the name of this property
    * @param aAttr java.lang.String containing any attributes/parameters for this property
    * @param aInputStream for Serializable java objects
    * @param aMsgList List of validation messages
    */
   void adopt( boolean aHasNoValue, String aName, String aAttr, InputStream aInputStream,  List aMsgList )
   {
      setName( aName, true, true );
      parseAttribute( aAttr );
      if ( aHasNoValue || aInputStream == null )
      {
         setmValueIs(' ');
         setMode('J');// Make it resolve as modeJava when asked again
      }
      else
      {
        Object value = null;
        try
        {
          value = StorageStreamCommonImpl.inputStreamToJavaObject( aInputStream);
        }
        catch ( Exception ex )   //read or deserialize error
        {
          String message = "Exception caught during deserialization of Java Object value of property " + getReference() + ".  Message: " + ex.getMessage();
          oLog.error(message, ex);
          throw new JavaObjectSerializationException(message, ex);
        }
        setValueOverride( value, true,false, true, true);
        setmValueIs( 'I' ); // Valid Java object
      }

      addMessageList( aMsgList );
   }

   /** The "parser" uses this method to keep the IncomingStreamParser from having to 
     * know what a ClipboardPropertyImpl is.
     * @param aHasNoValue true if the property has no value
     * @param aName the name of this property
     * @param aAttr java.lang.String containing any attributes/parameters for this property
     * @param aValue String containing the serialized value of the property.
     * @param aMsgList List of validation messages
     */
    void adopt( boolean aHasNoValue, String aName, String aAttr, String aValue, List aMsgList )
    {
      setName( aName, true, true );
      parseAttribute( aAttr );
      boolean hasValidationMessages = false;
      if ( getmValueIs() == 'X' ) // the attributes carried the X marker
      {
        hasValidationMessages = true;
      }

      boolean isEncrypted = false;
      if ( isAttrEncryptedFlag() ) // Remember that the property was encrypted (and just rehydrated) so we can set the right property attribute
      {
    	  isEncrypted = true;
      }

      
      setValueOverride( aValue, true, false, true, true);
      
      if ( hasValidationMessages )
      {
         setmValueIs('X');
      }

      if ( isEncrypted )  // restore the isAttEncrypted flag
      {
    	  setAttrEncryptedFlag(true);
      }
      addMessageList( aMsgList );

      if ( aHasNoValue )
      {
         setmValueIs(' ');
      }
      else
      {
         // Keep the X marker when the property has validation messages
         if (!hasValidationMessages)
       {
            setmValueIs('I');
       }
      }
    }

    protected void addMessageList(List aMsgList)
    {
        if(aMsgList != null)
      {
         for(Iterator iterator = aMsgList.iterator(); iterator.hasNext(); addMessage((String)iterator.next(), true)) { }
      }
    }

    void adopt(String aName, String aAttr, char aModeFromStream, StorageStream aEmbedData, List aMsgList)
    {
      setName(aName, true, true);
      addMessageList(aMsgList);
      parseAttribute(aAttr);
      initContainer();
      if (checkMode() == '?')
         setMode(aModeFromStream);
      if (!isList() &&
            !isPage() &&
            checkMode() != '?')
      {
         throw new InvalidParameterException("aAttr", getClass().getName(), "adopt(String, String, char, StorageStream, List)", (new StringBuilder()).append("property ").append(getReference()).append(" was expected to have a List or Page mode, but attributes are ").append(aAttr).toString());
      } else
      {
         mPropertyStream = aEmbedData;
         resolveReferenceProperty();
         return;
      }
    }

    // Utility method for deserialization
    @Override
    public void parseAttribute(String aAttr)
    {
       if (aAttr == null)
          return;
       int idx = 0;
       for(int limit = aAttr.length(); idx < limit && aAttr.charAt(idx++) == '@' && idx < limit;)
       {
          char theAttr = aAttr.charAt(idx++);
          // An attribute may carry a value enclosed in colons
          int bgnValue = 0;
          int endValue = 0;
          if (idx < limit && aAttr.charAt(idx) == ':')
          {
             for(bgnValue = idx + 1; ++idx < limit && aAttr.charAt(idx) != ':';) { }
             endValue = idx;
             if (idx < limit) ++idx;
          }
          switch (theAttr)
          {
             case 'C':
                setAttrEncryptedFlag(true);
                break;
             case 'X':
                setmValueIs('X');
                break;
             case 'P':
                setAttrProtectedFlag(true);
                break;
             case 'E':
                setAttrErrorFlag(true);
                break;
             case 'I':
                setAttrIncompatibleFlag(true);
                break;
             case 'U':
                setAttrUndefinedFlag(true);
                break;
             case 'Z':
                // Only set the info if the dictionary did not have it.
                if (!isFromDictionaryFlag())
                {
                   mInfo = DictionaryCacheImpl.getPropertyInfo(aAttr.substring(bgnValue, endValue));
                }
                break;
             default:
                break;
          }
       }
    }

    /**
     * This method creates a String containing any attribute characters required
     * for this property.  The possible attributes in the returned value consist of the 
     * following characters, each prefixed by '@':
     * <ul>
     * <li>Z - The entry code, written as @Z:code:, when it has no simple attribute</li>
     * <li>E - The error flag is set</li>
     * <li>I - The incompatible flag is set</li>
     * <li>P - The protected flag is set</li> 
     * <li>U - The undefined flag is set</li> 
     * <li>X - The value is marked with X</li> 
     * <li>C - The property values are encrypted</li>
     * </ul>
     *
     * @return The attribute string for this property.
     */
     @Override
     public String getAttribute()
     {
        StringBuilder sbCustomResult = null;
        //  Entry codes without a simple attribute are written out in full.
        String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode( mInfo.getEntryCode());
        if ( sAttribute == null)
        {
           sbCustomResult = StringBuilderFactory.acquire(256);
           sbCustomResult.append("@Z:").append(mInfo.getEntryCode()).append(':');
        }
        
        if ( isAttrErrorFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@E");
        }
        
        if ( isAttrIncompatibleFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@I");
        }
        
        if ( isAttrProtectedFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@P");
        }
        
        if ( isAttrUndefinedFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@U");
        }
        
        if ( getmValueIs() == 'X' )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@X");
        }
        
        if ( isAttrEncryptedFlag() )
        {
        	if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
        	sbCustomResult.append("@C");
        }

        if (sbCustomResult == null)
           return sAttribute;
        else
           return StringBuilderFactory.exchangeForString(sbCustomResult);
    }
    
    /** Checks to see if a stream exists and is valid.
      * @return true if this is a page with a valid property stream
      */
    boolean hasValidStream( )
    {
        ClipboardPropertyAPI lThis = getThis();
        if ( isPage() && lThis.hasPropertyStream())
        {
          return ((ClipboardPropertyImpl)lThis).mPropertyStream.isValid();
        }
        else
        {
          return false ;
        }
    }
    
    /**
     * (Internal Use Only) Retrieve the property construction dictionary information associated with the property.
     * If the information did not come from the dictionary, it is looked up in the class of the parent page.
     */
    @Override
    public ImmutablePropertyInfo getPropertyInfoFromDictionary()
    {
       if ( isFromDictionaryFlag() )
       {
         return mInfo;
       }
       ImmutablePropertyInfo propInfo = null;
       ClipboardPageImpl parentPage = ((ClipboardPageImpl)getParentPage());
       if (parentPage != null)
       {
         EngineClassInfo parentClassInfo = (EngineClassInfo)parentPage.getClassInfo();
        if (parentClassInfo != null)
        {
            propInfo = parentClassInfo.getImmutablePropertyInfo(getName(), false, this);
        }
       }
       return propInfo;
    }

    
    /** (For internal use only) Set the entrycode value of the property.  This also looks up 
      * the property via the PropertyInfo object.
      * @param aEntryCode the unique dictionary property entry code 
      */
    @Override
    public void setEntryCode(String aEntryCode)
    {
        if (mInfo == null || !aEntryCode.equals(mInfo.getEntryCode())) {
            mInfo = DictionaryCacheImpl.getPropertyInfo(aEntryCode);
        }
        // This must be updated whenever setEntryCode is called.
        if (mInfo.isModeUnknown() || mInfo.getType() == '?') {
            setFromDictionaryFlag(false);
        } else {
            setFromDictionaryFlag(true);
        }
        initContainer();
    }

    // Answers from the cached auto-chain flags: 'u' unknown, 'n' no, 'y' yes
    @Override
    char checkAutoChainCache(ClipboardPage lastTLNCP)
    { 
        if ( isAutoChainThisProperty(67108864L))
        {
          return 'u';
        }
        
        ClipboardPropertyAPI lThis= getThis();
        
        if ( lThis instanceof ClipboardPropertyBase && ((ClipboardPropertyBase)lThis).getmLastTopLevelNonCodePage() != lastTLNCP )
        {
          return 'u';
        }
        
        
        if ( isAutoChainThisProperty(268435456L))
        {
          return 'n';
        }
        
        return 'y';
    }   

    
    @Override
    void updateAutoChainCache( IPRThread aThread, ClipboardPage lastTLNCP, char resultOfAutoChainCheck )
    {
      this.setmLastTopLevelNonCodePage(lastTLNCP);
      switch ( resultOfAutoChainCheck )
      {
        case 'u':
          setAutoChainThisProperty(67108864L, true );
          setAutoChainThisProperty(134217728L, false );
          setAutoChainThisProperty(268435456L, false );
          break;
        case 'n':
          setAutoChainThisProperty(67108864L, false );
          setAutoChainThisProperty(134217728L, false );
          setAutoChainThisProperty(268435456L, true );
          break;
        case 'y':
          setAutoChainThisProperty( 67108864L, false );
          setAutoChainThisProperty( 134217728L, true );
          setAutoChainThisProperty( 268435456L, false );
          break;
      }
         
    }
    
    /**
      * Internal for debugging (Storage Stream not read in)
      *
      **/
    @Override
    public String toStringDebug()
    {
       String name = this.getName();

       if ( name.length() == 0) name = "<unnamed>";
       String descriptor = name;

       if (checkMode() == 's')
       {
          descriptor += " = \"" + (String) getValue('s',true) + "\"";
       }

       else if ( checkMode() == 'l' )
       {
          if ( mPropertyStream != null)
          {
             descriptor += "\n  <contains unexpanded string list>";
          }
          else
          {
             int counter = 1;
             for ( Iterator iter = this.mListValues.iterator(); iter.hasNext(); )
             {
                 ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)iter.next();
                 descriptor += "\n  "  + counter + ") \"" + (String) (listProp).getValue('s',true) + "\"";
                 counter++;
             }
          }

       }
       return descriptor;
    }    

    private void setListClass( String aClassName )
    {
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      if ( ( getmLW().mLightweightListClass == null ) || ( getmLW().mLightweightListClass.length() == 0 ) )
      {
        getmLW().mLightweightListClass = aClassName;
      }
      else if ( !getmLW().mLightweightListClass.equals( aClassName ) )
      {
        throw new PRRuntimeException( "Attempting to set list class of " + this.getReference() + " to " + aClassName + " when class is already defined as " + getmLW().mLightweightListClass );
      }
    }  
    
    @Override
    boolean addLightweightRow( boolean aUsePosition, int aAtPosition, StringMap aSource )
    {
      String sourceClass = aSource.getString( "pxObjClass" );
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      
        
      if ( getmLW().mLightweightListClass == null )
      {  // ask the dictionary to return the declared class of this property
        getmLW().mLightweightListClass = mInfo.getSpecificEmbeddedPageClass();
        if (getmLW().mLightweightListClass.equals("@baseclass") && mInfo.getEmbeddedPageClass().equals("-"))
            getmLW().mLightweightListClass = "";
      }

      ClassInfo sourceClassInfo = null;
      if ( sourceClass != null && !sourceClass.equals("") )
      {
        Dictionary dict = getDictionary();
        if ( dict != null )
        {
          sourceClassInfo = dict.getClassInfo(sourceClass);
        }

        if (sourceClassInfo.isUndefined())
           sourceClassInfo = null;
      }

      ClassInfo listClassInfo = null;
      boolean sourceIsTemplate = false;
      
      if ( getmLW().mLightweightListClass.equals( "" ) )
      {
        if ( sourceClassInfo != null )
        {
          listClassInfo = sourceClassInfo;
          setListClass( sourceClass );
        }
        else
        {
          sourceIsTemplate = true;
        }
      }
      else
      {
        Dictionary dict = getDictionary();
        if ( dict != null )
        {
          listClassInfo = dict.getClassInfo(getmLW().mLightweightListClass);
        }
        if ( sourceClassInfo !=null && !sourceClass.equals( getmLW().mLightweightListClass ) && !listClassInfo.isAncestorOf( sourceClass))
        {
          throw new IncompatibleClassException();
        }
      }
      
      String[] theRow = null;
      
      for ( Iterator iterator = aSource.entrySet().iterator(); iterator.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) iterator.next();
        String columnName = (String) entry.getKey();

        ImmutablePropertyInfo columnInfo;
        String columnValue;

        // Types of values supported:
        // ClipboardProperty (string mode only)
        // String
        
        if ( entry.getValue() instanceof ClipboardProperty )
        {
          ClipboardPropertyImpl sourceProp = (ClipboardPropertyImpl)entry.getValue();
          columnInfo = ( ( sourceProp ).getPropertyInfo() );
          if ( columnInfo.isModeString() )
          {
            columnValue = ( sourceProp ).getStringValue();
          }
          else
          {
            // Only string properties are supported
            continue;
          }
        
        }
        else
        {
          columnInfo = DictionaryCacheImpl.getPropertyInfo("s?N");
          columnValue = (String) entry.getValue();
        }

        int columnPosition = findColumnInList( columnName );
        if ( columnPosition == -1 )
        {
          if ( !sourceIsTemplate && listClassInfo != null )
          {
            // If the list has a specific class defined and this is a simple property, look up the property in the Dictionary
            Dictionary dict = getDictionary();
            if ( dict != null )
            {
              columnInfo = dict.getImmutablePropertyInfo( listClassInfo.getClassName(), columnName );
            }
            if ( columnInfo == null )
            {
              // Truly not found in class, so we don't want to add it--continue on to next property
              continue;
            }
            
          }
          // otherwise it is a template or we got the property info from the source page--so add
          getmLW().mLightweightListColumns.add( columnName );
          getmLW().mLightweightListDefinitions.add( columnInfo );
          columnPosition =  getmLW().mLightweightListColumns.size() -1; // last column added becomes new location
        }
        
        // allocate the row when the first column is found
        int currentNumColumns = getmLW().mLightweightListColumns.size();
        if (theRow == null) // it's the first property found in this row
        {
          final int numColumns =  ( this.getListValues().size() == 0 ) ? aSource.size()+1 : currentNumColumns;
          theRow = new String[numColumns];
        }
        
        // Set up the Row to receive the data if it is not big enough. - setup for 50% more columns
        if ( theRow.length <= columnPosition )
        {
          String[] newRow = new String[ currentNumColumns + currentNumColumns/2 ];
          System.arraycopy(theRow,0,newRow,0,theRow.length);
          theRow = newRow;
        }

        theRow[ columnPosition ] = columnValue;
      }

      if (theRow != null)
      {
        int nListSubscriptIndex;
        if ( aUsePosition )
        {
          this.getListValues().add( aAtPosition, theRow );
          nListSubscriptIndex = aAtPosition + 1; // because subscripts start with 1
        }
        else
        {
          this.getListValues().add( theRow );
          nListSubscriptIndex = getListValues().size(); // because the count is one higher than the last index
        }
        theRow[0] = Integer.toString(nListSubscriptIndex); 
        
        if ( aUsePosition )
        {
          adjustListSubScriptInLightweightList( aAtPosition+1 );
        }
      }
      return theRow != null;
    }
    
    int findColumnInList(String aColumnName)
    {
      int columnPosition = -1;
      if ( getmLW() != null && getmLW().mLightweightListColumns != null)
      {
        int pos = 0;
        for ( Iterator iterator = getmLW().mLightweightListColumns.iterator(); iterator.hasNext(); )
        {
          String colName = (String) iterator.next();
          if ( colName.equals( aColumnName ) )
          {
            break;
          }
          pos++;
        }
        if ( pos < getmLW().mLightweightListColumns.size() )
        {
          columnPosition = pos;
        }
      }
      return columnPosition;
    }
    
    /**
     * Get the column names for an embedded page list if it is a lightweight list. This is the list of
     * property names that the rows in the list contain.
     * The property names are effectively the column names of the list, so this information
     * must be requested prior to retrieving the rows in the list.<br>
     * This method will expand a property stream as needed.<br>
     * An exception is thrown if the property is anything other than a lightweight page list.
     * @return a copy of the list of names that the rows in a lightweight embedded page list contain
     */
    @Override
    public List getColumnNames()
    {
      if ( checkMode() == 'L' && isLightweight() )
      {
        expandStream();
        return (List) getmLW().mLightweightListColumns.clone();
      }
      else
      {
        throw new WrongModeException( this.getReference(), this.getModeName(), this.getClass().getName(), "getColumnNames()", "a Lightweight Page List" );
      }
    }

    /**
     * Get the column information for an embedded page list if it is a lightweight list. This is the list of
     * column info for the property names that the rows in the list contain.
     * The property names are effectively the column names of the list, so this information
     * must be requested prior to retrieving the rows in the list.<br>
     * This method will expand a property stream as needed.<br>
     * An exception is thrown if the property is anything other than a lightweight page list.
     * @return a copy of the list of ImmutablePropertyInfo for the columns in a lightweight embedded page list
     */
    @Override
    public List getColumnInfos()
    {
      if ( checkMode() == 'L' && isLightweight() )
      {
        expandStream();
        return (List) getmLW().mLightweightListDefinitions.clone();
      }
      else
      {
        throw new WrongModeException( this.getReference(), this.getModeName(), this.getClass().getName(), "getColumnInfos()", "a Lightweight Page List" );
      }
    }
    
    /**
     *  Indicate whether the property has been set in the Java/Clipboard intermediate space.
     *  This is not necessarily the same thing as hasValue().
     */
    @Override
    public boolean hasValueBeenSet()
    {
      ClipboardPropertyAPI prop = (ClipboardPropertyAPI)getThis(); // avoid recursion in property references
      if ( isReferringAnotherPropertyImplementation(prop) )
      {
        prop.hasValueBeenSet();
      }
      return  ((ClipboardPropertyImpl)prop).isValueHasBeenSetFlag();
    }
    
    @Override
    void setValueWasSet(boolean aAvoidAssociationCheck)
    {
       ClipboardPropertyAPI prop = (ClipboardPropertyAPI)getThis(); // avoid recursion in property references
       if ( !isReferringAnotherPropertyImplementation(prop) )
       {
         ((ClipboardPropertyImpl)getThis(false,aAvoidAssociationCheck)).setValueHasBeenSetFlag(true);
       }
    }
        
} // end ClipboardPropertyImpl class

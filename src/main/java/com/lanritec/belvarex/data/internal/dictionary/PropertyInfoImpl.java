/*
 * Checks clipboard property values against their dictionary definitions and converts values
 * between their stored and localized display text. validate reconciles a property's mode and type
 * with this definition and then calls validateData. validateData dispatches by mode to scalar
 * string checks (type parsing, an optional edit-validate rule, then table-edit lookups), embedded
 * page checks or Java object class checks. getLocalizedText and getStandardText convert in
 * opposite directions, formatting numbers and dates and searching the same kinds of tables.
 * Class-key localizations are cached in static maps under one read-write lock, split by ruleset
 * list and, in multi-tenant mode, by tenant; noteChange invalidates them.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardUtilitiesImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Property definition whose characteristics come from the base class, with validation and
 * localization behaviour added on top. Instances are serializable, but the localized-text cache
 * and the multi-tenant flag are static, so every instance shares them and they are not part of the
 * serialized state.
 */
public
    class PropertyInfoImpl
    extends PropertyInfoBase
    implements PropertyInfoAPI.I, java.io.Serializable
{
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: PropertyInfoImpl.java 182112 2016-03-16 14:15:05Z builduser $");
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(PropertyInfoImpl.class);
    private static final long serialVersionUID = 7526472395622877257L;
    /**
     * Cache of localized values read from class-key tables. In single-tenant mode it maps an
     * encoded ruleset list to a map from cache key ("TableClass|key=value|key=value|key=value") to
     * a localized string or oFieldValueNotFound. In multi-tenant mode it maps a tenant hash to
     * such ruleset-keyed maps, which adds one level.
     */
    private static Map<String, Map<String, Object>> gLocalizedTextCache = new java.util.HashMap<String, Map<String, Object>>();
    /**
     * Class entries that gate cache reads: an upper-cased table class name in single-tenant mode,
     * or "CLASS::tenantHash" in multi-tenant mode. A read is a miss whenever its class entry is
     * absent, so removing the entry makes every cached value for that class unreachable even
     * before the inner maps are purged. A put adds the entry after storing the value.
     */
    private static Set<String> gLocalizedTextCacheClasses = new java.util.HashSet<String>();
    /**
     * One lock pair guards both the cache map and the class-entry set: lookups hold the read lock,
     * while puts and every invalidation method hold the write lock.
     */
    private static final java.util.concurrent.locks.ReadWriteLock gLocalizedTextCacheLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
    private static final java.util.concurrent.locks.Lock gLocalizedTextCacheReadLock = gLocalizedTextCacheLock.readLock();
    private static final java.util.concurrent.locks.Lock gLocalizedTextCacheWriteLock = gLocalizedTextCacheLock.writeLock();
    /**
     * Sentinel stored in the cache when a class-key lookup finds no instance. Reads turn it into
     * "", and getFieldOrClassKeyValue then falls back to the key value, so the database is not
     * searched again for the same missing entry. LocalizationCacheInfoEntryImpl also shows it as
     * "".
     */
    protected static final Object oFieldValueNotFound = new Object();	//used to cache the fact that a fieldvalue does not exist
    /**
     * Multi-tenant flag that noteChange, the invalidation methods and getFieldOrClassKeyValue read
     * to choose the cache layout. It is static and every call of the two-argument constructor
     * overwrites it; the one-argument constructor delegates to that one, and the copy constructor
     * leaves the flag as it is.
     */
    private static boolean isMTEnv;
	/**
	 * Joins an upper-cased class name to a tenant hash in class entries; for example, class
	 * "Data-Loc" and tenant "t1" give "DATA-LOC::t1".
	 */
	private static final String TENANTID_SEPERATOR = "::";
    
    PropertyInfoImpl( String aEntryCode )
    {
    	// Takes the multi-tenant setting from DataProviderBridge when the instance is constructed.
    	this(aEntryCode, DataProviderBridge.get().isMultiTenantEnvironment());
    }
    
    public PropertyInfoImpl( String aEntryCode, boolean isMTEnv )
    {
    	super( aEntryCode );
    	// Sets the shared static flag, so the most recently constructed instance decides the mode
    	// that all static cache methods see.
    	PropertyInfoImpl.isMTEnv = isMTEnv;
    }

    PropertyInfoImpl( PropertyInfoImpl aSource )
    {
        // Copies the characteristics only; the static multi-tenant flag is not touched.
        super( aSource );
    }

    /**
     * Checks that a non-empty Java object property holds an instance of the required class. The
     * required name comes from aPropInfo or, when that is null, from the property's own info, and
     * an empty name accepts any object. A name containing a dot is compared with the value's fully
     * qualified class name, otherwise with its simple name: "Date" accepts a java.util.Date, while
     * "java.sql.Date" rejects it. Empty properties always pass.
     */
    private static boolean validateJavaObjectProperty( PropertyInfoImpl aPropInfo,
                                                       ClipboardProperty aProperty )
    {
        if ( ! aProperty.isEmpty() )
        {
            String requiredClass = null;
            if ( aPropInfo == null )
            {
                requiredClass = ((ClipboardPropertyAPI)aProperty).getPropertyInfo().getJavaObjectClass();
            }
            else
            {
                requiredClass = aPropInfo.getJavaObjectClass();
            }
            if ( requiredClass.length() > 0 )
            {
                boolean reqClassIsQualifiedName = ( requiredClass.indexOf('.') >= 0 );
                Object value = aProperty.getObjectValue();
                String actualClass = value.getClass().getName();
                int lastPeriod = actualClass.lastIndexOf(".");
                // The package is stripped only when the required name is unqualified, so a
                // qualified requirement must match the full class name exactly.
                if ( lastPeriod >= 0 && ! reqClassIsQualifiedName )
                {
                    actualClass = actualClass.substring( lastPeriod + 1 );
                }
                if ( ! requiredClass.equals( actualClass ) )
                {
                    // Messages in this class are a key followed by tab-separated parameters; here
                    // the parameters are the actual class name and then the required one.
                    aProperty.addMessage( "InvalidJavaObjectClass" + '\t' + actualClass + '\t' +
                                          requiredClass );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Full check of one scalar string value. The value is either held by aProperty or, when
     * aProperty is null, given by class name, property name and aValue, with messages collected in
     * aRawMessageList. The method resolves the names and the edit-validate rule name, runs
     * validateStringPropertyEditAndTypeOnly and then the table-edit check. It marks the property
     * valid or invalid from the combined result, which it also returns.
     */
    static boolean validateStringProperty
    ( PropertyInfoImpl aPropInfo,
      ClipboardProperty aProperty,
      String            aClassName,
      String            aPropertyName,
      String            aValue,
      List              aRawMessageList,
      ClipboardPage     aPropDefinition,
      boolean		aAvoidAutoChain )
    {
        boolean noProperty = ( aProperty == null );
        if ( !noProperty )
        {
            ClipboardPage parentPage = aProperty.getParentPage();
            if ( parentPage != null )
            {
                // The property's own parent class and dictionary name replace the names passed in,
                // so callers that hold a property, such as the list loop in validateData, may pass
                // null names.
                aClassName = ((ClipboardPageAPI)parentPage).getClassName();
            }
            aPropertyName = DictionaryImpl.getDictionaryName( aProperty );
        }
        String editValidate = "";
        if ( aPropDefinition != null )
        {
            // A supplied property definition page takes precedence; otherwise the dictionary is
            // asked by class and property name. With neither, the rule name stays "" and no
            // edit-validate rule runs.
            editValidate = aPropDefinition.getString( "pyEditValidate" );
        }
        else if ( aClassName != null )
        {
            editValidate = DictionaryImpl.gDefaultInstance.getEditValidate( aClassName, aPropertyName );
        }
        // -1 means no length limit. The property's own info sets the limit first, and aPropInfo
        // overrides it when given, so a definition passed by the caller wins over whatever the
        // property carries.
        int maxLength = -1;
        if ( !noProperty )
        {
            maxLength = ((ClipboardPropertyAPI)aProperty).getPropertyInfo().getMaxLength();
        }
        if ( aPropInfo != null )
        {
            maxLength = aPropInfo.mMaxLength;
        }

        // Runs the type checks and the edit-validate rule. That call already marks the property
        // from this partial result, and the marking at the end of this method repeats it with the
        // table result included.
        boolean valid = validateStringPropertyEditAndTypeOnly
            ( aProperty,
              aPropInfo,
              aClassName,
              aPropertyName,
              aValue,
              aRawMessageList,
              maxLength,
              editValidate, 
              aAvoidAutoChain );

        // Check remote/dropdown/class valid
        if ( aPropInfo != null
             && ( aPropInfo.hasTableEdit()
                  || ( (!noProperty) && ((ClipboardPropertyAPI)aProperty).getPropertyInfo().hasTableEdit() ) ) )
        {
            // Table edits run only when a definition is present and it, or the property's own
            // info, has a table edit. A failed table lookup makes the value invalid even if the
            // type and edit checks passed, and a successful one may rewrite the value to the
            // table's spelling.
            if (! aPropInfo.validateAgainstTable
                ( aProperty, aClassName, aPropertyName, aValue, aRawMessageList, aPropDefinition ) )
            {
                valid = false;
            }
        }

        if ( !noProperty )
        {
            if ( valid )
            {
                ((ClipboardPropertyAPI)aProperty).setAsValid();
            }
            else
            {
                ((ClipboardPropertyAPI)aProperty).setAsInvalid();
            }
        }

        return valid;
    }

    static boolean validateStringPropertyEditAndTypeOnly
    ( ClipboardProperty aProperty,
      PropertyInfoImpl  aPropInfo,
      String            aClassName,
      String            aPropertyName,
      String            aValue,
      List              aRawMessageList,
      int               aMaxLength,
      String            aEditValidate, 
      boolean           aAvoidAutoChain )
    {
    	// Same check without a ruleset context, so the edit-validate rule runs under the
    	// requestor's current ruleset list.
    	return validateStringPropertyEditAndTypeOnly(aProperty, aPropInfo, aClassName, aPropertyName, aValue, aRawMessageList, aMaxLength, aEditValidate, null, aAvoidAutoChain);
    }
    
    /**
     * Type-checks a string value and runs the named edit-validate rule, without table edits. The
     * value is read from the property when none is passed. The rule needs a thread; without a
     * property, a temporary page of class aClassName is built so the rule has a property to
     * inspect. Valid type 'P' values are then one-way encrypted, and the property is marked valid
     * or invalid, with its messages cleared when valid. Failures go to the property or, without
     * one, to aRawMessageList.
     */
    static boolean validateStringPropertyEditAndTypeOnly
    ( ClipboardProperty aProperty,
      PropertyInfoImpl  aPropInfo,
      String            aClassName,
      String            aPropertyName,
      String            aValue,
      List              aRawMessageList,
      int               aMaxLength,
      String            aEditValidate,
      RulesetContext	aRulesetContext,
      boolean		aAvoidAutoChain )
    {
        boolean noProperty = ( aProperty == null );
        if ( aValue == null && ! noProperty )
        {
            aValue = ((ClipboardPropertyAPI)aProperty).getStringValue( aAvoidAutoChain );
        }

        // isValidType may rewrite the property's stored value (for example "Y" to "true"), but
        // aValue keeps the original text for the steps below.
        boolean valid = isValidType( aProperty, aPropInfo, aValue, aRawMessageList, aMaxLength );

        // An empty rule name skips the edit-validate step; aEditValidate must not be null, because
        // length() is called on it.
        if ( aEditValidate.length() > 0 )
        {
            IPRThread thisThread = (IPRThread)ThreadContainer.get();
            // When the current context has no thread, the edit-validate rule is skipped and only
            // the type check counts.
            if ( thisThread != null )
            {
                if ( noProperty )
                {
                    // A page is taken from the factory, stamped with pxObjClass so the rule
                    // resolves in the right class, and given the candidate value through
                    // setValueOverride. From here aProperty refers to that temporary property, but
                    // noProperty stays true, so messages still go to the raw list and the
                    // temporary property is never marked.
                    ClipboardPage parentPage = ClipboardPageFactoryImpl.acquire();
                    parentPage.putString( "pxObjClass", aClassName );
                    aProperty = parentPage.getProperty( aPropertyName );
                    ((ClipboardPropertyAPI)aProperty).setValueOverride( aValue, false, false, false, false );
                }

                // getExecutableInstance is balanced by tools.pop in the outer finally block, which
                // runs even when the rule throws.
                IExecutable tools = PREngineProvider.getSession().getExecutableInstance( thisThread );
                try
                {
                    // Message count before the rule runs, used below to tell whether the rule
                    // reported messages of its own.
                    int msgCount = aProperty.getMessageCount();
		    List origRSL = null;
		    IAuthorization auth = null;
		    // With a ruleset context, the requestor's ruleset list is replaced by the context's
		    // list while the rule runs. The original list is captured first and restored in the
		    // inner finally block, so an exception from the rule does not leave the altered list
		    // in place.
		    if ( aRulesetContext != null )
		    {
                        auth = (IAuthorization)thisThread.getAuthorization();
                        origRSL = auth.getRuleSets().toListOfStrings();
                        auth.alterRuleSetList(4, ((IRulesetContext)aRulesetContext).getRulesetList().toListOfStrings(), false);
		    }

		    try
		    {
                        // The presumed class is the parent page's class, so the rule is resolved
                        // relative to the page that owns the property.
                        tools.setPresumedClassName( aProperty.getParentPage().getClassName() );
                        if ( ! tools.editValidate( aProperty, aEditValidate ) )
                        {
                            valid = false;
                            // Generic failure message: the key, the property's label from the
                            // dictionary and the rule name, separated by tabs.
                            String message = "PropertyInfo-EditValidate"
                                + '\t' + tools.getDictionary().getPropertyLabel( aProperty.getParentPage().getClassName(), aPropertyName )
                                + '\t' + aEditValidate;
                            if ( noProperty )
                            {
                                aRawMessageList.add( message );
                            }
                            else
                            {
                                // add message only if no edit output messages were added to property
                                if ( msgCount == aProperty.getMessageCount() )
                                {
                                    aProperty.addMessage( message );
                                }
                            }
                        }
		    }
		    finally
		    {
			// auth and origRSL are set only when a context was given, so the restore is guarded by
			// the same condition.
			if ( aRulesetContext != null )
			{
                            auth.alterRuleSetList(4, origRSL);
			}
		    }
                }
                finally
                {
                    tools.pop();
                }
            }
        }

        // A valid value of type 'P' is replaced by its one-way encryption. Empty values and values
        // that begin with a tab are left as they are, and setValueWithoutClearingMessages keeps
        // any messages already on the property.
        if ( valid && ! noProperty &&
             ((ClipboardPropertyAPI)aProperty).checkType() == 'P' &&
             aValue.length() > 0 && aValue.charAt(0) != '\t' )
        {
            IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
            ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( crypto.encryptOneWay( aValue ) );
        }

        if ( ! noProperty )
        {
            if ( valid )
            {
                ((ClipboardPropertyAPI)aProperty).setAsValid();
                // A valid property keeps no messages, including any that the edit-validate rule
                // added while still returning true.
                if ( aProperty.getMessageCount() > 0 )
                {
                    aProperty.clearMessages();
                }
            }
            else
            {
                ((ClipboardPropertyAPI)aProperty).setAsInvalid();
            }
        }

        return valid;
    }

    /**
     * Checks aValue against the type code and, for a real property, normalizes the stored value to
     * internal form (booleans, dates, date-times, times and amounts). Encrypted properties pass
     * without checks. The type comes from the property when there is one, otherwise from
     * aPropInfo. Type codes that have no case here, such as 'P', pass unchecked. The text-like
     * types 'T', 'I' and 'i' set checkLength for the length check that follows the switch.
     */
    private static boolean isValidType( ClipboardProperty aProperty,
                                        PropertyInfoImpl aPropInfo,
                                        String aValue,
                                        List aRawMessageList,
                                        int aMaxLength )
    {
        if ( aProperty != null && ((ClipboardPropertyAPI)aProperty).isEncrypted() )
        {
            return true;
        }

        boolean valid = true;
        boolean checkLength = false;
        boolean noProperty = ( aProperty == null );
        char type;
        if ( noProperty )
        {
            type = aPropInfo.mType;
        }
        else
        {
            type = ((ClipboardPropertyAPI)aProperty).checkType();
        }
        switch (type)
        {
            // 'B' properties are retyped to 'S' and then checked by the same true/false rules as
            // 'S'.
            case 'B':
                if ( ! noProperty )
                {
                    ((ClipboardPropertyAPI)aProperty).setType( 'S' );
                }
                // fall through
            case 'S':
                // Accepted spellings: "Y", "1" and "-1" become "true"; "N" and "0" become "false";
                // "true" or "false" in any mix of case is lower-cased; anything else gives
                // InvalidTrueFalseValue. aValue must not be null here.
                if ( ! aValue.equals("true") && ! aValue.equals("false") )
                { // that is, if ( aValue is anything but "true" or "false" )
                    if ( aValue.equals("Y") || aValue.equals("1") || aValue.equals("-1") )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            aProperty.setValue( "true" );
                        }
                    }
                    else if ( aValue.equals("N") || aValue.equals("0") )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            aProperty.setValue( "false" );
                        }
                    }
                    else if ( aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("false") )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            aProperty.setValue( ( StringUtils.toLowerCase( null, aValue ) ) );
                        }
                    }
                    else
                    {
                        valid = false;
                        String message = "InvalidTrueFalseValue" + '\t' + aValue;
                        if ( noProperty )
                        {
                            aRawMessageList.add( message );
                        }
                        else
                        {
                            aProperty.addMessage( message );
                        }
                    }
                }
                break;

            // Dates must parse as a date in GMT and pass isValidDate. The stored value is
            // rewritten in internal date format only when that text differs from the current
            // stored string. An empty or null value is invalid but adds no message.
            case 'D':
                if (( aValue != null ) && ( aValue.length() > 0 ))
                {
                    java.util.Date temp = null;

                    String propertyReference = null;
                    if (!noProperty) {
                        propertyReference = aProperty.getAbsoluteReference();
                        propertyReference = StringUtils.isNotBlank(propertyReference) ? propertyReference : aProperty.getName();
                    }

                    try
                    {
                        // check if it is of format internal date
                        temp = PRDateFormat.parseAsDate( null, "GMT", null, aValue, false ); //FIXME: Hard-coded TZ value.
                        // A date that parses but fails isValidDate is treated like a parse
                        // failure.
                        if ((!isValidDate(temp)))
                        {
                            temp = null;
                        }
                    }
                    catch (Exception e ) // Ignore exception and create exception message below
                    {
                        temp = null;
                    }

                    if ( temp != null )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            String origValue = aProperty.getStringValue();
                            String newValue = PRDateFormat.formatInternalDate( temp );
                            // An unchanged value is not set again, so a value already in internal
                            // form is left alone.
                            if ( newValue != null && ! newValue.equals( origValue ) )
                            {
                                aProperty.setValue( PRDateFormat.formatInternalDate(temp) );
                            }
                        }
                    }
                    else
                    {
                        valid = false;
                        String message = "InvalidDateValue" + '\t' + aValue;
                        if ( noProperty )
                        {
                            aRawMessageList.add( message );
                        }
                        else
                        {
                            aProperty.addMessage( message );
                        }
                    }

                }
                else
                {
                    valid = false;
                }
                break;

            // Date-times are handled like dates, but are parsed with null locale, zone and pattern
            // arguments, and the normalized text is compared with aValue rather than with the
            // stored string before it is written back.
            case 'M':
                if (( aValue != null ) && ( aValue.length() > 0 ))
                {
                    java.util.Date temp = null;

                    String propertyReference = null;
                    if (!noProperty) {
                        propertyReference = aProperty.getAbsoluteReference();
                        propertyReference = StringUtils.isNotBlank(propertyReference) ? propertyReference : aProperty.getName();
                    }

                    try
                    {
                        // check if it is of format internal date
                        temp = PRDateFormat.parseAsDateTime(null, null, null, aValue );
                        if (!isValidDate(temp))
                        {
                            temp = null;
                        }
                    }
                    catch (Exception e ) // Ignore exception and create exception message below
                    {
                        temp = null;
                    }

                    if ( temp != null )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            String newValue = null;
                            newValue = PRDateFormat.formatInternalDateTime( temp );

                            if ( newValue != null && ! newValue.equals(aValue) )
                            {
                                aProperty.setValue( newValue );
                            }
                        }
                    }
                    else
                    {
                        valid = false;
                        String message = "InvalidDateTimeValue" + '\t' + aValue;
                        if ( noProperty )
                        {
                            aRawMessageList.add( message );
                        }
                        else
                        {
                            aProperty.addMessage( message );
                        }
                    }

                }
                else
                {
                    // An empty date-time value is invalid without a message, as for dates.
                    valid = false;
                }
                break;

            // Integers must satisfy Integer.parseInt, so "2147483648" and "1.5" both fail with
            // IntegerValueBadFormat; the stored value is not rewritten.
            case 'N':
                try
                {
                    Integer.parseInt( aValue );
                }
                catch (NumberFormatException e)
                {
                    valid = false;
                    String message = "IntegerValueBadFormat" + '\t' + aValue;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                break;

            // Doubles accept anything Double.parseDouble accepts, such as "1e3" or "NaN".
            case 'E':
                try
                {
                    Double.parseDouble( aValue );
                }
                catch (NumberFormatException e)
                {
                    String message = "DoubleValueBadFormat" + '\t' + aValue;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                    valid = false;
                }
                break;

            // The BigDecimal is built only to see whether the text parses; the value itself is not
            // kept.
            case 'R':
                try
                {
                    @SuppressWarnings("unused")
		    BigDecimal bd = new BigDecimal( aValue );
                }
                catch (NumberFormatException e)
                {
                    valid = false;
                    String message = "DecimalValueBadFormat" + '\t' + aValue;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                break;
                
            // Amounts are "number" or "UNITS:number". The text after the first colon is parsed,
            // and a prefix must be a valid id string. For a property, the number is reformatted
            // with the property's decimal precision or, when that is -1 and units are given, the
            // currency's default fraction digits, so "USD:12.5" becomes "USD:12.50". A parse
            // failure gives AmountValueBadFormat, and a rejected prefix gives
            // AmountUnitsNotIdentifier.
            case 'A':
                {
                    boolean ex = false;
                    int pos = aValue.indexOf(":");
                    try
                    {
                        String currencyPart = null;
                        String numberPart;
                        if (pos == -1)
                        {
                            numberPart = aValue;
                        }
                        else
                        {
                            numberPart = aValue.substring(pos+1);
                        }
                        BigDecimal theValue = FUAUtil.parseBigDecimal(numberPart);
                        // Once a colon is found, pos is always below the length, so any colon,
                        // even a leading one, produces a prefix that must pass isValidIdString.
                        if (pos > -1 && pos < aValue.length())
                        {
                            currencyPart = aValue.substring(0, pos);
                            valid = PropertyInfoPublic.isValidIdString(currencyPart);
                        }
                        if (valid && !noProperty)
                        {
                            int digits = aProperty.getDecimalPrecision();
                            // Currency digits are used only when the property has no precision of
                            // its own; for example, "JPY" units give 0 places.
                            if (currencyPart != null && digits == -1)
                            {
                                Currency theCurrency = PRNumberFormat.getCurrency(null, currencyPart);
                                digits = theCurrency.getDefaultFractionDigits();
                            } 
                            numberPart = theValue.format(-1, digits);
                            if (pos == -1)
                            {
                                aProperty.setValue( numberPart );
                            }
                            else
                            {
                                aProperty.setValue( currencyPart + ':' + numberPart );
                            }
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        valid = false;
                        ex = true;
                    }
                    // ex separates a number parse failure from a rejected prefix; in the prefix
                    // case pos is non-negative, so substring(0, pos) gives the prefix for the
                    // message.
                    if (!valid)
                    {
                        String message;
                        if (ex)
                        {
                            message = "AmountValueBadFormat" + '\t' + aValue;
                        }
                        else
                        {
                            message = "AmountUnitsNotIdentifier" + '\t' + 
                                aValue.substring(0, pos);
                        }
                        if (noProperty)
                        {
                            aRawMessageList.add(message);
                        }
                        else
                        {
                            aProperty.addMessage(message);
                        }
                    }
                }
                break;

            // Text type: only the length check applies.
            case 'T':
                checkLength = true;
                break;

            // Dictionary identifiers must pass isValidDictionaryIdentifier and are length-checked
            // as well, so both checks can add messages.
            case 'I':
                valid = PropertyInfoPublic.isValidDictionaryIdentifier( aValue );
                if ( ! valid )
                {
                    valid = false;
                    String message = "InvalidDictionaryIdentifierCharacters" + '\t' + aValue;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                checkLength = true;
                break;

            // Id strings follow the same pattern, using isValidIdString.
            case 'i':
                valid = PropertyInfoPublic.isValidIdString( aValue );
                if ( ! valid )
                {
                    valid = false;
                    String message = "InvalidIdStringCharacters" + '\t' + aValue;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                checkLength = true;
                break;

            // Times are parsed in GMT and always written back in internal time format, even when
            // unchanged; an empty value is invalid without a message.
            case 'C': // aValue string value hold in time "00:00:00" - "23:59:59" format.
                if (( aValue != null ) && ( aValue.length() > 0 ))
                {
                    java.util.Date temp = null;
                    try
                    {
                        temp = PRDateFormat.parseAsTime( null, "GMT", null, aValue ); //FIXME: Hard-coded TZ value.
                    }
                    catch (Exception e ) // Ignore exception and create exception message below
                    {
                        temp = null;
                    }
                    if ( temp != null )
                    {
                        valid = true;
                        if ( ! noProperty )
                        {
                            aProperty.setValue( PRDateFormat.formatInternalTime(temp) );
                        }
                    }
                    else
                    {
                        valid = false;
                        String message = "InvalidTimeOfDayValue" + '\t' + aValue;
                        if ( noProperty )
                        {
                            aRawMessageList.add( message );
                        }
                        else
                        {
                            aProperty.addMessage( message );
                        }
                    }
                }
                else
                {
                    valid = false;
                }
                break;
        }
        // Length check for 'T', 'I' and 'i'. When the caller's limit differs from the property's
        // own and the value fits (or the limit is 0), the caller's limit is recorded on the
        // property as a dynamic limit. When a positive limit is exceeded, the value is invalid and
        // StringTooLong reports it in quotes, cut to 200 characters plus "...". With a limit of
        // 10, a 12-character value fails. A limit of 0 or -1 never fails.
        if ( checkLength )
        {
            // Without a property this is true, so the setMaxLength branches never run on a null
            // property.
            boolean propEntryCodeLengthSameAsDefinition = noProperty || aMaxLength == aProperty.getMaxLength();
            if (   !propEntryCodeLengthSameAsDefinition && ( aMaxLength == 0 || aValue.length() <= aMaxLength ) )
            {
                // A dynamic max length has been set
                ((ClipboardPropertyAPI)aProperty).setMaxLength( aMaxLength );
            }
            else if ( 0 < aMaxLength && aMaxLength < aValue.length() )
            {
                if ( ! propEntryCodeLengthSameAsDefinition )
                {
                    // A dynamic max length has been set
                    ((ClipboardPropertyAPI)aProperty).setMaxLength( aMaxLength );
                }
                StringBuilder buff = StringBuilderFactory.acquire();
                buff.append("StringTooLong").append('\t').append('\"');
                // Long values are shortened in the message only; the stored value is unchanged.
                if ( aValue.length() > 200 )
                {
                    buff.append(aValue.substring(0, 200)).append("...");
                }
                else
                {
                    buff.append( aValue );
                }
                buff.append('\"').append('\t').append( aMaxLength );
                String message = StringBuilderFactory.exchangeForString(buff);
                if ( noProperty )
                {
                    aRawMessageList.add( message );
                }
                else
                {
                    aProperty.addMessage( message );
                }
                valid = false;

            }
        }
        return valid;
    }

    /**
     * Delegates to PRStringFormat.isValidDate; the date and date-time checks use it to reject
     * parsed dates.
     */
    public static final boolean isValidDate ( Date inputDate )
    {
        return PRStringFormat.isValidDate(inputDate);
    }

    /**
     * Finds the ClassInfo that an embedded page must conform to. The class name comes from the
     * definition's detail (aPropInfo, or the property's own info). When aPropInfo is given and the
     * detail is empty, the property definition's pyPageClass decides: "$ANY" maps to "+",
     * "$UNDEFINED" to "?", and anything else returns null, meaning no class constraint. aProperty
     * must not be null, because the lookup goes through its thread's dictionary.
     */
    private static ClassInfo getClassSpec( PropertyInfoImpl aPropInfo, ClipboardProperty aProperty )
    {
        String reqClass;
        if ( aPropInfo != null )
        {
            reqClass = aPropInfo.getDetail();
        }
        else
        {
            reqClass = ((PropertyInfoImpl)((ClipboardPropertyAPI)aProperty).getPropertyInfo()).getDetail();
        }
        if ( aPropInfo != null && ( reqClass == null || reqClass.length() == 0 ) )
        {
            ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition(aProperty);
            String pageClass = propDef.getString( "pyPageClass" );
            if ( "$ANY".equals(pageClass) )
            {
                reqClass = "+";
            }
            else if ( "$UNDEFINED".equals(pageClass) )
            {
                reqClass = "?";
            }
            else
            {
                return null;
            }
        }
        // The dictionary of the property's own thread resolves the name.
        return ((ClipboardPropertyAPI)aProperty).getThread().getDictionary().getClassInfo( reqClass );
    }

    
    /**
     * Validates an embedded page against aClassSpec. A page without pxObjClass is accepted when
     * there is no spec or the spec is undefined; otherwise EmbeddedPageRequiresClass is reported.
     * A page with a class must be of the spec's class or a descendant of it (an undefined spec
     * accepts any class), and its contents are then validated by the page's own ClassInfo. The
     * property is marked from the result.
     */
    private static boolean validatePageProperty( ClipboardProperty aProperty, ClassInfo aClassSpec, boolean aForceExpand )
    {
        ClipboardPage thePage = aProperty.getPageValue();
        String pageClass = thePage.getClassName();

        boolean valid = true;
        if ( pageClass == null || pageClass.length() == 0 )
        {
            if ( aClassSpec == null || aClassSpec.isUndefined() )
            {
                // we really don't have a valid class to use, but we are allowing this
                // without letting clipboard authors know about it.
            }
            else
            {
                aProperty.addMessage( "EmbeddedPageRequiresClass" );
                valid = false;
            }
        }
        else
        {
            // The page's own class is resolved under the spec's owner, which needs a non-null
            // aClassSpec whenever the page names a class.
            ClassInfo thisClass = ClassInfoImpl.get( ((ClassInfoImpl)aClassSpec).getOwner(), pageClass );

            // For example, a spec of "Data-Party" accepts a page of class "Data-Party-Person" when
            // isAncestorOf reports that ancestry, but rejects "Data-Order".
            if ( aClassSpec != thisClass &&
                 ( ( ! aClassSpec.isUndefined() ) &&
                   ( ! aClassSpec.getClassName().equals( pageClass ) ) &&
                   ( ! aClassSpec.isAncestorOf( pageClass ) ) ) )
            {
                aProperty.addMessage( "EmbeddedPageRequiresThisClass" +
                                      '\t' + aClassSpec.getClassName() + '\t' + pageClass );
                valid = false;
                aClassSpec = thisClass;
            }

            // The page contents are validated only after the class check passes, and aForceExpand
            // is passed on to that validation.
            if ( valid
                 && ! thisClass.validate( thePage, aForceExpand ) )
            {
                valid = false;
            }
        }

        if ( valid )
        {
            ((ClipboardPropertyAPI) aProperty).setAsValid();
        }
        else
        {
            ((ClipboardPropertyAPI) aProperty).setAsInvalid();
        }

        return valid;
    }

    /**
     * Central validation dispatcher, for a property or, when aProperty is null, for a bare value
     * described by aPropInfo with messages in aRawMessageList. Modes 'r' and 'y' and type 'J' are
     * not validated, and empty values return true early. Scalar strings use
     * validateStringProperty, page modes use validatePageProperty and Java object modes use
     * validateJavaObjectProperty. List and group modes check each non-empty element. Modes that
     * need a property report BadPropertyMode when none is given, and unknown modes are invalid.
     */
    static boolean validateData
    ( PropertyInfoImpl      aPropInfo,
      ClipboardProperty aProperty,
      String            aClassName,
      String            aPropertyName,
      String            aValue,
      List              aRawMessageList,
      boolean           aForceExpand,
      boolean		aAvoidAutoChain )
    {
        boolean noProperty = ( aProperty == null );
        // Computed before any value is fetched below, so it keeps meaning "the caller passed no
        // value".
        boolean noValuePassedIn = ( aValue == null || aValue.length() == 0 );

        char propMode, propType;
        if ( noProperty )
        {
            propMode = aPropInfo.getMode();
            propType = aPropInfo.getType();
        }
        else
        {
            propMode = ((ClipboardPropertyAPI)aProperty).checkMode();
            propType = ((ClipboardPropertyAPI)aProperty).checkType();
            if ( aPropInfo == null )
            {
                // Without a definition from the caller, the property's own info is used, so
                // aPropInfo is non-null for all later calls whenever a property exists.
                aPropInfo = (PropertyInfoImpl)((ClipboardPropertyAPI)aProperty).getPropertyInfo();
            }
        }

        boolean valid = true;

        // modes 'r' and 'y' and Java object properties are not validated
        if ( propMode != 'r' && propMode != 'y' && propType != 'J' )
        {
            // For a scalar string property the value is fetched now, so that later checks see the
            // real text; other modes leave aValue as passed.
            if ( propMode == 's' && noValuePassedIn && ! noProperty )
            {
                aValue = ((ClipboardPropertyAPI)aProperty).getStringValue( aAvoidAutoChain );
            }

            // Nothing to validate: a blank bare value, or a property that is empty when no value
            // was passed. Required values are not enforced here.
            if ( ( noProperty && StringUtils.isBlank( aValue ) ) ||
                 ( ( ! noProperty ) && noValuePassedIn && ((ClipboardPropertyAPI)aProperty).isEmpty( aAvoidAutoChain ) ) )
            {
                return valid;
            }

            boolean badMode = false;
            // Codes handled: 's' scalar string, 'S' page, 'l' and 'g' string list and group, 'L'
            // and 'G' page list and group, 'J' Java object, and 'o' and 'O' Java object
            // aggregates.
            switch( propMode )
            {
                case 's':
                    if ( ! validateStringProperty
                         ( aPropInfo, aProperty, aClassName, aPropertyName, aValue, aRawMessageList, null, aAvoidAutoChain ) )
                    {
                        valid = false;
                    }

                    break;

                case 'S':
                    if ( noProperty )
                    {
                        badMode = true;
                    }
                    else
                    {
                        // Pages whose type is '!' are not checked.
                        if ( propType != '!' )
                        {
                            if ( ! validatePageProperty
                                 ( aProperty, getClassSpec( aPropInfo, aProperty ), aForceExpand ) )
                            {
                                valid = false;
                            }
                        }
                    }
                    break;

                case 'l':
                case 'g':
                    {
                        if ( noProperty )
                        {
                            // A bare value with a list or group definition is checked as a single
                            // scalar string.
                            if ( ! validateStringProperty
                                 ( aPropInfo, aProperty, aClassName, aPropertyName, aValue, aRawMessageList, null, aAvoidAutoChain ) )
                            {
                                valid = false;
                            }
                        }
                        else
                        {
                            // Each element is given the scalar form of the definition before its
                            // check, so element checks see a scalar mode. Empty elements are
                            // skipped. The null names and null message list make
                            // validateStringProperty take the names from the element and put
                            // messages on it.
                            for ( Iterator iter = aProperty.iterator();
                                  iter.hasNext();
                                )
                            {
                                ClipboardProperty prop = (ClipboardProperty)iter.next();
                                ((ClipboardPropertyAPI)prop).setPropertyInfo( (PropertyInfoImpl)convertAggregateModeToScalar( aPropInfo ) );
                                if (! ((ClipboardPropertyAPI) prop).isEmpty(aAvoidAutoChain))
                                {
                                    if (! validateStringProperty( aPropInfo, prop, null, null, null, null, null, aAvoidAutoChain ) )
                                    {
                                        valid = false;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 'L':
                case 'G':
                    if ( noProperty )
                    {
                        badMode = true;
                    }
                    else
                    {
                        if ( propType != '!' )
                        {
                            // The required class is resolved once and reused for every element
                            // page.
                            ClassInfo classSpec = getClassSpec( aPropInfo, aProperty );
                            for ( Iterator iter = aProperty.iterator();
                                  iter.hasNext();
                                )
                            {
                                ClipboardProperty prop = (ClipboardProperty)iter.next();
                                ((ClipboardPropertyAPI)prop).setPropertyInfo( (PropertyInfoImpl)convertAggregateModeToScalar( aPropInfo ) );
                                if ( ! (((ClipboardPropertyAPI)prop).isEmpty(aAvoidAutoChain)) )
                                {
                                    if ( ! validatePageProperty( prop, classSpec, aForceExpand ) )
                                    {
                                        valid = false;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 'J':
                    if ( noProperty )
                    {
                        badMode = true;
                    }
                    else
                    {
                        if ( ! validateJavaObjectProperty(  aPropInfo, aProperty ) )
                        {
                            valid = false;
                        }
                    }
                    break;
                case 'o':
                case 'O':
                    if ( noProperty )
                    {
                        badMode = true;
                    }
                    else
                    {
                        // Java object aggregates: each non-empty element is given the scalar
                        // definition and its class is checked.
                        for ( Iterator iter = aProperty.iterator();
                              iter.hasNext();
                            )
                        {
                            ClipboardProperty prop = (ClipboardProperty)iter.next();
                            ((ClipboardPropertyAPI)prop).setPropertyInfo( (PropertyInfoImpl)convertAggregateModeToScalar( aPropInfo ) );
                            if ( ! ((ClipboardPropertyAPI)prop).isEmpty(aAvoidAutoChain) )
                            {
                                if ( ! validateJavaObjectProperty( aPropInfo, prop ) )
                                {
                                    valid = false;
                                }
                            }
                        }
                    }
                    break;

                // Unknown mode: the property is flagged incompatible and the result is false, so
                // the final marking below also sets it invalid.
                default:
                    if ( ! noProperty )
                    {
                        ((ClipboardPropertyAPI)aProperty).setAsIncompatible();
                    }
                    valid = false;
            }

            // badMode is set only when there is no property. The message names the property,
            // "String" as the given mode, and the definition's mode name.
            if ( noProperty && badMode )
            {
                StringBuilder buff = StringBuilderFactory.acquire();
                buff.append( "BadPropertyMode" )
                    .append('\t').append( aPropertyName )
                    .append('\t').append("String")
                    .append('\t').append( aPropInfo.getModeName() );
                aRawMessageList.add( StringBuilderFactory.exchangeForString(buff) );
                valid = false;
            }

            if ( ! noProperty )
            {
                if ( valid )
                {
                    ((ClipboardPropertyAPI)aProperty).setAsValid();
                }
                else
                {
                    ((ClipboardPropertyAPI)aProperty).setAsInvalid();
                }
            }
            return valid;
        }
        else
        {
            return valid;
        }
    }

    /**
     * Method getLocalizedText By default this method looks up the tool.dictionary for a localized message matching the
     * message getValue is set in the property of the clipboard page. This method should be called if parameters are not
     * required for localized message. Parameters should be passed using the other overloaded methods.
     * 
     * @param aProperty
     * @return Localized message for the current message set in the property
     * 
     */
    @Override
    public String getLocalizedText(ClipboardProperty aProperty)
    {
        // Localizes the property's current string value.
        return getLocalizedText(aProperty, aProperty.getStringValue());
    }

    /**
     * Method getLocalizedText This method should be called if parameters are not required for localized message.
     * Parameters should be passed using the other overloaded methods.
     * 
     * @param aProperty
     * @param aString
     *            - Ideally this should include the Full message entry code used to lookup the tool.dictionary. If only
     *            the short key value is used as aString, then the default category of the message will be looked up in
     *            the tool.dictionary. (The design of pxMessage allows you to use just the message key value when
     *            setting the message in a property. pxMessage will add default message category if it is not already
     *            prefixed to the message key value)
     * 
     * @return Localized message for the entry code or the message key value passed in aString
     * 
     */
    @Override
    public String getLocalizedText(ClipboardProperty aProperty, String aString) {

        // The property must have a parent page, because that page's class and the page itself feed
        // the dictionary lookup.
        ClipboardPage parentPage = aProperty.getParentPage();

        DictionaryImpl dictionary = (DictionaryImpl) DictionaryImpl.getDictionary();
        String propertyName = DictionaryImpl.getDictionaryName( aProperty );
        String strLocalizedValue = dictionary.getLocalizedText(aString, propertyName, parentPage.getClassName(),
                parentPage, null, false);

        return strLocalizedValue;

    }

    /**
     * Given the qualifier name, this method retrieves the qualifier name from the propDef
     * 
     * @param aQualifierName
     * @param aPropDef
     * @return this could be a .ref or large.ref or it could be the fake qualifier of a table property. Hence always do
     *         a getIfPresent instead of getProperty
     */
    public static String getQualifier(String aQualifierName, ClipboardPage aPropDef) {
        // Reads the entry named aQualifierName from the pyQualifier value group of the property
        // definition; for example, "pyCurrency" may hold a reference such as ".Currency".
        String reference = aPropDef.getProperty("pyQualifier").getStringValue(aQualifierName);

        return reference;
    }

    public static boolean hasQualifier(String aQualifierName, ClipboardPage aPropDef) {

        // Only checks that the key exists in pyQualifier; a key with an empty value still counts.
        return aPropDef.getPage("pyQualifier").containsKey(aQualifierName);
    }

    public static ClipboardProperty getPropertyViaQualifier(ClipboardPage aPropDef, ClipboardPage aParentPage,
            String aQualifierName) {

        // A blank or missing reference returns null. Otherwise the reference is resolved on
        // aParentPage with getIfPresent, so a missing target gives null instead of being created.
        String reference = getQualifier(aQualifierName, aPropDef);
        if (reference != null && reference.length() != 0) {

            ClipboardProperty value = aParentPage.getIfPresent(reference);

            return value;
        } else {
            return null;
        }

    }

    /**
     * Method getLocalizedText Localizes a standard value according to the mode and type of this property.
     * 
     * @param aStandardString
     *            localized message
     * @param aClassName
     * @param aPropertyName
     * @param aParentPage
     * @param aTableOption
     * @param aFieldName
     * @param aDepInfo
     * @param aPreserveReference forces to return the localization table categories (e.g. {pyLabel:label1})
     * @return Localized message for the entry code
     */
    String getLocalizedText(String aStandardString, String aClassName, String aPropertyName, ClipboardPage aParentPage,
            String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference) {
	
	    // Same lookup, passing false for aReturnEmptyForLocalisedString.
	    return getLocalizedText(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, false);

    }

    /**
     * Converts a stored value of this definition to display text, according to its type. Only
     * modes 's', 'g' and 'l' are localized; other modes yield "". Dates, date-times and times are
     * parsed from internal form and formatted with named default patterns. Integers and decimals
     * go through lookForLocalizedNumber, amounts are formatted as currency, and text and
     * identifiers are looked up as messages. Values that fail to parse, and other types, go to
     * lookForTrackSecurityChangesRelatedLocalizedMessage.
     */
    String getLocalizedText(String aStandardString, String aClassName, String aPropertyName, ClipboardPage aParentPage,
	    String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference, boolean aReturnEmptyForLocalisedString) {

        // Mode and type come from this definition, not from a property, so one definition formats
        // all of its values the same way.
        final char propertyMode = mMode;

		    final char propertyType = mType;

        // only scalar, list and group string modes are localized; otherwise an empty string is returned
        if (propertyMode != 's' && propertyMode != 'g' && propertyMode != 'l') {
            return "";
        }

        String localizedString;
		
 		switch (propertyType) {
            case 'C': // aStandardString string value hold in time "00:00:00" - "23:59:59" format.
                java.util.Date parseDate = PRDateFormat.parseInternalDate(aStandardString);
                if (parseDate != null) {
                    // Times, like dates below, are formatted with "GMT" as the zone.
                    localizedString = PRDateFormat.format(null, "GMT", "\ttime_default", parseDate); //FIXME: Hard-coded TZ value.
                }
                else {
                    // The error text is logged only when the input is not a TrackSecurityChange
                    // message.
                    String errorMsg = "Date Format not supported: " + aStandardString;
                    localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, errorMsg);
                }
                break;
            // Integers are reformatted with the default integer pattern.
            case 'N': // Integer
            	localizedString = lookForLocalizedNumber(aStandardString, aClassName, aPropertyName, aParentPage, "\tinteger_default", aTableOption, aFieldName, aDepInfo, aPreserveReference);
                break;
            case 'D':
                parseDate = PRDateFormat.parseInternalDate(aStandardString);
                if (parseDate != null) {
                    localizedString = PRDateFormat.format(null, "GMT", "\tdate_default", parseDate); //FIXME: Hard-coded TZ value.
                }
                else {
                    String errorMsg = "Date Format not supported: " + aStandardString;
                    localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, errorMsg);
                }
                break;
            case 'M':
                parseDate = PRDateFormat.parseInternalDate(aStandardString);
                if (parseDate != null) {
                    // Date-times pass a null zone argument, unlike dates and times.
                    localizedString = PRDateFormat.format(null, null, "\tdatetime_default", parseDate);
                }
                else {
                    String errorMsg = "DateTime Format not supported: " + aStandardString;
                    localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, errorMsg);
                }
                break;
            // Decimals and doubles share the default decimal pattern.
            case 'R':  // Decimal
            case 'E':  // Double
            	localizedString = lookForLocalizedNumber(aStandardString, aClassName, aPropertyName, aParentPage, "\tdecimal_default", aTableOption, aFieldName, aDepInfo, aPreserveReference);
                break;
            case 'A':  // Amount
                try
                {
                    // Amount text is parsed with localized rules; a parse failure falls back to
                    // the input or to its message lookup.
                    localizedString = PRNumberFormat.format(null, "\tcurrency_default", false, null,
                                                            -2,
                                                            PRNumberFormat.parseLocalizedAsBigDecimal(null, aStandardString));
                }
                catch (NumberFormatException e)
                {
                    String errorMsg = "NumberFormatException: " + aStandardString +
                        " is not a valid amount";
                    localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, errorMsg);
                }
                break;
            // Text and identifier values may be message expressions or table-backed values, so
            // they take the full message lookup.
            case 'I': // id
            case 'T':
            	localizedString = lookForLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, aReturnEmptyForLocalisedString);
                break;
            // Other types, such as true/false values, are returned as given unless they start with
            // the TrackSecurityChange prefix; no error is logged for them.
            default:
            	localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, null);
 		}
 		
        return localizedString;
    }

    /**
     * Special case for localized messages related to track security changes.
     * If the string starts with the track security change prefix it is looked up as a localized message,
     * otherwise the string is returned unchanged and the error message, if any, is logged.
     * @param aStandardString
     * @param aClassName
     * @param aPropertyName
     * @param aParentPage
     * @param aTableOption
     * @param aFieldName
     * @param aDepInfo
     * @param aPreserveReference
     * @param aErrorMessage
     * @return The string provided or the tool.dictionary entry for it.
     */
    private String lookForTrackSecurityChangesRelatedLocalizedMessage(String aStandardString, String aClassName, String aPropertyName, 
    		ClipboardPage aParentPage, String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference, String aErrorMessage) 
    {
    	String localizedString = aStandardString;
    	// The prefix test is case-sensitive, and blank strings are never looked up.
    	if (!StringUtils.isBlank(aStandardString) && aStandardString.startsWith("TrackSecurityChange")) 
    	{ 
    		localizedString = lookForLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference);
    	} 
    	else if(null != aErrorMessage)
    	{
    		oLog.error(aErrorMessage);
    	}
    	return localizedString;
    }
    
    private String lookForLocalizedMessage(String aStandardString, String aClassName, String aPropertyName, ClipboardPage aParentPage,
    		String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference) {
    	// Same lookup, passing false for aReturnEmptyForLocalisedString.
    	return lookForLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage,
        		aTableOption, aFieldName, aDepInfo, aPreserveReference, false);
    }
    
    /**
     * Resolves the display text for a text value in one of four ways. Text that starts with a tab
     * and "[" and contains "]" is already a message expression and is evaluated as it is. Text
     * that starts with a literal backslash, "t" and "[" is the escaped form and gets a real tab
     * first. With a table option, the table is searched, and the evaluator is used when the table
     * gives nothing new or gives a "{...}" reference. Without a table option, the value is
     * qualified by class and property and evaluated.
     */
    private String lookForLocalizedMessage(String aStandardString, String aClassName, String aPropertyName, ClipboardPage aParentPage,
    		String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference, boolean aReturnEmptyForLocalisedString) {
    	String localizedString;
    	// already in localExpression - need to get the full message with category look-up 
        if ((aStandardString.regionMatches( 0, "\t[", 0, 2 )) && (aStandardString.indexOf(']') > -1))
        {
        	localizedString = PREngineProvider.getSession().ctorMessageEvaluator(ThreadContainer.get()).getRuleMessage(aStandardString, aDepInfo, aReturnEmptyForLocalisedString);
        }
        // local expression but it has been escaped with the first special character
        else if ((aStandardString.regionMatches(0, "\\t[", 0, 3)) && (aStandardString.indexOf(']') > -1))
        {
        	// substring(2) drops the backslash and the "t", so "\t[Cls.Prop]Hi" typed as plain
        	// text becomes a tab followed by "[Cls.Prop]Hi".
        	aStandardString = StringUtils.concat(0, "\t", aStandardString.substring(2)); // create a message that can be turned into a local expression
        	localizedString = PREngineProvider.getSession().ctorMessageEvaluator(ThreadContainer.get()).getRuleMessage(aStandardString, aDepInfo, aReturnEmptyForLocalisedString);    	               
        }
        else if (aTableOption != null && aTableOption.length() > 0)   //not a local expression do old processing 
        {
        	localizedString = this.getLocalizedTextForTextType(aStandardString, aTableOption, aClassName, aPropertyName, aParentPage, aFieldName, aDepInfo);
            // Callers that ask to preserve references get the table's raw text, such as
            // "{pyLabel:label1}", without evaluation.
            if(aPreserveReference)
            {
            	return localizedString;
            }
            else if (aStandardString.trim().equalsIgnoreCase(localizedString.trim()) || (localizedString.indexOf('{') >= 0 && localizedString.indexOf('}') > 0) )
            {
                // localization table contains a reference or not traditional property value
                IMessageEvaluator msgEval = PREngineProvider.getSession().ctorMessageEvaluator(ThreadContainer.get());
                // The qualified form is a tab, then "[Class.Property]", then the value: class
                // "Work-X", property "Status" and value "Open" give a tab followed by
                // "[Work-X.Status]Open".
                localizedString = msgEval.getRuleMessage( StringUtils.concat( 0, "\t[", aClassName, "." , aPropertyName , 
                        "]" , aStandardString ), aDepInfo, aReturnEmptyForLocalisedString );                    
            }
        }
        else
        {
            IMessageEvaluator msgEval = PREngineProvider.getSession().ctorMessageEvaluator(ThreadContainer.get());
            // Without a table option, the property-qualified message is tried first.
            localizedString = msgEval.getRuleMessage( StringUtils.concat( 0, "\t[", aClassName, "." , aPropertyName , "]" , aStandardString ), aDepInfo, aReturnEmptyForLocalisedString );
            // if the property-qualified lookup returned the string unchanged, try to resolve the string itself once
            if  (aStandardString.trim().equalsIgnoreCase(localizedString.trim()))
            {
                String tempLocalizedString = msgEval.getRuleMessage(aStandardString, aDepInfo, aReturnEmptyForLocalisedString);
                // The bare result is used only when it is non-blank, differs from the input and is
                // not a substring of it; an evaluator that returns the text, or part of it, leaves
                // the qualified result in place.
                if (StringUtils.isNotBlank(tempLocalizedString) && !aStandardString.equals(tempLocalizedString) && !aStandardString.contains(tempLocalizedString))
                {
                    localizedString = tempLocalizedString;
                }

            }
        }
    	return localizedString;
    }
    
    /**
     * Formats a stored number with the default integer or decimal pattern. A leading "\t[...]"
     * category is cut off, because categories are not localized for numbers: a tab followed by
     * "[Cls.Qty]1234" becomes "1234" before parsing. aPropType must be one of the two pattern
     * names that getLocalizedText passes; any other value leaves the result null. Parse failures
     * log an error and fall back to the TrackSecurityChange lookup.
     */
    private String lookForLocalizedNumber(String aStandardString, String aClassName, String aPropertyName, ClipboardPage aParentPage, String aPropType, String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo, boolean aPreserveReference) {
    	String localizedString = null;

        // already in localExpression - need to get the full message with category look-up 
    	if ((aStandardString.regionMatches(0, "\t[", 0, 2)) && (aStandardString.indexOf(']') > -1))
        {
            // we do not support localizing message categories for numbers
            aStandardString = aStandardString.substring(aStandardString.indexOf(']')+1);
            // continue with normal processing..
        }
    	
        try {
            if ( aPropType == "\tinteger_default" ) {
                localizedString = PRNumberFormat.format(null,
                        "\tinteger_default", false, null, 
                        PRNumberFormat.parseLocalizedAsInteger( null, aStandardString ));                        
                
            }
            else if ( aPropType == "\tdecimal_default") {
                localizedString = PRNumberFormat.format(null,
                        "\tdecimal_default", false, null,
                        PRNumberFormat.parseLocalizedAsBigDecimal( null, aStandardString ));
            }
        }
        catch (NumberFormatException e) {
            String errorMsg = "NumberFormatException: " + aStandardString + " is not a valid Number";
            localizedString = lookForTrackSecurityChangesRelatedLocalizedMessage(aStandardString, aClassName, aPropertyName, aParentPage, aTableOption, aFieldName, aDepInfo, aPreserveReference, errorMsg);
        }
        return localizedString;
    }

    /**
     * Looks up the localized text of a standard value using the property's table option.
     * "LocalList" and an empty option return the value as it is. "PromptList" maps pyStandardValue
     * to pyLocalizedValue, "FieldValue" and "ClassKeyValue" go to getFieldOrClassKeyValue,
     * "DataPage" reads a localized column from a data page, and "RemoteList" opens the table
     * instance and returns the matching entry. Any other option, or no match, returns the input.
     */
    private String getLocalizedTextForTextType( String aString, String aTableOption, String aParentClassName, String aPropName, 
            ClipboardPage aParentPage, String aFieldName, RuleDependencyInformation aDepInfo )
    {
    	// The database is fetched before anything else although only the RemoteList branch uses
    	// it, so every call needs a thread on the current context.
    	EngineDatabase db = (EngineDatabase)ThreadContainer.get().getDatabase();
    	
        if ( aTableOption.length() <= 0 )
        {
            return aString;
        }
        
        if ( "LocalList".equals(aTableOption) )
        {
        	return aString;
        }
        else if ("PromptList".equals(aTableOption))
        {
            ClipboardProperty theTable = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition
                ( aParentClassName, aPropName).getProperty("pyPromptTableList");
            // The first exact match wins; an entry whose localized value is empty falls back to
            // the input.
            for ( Iterator it = theTable.iterator(); it.hasNext(); )
            {
                ClipboardPage promptPage = ((ClipboardProperty)it.next()).getPageValue();
                String entry = promptPage.getString("pyStandardValue");
                if (aString.equals(entry))
                {
                    String localizedValue = promptPage.getString("pyLocalizedValue");
                    return localizedValue.equals("") ? aString : localizedValue;
                }
            }
            return aString;
        }
        else if ( "FieldValue".equals(aTableOption) ||
                  "ClassKeyValue".equals(aTableOption) )
        {
            String tableClassName;
            // Field values always use the Rule-Obj-FieldValue table; class-key values use the
            // table class named in the property definition.
            if ( "FieldValue".equals(aTableOption) )
            {
                tableClassName = "Rule-Obj-FieldValue";
            }
            else
            {
                tableClassName = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition
                    ( aParentClassName, aPropName).getString("pyTableClass");
            }
            return getFieldOrClassKeyValue(tableClassName, aParentClassName, aFieldName, aString, aDepInfo);
        }
        else if ("DataPage".equals(aTableOption))
        {
        	ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition(  aParentClassName, aPropName);
        	String lookUpProperty = propDef.getString("pyTableProperty");
        	String refLocalizedValue = propDef.getString("pyRefLocalizedValue");
        	// A data page is consulted only when a localized column is configured and differs from
        	// the lookup column; otherwise there is nothing to translate.
        	if (!("".equals(refLocalizedValue)) && !lookUpProperty.equals(refLocalizedValue))
        	{
        		String dataPageName = propDef.getString("pyTableAggregate");
            	ClipboardPage dataPage = null;
            	if (!("".equals(dataPageName)))
            	{
            		// Parameters are resolved against aParentPage by loadDataPageWithParams; a
            		// data page that reports messages is ignored.
            		dataPage = loadDataPageWithParams(ThreadContainer.get().getPublicAPI(), dataPageName, propDef.getIfPresent("pyDOParamList"), aParentPage);
            	}
            	if (dataPage != null && !(dataPage.hasMessages()))
            	{
            		ClipboardProperty resultsProp = dataPage.getIfPresent("pxResults"); 
                	if (resultsProp != null)
                	{
                		for (Iterator<ClipboardProperty> resultsPropIter = resultsProp.iterator(); resultsPropIter.hasNext(); )
                    	{
                    		ClipboardPage resultPage = resultsPropIter.next().getPageValue();
                    		ClipboardProperty tableProperty = resultPage.getIfPresent(lookUpProperty);
                			if (tableProperty != null)
                    		{
                    			String tablePropValue = tableProperty.getStringValue();
                    			// The first result row whose lookup column matches, ignoring case,
                    			// supplies its localized column; rows that lack either column are
                    			// skipped.
                    			if (aString.equalsIgnoreCase(tablePropValue))
                    			{
                    				ClipboardProperty localizedProperty = resultPage.getIfPresent(refLocalizedValue);
                    				if (localizedProperty != null)
                                	{
                                		return localizedProperty.getStringValue();
                                	}
                    			}
                    		}	
                    	}
                	}
            	}
        	}
        	return aString;
        }
        else if ( "RemoteList".equals(aTableOption) )
        {
            // A working page is stamped with the table class and with each key value from
            // pyTableKeys, then replaced by the instance opened from the database.
            ClipboardPage lookup = ThreadContainer.get().getPage("");
            ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition(  aParentClassName, aPropName );
            String tableClassName = propDef.getString("pyTableClass");
            lookup.putString( "pxObjClass", tableClassName );

            ClipboardPage keySpec = null;
            ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
            int keyCount = tableClassKeys.size();
            // The key string starts with a quote and is never empty, so every key value gets a "/"
            // in front: key values A and B give a quote followed by "/A/B", and the messages add
            // the closing quote.
            String tableClassKeyString = "\"";
            for ( int idx = 1; idx <= keyCount; idx++ )
            {
                keySpec = tableClassKeys.getPageValue(idx);
                tableClassKeyString +=
                    ( tableClassKeyString.length() == 0 ? "" : "/" ) +
                    keySpec.getString("pyKeyValue");
                // Each key's caption serves as the property name on the lookup page.
                lookup.putString(keySpec.getString("pyKeyCaption"), keySpec.getString("pyKeyValue"));
            }

            boolean found = false;
            try
            {
                // The instance is opened with the dictionary's ruleset list and hash; a
                // DatabaseException counts as not found.
                lookup = db.open(lookup, ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRulesetList(), ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRuleSetListHash(), false);
                found = true;
            }
            catch ( DatabaseException e )
            {
                found = false;
            }
            // This path throws instead of reporting messages as validateAgainstTable does, so a
            // missing instance or table stops the localization.
            if ( !found )
            {
                throw new PRRuntimeException( "RemoteListValidationFailed-InstanceNotFound" + '\t' +
                                              tableClassName + '\t' + tableClassKeyString + '\"' );
            }

            String tableName = propDef.getString("pyTableAggregate");
            ClipboardProperty theTable = lookup.getProperty(tableName);
            ClipboardPage page = null;
            if ( theTable.isEmpty() )
            {
                throw new PRRuntimeException( "RemoteListValidationFailed-TablePropertyNotFound" + '\t' +
                                              tableClassName + '\t' + tableClassKeyString + '\t' + tableName );
            }
            Iterator it = theTable.iterator();

            String tableProperty = propDef.getString("pyTableProperty");

            // The match depends on the table property's mode. Page lists and groups return the
            // matching page's own spelling of the table column. String groups either stop, when
            // the group's page holds the column name, or return the value of the item whose name
            // matches. String lists return the matching value in the table's spelling. Other modes
            // return the input.
            switch (((ClipboardPropertyAPI)theTable).checkMode())
            {
                case 'L' :
                case 'G' :
                {
                    int pageCount = theTable.size();
                    for ( int i = 1; i <= pageCount; i++ )
                    {
                        page = theTable.getPageValue(i);
                        // The comparison ignores case and the table's spelling is returned, so
                        // "open" yields "Open" when that is what the table holds.
                        if ( page.getString(tableProperty).equalsIgnoreCase(aString) )
                        {
                            return page.getString(tableProperty);
                        }
                    }
                    return aString;
                }

                case 'g' :
                    if ( tableProperty != null && ! "".equals(tableProperty))
                    {
                        // When the column name is a key of the group's page, the search stops and
                        // the input is returned unchanged.
                        if ( theTable.getPageValue().containsKey(tableProperty) )
                        {
                            break;
                        }
                        // find a property whose name matches aString and return its value
                        while ( it.hasNext() )
                        {
                            ClipboardProperty groupItem = (ClipboardProperty) it.next();
                            if (aString.equalsIgnoreCase(groupItem.getName()))
                            {
                                // The item's value is returned, not its name, so a group can map a
                                // code to display text.
                                return groupItem.getStringValue();
                            }
                        }
                        return aString;
                    }
                    // no break intentionally!

                case 'l' :
                    // Reached for 'l' and for 'g' without a column name; items may be properties
                    // or plain strings.
                    Object item = null;
                    String value = null;
                    while ( it.hasNext() )
                    {
                        item = it.next();
                        if ( item instanceof ClipboardProperty )
                        {
                            value = ((ClipboardProperty)item).getStringValue();
                        }
                        else
                        {
                            value = (String)item;
                        }
                        if ( aString.equalsIgnoreCase(value) )
                        {
                            return value;
                        }
                    }
                    break;

                default:
                    break;
            }
            return aString;
        }
        return aString;
    }
    
    /**
     * Invalidates cached localizations after a change to an instance of aPage's class; in
     * multi-tenant mode the invalidation is scoped by the requestor's tenant ID hash.
     */
    public static void noteChange( ClipboardPage aPage, PRThread aThread )
    {
    	String tenantIDHash = null;
    	if(isMTEnv)
    	{
    			tenantIDHash = ((PegaRequestor)aThread.getRequestor()).getTenantIDHash();
    	}
        noteChange(aPage.getString("pxObjClass"), tenantIDHash );
    }
    
    /**
     * Same invalidation, given a class name.
     */
    public static void noteChange( String aClass, PRThread aThread )
    {
    	String tenantIDHash = null;
    	if(isMTEnv)
    	{
    			tenantIDHash = ((PegaRequestor)aThread.getRequestor()).getTenantIDHash();
    	}
        noteChange(aClass, tenantIDHash );
    }

    /**
     * Chooses how much of the cache to drop. Rule-Obj-FieldValue changes are ignored:
     * getFieldOrClassKeyValue serves that class from the conclusion cache, so this cache never
     * holds it. Changes to Rule-Obj-Property or Rule-Obj-Class drop every cached value, for the
     * tenant or, when the hash is "shared", for all tenants. Any other class drops only that
     * class's entries, within the tenant's part of the cache when multi-tenant.
     */
    private static void noteChange( String aClass, String aTenantIDHash )
    {
        if ( aClass.equals( "Rule-Obj-FieldValue" ) )
        {
            return;
        }
        
        if ( aClass.equals("Rule-Obj-Property") ||
             aClass.equals("Rule-Obj-Class") )
        {
        	if (isMTEnv)
        	{
        		removeAllCacheEntriesForTenant(aTenantIDHash);
        	}
        	else
        	{
        		removeEntriesOfClass(null);
        	}
        }
        else if ( isMTEnv)
        {
        	removeEntriesOfClassForTenant(aClass, aTenantIDHash);
        }
        else
        {
            removeEntriesOfClass(aClass);
        }
    }

    /**
     * Single-tenant invalidation under the write lock. With a class, nothing happens unless its
     * upper-cased entry is registered; otherwise the entry is removed and every key starting with
     * aClass is deleted from each ruleset map. With null, all entries and all cached values are
     * cleared, but the ruleset maps themselves stay.
     */
    private static void removeEntriesOfClass( String aClass )
    {
        gLocalizedTextCacheWriteLock.lock();
        try
        {
            if ( aClass != null )
            {
                String classEntry = getClassEntry(aClass);
                // No registered entry means nothing has been cached for the class since its last
                // invalidation, so the scan is skipped.
                if (!gLocalizedTextCacheClasses.contains(classEntry))
                {
                    return;
                }
                gLocalizedTextCacheClasses.remove(classEntry);
            }
            else
            {
                gLocalizedTextCacheClasses.clear();
            }
            Iterator<Map<String, Object>> iterApp = null;
            Map<String, Object> localizedTextMap = null;
            Iterator<String> iterLocalizedTextMapKey = null;
            for ( iterApp = gLocalizedTextCache.values().iterator(); iterApp.hasNext(); )
            {
                localizedTextMap = iterApp.next();
                if ( aClass != null )
                {
                    for ( iterLocalizedTextMapKey = localizedTextMap.keySet().iterator();
                          iterLocalizedTextMapKey.hasNext(); )
                    {
                        // Keys begin with the table class name as it was cached, and the test is a
                        // case-sensitive prefix match, so keys of any class whose name begins with
                        // aClass are removed as well.
                        if ( iterLocalizedTextMapKey.next().startsWith(aClass) )
                        {
                            iterLocalizedTextMapKey.remove();
                        }
                    }
                }
                else
                {
                    localizedTextMap.clear();
                }
            }
        }
        finally
        {
            gLocalizedTextCacheWriteLock.unlock();
        }
    }
    
    /**
     * Multi-tenant invalidation of one class under the write lock. For a specific tenant, only
     * "CLASS::tenant" is removed and only that tenant's ruleset maps are purged. For "shared",
     * every "CLASS::" entry is removed and all tenants are purged. If no entry was registered,
     * nothing is cached for the class and the method returns.
     */
    private static void removeEntriesOfClassForTenant( String aClass, String aTenantIDHash )
    {
        gLocalizedTextCacheWriteLock.lock();
        try
        {
        	boolean classEntryFound = false;
        	
        	if ( !("shared".equals(aTenantIDHash)))
            {
            	String tenantSpecificClassEntry = getClassEntryInMT(aTenantIDHash, aClass);
            	if (gLocalizedTextCacheClasses.contains(tenantSpecificClassEntry))
            	{
            		gLocalizedTextCacheClasses.remove(tenantSpecificClassEntry);
            		classEntryFound = true;
            	}
            }
        	else //delete info in all tenants means removing entries with class name as prefix.
        	{
        		// The "CLASS::" prefix matches the class for every tenant; for example,
        		// "DATA-LOC::" matches both "DATA-LOC::t1" and "DATA-LOC::t2".
        		String classPrefix = getClassWithSeperatorInMT(aClass);
        		Iterator<String> classesIter = gLocalizedTextCacheClasses.iterator();
        		while(classesIter.hasNext())
        		{
        			String classStr = classesIter.next();
        			if (classStr.startsWith(classPrefix))
        			{
        				classesIter.remove();
        				classEntryFound = true;
        			}
        		}
        	}
            
        	if(!classEntryFound)
        	{
        		return;
        	}

            Iterator iterApp = null;
            Iterator<String> iterLocalizedTextMapKey = null;
            Map<String, Object> tenantMap = null;
            Map<String, Object> localizedTextMap = null;
            
            if ( !("shared".equals(aTenantIDHash)))
            {
            	// A registered class entry implies that the put which registered it also created
            	// this tenant's map.
            	tenantMap = gLocalizedTextCache.get(aTenantIDHash);
            	for ( iterApp = tenantMap.values().iterator(); iterApp.hasNext(); )
                {
                    localizedTextMap = (Map)iterApp.next();
                    for ( iterLocalizedTextMapKey = localizedTextMap.keySet().iterator();
                          iterLocalizedTextMapKey.hasNext(); )
                    {
                        if ( iterLocalizedTextMapKey.next().startsWith(aClass) )
                        {
                            iterLocalizedTextMapKey.remove();
                        }
                    }
                }
            }
            else
            {
                Map<String, Object> appsMap = null;
                Iterator<Map<String, Object>> iterTenant = null;
                Iterator iterAppsMapValue = null;
            	
            	for ( iterTenant = gLocalizedTextCache.values().iterator(); iterTenant.hasNext(); )
            	{
            		appsMap = iterTenant.next();
            		for (iterAppsMapValue = appsMap.values().iterator(); iterAppsMapValue.hasNext();)
            		{
            			localizedTextMap = (Map)iterAppsMapValue.next();
            			for ( iterLocalizedTextMapKey = localizedTextMap.keySet().iterator();
            					iterLocalizedTextMapKey.hasNext(); )
            			{
            				if ( iterLocalizedTextMapKey.next().startsWith(aClass) )
            				{
            					iterLocalizedTextMapKey.remove();
            				}
            			}
            		}
            	}
            }
        }
        finally
        {
            gLocalizedTextCacheWriteLock.unlock();
        }
    }
    
    /**
     * Drops every cached value of one tenant, or of all tenants when the hash is "shared", under
     * the write lock. For one tenant, class entries ending in "::tenant" are removed and, if any
     * were found, that tenant's ruleset maps are emptied; otherwise nothing was cached and the
     * method returns. For "shared", every class entry and every inner map is cleared.
     */
    private static void removeAllCacheEntriesForTenant( String aTenantIDHash )
    {
    	String tenantPostfix = null;
    	
    	if ( !("shared".equals(aTenantIDHash)))
        {
    		// The suffix is built before the lock is taken; tenant "t1" gives "::t1".
    		tenantPostfix = getPostFixForClassEntryInMT(aTenantIDHash);
        }
    	
        gLocalizedTextCacheWriteLock.lock();
        try
        {

        	if (!("shared".equals(aTenantIDHash)))
            {
        		boolean classEntryFound = false;
        		Iterator<String> iter = gLocalizedTextCacheClasses.iterator();
        		while(iter.hasNext())
        		{
        			String classStr = iter.next();
        			if(classStr.endsWith(tenantPostfix))
        			{
        				iter.remove();
        				classEntryFound = true;
        			}
        		}
        		
        		iter = null;
        		
        		// Returning inside the try block still releases the lock in the finally block.
        		if(!classEntryFound)
        			return;
            }
            else
            {
            	gLocalizedTextCacheClasses.clear();
            }

            if (!("shared".equals(aTenantIDHash)))
            {
            	Iterator<Object> iterApp = null;
            	Map<String, Object> tenantMap = gLocalizedTextCache.get(aTenantIDHash);
            	// The tenant map may be missing, so it is checked before it is cleared.
            	if(tenantMap != null)
            	{
            		Map<String, Object> localizedTextMap = null;
            		for ( iterApp = tenantMap.values().iterator(); iterApp.hasNext(); )
            		{
            			localizedTextMap = (Map<String, Object>)iterApp.next();
            			localizedTextMap.clear();
            		}
            	}
            } 
            else //delete info in all tenants
            {
            	Iterator<Map<String, Object>> iterTenant = null; 
            	Iterator iterApp = null;
            	Map<String, Object> tenantMap = null; 
            	Map<String, Object> localizedTextMap = null;
            	
            	for ( iterTenant = gLocalizedTextCache.values().iterator(); iterTenant.hasNext(); )
            	{
            		tenantMap =  iterTenant.next();
            		for (iterApp = tenantMap.values().iterator(); iterApp.hasNext();)
            		{
            			localizedTextMap = (Map<String, Object>)iterApp.next();
            			localizedTextMap.clear();
            		}
            	}
            }
        }
        finally
        {
            gLocalizedTextCacheWriteLock.unlock();
        }
    }

    /**
     * Returns localized text for aString from a field value or class-key table, falling back to
     * aString. Rule-Obj-FieldValue is served by the conclusion cache. Other tables are read by
     * key: on a cache miss the instance is opened from the database, and its pyLocalizedValue, or
     * the not-found sentinel, is cached per ruleset list (and tenant).
     */
    private String getFieldOrClassKeyValue( String aTableClassName, String aParentClassName, String aFieldName,
                                            String aString, RuleDependencyInformation aDepInfo )
    {
        if ( aTableClassName.equals( "Rule-Obj-FieldValue" ) )
        {
            String localizedValue = null;
            // A bare "%" caption is returned unchanged without any lookup.
            if ( "pyCaption".equalsIgnoreCase(aFieldName) &&
                 "%".equals(aString) )
            {
                // a bare "%" caption is returned unchanged
                return "%";
            }

            if (aTableClassName != null && aTableClassName.length() > 0 &&
                aFieldName != null && aFieldName.length() > 0 &&
                aString != null && aString.length() > 0)
            {
                // The conclusion cache lookup needs a non-empty field name and value; otherwise,
                // or when it finds nothing, aString is returned.
                localizedValue =
                    PREngineProvider.getExec().getConclusionCache().getLocalizedValue( aParentClassName, aFieldName, aString, aDepInfo );
            }
            if (localizedValue == null || localizedValue.length() == 0)
            {
                localizedValue = aString;
            }
            return localizedValue;
        }
        else
        {
            PRThread theThread = ThreadContainer.get();
            ClassDefinition tableClass =
                theThread.getDatabase().getClassDef( aTableClassName );
            
            // custom table class
            String inheritanceKeyName = null;
            String inheritanceKeyValue = null;
            String fieldKeyName = null;
            String fieldKeyValue = null;
            String valueKeyName = null;
            String valueKeyValue = null;
            
            // Key properties are assigned by position. The first takes the parent class when the
            // table uses inheritance, the next takes the field name only if at least one more key
            // follows, and the last takes aString. With inheritance and keys [pyClass, pyField,
            // pyValue], keyCount becomes 2 and 2 < 3, so pyField takes the field name and pyValue
            // the string. With inheritance and two keys, keyCount 2 is not below 2, so the second
            // key takes the string. Too few keys throws.
            int definedTableKeys = tableClass.getKeyPropertyList().size();
            Iterator it = tableClass.getKeyPropertyList().iterator();
            int keyCount = 0;
	
            // ----- 1st key -->
            if ( tableClass.usesInheritance() )
            {
                inheritanceKeyName = (String)it.next();
                inheritanceKeyValue =
                    ( aParentClassName == null ) ? "" : aParentClassName;
                keyCount++;
            }
            // <--- 1st key
            
            // ----- 2nd key -->
            keyCount++;
            if ( keyCount < definedTableKeys )
            {
                if ( it.hasNext() )
                {
                    fieldKeyName = (String)it.next();
                    fieldKeyValue =  ( aFieldName == null ) ? "" : aFieldName;
                }
            }
            // <---
            
            // ----- 3rd key -->
            if ( it.hasNext() )
            {
                valueKeyName = (String)it.next();
                valueKeyValue = ( aString == null ) ? "" : aString;
            }
            else
            {
                throw new PRRuntimeException("table class for class keys edit has too few keys : " + aTableClassName);
            }
            // <---

            StringBuilder buff = StringBuilderFactory.acquire(128);
            // Cache key form, for example "Data-Loc|pyClass=Work-X|pyField=Status|pyValue=Open";
            // an unused slot leaves an empty segment between bars. LocalizationCacheInfoEntryImpl
            // parses this same layout.
            buff.append(aTableClassName).append('|');
            if ( inheritanceKeyName != null )
            {
                buff.append(inheritanceKeyName).append('=').append(inheritanceKeyValue);
            }

            buff.append('|');
            if ( fieldKeyName != null )
            {
                buff.append(fieldKeyName).append('=').append(fieldKeyValue);
            }

            buff.append('|');
            buff.append(valueKeyName).append('=').append(valueKeyValue);

            String cacheKey = StringBuilderFactory.exchangeForString( buff );

            // The encoded ruleset list splits the cache, so requestors with different ruleset
            // lists do not share results.
            String encodedRulesetList = theThread.getAuthorization().getEncodedRuleSetList();
            
            String tenantID = null;
            String localizedCacheValue = null;
            
            if ((isMTEnv))
            {
            	tenantID = ((PegaRequestor)theThread.getRequestor()).getTenantIDHash();
            	localizedCacheValue = getValueFromLocalizedTextCacheInMT(tenantID, encodedRulesetList, aTableClassName, cacheKey);
            }
            else
            {
                localizedCacheValue = getValueFromLocalizedTextCache(encodedRulesetList, aTableClassName, cacheKey);
            }
            if (localizedCacheValue == null)
            {
                // The same key properties as in the cache key, plus pxObjClass, identify the
                // instance to open.
                StringMap keys = HashStringMapFactory.acquire();
                keys.putString("pxObjClass", aTableClassName);
                if ( inheritanceKeyName != null )
                {
                    keys.putString( inheritanceKeyName, inheritanceKeyValue );
                }
                if ( fieldKeyName != null )
                {
                    keys.putString( fieldKeyName, fieldKeyValue );
                }
                keys.putString( valueKeyName, valueKeyValue );
                ClipboardPage results = null;
                try
                {
                	DictionaryImpl dict = (DictionaryImpl)theThread.getDictionary();
                    results = ((EngineDatabase)theThread.getDatabase()).open( keys,
                    		                                             dict.getRulesetList(),
                    		                                             dict.getRuleSetListHash(),
                    		                                             false );
                }
                catch ( DatabaseException e )
                {
                    // A database error is logged and treated as not found, which caches the
                    // sentinel for this key.
                    oLog.error("database exception during class key lookup: " + e.getMessage(), e);
                }
                // The key map goes back to the factory right after the open and is not used
                // afterwards.
                HashStringMapFactory.release(keys);
                if ( results != null )
                {
                    localizedCacheValue = results.getString( "pyLocalizedValue" );
                }
                
                // A found but empty localized value is cached as ""; a missing instance is cached
                // as the sentinel. Both read back as "".
                if (isMTEnv)
                {
                	if (localizedCacheValue != null)
                	{
                		putValueIntoLocalizedTextCacheInMT(tenantID, encodedRulesetList, aTableClassName, cacheKey, localizedCacheValue );
                	}
                	else
                	{
                		putValueIntoLocalizedTextCacheInMT(tenantID, encodedRulesetList, aTableClassName, cacheKey, oFieldValueNotFound );
                	}
                }
                else
                {
                    if (localizedCacheValue != null)
                    {
                        putValueIntoLocalizedTextCache(encodedRulesetList, aTableClassName, cacheKey, localizedCacheValue);
                    }
                    else
                    {
                        putValueIntoLocalizedTextCache(encodedRulesetList, aTableClassName, cacheKey, oFieldValueNotFound);
                    }
                }
            }
        
            // Empty results fall back to the key value, which is aString, or "" when aString was
            // null.
            if (localizedCacheValue == null || localizedCacheValue.length() == 0)
            {
                localizedCacheValue = valueKeyValue;
            }
            return localizedCacheValue;	        
        }
    }
    
    /**
     * Single-tenant read. It returns null, a miss, when the table class has no registered entry,
     * even if old values remain in the inner map. Otherwise it returns the cached string, "" for
     * the not-found sentinel, or null when the key is absent.
     */
    private String getValueFromLocalizedTextCache(String aApplicationRulesetHash, String aTableClassName,
            String aMapKey)
    {
    	String value = null;
    	Object valueObj = null;
    	// The class entry is upper-cased before locking, so lookups for "Data-Loc" and "DATA-LOC"
    	// share one entry.
    	String classEntry = getClassEntry(aTableClassName);
        gLocalizedTextCacheReadLock.lock();
        
        try
        {
        	if (!gLocalizedTextCacheClasses.contains(classEntry))
        	{
        		return null;
        	}
            Map<String, Object> localizedTextMap = gLocalizedTextCache.get(aApplicationRulesetHash);
            if (localizedTextMap != null)
            {
            	valueObj = localizedTextMap.get(aMapKey);
            }
        }
        finally
        {
            gLocalizedTextCacheReadLock.unlock();
        }
        // The type checks run after the lock is released and look only at the local reference.
        if (valueObj instanceof String)
        {
        	value = (String) valueObj;
        }
        else if (oFieldValueNotFound.equals(valueObj))
        {
        	value = "";	// no localized field value found, for example, because the application is not in the requestor's rulset list
        }
		
        return value;
    }

    /**
     * Single-tenant write under the write lock. The ruleset map is created on first use, the value
     * is stored, and the class entry is registered so that later reads of this class stop being
     * misses.
     */
    private void putValueIntoLocalizedTextCache(String aApplicationRulesetHash, String aTableClassName,
            String aMapKey, Object aLocalizedValue)
    {
        String classEntry = getClassEntry(aTableClassName);
        
    	gLocalizedTextCacheWriteLock.lock();
    	
        try 
        {
            Map<String, Object> localizedTextMap = gLocalizedTextCache.get(aApplicationRulesetHash);
            if (localizedTextMap == null)
            {
                localizedTextMap = new java.util.HashMap<String, Object>();

                gLocalizedTextCache.put(aApplicationRulesetHash, localizedTextMap);
            }
            localizedTextMap.put(aMapKey, aLocalizedValue);
            if (!gLocalizedTextCacheClasses.contains(classEntry))
            {
                gLocalizedTextCacheClasses.add(classEntry);
            }
        }
        finally
        {
            gLocalizedTextCacheWriteLock.unlock();
        }
    }

    /**
     * Gets the lists entry of the specified table class name
     * Upper case is used in order to create upper case entries of the 
     * class list. As some classes are used with different cases, but in the end
     * are the same by name, so it is more convenience to use a list with upper case
     * names during to optimize.  
     * @param aTableClassName 
     * @return The upper case string of the table class name
     */
    private static String getClassEntry(String aTableClassName)
    {
        // Upper-cased with the default locale, so differently cased spellings of one class name
        // share an entry.
        return aTableClassName.toUpperCase();
    }
    
    /**
     * Method that uses a cache to speed up retrieval of localized text in MT env.
     * The cache enables the possibility to add a cache per tenant (or PRThread object).
     * @param aTenantID the tenant.
     * @param aApplicationRulesetHash the application ruleset.
     * @param aTableClassName the name of the table class we would like to get the value from cache.
     * @param aMapKey the key of matching value.
     * @return the value of found matching key. In case nothing found or cached value for this table class is already deleted returns null!
     *         In case a field value was not found previously a text without content returned.
     */
    private  String getValueFromLocalizedTextCacheInMT(String aTenantID, String aApplicationRulesetHash, String aTableClassName,
            String aMapKey)
    {
    	// Multi-tenant read: same rules as the single-tenant read, with the tenant's map as an
    	// outer level and a class entry that carries the tenant suffix.
    	String value = null;
    	Object valueObj = null;
    	String tenantSpecificClassEntry = getClassEntryInMT(aTenantID, aTableClassName);
        gLocalizedTextCacheReadLock.lock();
        
        try
        {
        	if (!gLocalizedTextCacheClasses.contains(tenantSpecificClassEntry))
        	{
        		return null;
        	}
        	Map<String,Object> tenantMap = null; 
            Map<String, Object> localizedTextMap = null;
            tenantMap = gLocalizedTextCache.get(aTenantID);
            if(tenantMap != null)
            {
            	localizedTextMap = (Map<String, Object>)tenantMap.get(aApplicationRulesetHash);
            	if (localizedTextMap != null) 
            	{
            		valueObj = localizedTextMap.get(aMapKey);
            	}
            }
        }
        finally
        {
            gLocalizedTextCacheReadLock.unlock();
        }
        if (valueObj instanceof String)
        {
        	value = (String) valueObj;
        }
        else if (oFieldValueNotFound.equals(valueObj))
        {
        	value = "";	// no localized field value found, for example, because the application is not in the requestor's rulset list
        }
		
        return value;
    }
    

    /**
     * Method that uses a cache to speed up retrieval of localized text.
     * The cache enables the possibility to add a cache per tenant (or PRThread object).
     * @param aTenantID the tenant.
     * @param aApplicationRulesetHash the application ruleset.
     * @param aTableClassName the name of the table class.
     * @param aMapKey the table class key.
     * @param aLocalizedValue the value to add.
     *          
     */
    private  void putValueIntoLocalizedTextCacheInMT(String aTenantID, String aApplicationRulesetHash, String aTableClassName,
            String aMapKey, Object aLocalizedValue)
    {
    	// Multi-tenant write: creates the tenant map and the ruleset map on first use, stores the
    	// value, and registers "CLASS::tenant".
    	String tenantSpecificClassEntry = getClassEntryInMT(aTenantID, aTableClassName);
		    	
        gLocalizedTextCacheWriteLock.lock();
        
        try
        {
        	Map<String,Object> tenantMap = gLocalizedTextCache.get(aTenantID);
        	if(tenantMap == null)
        	{
                tenantMap = new java.util.HashMap<String,Object>();
                gLocalizedTextCache.put(aTenantID, tenantMap);
        	}
        	Map<String, Object> localizedTextMap = (Map)tenantMap.get(aApplicationRulesetHash);
            if (localizedTextMap == null)
            {
                localizedTextMap = new java.util.HashMap<String, Object>();

                tenantMap.put(aApplicationRulesetHash, localizedTextMap);
            }
            localizedTextMap.put(aMapKey, aLocalizedValue);
            if (!gLocalizedTextCacheClasses.contains(tenantSpecificClassEntry))
            {
            	gLocalizedTextCacheClasses.add(tenantSpecificClassEntry);
                
            }
        }
        finally
        {
            gLocalizedTextCacheWriteLock.unlock();
        }
    }

    private static String getClassEntryInMT(String aTenantID, String aTableClassName)
    {
    	// For example, "Data-Loc" and tenant "t1" give "DATA-LOC::t1".
    	return StringUtils.concat( 0, aTableClassName.toUpperCase(), TENANTID_SEPERATOR, aTenantID );
    }
    
    private static String getPostFixForClassEntryInMT(String aTenantIDHash)
    {
    	return StringUtils.concat(0, TENANTID_SEPERATOR, aTenantIDHash);
    }

    /**
     * Prefix that matches the class for all tenants, for example "DATA-LOC::".
     */
    private static String getClassWithSeperatorInMT(String aClass)
    {
    	return StringUtils.concat(0, aClass.toUpperCase(), TENANTID_SEPERATOR);
    }
    
    /**
     * Method to obtain the default language text for the corresponding Localized test for type
     * 1] If type is list, group, or reference, return the passed in value(getValue)
     * 2] If type is integer, decimal, date, datetime, return the value in 'en_US' locale
     * 3] If type is Id,Assoc,String, return the corresponding default language text(look-up)
     * 
     * @param aProperty
     * @param aValue
     * @return Default language for the corresponding localized message
     */
    @Override
    public String getStandardText(ClipboardProperty aProperty, String aValue) 
    {
        // Converts a displayed value back to its stored form for a scalar string property; other
        // modes return "". Numbers, amounts, dates and times are reformatted in en_US, and parse
        // failures are logged and return the input. Text and identifier values are translated back
        // through the table named by pyTableOption; other types return the input unchanged.
        EngineDatabase db = (EngineDatabase)ThreadContainer.get().getDatabase();
    	String strPropertyValue = ""; // use empty string as default so any null values don't get displayed!
        ClipboardProperty theTable = null;
        ClipboardPage lookup = null;
        String tableClassName = null;
        String tableClassKeyString = "";
        Iterator it = null;
        boolean found = false;
        int keyCount = 0;
        String target = aValue;
		
        ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition( aProperty );
        // Mode and type come from the property itself, unlike getLocalizedText, which uses the
        // definition.
        char propertyMode = aProperty.getMode();
        char propertyType = aProperty.getType();
       
        if ( propertyMode == 's' )
        {
            switch(propertyType)
            {
                case 'N':
                    // This is integer
                    try {
                    	// The input is parsed with the localized parser and reformatted with the
                    	// en_US integer pattern.
                    	strPropertyValue = PRNumberFormat.format("en_US", "\tinteger_default", false, null, 
                                PRNumberFormat.parseLocalizedAsInteger( null, target ));
                    	
                    }
                    catch (NumberFormatException e) {
                    	oLog.error("NumberFormatException: " + target + " is not a valid Integer");
                        strPropertyValue = target;
                    }
                    break;
                case 'R':
                case 'E':
                    // Decimal/Currency
                    try {
                        // Decimals are reformatted with the property's own decimal precision.
                        strPropertyValue = PRNumberFormat.format("en_US",
                                "\tdecimal_default", false, null,
                                aProperty.getDecimalPrecision(),
                                PRNumberFormat.parseLocalizedAsBigDecimal( null, target ));
                    }
                    catch (NumberFormatException e) {
                    	oLog.error("NumberFormatException: " + target + " is not a valid Decimal");
                        strPropertyValue = target;
                    }
                    break;
                case 'A':
                    // Amount
                    try
                    {
                        strPropertyValue = PRNumberFormat.format("en_US",
                                                                 "\tcurrency_default", false, null,
                                                                 -2,
                                                                 PRNumberFormat.parseLocalizedAsBigDecimal(null, target));
                    }
                    catch (NumberFormatException e)
                    {
                        strPropertyValue = target;
                        oLog.error("NumberFormatException: " + target + " is not a valid amount");
                    }
                    break;
                // Times are parsed from internal form and formatted in en_US and GMT; text that
                // does not parse is logged and returned.
                case 'C': // aStandardString string value hold in time "00:00:00" - "23:59:59" format.
                    java.util.Date parseDate = PRDateFormat.parseInternalDate(target);
                    if(parseDate != null) {
                        strPropertyValue = PRDateFormat.format("en_US", "GMT", "\ttime_default", parseDate); //FIXME: Hard-coded TZ value.
                    }
                    else
                    {
                    	oLog.error("Date Format not supported: " + target);
                    	strPropertyValue = target;
                    }
                    break;
                case 'D':
                	parseDate = PRDateFormat.parseInternalDate(target);
                    if(parseDate != null) {
                        strPropertyValue = PRDateFormat.format("en_US", "GMT", "\tdate_default", parseDate); //FIXME: Hard-coded TZ value.
                    }
                    else
                    {
                    	oLog.error("Date Format not supported: " + target);
                    	strPropertyValue = target;
                    }
                    break;
                case 'M':

                	parseDate = PRDateFormat.parseInternalDate(target);
                    if(parseDate != null){
                    	 strPropertyValue = PRDateFormat.format("en_US", null, "\tdatetime_default", parseDate);
                    }
                    else
                    {
                    	oLog.error("DateTime Format not supported: " + target);
                    	strPropertyValue = target;
                    }
                    break;
                case 'I': // id
                case 'T':

                    String tableEditOption = propDef.getString("pyTableOption");
                    // A table-typed property whose definition has no table option gets a copy of
                    // its info with the table edit turned off, and the input is returned
                    // unchanged.
                    if(tableEditOption.length() <= 0)
                    {
                        PropertyInfoImpl propChar;
                        propChar = (PropertyInfoImpl)((ClipboardPropertyAPI)aProperty).getPropertyInfo();
                        ((ClipboardPropertyAPI)aProperty).setPropertyInfo( propChar.changeTableEdit(false) );
                        if ( oLog.isDebugEnabled() ) {
                            oLog.debug
                                ( "property \"" + aProperty.getName() +
                                  "\" had a table type, but the property definition has no table edit option.  " +
                                  "resetting table edit attribute to false" );
                        }
                        strPropertyValue = target;
                    }
                    else
                    {
                        // Branches on the option's first letter, using the spellings in
                        // getLocalizedTextForTextType: "PromptList" 'P', "LocalList" 'L',
                        // "ClassKeyValue" 'C', "FieldValue" 'F', "DataPage" 'D', "RemoteList" 'R'.
                        switch (tableEditOption.charAt(0))
                        {
                            case 'P' :
                                // this is coming from a promptList
                                theTable = propDef.getProperty("pyPromptTableList");
                                it = theTable.iterator();
                                // The loop does not stop at a match, so when several prompts share
                                // a localized value the last one supplies the standard value; an
                                // empty standard value keeps the localized text.
                                while(it.hasNext())
                                {
                                    ClipboardPage promptPage = ((ClipboardProperty)it.next()).getPageValue();
                                    String entry = promptPage.getString("pyLocalizedValue");
                                    if(target.equals(entry))
                                    {
                                        strPropertyValue = promptPage.getString("pyStandardValue");
                                        // If Locale value is empty we want to return aString and not stardard value
                                        if(strPropertyValue.equals("")) 
                                        {
                                        	strPropertyValue = entry;                                       	
                                        }
                                    }      
                                }
                                if(strPropertyValue.equals("")) 
                                {
                                	strPropertyValue = target;                                       	
                                }
                                break;

                            // Local list values are not translated; the input is returned.
                            case 'L' :
                                // this is coming from a localList
                                if(strPropertyValue.equals("")) 
                                {
                                	strPropertyValue = target;                                       	
                                }
                                break;

                            case 'C' :
                            {
                                // this is coming from a class key table
                                PublicAPI tools =
                                    ThreadContainer.get().getPublicAPI();
                                tableClassName = propDef.getString("pyTableClass");
                                // Only a Rule-Obj-FieldValue table class is searched; other
                                // class-key tables return the input.
                                if ( tableClassName.equalsIgnoreCase("Rule-Obj-FieldValue") )
                                {
                                    // A list page searches field value instances whose field name
                                    // equals the property's name. The first whose pyLocalizedValue
                                    // equals the input exactly supplies pyFieldValue. A database
                                    // error returns the property's current value instead.
                                    ClipboardPage dbPage = tools.createPage( "Code-Pega-List", "" );
                                	try
                                    {
                            	        // list all Rule-Obj-FieldValue instances with this fieldname.
                                        dbPage.putString( "pyObjClass", "Rule-Obj-FieldValue" );
                                        dbPage.putString( "pyFieldName", aProperty.getName() );
                                        tools.getDatabase().list( dbPage, false );
                                        ClipboardProperty results = dbPage.getProperty( "pxResults" );
                                        if (results !=null)
                                        {
                                           for ( Iterator itr = results.iterator(); itr.hasNext(); )
                                           {
                                              ClipboardProperty prop = (ClipboardProperty)itr.next();
                                              ClipboardPage page = prop.getPageValue();
                                              String localizedValue = page.getString("pyLocalizedValue");
                                              if(localizedValue.equals(target)){
                                            	  strPropertyValue = page.getString("pyFieldValue");
                                            	  break;
                                              }
                                              
                                           }
                                        }
                                     }
                                    catch( DatabaseException ex )
                                    {
                                        oLog.error( "Database exception during listing Rule-Obj-FieldValue instances: " + ex.getMessage() );
                                        strPropertyValue = aProperty.getStringValue();
                                    }
                                }
                                if(strPropertyValue.equals("")) 
                                {
                                	strPropertyValue = target;                                       	
                                }
                                break;
                            }

                            case 'F' :
                            {
                                // this is coming from a field value table
                                PublicAPI publicAPI = ThreadContainer.get().getPublicAPI();
                                // Same field value search as in the class-key branch above.
                                ClipboardPage dbPage = publicAPI.createPage( "Code-Pega-List", "" );
                                try
                                {
                                    // list all Rule-Obj-FieldValue instances with this fieldname.
                                    dbPage.putString( "pyObjClass", "Rule-Obj-FieldValue" );
                                    dbPage.putString( "pyFieldName", aProperty.getName() );
                                    publicAPI.getDatabase().list( dbPage, false );
                                    ClipboardProperty results = dbPage.getProperty( "pxResults" );
                                    if (results !=null)
                                    {
                                       for ( Iterator itr = results.iterator(); itr.hasNext(); )
                                       {
                                          ClipboardProperty prop = (ClipboardProperty)itr.next();
                                          ClipboardPage page = prop.getPageValue();
                                          String localizedValue = page.getString("pyLocalizedValue");
                                          if(localizedValue.equals(target)){
                                        	  strPropertyValue = page.getString("pyFieldValue");
                                        	  break;
                                          }
                                       }
                                    }
                                }
                                catch( DatabaseException ex )
                                {
                                    oLog.error( "Database exception during listing Rule-Obj-FieldValue instances: " + ex.getMessage() );
                                    strPropertyValue = aProperty.getStringValue();
                                }
                                if(strPropertyValue.equals("")) 
                                {
                                	strPropertyValue = target;                                       	
                                }
                                break;
                            }

                             case 'D' :
                             {
                            	// Reverse data page lookup: the first row whose localized column
                            	// equals the input, ignoring case, returns its lookup column;
                            	// otherwise the input is returned. Both returns leave the method
                            	// directly.
                            	String lookUpProperty = propDef.getString("pyTableProperty");
                             	String refLocalizedValue = propDef.getString("pyRefLocalizedValue");
                             	if (!("".equals(refLocalizedValue)) && !lookUpProperty.equals(refLocalizedValue))
                             	{
                             		String dataPageName = propDef.getString("pyTableAggregate");
                                	ClipboardPage dataPage = null;
                                	if (!("".equals(dataPageName)))
                                	{
                                		dataPage = loadDataPageWithParams(ThreadContainer.get().getPublicAPI(), dataPageName, propDef.getIfPresent("pyDOParamList"), aProperty.getParentPage());
                                	}
                                	if (dataPage != null && !(dataPage.hasMessages()))
                                	{
                                		ClipboardProperty resultsProp = dataPage.getIfPresent("pxResults"); 
                                    	if (resultsProp != null)
                                    	{
                                    		for (Iterator<ClipboardProperty> resultsPropIter = resultsProp.iterator(); resultsPropIter.hasNext(); )
                                        	{
                                        		ClipboardPage resultPage = resultsPropIter.next().getPageValue();
                                        		ClipboardProperty localizedProperty = resultPage.getIfPresent(refLocalizedValue);
                                        		if (localizedProperty != null)
                                    			{
                                        			String localizedPropertyValue = localizedProperty.getStringValue();
                                        			if (target.equalsIgnoreCase(localizedPropertyValue))
                                        			{
                                        				ClipboardProperty tableProperty = resultPage.getIfPresent(lookUpProperty);
                                        				if (tableProperty != null)
                                                        {
                                                        	return tableProperty.getStringValue();
                                                        }
                                        			}
                                    			}
                                        		
                                        	}
                                    	}
                                	}
                             	}
                             	return target;
                             }
                            // Remote list reverse lookup. Unlike getLocalizedTextForTextType,
                            // failures add messages to the property instead of throwing, and they
                            // break out with the empty default, so "" is returned. A match in a
                            // page list or group is also written back to the property in the
                            // table's spelling.
                            case 'R' :
                            {
                                lookup = ThreadContainer.get().getPage("");
                                tableClassName = propDef.getString("pyTableClass");
                                lookup.putString( "pxObjClass", tableClassName );

                                ClipboardPage keySpec = null;
                                ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
                                keyCount = tableClassKeys.size();
                                tableClassKeyString = "\"";
                                for ( int idx = 1; idx <= keyCount; idx++ )
                                {
                                    keySpec = tableClassKeys.getPageValue(idx);
                                    tableClassKeyString +=
                                        ( tableClassKeyString.length() == 0 ? "" : "/" ) +
                                        keySpec.getString("pyKeyValue");
                                    lookup.putString(keySpec.getString("pyKeyCaption"), keySpec.getString("pyKeyValue"));
                                }

                                try
                                {
                                    lookup = db.open(lookup, ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRulesetList(), ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRuleSetListHash(), false);
                                    found = true;
                                }
                                catch ( DatabaseException e )
                                {
                                    found = false;
                                }
                                if ( ! found )
                                {
                                    aProperty.addMessage( "RemoteListValidationFailed-InstanceNotFound" + '\t' +
                                                          tableClassName + '\t' + tableClassKeyString + '\"' );
                                    break;
                                }

                                String tableName = propDef.getString("pyTableAggregate");
                                theTable = lookup.getProperty(tableName);
                                ClipboardPage page = null;
                                if ( theTable.isEmpty() )
                                {
                                    aProperty.addMessage( "RemoteListValidationFailed-TablePropertyNotFound" + '\t' +
                                                          tableClassName + '\t' + tableClassKeyString + '\t' + tableName );
                                    break;
                                }
                                it = theTable.iterator();

                                String tableProperty = propDef.getString("pyTableProperty");

	                            int pageCount;
                                switch (((ClipboardPropertyAPI)theTable).checkMode())
                                {
                                    case 'L' :
                                    case 'G' :
                                        pageCount = theTable.size();
                                        for ( int i = 1; i <= pageCount; i++ )
                                        {
                                            page = theTable.getPageValue(i);
                                            if ( page.getString(tableProperty).equalsIgnoreCase(target) )
                                            {
                                                ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( page.getString(tableProperty) );
                                                strPropertyValue = page.getString(tableProperty);
                                                break;
                                            }
                                        }
                                        if(strPropertyValue.equals("")) 
                                        {
                                        	strPropertyValue = target;                                       	
                                        }
                                        break;

                                    // For string groups: when the group's page holds the column
                                    // name, the mode switch is left with the empty default and ""
                                    // is returned. An exact item-name match ends the search and
                                    // returns the input, and a case-insensitive match returns the
                                    // item's name.
                                    case 'g' :
                                        if ( tableProperty != null && ! "".equals(tableProperty) )
                                        {
                                            if ( theTable.getPageValue().containsKey(tableProperty) )
                                            {
                                                break;
                                            }
                                            ClipboardProperty groupItem = null;
                                            while ( it.hasNext() )
                                            {
                                                groupItem = (ClipboardProperty) it.next();
                                                if ( target.equals(groupItem.getName()) )
                                                {
                                                    break;
                                                }
                                                if ( target.equalsIgnoreCase(groupItem.getName()) )
                                                {
                                                    strPropertyValue = groupItem.getName();
                                                    break;
                                                }
                                            }
                                            if(strPropertyValue.equals("")) 
                                            {
                                            	strPropertyValue = target;                                       	
                                            }
                                            break;
                                        }

                                        // fall through intentionally

                                    case 'l' :
                                    {
                                       // String lists, and string groups without a column name: an
                                       // exact match returns the input, a case-insensitive match
                                       // returns the table's spelling, and no match returns the
                                       // input.
                                       Object item = null;
                                       String value = null;
                                       while ( it.hasNext() )
                                       {
                                            item = it.next();
                                            if ( item instanceof ClipboardProperty )
                                            {
                                                value = ((ClipboardProperty)item).getStringValue();
                                            }
                                            else  // for list or 'y' property
                                            {
                                                value = (String)item;
                                            }
                                            if ( target.equals(value) )
                                            {
                                            	strPropertyValue = target;
                                                break;
                                            }
                                            if ( target.equalsIgnoreCase(value) )
                                            {
                                            	strPropertyValue = value;
                                                break;
                                            }
                                        }
                                        if(strPropertyValue.equals("")) 
                                        {
                                        	strPropertyValue = target;                                       	
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                break;

                default:
                    strPropertyValue = target;
                    break;
            }
        }
        // "" is returned for non-scalar properties and for remote-list failures.
        return strPropertyValue;
    }

    /**
     * Determine if the string is a reference to a property and the property is the target of some
     * declarations. This method is typically used to determine if a property should be called for any
     * declarative processing.
     * 
     * @param aReference
     *            - the reference to a property
     * @param aClassName - class name
     * 
     * @return true if the reference is the target of some declaration and false otherwise
     */
    @Override
    public boolean isPropertyADeclarativeTarget(String aReference, String aClassName)
    {
        // A non-null candidate set from the processing support means some declaration targets this
        // reference in aClassName.
        ProcessingSupport ps = PREngineProvider.getExec().getProcessingSupport();
        IPRThread thread = (IPRThread)ThreadContainer.get();
        return ps.getPropertyCandidates(thread, aClassName, aReference)!=null;
    }

    /**
     * Validate a property in the scope of a clipboard page property to a definition in the dictionary.
     * 
     * @param aProperty
     *            - a property in the context of a clipboard page
     * @param aForceExpand
     *            - true if the contents of the property is to be retrieved from a BLOB field
     * 
     * @return true if the property is valid or false otherwise
     */
	@Override
	public final boolean validate(ClipboardProperty aProperty, boolean aForceExpand)
	{
		// Validates a property that is not an element of a list or group.
		return validate(aProperty, aForceExpand, false);
	}
	
    /**
     * Validate a property in the scope of a clipboard page property to a definition in the dictionary.
     * 
     * @param aProperty
     *            - a property in the context of a clipboard page
     * @param aForceExpand
     *            - true if the contents of the property is to be retrieved from a BLOB field
     * @param aIsListOrGroupElement
     *            - true if the property is an element of a list or group
     * 
     * @return true if the property is valid or false otherwise
     */
    @Override
    public final boolean validate(ClipboardProperty aProperty, boolean aForceExpand, boolean aIsListOrGroupElement)
    {
        // aOption is a local constant equal to 2, so both mismatch branches below always try
        // reconcilePropertyToDefinition first.
        int aOption = 2;

        // Expanding first lets the checks below see the full stored content.
        if ( aForceExpand )
        {
            ((ClipboardPropertyAPI)aProperty).expandStream();
        }

        char propMode = ((ClipboardPropertyAPI)aProperty).checkMode();
        char defMode = getMode();
        // An element of a list or group is compared with the scalar form of the definition's mode.
        if (aIsListOrGroupElement)
        {
        	defMode = PropertyInfoImpl.convertAggregateModeToScalar(defMode);
        }
        char propType = ((ClipboardPropertyAPI)aProperty).checkType();
        char defType = getType();

        // A mode mismatch is first reconciled by giving the property new characteristics; only
        // when that fails is BadPropertyMode reported and false returned.
        if ( propMode != defMode )
        {
            if ( aOption == 2 &&
                 reconcilePropertyToDefinition( aProperty, propMode ) )
            {
                propMode = ((ClipboardPropertyAPI)aProperty).checkMode();
            }
            else
            {
                aProperty.addMessage( "BadPropertyMode" + '\t' + aProperty.getName()
                                      + '\t' + aProperty.getModeName() + '\t' + getModeName() );

                return false;
            }
        }

        // A property type of '?' matches any definition type. An integer property is accepted
        // against an amount or decimal definition, and a decimal property against an amount
        // definition. Other mismatches are reconciled or reported as BadPropertyType.
        if ( propType != '?' && propType != defType )
        {
            boolean thisMixOk = false;
            switch (propType)
            {
                case 'N':
                    thisMixOk = ( defType == 'A' || defType == 'R' );
                    break;

		case 'R':
		    thisMixOk = ( defType == 'A' );
		    break;
            }

            if ( ! thisMixOk )
            {
                if ( aOption == 2 &&
                     reconcilePropertyToDefinition( aProperty, propMode ) )
                {
                    propType = ((ClipboardPropertyAPI)aProperty).checkType();
                }
                else
                {
                    aProperty.addMessage( "BadPropertyType" + '\t' + aProperty.getName()
                                          + '\t' + aProperty.getTypeName() + '\t' + getTypeName() );
                    return false;
                }
            }
        }

        // The data checks use this definition, with messages attached to the property.
        return validateData( this, aProperty, null, null, null, null, aForceExpand, false );
    }

    /**
     * Validate a string value in the context of a *copy* of a property defnition.
     * 
     * @param aClassName
     *            - the class of the property definition
     * @param aPropertyName
     *            - the name of the property definition
     * @param aValue
     *            - the value to be checked against the property definition
     * 
     * @return null if the value is valid or an error message if it is invalid
     */
    @Override
    public final String validate(String aClassName, String aPropertyName, String aValue)
    {
        // Validates a bare value against this definition. Messages are collected in a local list
        // and joined into one string, and null means the value passed.
        List msgList = new ArrayList();

        boolean isValid = validateData(this, null, aClassName, aPropertyName, aValue, msgList, false, false);
        if (isValid)
        {
            return null;
        }
        else
        {
            return ClipboardUtilitiesImpl.messageListToString(msgList, true);
        }
    }

    /**
     * Checks a value against the table named by the property's table edit, for a property or a
     * bare value. Missing table-edit info, a localization flag of "true" or an empty option mean
     * no check. Prompt and local lists are compared exactly and then ignoring case, rewriting the
     * property to the list's spelling. Data pages, remote instances, field values and class-key
     * tables are looked up. Messages go to the property or to aRawMessageList, and the result says
     * whether a match was found.
     */
    boolean validateAgainstTable
    ( ClipboardProperty aProperty,
      String aClassName,
      String aPropertyName,
      String aValue,
      List aRawMessageList,
      ClipboardPage aPropertyDefinition )
    {
        EngineDatabase db = (EngineDatabase)ThreadContainer.get().getDatabase();
        ClassDefinition tableClass = null;
        ClipboardProperty theTable = null;
        ClipboardPage lookup = null;
        String tableClassName = null;
        String tableClassKeyString = "";
        String keyProp = null;
        Iterator it = null;
        boolean valid = false;
        boolean found = false;
        int keyCount = 0;

        boolean noProperty = ( aProperty == null );
        String target;
        String propName;
        String className;
        if ( noProperty )
        {
            target = aValue;
            propName = aPropertyName;
            className = aClassName;
        }
        else
        {
            target = aProperty.getStringValue();
            // The names come from the property's parent class and dictionary name, not from the
            // arguments.
            className = DictionaryImpl.getParentClassName( aProperty );
            propName = DictionaryImpl.getDictionaryName( aProperty );
        }

        String[] tableEditInfo = ((DictionaryImpl)DictionaryImpl.getDictionary()).getTableEditInfo( className, propName );
        if ( tableEditInfo == null )
        {
            return true;
        }

        // The table-edit info is an array from the dictionary. As used below, element 5 is the
        // localization flag, 1 the option, 2 and 3 the field name and field class, 4 the middle
        // key value, and 6 the class-key table class.
        String localization = tableEditInfo[5];
        // When the flag is "true" in any case, the value is accepted without a table lookup.
        if (localization.equalsIgnoreCase("true"))
        {
            return true;
        }

        String tableEditOption = tableEditInfo[1];
        if ( tableEditOption.length() <= 0 )
        {
            // This indicates that the property is attributed with table edit, but the property definition
            // has no table edit option set.  Allow this, but reset the table edit attribute on the property.
            if (! noProperty )
            {
                PropertyInfoImpl propChar;
                propChar = (PropertyInfoImpl)((ClipboardPropertyAPI)aProperty).getPropertyInfo();
                ((ClipboardPropertyAPI)aProperty).setPropertyInfo( propChar.changeTableEdit(false) );
                if (oLog.isDebugEnabled())
                {
                    oLog.debug
                        ( "property \"" + aProperty.getName() +
                          "\" had a table type, but the property definition has no table edit option.  " +
                          "resetting table edit attribute to false" );
                }
            }
            return true;
        }

        switch (tableEditOption.charAt(0))
        {
            case 'P' :
            {
                // this is coming from a promptList
                String[][] promptList = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPromptList( className, propName );
                // An exact match wins; a case-insensitive match rewrites the value to the list's
                // spelling, so "gold" becomes "Gold".
                int i = 0;
                while ( i < promptList.length )
                {
                    String entry = promptList[i][0];
                    if ( target.equals(entry) )
                    {
                        valid = true;
                        break;
                    }
                    if ( target.equalsIgnoreCase(entry) )
                    {
                        target = entry;
                        if ( ! noProperty )
                        {
                            ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( entry );
                        }
                        valid = true;
                        break;
                    }
                    i++;
                }

                if ( ! valid )
                {
                    // If localized text doesn't match then compare typed values for non-text property types.
                    // We'll look up the tool.dictionary entry again to figure out the proper type.
                    char iType = '?';
                    
                    // The type comes from the dictionary for a bare value or from the property,
                    // and '?' skips the typed comparison.
                    if ( noProperty )
                    {
                        ImmutablePropertyInfo iInfo =
                            ((DictionaryImpl)DictionaryImpl.getDictionary()).getImmutablePropertyInfo( className, propName );
                        if ( iInfo != null )
                        {
                            iType = iInfo.getType();
                        }
                    }
                    else
                    {
                        iType = aProperty.getType();
                    }

                    if ( iType != '?' )
                    {
                        // The target and the entries are converted with pegaToAny, so values that
                        // differ as text but convert to equal typed values match; text types are
                        // not compared a second time.
                        Object iTypedValue = PRStringFormat.pegaToAny( iType, target, null, iType );
                        boolean iIsText = iTypedValue instanceof String;

                        if ( ! iIsText )
                        {
                            for ( int i1 = 0; i1 < promptList.length; i1++ )
                            {
                                String entry = promptList[i1][0];
                                if ( PRStringFormat.pegaToAny( iType, entry, null, iType ).equals( iTypedValue ) )
                                {
                                    valid = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if ( ! valid )
                {
                    String message = "ValueNotInPromptList"
                        + '\t' + target
                        + '\t' + propName;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                break;
            }

            case 'D' :
            {
            	// A missing property definition accepts the value.
            	ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition( className, propName );
                if ( propDef == null )
                {
                    return true;
                }
            	String lookUpProperty = propDef.getString("pyTableProperty");
                String dataPageName = propDef.getString("pyTableAggregate");
            	ClipboardPage dataPage = null;
            	if (!("".equals(dataPageName)))
            	{
            		dataPage = loadDataPageWithParams(ThreadContainer.get().getPublicAPI(), dataPageName, propDef.getIfPresent("pyDOParamList"), aProperty == null ? null : aProperty.getParentPage());
            	}
            	String message = null;
                String errorMessage;
            	// Each failure picks a message key and a log text: page not loaded, page with
            	// errors, or no matching row. A match returns true at once, after rewriting the
            	// property to the row's spelling.
            	if (dataPage == null)
            	{
            		message = "pyDataPageValidationFailed-ListNotLoaded";
                    errorMessage = "Could not load " + dataPageName + " data page";
            	}
            	else
            	{
            		if (dataPage.hasMessages())
            		{
            			message = "pyDataPageValidationFailed-ListHasErrors";
                        errorMessage = "Data page " + dataPageName + " has errors";
            		}
            		else
            		{
            			ClipboardProperty resultsProp = dataPage.getIfPresent("pxResults"); 
                    	if (resultsProp != null)
                    	{
                    		for (Iterator<ClipboardProperty> resultsPropIter = resultsProp.iterator(); resultsPropIter.hasNext(); )
                        	{
                        		ClipboardPage resultPage = resultsPropIter.next().getPageValue();
                        		ClipboardProperty tableProperty = resultPage.getIfPresent(lookUpProperty);
                    			if (tableProperty != null)
                        		{
                        			String tablePropValue = tableProperty.getStringValue();
                        			if (target.equalsIgnoreCase(tablePropValue))
                        			{
                        				if (!noProperty)
                                        {
                        					((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( tablePropValue );
                                        }
                        				return true;
                        			}
                        		}
                        	}
                    	}
                        message = "pyDataPageValidationFailed-MatchNotFoundInList";
                        errorMessage = "Could not find a match in " + dataPageName + " data page";
            		}
            	}

            	if (!valid)
                {
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                // Reached only on failure, because a match returns above.
                oLog.error("Data page table type vaidation failed. " + errorMessage);
                break;
            }
            
            case 'L' :
            {
                // this is coming from a localList
                String[] localList = ((DictionaryImpl)DictionaryImpl.getDictionary()).getLocalList(className, propName);

                // Same exact-then-case-insensitive match as for the prompt list, without the typed
                // fallback.
                int i = 0;
                while ( i < localList.length )
                {
                    String entry = localList[i];
                    if ( target.equals(entry) )
                    {
                        valid = true;
                        break;
                    }
                    if ( target.equalsIgnoreCase(entry) )
                    {
                        target = entry;
                        if ( ! noProperty )
                        {
                            ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( entry );
                        }
                        valid = true;
                        break;
                    }
                    i++;
                }

                if ( ! valid )
                {
                    String message = "ValueNotInLocalList"
                        + '\t' + target + '\t' + propName;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                break;
            }

            case 'R' :
            {
                // this is coming from a remote table
                ClipboardPage propDef = ((DictionaryImpl)DictionaryImpl.getDictionary()).getPropertyDefinition( className, propName );
                // A missing definition accepts the value, as for data pages.
                if ( propDef == null )
                {
                    return true;
                }
                StringMap hsmKeys = HashStringMapFactory.acquire();
                tableClassName = propDef.getString("pyTableClass");
                hsmKeys.putString( "pxObjClass", tableClassName );

                ClipboardPage keySpec = null;
                ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
                keyCount = tableClassKeys.size();
                tableClassKeyString = "\"";
                for ( int idx = 1; idx <= keyCount; idx++ )
                {
                    keySpec = tableClassKeys.getPageValue(idx);
                    // The key string starts with a quote and is never empty, so each key value
                    // gets a "/" in front, as in getLocalizedTextForTextType.
                    tableClassKeyString = StringUtils.concat( 0, tableClassKeyString,
                                                              ( tableClassKeyString.length() == 0 ? "" : "/" ),
                                                              keySpec.getString("pyKeyValue") );
                    String sTableKeyPropName = keySpec.getString("pyKeyCaption");
                    // the key caption may be a property reference; strip the leading dot
                    if ( sTableKeyPropName.length() > 0 && sTableKeyPropName.charAt(0) == '.' )
                    {
                        sTableKeyPropName = sTableKeyPropName.substring(1);
                    }
                    hsmKeys.putString( sTableKeyPropName,
                                       keySpec.getString("pyKeyValue") );
                }

                try
                {
                    // A null result or a DatabaseException counts as not found; the key map is
                    // released to the factory in either case.
                    lookup = db.open(hsmKeys, ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRulesetList(), ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRuleSetListHash(), false);
                    if (lookup != null) {
                        found = true;
                    }
                } catch ( DatabaseException e ) {
                    found = false;
                }
                HashStringMapFactory.release(hsmKeys);

                String message;
                if ( ! found )
                {
                    valid = false;
                    message = "RemoteListValidationFailed-InstanceNotFound"
                        + '\t' + tableClassName + '\t' + tableClassKeyString + '\"';
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                    break;
                }

                String tableName = propDef.getString("pyTableAggregate");
                theTable = lookup.getProperty(tableName);
                ClipboardPage page = null;
                if ( theTable.isEmpty() )
                {
                    valid = false;
                    message = "RemoteListValidationFailed-TablePropertyNotFound" +
                              '\t' + tableClassName + '\t' + tableClassKeyString + '\t' + tableName;
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                    break;
                }
                it = theTable.iterator();

                String tableProperty = propDef.getString("pyTableProperty");

                int pageCount;
                // Branches on the mode of the table property, as in getLocalizedTextForTextType,
                // but each failure adds a message naming the table class, the keys, the table
                // property and the value.
                switch (((ClipboardPropertyAPI)theTable).checkMode())
                {
                    case 'L' :
                    case 'G' :
                        pageCount = theTable.size();
                        for ( int i1 = 1; i1 <= pageCount; i1++ )
                        {
                            page = theTable.getPageValue(i1);
                            // Page list or group rows match on the column, ignoring case, and the
                            // property is rewritten to the row's spelling.
                            if ( page.getString(tableProperty).equalsIgnoreCase(target) )
                            {
                                if ( ! noProperty )
                                {
                                    ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( page.getString(tableProperty) );
                                }
                                valid = true;
                                break;
                            }
                        }

                        if ( ! valid )
                        {
                            message = "RemoteListValidationFailed-NoMatchInPage" +
                                ( ((ClipboardPropertyAPI)theTable).checkMode() == 'L' ? "List" : "Group" )
                                + '\t' + tableClassName + '\t' + tableClassKeyString
                                + '\t' + tableName + '\t' + target;
                            if ( noProperty )
                            {
                                aRawMessageList.add( message );
                            }
                            else
                            {
                                aProperty.addMessage( message );
                            }
                        }
                        break;

                    case 'g' :
                        if ( tableProperty != null && ! "".equals(tableProperty) )
                        {
                            // A string group whose page holds the column name is accepted without
                            // comparing items.
                            if ( theTable.getPageValue().containsKey(tableProperty) )
                            {
                                valid = true;
                                break;
                            }
                            ClipboardProperty groupItem = null;
                            while ( it.hasNext() )
                            {
                                groupItem = (ClipboardProperty) it.next();
                                if ( target.equals(groupItem.getName()) )
                                {
                                    valid = true;
                                    break;
                                }
                                if ( target.equalsIgnoreCase(groupItem.getName()) )
                                {
                                    if ( ! noProperty )
                                    {
                                        ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( groupItem.getName() );
                                    }
                                    valid = true;
                                    break;
                                }
                            }

                            if ( ! valid )
                            {
                                message = "RemoteListValidationFailed-NoMatchOnStringGroupName" +
                                    '\t' + tableClassName + '\t' + tableClassKeyString + '\t' + tableName +
                                    '\t' + target;
                                if ( noProperty )
                                {
                                    aRawMessageList.add( message );
                                }
                                else
                                {
                                    aProperty.addMessage( message );
                                }
                            }
                            break;
                        }

                        // fall through intentionally

                    case 'l' :
                    // 'y' tables are walked like string lists; items may be properties or plain
                    // strings.
                    case 'y' :
                    {
                        Object item = null;
                        String value = null;
                        while ( it.hasNext() )
                        {
                            item = it.next();
                            if ( item instanceof ClipboardProperty )
                            {
                                value = ((ClipboardProperty)item).getStringValue();
                            }
                            else  // for list or 'y' property
                            {
                                value = (String)item;
                            }
                            if ( target.equals(value) )
                            {
                                valid = true;
                                break;
                            }
                            if ( target.equalsIgnoreCase(value) )
                            {
                                if ( ! noProperty )
                                {
                                    ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( value );
                                }
                                valid = true;
                                break;
                            }
                        }

                        if ( ! valid )
                        {
                            // isList chooses "List" or "Group" in the message key, for example
                            // RemoteListValidationFailed-NoMatchWithinStringList.
                            message = "RemoteListValidationFailed-NoMatchWithinString" +
                                ( theTable.isList() ? "List" : "Group" )
                                + '\t' + tableClassName + '\t' + tableClassKeyString
                                + '\t' + tableName + '\t' + target;
                            if ( noProperty )
                            {
                                aRawMessageList.add( message );
                            }
                            else
                            {
                                aProperty.addMessage( message );
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }
                break;
            }

            case 'F' :
            {
                // The field class defaults to the property's class, and the field name to
                // aPropertyName, when the table-edit info leaves them empty.
                String fieldClass = tableEditInfo[3];
                if ( fieldClass.length() == 0 )
                {
                    fieldClass = className;
                }
                String fieldName = tableEditInfo[2];
                if ( fieldName.length() == 0 )
                {
                    fieldName = aPropertyName;
                }

                // The conclusion cache returns the stored field value, which replaces the
                // property's value so that its spelling matches; null means there is no such field
                // value.
                String foundFieldValue = PREngineProvider.getExec().getConclusionCache().getFieldValue( fieldClass, fieldName, target );
                if ( foundFieldValue != null )
                {
                    if ( ! noProperty )
                    {
                        ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages( foundFieldValue );
                    }
                    valid = true;
                    break;
                }
                
                if ( ! valid )
                {
                    // The message names the class, field and value joined by slashes, for example
                    // "Work-X/Status/Open".
                    String message = "ClassKeyValidationFailed-InstanceNotFound" + '\t' + "Field Value"
                        + '\t' + StringUtils.concat( 0, fieldClass, "/", fieldName, "/", target );
                    if ( noProperty )
                    {
                        aRawMessageList.add( message );
                    }
                    else
                    {
                        aProperty.addMessage( message );
                    }
                }
                break;
            }

            case 'C' :
            {
                // this is coming from a class key table
                tableClass = null;
                StringMap hsmKeys1 = HashStringMapFactory.acquire();
                // The class-key table class comes from the table-edit info. Its key properties are
                // filled by position, as in getFieldOrClassKeyValue: the property's class for an
                // inheritance key, the configured middle value when more keys follow, and the
                // value last.
                tableClassName = tableEditInfo[6];
                tableClass = ThreadContainer.get().getDatabase().getClassDef( tableClassName );
                hsmKeys1.putString( "pxObjClass", tableClassName );

                int definedTableKeys = tableClass.getKeyPropertyList().size();
                it =  tableClass.getKeyPropertyList().iterator();
                if ( tableClass.usesInheritance() )
                {
                    String keyValue;

                    keyProp = (String)it.next();
                    keyValue = className;
                    hsmKeys1.putString( keyProp, keyValue );
                    // The key string collects the same values; for example "Work-X/" + "Status/" +
                    // "Open" gives "Work-X/Status/Open".
                    tableClassKeyString = StringUtils.concat( 0, keyValue, "/" );
                    keyCount++;
                }

                keyCount++;
                if ( keyCount < definedTableKeys )
                {
                    if ( it.hasNext() )
                    {
                        String keyValue;
                        keyProp = (String)it.next();
                        keyValue = tableEditInfo[4];
                        hsmKeys1.putString( keyProp, keyValue );
                        tableClassKeyString = StringUtils.concat( 0, tableClassKeyString, keyValue, "/" );
                    }
                }

                if ( it.hasNext() )
                {
                    keyProp = (String)it.next();
                    hsmKeys1.putString( keyProp, target );
                    tableClassKeyString = StringUtils.concat( 0, tableClassKeyString, target );
                }
                else
                {
                    // A table with no key left for the value throws an exception instead of
                    // returning a result.
                    throw new PRRuntimeException("table class for class keys edit has too few keys.  property: " + propName );
                }

                try
                {
                    // Opened with the dictionary's ruleset list; a null result, or a
                    // DatabaseException (which is logged), counts as not found.
                    lookup = db.open(hsmKeys1, ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRulesetList(), ((DictionaryImpl)ThreadContainer.get().getDictionary()).getRuleSetListHash(), false);
                    if (lookup != null) {
                        found = true;
                    }
                } catch ( DatabaseException e ) {
                    oLog.error("database exception during class key lookup: " + e.getMessage() );
                    oLog.error(e);
                    found = false;
                }

                // On a match the property takes the instance's own value of the last key, so its
                // spelling follows the stored instance.
                if ( found )
                {
                    if ( ! noProperty )
                    {
                        ((ClipboardPropertyAPI)aProperty).setValueWithoutClearingMessages
                            ( lookup.getString(keyProp) );
                    }
                    valid = true;
                    break;
                }
                else
                {
                    if ( ! valid )
                    {
                        // The message uses the class's pyLabel when there is one, otherwise its
                        // name, followed by the key string.
                        StringMap classDef = ((EngineClassDefinition.I)tableClass).getDefinition();
                        String label = ( classDef == null ? tableClassName :
                                         (String)classDef.get( "pyLabel" ) );
                        String message = StringUtils.concat( 0, "ClassKeyValidationFailed-InstanceNotFound\t",
                                                      label == null ? tableClassName: label, "\t", tableClassKeyString );
                        if ( noProperty )
                        {
                            aRawMessageList.add( message );
                        }
                        else
                        {
                            aProperty.addMessage( message );
                        }
                    }
                }
                break;
            }

            default:
                break;
        }

        return valid;
    }

    private boolean reconcilePropertyToDefinition
    ( ClipboardProperty aProperty, char aMode )
    {
        boolean valid = true;
        int start, end;
        String attr = ((ClipboardPropertyAPI)aProperty).getAttribute();
        if ( attr != null && attr.length() > 0 )
        {
            ((ClipboardPropertyAPI)aProperty).parseAttribute(attr);
            // The code is the text between "@Z:" and the next colon.
            start = attr.indexOf( "@Z:" );
            if ( start > -1 )
            {
                start += 3;
                StringBuilder code = StringBuilderFactory.acquire( attr.length() - start );
                code.append(attr.substring(start, attr.length()));
                end = code.indexOf( ":" );
                if ( end > 0 )
                {
                    if ( code.substring( 0, end ).equals(getEntryCode()) )
                    {
                        StringBuilderFactory.release(code);
                        return valid;
                    }
                    // An untyped scalar string property adopts this entry code through its
                    // attribute, without new characteristics being set.
                    if ( aProperty.getType() == '?' )
                    {
                        if ( ((ClipboardPropertyAPI)aProperty).checkMode() == 's' )
                        {
                            StringBuilderFactory.release(code);
                            ((ClipboardPropertyAPI)aProperty).parseAttribute(StringUtils.concat( 0, "@Z:", getEntryCode(), ":" ));
                            return valid;
                        }
                    }
                }
                StringBuilderFactory.release(code);
            }
        }

        // if we got here, then we need to fix the property.
        ClipboardPage parentPage = null;
        ClipboardProperty parentProperty = null;
        // A page inside a group property is treated like a group element: its characteristics come
        // from the group property rather than from the page.
        ClipboardObject parent = ((ClipboardObject)aProperty).getParent();
        if ( parent instanceof ClipboardPage )
        {
            ClipboardObject grandParent = parent.getParent();
            if (  grandParent instanceof ClipboardProperty &&
                  ((ClipboardProperty)grandParent).isGroup() )
            {
                parentProperty = ((ClipboardPropertyAPI)grandParent);
            }
            else
            {
                parentPage = (ClipboardPage)parent;
            }
            parent = null;
        }
        else if ( parent instanceof ClipboardProperty )
        {
            parentProperty = (ClipboardPropertyAPI)parent;
            parent = null;
        }
        else if ( parent instanceof PageDirectory )
        {
            // leave that as a null
            parent = null;
        }

        PropertyInfoImpl chars = null;
        if ( parentPage != null )
        {
            // A property directly on a page starts from a new instance built from a fixed entry
            // code.
            chars = new PropertyInfoImpl( "S?N" );
        }
        else if ( parentProperty != null )
        {
            chars = (PropertyInfoImpl)((ClipboardPropertyAPI)parentProperty).getPropertyInfo();
        }
        else
        {
            // A property with neither a page nor a property as parent, for example one under a
            // page directory, cannot be reconciled and raises a runtime error.
            throw new PRRuntimeError( "Quote from Sam: \"This is BAD!\"" );
        }

        switch (chars.getMode())
        {
            case 'S':
                // With a parent page, pxObjClass decides: "" is classless, more than one character
                // is a named class, and a one-character class is neither. Otherwise the parent
                // info's detail decides: empty means neither, anything else a named class.
                boolean isClassless = false, isNamedClass = true;
                if ( parentPage != null )
                {
                    String myClass = parentPage.getString( "pxObjClass" );
                    isClassless = ( myClass.length() == 0 ? true : false );
                    isNamedClass = ( myClass.length() > 1 ? true : false );
                }
                else
                {
                    String myClass = chars.getDetail();
                    if ( myClass == null || myClass.length() == 0 )
                    {
                        isClassless = false;
                        isNamedClass = false;
                    }
                    else
                    {
                        isClassless = false;
                        isNamedClass = true;
                    }
                }
                // Classless pages take this definition as a scalar with a blank type, named
                // classes take this definition unchanged, and the rest get a blank mode and
                // unknown type.
                if ( isClassless )
                {
                    // The type change applies to the result of the mode change, so both are kept.
                    chars = this.changeMode( 's' );
                    chars = chars.changeType( ' ' );
                }
                else if ( isNamedClass )
                {
                    chars = this;
                }
                else
                {
                    chars = this.changeMode(' ');
                    chars = chars.changeType('?');
                }
                break;

            // A page list or group parent gives its elements page mode.
            case 'G':
            case 'L':
                chars = chars.changeMode( 'S' );
                break;

            // A string list or group parent gives its elements scalar string mode.
            case 'g':
            case 'l':
                chars = chars.changeMode( 's' );
                break;

            default:
                break;
        }
        // A property that holds a value cannot change mode here, so reconciliation fails; an empty
        // property simply takes the new characteristics.
        if ( chars.getMode() != ((ClipboardPropertyAPI)aProperty).checkMode() &&
             ! aProperty.isEmpty() )
        {
            return false;
        }
        ((ClipboardPropertyAPI)aProperty).setPropertyInfo( chars );
        return valid;
    }

    /**
     * Read-only view of one localized-text cache entry, produced by getLocalizationCacheDump. The
     * constructor splits the cache key built in getFieldOrClassKeyValue into table class,
     * inheritance class, field name and value.
     */
    public static class LocalizationCacheInfoEntryImpl
        implements PropertyInfoAPI.LocalizationCacheInfoEntry
    {
        private final String rulesetHash;
        private final String fullKey;
        private final String tableClass;
        private final String inheritanceClass;
        private final String fieldName;
        private final String theString;
        private final String localString;

        /**
         * Parses a cache key of the form "tableClass|inheritanceKey=value|fieldKey=value|valueKey=value".
         * @param aRulesetHash
         * @param aKey
         * @param aLocalString
         */
        public LocalizationCacheInfoEntryImpl( String aRulesetHash, String aKey, Object aLocalString )
        {
            rulesetHash = aRulesetHash;
            // The not-found sentinel is shown as "".
            localString = aLocalString != oFieldValueNotFound ? (String)aLocalString : "";

            fullKey = aKey;
             
            // For example, "Data-Loc|pyClass=Work-X|pyField=Status|pyValue=Open" gives table class
            // "Data-Loc", inheritance class "Work-X", field name "Status" and string "Open". In
            // "Data-Loc||pyField=Status|pyValue=Open" the first "=" lies past the second bar, so
            // the inheritance class is "".
            int firstBarPos = aKey.indexOf('|');
            tableClass = aKey.substring(0, firstBarPos);
            int secondBarPos = aKey.indexOf('|', firstBarPos+1);
            int equalsSignPos = aKey.indexOf('=', firstBarPos+1);
            // A value is taken only when its "=" lies before the next bar; otherwise the segment
            // had no key, and the field is "".
            inheritanceClass = equalsSignPos != -1 && equalsSignPos < secondBarPos ? aKey.substring(equalsSignPos + 1, secondBarPos) : "";

            int thirdBarPos = aKey.indexOf('|', secondBarPos+1);
            equalsSignPos = aKey.indexOf('=', secondBarPos+1);
            fieldName = equalsSignPos != -1 && equalsSignPos < thirdBarPos ? aKey.substring(equalsSignPos + 1, thirdBarPos) : "";

            equalsSignPos = aKey.indexOf('=', thirdBarPos+1);
            // Everything after the first "=" of the last segment is the string.
            theString = equalsSignPos != -1 ? aKey.substring(equalsSignPos + 1) : "";
        }

        @Override
        public String getRulesetHash()
        {
            return rulesetHash;
        }

        @Override
        public String getFullKey()
        {
            return fullKey;
        }

        @Override
        public String getTableClass()
        {
            return tableClass;
        }

        @Override
        public String getInheritanceClass()
        {
            return inheritanceClass;
        }

        @Override
        public String getFieldName()
        {
            return fieldName;
        }

        @Override
        public String getTheString()
        {
            return theString;
        }

        @Override
        public String getLocalString()
        {
            return localString;
        }
    }

    /**
     * Copies the cache for diagnostics into a new list. Each outer entry's key is taken as a
     * ruleset hash, and each inner entry becomes one LocalizationCacheInfoEntryImpl. The outer map
     * and each inner map are synchronized on while they are copied.
     */
    public static Collection getLocalizationCacheDump()
    {
        Collection cacheDump = new java.util.ArrayList();
        synchronized (gLocalizedTextCache) {
            for (Iterator i = gLocalizedTextCache.entrySet().iterator(); i.hasNext();) {
                Map.Entry mapEntry = (Map.Entry)i.next();

                String rulesetHash = (String)mapEntry.getKey();
                Map localizedTextMap = (Map)mapEntry.getValue();
                synchronized (localizedTextMap) {
                    for (Iterator j = localizedTextMap.entrySet().iterator(); j.hasNext();) {
                        Map.Entry oneLocalization = (Map.Entry)j.next();
                        String key = (String)oneLocalization.getKey();
                        Object localizedString = oneLocalization.getValue();

                        LocalizationCacheInfoEntryImpl infoEntry =
                            new LocalizationCacheInfoEntryImpl(rulesetHash, key, localizedString);
                        cacheDump.add(infoEntry);
                    }
                }
            }
        }
        return cacheDump;
    }

    /**
     * Normalizes a value about to be stored in a scalar string property. Decimals are rounded or
     * padded to the precision from getDecimalPrecision, so "3.14159" at precision 2 becomes
     * "3.14", and values that fail to parse are left unchanged. Non-empty values of encrypted text
     * types are encrypted. Other values pass through unchanged.
     */
    @Override
    public Object adjustValue(Object aOriginalValue, ClipboardPage aParentPage, String aPropName, HashStringMap aRuntimeQualifierMap)
    {
        Object adjustedValue = aOriginalValue;
        if (isModeString())
        {
            if (hasTypeDecimal())
            {
                // The precision may come from a currency qualifier or from runtime qualifiers; -1
                // means none, and the value is left as it is.
                int dp = getDecimalPrecision(aParentPage.getClassName(), aPropName, aParentPage, aRuntimeQualifierMap);
                if (dp > -1)
                {
                    try
                    {
                        // aOriginalValue must be a String here; any exception, including a failed
                        // cast or parse, leaves the original value.
                        BigDecimal bdValue = new BigDecimal((String)aOriginalValue);
                        adjustedValue = bdValue.format(-1, dp);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else if (hasTypeTextEncrypted())
            {
                String temp = (String)aOriginalValue;
                if (temp.length() > 0)
                {
                    adjustedValue = PREngineProvider.getExec().getCrypto().encryptPropertyValue(temp);
                }
            }
        }
        return adjustedValue;
    }

    @Override
    public int getDecimalPrecision( String aClassName, String aPropertyName, ClipboardPage aParentPage )
    {
        return getDecimalPrecision( aClassName, aPropertyName, aParentPage, null );
    }

    /**
     * Chooses the decimal precision. Without a thread it is the definition's own. With a
     * pyCurrency qualifier, the default fraction digits come from the currency named on the parent
     * page, else the requestor's pyBaseCurrency, else the default locale's currency, with 2 when
     * none is found; "JPY" gives 0. Otherwise runtime qualifiers decide, pyCurrency before
     * pyDecimalPrecision, giving -1 when neither key is present. Without a runtime map, the
     * definition's own precision applies.
     */
    private int getDecimalPrecision( String aClassName, String aPropertyName, ClipboardPage aParentPage, StringMap aRuntimeQualifierMap )
    {
        PRThread theThread = ThreadContainer.get();
        int decimalPrecision = -1;

        if ( theThread == null )
        {
            return this.getDecimalPrecision();
        }

        if (((DictionaryImpl)theThread.getDictionary()).hasQualifier(aClassName, aPropertyName, "pyCurrency"))
        {
            ClipboardPage propDef = ((DictionaryImpl)theThread.getDictionary()).getPropertyDefinition(aClassName, aPropertyName );

            String strCurrencyQualifier = "";

            if (aParentPage != null)
            {
                // If every pull of the property definition for currency is too much overhead, we could
                // put the currency qualifier into the extended property definition info
                ClipboardProperty qualifierProp = PropertyInfoImpl.getPropertyViaQualifier(propDef, aParentPage, "pyCurrency");
                // The qualifier's reference is resolved on the parent page; a missing target
                // leaves the currency blank, so the base currency is used.
                if (qualifierProp != null)
                {
                    strCurrencyQualifier = qualifierProp.getStringValue();
                }
            }

            if (!strCurrencyQualifier.equals(""))
            {
                Currency curr = Currency.getInstance(strCurrencyQualifier);
                if (curr != null)
                {
                    decimalPrecision = curr.getDefaultFractionDigits();
                }
            }
            else
            {
                // pull base currency
                ClipboardPage requestorPage = theThread.getRequestorPage();

                // get the base currency for the requestor.
                String strBaseCurrency = requestorPage.getString("pyBaseCurrency");
                if (strBaseCurrency.length() > 0)
                {
                    Currency curr = Currency.getInstance(strBaseCurrency);
                    if (curr != null)
                    {
                        decimalPrecision = curr.getDefaultFractionDigits();
                    }
                }
            }

            // Neither the qualifier nor the base currency gave digits, so the default locale's
            // currency is tried.
            if (decimalPrecision == -1)
            {
                Locale defaultLocale = PRNumberFormat.getLocale(0, null);
                Currency curr = PRNumberFormat.getCurrencyByLocale(defaultLocale);
                if (curr != null)
                {
                    decimalPrecision = curr.getDefaultFractionDigits();
                }
                else
                {
                    decimalPrecision = 2;

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Failed to find a valid currency object associated with the default locale \"" + defaultLocale.toString() + "\". Therefore; a default decimal precision of 2 is used.");
                    }
                }
            }

            return decimalPrecision;
        }
        // A runtime map that has neither key returns -1 rather than the definition's precision.
        if ( aRuntimeQualifierMap != null )
        {
            if ( aRuntimeQualifierMap.containsKey("pyCurrency") )
            {
                Currency curr = Currency.getInstance( aRuntimeQualifierMap.getString("pyCurrency") );
                if ( curr != null )
                {
                    decimalPrecision = curr.getDefaultFractionDigits();
                }
            }
            else if ( aRuntimeQualifierMap.containsKey("pyDecimalPrecision") )
            {
                // pyDecimalPrecision must be an integer string; Integer.parseInt throws otherwise.
                decimalPrecision = Integer.parseInt(aRuntimeQualifierMap.getString("pyDecimalPrecision"));
            }
            return decimalPrecision;
        }
        return this.getDecimalPrecision();
    }
    
    /**
     * Loads a data page with parameters from the pyDOParamList rows (pyName, pyValue). ".Prop" is
     * read from aParentPage, and "primary.Prop" in any case is read the same way after "primary"
     * is dropped. A double-quoted value is unquoted, "Page.Prop" is read from the named page, and
     * anything else is passed literally. With no parent page the first two forms give "". A value
     * that cannot be read is left out.
     */
    private ClipboardPage loadDataPageWithParams(PublicAPI tools, String dataPageName, ClipboardProperty dpParamsProp, ClipboardPage aParentPage)
    {
    	ParameterPage dpParams = new ParameterPage();
    	if (dpParamsProp != null)
    	{
    		for (Iterator<ClipboardProperty> dpParamsIter = dpParamsProp.iterator(); dpParamsIter.hasNext(); )
        	{
    			ClipboardPage dpParamsListPage = dpParamsIter.next().getPageValue();
    			String paramName = dpParamsListPage.getString("pyName");
    			if (!("".equals(paramName)))
				{
    				String paramValue = dpParamsListPage.getString("pyValue");
    				String paramResolvedValue = null;
    				if (paramValue.startsWith("."))
    				{
    					if (aParentPage != null)
    					{
    						paramResolvedValue = aParentPage.getStringIfPresent(paramValue);
    					}
    					else
    					{
    						paramResolvedValue = "";
    					}
    					
    				}
    				else if (paramValue.toLowerCase().startsWith("primary."))
    				{
    					if (aParentPage != null)
    					{
    						// substring(7) keeps the dot, so "Primary.Code" reads ".Code".
    						paramResolvedValue = aParentPage.getStringIfPresent(paramValue.substring(7));
    					}
    					else
    					{
    						paramResolvedValue = "";
    					}
    				}
    				else if (paramValue.length() > 0 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"')
    				{
    					paramResolvedValue = StringUtils.unquote(paramValue);
    				}
    				else if (paramValue.contains("."))
    				{
    					int firstOccurence = paramValue.indexOf(".");
    					String pageName = paramValue.substring(0, firstOccurence);
    					// The property part keeps its leading dot, so "MyPage.Code" reads ".Code"
    					// from page MyPage; a missing page leaves the parameter unset.
    					String propertyName = paramValue.substring(firstOccurence, paramValue.length());
    					ClipboardPage page = tools.findPage(pageName);
    					if (page != null)
    					{
    						paramResolvedValue = page.getStringIfPresent(propertyName);
    					}
    				}
    				else
    				{
    					// Values that are not quoted and contain no dot are passed literally.
    					paramResolvedValue = paramValue;				}
    				
    				if (paramResolvedValue != null)
                    {
                        dpParams.putString(paramName, paramResolvedValue);
                    }
				}
        	}
    	}
    	
    	// findPage with the collected parameters resolves the named data page; callers treat null
    	// as a page that was not loaded.
    	return tools.findPage(dataPageName, dpParams);
    	
    }

    /**
     * Static methods.
     */
    public static class StaticHelper
        implements PropertyInfoAPI.StaticI
    {
        /**
         * Interface method that exposes the static cache dump.
         */
        @Override
        public Collection getLocalizationCacheDump()
        {
            return PropertyInfoImpl.getLocalizationCacheDump();
        }
    }

}

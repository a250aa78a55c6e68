package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableDescription;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p> This is the implementation of the ClipboardProperty interface.  It is the data structure
 * by which individual properties and values are stored within pages.</p>
 */
public class StreamPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: StreamPropertyImpl.java,v 1.62 2007/04/20 14:08:30 devuser Exp $");
	private static final LogHelper oLog = new LogHelper(StreamPropertyImpl.class);

	/**
	* This property's mode.  See PropertyInfoImpl for valid modes.
	*/
	char mMode;
	/**
	* The entry code for this property.
	*/
	String mEntryCode;

	StreamPropertyImpl()
	{
		initialize();
	}
	/**
	* <p> All initialization that takes place first exists here.  This allows the class hierarchy to
	* have constructors that operate from the bottom-up, making a good safety net.</p>
	*/
	private void initialize()
	{
		mMode = '?'; // unknown mode
		mEntryCode = PropertyInfoBase.getDefaultEntryCode(mMode);
	}
/**
 * Signal that an explicit and direct value has been set.
 * Do nothing.
 */
	void setValueWasSet()
	{
		// do nothing
	}

	void clearInternalValue()
	  {
	    // Only string and Java object modes are overwritten with "". Every other mode is left
	    // untouched.
	    char mode = checkMode();
	    switch (mode)
	    {
	    case 'J':
	    case 's':
	      ((StreamPageImpl) getParentPageOrGroup()).
	        putStringOverride(getNameWithSubscript(), "", true, false, false);
	      break;
	    default:
	      break;
	    }
	  }

	  char checkAutoChainCache(ClipboardPage aTopLevelNonCodePage)
	  {
	    return 'u';
	  }

	  void updateAutoChainCache(PRThreadImpl aThread, ClipboardPage aTopLevelNonCodePage, char aCacheAnswer)
	  {
	    // do nothing
	  }

	  /**
	   * Removes the element with the given subscript from the parent page.
	   *
	   * @param aIndex the index of the list element
	   */
	  public Object remove(int aIndex)
	  {
	    // The element is removed from the parent page by its subscripted name. The return value is
	    // always null.
	    getParentPageOrGroup().remove(PropertyReference.addSubscript(getName(), aIndex));
	    return null;
	  }

	  /**
	  * Get this property's value
	  *
	  * @param aMode the mode in which the value is requested
	  * @param aAvoidAutoChain flag to avoid auto-chaining (if true, do not auto-chain)
	  * @return value of "this" (Page, Group, String, or Object)
	  * @throws InvalidParameterException
	  *   if aMode is not a Page, Group, List, Java Object, String or Reference mode
	  */
	  Object getValue(char aMode, boolean aAvoidAutoChain)
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return null;
	    }
	    switch (aMode)
	    {
	    // page, group and list modes
	    case 'G':
	    case 'O':
	    case 'S':
	    case 'U':
	    case 'g':
	      return parentPage.getPage(getNameWithSubscript());
	    case 'J':
	      return parentPage.getObject(getNameWithSubscript());
	    case 'r':
	    case 's':
	      // A property in reference mode ('r') reads its value through the Java property, and
	      // chains first unless aAvoidAutoChain is set. Other string modes read from the stream.
	      if ( checkMode() == 'r')
	      {
	        if (!aAvoidAutoChain)
	        {
	          autoChain();
	        }
	        return getJavaPropertyValue();
	      }
	      return parentPage.getString(getNameWithSubscript(), null, false, aAvoidAutoChain);
	    default:
	      throw new InvalidParameterException("aMode",this.getClass().getName(),"getValue(char)",
	          "invalid mode '"+PropertyInfoBase.getModeName(aMode)+"'."+
	          "  Only JavaObject, String, or Page is allowed");
	    }
	  }
	  /**
	   * Not implemented for stream properties; the implementation can be overridden in a sub-class.
	   *
	   * @param aUsePosition "true" if the position is used; "false" if the default is to append at the end of the list
	   * @param aAtPosition The position where the item is to be added
	   * @param aSource the row values
	   * @return whether the row was added
	   */
	  boolean addLightweightRow(boolean aUsePosition, int aAtPosition, StringMap aSource)
	  {
	    throw new RuntimeException("method not implemented");
	  }


	/**
	 * Remove this expanded property from its parent list or page.
	 */
	void removeExpandedProperty()
	{
	    ClipboardObject parent = getParent();
	    if (parent != null)
	    {
	      if (parent instanceof StreamPropertyImpl)
	      {
	          ((StreamPropertyImpl)parent).mListValues.remove(indexOf() - 1);
	      }
	      else
	      {
	        ((StreamPageImpl) parent).mExpandedProperties.remove(getName());
	      }
	      // The property is detached only when it actually had a parent.
	      finishExpandedPropertyRemoval();
	    }
	}

	void finishExpandedPropertyRemoval()
	{
	  setParent(null);
	}

	  /**
	  * <p>Performs backward chaining on a missing or empty property, if a declarative rule
	  * applies to it.</p>
	  *
	  * <p>Chaining on equals or changed is handled separately.  The processing here is
	  * for "always", "collection", "missing" and "empty" evaluation modes.</p>
	  *
	  * <p>One of aProperty, aParentPage or aIntermediaryPage is used to locate the property.</p>
	  *
	  * @param aProperty Property to be chained upon
	  * @param aPropReference property reference without the top-level page
	  *        specified.  Example:  .firstname
	  * @param aParentPage parent page when aProperty is null
	  * @param aIntermediaryPage intermediary page when both aProperty and aParentPage are null
	  * @param aStreamValue the value from the stream storage
	  * @return the string value after chaining, or null if no chaining was performed
	  */
	  static String autoChain(ClipboardPropertyBase aProperty, String aPropReference,
	                           ClipboardPageBase aParentPage, ClipboardPageBase aIntermediaryPage,
	                           String aStreamValue)
	{
	  // Starts as null so that, when no declarative rule applies or any guard below returns early,
	  // callers see that no chaining was performed rather than an empty value.
	  String returnValue = null;

	  if (aProperty != null)
	  {
	    // When a property object is supplied, its own name replaces whatever reference string was
	    // passed in, so aPropReference is only trusted for the page-based lookups.
	    aPropReference = aProperty.getName();
	  }

	  // fast break: pxObjClass will always be present, so don't bother to chain if the request
	  // is for this property.
	  if (aPropReference.endsWith("pxObjClass"))
	  {
	    return returnValue;
	  }
	  // NOTE: aPropReference does not contain the prefacing top page's name with a preceding period character.

	  // check to see if the alleged missing or empty property can be auto-chained:
	  // return immediately if there is no thread, if auto-chaining has been disabled,
	  // or if the inference engine is not enabled.
	  PRThreadImpl thread =  (PRThreadImpl) ThreadContainer.get();
	  // The cheapest checks come first: no thread, chaining switched off on the thread, or the
	  // inference engine disabled all return null before any declarative lookup is done.
	  if ((thread == null) ||
	      thread.getDisableAutoChaining() ||
	      !InferenceEngine.isEnabled(thread))
	  {
	    return returnValue;
	  }
	  InfEngUtilsImpl ieuiTools = (InfEngUtilsImpl) thread.getInfEngUtils();

    // Note that we have now checked for auto-chaining
    DeclarativeReporterImpl driLog = (DeclarativeReporterImpl) ieuiTools.getReporter();
    // The reporter records that a check was made even when no rule turns out to apply, so check
    // counts can be larger than counts of chains actually performed.
    driLog.noteAutoChainCheck(aPropReference);

	  // determine the class of the top-level page (excluding Code- pages); without one there
	  // is nothing to chain.

	  if ( aProperty != null && aParentPage == null && aIntermediaryPage == null )
	  {
      aParentPage = (ClipboardPageBase) aProperty.getParentPage();
	  }

    // Whichever of parent page, intermediary page or property is non-null first is used to find
    // the top-level page. This assumes at least one of the three is non-null; if all are null the
    // next call fails.
    ClipboardObject clipboardObject = ( aParentPage != null ?
                                        (ClipboardObject) aParentPage :
                                        ( aIntermediaryPage != null ? 
                                            (ClipboardObject) aIntermediaryPage:
                                            (ClipboardObject) aProperty ) );
    String topLevelPageClass =
      clipboardObject.getTopLevelPageClass("Code-");
	  // Chaining rules are looked up by the top-level class with Code- pages skipped, so a
	  // property with no such ancestor can never be chained.
	  if ( topLevelPageClass == null || topLevelPageClass.length()==0 )
	  {
	    // no top-level page class available
	    return returnValue;
	  }

	  // The parent page is filled in again here because the earlier fill only happens when
	  // aIntermediaryPage is also null. From here on aParentPage is non-null whenever a property
	  // was supplied.
	  if (aProperty != null && aParentPage == null)
	  {
      aParentPage = (ClipboardPageBase) aProperty.getParentPage();
	  }
	  
	  Collection varDescCollection = null;
	  String sChangeClass;
	  // Two lookup strategies exist. The top-level-class path collects VariableDescription entries
	  // and the other path collects AtomicChangeReference entries. The loop below must cast to the
	  // same type, so both branches must test the same flag.
	  if (DeclarativeCommon.runTopLevelClassImplementation())
	  {
	    DeclarativeClass declClass = null;
	    if (aParentPage != null)
	    {
	      sChangeClass = aParentPage.getClassName();
	    }
	    else
	    {
	      // With no parent page, the class is the one found at the reference minus its last
	      // component. For example, ".Address.City" is looked up as ".Address".
	      sChangeClass = aIntermediaryPage.getClassName(PropertyReference.removeLastProperty(aPropReference));
	    }
	    // An empty class name means the containing page has no class, so there are no declarative
	    // rules to consult.
	    if(sChangeClass.length()==0)
	    {
	      return returnValue;
	    }
	    declClass = DeclarativeCache.getDeclarativeClass(sChangeClass);
	    if(declClass != null && declClass.containsVariableDescriptions())
	    {
	      DeclarativeClass topLevelDeclClass;
	      // This avoids a second cache lookup when the property sits directly on the top-level
	      // page.
	      if (topLevelPageClass.equals(sChangeClass))
	      {
	        topLevelDeclClass = declClass;
	      }
	      else
	      {
	        topLevelDeclClass = DeclarativeCache.getDeclarativeClass(topLevelPageClass);
	      }
	      // Candidates are keyed only by the last component of the reference. The loop below
	      // filters by full path when running this strategy.
	      if ( topLevelDeclClass != null && topLevelDeclClass.containsAutoChainingVariables() )
	      {
	        varDescCollection = topLevelDeclClass.
          getVariableDescriptionsForProperty(PropertyReference.getLastProperty(aPropReference));
	      }
	    }
	  }
	  else
	  {
	    sChangeClass = ( aParentPage != null ? aParentPage.getClassName() :
            aIntermediaryPage.getClassName(PropertyReference.
                                         removeLastProperty(aPropReference)) );
	    varDescCollection =
        DeclarativeSupport.getAutoChainCandidates(thread, sChangeClass,
                                                  PropertyReference.getLastProperty(aPropReference));
	  }
    if ( varDescCollection == null )
    {
      return returnValue;
    }

	  // don't chain if inference engine is not running
	  if (!InferenceEngine.isActive(thread))
	  {
	    return returnValue;
	  }

	  // make the property reference start with a period, relative to the top of the page.
	  if (aPropReference.charAt(0) != '.')
	  {
	    StringBuffer buff = StringBufferFactory.acquire(256);
	    buff.append('.').append(aPropReference);
	    aPropReference = StringPool.add(buff); // otherwise, compare against fully qual prop. names later is incorrect.
	    StringBufferFactory.release(buff);
	  }

	  Iterator iterator = varDescCollection.iterator();

	  // Without a property object, null means missing and "" means empty. Missing therefore
	  // implies empty, and the short-circuit on isMissing prevents calling equals on null.
	  boolean isEmpty = false;
	  boolean isMissing = false;
	  // note whether missing or empty evaluation mode is to be performed
	  if ( aProperty == null )
	  {
	    // use aStreamValue (null == missing, empty == zero char string)
	    isMissing = (aStreamValue == null);
	    isEmpty = isMissing || aStreamValue.equals("");
    }
	  else
	  {
	    // With a property object, empty and missing are tested separately. A property can be set
	    // to an empty value, which makes it empty but not missing.
	    isEmpty = aProperty.isEmpty(true);
      isMissing = !(aProperty.hasValueBeenSet());
	  }

	  while(iterator.hasNext())
	  {
	    AtomicChangeReference acrEntry = null;
	    VariableDescription varDesc = null;
	    char chainingEvaluationMode;
	    // This must take the same branch as the candidate lookup above, because the iterator's
	    // element type depends on it.
	    if (DeclarativeCommon.runTopLevelClassImplementation())
      {
        varDesc = (VariableDescription) iterator.next();
        chainingEvaluationMode = varDesc.getEvaluationMode();
      }
      else
      {
        acrEntry = (AtomicChangeReference) iterator.next();
        chainingEvaluationMode = acrEntry.getBackwardChainingInvocationMode();
      }
	    boolean needToChain = false;
	    // 'a' always chains, 'c' chains only while a collection expression is being evaluated, 'e'
	    // when empty and 'm' when missing. Any other mode is skipped, including changed and
	    // equals, which are handled elsewhere.
	    switch (chainingEvaluationMode)
	    {
	    case 'a': // always
	      needToChain = true;
	      break;
	    case 'c': // collection
	      if (ieuiTools.isEvaluatingCollectionExpression())
	      {
          // This tells the inference utilities that the property took part in a collection
          // expression. It happens before any path match is tried, so a later `continue` still
          // leaves it recorded.
          ieuiTools.noteCollectionExpressionWasIdentified();
	        needToChain = true;
	      }
	      break;
	    case 'e': // empty
	      if (isEmpty)
	      {
	        needToChain = true;
	      }
	      break;
	    case 'm': // missing
	      if (isMissing)
	      {
	        needToChain = true;
	      }
	      break;
	    default:
	      break;
	    }
	    if (!needToChain)
	    {
	      continue;
	    }
	    
	    if (DeclarativeCommon.runTopLevelClassImplementation())
	    {
        PropertyReference ref = varDesc.getPropertyPathReference();
        // With only an intermediary page, the full reference is rebuilt as the intermediary page's
        // path from its top non-Code- page plus the property reference, and it must equal the
        // rule's path exactly.
        if ( aProperty == null && aParentPage == null )
        {
          // intermediary page
          StringBuffer buf = StringBufferFactory.acquire(128);
          buf.append(((StreamPageImpl)aIntermediaryPage).getReference(aIntermediaryPage.getTopLevelPage("Code-"))).
          append(aPropReference);
          PropertyReference thisPropRef = PropertyReferencePool.get(StringBufferFactory.exchangeForString(buf));
          if (!(ref.equals(thisPropRef)))
          {
            continue;
          }
        }
        else
        {
          ClipboardProperty comparisonProp = aProperty;
          if ( comparisonProp == null )
          {
            // With only a parent page, the test moves up one level. The rule's path loses its
            // final component and is matched against the property that holds the parent page.
            comparisonProp = aParentPage.getParentProperty();
            // don't include the final component, since we want to know if we'll change the
            // page containing that property
            ref = ref.subReference(0, ref.size() - 1);
          }
          if ( !(ref.matches(comparisonProp)) )
          {
            // the var descr is not relevant to the presence of this value
            continue;
          }
        }
	    }

      // A property object is created here only once a rule has survived every filter, so
      // properties are not created for lookups that never chain. The assignment persists across
      // later iterations.
      if ( aProperty == null )
      {
        if (aParentPage != null)
        {
          aProperty = (ClipboardPropertyBase) aParentPage.getProperty(aPropReference);
        }
        else
        {
          aProperty = (ClipboardPropertyBase) aIntermediaryPage.getProperty(aPropReference);
        }
      }
	    if (DeclarativeCommon.runChangeBasedImplementation())
	    {
	      // Under the change-based strategy, each candidate must also pass an extra match against
	      // the top-level page. acrEntry is null under the other strategy.
	      if (!DeclarativeSupport.isAutoChainMatch(thread, clipboardObject.getTopLevelPage("Code-"), aProperty, acrEntry))
	      {
	        continue;
	      }
	    }
      if (varDesc != null)
      {
        driLog.noteAutoChainPerformed(aPropReference, varDesc);
      }
      else if (acrEntry != null)
      {
        driLog.noteAutoChainPerformed(aPropReference, acrEntry);
      }
	    
	    try
	    {
	      // seekValue runs the chaining. Its result is then read back without auto-chaining, so
	      // the read cannot recurse into this method.
	      aProperty.seekValue(thread.getPublicAPI(), true);
	    }
	    catch (ChainingException ce)
	    {
	      // A missing property is tolerated; other chaining errors are logged.
	      if (ce instanceof MissingPropertyException)
	      {
	          // perhaps something else further down the step will cause the property to
	          // populate.  Thus, remove debilitating messages
          ProcessingStatus stepStatus = thread.getStepStatus();
          // Only the worst message is backed out, and only when it has exactly this name. Other
          // failures keep their status.
          if ( stepStatus != null &&
	             stepStatus.getWorstMessageName().equals("ChainingMissingProperty") )
	        {
              stepStatus.backoutWorst();
	        }
	      }
	      else
	      {
	        oLog.error("autoChain(): Error while automatically backward chaining for property: "+
	            aProperty.getReference(),ce);
	      }
	      aProperty.setValue("");
	      if ( oLog.isDebugEnabled() )
	      {
	        oLog.debug("auto-chain on "+aProperty.getReference()+" failed due to "+
	                   "missing property '"+ce.getReference()+"', setting value to \"\"");
	      }
	    }
	    returnValue = (String) aProperty.getValue('s', true);

	    if ( oLog.isDebugEnabled() )
	    {
	      oLog.debug("finished auto-chaining on "+aProperty.getReference()+".  Value after chaining: "+((String) aProperty.getValue('s', true)));
	    }
	    // At most one rule chains per call. The first matching candidate wins and the rest are not
	    // evaluated.
	    break;
	  }
	  return returnValue;
	}

	/**
	 *
	 *@return the page at the top of the data model
	 */
	public ClipboardPage getTopLevelPage()
	{
	  ClipboardPage parentPageOrGroup = getParentPageOrGroup();
	  if (parentPageOrGroup != null)
	  {
	    return parentPageOrGroup.getTopLevelPage();
	  }
	  return null;
	}

	/**
	 * Return the page at the top of the data model, excluding pages of the aClass
	 *
	 * @param aExcludingClass page to be excluded
	 * @return the page at the top of the data model
	 */
	public final ClipboardPage getTopLevelPage(String aExcludingClass)
	{
    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
    if (parentPage == null)
    {
      return null;
    }
    return parentPage.getTopLevelPage(aExcludingClass);
	}

	/**
   Return the name of the class at the top of the data model, excluding pages of the aClass

   @param aExcludingClass class code for pages to be excluded
   @return the class name of the page at the top of the data model, or null if there is no parent page
	 */
	public final String getTopLevelPageClass(String aExcludingClass)
	{
    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
    if (parentPage == null)
    {
      return null;
    }
    return parentPage.getTopLevelPageClass(aExcludingClass);
	}

	/**
   Return the page at the top of the data model, as long as it is the given class (otherwise, return null)

   @param aClass the class to be assessed
   @return the top-level page
	 */
	public final ClipboardPage getTopLevelPageOfClass(String aClass)
	{
			return ((StreamPageImpl) getParentPageOrGroup()).getTopLevelPageOfClass(aClass);
	}

	/**
   <p> Returns all the messages for this property as one raw string.</p>
   <p> Typically, users will call ClipboardPropertyBase.getMessages().</p>
   @return the messages
	 */
	public String getRawMessages()
	{
	  ClipboardPage parentPageOrGroup = getParentPageOrGroup();
	  if (parentPageOrGroup != null)
	  {
	    return ((StreamPageImpl) parentPageOrGroup).
	    		getRawMessages(getNameWithSubscript(), null);
	  }
	  return "";
	}

	/**
	 * Create an exact copy of this ClipboardProperty.
	 *
	 * @return a copy of this ClipboardProperty
	 */
	public ClipboardProperty copy()
	{
    // stream properties need to copy page values
	  StreamPropertyImpl copyProp;
	  ClipboardPage parentPage = getParentPageOrGroup();
	  if(parentPage == null)
	  {
	    // A detached property is copied on its own. An attached one is copied by copying its whole
	    // parent page and taking the property from that copy, so the result carries its page
	    // context.
	    copyProp = (StreamPropertyImpl) ClipboardPropertyFactory.acquire(this);
	    copyProp.mMode = mMode;
	    copyProp.mEntryCode = mEntryCode;
	  }
	  else
	  {
	    copyProp = (StreamPropertyImpl) parentPage.copy().getProperty(mName);
	  }
	  return copyProp;
	}


	void copyExpandedData(StreamPropertyImpl aSource)
	{
	  mObjectValue = aSource.mObjectValue;
	  if ((aSource.mRuntimeQualifierMap != null) && (aSource.mRuntimeQualifierMap.size() > 0))
	  {
	      // A new map is created only when the source has entries. An empty or null source map
	      // leaves this property's existing map unchanged.
	      mRuntimeQualifierMap = new HashStringMap();
	    mRuntimeQualifierMap.putAll(aSource.mRuntimeQualifierMap);
	  }
    mName = aSource.mName;
    mMode = aSource.mMode;
    mEntryCode = aSource.mEntryCode;
    mIsListElement = aSource.mIsListElement;
	  ChangedPropertyLists.copyChangeList(aSource, this, (ClipboardPageAPI) getParentPage(),
	      (ClipboardPageAPI)getTopLevelPage());

	  // List elements are deep-copied with their expanded data and re-parented to this property,
	  // so no element is shared with the source.
	  if(isList())
	  {
	    mListValues = new ArrayList();
	    Iterator iter = aSource.iterator();
	    while(iter.hasNext())
	    {
	      StreamPropertyImpl prop = (StreamPropertyImpl) iter.next();
	      StreamPropertyImpl copy = prop.copyWithExpandedData();
	      copy.setParent(this);
	      mListValues.add(copy);
	    }
	  }
	}

	boolean hasExpandedData()
	{
    boolean hasExpandedData = false;
	  if(isList())
	  {
	    Iterator iter = iterator();
	    while(iter.hasNext())
	    {
	      StreamPropertyImpl prop = (StreamPropertyImpl) iter.next();
        if ( prop.alreadyTrackedInAnyScope() ||
             (prop.mObjectValue != null) || 
             ((prop.mRuntimeQualifierMap != null) && (prop.mRuntimeQualifierMap.size() > 0)) )
        {
          hasExpandedData = true;
          break;
        }
	    }
	  }
    // The property's own expanded state is checked only when no list element had any.
    if ( !hasExpandedData && 
         ( alreadyTrackedInAnyScope() ||
           (mObjectValue != null) ||
           ((mRuntimeQualifierMap != null) && (mRuntimeQualifierMap.size() > 0)) ) )
    {
      hasExpandedData = true;
    }
    return hasExpandedData;
	}
	
  private StreamPropertyImpl copyWithExpandedData()
  {
    StreamPropertyImpl copyProp;
    copyProp = (StreamPropertyImpl) ClipboardPropertyFactory.acquire(this);
    copyProp.mObjectValue = mObjectValue;
    if ((mRuntimeQualifierMap != null) && (mRuntimeQualifierMap.size() > 0))
    {
      copyProp.mRuntimeQualifierMap = new HashStringMap();
      copyProp.mRuntimeQualifierMap.putAll(mRuntimeQualifierMap);
    }
    copyProp.mName = mName;
    copyProp.mMode = mMode;
    copyProp.mEntryCode = mEntryCode;
    copyProp.mIsListElement = mIsListElement;
    return copyProp;
  }
	  /**
	   * Builds the list container for this property if it has a list mode.
	   */
	  public void expandStream()
	  {

	    if (PropertyInfoBase.isModeList(mMode))
	    {
	      initContainer();
	    }
	  }

	  /**
	   * Clears the value of this property in its parent page.
	   */
	  public void clearValue()
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return;
	    }
	    parentPage.clearValue(getNameWithSubscript());
	  }

	  /**
	   * Same as expandStream(); the flag is ignored.
	   *
	   * @param aExpandAllLevels True to expand sub-pages, false to expand just this level.
	   */
	  public void expandStream(boolean aExpandAllLevels)
	  {
	    expandStream();
	  }
	  /**
	   * <p>This code is here to support ClipboardProperty. It is not recommended to call these methods
	   * yourself because they may be removed in the future.
	   * This method will set the runtime information for this property.</p>
	   *
	   * @param aPropertyInfo PropertyInfoImpl object describing this object
	   */
	  public void setPropertyInfo(PropertyInfoImpl aPropertyInfo)
	  {
	    setEntryCode(aPropertyInfo.getEntryCode());
	  }

	  /**
	   * <p>This code is here to support ClipboardProperty.  It is not recommended to call these methods
	   * yourself because they may be removed in the future.</p>
	   *
	   * @return the runtime information of this property
	   */
	  public PropertyInfoImpl getPropertyInfo()
	  {
	    return DictionaryCache.getPropertyInfo(getEntryCode());
	  }

	  String getEntryCode()
	  {
	    return mEntryCode;
	  }
	  /**
	   * Checks the mode for this property.
	   *
	   * @return One of the MODE_ variables from PropertyInfo
	   */
	  public char checkMode()
	  {
	    return mMode;
	  }

	  /**
	   * Get the type of this property.
	   *
	   * @return the type of this property
	   */
	  public char checkType()
	  {
	    return this.getType();
	  }

		/**
		   * Get the reference or path for this property.
		   *
		   * @param aRelativeTo only concerned with references relative to the page. Specify null if you want an absolute reference.
		   * @return The string property path
		   */
		  public String getReference(ClipboardPage aRelativeTo)
		  {
		    // A null page makes the reference absolute, because relativeToReference is then the
		    // empty string.
		    String relativeToReference = (aRelativeTo != null ? aRelativeTo.getReference() : "");
		    return PropertyReferencePool.get(getReference()).getRelativeTo(relativeToReference);
		  }

		  public PropertyReference getReferenceObject(ClipboardPage aRelativeTo)
		  {
		    return PropertyReferencePool.get(getReference(aRelativeTo));
		  }
	  /**
	   * Set the read-only flag on the top-level page of this property.
	   *
	   * @param aValue true to make it read-only, false if not
	   */
	  public void setIsReadOnly(boolean aValue)
	  {
		  ClipboardPageAPI topLevelPage = (ClipboardPageAPI) getTopLevelPage();
		  if (topLevelPage != null)
         {
        	 topLevelPage.setIsReadOnly(aValue);
         }

	  }

	  /**
	   * <p> Set this property as incompatible by adding the incompatible attribute.</p>
	   */
	    public void setAsIncompatible()
	  {
	    if (!hasAttrIncompatible())
	    {
	      String attr = PropertyInfoBase.addAttribute(getAttribute(), "@I");
	      setAttribute(attr);
	    }
	  }

	  /**
	   * <p> Sets as compatible to remove the incompatible attribute.</p>
	   */
	  public void setAsCompatible()
	  {
      if (hasAttrIncompatible())
      {
        String attr = PropertyInfoBase.removeAttribute(getAttribute(), "@I");
        setAttribute(attr);
      }
	  }
	  /**
	   * <p> Marks the property as initialized by clearing its messages.</p>
	   */
	  public void setAsInitialized()
	  {
	    clearMessages();
	  }

	  /**
	   * Mark the property as invalid (external error) value
	   */
	  public void setAsInvalid()
	  {
	    if (!hasAttrExternal())
	    {
	      String attr = PropertyInfoBase.addAttribute(getAttribute(),"@X");
	      setAttribute(attr);
	    }
	  }

	  /**
	   * Mark the property as having a VALID value
	   */
	  public void setAsValid()
	  {
	    if (hasAttrExternal())
	    {
	      String attr = PropertyInfoBase.removeAttribute(getAttribute(), "@X");
	      setAttribute(attr);
	    }
	  }

	  /**
	   * Check if this property has a property stream defined.
	   *
	   * @return always false for stream properties
	   */
	  public boolean hasPropertyStream()
	  {
	    return false;
	  }

	  /**
	   * <p>Check if this property has a non-empty value.</p>
	   *
	   * @see #isEmpty()
	   * @see #hasValueBeenSet()
	   *
	   * @return true if a non-empty value exists for this property
	   */
	  public boolean hasValue()
	  {
	    return !isEmpty();
	  }

	  /**
	  * Check if this property does not have any actual value.
	  *
	  * @see #hasValue()
	  * @see #hasValueBeenSet()
	  *
	  * @param aAvoidAutoChain flag to avoid auto-chaining (if true, do not auto-chain)
	  * @return true if the property is empty or has no parent page
	  */
	  public boolean isEmpty(boolean aAvoidAutoChain)
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return true;
	    }
	    return parentPage.isEmpty(getNameWithSubscript(), aAvoidAutoChain);
	  }

	  /**
	   * Get the PageDirectory that this page is using.
	   *
	   * @return the PageDirectory that this page is using, or null if no page directory is in place
	   */
	  public PageDirectory getDirectory()
	  {
	    return getParentPageOrGroup().getDirectory();
	  }

	  /**
	   * Check if messages have been written to this ClipboardProperty.
	   *
	   * @return true if there are messages for this property
	   */
	  public boolean hasMessages()
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return false;
	    }
	    return parentPage.hasMessages(getNameWithSubscript());
	  }

	  /**
	   * <p>Returns a list containing all of the messages written to this property.</p>
	   * <p>Typically, users will call ClipboardPropertyBase.getMessageList().</p>
	   * @return the list of messages
	   */
	  public List getMessageList()
	  {
	    return StorageStreamCommon.parseMessageString(getRawMessages());
	  }

	  /**
	   * <p> Marks the property as undefined by adding the "@U" attribute.</p>
	   */
	  public void setAttrUndefined()
	  {
	    if (!hasAttrUndefined())
	    {
	      String attr = PropertyInfoBase.addAttribute(getAttribute(), "@U");
	      setAttribute(attr);
	    }
	  }

	  /**
	   * Set the maximum length of the property's value.
	   *
	   * @param aNewMaxLength The new maximum length for this property.
	   */
	  public void setMaxLength(int aNewMaxLength)
	  {
	    setAttribute(PropertyInfoBase.changeMaxLength(getAttribute(), aNewMaxLength));
	  }

	  /**
	   * Set the type for this property.  The type describes what kind of value it contains.
	   *
	   * @param aType One of the letters corresponding to a MdPropertyInfo TYPE_ to set.
	   */
	  public void setType(char aType)
	  {
	    setAttribute(PropertyInfoBase.changeType(getAttribute(), aType));
	  }
		  /**
		   * Set the mode for this property.  This might throw an exception if the mode is already set
		   * or if it not the same as the current mode (if there is one).
		   * This requires knowing what permutation of modes are acceptable.
		   *
		   * @param aMode This can be one of the following:  String, List, Page, Group, or Java Object.
		   */
		  public void setMode(char aMode)
		  {
		    if (aMode == mMode)
		    {
		      return;
		    }
		    // a mode may be set only once, except that a Page may become a Group
		    if ( PropertyInfoBase.isModeUnknown(mMode) || (mMode == 'S' &&
		                                  PropertyInfoBase.isModeGroup(aMode)) )
		    {
		      ;
		    }
		    else
		    {
		      throw new WrongModeException("Property "+getReference()+" already had mode "+getModeName()+
		          " when method "+this.getClass().getName()+".setMode(char) tried to set mode to "+
		          PropertyInfoImpl.getModeName(aMode));
		    }
		    // Setting back to unknown skips both the list-parent checks and the attribute update
		    // below.
		    if (!PropertyInfoBase.isModeUnknown(aMode))
		    {
		      // A list element's mode is not written to the attribute string. It must agree with
		      // the scalar form of the parent list's mode.
		      if (isListElement())
		      {
		        ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
		        char parentMode = parentProp.getMode();
		        if (PropertyInfoBase.convertAggregateModeToScalar(parentMode) != aMode)
		        {
		          // An unknown parent list takes the list mode that matches this element's scalar
		          // mode. Scalar modes not in the switch leave the parent unknown.
		          if (PropertyInfoBase.isModeUnknown(parentMode))
		          {
		            // give the unknown parent list the list mode matching this element
		            switch(aMode)
		            {
		            case 'J':
		              parentProp.setMode('o');
		              break;
		            case 'S':
		              parentProp.setMode('L');
		              break;
		            case 'r':
		              parentProp.setMode('y');
		              break;
		            case 's':
		              parentProp.setMode('l');
		              break;
		            default:
		              break;
		            }
		          }
		          else if (parentMode != aMode)
		          {
		            throw new WrongModeException("Property "+getReference()+" already belongs to list of mode "+
		                PropertyInfoBase.getModeName(parentMode)+
		                " when method "+this.getClass().getName()+".setMode(char) tried to set mode to "+
		                PropertyInfoImpl.getModeName(aMode));
		          }
		        }
		      }
		      else
		      {
	          // A non-element property stores its mode in the attribute string. With no parent
	          // page, setAttribute also resets mEntryCode and mMode from that string, before the
	          // assignment below.
	          String attr = getAttribute();
	          attr = PropertyInfoBase.changeMode(attr, aMode);
	          setAttribute(attr);
		      }
		    }
	      // mMode is assigned last, after every check has passed, so a thrown WrongModeException
	      // leaves the mode unchanged.
	      mMode = aMode;
		  }

		  /**
		   * Set the attribute string for the property.  Without a parent page, the entry code and mode
		   * are taken from the attribute string; otherwise the attribute is stored in the parent page.
		   *
		   * @param aAttr the attribute string
		   */
		  void setAttribute(String aAttr)
		  {
        StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
		    if (parentPage == null)
		    {
        // A detached property has nowhere to store the attribute string, so only the entry code is
        // kept and the mode is derived from it.
        mEntryCode = PropertyInfoBase.getEntryCodeFromAttribute(aAttr);
        mMode = PropertyInfoBase.getModeFromEntryCode(mEntryCode);		      
		    }
		    else
		    {
          parentPage.setAttribute(getNameWithSubscript(), aAttr);
		    }
		  }

		  /**
		   * Set this property's value to the specified Object.  A null value clears the property.
		   *
		   * @param aValue The Object to set the value to.
		   * @param aOverrideReadOnly true to allow a read-only property to be updated, false to disallow
		   * @param aTrackChange true if the change is to be tracked in the ClipboardPage, false if it is not.
		   * @param aClearMessages true to also clear messages, false to not
		   * @param aSetJavaWrapper true to also set the "wrapper" version of the java object in the relative page (such that direct embedded pages can be updated), false to not
		   * @return always true, at least for this implementation
		   * @throws ReadOnlyException If this is a read-only property and the overriding flag was
		   * not specified.
		   */
		  public boolean setValueOverride(Object aValue,
		          boolean aOverrideReadOnly, boolean aTrackChange,
		          boolean aClearMessages, boolean aSetJavaWrapper)
		  {
		    // a null value clears the property
		    if (aValue == null)
		    {
		      // A null value clears the property and returns before the read-only check. As a
		      // result, null can clear a read-only property.
		      clearValue();
		      return true;
		    }

		    // otherwise, proceed with normal processing
		    if (!aOverrideReadOnly && isReadOnly())
		    {
		      throw new ReadOnlyException(getReference(), this.getClass().getName(), "setValueOverride(Object)");
		    }
		    String oldValue = null;
		    if (isString())
		    {
		      // The old value is captured before any change, so noteChangeToValue can compare old
		      // and new. Reading it with auto-chain avoided keeps the read from triggering
		      // chaining.
		      oldValue = (String) getValue('s', true);
		    }
		    char theMode = getMode();
		    // An unknown mode becomes Java Object for any value that is neither a String nor a
		    // page.
		    if ( (theMode == '?') && !(aValue instanceof String) && !(aValue instanceof ClipboardPage) )
		    {
		      theMode = 'J';
		      setMode(theMode);
		    }
		    if (theMode == 'J')
		    {
		      if (aClearMessages)
		      {
		        clearMessages(aOverrideReadOnly, true);
		      }
		      mObjectValue = aValue;
		    }
		    // for unknown that was passed as some String value other than blank or whitespace, set as a String.
		    else if (aValue instanceof String)
		    {
		      // An unknown mode becomes String only for text that is non-blank after trimming.
		      // Blank text leaves the mode unknown and falls through to the string store below.
		      if (theMode == '?')
		      {
		        String noWhitespace = ((String) aValue).trim();
		        if (noWhitespace.length() > 0)
		        {
		          theMode = 's';
		          setMode(theMode);
		        }
		      }
		      if ((theMode != 's') && (theMode != 'r') &&
                     (theMode != '?'))
		      {
	              // A string given to a page property names the class of the page. Any non-empty
	              // string clears the page and writes that string as pxObjClass.
	              if (isPage())
	              {
	                if(((String) aValue).length() > 0)
	                {
	                  clearValue();
	                  StringBuffer buff = StringBufferFactory.acquire(256);
	                  buff.append(getNameWithSubscript()).append('.').
	                         append("pxObjClass");
	                  ((StreamPageImpl) getParentPageOrGroup()).putStringOverride(StringBufferFactory.exchangeForString(buff),
	                      (String) aValue, aOverrideReadOnly, true, aTrackChange);
	                }

	                ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
	                // Pages inside a group also record their subscript as pxSubscript, so the
	                // embedded page knows its own key.
	                if ((parentProp != null) && (parentProp.checkMode() == 'G'))
	                {
	                  StringBuffer buff = StringBufferFactory.acquire(256);
	                  buff.append('.').append(getNameWithSubscript()).
	                 append('.').
	                 append("pxSubscript");
	                  ((StreamPageImpl) getParentPageOrGroup()).putStringOverride(StringBufferFactory.exchangeForString(buff),
	                   	getName(), aOverrideReadOnly, true, aTrackChange);
	                }
	              }
	              else
	              {
	                throw new WrongModeException(getReference(),getModeName(),this.getClass().getName(),
	                "setValueOverride(Object)","a String or Page");
	              }
	            }
	            else
	            {
	              clearMessages(aClearMessages, true);
	              if (theMode == 'r')
	              {
	                setJavaPropertyValue((String) aValue);
	              }
	              else
	              {
	                ((ClipboardPageBase) getParentPageOrGroup()).
	                  putStringOverride(getNameWithSubscript(), (String) aValue,
	                                    aOverrideReadOnly, aClearMessages,
	                                    aTrackChange);
	              }
	          }
	        }
	      else if (aValue instanceof ClipboardPage)
	      {
          if (theMode == '?')
          {
            theMode = 'S';
            setMode(theMode);            
          }
	        if (!isPage())
	        {
	          throw new WrongModeException(getReference(),getModeName(),this.getClass().getName(),
	          "setValueOverride(Object)","Page");
	        }
	        // The existing page contents are cleared first, so putAll replaces the page rather
	        // than merging into it.
	        clearValue();

	        ClipboardPageBase inputPage = (ClipboardPageBase) aValue;
	        PRObjectWrapper wrapper = null;
	        // The Java wrapper is taken from the source page before the copy, so it can be pushed
	        // to the parent Java object after the copy.
	        if (inputPage.isJavaPage())
	        {
	          wrapper = inputPage.getAttachedJavaObject(false);
	        }
	        ((ClipboardPageBase) getPageValue()).putAll( inputPage, (byte) 1, false,
	                                                     (ClipboardPageBase) getTopLevelPage(),
	                                                     aOverrideReadOnly);

	        // Add the internal class name property. If no class name is available, e.g. if the
	        // property is a local page. Get class name from the property info, if there is one.
	        if (this.isEmpty() && (this.checkMode() == 'S'))
	        {
	          this.lookupDictionaryDefinition();
	          String pageClass = this.getPropertyInfo().getSpecificEmbeddedPageClass();
	          if (pageClass.length() > 0)
	          {
	            StringBuffer buff = StringBufferFactory.acquire(256);
	            buff.append(getNameWithSubscript()).append('.').
	            append("pxObjClass");
	            ((StreamPageImpl) getParentPageOrGroup()).putStringOverride(StringBufferFactory.exchangeForString(buff),
	                pageClass, aOverrideReadOnly, true, false);
	          }
	        }

          ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
          if ((parentProp != null) && (parentProp.checkMode() == 'G'))
          {
            StringBuffer buff = StringBufferFactory.acquire(256);
            buff.append('.').append(getNameWithSubscript()).
           append('.').
           append("pxSubscript");
            ((StreamPageImpl) getParentPageOrGroup()).putStringOverride(StringBufferFactory.exchangeForString(buff),
             	getName(), aOverrideReadOnly, true, false);
          }                   

	        // Now, if there is a wrapper Java object and we're allowed to set the direct object
	        // value, then set the object value.
	        if (aSetJavaWrapper && (wrapper != null))
	        {
	          PRObjectWrapper parentWrapper = getParentJavaObject();
	          if (parentWrapper != null)
	          {
	            if(oLog.isDebugEnabled())
	            {
	              oLog.debug("setting Java object value for "+getReference());
	            }
	            PRThread thread = getThread();
	            PublicAPI tools = null;
	            if (thread != null)
	            {
	              tools = thread.getPublicAPI();
	            }
	            try
	            {
	              if (isListElement())
	              {
	                // List elements are set on the parent Java object by a zero-based position.
	                // indexOf() is one-based, so element (3) is set at position 2.
	                parentWrapper.prSet(tools, this, getParentProperty().getName(), indexOf() - 1, wrapper);
	              }
	              else
	              {
	                parentWrapper.prSet(tools, this, getName(), wrapper);
	              }
	            }
	            catch (PRRuntimeException ex)
	            {
	              // PRRuntimeException is rethrown unchanged. Any other exception is wrapped with
	              // the property reference.
	              throw ex;
	            }
	            catch (Exception ex)
	            {
	              throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page "+
	                                           getReference()+".  Message: "+ex.getMessage(),ex);
	            }

	          }
	        }
          
	      }
	      else
	      {
	        throw new InvalidParameterException("aValue",this.getClass().getName(),"setValueOverride(Object)",
	                    "class \""+aValue.getClass().getName()+"\" does not match mode \""+getModeName()+
	                    "\" of property \""+getReference()+"\"");
	      }
	      noteChangeToValue(aTrackChange, oldValue);
	      return true;
	    }

	  public void parseAttribute(String aAttr)
	    {
	      if (aAttr == null)
	      {
	        return;
	      }
	      setAttribute(aAttr);
	    }
	  public  String getAttribute()
	   {
	     StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	     if (parentPage == null)
	     {
	       return PropertyInfoBase.getDefaultAttribute(checkMode());
	     }
	     return parentPage.getAttribute(getNameWithSubscript());
	   }

	    private  String getAttributeFromStream()
	     {
	       StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	       if (parentPage == null)
	       {
	         return PropertyInfoBase.getDefaultAttribute(checkMode());
	       }
	       return parentPage.getAttributeFromStream(getNameWithSubscript());
	     }

	  public ImmutablePropertyInfo getPropertyInfoFromDictionary()
	  {
	    return getPropertyInfo();
	  }

	  public String toStringDebug()
	  {
	    return mName+" ("+mEntryCode+')';
	  }

	  /**
	   * Check if this Property has been set at all, as recorded by the parent page.
	   * In the case of when the property does not have a parent, this always returns false.
	   *
	   * @see #hasValue()
	   * @see #isEmpty()
	   * @return true if this property has had a value set
	   */
	  public boolean hasValueBeenSet()
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return false;
	    }
      return parentPage.hasValueBeenSet(getReferenceFromTop());
	  }
	  /**
	   * Get the mode for this property.
	   *
	   * @return One of the MODE_ variables from PropertyInfo
	   */
	  public char getMode()
	  {
	    return mMode;
	  }

	  /**
	   * Get the name of the mode for this property.
	   *
	   * @return The name of the mode for this property
	   */
	  public String getModeName()
	  {
	    return PropertyInfoBase.getModeName(getMode());
	  }
	  /**
	   * Get the reference or path for this property.
	   *
	   * @return The string property path
	   */
	  public String getReference()
	  {
	    StringBuffer buff = StringBufferFactory.acquire(256);
	    ClipboardPage topLevelPage = getTopLevelPage();
	    if (topLevelPage != null)
	    {
	      buff.append(topLevelPage.getName());
	    }
	    buff.append(getReferenceFromTop());
	    String result = StringPool.add(buff);
	    StringBufferFactory.release(buff);
	    return result;
	  }

	  /**
	   * <p>Returns the reference from the top of the page, including any group or list
	   * subscripts, without the top-level page name.</p>
	   *
	   * @return the reference from the top of the page
	   */
	  String getReferenceFromTop()
	  {
	    return getReferenceFromTopHelper(false);
	  }

      /**
	   * Get the reference or path for this property that is relative to the top page of the stream.
	   *
	   * @return The string property path
       * @see PropertyReference#getRelativeTo(String) for a comparison
	   */
	  String getReferenceFromTopOfStream()
	  {
	    return getReferenceFromTopHelper(true);
	  }

	  private String getReferenceFromTopHelper(boolean aRelativeToTopOfStreamPage)
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    StringBuffer buff = StringBufferFactory.acquire(256);
	    if (parentPage != null)
	    {
	      if(aRelativeToTopOfStreamPage)
	      {
	    	  buff.append(parentPage.getReferenceFromTopOfStreamPage());
	      }
	      else
	      {
	    	  buff.append(parentPage.getReferenceFromTop());
	      }
	    }
	    // An element of a group is referenced as "(name)" and appended directly to the group's own
	    // path. All other properties use ".name".
	    if ((parentPage != null) && parentPage.isGroup())
	    {
	      buff.append('(').append(getName()).append(')');
	    }
	    else
	    {
	      buff.append('.').
	           append(getNameWithSubscript());
	    }
	    String result = StringPool.add(buff);
	    StringBufferFactory.release(buff);
	    return result;
	  }

	  String getNameWithSubscript()
	  {
	    String name = null;
	    // A list element's name is derived each time from its parent and its one-based position.
	    // For example, the second element of Items is "Items(2)".
	    if (isListElement())
	    {
	      ClipboardProperty parentProp = getParentProperty();
	      StringBuffer refBuff = StringBufferFactory.acquire(256);
	      refBuff.append(parentProp.getName()).append('(').
	        append(indexOf()).append(')');
	      name = StringPool.add(refBuff);
	      StringBufferFactory.release(refBuff);
	    }
	    else
	    {
	      name = mName;
	    }
	    return name;
	  }
	/**
	   * Determine if this property is read-only (protected) or not.
	   *
	   * @return true if this property is read-only, false if not
	   */
	  public boolean isReadOnly()
	  {
		  ClipboardPage topLevelPage = getTopLevelPage();
		  return (topLevelPage != null) && topLevelPage.isReadOnly();

	  }

	  /**
	   * Get the type for this property. The type describes what kind of value it contains.
	   *
	   * @return One of the letters corresponding to a MdPropertyInfo TYPE_ to set.
	   */
	  public char getType()
	  {
	    return PropertyInfoBase.getTypeFromEntryCode(mEntryCode);
	  }

	  /**
	   * Get the type name for this property. The type name describes what kind of value it contains.
	   *
	   * @return One of the type names corresponding to a PropertyInfo TYPE_ to set.
	   */
	  public String getTypeName()
	  {
	    return PropertyInfoBase.getTypeName(getType());
	  }

	  /**
	   * Get the maximum length of the property's value.
	   *
	   * @return The maximum length of the property's value
	   */
	  public int getMaxLength()
	  {
	    return getPropertyInfo().getMaxLength();
	  }

	  /**
	   * Check if the specified property has content error.
	   *
	   * @return true if the content is in error
	   **/
	  public boolean hasAttrError()
	  {
	    return PropertyInfoBase.isAttributePresent(getAttributeFromStream(), "@E");
	  }
	  /**
	   * Checks the attribute on whether the property is marked as having an invalid (external error) value.
	   *
	   * @return true if the property is marked invalid
	   **/
	  public boolean hasAttrExternal()
	  {
	    return PropertyInfoBase.isAttributePresent(getAttributeFromStream(), "@X");
	  }

	  /**
       * <p>Checks the form attribute on whether the property is incompatible.</p>
	   *
	   * @return true if the property is incompatible
	   **/
	  public boolean hasAttrIncompatible()
	  {
	    return PropertyInfoBase.isAttributePresent(getAttributeFromStream(), "@I");
	  }

	  /**
       * <p>Checks the form attribute on whether the property is protected.</p>
	   *
	   * @return true if the property is protected
	   **/
	  public boolean hasAttrProtected()
	  {
	    return PropertyInfoBase.isAttributePresent(getAttributeFromStream(), "@P");
	  }

	  /**
	   * Checks the form attribute on whether the property is undefined.
	   *
	   * @return true if the property is undefined; otherwise, return false.
	   */
	  public boolean hasAttrUndefined()
	  {
	    return PropertyInfoBase.isAttributePresent(getAttributeFromStream(), "@U");
	  }

	  /**
	   * Examine the value of this property and check if it matches the rules in the property's dictionary
	   * definition.
	   * The rules consist of the property's type and other attributes.
	   *
	   * @return true if the current value is invalid according to the definition
	   */
	  public boolean hasInvalidValue()
	  {
	    // Validation runs only while the "@X" attribute is absent. Once it is set, it stays until
	    // setAsValid removes it.
	    if (!hasAttrExternal())
	    {
	      validate();
	    }
	    return hasAttrExternal();
	  }

	  /**
	   * Examine the value of this property and check if it matches the rules in the property's dictionary
	   * definition.
	   * The rules consist of the property's type and other attributes.
	   *
	   * @return true if the current value is valid according to the definition
	   */
	  public boolean hasValidValue()
	  {
	    if (!hasAttrExternal())
	    {
	      validate();
	    }
	    return !hasAttrExternal();
	  }

	  /**
	   * Perform validation
	   *
	   */
	  void validate()
	  {
	    DictionaryImpl dict = (DictionaryImpl) getDictionary();
	    if (dict != null)
	    {
	      dict.validateIfDefined(this,true); // do strict
	    }
	    else
	    {
	      ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
	      // validation is skipped when the parent page does not use dictionary lookup
	      if ((parentPage != null) && !parentPage.useDictionaryLookup())
	      {
	        return;
	      }
          if (PREnvironment.isEnvironmentInitialized())
          {
            throw new PRRuntimeException("Dictionary reference not available in this thread.");           
          }
          else
          {
            oLog.error("Could not validate "+getReference()+".  Dictionary is not available.");
          }
	    }
	  }

	  void setTopLevelPageCache(ClipboardPage aTopLevelPage)
	  {
		  // do nothing
	  }

	  /**
	   * <p>Get the page of this group property with the specified subscript.</p>
	   *
	   * @param aGroupSubscript The subscript of the element to return
	   * @return The Page stored under the subscript
	   */
	  public ClipboardPage getPageValue(String aGroupSubscript)
	  {
	    return getPageValue().getPage(aGroupSubscript);
	  }

	  /**
	  * Synchronizes the list elements of this property with the number of elements in the stream
	  * (or in the Java object for Java-backed lists).
	  */
	  void initContainer()
	  {
	    if (isList())
	    {
	      if(mListValues == null)
	      {
	        mListValues = new ArrayList();
	      }

        // The size stays 0 when there is no parent page. The trimming below then empties the list.
        int sizeInStream = 0;        
        StreamPageImpl parentPage = (StreamPageImpl) getParentPage();
        if (parentPage != null)
	      {
          // reference lists and page lists on Java pages take their size from the Java object
          if ( (mMode != 'y') &&
              ((mMode != 'L') || 
                  !(parentPage.isJavaPage() && parentPage.isJavaPage(getReferenceFromTop())) ) )
          {
            sizeInStream = parentPage.
              sizeInStream(mName, null, -1, mMode, false);
          }
          else
          {
            sizeInStream = getJavaPropertySize();
          }
        }
	      
        int sizeInList = mListValues.size();
	      if(sizeInStream > sizeInList)
	      {
	        // a new row was added
	        char elementMode = PropertyInfoBase.convertAggregateModeToScalar(mMode);
	        // Each new element gets the scalar form of the list mode, with an entry code derived
	        // from the list's own entry code. For example, a list mode of 'L' produces elements in
	        // 'S' mode.
	        String elementEntryCode = DictionaryCache.getPropertyInfo(mEntryCode).changeMode(elementMode).toString();
	        for(int i = 0; i < (sizeInStream - sizeInList); i++)
	        {
	          StreamPropertyImpl elem = (StreamPropertyImpl) ClipboardPropertyFactory.acquire(this);
	          elem.mMode = elementMode;
	          elem.mEntryCode = elementEntryCode;
	          elem.setParent(this);
	          elem.mIsListElement = true;
	          mListValues.add(elem);
	        }
	      }
	      else if(sizeInStream < sizeInList)
	      {
	        for(int i = 0; i < (sizeInList - sizeInStream); i++)
	        {
	          // Surplus elements are removed from the front. Element objects are therefore not
	          // tied to particular rows; their names come from their position through indexOf.
	          mListValues.remove(0);
	        }
	      }
	    }
	   }

	  void lookupDictionaryDefinition()
	  {
	    // do nothing by default
	  }

	  void lookupDictionaryDefinition(boolean aMessageUponMismatch)
	  {
	    // do nothing by default
	  }

	  /**
	   * Get the string value of this group property with the specified subscript.
	   *
	   * @param aGroupSubscript Subscript of the group which is needed.
	   * @return The String of the specified group property.
	   */
	  public String getStringValue(String aGroupSubscript)
	  {
	    return getPageValue().getString(aGroupSubscript);
	  }

	  /**
	   * Check if this property does not have any actual value.
	   *
	   * @return true if the property is empty or has no parent page
	   */
	  public boolean isEmpty()
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage == null)
	    {
	      return true;
	    }
	    return parentPage.isEmpty(getNameWithSubscript());
	  }


	  void addToList(boolean usePosition, int aAtPosition, Object aValue,
			  boolean aBypassReadOnly, boolean aTrackChange,
			  boolean aExpandingStream)
	  {
	    // An unknown property becomes an indistinct list before its element type is known. The
	    // first value added then narrows the list to a specific list mode.
	    if (isUnknown())
	    {
	      setMode('u');
	    }
	    if (isIndistinctList() &&
	         !(aValue instanceof String) && !(aValue instanceof ClipboardPage) &&
	         !(aValue instanceof ClipboardProperty) &&
	         !(aValue instanceof StringMap) )
	    {
	      setMode('o');
	    }
	    initContainer();

	    StringBuffer buff = StringBufferFactory.acquire(256);
	    buff.append(getName()).append('(');
	    if (usePosition)
	    {
	      // The "<insert>n" and "<append>" subscripts are passed to the parent page as the element
	      // reference for the insert or append.
	      buff.append("<insert>").append(aAtPosition);
	    }
	    else
	    {
	      buff.append("<append>");
	    }
	    buff.append(')');
	    String elementRef = StringPool.add(buff);
	    StringBufferFactory.release(buff);
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPage();

	    boolean putAPage = false;
	    // A null value adds an empty element of the list's kind. Object lists get a null object,
	    // string and reference lists get "", and all other lists get a null page.
	    if (aValue == null)
	    {
	      if (checkMode() == 'o')
	      {
	    	parentPage.putObjectOverride(elementRef, null,
	                                   aBypassReadOnly, !aExpandingStream, aTrackChange);
	      }
	      else if ( (checkMode() != 'l') &&
	              (checkMode() != 'y') )
	      {
	    	parentPage.putPageOverride(elementRef, null,
	                                 aBypassReadOnly, !aExpandingStream, aTrackChange);
	      }
	      else
	      {
	    	parentPage.putStringOverride(elementRef, "",
	                                   aBypassReadOnly, !aExpandingStream, aTrackChange);
	      }
	    }
	    else if (checkMode() == 'o')
	    {
	      if ((aValue instanceof ClipboardPropertyBase) &&
	          ((ClipboardPropertyBase) aValue).checkMode() == 'J')
	      {
	        aValue = ((ClipboardPropertyBase) aValue).getObjectValue();
	      }
	      parentPage.putObjectOverride(elementRef, aValue,
	                                   aBypassReadOnly, !aExpandingStream, aTrackChange);
	    }
	    else if (aValue instanceof String)
	    {
	      if (isIndistinctList())
	      {
	        setMode('l');
	      }
	      parentPage.putStringOverride(elementRef, (String) aValue,
	                                   aBypassReadOnly, !aExpandingStream, aTrackChange);
	    }
	    else if (aValue instanceof ClipboardPage)
	    {
	      if (isIndistinctList())
	      {
	        setMode('L');
	      }
	      parentPage.putPageOverride(elementRef, (ClipboardPageBase) aValue,
	    		  					   aBypassReadOnly, !aExpandingStream, aTrackChange);
	      putAPage = true;
	    }
	    else if (aValue instanceof ClipboardProperty)
	    {
	      ClipboardPropertyBase prop = (ClipboardPropertyBase) aValue;
	      if ((prop.checkMode() != 's') &&
	          (prop.checkMode() != 'r'))
	      {
	        if (prop.checkMode() == 'S')
	        {
	          addToList(usePosition, aAtPosition, prop.getPageValue(), aBypassReadOnly, aTrackChange, aExpandingStream);
	          putAPage = true;
	        }
	        else if (prop.checkMode() == 'J')
	        {
	          addToList(usePosition, aAtPosition, prop.getObjectValue(), aBypassReadOnly, aTrackChange, aExpandingStream);
	        }
	        else if (prop.checkMode() == '?')
	        {
	          if (checkMode() == 'o')
	          {
	            addToList(usePosition, aAtPosition, null, aBypassReadOnly, aTrackChange, aExpandingStream);
	          }
	          else if (checkMode() == 'L')
	          {
	            addToList(usePosition, aAtPosition, prop.getPageValue(), aBypassReadOnly, aTrackChange, aExpandingStream);
	            putAPage = true;
	          }
	          else if ( (checkMode() == 'l') ||
	                  (checkMode() == 'y') ||
	                  (checkMode() == '?') ||
	                  (checkMode() == 'u') )
	          {
	            addToList(usePosition, aAtPosition, "", aBypassReadOnly, aTrackChange, aExpandingStream);
	          }
	          else
	          {
	            throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(),
	                "addToList(boolean, int, Object, boolean)", "List");
	          }
	        }
	        else
	        {
	          throw new InvalidParameterException("aValue",this.getClass().getName(),"addToList(boolean, int, Object, boolean)",
	              "ClipboardProperty value must have mode of String, Page, or Java Object");
	        }
	      }
	      else
	      {
	        addToList(usePosition, aAtPosition, prop.getStringValue(), aBypassReadOnly, aTrackChange, aExpandingStream);
	      }
	    }
	    else if (aValue instanceof StringMap)
	    {
	      if (isIndistinctList())
	      {
	        setMode('L');
	      }
	      if (checkMode() != 'L')
	      {
	        throw new InvalidParameterException("aValue",this.getClass().getName(),"addToList(boolean, int, Object, boolean)",
	                    "class \""+aValue.getClass().getName()+"\" does not match mode \""+getModeName()+
	                    "\" of property \""+getReference()+"\"");
	      }
	      if (isLightweight())
	      {
	        addLightweightRow(usePosition, aAtPosition, (StringMap) aValue);
	      }
	      else
	      {
	        ClipboardPageBase pageValue = (ClipboardPageBase) parentPage.getPage(elementRef);
	        pageValue.putAll( (StringMap) aValue,
	                          (byte) 1,
	                          !aTrackChange, (ClipboardPageBase) pageValue.getTopLevelPage("Code-"),
	                          false);  // don't override protected
	        putAPage = true;
	      }
	    }
	    else
	    {
	      throw new InvalidParameterException("aValue",this.getClass().getName(),"addToList(boolean, int, Object, boolean)",
	                    "class \""+aValue.getClass().getName()+"\" does not match mode \""+getModeName()+
	                    "\" of property \""+getReference()+"\"");
	    }

	    // Added pages are tracked by their final subscript. An append is tracked as "<last>"
	    // because its index is not known here.
	    if(putAPage && aTrackChange)
	    {
	      buff = StringBufferFactory.acquire(256);
	      buff.append(getName()).append('(');
	      if (usePosition)
	      {
	        buff.append(aAtPosition);
	      }
	      else
	      {
	        buff.append("<last>");
	      }
	      buff.append(')');
	      String addedElementRef = StringPool.add(buff);
	      StringBufferFactory.release(buff);
	      ((ClipboardPropertyBase) parentPage.getProperty(addedElementRef)).trackChange(null);
	    }
	    // Only change tracking is recorded here. There is no old value to compare, so null is
	    // passed.
	    noteChangeToValue(aTrackChange, null);
	  }

	  /**
	   * <p>Add an item with the given subscript to this group property.</p>
	   *
	   * @param aGroupSubscript subscript of the new element
	   * @param aValue Value to assign
	   * @exception InvalidParameterException
	   *   If the object for this call does not match the mode of this property.
	   */
	  public void add(String aGroupSubscript, Object aValue)
	  {
	    StringBuffer buff = StringBufferFactory.acquire(256);
	    buff.append('.').append(getName()).append('(').
	          append(aGroupSubscript).append(')');
	    String elementRef = StringBufferFactory.exchangeForString(buff);
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPage();

	    boolean putAPage = false;
	    if (isUnknown())
	    {
	      setMode('U');
	    }
	    if (isIndistinctList() &&
	         !(aValue instanceof String) && !(aValue instanceof ClipboardPage) &&
	         !(aValue instanceof ClipboardProperty) )
	    {
	      setMode('O');
	    }
	    if (aValue == null)
	    {
	      if (checkMode() == 'O')
	      {
	    	parentPage.putObject(elementRef, null);
	      }
	      else if (checkMode() == 'g')
	      {
	    	parentPage.putString(elementRef, "");
	      }
	      else
	      {
	    	parentPage.putPage(elementRef, null);
	      }
	    }
	    else if (checkMode() == 'O')
	    {
	      if ((aValue instanceof ClipboardPropertyBase) &&
	          ((ClipboardPropertyBase) aValue).checkMode() == 'J')
	      {
	        aValue = ((ClipboardPropertyBase) aValue).getObjectValue();
	      }
	      parentPage.putObject(elementRef, aValue);
	    }
	    else if (aValue instanceof String)
	    {
	      if (isIndistinctList())
	      {
	        setMode('g');
	      }
	      parentPage.putString(elementRef, (String) aValue);
	    }
	    else if (aValue instanceof ClipboardPage)
	    {
	      if (isIndistinctList())
	      {
	        setMode('G');
	      }
	      parentPage.putPage(elementRef, (ClipboardPageBase) aValue);
	      putAPage = true;
	    }
	    else if (aValue instanceof ClipboardProperty)
	    {
	      ClipboardPropertyBase prop = (ClipboardPropertyBase) aValue;
	      if ((prop.checkMode() != 's') &&
	          (prop.checkMode() != 'r'))
	      {
	        if (prop.checkMode() == 'S')
	        {
	          add(aGroupSubscript, prop.getPageValue());
	          putAPage = true;
	        }
	        else if (prop.checkMode() == 'J')
	        {
	          add(aGroupSubscript, prop.getObjectValue());
	        }
	        else if (prop.checkMode() == '?')
	        {
	          if (checkMode() == 'O')
	          {
	        	add(aGroupSubscript, null);
	          }
	          else if (checkMode() == 'G')
	          {
	        	add(aGroupSubscript, prop.getPageValue());
	            putAPage = true;
	          }
	          else if ( (checkMode() == 'g') ||
	                  (checkMode() == '?') ||
	                  (checkMode() == 'U') )
	          {
	        	add(aGroupSubscript, "");
	          }
	          else
	          {
	            throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(),
	                "add(String, Object)", "Group");
	          }
	        }
	        else
	        {
	          throw new InvalidParameterException("aValue",this.getClass().getName(),"add(String, Object)",
	              "ClipboardProperty value must have mode of String, Page, or Java Object");
	        }
	      }
	      else
	      {
	    	add(aGroupSubscript, prop.getStringValue());
	      }
	    }
	    else
	    {
	      throw new InvalidParameterException("aValue",this.getClass().getName(),"add(String, Object)",
	                    "class \""+aValue.getClass().getName()+"\" does not match mode \""+getModeName()+
	                    "\" of property \""+getReference()+"\"");
	    }
	    if(putAPage)
	    {
	      ClipboardPropertyBase pageElement = (ClipboardPropertyBase) parentPage.getProperty(elementRef);
	      pageElement.trackChange(null);
	      // pxSubscript is written with the default String attribute, and track-change is false,
	      // so it is not recorded as a separate change.
	      parentPage.putStringOverride(PropertyReference.addProperty(elementRef, "pxSubscript"), aGroupSubscript,
	                                   PropertyInfoBase.getDefaultAttribute('s'), true, false, false);
	    }
	    // Group adds are always tracked, unlike addToList, which follows its flag.
	    noteChangeToValue(true, null);
	  }

	  /**
	   * Determine if this property is "special" according to its attribute string.
	   */
	  public boolean isSpecial()
	  {
	    return PropertyInfoBase.isSpecial(getAttribute());
	  }

	  /**
	   * Add a single message to this object.
	   *
	   * @param aMsgDescr The message string
	   */
	  public void addMessage(String aMsgDescr)
	  {
	    addMessage(aMsgDescr, null);
	  }

	  /**
	   * Add a single message to this object.
	   *
	   * @param aSourceId The source ID for this message
	   * @param aMsgDescr The message string
	   * @param aPropName The name of the property the message refers to
	   */
	  public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
	  {
	    addMessage(aMsgDescr, aPropName);
	  }

	  /**
	   * Add a single message to this object.
	   *
	   * @param aMsgDescr The message string
	   * @param aPropName The name of the property the message refers to
	   */
	  public void addMessage(String aMsgDescr, String aPropName)
	  {
	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (aPropName == null)
	    {
	      parentPage.addMessage(aMsgDescr, getNameWithSubscript());
	    }
	    else
	    {
	      // A message that names a property is prefixed with a tab and "[Class.Prop]". For
	      // example, class "Data-X" and property "Age" give "\t[Data-X.Age]" followed by the
	      // message.
	      String className = null;
        className = parentPage.getClassName();
        
	      StringBuffer msg = StringBufferFactory.acquire();
	      msg.append('\t');
	      msg.append( '[' ).append( className ).append( '.' ).append( aPropName ).append( ']' );
	      msg.append( aMsgDescr );
	      parentPage.addMessage(StringBufferFactory.exchangeForString(msg), getNameWithSubscript());
	    }
	  }

	   /**
	   * Clears all the messages for the given source.
	   *
	   * @param aSourceId the source ID for the messages to be cleared
	   * @return always false for stream properties
	   */
	  public boolean clearMessage(String aSourceId)
	  {
	 	return false;
	  }

	  /**
	  * This cannot be accessed externally because it could introduce this function into places
	  * like the system messages page, which would not be expected by users.
	  */
	  void clearMessages(boolean aOverrideReadOnly, boolean aExternalMessages)
	  {
	    if (!aOverrideReadOnly && isReadOnly())
	    {
	      throw new ReadOnlyException(getReference(), this.getClass().getName(), "clearMessages()");
	    }

	    // keep messages of an externally invalidated property unless external messages are included
	    if (!aExternalMessages && hasAttrExternal())
	    {
	      return;
	    }

	    StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
	    if (parentPage != null)
	    {
	      parentPage.clearMessages(getNameWithSubscript());
	    }
	  }
	  /**
	  * Clears the "protected" attribute of this property.
	   */
	  public void clearAttrProtected()
	  {
	    if (isReadOnly())
	    {
	      throw new ReadOnlyException(getReference(), this.getClass().getName(), "clearAttrProtected()");
	    }
	    if (hasAttrProtected())
	    {
	      String attr = PropertyInfoBase.removeAttribute(getAttribute(), "@P");
	      setAttribute(attr);
	    }
	  }

	  /**
	   * Get the value of this property as a page.  This is used when this property contains a page.
	   *
	   * @return The value as a page.
	   */
	  public ClipboardPage getPageValue()
	  {
	    return (ClipboardPage) getValue('S');
	  }

	  ClipboardPage getPageValueIfPresent()
	  {
		  ClipboardPage parentPage = getParentPageOrGroup();
		  return ((StreamPageImpl) parentPage).getPage(getNameWithSubscript(), null, true, false, 'S');
	  }

	  /**
	   * Get the value of this property as a string.
	   *
	   * @return The value as a string.
	   */
	  public String getStringValue()
	  {
	    return (String) getValue('s');
	  }

	  /**
	   * Get all of the messages as a single string. Lines are separated by new line (\n) characters.
	   *
	   * @return All messages with line breaks between each message string.
	   */
	  public String getMessages()
	  {
    	StreamPageImpl parentPage = (StreamPageImpl) getParentPageOrGroup();
        return parentPage.getMessages(getNameWithSubscript());
	  }

	  /**
	   * Get the number of messages written to this property.
	   *
	   * @return The number of messages
	   */
	  public int getMessageCount()
	  {
	    // The count is one more than the number of newlines. For example, "a\nb\nc" gives 3, and
	    // an empty string gives 0.
	    String msgs = getMessages();
	    if (msgs.length() == 0)
	    {
	      return 0;
	    }
	    int msgCount = 1;
	    int index = msgs.indexOf('\n');
	    while (index >= 0)
	    {
	      msgCount++;
	      index = msgs.indexOf('\n',index+1);
	    }
	    return msgCount;
	  }

	  /**
	  * <p>Sets the "protected" attribute of this property.</p>
	   */
	  public void setAttrProtected()
	  {
	    if (isReadOnly())
	    {
	      throw new ReadOnlyException(getReference(), this.getClass().getName(), "setAttrProtected()");
	    }
	    if (!hasAttrProtected())
	    {
	      String attr = PropertyInfoBase.addAttribute(getAttribute(), "@P");
	      setAttribute(attr);
	    }
	  }

	   void setLightweightValues(ClipboardProperty aValue)
	   {
		   // placeholder for any appropriate implementation classes
	   }

	  /**
	   * Set the entrycode for this property.
	   *
	   * @param aEntryCode The entrycode to set
	   */
	  public void setEntryCode(String aEntryCode)
	  {
        String attr = getAttribute();
        setAttribute(PropertyInfoBase.changeEntryCode(attr, aEntryCode));
	  }

	  /**
	   * Retrieve a string property from the page at the given list index.
	   *
	   * @param aIndex The index in the list to retrieve.
	   * @param aPropertyName The property to retrieve
	   * @return the string value
	   */
	  public String getStringValue(int aIndex, String aPropertyName)
	  {
	    return getPageValue(aIndex).getString(aPropertyName);
	  }


	  ////////////////////////////////////////////////////////////
	  //  Lightweight Lists - NYI
	  ////////////////////////////////////////////////////////////
	  /**
	   * Determine if this property is part of a lightweight list or not.
	   *
	   * @return always false for stream properties
	   */
	  public boolean isLightweight()
	  {
	    return false;
	  }

	  public List getColumnNames()
	  {
	    throw new PRRuntimeException("lightweight lists not supported");
	  }

	  public List getColumnInfos()
	  {
	    throw new PRRuntimeException("lightweight lists not supported");
	  }

	  /**
	   * Get the String representation of this object. Only valid for objects of mode string.
	   * @return The String value, or zero-length string if not a String property (contains String value only)
	   */
	  public String toString()
	  {
	    if (!isString())
	    {
	      return "";
	    }
	    return getStringValue();
	  }

	  /**
	   * Get the string value without auto-chaining.
	   *
	   * @return the raw string value
	   */
	  public String getRawStringValue()
	  {
	    return (String) getValue('s', true);
	  }

	public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public String getReferenceString() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public String getReferencePageNameString() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public boolean hasReference() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public ClipboardPage createInternalPage() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public void resolveReferenceProperty() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public int getReferenceParentLevel() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public void resolveReferenceProperty(int aIndex) {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public void resolveReferenceProperty(String aSubscript) {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public boolean resetReferenceInformation() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public String getReferenceInformation() {
		throw new UnsupportedOperationException("not supported with Stream Properties");
	}

	public boolean setValueOverride(Object aValue,boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper, boolean aRequireReference) {
		return setValueOverride(aValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
	}

	public boolean isDefinedAsReference() {
		throw new UnsupportedOperationException("not supported");
	}
	}

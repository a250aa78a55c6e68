/*
 * Ties one class name to its definition and answers dictionary questions about that class: whether
 * a clipboard page or property conforms to it, how a property reference resolves, and where the
 * class sits among its relatives. Instances come from the static factory, which hands back shared
 * instances for unknown and classless names. Its second, larger job is checking a property, alias
 * or qualifier rule page and building the compact entry code stored in pzEntryCode. The checker
 * runs key and naming checks, then inherited constraints, then mode-specific checks; it writes the
 * entry code only if the page is still valid at the end. The mode and type tables are static and
 * shared; each instance also caches the class rule page behind a soft reference.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.CacheBridgeAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoDatum;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.propertyvalidators.PropertyTypeChangeHelper;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Exposes information about a class definition through the {@link EngineClassInfo} interface.
 * Only the soft reference to the page holding the class rule is updated after construction.
 */
public final class ClassInfoImpl implements EngineClassInfo
{
  /**
   * Registered with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ClassInfoImpl.java 184792 2016-03-31 09:34:21Z builduser $");

  /**
   * Read once when the class loads, from a compatibility setting that defaults to true.
   * checkTableSpecs uses it to decide whether a prompt list with no non-blank entries is reported
   * as empty and stops further table checks.
   */
  protected static boolean gB21550;
  static
  {
    gB21550 = PREngineProvider.getExec().getSettings().getAsBoolean( "/Compatibility/UseB21550", true );
  }

  /**
   * Read once when the class loads and false by default. When true, checkPropertyDefinition skips
   * the reference-property checks on page-mode definitions (Java page and lightweight list
   * conflicts).
   */
  private static final boolean gDisableReferenceProperties;

  static
  {
    gDisableReferenceProperties = PREngineProvider.getExec().getSettings().getAsBoolean( "Compatibility/DisableReferenceProperties",
                false );
  }

  /**
   * A rule that a property definition refers to, given as object class, class name and entry name
   * (for example an activity named in pyOnObjChange). The checker collects these in a HashSet. The
   * class does not override equals or hashCode, so the set tells entries apart by identity only.
   */
  private class RuleRef
  {
    protected String mObjClass;
    protected String mClassName;
    protected String mEntryName;

    private RuleRef()
    {
    }

    protected RuleRef( String aObjClass, String aClassName, String aEntryName )
    {
      mObjClass = aObjClass;
      mClassName = aClassName;
      mEntryName = aEntryName;
    }
  }

  private static final LogHelper oLog = new LogHelper( ClassInfoImpl.class );
  /**
   * Reserved qualifier name. checkQualifiers adds an empty qualifier under this name when a
   * property has none, and the checker flags a qualifier rule whose name equals it in any case.
   */
  private static final String sNoQualifier = "none";

  /** Property mode names to the mode characters of entry codes, filled by initializeMaps. */
  private static final java.util.HashMap mModeMap = new java.util.HashMap();

  /** Property type names to the type characters of entry codes, filled by initializeMaps. */
  private static final java.util.HashMap mTypeMap = new java.util.HashMap();

  /**
   * mClassless is true only for an empty name. mUndefinedClass is true when no class definition
   * was found, which includes the one-character name "+". mAnyClass is true only for "+", and it
   * makes an undefined instance pass page and property validation instead of failing.
   */
  private final boolean mUndefinedClass, mClassless, mAnyClass;

  private final DictionaryImpl mOwningDictionary;
  private final RulesetContext mContext;
  private final EngineClassDefinition.I mClassDef;
  /**
   * Cache of the class rule page that fromDefinition reads. It is filled on first use, reloaded
   * after the garbage collector clears it, and replaced under mLock; every other field is fixed by
   * the constructor.
   */
  private SoftReference<ClipboardPage> mClassDefinition;
  private final CacheBridge mCacheBridge;
  /**
   * Null in the two shared singletons. They never reach the code that takes the lock, because
   * fromDefinition returns "" first for classless and undefined instances.
   */
  private final Lock mLock;

  /**
   * Checks every property on a page against this class and records the result with setValid.
   * Undefined classes pass only with mAnyClass, and classless ones always pass. For other classes
   * a top-level page must have a concrete class that is not an Embed- class. Each property is then
   * either checked by its own definition or handled as unknown. Properties held as streams are
   * skipped unless aForceExpand asks for them to be expanded first. One failing property marks the
   * page invalid, but the walk goes on, so every problem gets its message.
   */
  public final boolean validate(ClipboardPage aPage, boolean aForceExpand)
  {
    if (mUndefinedClass)
    {
      ((ClipboardPageAPI)aPage).setValid(mAnyClass);

      if (!mAnyClass && oLog.isDebugEnabled())
      {
        oLog.debug("Validation failed. " + aPage.getClassName()
                      + " is undefined on " + aPage.getReference());
      }

      return mAnyClass;
    }
    if (mClassless)
    {
      ((ClipboardPageAPI)aPage).setValid(true);
      return true;
    }
    // Drops error list and index data left on the page before checking again. A RuntimeException
    // thrown while removing the error list is ignored so that validation still runs.
    if (aPage.containsKey("pxErrorList"))
    {
      try
      {
        aPage.remove("pxErrorList");
      }
      catch (RuntimeException e)
      {
      }
    }
    if (aPage.containsKey("pyIndexes"))
    {
      aPage.remove("pyIndexes");
    }
    // Only a page with no parent is tested here. An abstract class gets the
    // InvalidClassForInstance message. A concrete class whose name starts with "Embed-", such as
    // "Embed-Address", gets InvalidClassForTopLevel, because embedded classes are meant to sit
    // inside another page.
    if ((aPage.getParentPage() == null) && (!mClassDef.isConcrete() || mClassDef.getName().regionMatches(0, "Embed-", 0, "Embed-".length())))
    {
      aPage.addMessage( mClassDef.isConcrete() ? "InvalidClassForTopLevel\tEmbed-" : "InvalidClassForInstance\tAbstract" , "pxObjClass");
      ((ClipboardPageAPI)aPage).setValid(false);
      return false;
    }

    Set entries = aPage.entrySet();
    Iterator it = entries.iterator();
    boolean valid = true;
    String key = null;
    String refName = null;
    ClipboardPropertyAPI prop = null;
    com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = null;

    while (it.hasNext())
    {
      prop = (ClipboardPropertyAPI)((Map.Entry)it.next()).getValue();
      key = prop.getName();
      // Property names starting with "pz" in any case, such as "pzInsKey" or "PZFoo", are skipped
      // entirely and never checked against the dictionary.
      if (key.regionMatches( true, 0, "pz", 0, 2 ))
        continue;
      refName = "." + key;
      // Without aForceExpand a stream-backed property is left unread and unchecked. With it, the
      // stream is expanded in place so its values can be checked like any other property.
      if (prop.hasPropertyStream())
      {
        if (!aForceExpand )
          continue;

        prop.expandStream();
      }

      // The lookup uses the dotted reference, with wildcards off and case ignored. So a property
      // named "customername" still finds a definition spelled "CustomerName".
      pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) getImmutablePropertyInfo( refName );
      if (pi == null)
      {
        // 0 removes unknown properties; any other option treats them as undefined
        int aOption = 2;
        switch (aOption)
        {
          case 0:
            aPage.remove( refName );
            break;
          default:
            // An unknown property that is empty is removed from the page and does not affect
            // validity. pxListSubscript is left as it is. Any other unknown property whose mode
            // and type are both known is marked undefined and still counts as valid. Only when
            // either mode or type is '?' does it add ContainsUndefinedProperty to its parent and
            // fail the page.
            if (prop.isEmpty())
            {
              prop.removeFromClipboard();
            }
            else
            {
              if (!prop.getName().equals("pxListSubscript"))
              {
                if (prop.checkMode() != '?' && prop.getType() != '?')
                {
                  prop.setAttrUndefined();
                }
                else
                {
                  prop.getParentPage().addMessage( "ContainsUndefinedProperty\t" + prop.getReference() );
                  valid = false;
                }
              }
            }
            break;
        }
      }
      else
      {
        // Known properties delegate to their own definition's validate, which receives the same
        // aForceExpand flag so that nested pages follow the same expansion rule.
        if (!pi.validate( prop, aForceExpand ))
          valid = false;
      }
    }

    ((ClipboardPageAPI)aPage).setValid( valid );
    // A single summary message is added to the page, in addition to any per-property messages
    // added during the walk.
    if (!valid)
      aPage.addMessage( "DictionaryValidate\tErrors Detected." );

      return valid;
  }

  @Override
  public String toString()
  {
    return getClassName();
  }
  
  DictionaryImpl getOwner()
  {
    return mOwningDictionary;
  }

  /**
   * Validates one property against this class. Undefined and classless classes set the parent
   * page's validity the same way the page-level validate does. An unknown property is marked
   * undefined and returns false without touching the page's validity. A failing known property
   * marks the page invalid and adds the summary message only when the page was still valid, so
   * repeated failures add it once.
   */
  public final boolean validate(ClipboardProperty aProperty, boolean aForceExpand)
  {
    ClipboardPageAPI page = (ClipboardPageAPI)aProperty.getParentPage();
    if (mUndefinedClass)
    {
      page.setValid( mAnyClass );
      return mAnyClass;
    }
    if (mClassless)
    {
      page.setValid( true );
      return true;
    }

    com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) getImmutablePropertyInfo( aProperty.getName() );
    if (pi == null)
    {
      ((ClipboardPropertyAPI)aProperty).setAttrUndefined();
      return false;
    }
    boolean valid = pi.validate( aProperty, aForceExpand );
    if ( page.isValid() && !valid )
    {
      page.setValid( valid );
      page.addMessage( "DictionaryValidate\tErrors Detected." );
    }
    return valid;
  }

  /**
   * Reads one value from this class's own rule. A non-empty dictionary label answers "pyLabel"
   * directly. Otherwise the value comes from the cached class rule page, which is opened by
   * pxObjClass "Rule-Obj-Class" and pyClassName when the cache is empty or has been cleared. The
   * page is opened through the dictionary's ruleset context when there is one, and through the
   * current thread's database when there is not. A missing thread, a missing rule or a
   * DatabaseException gives "" and nothing is cached.
   */
  @Override
  public String fromDefinition(String aReference)
  {
    if ( isClassless() || isUndefined() )
      return "";

    if (aReference.equals( "pyLabel" )
        && mOwningDictionary.getLabel( mClassDef.getName() ) != null
        && !mOwningDictionary.getLabel( mClassDef.getName() ).equals( "" ))
    {
      return mOwningDictionary.getLabel( mClassDef.getName() );
    }

    ClipboardPage syncedPage = mClassDefinition != null ? mClassDefinition.get() : null;
    if (syncedPage == null)
    {
      syncedPage = ClipboardPageFactoryImpl.acquireSynchronized();
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-Class");
      keys.putString("pyClassName", mClassDef.getName());
      ClipboardPage unSynchedPage;
      try
      {
        if (mContext == null)
        {
          PRThread currentThread = ThreadContainer.get();
          if (currentThread == null)
            return "";
          unSynchedPage = currentThread.getDatabase().open( keys, false );
        }
        else
        {
          unSynchedPage = mContext.open(keys);
        }

        if (unSynchedPage == null)
        {
          return "";
        }
        // The opened rule is copied into the page from acquireSynchronized, and that copy is what
        // gets cached and read afterwards.
        syncedPage.replace( unSynchedPage );
      }
      catch (DatabaseException ex)
      {
        oLog.warn( "ClassInfo.fromDefinition()\tfailed to read the definition for class:" + mClassDef.getName() );
        return "";
      }
      // Only the store into mClassDefinition is locked, not the database read. Two threads that
      // miss the cache together each open the rule, and the one that stores last is kept.
      mLock.lock();
      try
      {
        mClassDefinition = new SoftReference<ClipboardPage>(syncedPage);
      }
      finally
      {
        mLock.unlock();
      }
    }

    return syncedPage.getString( aReference );
  }

  /**
   * Property-level definition values are resolved by the owning dictionary, keyed by this class
   * name.
   */
  @Override
  public String fromDefinition(String aPropertyName,String aReference)
  {
    return mOwningDictionary.fromDefinition( getClassName(), aPropertyName, aReference );
  }

  /**
   * Compares names exactly and with case. Null or empty names, and the shared instances that have
   * no definition, give false.
   */
  @Override
  public final boolean isDefinitionOf(String aClassName)
  {
    if ((aClassName == null) || (aClassName.length() == 0) || (mClassDef == null)) return false;
    return aClassName.equals( mClassDef.getName() );
  }

  @Override
  public final boolean isDefinitionOf(ClipboardPage aPage)
  {
    if ((aPage == null) || aPage.isEmpty() || (mClassDef == null)) return false;
    String className = aPage.getString( "pxObjClass" );
    // A page with no pxObjClass value is never treated as an instance of this class.
    if (className.length() == 0) return false;
    return className.equals( mClassDef.getName() );
  }

  /**
   * Looks only at the directed parent, one level up. A grandparent name gives false; isAncestorOf
   * answers for deeper levels.
   */
  @Override
  public final boolean isChildOf(String aClassName)
  {
    if ((aClassName == null) || (aClassName.length() == 0) || (mClassDef == null)) return false;
    ClassDefinition parentDef = mClassDef.getDirectedParent();
    if (parentDef == null) return false;
    return aClassName.equals( parentDef.getName() );
  }

  @Override
  public final boolean isChildOf(ClipboardPage aPage)
  {
    if ((aPage == null) || aPage.isEmpty() || (mClassDef == null)) return false;
    String className = aPage.getString( "pxObjClass" );
    ClassDefinition parentDef = mClassDef.getDirectedParent();
    if (parentDef == null) return false;
    return className.equals( parentDef.getName() );
  }

  /**
   * The candidate is resolved through DataProviderBridge and must be among this definition's
   * direct children. A name that does not resolve gives false.
   */
  public final boolean isParentOf(String aClassName)
  {
    if ((aClassName == null) || (aClassName.length() == 0) || (mClassDef == null)) return false;
    ClassDefinition potentialChild = DataProviderBridge.get().getClass(aClassName);
    if (potentialChild == null) return false;
    return mClassDef.getChildren().contains(potentialChild);
  }

  public final boolean isParentOf(ClipboardPage aPage)
  {
    if ((aPage == null) || aPage.isEmpty() || (mClassDef == null)) return false;
    String potentialChildName = aPage.getString( "pxObjClass" );
    if (potentialChildName.length() == 0) return false;
    ClassDefinition potentialChild = DataProviderBridge.get().getClass(potentialChildName);
    if (potentialChild == null) return false;
    return mClassDef.getChildren().contains(potentialChild);
  }

  public boolean isAncestorOf( String aClassName )
  {
    if ( aClassName == null || aClassName.length() == 0 || mClassDef == null )
      return false;

    return mClassDef.isAncestorOf( aClassName );
  }

  /**
   * Takes the name from getClassName rather than reading pxObjClass, and then uses the same
   * ancestor test as the string overload.
   */
  public boolean isAncestorOf( ClipboardPage aPage )
  {
    if (aPage == null || aPage.isEmpty() )
      return false;

    String potentialDescendant = aPage.getClassName();
    if ( potentialDescendant.length() == 0 )
      return false;

    return isAncestorOf( potentialDescendant );
  }

  public final String getJavaWrapperClass()
  {
    if (mClassDef == null) return "";
    return mClassDef.getJavaWrapperClassName();
  }

  public final boolean isConcrete()
  {
    return ((mClassDef != null) && mClassDef.isConcrete());
  }

  /**
   * True when the definition lists no children. It is false for the shared instances, which have
   * no definition.
   */
  public final boolean isFinal()
  {
    return ((mClassDef != null) && (mClassDef.getChildren().isEmpty()));
  }

  public final CacheBridgeAPI.I getCacheBridge()
  {
    return mCacheBridge;
  }

  /**
   * Never returns null. The shared instances, and a "+" instance, all report "", which equals and
   * hashCode rely on.
   */
  public final String getClassName()
  {
    if (mClassDef == null) return "";
    String name = mClassDef.getName();
    return (name == null) ? "" : name;
  }

  public final String getParentClassName()
  {
    if (mClassDef == null) return "";
    if (mClassDef.getDirectedParent() == null) return "";
    String name = mClassDef.getDirectedParent().getName();
    return (name == null) ? "" : name;
  }

  public final boolean isClassless()
  {
    return mClassless;
  }

  public final boolean isUndefined()
  {
    return mUndefinedClass;
  }

  /**
   * Wraps the shared immutable definition in a PropertyInfoPublic together with this class and the
   * first property name of the reference. A reference with no definition gives null.
   */
  public final PropertyInfo getPropertyInfo(String aRelativeReference)
  {
    PropertyInfoImpl immProp = (PropertyInfoImpl)getImmutablePropertyInfo(aRelativeReference);
    if (immProp == null) return null;
    return new PropertyInfoPublic( this,
                                   PropertyReferenceImpl.getFirstProperty( aRelativeReference ),
                                   immProp );
  }

  /**
   * Returns the definition of the last property in the reference, following embedded
   * page and page list properties down the reference.
   * 
   * @param aRelativeReference
   * @return the ImmutablePropertyInfo representing the last property in the property reference or null if an error occurs
   */
  public final ImmutablePropertyInfo getImmutableTerminalPropertyInfo(
    String aRelativeReference )
  {
    return getImmutableTerminalPropertyInfo( aRelativeReference, false );
  }

  /**
   * Walks down a reference through embedded page properties. For ".Address.City", the info for
   * Address (page mode) supplies its embedded class. The first segment is removed, leaving City to
   * be looked up in that class. The walk stops when the reference runs out, when a class is
   * missing, or at the first property that is not a page, page list or page group. That non-page
   * info is returned even if more of the reference follows it. A bare ".Address" returns the info
   * for Address itself.
   */
  public final ImmutablePropertyInfo getImmutableTerminalPropertyInfo(
    String aRelativeReference, boolean aReferenceMayContainWildCards )
  {
    ImmutablePropertyInfo pi = getImmutablePropertyInfo( aRelativeReference,
                                                         aReferenceMayContainWildCards );
    String reference = aRelativeReference;

    String className = null;
    ClassInfo ci;

    // The loop runs only while pi is page, page list or page group mode, so the else that clears
    // pi is reached only for other aggregate modes that those tests accept.
    while ( pi != null && (pi.isModePage() || pi.isModePageList() || pi.isModePageGroup()) )
    {
      if ( pi.isModePageList() || pi.isModePageGroup() )
      {
        className = pi.getEmbeddedPageClass();
      }
      else if ( pi.isModePage() )
      {
        className = pi.getEmbeddedPageClass();
      }
      else
      {
        pi = null;
        break;
      }

      // Only the null check is made here. An undefined embedded class still ends the walk, because
      // getImmutablePropertyInfo returns null for undefined classes.
      ci = mOwningDictionary.getClassInfo( className );
      if ( ci == null )
      {
        pi = null;
        break;
      }
      reference = PropertyReferenceImpl.removeFirstProperty( reference );
      if ( reference == null || reference.length() == 0 )
      {
        break;
      }
      // keep looking
      pi = ((EngineClassInfo)ci).getImmutablePropertyInfo( reference,
                                                     aReferenceMayContainWildCards );
    }
    // return what we've found
    return pi;
  }

  /**
   * The overloads default wildcards to off, case-insensitive matching to on and the clipboard
   * property to null.
   */
  public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference)
  {
    return getImmutablePropertyInfo(aRelativeReference, false);
  }

  public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards)
  {
    return getImmutablePropertyInfo(aRelativeReference, aReferenceMayContainWildCards, true);
  }

  public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards, boolean aIgnoreCase)
  {
    return getImmutablePropertyInfo( aRelativeReference, aReferenceMayContainWildCards, aIgnoreCase, null );
  }
  
  public ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards, ClipboardPropertyAPI aProp)
  {
    return getImmutablePropertyInfo( aRelativeReference, aReferenceMayContainWildCards, true, aProp );
  }
  
  /**
   * Undefined classes and null or empty references give null. Otherwise the first property name is
   * taken from the reference, its datum is fetched from the dictionary, and the subscript and case
   * rules are applied to it.
   */
  public final ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards, boolean aIgnoreCase, ClipboardPropertyAPI aProp)
  {
    if ((mUndefinedClass) || (aRelativeReference == null) || (aRelativeReference.length() == 0)) return null;

    String propName = PropertyReferenceImpl.getFirstProperty(aRelativeReference);

    PropertyInfoDatumImpl pidEntry = getPropertyInfoDatum(aRelativeReference, propName, aProp);

    return getPropertyInfoFromDatum(pidEntry, aRelativeReference, propName, aReferenceMayContainWildCards, aIgnoreCase);
  }
  
  /**
   * Looks up the datum by this class name and the bare property name. When a clipboard property is
   * given and its transient flag is still 'u' (unknown), the flag is settled to 'y' or 'n' here.
   * Later lookups for that property leave it unchanged.
   */
  public final PropertyInfoDatumImpl getPropertyInfoDatum( String aRelativeReference, String propName, ClipboardPropertyAPI aProp )
  {
    if ((propName == null) || (propName.length() == 0)) return null;

    PropertyInfoDatumImpl pidEntry = mOwningDictionary.getPropertyInfoDatum(getClassName(), propName);

    if ((aProp != null) && (aProp.getIsTransientProperty() == 'u'))
    {
      aProp.setIsDefinedAsTransient((pidEntry != null) && pidEntry.isTransientProperty() ? 'y' : 'n');
    }

    return pidEntry;
  }

  /**
   * Turns a datum into the info for the first property of the reference. With aIgnoreCase false,
   * "customername" gives null when the defined name is "CustomerName". A subscript is accepted on
   * list modes, where empty "()" needs wildcards, and on group modes, where empty needs wildcards
   * and index or symbolic subscripts other than "<current>" are refused. A subscript on a scalar
   * mode gives null. An accepted subscript turns the aggregate mode into its scalar mode, so
   * ".Items(3)" on a page list yields page-mode info. Only a non-null result is recorded with the
   * dictionary as a reference.
   */
  public ImmutablePropertyInfo getPropertyInfoFromDatum(PropertyInfoDatum pidEntry , String aRelativeReference,String aPropName, boolean aReferenceMayContainWildCards,boolean aIgnoreCase )
  {
    PropertyInfoImpl prop = pidEntry != null ? (PropertyInfoImpl)pidEntry.getPropertyInfo() : null;

    String objectClassName = getClassName();

    // return null if the case doesn't match exactly
    if ((prop != null) && !aIgnoreCase)
    {
      if (!(mOwningDictionary.getDefinedPropertyName(objectClassName, aPropName))
          .equals(aPropName))
      {
        prop = null;
      }
    }

    if (pidEntry != null)
    {
      String subscript = PropertyReferenceImpl.getFirstSubscript(aRelativeReference);
      if (subscript != null)
      {
        if (pidEntry.getPropertyInfo().isModeList())
        {
          if ((subscript.length() == 0) && (!aReferenceMayContainWildCards)) prop = null;
        }
        else if (pidEntry.getPropertyInfo().isModeGroup())
        {
          if (subscript.length() == 0)
          {
            if (!aReferenceMayContainWildCards) prop = null;
          }
          else
          {
            if (PropertyReferenceUtilities.isIndex(subscript) || (PropertyReferenceUtilities.isSymbolic(subscript) && !subscript.equals("<current>")))
            {
              prop = null;
            }
          }
        }
        else
        {
          prop = null;
        }
        if ((prop != null) && (pidEntry != null))
        {
          prop = prop.changeMode(PropertyInfoImpl.convertAggregateModeToScalar(pidEntry.getPropertyInfo().getMode()));
        }
      }
    }

    if ((prop != null) && (pidEntry != null))
    {
      String aMethodStatus = ((PropertyInfoDatumImpl)pidEntry).getMethodStatus();

      mOwningDictionary.recordReference(objectClassName, aPropName, aMethodStatus);
    }
    return prop;
  }

  public ClipboardPage getPropertyDefinition(String aPropName)
  {
    return mOwningDictionary.getPropertyDefinition(getClassName(), aPropName);
  }

  /**
   * Null when the reference has no definition. Otherwise the entry code comes from the definition
   * resolved with the default lookup options.
   */
  public final String getEntryCode(String aRelativeReference)
  {
    ImmutablePropertyInfo pi = getImmutablePropertyInfo( aRelativeReference );
    if ( pi == null )
      return null;
    return pi.getEntryCode();
  }

  protected final EngineClassDefinition.I getPRClass()
  {
    return mClassDef;
  }

  /* Returns the class info for the named class, or a shared undefined or classless instance */
  static final ClassInfo get(DictionaryImpl aDictionary, String aClassName)
  {
    // Null or empty names give the shared classless instance. "+" and "-" skip the existence
    // check. Any other name that DataProviderBridge cannot resolve gives the shared undefined
    // instance. Each call builds a new instance otherwise. A name longer than one character whose
    // definition is still missing after construction also maps to the undefined instance. That
    // covers "-", which the constructor turns into "@baseclass". "+" is the only name that comes
    // back as a fresh instance with no definition.
    if ((aClassName != null) && (aClassName.length() != 0))
    {
      if (!aClassName.equals("+") && !aClassName.equals("-"))
      {
        if (DataProviderBridge.get().getClass(aClassName) == null)
        {
          return gUndefinedClass;
        }
      }
      ClassInfoImpl ci = new ClassInfoImpl(aDictionary, aClassName);

      if (aClassName.length() > 1 && ci.mClassDef == null)
        return gUndefinedClass;
      else
        return ci;
    }

    return gClasslessClass;
  }

  /**
   * Builds the shared problem instances. They have no class definition, no ruleset context and no
   * lock, and they belong to the default dictionary.
   */
  private ClassInfoImpl(boolean aClassless, boolean aUndefined)
  {
    mContext = null;
    mClassless = aClassless;
    mUndefinedClass = aUndefined;
    mClassDef = null;
    mClassDefinition = null;
    mAnyClass = false;
    mOwningDictionary = DictionaryImpl.gDefaultInstance;
    mCacheBridge = new CacheBridge();
    mCacheBridge.setClassInfo(this);
    mLock = null;
  }

  // Special static problem class singletons
  static final ClassInfo gUndefinedClass = new ClassInfoImpl(false, true);

  /**
   * Static initializers run in textual order, so these two instances are built after the settings,
   * logger and the still empty mode and type maps above them. This constructor touches none of
   * those maps.
   */
  static final ClassInfo gClasslessClass = new ClassInfoImpl(true, false);

  private ClassInfoImpl(DictionaryImpl aDictionary, String aClassName)
  {
    // Fill the shared mode and type maps on first use.
    if (mModeMap.isEmpty() && mTypeMap.isEmpty()) initializeMaps();

    mCacheBridge = new CacheBridge();
    mCacheBridge.setClassInfo(this);
    mLock = new ReentrantLock();
    mClassDefinition = null;
    mOwningDictionary = aDictionary;
    mContext = aDictionary.mRulesetContext;

    if ((aClassName == null) || (aClassName.length() == 0))
    {
      mClassless = true;
      mUndefinedClass = false;
      mAnyClass = false;
      mClassDef = null;
    }
    else
    {
      if (aClassName.equals("+"))
      {
        mAnyClass = true;
      }
      else
      {
        mAnyClass = false;
        if (aClassName.equals("-")) aClassName = "@baseclass";
      }
      if (aClassName.length() > 1)
      {
        mClassDef = DataProviderBridge.get().getClass( aClassName );
      }
      else
      {
        mClassDef = null;
      }
      mUndefinedClass = (mClassDef == null);
      mClassless = false;
    }
  }

  /**
   * Synchronized on this instance. It clears the cache bridge the constructor attached to this
   * class info.
   */
  public final synchronized void destructor()
  {
    mCacheBridge.clear();
  }

  public Dictionary getDictionary()
  {
    return mOwningDictionary;
  }


  /**
   * Computes pzEntryCode from a definition page without adding messages or changing any other
   * field. Character 0 is the mode, 1 the type (or '*'/'!' reflect status for page modes), 2 a
   * flag ('N', 'Y', or 'I'/'B' when extra rules apply); the detail follows. A Decimal String
   * property with qualifier precision 2 gives "sRN.2". A Text one with max length 20 and an input
   * edit gives "sTI20". The static maps must already be filled by an earlier constructor call;
   * with empty maps the mode and type stay '?'.
   */
  public static void setEntryCodeWithoutSideEffects(ClipboardPage aPropDef)
  {
    StringBuilder entryCode;
    entryCode = StringBuilderFactory.acquire(4);
    entryCode.append("??N");

    boolean isProperty = !"Rule-Obj-Property-Qualifier".equals(aPropDef.getClassName());

    if ( !isProperty )
    {
      /* Qualifiers are implemented as strings */
      entryCode.setCharAt(0, 's');
    }
    else
    {
      String modeName = aPropDef.getStringIfPresent("pyPropertyMode");
      // An unrecognized or missing mode name leaves '?' in position 0, and the switch below then
      // adds no detail.
      if (mModeMap.containsKey(modeName)) entryCode.setCharAt(0, ((Character)mModeMap.get(modeName)).charValue());
    }

    if (isProperty)
    {
      String special = aPropDef.getStringIfPresent("pySpecial");
      // A page class other than $ANY or $CLASS, an input edit, and in the checker an object-change
      // activity, turn this flag into 'I', or into 'B' when pySpecial was "true".
      if ((special != null) && (special.length() > 0)) entryCode.setCharAt(2, special.equals("true") ? 'Y' : 'N');
    }

    char mode = entryCode.charAt(0);
    switch (mode)
    {
      case 'G':
      case 'L':
      case 'S':
      {
        String reflect = aPropDef.getStringIfPresent("pyReflectStatus");
        if ("false".equals(reflect))
          entryCode.setCharAt(1, '!');
        else
          entryCode.setCharAt(1, '*');

        String pageClass = aPropDef.getStringIfPresent("pyPageClass");
        // An empty page class counts as $ANY and appends nothing. $CLASS appends '-'. A named
        // class such as "Data-Address" with pySpecial "false" gives "S*IData-Address".
        if ((pageClass == null) || (pageClass.length() == 0)) pageClass = "$ANY";
        if (pageClass.equalsIgnoreCase("$ANY"))
        {
          // Nothing to do
        }
        else if (pageClass.equalsIgnoreCase("$CLASS"))
        {
          entryCode.append('-');
        }
        else
        {
          entryCode.append(pageClass);
          entryCode.setCharAt(2, entryCode.charAt(2) == 'Y' ? 'B' : 'I');
        }
        break;
      }
      case 'J':
      case 'O':
      case 'o':
      {
        String javaClass = aPropDef.getStringIfPresent("pyJavaObjectClass");
        if (javaClass != null) entryCode.append(javaClass);
        break;
      }
      case 'g':
      case 'l':
      case 'r':
      case 's':
      case 'y':
      {
        String type = aPropDef.getStringIfPresent("pyStringType");
        if (mTypeMap.containsKey(type)) entryCode.setCharAt(1, ((Character)mTypeMap.get(type)).charValue());
        String maxLen = aPropDef.getStringIfPresent("pyMaxLength");
        if ((maxLen != null) && (maxLen.length() > 0)) entryCode.append(maxLen);
        
        ClipboardProperty qualProp = aPropDef.getIfPresent("pyQualifier");
        String sDecimalPrecision = null;
        if( qualProp != null )
        {
          ClipboardPage qualPage = qualProp.getPageValue();
          ClipboardProperty dpQualProp = qualPage.getIfPresent("pyDecimalPrecision");
          if( dpQualProp != null )
          {
            sDecimalPrecision = dpQualProp.getStringValue();  
          }
        }
        if( sDecimalPrecision != null )
        {
          entryCode.append("." + sDecimalPrecision );
        }

        if (isProperty)
        {
          String edit = aPropDef.getStringIfPresent("pyOnInput");
          if ((edit != null) && (edit.length() > 0)) entryCode.setCharAt(2, entryCode.charAt(2) == 'Y' ? 'B' : 'I');
        }
        // A table-backed value list lowers the type character, so a Text list entry code starts
        // "st" instead of "sT". checkTableSpecs does the same when checking.
        String tempStr = aPropDef.getStringIfPresent("pyTableOption");
        if (tempStr != null)
        {
          if (tempStr.equals("LocalList") || tempStr.equals("PromptList") || 
              tempStr.equals("RemoteList") || tempStr.equals("FieldValue") || 
              tempStr.equals("DataPage") || tempStr.equals("ClassKeyValue") )

            entryCode.setCharAt(1, Character.toLowerCase(entryCode.charAt(1)));
        }
        break;
      }
      default:
        break;
    }

    // The string is copied out with substring before the builder goes back to the pool, so the
    // stored value survives reuse of the builder.
    aPropDef.putString(".pzEntryCode", entryCode.substring(0, entryCode.length()));
    StringBuilderFactory.release(entryCode);
  }

  /**
   * Undefined classes and empty names give null; otherwise the owning dictionary resolves the
   * alias by this class name.
   */
  public final ImmutablePropertyAliasInfo getImmutablePropertyAliasInfo(String aAliasName)
  {
    if ((mUndefinedClass) || (aAliasName == null) || (aAliasName.length() == 0)) return null;
    return mOwningDictionary.getImmutablePropertyAliasInfo(getClassName(), aAliasName);
  }

  public final void checkPropertyKeys(ClipboardPage aPropDef)
  {
    checkPropertyDefinition( aPropDef, true );
  }

  public final void checkPropertyDefinition(ClipboardPage aPropDef)
  {
    checkPropertyDefinition( aPropDef, false );
  }

  /**
   * Checks the definition of a property or qualifier. If aOnlyCheckKeys is set to <code>true</code>
   * , then the only checks performed are those done against the sibling, base or current
   * definition, i.e. those involving formal constraints against the form of the definitions
   * themselves.
   * 
   * @param aPropDef
   *          The property or qualifier being checked
   * @param aOnlyCheckKeys
   *          <code>true</code> indicates that the only checks that will be performed are those done
   *          against sibling, base or current definitions
   */
  public final void checkPropertyDefinition(ClipboardPage aPropDef, boolean aOnlyCheckKeys)
  {
    // Checks a property, alias or qualifier definition, corrects some fields in place and adds
    // messages to the page. Keys and naming are checked first, then inherited constraints from the
    // closest existing version. With aOnlyCheckKeys the method stops there. Otherwise it settles
    // mode, special flag and type, runs mode-specific checks (page classes, Java classes, lengths,
    // edits, tables, streams, qualifiers), and finally writes pzEntryCode if the page is still
    // valid. The pooled builder is released in the finally block, whichever return is taken.
    StringBuilder entryCode = null;
    try
    {
      boolean keyOkay = true;
      // tempPage is reused as the key page for each rule lookup below, and is cleared before each
      // use. ruleRefs gathers RuleRef entries for rules the definition names.
      ClipboardPage tempPage = ClipboardPageFactoryImpl.acquire();
      HashSet ruleRefs = new HashSet();

      entryCode = StringBuilderFactory.acquire(4);
      entryCode.append("??N");

      String temp = aPropDef.getClassName();
      boolean isProperty = true;
      boolean isAlias = false;

      // Qualifiers and aliases are always forced to String mode. A page of any other class gets
      // InvalidClassForPropertyDefinition, but checking still goes on.
      if (temp.equals("Rule-Obj-Property-Qualifier"))
      {
        isProperty = false;
        aPropDef.putString("pyPropertyMode", "String");
      }
      else if (temp.equals("Rule-Obj-Property-Alias"))
      {
        isAlias = true;
        aPropDef.putString("pyPropertyMode", "String");
      }
      else if (!temp.equals("Rule-Obj-Property"))
      {
        aPropDef.addMessage("InvalidClassForPropertyDefinition\t" + temp);
      }

      // A checked-out rule is judged by the ruleset that locks it, and other rules by pyRuleSet.
      // The two prefix tests ignore case. The API prefix starts with the general prefix, so every
      // API ruleset also counts as a reserved one.
      temp = aPropDef.getString("pxInstanceLockedRuleSet");
      boolean checkedOut = (temp.length() > 0);
      if (!checkedOut) temp = aPropDef.getString("pyRuleSet");
      boolean fromPega = temp.regionMatches(true, 0, "Pega-", 0, 5);
      boolean fromPegaAPI = temp.regionMatches(true, 0, "Pega-API", 0, 8);

      temp = aPropDef.getString("pyClassName");
      if (temp.length() == 0)
      {
        aPropDef.addMessage("MissingRequiredProperty\tClass Name", "pyClassName");
        keyOkay = false;
      }
      else
      {
        if (mOwningDictionary.getClassInfo(temp).isUndefined())
        {
          aPropDef.addMessage("UnknownClass\t" + temp, "pyClassName");
          keyOkay = false;
        }
      }

      char c1 = ' ';
      char c2 = ' ';

      // c1 and c2 hold the first two characters of the name in lower case, used for the px/py/pz
      // prefix tests. For a one-character name they stay blank, so no prefix rule fires.
      String keyName = isProperty ? "pyPropertyName" : "pyQualifierName";
      String keyValue = aPropDef.getString(keyName);
      if (keyValue.length() == 0)
      {
        aPropDef.addMessage("MissingRequiredProperty\t" + keyName, keyName);
        keyOkay = false;
      }
      else
      {
        if (keyValue.length() > 1)
        {
          c1 = Character.toLowerCase(keyValue.charAt(0));
          c2 = Character.toLowerCase(keyValue.charAt(1));
        }
        if (!PropertyReferenceImpl.isValidIdentifier(keyValue))
        {
          aPropDef.addMessage("NameNotIdentifier\t" + keyValue, keyName);
          keyOkay = false;
        }
        else
        {
          // Outside the reserved rulesets a name starting "pz" is refused. Reserved API rulesets
          // and aliases get no prefix check. Other reserved rulesets require a px, py or pz prefix
          // unless the rule overrides an existing one, which is only checked when the rule is not
          // checked out. isPrefixPxPYPZ holds when the name lacks those prefixes. "Customer"
          // there, with no override, is flagged.
          if (!fromPega || (fromPega && fromPegaAPI) || isAlias)
          {
            if (!fromPega && (c1 == 'p' && c2 == 'z'))
            {
              aPropDef.addMessage("pzReservedPrefix\t" + keyValue, keyName);
              keyOkay = false;
            }
          }
          else
          {
            boolean propertyOverride = false;
            
            if ( !checkedOut )
            {
              propertyOverride = isPropertyOverride( aPropDef );
            }
            boolean isPrefixPxPYPZ = !((c1 == 'p') && ((c2 == 'x') || (c2 == 'y') || (c2 == 'z')));

            if ((!propertyOverride) && isPrefixPxPYPZ )
            {
              aPropDef.addMessage("PegaDefined\t" + keyValue, keyName);
              keyOkay = false;
            }
          }
        }
        // Adds a message for a qualifier named "none" in any case but leaves keyOkay unchanged, so
        // the later checks still run.
        if (!isProperty && keyValue.equalsIgnoreCase(sNoQualifier))
        {
          aPropDef.addMessage("ReservedQualifier\t" + keyValue, keyName);
        }
      }

      // inheritedConstraints returns false when there is no earlier version, so this block handles
      // brand-new names. In reserved rulesets a new px name forces pySpecial to "true" and a new
      // py name forces it to "false". The messages are added only if pySpecial already held a
      // value, and the forced-value note only outside keys-only mode. Elsewhere px and py names
      // get ReservedName. Aliases and definitions whose keys failed skip all of this.
      if (!isAlias && keyOkay)
      {
        if (!inheritedConstraints( aPropDef, isProperty, aOnlyCheckKeys ))
        {
          if (fromPega || fromPegaAPI)
          {
            if (isProperty && !isAlias)
            {
              if (c2 == 'x')
              {
                if (!(aPropDef.getString("pySpecial").equals("true")))
                {
                  boolean addMessage = !aPropDef.getProperty("pySpecial").isEmpty();

                  if (!aOnlyCheckKeys)
                  {
                    aPropDef.putString("pySpecial", "true");
                  }

                  if (addMessage)
                  {
                    aPropDef.addMessage("pzPropertyQualifier-pySpecial-RequiredForPx", "pySpecial");
                    if (!aOnlyCheckKeys)
                    {
                      aPropDef.addMessage("ValueForced\t" + "pySpecial" + "\t" + "true" + "\t", "pySpecial");
                    }
                  }
                }
              }
              else if (c2 == 'y')
              {
                if (!(aPropDef.getString("pySpecial").equals("false")))
                {
                  boolean addMessage = !aPropDef.getProperty("pySpecial").isEmpty();

                  if (!aOnlyCheckKeys)
                  {
                    aPropDef.putString("pySpecial", "false");
                  }

                  if (addMessage)
                  {
                    aPropDef.addMessage("pzPropertyQualifier-pySpecial-DisallowedForPy", "pySpecial");
                    if (!aOnlyCheckKeys)
                    {
                      aPropDef.addMessage("ValueForced\t" + "pySpecial" + "\t" + "false" + "\t", "pySpecial");
                    }
                  }
                }
              }
            }
          }
          else if (c1 == 'p' && (c2 == 'x' || c2 == 'y'))
          {
            aPropDef.addMessage("ReservedName\t" + keyValue, "pyPropertyName");
          }
        }
        // A blank label defaults to the property or qualifier name, and this happens even in
        // keys-only mode.
        if (aPropDef.getProperty("pyLabel").isEmpty())
        {
          aPropDef.putString("pyLabel", keyValue);
        }
      }

      // Keys-only checking returns here, before mode, type and entry code, so pzEntryCode is not
      // written on this path.
      if (aOnlyCheckKeys)
      {
        return;
      }

      // Qualifiers and definitions with no mode become String mode 's'. An unrecognized mode name
      // adds a message and leaves '?', and the switch then falls to its default branch.
      temp = aPropDef.getString("pyPropertyMode");
      if ((temp.length() == 0) || !isProperty)
      {
        aPropDef.putString("pyPropertyMode", "String");
        entryCode.setCharAt(0, 's');
      }
      else
      {
        if (mModeMap.containsKey(temp))
        {
          entryCode.setCharAt(0, ((Character)mModeMap.get(temp)).charValue());
        }
        else
        {
          aPropDef.addMessage("UnrecognizedPropertyMode\t" + temp, "pyPropertyMode");
        }
      }

      if (isProperty)
      {
        temp = aPropDef.getString("pySpecial");
        if (temp.length() == 0)
        {
          aPropDef.putString("pySpecial", "false");
          entryCode.setCharAt(2, 'N');
        }
        else
        {
          entryCode.setCharAt(2, temp.equals("true") ? 'Y' : 'N');
        }
      }

      char entryMode = entryCode.charAt(0);
      // Auto-population needs a property with pyIsAssociation present and true. It is then dropped
      // unless the mode is Page 'S' or PageList 'L', so page groups never auto-populate.
      boolean autoPopulate = isProperty && 
                                aPropDef.getIfPresent( "pyIsAssociation" ) != null && 
                                aPropDef.getBoolean( "pyIsAssociation" );
      
      autoPopulate = verifyModeAllowedForAutopopulate( aPropDef, autoPopulate, entryMode );

      // The current thread supplies the database for the class, ruleset context and rule lookups
      // below.
      PRThread thread = ThreadContainer.get();

      // Change tracking is registered for auto-populated properties unless the declarative engine
      // is set to ignore it.
      if (autoPopulate)
      {
        if (!PREngineProvider.getExec().getDeclarativeCommon().ignoreAutoPopulatePropertyChangeTracking())
          PREngineProvider.getExec().getDeclarativeCommon().addWillsAndWhensForRule( aPropDef, thread );
      }

      switch (entryMode)
      {
        case 'G':
        case 'L':
        case 'S':
        {
          // The Java page flag is read here because the reference-property check below needs it,
          // before the page class is settled.
          boolean isJavaPage = StringUtils.interpretBoolean(aPropDef.getString("pyIsJavaPage"));

          temp = aPropDef.getString("pyTableOption");
          if (temp.length() > 0)
          {
            aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
          }

          // Reflect status "true" gives '*' and "false" gives '!'. Any other value is rewritten to
          // "true" and also gives '*'.
          temp = aPropDef.getString("pyReflectStatus");
          if (temp.equals("true"))
            entryCode.setCharAt(1, '*');
          else if (temp.equals("false"))
            entryCode.setCharAt(1, '!');
          else
          {
            aPropDef.putString("pyReflectStatus", "true");
            entryCode.setCharAt(1, '*');
          }

          if (!gDisableReferenceProperties)
          {
        	// These checks run only when pyIsReference is present and "true". A reference property
        	// may not be a Java page or a lightweight list. Both messages are attached to
        	// "pyMode".
        	temp = aPropDef.getStringIfPresent( "pyIsReference" );
        	if ( temp != null )
        	{
              // Reference properties may not embed Java properties
              if ( temp.equals( "true" ) )
              {
                if ( isJavaPage )
                {
                  aPropDef.addMessage( "WrongMode\t"
                                    + aPropDef.getString( "pyPropertyName" )
                                    + "\t"
                                    + PropertyInfoImpl.getModeName( entryMode )
                                    + "\tClassInfoImpl.checkPropertyDefinition()\t"
                                    + "a non-Java Property\t"
                                    + "Java Properties may not be embedded in pages that are Reference Properties",
                                       "pyMode" );  
                }

                // Reference properties may not be lightweight lists
                temp = aPropDef.getStringIfPresent( "pyIsLightweight" );

                if ( temp != null && temp.equals( "true" ) )
                  aPropDef.addMessage( "WrongMode\t"
                                    + aPropDef.getString( "pyPropertyName" )
                                    + "\t"
                                    + PropertyInfoImpl.getModeName( entryMode )
                                    + "\tClassInfoImpl.checkPropertyDefinition()\t"
                                    + "non-lightweight list\t"
                                    + "Java Properties may not be embedded in lightweight lists",
                                       "pyMode" );  
              }
            }
          }


          String objChange = aPropDef.getString("pyOnObjChange");
          // An empty page class is stored as $ANY. $ANY and $CLASS cannot be auto-populated,
          // because auto-population needs a concrete embedded class. $CLASS also appends '-' to
          // the entry code.
          temp = aPropDef.getString("pyPageClass");
          if (temp.length() == 0)
          {
            temp = "$ANY";
            aPropDef.putString("pyPageClass", temp);
            
            if( autoPopulate )
            {
              aPropDef.getProperty("pyPageClass").addMessage("Property-AutoPopulate-EmbedClassRequired" );
            }
          }
          else if (temp.equalsIgnoreCase("$ANY"))
          {
            if( autoPopulate )
            {
              aPropDef.getProperty("pyPageClass").addMessage("Property-AutoPopulate-EmbedClassRequired" );
            }
            // Nothing to do
          }
          else if (temp.equalsIgnoreCase("$CLASS"))
          {
            entryCode.append('-');
            if( autoPopulate )
            {
              aPropDef.getProperty("pyPageClass").addMessage("Property-AutoPopulate-EmbedClassRequired" );
            }
          }
          else
          {
            // A named page class must resolve. If it resolves under a different case, for example
            // "data-address", the stored value is rewritten to the defined name "Data-Address".
            // The defined name is also the one appended to the entry code.
            ClassInfo test = mOwningDictionary.getClassInfo(temp);
            if (test.isUndefined())
            {
              aPropDef.addMessage("UnknownClass\t" + aPropDef.getString("pyPageClass"), "pyPageClass");
            }
            else
            {
              if (!test.getClassName().equalsIgnoreCase(temp))
              {
                temp = test.getClassName();
                aPropDef.putString("pyPageClass", temp);
              }
              
              if( autoPopulate )
              {
                // Autopopulate expects the embed page class to not be Embed-Java.  Hence, error out if it is
                ClassDefinition embedJavaclass = thread.getDatabase().getClassDef( "Embed-Java-" );
                // An auto-populated page class may not descend from Embed-Java-.
                if ( embedJavaclass != null && embedJavaclass.isAncestorOf( temp ) )
                    aPropDef.addMessage( "pzPropertyQualifier-EmbedJava-NotAllowedForAutoPopulate" );
                
                ClassDefinition cd = thread.getDatabase().getClassDef( temp );
                // The class must allow writing instances, unless the data retrieval type is
                // AUTOMATIC or AUTOMATICNONREF. The advanced key checks run only when that test
                // passes.
                if( !cd.canWriteInstances() && 
                		  !"AUTOMATIC".equals( aPropDef.getStringIfPresent("pyDataRetrievalType") ) && 
                		  !"AUTOMATICNONREF".equals( aPropDef.getStringIfPresent("pyDataRetrievalType") ))
                {
                  aPropDef.addMessage( "Property-AutoPopulate-InvalidClass\t" + temp );
                }
                else if( aPropDef.getBoolean("pyAssocUseAdvancedOptions") )
                {
                  List<String> actualClassKeys = cd.getKeyPropertyList();
                  
                  RulesetContext ctx = null;
                  try
                  {
                    // A failure to get the ruleset context is swallowed, and the advanced key
                    // checks are then skipped.
                    ctx = thread.getDatabase().getRulesetContext( aPropDef );
                  }
                  catch ( DatabaseException e )
                  {
                  }
                  
                  if( ctx != null )
                  {
                    String propClass = aPropDef.getString( "pyClassName");
                    ClassInfo propCi = ctx.getDictionary().getClassInfo( propClass );
                    // For a single page using the instance handle, one reference key is required.
                    // It gets a leading dot if missing and must resolve in the defining class
                    // (pyClassName) to a String-mode property.
                    if( entryMode != 'L' && 
                        aPropDef.getString("pyAssocUseReferenceKey").equalsIgnoreCase("InstanceHandle") )
                    {
                      String val = aPropDef.getString("pyAssocReferenceKey");
                      if( val.length() == 0 )
                      {
                        aPropDef.getProperty(".pyAssocReferenceKey").addMessage( "ValueRequired" );
                      }
                      else
                      {
                        if( !val.startsWith( "." ) )
                        {
                          val = StringUtils.concat( 0, ".", val );                          
                        }
                        ImmutablePropertyInfo ipi = propCi.getImmutableTerminalPropertyInfo( val );
                        if( ipi == null )
                        {
                          aPropDef.getProperty(".pyAssocReferenceKey").addMessage( StringUtils.concat( 0, "UnknownProperty\t", propClass, ".", val ) );
                        }
                        else if( !ipi.isModeString() )
                        {
                          aPropDef.getProperty(".pyAssocReferenceKey").addMessage( "WrongMode\t"
                                          + val
                                          + "\t"
                                          + PropertyInfoImpl.getModeName( entryMode )
                                          + "\tClassInfoImpl.checkPropertyDefinition()\t"
                                          + "String\t"
                                          + "Keys for auto-population must be String mode properties" );  
                          
                        }
                      }
                    }
                    else
                    {
                      // Otherwise a single page uses the one-key list and a page list the many-key
                      // list. Page groups never get here, since they were ruled out for
                      // auto-population.
                      String propToUse = entryMode == 'S' ? "pyAssocReferenceOneKeyList" : "pyAssocReferenceManyKeyList"; 
                      
                      ClipboardProperty classKeys = aPropDef.getProperty( propToUse );
                      
                      // The list must have exactly as many entries as the page class has keys. For
                      // example, 2 entries against a class with 1 key gives "2 specified, but
                      // class X requires 1 keys".
                      if( classKeys.size() == actualClassKeys.size() )
                      {
                        // Entries are compared by position with the class key order, after
                        // stripping one leading dot, and the loop stops at the first name that
                        // does not match. A key value may be blank only for page lists. A
                        // non-blank value gets a dot and must resolve in the defining class to a
                        // String-mode property.
                        for( int i = 1; i <= classKeys.size(); ++i )
                        {
                          ClipboardPage keyPage = classKeys.getPageValue( i );
                          String key = keyPage.getString( "pyKeyName" );
                          
                          if( key.startsWith( "." ) )
                          {
                            key = key.substring( 1 );
                          }
                          
                          String actualKey = actualClassKeys.get( i - 1 );
                          
                          if( !key.equals( actualKey ) )
                          {
                            aPropDef.getProperty( propToUse ).addMessage( "Property-AutoPopulate-ClassKeyMismatch\tFound " + key + ", expected " + actualKey );
                            break;
                          }
                          
                          String val = keyPage.getString( "pyKeyValue" );
                          if( val.length() == 0 )
                          {
                            if( entryMode != 'L' )
                            {
                              keyPage.getProperty(".pyKeyValue").addMessage( "ValueRequired" );
                            }
                          }
                          else
                          {
                            if( !val.startsWith( "." ) )
                            {
                              val = StringUtils.concat( 0, ".", val );
                            }
                            
                            ImmutablePropertyInfo ipi = propCi.getImmutableTerminalPropertyInfo( val );
                            if( ipi == null )
                            {
                              keyPage.getProperty(".pyKeyValue").addMessage( StringUtils.concat( 0, "UnknownProperty\t", propClass, ".", val ) );
                            }
                            else if( !ipi.isModeString() )
                            {
                              keyPage.getProperty(".pyKeyValue").addMessage( "WrongMode\t"
                                              + val
                                              + "\t"
                                              + PropertyInfoImpl.getModeName( entryMode )
                                              + "\tClassInfoImpl.checkPropertyDefinition()\t"
                                              + "String\t"
                                              + "Keys for auto-population must be String mode properties" );  
                            }
                          }
                        }
                      }
                      else
                      {
                        aPropDef.getProperty( propToUse ).addMessage( "Property-AutoPopulate-ClassKeyMismatch\t" + classKeys.size() + " specified, but class " + temp + " requires " + actualClassKeys.size() + " keys" );
                      }
                    }
                  }
                }
                
              }
              // The resolved page class becomes the detail of the entry code, for example
              // "S*NData-Address".
              entryCode.append(temp);
              ruleRefs.add(new RuleRef("Rule-Obj-Class", temp, ""));

              // The object-change activity is looked up in the page class. If the ruleset context
              // cannot be had, or the open fails, the activity counts as missing. When it exists,
              // the flag goes from 'N' to 'I' or from 'Y' to 'B'.
              if (objChange.length() > 0)
              {
                tempPage.clear();
                tempPage.putString("pxObjClass", "Rule-Obj-Activity");
                tempPage.putString("pyClassName", temp);
                tempPage.putString("pyActivityName", objChange);
                RulesetContext ctx = null;
                ClipboardPage sampleRule = null;
                try{
                    ctx = thread.getDatabase().getRulesetContext( aPropDef );
                } catch (DatabaseException e ){ }
                finally {
                    if( ctx != null)
                    {
                        try
                        {
                          sampleRule = ctx.open(tempPage);
                        }
                        catch (DatabaseException e)
                        {
                        }                
                    }
                }
                  
                if (sampleRule != null)
                  entryCode.setCharAt(2, entryCode.charAt(2) == 'Y' ? 'B' : 'I');
                else
                {
                  aPropDef.addMessage("ActivityNotDefined\t" + temp + "." + objChange, "pyOnObjChange");
                }
              }
            }
          }
          // The activity reference is kept even when the page class did not resolve, in which case
          // temp still holds the class name as entered.
          if (objChange.length() > 0)
            ruleRefs.add(new RuleRef("Rule-Obj-Activity", temp, objChange));

          // Java pages and serialized Java objects both need a page class descending from
          // Embed-Java-. The current pyPageClass is tested, which by now may have been rewritten
          // to $ANY or to the defined case.
          if( StringUtils.interpretBoolean(aPropDef.getString("pyIsJavaPage") ) ) 
          {
            ClassInfo embedJavaClass = mOwningDictionary.getClassInfo( "Embed-Java-" );
            if( !embedJavaClass.isAncestorOf( aPropDef.getString("pyPageClass") ) )
            {
               aPropDef.addMessage("ClassInheritanceError\t"
                 + aPropDef.getString("pyPageClass")
                 + "\t"
                 + "Embed-Java-"
                 + "\t  Fix the Page Class field or uncheck the Java Page field.", "pyPageClass" );
            }
          }

          if( StringUtils.interpretBoolean(aPropDef.getString("pySerializeJavaObject") ) ) 
          {
            ClassInfo embedJavaClass = mOwningDictionary.getClassInfo( "Embed-Java-" );
            if( !embedJavaClass.isAncestorOf( aPropDef.getString("pyPageClass") ) )
            {
               aPropDef.addMessage("ClassInheritanceError\t"
                 + aPropDef.getString("pyPageClass")
                 + "\t"
                 + "Embed-Java-"
                 + "\t  Fix the Page Class field or uncheck the Serialize this Object field.",
                 "pyPageClass" );
            }
          }


          break;
        }
        case 'J':
        case 'O':
        case 'o':
        {
          temp = aPropDef.getString("pyTableOption");
          if (temp.length() > 0)
          {
            aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
          }

          // An empty Java class is accepted. Otherwise the first character must be able to start a
          // Java identifier, and each later character must be an identifier part or a dot. No two
          // dots may be adjacent and the name may not end with a dot: "java.util..List" is flagged
          // at its second dot. Only the first bad character is reported, and the class is appended
          // to the entry code either way.
          temp = aPropDef.getString( "pyJavaObjectClass" );
          int classLength = temp.length();
          if (classLength > 0)
          {
            if (Character.isJavaIdentifierStart(temp.charAt(0)))
            {
              boolean lastCharWasDot = false;
              for (int i = 1; i < classLength; i++)
              {
                if (!Character.isJavaIdentifierPart(temp.charAt(i)) && (temp.charAt(i) != '.') || (temp.charAt(i) == '.') && (lastCharWasDot || (i == classLength - 1)))
                {
                  aPropDef.addMessage("InvalidJavaIdentifier\t" + temp + "\t'" + temp.charAt(i) + "'", "pyJavaObjectClass");
                  break;
                }
                lastCharWasDot = (temp.charAt(i) == '.');
              }
            }
            else
            {
              aPropDef.addMessage("InvalidJavaIdentifier\t" + temp + "\t'" + temp.charAt(0) + "'", "pyJavaObjectClass");
            }
          }
          entryCode.append(temp);
          break;
        }
        case 's':
        case 'g':
        case 'l':
        {
          // The type comes from pyStringType. An empty type becomes Text, and an unknown one
          // leaves '?' and gets a message.
          setPropertyType(aPropDef, entryCode);

          char type = getTypeFromEntryCode(entryCode);
          // Only text-like types (Text, Identifier, Password, Id String and TextEncrypted) take a
          // maximum length. Any other type has pyMaxLength cleared.
          switch (type)
          {
            case 'T':
            case 'I':
            case 'P':
            case 'i':
            case 'H':
            {
              temp = aPropDef.getString("pyMaxLength");
              if (temp.length() != 0)
              {
                entryCode.append(temp);
                if (isProperty)
                {
                  String expected = aPropDef.getString("pyExpectedSize");
                  // Expects both fields to hold integer strings. Expected size 50 against max
                  // length 20 puts the conflict message on both fields; equal values pass.
                  if ((expected.length() > 0) && (Integer.parseInt(expected) > Integer.parseInt(temp)))
                  {
                    StringBuilder msgDescr = new StringBuilder("LengthsConflict");
                    msgDescr.append("\tExpected Size\t").append(expected).append("\tMaximum Length\t").append(temp);
                    aPropDef.addMessage(msgDescr.toString(), "pyMaxLength");
                    aPropDef.addMessage(msgDescr.toString(), "pyExpectedSize");
                  }
                }
              }
              break;
            }
            default:
            {
              aPropDef.putString("pyMaxLength", "");
              break;
            }
          }
          
          // A qualifier page with pyDecimalPrecision adds ".precision" after any length, so
          // Decimal with precision 2 gives "sRN.2".
          ClipboardProperty qualProp = aPropDef.getIfPresent("pyQualifier");
          String sDecimalPrecision = null;
          if( qualProp != null )
          {
            ClipboardPage qualPage = qualProp.getPageValue();
            ClipboardProperty dpQualProp = qualPage.getIfPresent("pyDecimalPrecision");
            if( dpQualProp != null )
            {
              sDecimalPrecision = dpQualProp.getStringValue();  
            }
          }
          if( sDecimalPrecision != null )
          {
            entryCode.append("." + sDecimalPrecision );
          }
          
          if (type == 'A')
          {
            // This reads the year from the first four characters of pxCreateDateTime. A shorter
            // stamp belongs to a rule not saved yet, which is created now and is rejected as well.
            // For example, "20040115..." gives 2004, which is rejected, and the method returns
            // before writing pzEntryCode.
            String createYear = aPropDef.getString("pxCreateDateTime");
            if ( createYear.length() < 4 || Integer.parseInt(createYear.substring( 0, 4 )) > 2002 )
            {
              // Amount type is only accepted for rules created in 2002 or earlier
              aPropDef.addMessage("AmountTypeNoLongerSupported", "pyStringType");
              return;
            }
          }
          
          // Number and Integer share type 'N'. Only the literal "Number" is tested against the
          // creation stamp. Expects pxCreateDateTime to start with a four-digit year and two-digit
          // month. A later stamp renames the type to Integer, adds a message and returns before
          // pzEntryCode is written.
          if (type == 'N')
          {
            String tempType = aPropDef.getString("pyStringType");
            if ( tempType.equals("Number") )
            {
              String sCreateTStamp = aPropDef.getString("pxCreateDateTime");
              int nCreateYear = Integer.parseInt(sCreateTStamp.substring( 0, 4 ));
              int nCreateMonth = Integer.parseInt(sCreateTStamp.substring( 4, 6 ));
              
              if ( (nCreateYear == 2003 && nCreateMonth > 5) ||
            	   nCreateYear > 2003 )
              {
            	// Number type is only accepted for rules created before June 2003
            	aPropDef.putString("pyStringType", "Integer");
            	aPropDef.addMessage("NumberTypeNoLongerSupported", "pyStringType");
                return;
              }
            }
          }
           
          
          if (isProperty)
          {
            // The named input edit must exist. Found, it moves the flag from 'N' to 'I' or from
            // 'Y' to 'B' and is recorded. An unavailable ruleset context or failed open counts as
            // not defined.
            temp = aPropDef.getString("pyOnInput");
            if (temp.length() != 0)
            {
              tempPage.clear();
              tempPage.putString("pxObjClass", "Rule-Edit-Input");
              tempPage.putString("pyEditInputName", temp);
              RulesetContext ctx = null;
              ClipboardPage sampleRule = null;
              try
              {
                ctx = thread.getDatabase().getRulesetContext( aPropDef );
              }
              catch ( DatabaseException e )
              {
              }
              finally
              {
                if( ctx != null )
                {
                  try
                  {
                    sampleRule = ctx.open( tempPage );
                  }
                  catch ( DatabaseException e )
                  {
                  }
                }
              }
              
              if (sampleRule != null)
              {
                entryCode.setCharAt(2, entryCode.charAt(2) == 'Y' ? 'B' : 'I');
                ruleRefs.add(new RuleRef("Rule-Edit-Input", "", temp));
              }
              else
              {
                aPropDef.addMessage("EditInputNotDefined\t" + temp, "pyOnInput");
              }
            }
          }

          // If the validate rule is missing or the lookup fails, temp is reset to "". The table
          // checks below then receive no edit-validate name, so table values are not run through a
          // rule that does not resolve.
          temp = aPropDef.getString("pyEditValidate");
          if (temp.length() > 0)
          {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Edit-Validate");
            keys.putString("pyValidateName", temp);
            try
            {

              RulesetContext ctx = thread.getDatabase().getRulesetContext( aPropDef );
              if (ctx.open( keys ) == null)
              {
                aPropDef.addMessage("EditValidateNotDefined\t" + temp, "pyEditValidate");
                temp = "";
              }
              else
              {
                ruleRefs.add(new RuleRef("Rule-Edit-Validate", "", temp));
              }
            }
            catch (DatabaseException aErr)
            {
              aPropDef.addMessage("pzDatabaseExceptionForRule\t" + aErr.getMessage(), "pyEditValidate");
              temp = "";
            }
          }

          checkTableSpecs(aPropDef, entryCode, ruleRefs, temp);
          break;
        }
        case 'r':
        case 'y':
        {
          // Java property modes need the defining class (pyClassName), not the page class, to
          // descend from Embed-Java-.
          setPropertyType(aPropDef, entryCode);
          ClassInfo embedJavaClass = mOwningDictionary.getClassInfo( "Embed-Java-" );
          if( !embedJavaClass.isAncestorOf( aPropDef.getString("pyClassName") ) ) 
          {
             aPropDef.addMessage("WrongMode\t"
                               + aPropDef.getString( "pyPropertyName" )
                               + "\t"
                               + PropertyInfoImpl.getModeName( entryMode )
                               + "\tClassInfoImpl.checkPropertyDefinition()\t"
                               + "a non-Java Property\t"
                               + "Java Properties may only be embedded in pages that extend the "
                               + "Embed-Java-"  + " class.",
                       "pyMode" );
          }
          break;
        }
        default:
        {
          // Also reached for an unrecognized mode ('?'), which only gets the table-option check.
          temp = aPropDef.getString("pyTableOption");
          if (temp.length() > 0)
          {
            aPropDef.addMessage("TablesNotPermittedForMode\t" + PropertyInfoImpl.getModeName(entryMode), "pyTableOption");
          }
          break;
        }
      }

      if (isProperty)
      {
        if (entryMode == 's' || entryMode == 'g' || entryMode == 'l')
        {
          // A stream name is checked only for the three String modes and must name an existing
          // rule. A missing ruleset context or failed open counts as unknown.
          temp = aPropDef.getString("pyStreamName");
          if (temp.length() > 0)
          {
            tempPage.clear();
            tempPage.putString("pxObjClass", "Rule-HTML-Property");
            tempPage.putString("pyStreamName", temp);
            RulesetContext ctx = null;
            ClipboardPage sampleStream = null;
            try
            {
              ctx = thread.getDatabase().getRulesetContext( aPropDef );
            }
            catch (DatabaseException e )
            {
            }
            finally
            {
              if( ctx != null )
              {
                try
                {
                  sampleStream = ctx.open(tempPage);
                }
                catch ( DatabaseException e )
                {
                }
              }
            }
            if (sampleStream != null)
            {
              ruleRefs.add(new RuleRef("Rule-HTML-Property", "", temp));
            }
            else
            {
              aPropDef.addMessage("UnknownStream\t" + temp, "pyStreamName");
            }
          }
        }
        
        // Runs for every property in any mode, and may rename, add or remove entries of
        // pyQualifier.
        this.checkQualifiers(aPropDef);
      }

      // Any message that left the page invalid stops here, so pzEntryCode is written only for a
      // definition that passed every check.
      if (!aPropDef.isValid()) return;

      aPropDef.putString(".pzEntryCode", entryCode.substring(0, entryCode.length()));

    }
    finally
    {
      if (null != entryCode)
      {
        StringBuilderFactory.release( entryCode );
      }
    }
  }

  
  /**
   * Counts Rule-Obj-Property rules with the same instance name in this ruleset or in a related
   * branch ruleset; a count above zero means an override. For "MyRules" the LIKE pattern is
   * "MyRules_Branch_%". For "MyRules_Branch_Fix" it is the base "MyRules". The query reads its
   * values through the page named CheckVersionsParamPage, and both temporary pages are removed
   * after a successful query. A DatabaseException is logged and gives false.
   */
  private boolean isPropertyOverride( ClipboardPage aPropDef )
  {
    boolean propertyOverride = false;

    try
    {
      String rulesetName = aPropDef.getString( "pyRuleSet" );
      ClassDefinition instanceClass = (ClassDefinition)DataProviderBridge.get().getClassMap().getDef( "Rule-Obj-Property" );

      PRThread aThread = ThreadContainer.get();
      EngineDatabase database = (EngineDatabase)aThread.getDatabase();

      ClipboardPage scParametersPage = aThread.createPage( "Rule-Obj-Property", "CheckVersionsParamPage" );
      scParametersPage.putString( "pxInsName", database.getInstanceName( aPropDef, instanceClass ) );
      scParametersPage.putString( "pyRuleSet", rulesetName );

      String branchPattern = "_Branch_";

      if ( rulesetName.indexOf( branchPattern ) != -1 )
      {
        scParametersPage.putString( "pxRuleSet", rulesetName.substring( 0, rulesetName.indexOf( branchPattern ) ) );
      }
      else
      {
        scParametersPage.putString( "pxRuleSet", rulesetName + branchPattern + "%" );
      }

      StringBuilder query = new StringBuilder();
      query.append( "SELECT COUNT(pxInsName) AS \"pyCount\" FROM {Class:" ).append( "Rule-Obj-Property" ).append( "} WHERE pxInsName = {CheckVersionsParamPage.pxInsName} AND " );
      query.append( " (pyRuleSet = {CheckVersionsParamPage.pyRuleSet} OR pyRuleSet LIKE {CheckVersionsParamPage.pxRuleSet}" );
      query.append( ")" );

      ClipboardPage listPage = aThread.createPage( "Code-Pega-List", "" );
      listPage.putString( "pyMaxRecords", Integer.toString( 1 ) );
      listPage.putString( "pyObjClass", "Rule-Obj-Property" );
      database.executeRDB( query.toString(), listPage );

      if ( listPage.getInteger( "pxResultCount" ) == 1 )
      {
        propertyOverride = listPage.getInteger( ".pxResults(1).pyCount" ) > 0;
      }

      scParametersPage.removeFromClipboard();

      listPage.removeFromClipboard();
    }
    catch ( DatabaseException dbEx )
    {
      oLog.error( "Caught DatabaseException while checking for presence of property in same ruleset or branch ruleset " + dbEx.getMessage(), dbEx );
    }

    return propertyOverride;
  }

  
  private boolean verifyModeAllowedForAutopopulate( ClipboardPage aPropDef, boolean autoPopulate, char entryMode )
  {
    if( autoPopulate )
    {
      if( entryMode != 'S' && 
          entryMode != 'L' )
      {
        return false;
      }
    }
    return autoPopulate;  
  }

  /**
   * An empty type becomes "Text" with type 'T'. An unknown name adds a message and leaves the type
   * character as it was ('?' for a fresh code).
   */
  private static void setPropertyType(ClipboardPage aPropDef, StringBuilder aEntryCode)
  {
    String temp = aPropDef.getString("pyStringType");
    if (temp.length() == 0)
    {
      aPropDef.putString("pyStringType", "Text");
      aEntryCode.setCharAt(1, 'T');
    }
    else
    {
      if (mTypeMap.containsKey(temp))
        aEntryCode.setCharAt(1, ((Character)mTypeMap.get(temp)).charValue());
      else
        aPropDef.addMessage("UnrecognizedPropertyType\t" + temp, "pyStringType");
    }
  }

  /**
   * Normalizes pyQualifier. An empty list gets a single empty "none" entry. Each named qualifier
   * is opened as a rule in the property's class, through the dictionary's ruleset list. Its value
   * is checked against the qualifier's own definition, and entries whose name differs in case are
   * re-added under the defined name. "none" entries are reserved: one with a value is flagged,
   * extra empty ones are dropped or marked duplicate, and one written in a different case is
   * renamed.
   */
  private void checkQualifiers(ClipboardPage aPropDef)
  {
    ClipboardProperty pyQualifier = aPropDef.getProperty("pyQualifier");
    if (pyQualifier.isEmpty())
    {
      pyQualifier.add(sNoQualifier, "");
      return;
    }

    Map qualifiers = new HashMap();
    ClipboardProperty remove = null;
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-Property-Qualifier");
    keys.putString("pyClassName", aPropDef.getString("pyClassName"));

    
    Iterator iter = pyQualifier.iterator();
    while (iter.hasNext())
    {
      ClipboardPropertyAPI oneQual = (ClipboardPropertyAPI)iter.next();
      if (oneQual.getName().equalsIgnoreCase(sNoQualifier))
      {
        if (!oneQual.isEmpty())
        {
          oneQual.addMessage("QualifierReserved");
        }
        else
        {
          // With other qualifiers present, the first empty "none" is dropped at the end and any
          // further ones are marked duplicate.
          if (pyQualifier.size() > 1)
          {
            if (remove == null)
              remove = oneQual;
            else
              oneQual.addMessage("QualifierDuplicate\t" + sNoQualifier);
          }
          else if (!oneQual.getName().equals(sNoQualifier))
          {
            qualifiers.put(sNoQualifier, oneQual);
          }
        }
      }
      else if ((pyQualifier.size() == 1) && (oneQual.isEmpty()) && (oneQual.getName().length() == 0))
      {
        // A single unnamed, empty entry is renamed to "none" in the re-attach loop below.
        qualifiers.put(sNoQualifier, oneQual);
      }
      else
      {
        keys.putString("pyQualifierName", oneQual.getName());
        try
        {
          // The qualifier rule is opened with the dictionary's ruleset list and hash rather than
          // the thread's default context.
          ClipboardPage qualDef = ((EngineDatabase)ThreadContainer.get().getDatabase()).open( keys, mOwningDictionary.getRulesetList(), mOwningDictionary.getRuleSetListHash(), false );
          if (qualDef == null)
          {
            oneQual.addMessage("QualifierUnknown\t" + oneQual.getName());
          }
          else
          {
            String temp = qualDef.getString("pyQualifierName");
            // Two entries resolving to one defined name, such as "Precision" and "precision", are
            // both flagged. The earlier one is flagged only if it was waiting for a rename, and
            // the null stored here keeps the second loop from re-attaching it.
            if (qualifiers.containsKey(temp))
            {
              String msgDescr = "QualifierDuplicate\t" + temp;
              oneQual.addMessage(msgDescr);
              Object dupl = qualifiers.put(temp, null);
              if (dupl != null)
                ((ClipboardProperty)dupl).addMessage(msgDescr);
            }
            else if (oneQual.getName().equals(temp))
            {
              // A null value means the entry already has the defined name and needs no re-attach.
              qualifiers.put(temp, null);
            }
            else
            {
              qualifiers.put(temp, oneQual);
            }
            // The qualifier's own definition is swapped in only to check the value and is then
            // restored. An entry that is empty but got messages is told it must allow a blank
            // value.
            PropertyInfoImpl qualChar = (PropertyInfoImpl)oneQual.getPropertyInfo();
            PropertyInfoImpl qualInfo = createPropertyInfoFromQualfier(qualDef);
            oneQual.setPropertyInfo(qualInfo);
            if (!oneQual.getStringValue().equals("")) PropertyInfoImpl.validateStringProperty(qualInfo, oneQual, null, null, null, null, qualDef, false);
            oneQual.setPropertyInfo(qualChar);
            if (oneQual.hasMessages() && oneQual.isEmpty()) oneQual.addMessage("pzPropertyQualifier-Runtime-MustAllowBlank");
          }
        }
        catch (DatabaseException aErr)
        {
          oneQual.addMessage("pzDatabaseExceptionForRule\t" + aErr.getMessage());
        }
      }
    }

    // Entries named in a different case are copied under the defined name and the old entries
    // removed.
    iter = qualifiers.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry item = (Map.Entry)iter.next();
      ClipboardProperty oneQual = (ClipboardProperty)item.getValue();
      if (oneQual != null)// re-attach the qualifier under its defined name
      {
        String temp = (String)item.getKey();
        pyQualifier.add(temp, oneQual);
        oneQual.removeFromClipboard();
      }
    }
    if (remove != null)
      remove.removeFromClipboard();
  }

  private boolean inheritedConstraints(ClipboardPage aPropDef, boolean aProp)
  {
    return inheritedConstraints( aPropDef, aProp, false );
  }

  /**
   * Compares a definition with its basis, the closest version or current rule from the ruleset
   * context, and corrects or flags differences in name case, pySpecial, mode, page class, type and
   * max length. It returns false only when no basis exists or the lookup fails, which callers
   * treat as a new definition. In keys-only mode only the name case is compared. The saved
   * pzMaxLength and pzPageClass values are taken off the page and compared later.
   */
  private boolean inheritedConstraints(ClipboardPage aPropDef, boolean aProp, boolean aKeysOnly)
  {
    boolean isBasis = false;
    ClipboardPage basis = null;
    RulesetContext ctx = null;
    try
    {
      ctx = ThreadContainer.get().getDatabase().getRulesetContext( aPropDef );
      basis = ctx.getClosestVersionOrCurrentRule( aPropDef );
      if (basis == null) return false;
    }
    catch (DatabaseException e)
    {
      return false;
    }
    isBasis = true;

    String aPropPzInsKey = aPropDef.getString( "pzInsKey" );
    String pzLen = aPropDef.getString( "pzMaxLength" );
    String pzCls = aPropDef.getString( "pzPageClass" );

    aPropDef.remove("pzMaxLength");
    aPropDef.remove("pzPageClass");

    // Check that the case of this property name is correct
    ClipboardProperty thisProp = aPropDef.getProperty(aProp ? "pyPropertyName" : "pyQualifierName");
    // A name that differs from the basis only in case is corrected to the basis spelling, for
    // example "customerName" to "CustomerName". In keys-only mode it is reported as a mismatch
    // instead.
    String thisValue = thisProp.getStringValue();
    String baseValue = basis.getString(thisProp.getName());

    boolean difference = false;

    if (!thisValue.equals(baseValue))
    {
      if (isBasis && !aKeysOnly)
      {
        ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( baseValue );
        thisProp.addMessage("CaseCorrected\t" + thisValue + "\t" + baseValue);
      }
      else
      {
        thisProp.addMessage("CaseMismatch\t" + thisValue + "\t" + baseValue);
      }
      difference = true;
    }

    // Keys-only returns true here. The message is added only when a difference was found and the
    // basis is a different instance (another pzInsKey). It reads like "DifferenceFoundBasis",
    // followed by the basis class, property name and create stamp separated by tabs.
    if (aKeysOnly)
    {
      if ( difference
         && !aPropPzInsKey.equals(basis.getString("pzInsKey")))
      {
        StringBuilder msgDescr = StringBuilderFactory.acquire(64);
        msgDescr.append("DifferenceFound").append(isBasis ? "Basis" : "Sibling").append('\t').append(basis.getString( "pyClassName" ))
                 .append('\t').append(basis.getString( "pyPropertyName" ))
                 .append('\t').append(basis.getString( "pxCreateDateTime" ))
                ;

        aPropDef.addMessage(msgDescr.substring(0, msgDescr.length()));
        StringBuilderFactory.release(msgDescr);
      }

      return true;
    }
    if (aProp)
    {
      // Make sure that special hasn't been turned off
      thisProp = aPropDef.getProperty("pySpecial");
      // A property whose basis is special stays special; pySpecial is forced back to "true".
      if (isBasis && (basis.getString("pySpecial").equals("true")) && !(thisProp.getStringValue().equals("true")))
      {
        ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( "true" );
        thisProp.addMessage("StaySpecial");
        difference = true;
      }
      // The mode is put back to the basis mode, with a message naming both values.
      thisProp = aPropDef.getProperty("pyPropertyMode");
      thisValue = thisProp.getStringValue();
      baseValue = basis.getString("pyPropertyMode");
      if (!thisValue.equals(baseValue))
      {
        if (isBasis)
        {
          ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( baseValue );
          thisProp.addMessage("ModeCorrected\t" + thisValue + "\t" + baseValue);
        }
        else
        {
          thisProp.addMessage("ModeMismatch\t" + thisValue + "\t" + baseValue);
        }
        difference = true;
      }
    }
    // For properties, baseValue now holds the basis mode name, so 'P' covers the Page modes and
    // 'S' the String modes. Other modes get no further checks here.
    if (isBasis || thisValue.regionMatches(0, baseValue, 0, 1))
      switch (baseValue.charAt(0))
      {
        case 'P':
        {
          // page class must either match prior definitions exactly or, for the basis,
          // be a sub class of the basis page class
          thisProp = aPropDef.getProperty("pyPageClass");
          thisValue = thisProp.getStringValue();
          baseValue = basis.getString("pyPageClass");
          if (!thisValue.equals(baseValue))
          {
            if (!isBasis)
            {
              if (!thisValue.equals(pzCls))
              {
                thisProp.addMessage("PageClassDifferent\t" + thisValue + "\t" + baseValue);
                difference = true;
              }
              aPropDef.putString("pzPageClass", thisValue);
            }
            else
            {
              // Against a $ANY basis any page class stands. Against $CLASS only an empty value
              // conflicts. Against a named class, a defined class that is not a descendant is put
              // back to the basis. For a "Data-Party" basis, "Data-Party-Person" stays and
              // "Data-Order" is corrected. An undefined class causes no conflict here.
              boolean classConflict = false;
              if (!"$ANY".equalsIgnoreCase(baseValue))
              {
                if ("$CLASS".equalsIgnoreCase(baseValue))
                {
                  classConflict = (thisValue.length() == 0);
                }
                else
                {
                  ClassInfo thisClass = mOwningDictionary.getClassInfo(thisValue);
                  if (!thisClass.isUndefined())
                  {
                    ClassInfo baseClass = mOwningDictionary.getClassInfo(baseValue);
                    classConflict = !baseClass.isAncestorOf( thisValue );
                  }
                }
              }
              if (classConflict)
              {
                ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( baseValue );
                thisProp.addMessage("PageClassCorrected\t" + thisValue + "\t" + baseValue);
                difference = true;
              }
            }
          }
          break;
        }
        case 'S':
        {
          // Make sure that the type of the property hasn't been changed
          thisProp = aPropDef.getProperty("pyStringType");
          thisValue = thisProp.getStringValue();
          baseValue = basis.getString("pyStringType");
          // Expects the basis type to be a name in mTypeMap; the new type maps to '?' when
          // unknown. Number and Integer share 'N', so switching between them is not a type change.
          char baseType = ((Character)mTypeMap.get(baseValue)).charValue();
          char thisType = mTypeMap.containsKey(thisValue) ? ((Character)mTypeMap.get(thisValue)).charValue() : '?';
          if (baseType != thisType)
          {
            if (isBasis)
            {
              ClipboardPage basisWithoutSelf = null;
              try
              {
                // A type change is considered only when no other version exists besides this rule
                // and the FUA helper permits it. Then isPropertyTypeChangeAllowed decides, and an
                // allowed change is noted on the parameter page. Otherwise the type is put back to
                // the basis type.
                basisWithoutSelf = ctx.getClosestVersion( aPropDef );
              }
              catch (DatabaseException e)
              {
                return false;
              }
              
              if (possiblyAllowedToChangePropertyType(basis, basisWithoutSelf, aPropPzInsKey))
              {
                // ask whether this particular type change is permitted
                boolean isAllowed = isPropertyTypeChangeAllowed(aPropDef);
                notePropertyTypeChangeAllowedInCurrentParameterPage(isAllowed);
                if (oLog.isDebugEnabled() && isAllowed)
                {
                  oLog.debug(String.format("Property type change was allowed from '%s' to '%s' for property '%s'.", baseType, thisType, aPropPzInsKey));
                }
              }
              else
              {
                ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( baseValue );
                thisProp.addMessage("TypeCorrected\t" + thisValue + "\t" + baseValue);
                difference = true;
              }
            }
            else
            {
              thisProp.addMessage("TypeMismatch\t" + thisValue + "\t" + baseValue);
              difference = true;
            }
          }
          // now check that the maxlength hasn't been shortened out from under anybody who is using
          // the property
          thisProp = aPropDef.getProperty("pyMaxLength");
          // An unchanged length ends the check. Only a new maximum above the basis value goes
          // further. For an exposed property it is put back, so base 20 and new 30 returns to 20,
          // while a new 10 is kept. Blank values on either side skip the check, and both values
          // must be integer strings.
          baseValue = basis.getString("pyMaxLength");
          thisValue = thisProp.getStringValue();
          
          if (thisValue.equals(baseValue)) /* if maximum length is unchanged, there is nothing to check */
            break;
          
          if (!isBasis)
          {
            if (!thisValue.equals(pzLen))
            {
              thisProp.addMessage("MaxLengthDifferent\t" + thisValue + "\t" + baseValue);
              difference = true;
            }
            aPropDef.putString("pzMaxLength", thisValue);
          }
          else 
          {
            if ((baseValue.length() == 0) || (thisValue.length() <= 0) || (Integer.parseInt(thisValue) <= Integer.parseInt(baseValue)))
              break;
            
            if (aProp)
            {
              PRThread thread = ThreadContainer.get();
              ClassDefinition cd = thread.getDatabase().getClassDef(aPropDef.getString("pyClassName"));
              
              if (cd == null) break;
              try
              {
                // isPropertyExposed needs the thread's public API. A DatabaseException becomes a
                // message on pyMaxLength instead of failing the check.
                if (cd.isPropertyExposed( aPropDef.getString( "pyPropertyName" ), thread.getPublicAPI() ))
                {
                  ((ClipboardPropertyAPI)thisProp).setValueWithoutClearingMessages( baseValue );
                  thisProp.addMessage("MaxLengthCorrected\t" + thisValue + "\t" + baseValue);
                  difference = true;
                }
              }
              catch (DatabaseException ex)
              {
                thisProp.addMessage( "pzDatabaseExceptionForRule\t" + ex.getMessage() );
              }
            }
          }
          break;
        }
        default:
          break;
      }
      
    // Same summary as in keys-only mode, added once after all the corrections.
    if (difference && !aPropPzInsKey.equals( basis.getString("pzInsKey") ))
    {
      StringBuilder msgDescr = StringBuilderFactory.acquire(64);
      msgDescr
      .append("DifferenceFound")
      .append(isBasis ? "Basis" : "Sibling")
      .append('\t')
      .append(basis.getString( "pyClassName" ))
      .append('\t')
      .append(basis.getString( "pyPropertyName" ))
      .append('\t')
      .append(basis.getString( "pxCreateDateTime" ))
      ;
      
      aPropDef.addMessage(msgDescr.substring(0, msgDescr.length()));
      StringBuilderFactory.release(msgDescr);
    }
    
    return true;
  }

  /*
   * A property type change may only be allowed when this is the only version of the rule,
   * it is not checked out, and the FUA helper permits property type changes.
   */
  private boolean possiblyAllowedToChangePropertyType(ClipboardPage basis, ClipboardPage basisWithoutSelf, String aPropPzInsKey)
  {
    return isThisTheOnlyVersion(basis, basisWithoutSelf, aPropPzInsKey) && PREngineProvider.getGen().getFUAHelper().isAllowPropertyTypeChange();
  }

  /**
   * Allowed changes set the parameter PropertyTypeChanged to "true" on the current parameter page,
   * if there is one.
   */
  private void notePropertyTypeChangeAllowedInCurrentParameterPage(boolean isAllowed)
  {
    if (isAllowed)
    {
      ParameterPage pPage = getCurrentParameterPage();
      if (pPage != null) pPage.putParamValue("PropertyTypeChanged", "true");
    }

  }

  private ParameterPage getCurrentParameterPage()
  {
    ParameterPage pPage = null;
    PRThread thread = ThreadContainer.get();
    PublicAPI pAPI = thread.getPublicAPI();
    if (pAPI != null) pPage = pAPI.getParameterPage();
    return pPage;
  }

  /**
   * True only when a basis exists, no closest version other than this rule exists, and the basis
   * is this same instance (same pzInsKey).
   */
  private boolean isThisTheOnlyVersion(ClipboardPage basis, ClipboardPage basisWithoutSelf, String aPropPzInsKey)
  {
    return basis != null && basisWithoutSelf == null && !(isThisCheckedOut( basis, aPropPzInsKey ));
  }

  // true when the basis is a different instance from the one being checked
  private boolean isThisCheckedOut(final ClipboardPage basis, final String aPropPzInsKey)
  {
    return !(aPropPzInsKey.equals( basis.getStringIfPresent("pzInsKey",true) ));
  }

  /**
   * Entry codes built in this class always start with three characters, so this returns character
   * 1. An empty code gives ' ' and a shorter one gives '?'.
   */
  private static char getTypeFromEntryCode(StringBuilder aEntryCode)
  {
    if (aEntryCode.length() == 0) return ' ';
    if (aEntryCode.length() < 3) return '?';
    return aEntryCode.charAt(1);
  }

  private static char getModeFromEntryCode(StringBuilder aEntryCode)
  {
    if (aEntryCode.length() == 0) return ' ';
    if (aEntryCode.length() < 3) return '?';
    return aEntryCode.charAt(0);
  }

  /**
   * Checks the table that supplies allowed values for a String property and lowers the type
   * character of the entry code when the table is accepted. Local and prompt lists are checked
   * item by item and FieldValue needs nothing more. Remote, class-key and data page options need a
   * visible table class and then their own key or source checks. Types such as Password, Date,
   * TrueFalse or '?' cannot have tables and get a message at the end.
   */
  private void checkTableSpecs(ClipboardPage aPropDef, StringBuilder aEntryCode, HashSet aRuleRefs, String aEditValidate)
  {
    // The stored pzTableAggregate is kept for comparison before the pz fields are removed, so they
    // are rebuilt only when the aggregate check passes again.
    String pzAgg = aPropDef.getString("pzTableAggregate");
    aPropDef.getString("pzTableProperty");
    aPropDef.remove("pzTableAggregate");
    aPropDef.remove("pzTableProperty");

    String tempStr = aPropDef.getString("pyTableOption");
    if (tempStr.length() == 0) return;
    if (!"LocalList".equals(tempStr) && !"PromptList".equals( tempStr ) &&
        !"RemoteList".equals(tempStr) && !"FieldValue".equals( tempStr ) &&
        !"ClassKeyValue".equals(tempStr) && !"DataPage".equals( tempStr ))
    {
      aPropDef.getProperty( "pyTableOption").addMessage( "BadTableOption\t" + tempStr );
      return;
    }
    char entryType = getTypeFromEntryCode(aEntryCode);
    if ((entryType != 'P') && (entryType != 'H') && (entryType != 'A') && (entryType != 'D') && (entryType != 'M') && (entryType != 'C') && (entryType != 'S') && (entryType != 'B') && (entryType != '?'))
    {
      Dictionary dict = mOwningDictionary;

      if (tempStr.equals("LocalList"))
      {
        ClipboardProperty tableList = aPropDef.getProperty("pyTableList");
        int size = tableList.size();
        // A list with no entries, or one blank entry, is empty. Each non-blank item is checked
        // against the current entry code in String mode, with its max length and the edit-validate
        // name, so "sTN20" limits items to 20 characters.
        if ((size == 0) || ((size == 1) && tableList.getPropertyValue(1).isEmpty()))
        {
          aPropDef.addMessage("LocalListEmpty", "pyTableList");
          return;
        }

        if ((getTypeFromEntryCode(aEntryCode) == 'A') && !aPropDef.getString("pyTableAmountUnits").equals("false"))
        {
          for (Iterator it = aPropDef.getProperty("pyTableList").iterator(); it.hasNext();)
          {
            ClipboardProperty prop = (ClipboardProperty)it.next();
            String value = prop.getStringValue();
            if (value.length() > 0 && !PropertyReferenceImpl.isValidIdentifier( value ))
              prop.addMessage("InvalidAmountUnitsIdentifier\t" + value);
          }
        }
        else
        {
          for (Iterator it = aPropDef.getProperty("pyTableList").iterator(); it.hasNext();)
          {
            ClipboardPropertyAPI item = (ClipboardPropertyAPI)it.next();
            if (item.isEmpty()) continue;
            
            PropertyInfoImpl itemChar = DictionaryCacheImpl.getPropertyInfo(aEntryCode.toString());
            item.setPropertyInfo(itemChar.changeMode('s'));
              RulesetContext ctxForValidation =  null;
              try{
                  ctxForValidation = ThreadContainer.get().getDatabase().getRulesetContext( aPropDef );
              }
              catch (DatabaseException e)
              {
                aPropDef.getProperty( "pyTableClass").addMessage( "BadTableClass\t" + tempStr );
                return;
              }
            PropertyInfoPublic.validateStringPropertyEditAndTypeOnly(item, null, null, null, null, null, itemChar.getMaxLength(), aEditValidate,  ctxForValidation, false);
          }
        }
        // Lowers the type, so "sTN20" becomes "stN20" to mark a table-backed value.
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );

        return;
      }
      else if (tempStr.equals("PromptList"))
      {
        ClipboardProperty tableList = aPropDef.getProperty("pyPromptTableList");
        int size = tableList.size();
        if ((size == 0) || ((size == 1) && tableList.getPropertyValue(1).isEmpty()))
        {
          aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
          return;
        }

        if ((getTypeFromEntryCode(aEntryCode) == 'A') && !aPropDef.getString("pyTableAmountUnits").equals("false"))
        {
          boolean haveValue = false;
          for (Iterator it = tableList.iterator(); it.hasNext();)
          {
            ClipboardProperty prop = (ClipboardProperty)it.next();
            String value = prop.getStringValue();
            if (value.length() > 0)
            {
              haveValue = true;
              if (!PropertyReferenceImpl.isValidIdentifier( value ))
                prop.addMessage("InvalidAmountUnitsIdentifier\t" + value);
            }
          }

          // Items without a standard value are skipped. When none has one and gB21550 is on, the
          // prompt list counts as empty and the type is not lowered.
          if (!haveValue && gB21550)
          {
            aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
            return;
          }
        }
        else
        {
          boolean haveValue = false;
          for (Iterator it = tableList.iterator(); it.hasNext();)
          {
            ClipboardProperty entryPage = (ClipboardProperty)it.next();
            ClipboardProperty entry = entryPage.getProperty("pyStandardValue");
            if (entry.isEmpty()) continue;

            haveValue = true;
            PropertyInfoImpl itemChar = DictionaryCacheImpl.getPropertyInfo(aEntryCode.toString());
            ((ClipboardPropertyAPI)entry).setPropertyInfo(itemChar.changeMode('s'));
            PropertyInfoPublic.validateStringPropertyEditAndTypeOnly(entry, null, null, null, null, null, itemChar.getMaxLength(), aEditValidate, false);
          }

          if (!haveValue && gB21550)
          {
            aPropDef.addMessage("LocalListEmpty", "pyPromptTableList");
            return;
          }
        }
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
        return;
      }
      else if (tempStr.equals("FieldValue"))
      {
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
        return;
      }
      else if (tempStr.equals("RemoteList"))
      {
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
      }
      else if (tempStr.equals("ClassKeyValue"))
      {
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
      }
      else if (tempStr.equals("DataPage"))
      {
        aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
      }
      else
      {
        aPropDef.getProperty( "pyTableOption").addMessage( "BadTableOption\t" + tempStr );
        return;
      }

      // 'R', 'C' or 'D' picks the remote list, class key or data page checks below.
      char which = tempStr.charAt(0);
      tempStr = aPropDef.getString("pyTableClass");
      if (tempStr.length() == 0)
      {
        aPropDef.getProperty( "pyTableClass").addMessage( "TableClassRequired" );

        return;
      }
      ClassDefinition theClass = ThreadContainer.get().getDatabase().getClassDef( tempStr );
      RulesetContext ctx = null;
        try
        {
            ctx = ThreadContainer.get().getDatabase().getRulesetContext( aPropDef );
        }
        catch (DatabaseException e )
        {
            aPropDef.getProperty( "pyTableClass").addMessage( "BadTableClass\t" + tempStr);
            return;
        }
      // The class must be visible in the ruleset context. It must also allow writing instances
      // unless it is a data page source. Its name is then stored in defined case and recorded as a
      // referenced class.
      if ((!ctx.isClassVisible( tempStr )) || !theClass.canWriteInstances() && (which != 'D'))
      {
        aPropDef.getProperty( "pyTableClass").addMessage( "BadTableClass\t" + tempStr);
        return;
      }
      if (!tempStr.equals(theClass.getName()))
      {
        tempStr = theClass.getName();
        aPropDef.putString("pyTableClass", tempStr );
      }
      aRuleRefs.add( new RuleRef( "Rule-Obj-Class", tempStr, "" ) );

      RuleRef oneRef = new RuleRef( tempStr, "", "" );
      int keyCount = theClass.getKeyPropertyList().size();
      // Classes that use inheritance lose one key and use the property's class as the class part.
      // One remaining key requires a blank selector, which is cleared if set. Two require a
      // selector, defaulting to the property name, which becomes the entry name. Any other count
      // is an error.
      if (which == 'C')
      {
        if (theClass.usesInheritance())
        {
          keyCount--;
          oneRef.mClassName = aPropDef.getString( "pyClassName" );
        }
        ClipboardProperty selector = aPropDef.getProperty( "pyTableSelector");
        switch (keyCount)
        {
          case 1:
            if (!selector.isEmpty())
            {
              selector.clearValue();
              selector.addMessage( "SelectorMustBeBlank" );
            }
            break;
          case 2:
            if (selector.isEmpty())
            {
              selector.setValue(aPropDef.getString( "pyPropertyName" ));
            }
            oneRef.mEntryName = selector.getStringValue();
            break;
          default:
            aPropDef.getProperty( "pyTableClass").addMessage( "ClassKeyCount\t" + tempStr);
            return;
        }
        if (theClass.isRule() && ((oneRef.mClassName.length() != 0) || (oneRef.mEntryName.length() != 0)))
        {
          aRuleRefs.add(oneRef);
        }
        // The same RuleRef object is reused for each key name of the table class. It is added to
        // the set once per key.
        oneRef.mClassName = oneRef.mObjClass;
        oneRef.mObjClass = "Rule-Obj-Property";
        // this is the list of keys
        keyCount = theClass.getKeyPropertyList().size();
        for (Iterator it = theClass.getKeyPropertyList().iterator(); it.hasNext();)
        {
          oneRef.mEntryName = (String)it.next();
          aRuleRefs.add(oneRef);
        }
      }
      else if (which == 'D')
      {
          // A data page source must name a Rule-Declare-Pages rule with list structure and the
          // table class as its class. Failures add messages but checking continues.
          ClipboardProperty tableRef = aPropDef.getProperty( "pyTableAggregate");
          tempStr = tableRef.getStringValue();
          if (tempStr.length() == 0)
          {
              tableRef.addMessage( "pyBlankDatapageSource" );
              return;
          }
          
          StringMap keys = new HashStringMap();
          keys.putString( "pxObjClass", "Rule-Declare-Pages");
          keys.putString( "pyPageName", tempStr);
          ClipboardPage dataPageOpen = null;
          try
          {
              dataPageOpen = ThreadContainer.get().getDatabase().open( keys, false );
          }
          catch ( DatabaseException e )
          {
              aPropDef.addMessage( e.getMessage() );
          }
          
          if( dataPageOpen == null )
          {
              tableRef.addMessage( "pzNotAValidDataPage" );
          }
          else if( !"list".equals( dataPageOpen.getString("pyStructure")) )
          {
              tableRef.addMessage( "pyDataPageIsNotAList\t" + tempStr );
          }
          else if( !theClass.getName().equals( dataPageOpen.getString("pyClassName") ) )
          {
              tableRef.addMessage( "pxAutoPopInvalidDataPageObjectType\t" + tempStr + "\t" + theClass.getName() );
          }
          
          // pyTableProperty is required and gets a leading dot if it has none. It must be a
          // String-mode property of the table class; the same check applies to an optional
          // localized value.
          ClipboardProperty tableEditPropertyRef = aPropDef.getProperty( "pyTableProperty");
          String pyTablePropertyValue = tableEditPropertyRef.getStringValue();
          if ("".equals(pyTablePropertyValue) )
          {
              tableEditPropertyRef.addMessage( "CannotBeBlank" );
              return;
          }
          
          if( pyTablePropertyValue.indexOf( '.' ) == -1 )
          {
              pyTablePropertyValue = StringUtils.concat(0, ".", pyTablePropertyValue);
              tableEditPropertyRef.setValue(pyTablePropertyValue);
          }
          
          ImmutablePropertyInfo propertyInfo = ThreadContainer.get().getDictionary().getImmutablePropertyInfo(theClass.getName(), pyTablePropertyValue);
          
          if( propertyInfo == null )
          {
              tableEditPropertyRef.addMessage("pyPropertyNotAMemberOfClass\t" + pyTablePropertyValue + "\t" + theClass.getName());
          }
          else if( !propertyInfo.isModeString() )
          {
              tableEditPropertyRef.addMessage("pzNotAScalarProperty\t" + pyTablePropertyValue);
          }

          ClipboardProperty refLocalizedProperty = aPropDef.getProperty( "pyRefLocalizedValue");
          String refLocalizedPropertyValue = refLocalizedProperty.getStringValue();
          if ( "".equals(refLocalizedPropertyValue) )
              return;
          
          if( refLocalizedPropertyValue.indexOf( '.' ) == -1 )
          {
              refLocalizedPropertyValue = StringUtils.concat(0, ".", refLocalizedPropertyValue);
              refLocalizedProperty.setValue(refLocalizedPropertyValue);
          }
          
          propertyInfo = ThreadContainer.get().getDictionary().getImmutablePropertyInfo(theClass.getName(), refLocalizedPropertyValue);
          
          if( propertyInfo == null )
          {
              refLocalizedProperty.addMessage("pyPropertyNotAMemberOfClass\t" + refLocalizedPropertyValue + "\t" + theClass.getName());
          }
          else if( !propertyInfo.isModeString() )
          {
              refLocalizedProperty.addMessage("pzNotAScalarProperty\t" + refLocalizedPropertyValue);
          }
      }
      else
      {
        // Each class key, in order, needs a caption and a value. A blank caption is filled with
        // the dotted key name and still fails. A caption in another case, ".pyid" for ".pyID", is
        // silently corrected. The key values build a sample page, which must open as an existing
        // instance.
        boolean ruleTable = theClass.isRule();
        ClipboardProperty keySpecList = aPropDef.getProperty( "pyTableKeys");
        List keyDefList = theClass.getKeyPropertyList();
        ClipboardPage sample = ClipboardPageFactoryImpl.acquire();
        sample.putString("pxObjClass", theClass.getName());
        boolean valid = true;
        for (int idx = 1; idx <= keyCount; idx++)
        {
          ClipboardPage keySpec = keySpecList.getPageValue(idx);
          String defKeyName = (String)keyDefList.get(idx - 1);
          if (defKeyName.indexOf( '.' ) == -1)
          {
            defKeyName = StringUtils.concat(0, ".", defKeyName);
          }
          tempStr = keySpec.getProperty("pyKeyCaption").getStringValue();
          if (tempStr.length() == 0)
          {
            tempStr = defKeyName;
            keySpec.getProperty("pyKeyCaption").setValue(tempStr);
            valid = false;
          }
          else if (tempStr.indexOf( '.' ) == -1)
          {
            tempStr = StringUtils.concat(0, ".", tempStr);
            keySpec.getProperty("pyKeyCaption").setValue(tempStr);
          }
          if (!defKeyName.equals(tempStr))
          {
            if (!defKeyName.equalsIgnoreCase(tempStr))
            {
              keySpec.getProperty("pyKeyCaption").addMessage("RemoteListBadKeyName\t" + tempStr + "\t" + defKeyName);
              valid = false;
            }
            else
            {
              ((ClipboardPropertyAPI)keySpec.getProperty("pyKeyCaption")).setValueWithoutClearingMessages(defKeyName);
            }
          }

          tempStr = keySpec.getProperty("pyKeyValue").getStringValue();
          if (tempStr.length() == 0)
          {
            keySpec.getProperty("pyKeyValue").addMessage("RemoteListKeyValueRequired");
            valid = false;
          }
          sample.putString(defKeyName, tempStr);
          aRuleRefs.add(new RuleRef("Rule-Obj-Property", oneRef.mObjClass, tempStr));
        }
        if (valid)
        {
          String msg = "RemoteListTableInstanceNotFound";
          try
          {
            valid = ((EngineDatabase)ThreadContainer.get().getDatabase()).open( sample, mOwningDictionary.getRulesetList(), mOwningDictionary.getRuleSetListHash(), false ) != null;
          }
          catch (DatabaseException ex)
          {
            msg = StringUtils.concat(0, msg, "\t", ex.getMessage());
            valid = false;
          }
          finally
          {
            if (!valid) aPropDef.addMessage(msg);
          }
        }
        // The aggregate property, which must start with a dot, is resolved in the table class. A
        // blank mode counts as unresolved and is stored in pzTableAggregate; the message is
        // skipped when it matches the saved value. Page lists and groups need a String-mode
        // pyTableProperty in their embedded class. String groups accept "Use-Group-Name" or
        // ".pxSubscript", correcting case or a missing dot. String lists must leave
        // pyTableProperty empty.
        if (ruleTable) aRuleRefs.add(oneRef);
        ClassInfoImpl ci = (ClassInfoImpl)dict.getClassInfo(oneRef.mObjClass);
        ClipboardProperty tableRef = aPropDef.getProperty( "pyTableAggregate");
        tempStr = tableRef.getStringValue();
        if (tempStr.length() == 0)
        {
          tableRef.addMessage( "TableAggregateRequired" );
        }
        else
        {
          if (tempStr.charAt(0) != '.')
          {
            tempStr = StringUtils.concat(0, ".", tempStr);
            ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages(tempStr);
          }
          PropertyInfoImpl pi = (PropertyInfoImpl)ci.getImmutablePropertyInfo(tempStr);
          if (pi == null)
          {
            tableRef.addMessage( "TableAggregateNotDefined\t" + tempStr + "\t" + ci.getPRClass().getName() );
          }
          else
          {
            switch (pi.getMode())
            {
              case ' ':
              {
                if (!pzAgg.equals(tempStr))
                  tableRef.addMessage( "TableAggregateUnresolved\t" + tempStr );
                aPropDef.putString("pzTableAggregate", tempStr);
                break;
              }
              case '?':
              {
                tableRef.addMessage( "TableAggregateNotDefined\t" + tempStr );
                break;
              }
              case 'G':
              case 'L':
              {
                tableRef = aPropDef.getProperty( "pyTableProperty");
                tempStr = tableRef.getStringValue();
                if (tempStr.length() == 0)
                {
                  tableRef.addMessage( "TablePropRequired" );
                  break;
                }
                if (tempStr.charAt(0) != '.')
                {
                  tempStr = StringUtils.concat(0, ".", tempStr);
                  ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages(tempStr);
                }
                ClassInfo ci2 = dict.getClassInfo(pi.getDetail());
                if (ci2 == null)
                {
                  tableRef.addMessage( "TableAggregatePropertyClassNotDefined\t" + pi.getDetail() );
                  break;
                }
                ImmutablePropertyInfo pi2 = ci2.getImmutablePropertyInfo(tempStr);
                if (pi2 == null)
                {
                  tableRef.addMessage( "TableAggregatePropertyNotDefined\t" + tableRef.getStringValue() );
                }
                else if (pi2.getMode() != 's')
                {
                  tableRef.addMessage( "TableAggregatePropertyBadMode\t" + PropertyInfoPublic.getModeName(pi2.getMode())  );
                }
                break;
              }
              case 'g':
              {
                tableRef = aPropDef.getProperty( "pyTableProperty");
                String tableProp = tableRef.getStringValue();
                if (tableProp.length() == 0)
                {
                  break;
                }
                if (tableProp.equals( "Use-Group-Name" ))
                    break;
                
                if (tableProp.equalsIgnoreCase( "Use-Group-Name" ))
                  ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages("Use-Group-Name");
                else if (tableProp.equals( ".pxSubscript" ))
                    break;

                else if (tableProp.equalsIgnoreCase( ".pxSubscript" ))
                  ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages(".pxSubscript");
                else if (tableProp.equals( "pxSubscript" ))
                        {
                          tableProp = StringUtils.concat( 0, ".", tableProp );
                  ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages(tableProp);
                        }
                else if (tableProp.equalsIgnoreCase( "pxSubscript" ))
                  ((ClipboardPropertyAPI)tableRef).setValueWithoutClearingMessages(".pxSubscript");
                else
                {
                  tableRef.addMessage( "TablePropertyDefinedStringGroupDoesntNeed\t" + aPropDef.getString("pyTableProperty") + "\t" + tempStr );
                }
                break;
              }
              case 'l':
              {
                if ( !aPropDef.getString( "pyTableProperty" ).equals("") )
                {
                  aPropDef.addMessage("TablePropertyStringListDoesntNeed\t" + aPropDef.getString("pyTableProperty") + "\t" +  tempStr );
                }
                break;
              }
              default:
                tableRef.addMessage( "TableAggregateBadMode\t" + tempStr );
                break;
            }
          }
        }
      }
      // Reached by the remote list, class key and data page options, including after failed
      // sub-checks that did not return early.
      aEntryCode.setCharAt( 1, Character.toLowerCase( aEntryCode.charAt( 1 ) ) );
      return;
    }
    aPropDef.getProperty( "pyTableOption").addMessage( "TablesNotPermittedForType\t" + PropertyInfoImpl.getTypeName(entryType));
  }

  /**
   * Mode characters are lower case for String, StringList, StringGroup, JavaObjectList and the
   * Java property modes. The page modes, JavaObject and JavaObjectGroup are upper case. Type
   * characters are mostly upper case so that table-backed values can be marked by lowering them.
   */
  private static void initializeMaps()
  {
    mModeMap.put("String", new Character('s'));
    mModeMap.put("StringList", new Character('l'));
    mModeMap.put("StringGroup", new Character('g'));

    mModeMap.put("Page", new Character('S'));
    mModeMap.put("PageList", new Character('L'));
    mModeMap.put("PageGroup", new Character('G'));

    mModeMap.put("JavaObject", new Character('J'));
    mModeMap.put("JavaObjectList", new Character('o'));
    mModeMap.put("JavaObjectGroup", new Character('O'));

    mModeMap.put( "JavaProperty", new Character('r') );
    mModeMap.put( "JavaPropertyList", new Character('y') );

    mTypeMap.put("Text", new Character('T'));
    mTypeMap.put("Identifier", new Character('I'));
    mTypeMap.put("Id String", new Character('i'));
    mTypeMap.put("Password", new Character('P'));

    mTypeMap.put("DateTime", new Character('M'));
    mTypeMap.put("Date", new Character('D'));

    mTypeMap.put("TimeOfDay", new Character('C'));

    mTypeMap.put("TrueFalse", new Character('S'));
    mTypeMap.put("YesOrNo", new Character('B'));
    mTypeMap.put("Number", new Character('N'));
    mTypeMap.put("Integer", new Character('N'));
    mTypeMap.put("Double", new Character('E'));
    mTypeMap.put("Decimal", new Character('R'));
    mTypeMap.put("Amount", new Character('A'));
    mTypeMap.put("TextEncrypted", new Character('H'));
  }

  /**
   * Uses the qualifier's stored pzEntryCode. When it is blank, one is computed and written onto
   * that qualifier page first, and the shared cache then returns the matching info.
   */
  private static PropertyInfoImpl createPropertyInfoFromQualfier(ClipboardPage aQualDef)
  {
    String entryCode = aQualDef.getString( "pzEntryCode" );
    if (entryCode.length() == 0)
    {
      setEntryCodeWithoutSideEffects(aQualDef);
      entryCode = aQualDef.getString("pzEntryCode");
    }
    return DictionaryCacheImpl.getPropertyInfo(entryCode);
  }

  /**
   * Needs a class definition; the shared undefined and classless instances have none.
   */
  @Override
  public String getRuleSet()
  {
    return mClassDef.getRuleSetName();
  }

  /**
   * Equality uses the exact runtime class and the class name. Every instance with no definition
   * reports the name "", so those instances are all equal to each other.
   */
  @Override
  public boolean equals(Object aObj)
  {

    if ((aObj != null) && (aObj.getClass() == this.getClass()))
    {
      return (this.getClassName().equals(((ClassInfoImpl)aObj).getClassName()));
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return this.getClassName().hashCode();
  }

  /**
   * Instances without a definition report the default shared tenant.
   */
  @Override
  public String getTenantId()
  {
    return (mClassDef == null) ?
        TenantIdentifier.oDefaultShared.getTenantHash() : mClassDef.getTenantId();
  }
  
  /**
   * Needs a thread context and throws PRRuntimeException without one; the decision itself comes
   * from PropertyTypeChangeHelper.
   */
  public boolean isPropertyTypeChangeAllowed(ClipboardPage aPropertyDef)
  {
    PRThread prThread = ThreadContainer.get();
    if (prThread == null)
    {
      throw new PRRuntimeException("Cannot invoke this API without thread context");
    }
    return PropertyTypeChangeHelper.validatePropertyTypeChange(aPropertyDef, (IPRThread) prThread);
  }
}

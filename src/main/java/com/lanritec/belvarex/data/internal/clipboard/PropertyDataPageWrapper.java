/*
 * Serves as the Java object attached to an auto-populate clipboard property. The clipboard calls
 * its pr* hooks for reads, writes, removals, sizes and copies on that property or on anything
 * below it. Each hook first turns the caller's object into a path relative to the associated
 * property (getReferenceFromAssociatedPage), then finds the matching object on the data page
 * (getAssociatedObject); only properties defined as references are routed this way. Finding that
 * object runs populateDataFromPage, which resolves the configured parameters and keys, compares
 * them with the values stored on the property, and then loads the data page and either points the
 * property at it, copies it in, or applies a data transform. The inProgress flag stops re-entry
 * while loading or tracing, and the status field decides whether population runs at all. The
 * constructor must run first to gather required parameters, self-referencing keys and the class
 * definition; initialize then runs once, on the first population.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoConclusionImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.AbstractPRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageLoadException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public class PropertyDataPageWrapper extends AbstractPRObjectWrapperExtended {
   private static final String VERSION = ModuleVersion.register("$Id: PropertyDataPageWrapper.java 207693 2016-08-11 23:17:59Z JordanReyes $");
   protected static final LogHelper oLog = new LogHelper(PropertyDataPageWrapper.class);
   /**
    * A separate logger for the step-by-step population lifecycle, so those messages can be
    * switched on independently of oLog; several methods build extra strings only when its debug
    * level is on.
    */
   protected static final LogHelper autopopulateLifeCyclerLogger = new LogHelper("autopopulate.lifecycle");
   private static final String FILTERED_PAGE_NAME = "pzFilteredDataPage";
   /**
    * Re-entry guard. It is true during initialize, during the body of populateDataFromPage and
    * while a tracer event is built. While it is set, populateDataFromPage returns null and refresh
    * and getListSize do nothing, so clipboard reads caused by the load itself do not start a
    * second load.
    */
   private boolean inProgress = false;
   /**
    * Set in the finally block after each data page load to the name of the page the property was
    * populated from.
    */
   private String mParameterizedDataPageName = null;
   /**
    * Load time of the data page used by the last population. The -1 start value matters:
    * getOldClipboardObject compares it with the page's current load time only when it is above
    * zero, so the first check never counts as out of sync.
    */
   private long mLastDataPageLoadTime = -1L;
   /**
    * Property names on the associated property's own page that its parameter or key expressions
    * read, such as ID from ".Customer.ID". Reads of these names return early without loading,
    * writes mark the status dirty, and clears put them back afterwards. The constructor always
    * fills this set, so it is never null once built.
    */
   private Set<String> mSelfRefKeys = null;
   private ClipboardPropertyImpl mAssociatedProperty = null;
   /**
    * Page structure character from the data page definition, or '?' when no definition was cached
    * at construction. The value 'L' sends mode 'S' properties down the branches that filter the
    * page's pxResults list by keys.
    */
   private char mDataPageStructure = '?';
   /**
    * Names of required data page parameters. It stays null when no definition was found, and
    * populateRequiredParameters then treats no blank parameter as blocking.
    */
   private Set<String> mRequiredDPParams = null;
   private String mClassName = null;
   /**
    * Name of the thread that built the wrapper. When auto-populate is disabled and another thread
    * asks for the old object, getOldClipboardObject uses this name to find the data page on the
    * owning thread.
    */
   private String mOwnerThreadName = null;
   /**
    * Sentinel returned by getOldClipboardObject when a reference can no longer be resolved
    * (pxResults missing or no key match). Callers compare by identity and treat it as no data, for
    * example getListSize returns 0 and getAssociatedObject returns null.
    */
   private ClipboardObject EMPTY_DATA_OBJECT = (ClipboardObject)ClipboardPageFactoryImpl.acquire();
   /**
    * Reset at the start of each population and set by noteChangeToProperty. When it is true at the
    * end of populateDataFromPage, forward chaining is run on the executable.
    */
   private boolean trackChange = false;
   /**
    * Class definition of the property's class. isDescendant reads it, and when it is null no class
    * counts as a descendant.
    */
   private ClassDefinition mClassDefinition = null;
   /**
    * Set in initialize's finally, so initialization is attempted at most once even if resolving
    * parameters throws.
    */
   private boolean mInitialized = false;
   private static final String TRACE_EVENT_COPY_FROM_DECLARE_PAGE_OF_INCOMPATIBLE_CLASS = "Copy from declare page of incompatible class: ";
   private static final String TRACE_EVENT_FAILED_TO_ESTABLISH_REFERENCE = "Failed to establish reference to data page with incompatible class: ";
   private static final String TRACE_EVENT_ESTABLISHED_REFERENCE_TO_DECLARE_PAGE = "Established reference to declare page ";
   private static final String TRACE_EVENT_PROPERTY_MODE_PAGE_NO_KEYS_TO_FILTER = "Property is of mode page but no keys provided to filter declare page";
   private static final String TRACE_EVENT_MODEPAGE_DP_ALLOWS_DUPLICATES = "Property is of mode page while declare page allows duplicates";
   private static final String APPLYING_MODEL = "Applying model ";
   private static final String AUTO_POPULATE_PREPEND = "Auto Populate: ";
   private static final String TRACE_EVENT_CLEARED_REFERENCE_DP_MIGHT_HAVE_REFRESHED = "Cleared reference, declare page might have refreshed.";
   private static final String TRACE_EVENT_COPY_FROM_DECLARE_PAGE = "Copy from declare page ";

   /**
    * Starts as DIRTY under the legacy refresh setting so the first access always loads, and as
    * UNKNOWN otherwise. The constructor may then set NOT_DIRTY when the property already holds
    * data and has no parameters or keys.
    */
   private PropertyDataPageWrapper.AssociatedPropertyStatus mAssociatedPropertyStatus = PREngineProvider.getExec().getDeclarativeCommon().useLegacyAutopopulateRefreshBehavior()?PropertyDataPageWrapper.AssociatedPropertyStatus.DIRTY:PropertyDataPageWrapper.AssociatedPropertyStatus.UNKNOWN;

   private PropertyDataPageWrapper.AssociatedPropertyStatus getAssociatedPropertyStatus() {
      return this.mAssociatedPropertyStatus;
   }

   /**
    * Returns true only when the stored status really changed. aStatus must not be null, because
    * equals is called on it.
    */
   private boolean setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus aStatus) {
      boolean changed = !aStatus.equals(this.mAssociatedPropertyStatus);
      this.mAssociatedPropertyStatus = aStatus;
      return changed;
   }

   /**
    * The tracer event is logged before the status is changed. The result is false when the status
    * was already DIRTY.
    */
   public boolean setAssociatedPropertyStatusDirty(IPRThread thread) {
      this.logAutoPopulateTracerEvent(thread, true, "Set autopopulate status as " + PropertyDataPageWrapper.AssociatedPropertyStatus.DIRTY, (StringMap)null);
      return this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.DIRTY);
   }

   public boolean isAssociatedPropertyStatusDirty() {
      return this.mAssociatedPropertyStatus.equals(PropertyDataPageWrapper.AssociatedPropertyStatus.DIRTY);
   }

   /**
    * Builds the wrapper for one property on a given thread. It reads the data object configuration
    * (taken from the parent list property for list elements), seeds the status, caches the
    * definition's required parameters and page structure, and collects self-referencing keys and
    * the class definition. No data page is loaded here.
    */
   public PropertyDataPageWrapper(IPRThread aThread, ClipboardProperty property) {
      this.mOwnerThreadName = aThread.getName();
      this.mAssociatedProperty = (ClipboardPropertyImpl)property;
      this.mClassName = this.mAssociatedProperty.getClassName();
      // The dictionary definition is loaded only when the parent page asks for dictionary lookup.
      // Later calls such as getPropertyInfo and the data object getters depend on it.
      ClipboardPageImpl parentPage = (ClipboardPageImpl)((ClipboardPropertyImpl)property).getParentPage();
      if(parentPage != null && parentPage.useDictionaryLookup()) {
         ((ClipboardPropertyImpl)property).lookupDictionaryDefinition();
      }

      // When the property is an element of a list, the list property holds the auto-populate
      // configuration, so the name, parameters and keys are read from the parent instead.
      ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)property.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      String dataObjectName = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectName():this.mAssociatedProperty.getmDataObjectName();
      Map dataObjectParams;
      Map dataObjectKeys;
      if(this.mAssociatedProperty.isPage()) {
         dataObjectParams = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectParams():this.mAssociatedProperty.getmDataObjectParams();
         dataObjectKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
         // A page-mode property with no parameters or keys that already holds more than one entry
         // is marked NOT_DIRTY. skipAutoPopulation then returns the existing content instead of
         // loading it again.
         if((dataObjectParams == null || dataObjectParams.isEmpty()) && (dataObjectKeys == null || dataObjectKeys.isEmpty()) && this.mAssociatedProperty.getPageValue(true).size() > 1) {
            this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY);
         }
      } else {
         dataObjectParams = this.mAssociatedProperty.getmDataObjectParams();
         dataObjectKeys = this.mAssociatedProperty.getmDataObjectKeys();
         // Same rule for list mode: no parameters or keys and at least one list value already
         // present means the values are kept as they are.
         if((dataObjectParams == null || dataObjectParams.isEmpty()) && (dataObjectKeys == null || dataObjectKeys.isEmpty()) && this.mAssociatedProperty.mListValues != null && this.mAssociatedProperty.mListValues.size() > 0) {
            this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY);
         }
      }

      // Only a definition already in the cache is used, so construction never loads a definition.
      // When none is present, mRequiredDPParams stays null and mDataPageStructure stays '?'.
      DeclarativePageDefinition dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(aThread, aThread.getRequestor(), dataObjectName);
      if(dpDef != null) {
         this.mRequiredDPParams = this.getRequiredDeclarePageParameterNames(aThread, dpDef, dataObjectName);
         this.mDataPageStructure = dpDef.getPageStructure();
      }

      // For a list defined to retrieve each page separately, self-referencing keys come from the
      // list property's expressions; otherwise they come from the associated property's own
      // expressions.
      if(parentProperty != null && parentProperty.isList() && ((ClipboardPropertyImpl)parentProperty).isDefinedAsRetrieveEachPageSeperately()) {
         this.buildSelfReferenceKeys(aThread, (ClipboardPropertyImpl)parentProperty);
      } else {
         this.buildSelfReferenceKeys(aThread, this.mAssociatedProperty);
      }

      this.mClassDefinition = this.loadClassDefinition(aThread);
   }

   /**
    * Runs once, from the first populateDataFromPage call. It resolves parameters and keys from the
    * clipboard so that runtime keys can be stored on the property before any comparison is made.
    * inProgress is set while it runs so that reads during resolution do not start population.
    */
   private void initialize(IPRThread aThread) {
      try {
         this.inProgress = true;
         ParameterPage currentDataObjectParams = new ParameterPage();
         // populateRequiredParameters clears the page when a required parameter is missing, so
         // after a false result the page is empty and the null branch is taken.
         boolean allRequiredParamsProvided = this.populateRequiredParameters(aThread, currentDataObjectParams);
         if(!allRequiredParamsProvided) {
            if(!currentDataObjectParams.isEmpty()) {
               this.mAssociatedProperty.setRuntimeDataObjectParams(currentDataObjectParams);
            } else {
               currentDataObjectParams = null;
            }
         }

         StringMap currentDataObjectKeys = new HashStringMap();
         boolean allKeysSet = this.getDataPageKeys(currentDataObjectKeys);
         boolean allKeysAreEmpty = this.areAllKeysEmpty(currentDataObjectKeys);
         boolean isListWithEmptyKeys = 'L' == this.mAssociatedProperty.getMode() && allKeysAreEmpty;
         // Partial keys are stored so that haveKeysChanged has a baseline. For example, with keys
         // {A: ".Id", B: ".Type"}, Id "7" and Type blank, allKeysSet is false but not all are
         // empty, so {A: "7", B: ""} is stored. Complete keys are stored later by
         // populateDataFromPage, and keys that are all empty are dropped.
         if(!allKeysSet && !isListWithEmptyKeys) {
            if(!allKeysAreEmpty) {
               this.mAssociatedProperty.setRuntimeDataObjectKeys(currentDataObjectKeys);
            } else {
               currentDataObjectKeys = null;
            }
         }
      } finally {
         this.mInitialized = true;
         this.inProgress = false;
      }

   }

   /**
    * Returns null when there is no thread or the thread has no PublicAPI; isDescendant then
    * reports false for every class.
    */
   private ClassDefinition loadClassDefinition(IPRThread aThread) {
      ClassDefinition classDef = null;
      if(aThread != null) {
         PublicAPI executableInstance = aThread.getPublicAPI();
         if(executableInstance != null) {
            classDef = executableInstance.getDatabase().getClassDef(this.mClassName);
         }
      }

      return classDef;
   }

   // Collects the names of properties on the property's own page that feed its parameters or keys.
   private void buildSelfReferenceKeys(IPRThread aThread, ClipboardPropertyImpl property) {
      // The set is created lazily because the method can run again for another property; later
      // calls add to the same set.
      if(this.mSelfRefKeys == null) {
         this.mSelfRefKeys = new HashSet();
      }

      String selfRefParamPrefix;
      // Keeps the part after ".<name>." of each parameter value that points into the property's
      // own page. For example, property Customer with a parameter value ".Customer.ID" adds "ID".
      // Values pointing elsewhere are ignored.
      if(property.getmDataObjectParams() != null && !property.getmDataObjectParams().isEmpty()) {
         selfRefParamPrefix = "." + property.getName() + ".";
         Iterator paramValItr = property.getmDataObjectParams().values().iterator();

         while(paramValItr.hasNext()) {
            String paramValue = (String)paramValItr.next();
            if(paramValue.startsWith(selfRefParamPrefix)) {
               String key = paramValue.substring(selfRefParamPrefix.length());
               this.mSelfRefKeys.add(key);
            }
         }
      }

      // The same extraction for key expressions, so a name used as a parameter or as a key ends up
      // in one set.
      if(property.getmDataObjectKeys() != null && !property.getmDataObjectKeys().isEmpty()) {
         selfRefParamPrefix = "." + property.getName() + ".";
         Iterator paramValItr = property.getmDataObjectKeys().values().iterator();

         while(paramValItr.hasNext()) {
            String paramValue = (String)paramValItr.next();
            if(paramValue.startsWith(selfRefParamPrefix)) {
               String key = paramValue.substring(selfRefParamPrefix.length());
               this.mSelfRefKeys.add(key);
            }
         }
      }

   }

   /**
    * Adding wrapper objects or plain string values at an index is ignored here; only the
    * page-valued prAdd overloads change the data page.
    */
   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue) {
   }

   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {
   }

   /**
    * Clears the data page counterpart of aProperty rather than aProperty itself. For a page-valued
    * counterpart it clears the page content; for a scalar or list it clears the value. Nothing is
    * done when no counterpart is found or its top-level page is read-only.
    */
   public void prClear(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardObject assocObject = this.getAssociatedObject(aTools, reference);
      Object prop = null;
      // When the counterpart is a page, the property is looked up inside it by the path below the
      // associated property; when it is itself a property (the associated list), it is used
      // directly.
      if(assocObject instanceof ClipboardPage) {
         ClipboardPage assocPage = (ClipboardPage)assocObject;
         if(assocPage == null) {
            return;
         }

         // Elements 0 and 1 of the reference are the top-page marker and the associated property,
         // so the range from 2 to the end is the path inside the data page object. For a reference
         // built as [null][Customer][Address][City], this range is Address.City.
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         prop = assocPage.getIfPresent(subReference.toString());
      } else {
         prop = (ClipboardProperty)assocObject;
      }

      if(prop != null) {
         // Read-only top-level pages, such as shared data pages, are left untouched and only a
         // debug message is written.
         if(!this.isTopLevelPageReadOnly((ClipboardProperty)prop)) {
            if(oLog.isDebugEnabled()) {
               oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Clear value for property " + ((ClipboardProperty)prop).getName());
            }

            if(((ClipboardProperty)prop).isPage()) {
               ((ClipboardProperty)prop).getPageValue().clear();
            } else {
               ((ClipboardProperty)prop).clearValue();
            }
         } else if(oLog.isDebugEnabled()) {
            oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", " + ((ClipboardProperty)prop).getName() + " will not be cleared in wrapper, as it is read only");
         }
      }

   }

   private boolean isTopLevelPageReadOnly(ClipboardProperty prop) {
      return prop.getTopLevelPage().isReadOnly();
   }

   /**
    * The wrapper does not provide a copy of itself; null is returned.
    */
   public PRObjectWrapper prCopy() {
      return null;
   }

   /**
    * A new wrapper object is handed out only for reference-defined properties, in which case the
    * same instance is returned; copy-mode properties get null.
    */
   public PRObjectWrapper prGetNew(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      return this.mAssociatedProperty.isDefinedAsReference()?this:null;
   }

   /**
    * For copy-mode properties, the special Java property flag is turned off on aProperty before
    * null is returned, so later access on it does not come back to this wrapper object.
    */
   public PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      if(this.mAssociatedProperty.isDefinedAsReference()) {
         return this;
      } else {
         ((PegaClipboardProperty)aProperty).setAsSpecialJavaProperty(false);
         return null;
      }
   }

   public PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {
      if(this.mAssociatedProperty.isDefinedAsReference()) {
         return this;
      } else {
         ((PegaClipboardProperty)aProperty).setAsSpecialJavaProperty(false);
         return null;
      }
   }

   public Object prGetWrappedObject() {
      return null;
   }

   /**
    * Returns the element count or the number of entries of the data page counterpart. A different,
    * non-reference property has its flag cleared and reports its own size. The associated property
    * itself reports the data page list size, or 1 for a filtered result whose effective mode is
    * 'S'. A missing counterpart gives 0.
    */
   public int prSize(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      if(!this.mAssociatedProperty.isDefinedAsReference() && aProperty != this.mAssociatedProperty) {
         ((ClipboardPropertyImpl)aProperty).setAsSpecialJavaProperty(false);
         return aProperty.size();
      } else {
         PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
         ClipboardObject assocObject = this.getAssociatedObject(aTools, reference);
         if(assocObject == null) {
            return 0;
         } else if(aProperty == this.mAssociatedProperty) {
            ClipboardProperty prop;
            if(this.mAssociatedProperty.isList()) {
               // A key filter that matched a single page is a FilteredClipboardPropertyImpl with
               // effective mode 'S', so the list seen through the wrapper has exactly one element.
               if(assocObject instanceof FilteredClipboardProperty && ((FilteredClipboardPropertyImpl)assocObject).effectiveMode() == 'S') {
                  return 1;
               } else {
                  prop = (ClipboardProperty)assocObject;
                  return prop != null?prop.size():0;
               }
            } else {
               ClipboardPage dp = (ClipboardPage)assocObject;
               return dp != null?dp.size():0;
            }
         } else {
            // For properties nested below the associated one, the size of the matching property
            // inside the data page is returned, or 0 if it does not exist there.
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            ClipboardProperty prop = ((ClipboardPage)assocObject).getIfPresent(subReference.toString());
            return prop != null?prop.size():0;
         }
      }
   }

   /**
    * Size used for the associated list. For reference-defined lists it runs population (unless
    * auto-populate is disabled or a population is already running) and counts the data page
    * results; the sentinel or null counts as 0 and a single filtered page counts as 1. Otherwise
    * it counts the locally held list values.
    */
   int getListSize(PublicAPI aTools) {
      if(this.mAssociatedProperty.isList() && this.mAssociatedProperty.isDefinedAsReference()) {
         if(aTools != null && !((IPRThread)aTools.getThread()).getDisableAutoPopulate() && !this.inProgress) {
            ClipboardObject dataObject = this.populateDataFromPage((IPRThread)aTools.getThread());
            return dataObject != null && dataObject != this.EMPTY_DATA_OBJECT?(dataObject instanceof FilteredClipboardProperty && ((FilteredClipboardPropertyImpl)dataObject).effectiveMode() == 'S'?1:((ClipboardProperty)dataObject).size()):0;
         } else {
            return 0;
         }
      } else {
         return this.mAssociatedProperty.mListValues != null?this.mAssociatedProperty.mListValues.size():0;
      }
   }

   /**
    * Mode of the data page counterpart, with '?' when either the data page or the property inside
    * it is absent.
    */
   public char prGetMode(PublicAPI aTools, ClipboardProperty aProperty, String aName) {
      if(!this.mAssociatedProperty.isDefinedAsReference() && aProperty != this.mAssociatedProperty) {
         ((ClipboardPropertyImpl)aProperty).setAsSpecialJavaProperty(false);
         return aProperty.getMode();
      } else {
         PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
         ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
         if(assocPage == null) {
            return '?';
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            ClipboardProperty prop = assocPage.getIfPresent(subReference.toString());
            return prop != null?prop.getMode():'?';
         }
      }
   }

   /**
    * Lists property names of the data page counterpart. It returns the whole associated page's
    * names when the path ends at the associated property, and a nested page's or group's names
    * otherwise; null when nothing matches. VirtualClipboardPageImplWrapper instances are unwrapped
    * first so their real content is listed.
    */
   public Set<String> prGetPropertyNames(PublicAPI aTools, ClipboardPage aPage) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aPage);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return null;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty prop;
         ClipboardPage page;
         if(subReference.size() == 0) {
            if(assocPage instanceof VirtualClipboardPageImplWrapper) {
               assocPage = (ClipboardPage)((VirtualClipboardPageImplWrapper)assocPage).getPageValue();
            }

            return assocPage.keySet();
         } else {
            prop = assocPage.getIfPresent(subReference.toString());
            if(prop != null && (prop.isPage() || prop.isGroup())) {
               page = prop.getPageValue();
               if(page instanceof VirtualClipboardPageImplWrapper) {
                  page = (ClipboardPage)((VirtualClipboardPageImplWrapper)page).getPageValue();
               }

               return page.keySet();
            } else {
               return null;
            }
         }
      }
   }

   /**
    * Same rule as the other prGetObject overloads: this wrapper object for reference properties,
    * otherwise the flag is cleared and null is returned.
    */
   public PRObjectWrapper prGetObject(PublicAPI tools, ClipboardProperty parentProp, String name, String subscript) {
      if(this.mAssociatedProperty.isDefinedAsReference()) {
         return this;
      } else {
         ((PegaClipboardProperty)parentProp).setAsSpecialJavaProperty(false);
         return null;
      }
   }

   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String name, String aGroupSubscript, PRObjectWrapperExtended aValue) {
   }

   /**
    * Defaults to tracking the change and respecting read-only protection.
    */
   public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {
      this.prRemove(aTools, aProperty, aMethodName, aIndex, true, false);
   }

   /**
    * aIndex is zero-based while the clipboard list calls are one-based, so aIndex 0 removes
    * element 1. On the associated list the data page list is changed directly; for nested lists
    * the element is removed only when the list exists and holds more than aIndex elements.
    */
   public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardObject assocObject = this.getAssociatedObject(aTools, reference);
      if(assocObject != null) {
         if(aProperty == this.mAssociatedProperty && this.mAssociatedProperty.isList()) {
            ((ClipboardPropertyAPI)assocObject).remove(aIndex + 1, aTrackChange, aOverrideReadOnly);
            if(oLog.isDebugEnabled()) {
               oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Remove element " + (aIndex + 1) + " from property " + ((ClipboardPropertyAPI)assocObject).getName());
            }
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            ClipboardPropertyAPI dpProp = (ClipboardPropertyAPI)((ClipboardPage)assocObject).getIfPresent(subReference.toString());
            if(dpProp != null && dpProp.isList() && dpProp.size() > aIndex) {
               dpProp.remove(aIndex + 1, aTrackChange, aOverrideReadOnly);
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Remove element " + (aIndex + 1) + " from property " + dpProp.getName());
               }
            }
         }

      }
   }

   /**
    * The three short overloads fill in index -1 and autochain off, then delegate to the
    * five-argument form.
    */
   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      return this.prGet(aTools, aProperty, aMethodName, -1, false);
   }

   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, boolean aAvoidAutoChain) {
      return this.prGet(aTools, aProperty, aMethodName, -1, aAvoidAutoChain);
   }

   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {
      return this.prGet(aTools, aProperty, aMethodName, aIndex, false);
   }

   /**
    * Returns the string value from the data page counterpart, or null. The index argument is not
    * used in this lookup.
    */
   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aAvoidAutoChain) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      String selfRefPropReference;
      // The path below the associated property has its leading dot removed to match mSelfRefKeys
      // entries; for example ".ID" becomes "ID". Such a name returns null before getAssociatedPage
      // runs, so reading an input of the load does not trigger the load.
      if(reference != null && reference.size() > 1) {
         selfRefPropReference = reference.toString(2, reference.size());
         selfRefPropReference = selfRefPropReference.startsWith(".")?selfRefPropReference.substring(1):selfRefPropReference;
         if(this.mSelfRefKeys.contains(selfRefPropReference)) {
            return null;
         }
      }

      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return null;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         selfRefPropReference = assocPage.getStringIfPresent(subReference.toString(), aAvoidAutoChain);
         return selfRefPropReference;
      }
   }

   /**
    * Reads aReference from the data page counterpart of aPage. For string group pages the name is
    * built as "<group>(<aReference>)" for the self-reference check and as "(<aReference>)" for the
    * lookup; for example group Codes with aReference X checks "Codes(X)". Plain names get a
    * leading dot added.
    */
   public String prGetString(PublicAPI aTools, ClipboardPage aPage, String aReference) {
      String propWithSubscript = aReference;
      if(((ClipboardPageAPI)aPage).isStringGroup()) {
         if(aPage.getParentProperty() == null) {
            return null;
         }

         propWithSubscript = aPage.getParentProperty().getName() + "(" + aReference + ")";
      }

      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aPage);
      // The self-reference check applies only when aPage is the associated property's own page,
      // that is, when the reference has exactly two elements.
      if(reference != null && reference.size() == 2 && this.mSelfRefKeys.contains(propWithSubscript)) {
         return null;
      } else {
         ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
         if(assocPage == null) {
            return null;
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            if(((ClipboardPageAPI)aPage).isStringGroup()) {
               aReference = "(" + aReference + ")";
            } else if(!aReference.startsWith(".")) {
               aReference = "." + aReference;
            }

            String value = assocPage.getStringIfPresent(subReference.toString() + aReference);
            return value;
         }
      }
   }

   /**
    * String writes, with or without an index or subscript, all go through prSetString; the index
    * and subscript are not used.
    */
   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aValue) {
      return this.prSetString(aTools, aProperty, aMethodName, aValue);
   }

   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {
      return this.prSetString(aTools, aProperty, aMethodName, aValue);
   }

   /**
    * Setting wrapper objects or plain Java objects is not supported and reports false.
    */
   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, PRObjectWrapper aValue) {
      return false;
   }

   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue) {
      return false;
   }

   /**
    * Writes a string into the data page counterpart. Returns false when the target is a
    * self-referencing key or when no data page is found, and returns true when the write is
    * skipped or when no property was resolved.
    */
   private boolean prSetString(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aValue) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      String selfRefPropReference = reference != null && reference.size() > 1?reference.toString(2, reference.size()):null;
      if(selfRefPropReference != null) {
         selfRefPropReference = selfRefPropReference.startsWith(".")?selfRefPropReference.substring(1):selfRefPropReference;
         // Writing a self-referenced value changes an input of the load, so the status is set to
         // DIRTY and the next access reloads with the new value. The value is not written into the
         // data page.
         if(this.mSelfRefKeys.contains(selfRefPropReference)) {
            this.setAssociatedPropertyStatusDirty((IPRThread)aTools.getThread());
            return false;
         }
      }

      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return false;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         // On a read-only, non-virtual data page, getIfPresent is used so that no property is
         // created on it; otherwise getProperty is used.
         ClipboardProperty prop = assocPage.isReadOnly() && !(assocPage instanceof VirtualClipboardPageImplWrapper)?assocPage.getIfPresent(subReference.toString()):assocPage.getProperty(subReference.toString());
         if(prop != null) {
            // pxListSubscript is written with an override, and only while
            // ClipboardPropertyBase.gAutoListSubscript is on; when it is off, the call reports
            // true without writing.
            if(aMethodName != null && aMethodName.equals("pxListSubscript")) {
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference(), "Set pxListSubscript to " + aValue);
               }

               if(ClipboardPropertyBase.gAutoListSubscript) {
                  return ((ClipboardPropertyAPI)prop).setValueOverride(aValue, assocPage.isReadOnly(), true, true, true);
               }
            } else {
               // Read-only properties, other than virtual ones, are not written, yet true is
               // returned.
               if(prop.isReadOnly() && !(prop instanceof VirtualClipboardPropertyImpl)) {
                  if(oLog.isDebugEnabled()) {
                     oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Skipping set for read-only property " + prop.getName());
                  }

                  return true;
               }

               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Set " + prop.getName());
               }

               return ((ClipboardPropertyAPI)prop).setValue(aValue);
            }
         }

         return true;
      }
   }

   public boolean isSerializable() {
      return false;
   }

   /**
    * Copies the data page counterpart of aSourcePage into aTargetPage. It returns false when the
    * source is not below the associated property or no data page is found, and true otherwise,
    * including when nothing was copied.
    */
   public boolean prPutAll(PublicAPI aTools, StringMap aSourcePage, StringMap aTargetPage, ReferencePropertyDuplicator referencePropertyDuplicator) {
      ClipboardPage sourcePage = (ClipboardPage)aSourcePage;
      ClipboardPageBase targetPage = (ClipboardPageBase)aTargetPage;
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)sourcePage);
      if(reference == null) {
         return false;
      } else {
         ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
         if(assocPage == null) {
            return false;
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            ClipboardPage apSourcePage = null;
            ClipboardProperty assocProperty;
            // A path longer than one element points at an embedded page inside the data page,
            // whose page value becomes the copy source; otherwise the whole associated data page
            // is copied.
            if(subReference.size() > 1) {
               assocProperty = assocPage.getIfPresent(subReference.toString());
               apSourcePage = assocProperty != null?assocProperty.getPageValue():null;
            } else {
               apSourcePage = assocPage;
            }

            if(apSourcePage != null) {
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Copying " + apSourcePage.getReference() + " to " + reference);
               }

               // The duplicator from getDuplicatorForTheContext decides how reference properties
               // are handled during the copy.
               targetPage.putAll(apSourcePage, (byte)1, true, (ClipboardPageBase)targetPage.getTopLevelPage(), false, this.getDuplicatorForTheContext(sourcePage, targetPage, referencePropertyDuplicator));
               // Keep the values the page holds for its own parameters and keys.
               if(this.mSelfRefKeys != null && this.mSelfRefKeys.size() > 0) {
                  ClipboardPageImpl pageValue = (ClipboardPageImpl)this.mAssociatedProperty.getPageValue(false);
                  Iterator selfRefKeyItr = this.mSelfRefKeys.iterator();

                  while(selfRefKeyItr.hasNext()) {
                     String selfRefKey = (String)selfRefKeyItr.next();
                     String val = pageValue.getStringIfPresent(selfRefKey, true);
                     if(!StringUtils.isBlank(val)) {
                        targetPage.putString(selfRefKey, val);
                     }
                  }
               }

               return true;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Puts aProperty under the name aReference on the data page counterpart of its parent page. For
    * nested paths the target property must have mode 'S', and its embedded page receives the
    * property; otherwise an error is logged. At the top level a ClipboardPageBase takes the put
    * directly; other page types accept only pxObjClass, as a string override.
    */
   public void prPut(PublicAPI aTools, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aBypassReadonly) {
      ClipboardPage parentPage = aProperty.getParentPage();
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)parentPage);
      if(reference != null) {
         ClipboardPage assocDataPageReference = this.getAssociatedPage(aTools, reference);
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         if(subReference.size() > 1) {
            if(assocDataPageReference instanceof ClipboardPageBase) {
               // getProperty may create the property on the data page if it is missing, so the
               // mode check that follows always has an object to read.
               ClipboardProperty pageProperty = assocDataPageReference.getProperty(subReference.toString());
               if(pageProperty.getMode() == 'S') {
                  ClipboardPage embeddedPage = pageProperty.getPageValue();
                  if(embeddedPage instanceof ClipboardPageBase) {
                     ((ClipboardPageBase)embeddedPage).put(aReference, aProperty, aTrackChange, false, aBypassReadonly);
                  } else {
                     embeddedPage.put(aProperty);
                  }
               } else {
                  oLog.error("Expected a page type property for reference: " + reference.toString());
               }
            }
         } else {
            if(assocDataPageReference instanceof ClipboardPageBase) {
               ((ClipboardPageBase)assocDataPageReference).put(aReference, aProperty, aTrackChange, false, aBypassReadonly);
               return;
            }

            if(assocDataPageReference instanceof ClipboardPageAPI && "pxObjClass".equals(aReference)) {
               ((ClipboardPageAPI)assocDataPageReference).putStringOverride(aReference, aProperty.getStringValue(), aBypassReadonly, false, aTrackChange, true, true);
            }
         }
      }

   }

   /**
    * Skips reference duplication when the target page belongs to an auto-populate property or
    * carries a PropertyDataPageWrapper, so copying between wrapped pages does not record
    * references. Any other target gets the caller's duplicator, which may be null.
    */
   private ReferencePropertyDuplicator getDuplicatorForTheContext(ClipboardPage sourcePage, ClipboardPage targetPage, ReferencePropertyDuplicator referencePropertyDuplicator) {
      ClipboardProperty suspectedAutoPopulateProperty = targetPage.getParentProperty();
      return suspectedAutoPopulateProperty instanceof ClipboardPropertyImpl && (((ClipboardPropertyImpl)suspectedAutoPopulateProperty).getmIsDefinedAsAutoPopulate() || targetPage.getAttachedJavaObject() instanceof PropertyDataPageWrapper)?SkipReferenceDuplicator.mInstance:referencePropertyDuplicator;
   }

   /**
    * Convenience form that passes no duplicator; getDuplicatorForTheContext may still substitute
    * the skipping one.
    */
   public boolean prPutAll(PublicAPI aTools, StringMap sourcePage, StringMap targetPage) {
      return this.prPutAll(aTools, sourcePage, targetPage, (ReferencePropertyDuplicator)null);
   }

   /**
    * Returns the subscripts of a page group on the data page counterpart, or null when there is no
    * data page, no such property, or the property is not a group.
    */
   public Set<String> prGetGroupSubscriptValues(PublicAPI aTools, ClipboardProperty aProperty, String name) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return null;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty dpProp = assocPage.getIfPresent(subReference.toString());
         return dpProp != null && dpProp.isGroup()?dpProp.getPageValue().keySet():null;
      }
   }

   /**
    * Subscripted read. It uses the same self-reference check as prGet, but returns the string
    * value of the resolved property; the subscript itself is not used in the lookup.
    */
   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      if(reference != null && reference.size() > 1) {
         String selfRefPropReference = reference.toString(2, reference.size());
         selfRefPropReference = selfRefPropReference.startsWith(".")?selfRefPropReference.substring(1):selfRefPropReference;
         if(this.mSelfRefKeys.contains(selfRefPropReference)) {
            return null;
         }
      }

      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return null;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty prop = assocPage.getIfPresent(subReference.toString());
         return prop != null?prop.getStringValue():null;
      }
   }

   /**
    * Object-valued setters are not supported and return false.
    */
   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, Object aValue) {
      return false;
   }

   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue) {
      return false;
   }

   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, Object aValue) {
      return false;
   }

   /**
    * No Java object is exposed through this wrapper; all three overloads return null.
    */
   public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
      return null;
   }

   public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript) {
      return null;
   }

   public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {
      return null;
   }

   /**
    * Inserts aInputPage into a list on the data page at aIndex + 1, converting from zero-based.
    * The associated list is targeted directly; nested targets are created with getProperty if
    * missing. A null input page is ignored.
    */
   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, ClipboardPage aInputPage) {
      if(aInputPage != null) {
         PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
         ClipboardObject assocObject = this.getAssociatedObject(aTools, reference);
         if(assocObject != null) {
            if(aProperty == this.mAssociatedProperty && this.mAssociatedProperty.isList()) {
               ClipboardProperty results = (ClipboardProperty)assocObject;
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Added new page to property " + results.getName());
               }

               results.add(aIndex + 1, aInputPage);
            } else {
               PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
               ClipboardProperty dpProp = ((ClipboardPage)assocObject).getProperty(subReference.toString());
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate:" + this.mAssociatedProperty.getReference() + ", Added new page to property " + dpProp.getName());
               }

               dpProp.add(aIndex + 1, aInputPage);
            }

         }
      }
   }

   /**
    * Adds aInputPage under aSubscript to a group on the data page counterpart; getProperty creates
    * the group property if it is absent.
    */
   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, ClipboardPage aInputPage) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage != null) {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty dpProp = assocPage.getProperty(subReference.toString());
         if(oLog.isDebugEnabled()) {
            oLog.debug("Auto Populate: Added new page to property " + dpProp.getName());
         }

         dpProp.add(aSubscript, aInputPage);
      }
   }

   /**
    * Merges aInputPage into the page counterpart. The call is skipped when the input is already
    * the property's own page value, since that would merge a page into its own source.
    */
   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, ClipboardPage aInputPage) {
      if(!aProperty.isPage() || aProperty.getPageValue() != aInputPage) {
         PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
         ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
         if(assocPage != null) {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            ClipboardProperty dpProp = assocPage.getProperty(subReference.toString());
            dpProp.getPageValue().putAll(aInputPage);
         }
      }
   }

   /**
    * Removes aMethodName from the data page counterpart. A non-blank nested path, or a read-only
    * data page without bypass, removes from the nested page found with getIfPresent, and that
    * property must be a page or WrongModeException is thrown. Otherwise the name is removed from
    * the associated data page itself.
    */
   public void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aPage);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage != null) {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         if(!StringUtils.isBlank(subReference.toString()) || assocPage.isReadOnly() && !aBypassReadOnly) {
            ClipboardProperty dpProp = assocPage.getIfPresent(subReference.toString());
            if(dpProp != null) {
               if(!dpProp.isPage()) {
                  throw new WrongModeException("Property " + aMethodName + " is expected to be of mode Page.");
               }

               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Removed property " + aMethodName + " from " + dpProp.getName());
               }

               ((ClipboardPageAPI)dpProp.getPageValue()).removeOverride(aMethodName, aOverrideProtection, aTrackChange, aBypassReadOnly);
            }
         } else {
            if(oLog.isDebugEnabled()) {
               oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Removed property " + aMethodName + " from associated page: " + assocPage.getName());
            }

            ((ClipboardPageAPI)assocPage).removeOverride(aMethodName, aOverrideProtection, aTrackChange, aBypassReadOnly);
         }
      }

   }

   /**
    * Defaults: protection is not overridden, the change is tracked and read-only is respected.
    */
   public void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, String aSubscript) {
      this.prRemove(aTools, aPage, aMethodName, aSubscript, false, true, false);
   }

   /**
    * Removes the aSubscript entry from a page group on the data page counterpart. The property
    * must be a group, otherwise WrongModeException is thrown; a missing property is ignored.
    */
   public void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, String aSubscript, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aPage);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage != null) {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty dpProp = assocPage.getIfPresent(subReference.toString());
         if(dpProp != null) {
            if(!dpProp.isGroup()) {
               throw new WrongModeException("Property " + aMethodName + " is expected to be of mode Page Group.");
            }

            ((ClipboardPageAPI)dpProp.getPageValue()).removeOverride(aSubscript, aOverrideProtection, aTrackChange, aBypassReadOnly);
            if(oLog.isDebugEnabled()) {
               oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Removed page group element" + aSubscript + " from " + dpProp.getName());
            }
         }
      }

   }

   public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, String aValue) {
      return this.prSetString(aTools, aProperty, aMethodName, aValue);
   }

   /**
    * Self-referencing names report false without any lookup, so checking them never triggers a
    * load.
    */
   public boolean prContainsKey(PublicAPI aTools, ClipboardPage clipboardPage, String propertyName) {
      if(this.mSelfRefKeys.contains(propertyName)) {
         return false;
      } else {
         PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)clipboardPage);
         ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
         if(assocPage == null) {
            return false;
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            // The name is made dotted because containsKey is given dotted names here; for example
            // "City" becomes ".City".
            if(!propertyName.startsWith(".")) {
               propertyName = "." + propertyName;
            }

            ClipboardProperty dpProp;
            // A nested path switches the lookup to that nested page, and it answers false if the
            // nested property is missing or is not a page.
            if(subReference.size() != 0) {
               dpProp = assocPage.getIfPresent(subReference.toString());
               assocPage = dpProp != null && dpProp.isPage()?(ClipboardPage)dpProp.getPageValue():null;
            }

            return assocPage != null?assocPage.containsKey(propertyName):false;
         }
      }
   }

   /**
    * Bulk put of a single page map is not supported and reports false.
    */
   public boolean prPutAll(PublicAPI aTools, StringMap aPage) {
      return false;
   }

   public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue) {
   }

   /**
    * Moves a list element from aSourceIndex to aTargetIndex on the data page list; both indexes
    * are converted from zero-based, so 0 and 2 become 1 and 3.
    */
   public void prReorder(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aSourceIndex, int aTargetIndex) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardObject assocObject = this.getAssociatedObject(aTools, reference);
      if(assocObject != null) {
         PegaClipboardProperty dpProp;
         if(aProperty == this.mAssociatedProperty && this.mAssociatedProperty.isList()) {
            PegaClipboardProperty results = (PegaClipboardProperty)assocObject;
            results.reorder(aSourceIndex + 1, aTargetIndex + 1);
            if(oLog.isDebugEnabled()) {
               oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference() + ", Reorder elements " + (aSourceIndex + 1) + " to " + (aTargetIndex + 1) + results.getName());
            }
         } else {
            PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
            dpProp = (PegaClipboardProperty)((ClipboardPage)assocObject).getIfPresent(subReference.toString());
            if(dpProp != null && dpProp.isList()) {
               dpProp.reorder(aSourceIndex + 1, aTargetIndex + 1);
               if(oLog.isDebugEnabled()) {
                  oLog.debug("Auto Populate: " + this.mAssociatedProperty.getReference(), "Reorder elements " + (aSourceIndex + 1) + " to " + (aTargetIndex + 1) + dpProp.getName());
               }
            }
         }

      }
   }

   /**
    * Reports the encryption flag of the matching data page property, or false when it cannot be
    * found.
    */
   public boolean prIsPropertyEncrypted(PublicAPI aTools, ClipboardProperty aProperty) {
      PropertyReferenceImpl reference = this.getReferenceFromAssociatedPage((ClipboardObject)aProperty);
      ClipboardPage assocPage = this.getAssociatedPage(aTools, reference);
      if(assocPage == null) {
         return false;
      } else {
         PropertyReferenceImpl subReference = reference.subReference(2, reference.size());
         ClipboardProperty property = assocPage.getIfPresent(subReference.toString());
         return property != null?((PegaClipboardProperty)property).isEncrypted():false;
      }
   }

   /**
    * Public entry point that runs population on demand. If the thread has no executable, one is
    * obtained from the session and popped in the finally block. Nothing runs while auto-populate
    * is disabled or a population is already in progress.
    */
   public void refresh(PRThread aThread) {
      PublicAPI aTools = aThread.getPublicAPI();
      boolean isExecutableCreated = false;

      try {
         if(aTools == null) {
            aTools = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
            isExecutableCreated = true;
         }

         if(aTools.getThread().getDisableAutoPopulate() || this.inProgress) {
            return;
         }

         this.populateDataFromPage((IPRThread)aTools.getThread());
      } finally {
         if(isExecutableCreated && aTools != null) {
            ((IExecutable)aTools).pop();
         }

      }

   }

   /**
    * Same lookup as getAssociatedObject with a cast; callers must only use it where the
    * counterpart is a page, because a list counterpart would fail the cast.
    */
   private ClipboardPage getAssociatedPage(PublicAPI aTools, PropertyReferenceImpl reference) {
      return (ClipboardPage)this.getAssociatedObject(aTools, reference);
   }

   /**
    * Maps a reference relative to the associated property onto the data page. It needs a reference
    * with at least two elements, and every such call runs populateDataFromPage, which may load.
    * Only reference-defined properties get a result; copy-mode properties, a null result and the
    * sentinel all give null.
    */
   private ClipboardObject getAssociatedObject(PublicAPI aTools, PropertyReferenceImpl reference) {
      if(aTools != null && reference != null) {
         String subScript = null;
         ReferenceElement firstElement = reference.size() > 1?reference.getElement(1):null;
         if(firstElement != null) {
            subScript = firstElement.getSubscript();
            ClipboardObject dataObject = this.populateDataFromPage((IPRThread)aTools.getThread());
            if(this.mAssociatedProperty.isDefinedAsReference()) {
               if(dataObject != null && dataObject != this.EMPTY_DATA_OBJECT) {
                  Object assocPage = null;
                  // An empty subscript on a two-element reference means the associated property
                  // itself, so the whole data object is returned.
                  if("".equals(subScript) && reference.size() == 2) {
                     assocPage = dataObject;
                  } else if(this.mAssociatedProperty.isList()) {
                     // For lists the subscript of the associated element must be a numeric index,
                     // otherwise IllegalArgumentException is thrown.
                     if(!PropertyReferenceUtilities.isIndex(subScript)) {
                        throw new IllegalArgumentException("This wrapper associated property is of mode page list, the subscript must be an index.");
                     }

                     // A filter that matched one page exposes that page for any index.
                     if(dataObject instanceof FilteredClipboardProperty && ((FilteredClipboardPropertyImpl)dataObject).effectiveMode() == 'S') {
                        assocPage = (ClipboardObject)((ClipboardPropertyBase)dataObject).getPageValue();
                     } else {
                        int listSize = ((ClipboardProperty)dataObject).size();
                        int currentSizeIndex = PropertyReferenceImpl.stringToIndex(subScript);
                        // Example: with 3 results and subscript "4", currentSizeIndex 4 equals
                        // listSize + 1, so the page at position 4 gets pxObjClass set to
                        // mClassName when it has none.
                        assocPage = (ClipboardObject)((ClipboardProperty)dataObject).getPageValue(currentSizeIndex);
                        // A page appended at the end of the list gets the property's class.
                        if(currentSizeIndex == listSize + 1) {
                           String pxObjClass = ((ClipboardPage)assocPage).getStringIfPresent("pxObjClass");
                           if(StringUtils.isBlank(pxObjClass)) {
                              ((ClipboardPageAPI)assocPage).putStringOverride("pxObjClass", this.mClassName, true, false, false, false, false);
                           }
                        }
                     }
                  } else {
                     assocPage = dataObject;
                  }

                  return (ClipboardObject)assocPage;
               }

               return null;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   // Builds the reference of the given object relative to the associated property's parent page;
   // returns null if the object is not embedded in the associated property.
   private PropertyReferenceImpl getReferenceFromAssociatedPage(ClipboardObject aClipboardObject) {
      // A page is represented by its parent property; a top-level page with no parent property
      // gives a one-element reference holding just its name, which getAssociatedObject rejects.
      ClipboardProperty thisProp = aClipboardObject instanceof ClipboardPage?aClipboardObject.getParentProperty():(ClipboardProperty)aClipboardObject;
      // The reference is acquired from a factory and released once its string form has been looked
      // up in PropertyReferencePoolImpl, so callers receive the pooled instance and not the
      // working one.
      PropertyReferenceImpl ref = PropertyReferenceFactory.acquire();
      if(ref == null) {
         oLog.fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: " + thisProp.getName());
      }

      if(thisProp == null) {
         if(aClipboardObject instanceof ClipboardPage) {
            ref.add(0, ((ClipboardPage)aClipboardObject).getName(), (String)null);
         }

         return ref;
      } else {
         ClipboardPage topPage = null;
         ClipboardPage aRelativeTo = this.mAssociatedProperty.getParentPage();

         ClipboardProperty parentProp;
         // Walks upward and prepends one element per level until the associated property's parent
         // page is reached. Example: associated property Customer on top page P, object
         // P.Customer.Address.City gives [null][Customer][Address][City].
         while(true) {
            parentProp = thisProp.getParentProperty();
            if(parentProp == null) {
               if(thisProp.getName().length() > 0) {
                  ref.add(0, thisProp.getName(), (String)null);
               }
            } else if(parentProp.isList()) {
               // A property in a list that is not flagged as a list element cannot be given an
               // index, so no reference is produced.
               if(!thisProp.isListElement()) {
                  if(oLog.isDebugEnabled()) {
                     oLog.debug(thisProp.getName() + " property in list " + parentProp.getReference() + " is not marked as list element");
                  }

                  return null;
               }

               // A list element becomes "<list>(index)" and the walk skips past the list property
               // itself to its parent.
               ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
               parentProp = parentProp.getParentProperty();
            } else if(parentProp.isGroup()) {
               // A group element is recorded as "<group>(<name>)", using the element's own name as
               // the subscript.
               ref.add(0, parentProp.getName(), thisProp.getName());
               parentProp = parentProp.getParentProperty();
            } else {
               ref.add(0, thisProp.getName(), (String)null);
            }

            // Reaching a property with no parent ends the walk. A property not attached to any
            // page gets a null leading element.
            if(parentProp == null) {
               topPage = thisProp.getParentPage();
               if(topPage == null) {
                  ref.add(0, (String)null, (String)null);
               }
               break;
            }

            thisProp = parentProp;
            // Reaching the property that holds the associated property's parent page ends the walk
            // there, so paths stay relative to that page even when it is embedded.
            if(aRelativeTo != null && thisProp == aRelativeTo.getParentProperty()) {
               topPage = aRelativeTo;
               break;
            }
         }

         // Element 0 is null when the walk ended at the associated property's parent page, and the
         // top page's name otherwise.
         if(topPage != null) {
            if(topPage != aRelativeTo) {
               ref.add(0, topPage.getName(), (String)null);
            } else {
               ref.add(0, (String)null, (String)null);
            }
         }

         PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(ref.toString());
         PropertyReferenceFactory.release(ref);
         ReferenceElement firstElement = cachedRef.size() > 1?cachedRef.getElement(1):null;
         if(firstElement != null) {
            // Element 1 must be the associated property, or its parent list when the associated
            // property is a list element; any other first element means the object is not under
            // the associated property and null is returned.
            if(this.mAssociatedProperty.isListElement()) {
               if(this.mAssociatedProperty.getParentProperty() == null) {
                  return null;
               }

               if(!this.mAssociatedProperty.getParentProperty().getName().equals(firstElement.getName())) {
                  if(oLog.isDebugEnabled()) {
                     oLog.debug("This property isn\'t an embedded property of associated property.");
                  }

                  return null;
               }
            } else if(!this.mAssociatedProperty.getName().equals(firstElement.getName())) {
               if(oLog.isDebugEnabled()) {
                  oLog.debug("This property isn\'t an embedded property of associated property.");
               }

               return null;
            }

            return cachedRef;
         } else {
            return null;
         }
      }
   }

   /**
    * For lifecycle logging only, list elements are named "Element of <list>", and only when that
    * logger's debug level is on.
    */
   private String getAutoPopulatePropertyName(ClipboardPropertyImpl autoPopulateProperty) {
      String autoPopulateName = autoPopulateProperty.getName();
      if(autopopulateLifeCyclerLogger.isDebugEnabled() && autoPopulateProperty.isListElement()) {
         ClipboardProperty parentProperty = autoPopulateProperty.getParentProperty();
         if(parentProperty != null) {
            autoPopulateName = "Element of " + parentProperty.getName();
         }
      }

      return autoPopulateName;
   }

   /**
    * Central load routine. It returns the object that reads should use, or null. In order it: runs
    * initialize once; returns the old object when skipping; otherwise pushes a stack frame,
    * resolves parameters and keys, decides whether a refresh is needed, loads the data page, and
    * then references, copies or transforms it. The finally block undoes the frame and executable
    * and may forward chain.
    */
   private ClipboardObject populateDataFromPage(IPRThread aThread) {
      // Re-entrant calls and calls with no thread return null immediately.
      if(!this.inProgress && aThread != null) {
         if(!this.mInitialized) {
            this.initialize(aThread);
         }

         String autoPopulateName = this.getAutoPopulatePropertyName(this.mAssociatedProperty);
         if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Start: Auto populating property");
         }

         // When skipping, the old object is returned with keys applied, so reads still see
         // filtered data page content without any load.
         if(this.skipAutoPopulation(aThread)) {
            if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
               if(this.getAssociatedPropertyStatus() == PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : AutoPopulation skipped due to: mAssociatedProperty status is NOT_DIRTY");
               } else if(aThread.getDisableAutoPopulate()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : AutoPopulation skipped due to: auto populate is disabled");
               } else if(this.mAssociatedProperty.isBeingEncoded()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : AutoPopulation skipped due to: mAssociatedProperty is being encoded");
               } else if(this.mAssociatedProperty.isBeingDecoded()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : AutoPopulation skipped due to: mAssociatedProperty is being decoded");
               } else {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Skip AutoPopulation");
               }
            }

            return this.getOldClipboardObject(aThread, true);
         } else {
            PRStackFrame sf = null;
            IExecutable api = null;
            boolean createdInitial = false;
            boolean noteChangeRequired = false;

            try {
               // Set before anything else so that clipboard reads during resolution and loading
               // return without recursing. It is cleared in the finally block.
               this.inProgress = true;
               this.trackChange = false;
               if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Disabling auto population temporarily");
               }

               // The thread's executable is used when present; otherwise an initial one is created
               // and popped at the end.
               api = (IExecutable)aThread.getPublicAPI();
               if(api == null) {
                  api = PREngineProvider.getSession().getInitialExecutable(aThread);
                  createdInitial = true;
               }

               // The new frame's parameter page becomes currentDataObjectParams below, so resolved
               // parameters live on a frame that is popped in the finally block.
               sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), true, false, PRStackFrame.Type.DECLARE_PAGE_REFERENCE, "");
               // List elements read name, parameters, data transform and keys from the parent list
               // property, as the constructor does.
               ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
               boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
               String dataObjectName = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectName():this.mAssociatedProperty.getmDataObjectName();
               Map dataObjectParams = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectParams():this.mAssociatedProperty.getmDataObjectParams();
               String dataTransform = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataTransform():this.mAssociatedProperty.getmDataTransform();
               Map dataObjectKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
               boolean areParamsDefined = dataObjectParams != null && !dataObjectParams.isEmpty();
               boolean areKeysDefined = dataObjectKeys != null && !dataObjectKeys.isEmpty();
               ParameterPage currentDataObjectParams = (ParameterPage)sf.getParameterPage();
               StringMap currentDataObjectKeys = new HashStringMap();
               this.logAutoPopulateTracerEvent(aThread, true, "Auto Populate Begin", (StringMap)currentDataObjectParams);
               // Captured before the status or keys change. A non-null old object combined with
               // unchanged inputs lets the method return without loading.
               ClipboardObject oldObject = this.getOldClipboardObject(aThread, this.mAssociatedProperty.isDefinedAsReference());
               if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                  if(parentProperty != null) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : is the parent property: " + parentProperty.getName() + " of type list? : " + isParentTypeList);
                  }

                  if(areParamsDefined) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : data object params are: " + dataObjectParams);
                  }

                  if(areKeysDefined) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : data object keys are: " + dataObjectKeys);
                  }

                  if(!currentDataObjectParams.isEmpty()) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : currentDataObjectParams are: " + currentDataObjectParams);
                  }

                  if(oldObject != null) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : old clipboard object is not null ");
                  }
               }

               // Properties with when-changes tracking, or with no parameters and no keys, are
               // marked NOT_DIRTY now, so later calls skip until something marks them dirty. A
               // failed load below resets the status to DIRTY.
               if(this.isModeAutoPopulateWithChangeTracking(aThread) || !areParamsDefined && !areKeysDefined) {
                  this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY);
               }

               // Both helpers fill the maps passed in. The parameter page is emptied when a
               // required parameter is missing, and the key map holds "" for each blank key.
               boolean allRequiredParamsProvided = this.populateRequiredParameters(aThread, currentDataObjectParams);
               boolean allKeysSet = this.getDataPageKeys(currentDataObjectKeys);
               boolean allKeysAreEmpty = this.areAllKeysEmpty(currentDataObjectKeys);
               boolean isListWithEmptyKeys = 'L' == this.mAssociatedProperty.getMode() && allKeysAreEmpty;
               boolean isOldObjectNull = oldObject == null;
               // Example: the stored runtime key is ID "7" and the page now resolves ID "8", so
               // haveKeysChanged is true and the values are cleared before the reload.
               boolean requiresRefresh = this.haveParamsChanged(currentDataObjectParams) || this.haveKeysChanged(currentDataObjectKeys, isOldObjectNull);
               if(autopopulateLifeCyclerLogger.isDebugEnabled() && (requiresRefresh || isOldObjectNull)) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : The page should be refreshed. Is OldObject null ? : " + isOldObjectNull);
               }

               ClipboardPage declarePage;
               // Unchanged inputs with an existing object reuse it, so repeated reads do not
               // reload the data page.
               if(!requiresRefresh && oldObject != null) {
                  this.logAutoPopulateTracerEvent(aThread, true, "Refer data from existing reference", (StringMap)currentDataObjectParams);
                  if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Refresh not required, old clipboard object should be returned");
                  }

                  return oldObject;
               } else {
                  if(requiresRefresh) {
                     this.clearPropertyValuesKeepingSelfRefKeys(true);
                     this.logAutoPopulateTracerEvent(aThread, true, "Clear property values as keys have changed", (StringMap)currentDataObjectParams);
                  }

                  // Keys are always stored; parameters are stored only for copy-mode properties,
                  // because for references haveParamsChanged reads them from the reference link.
                  this.mAssociatedProperty.setRuntimeDataObjectKeys(currentDataObjectKeys);
                  if(!this.mAssociatedProperty.isDefinedAsReference()) {
                     this.mAssociatedProperty.setRuntimeDataObjectParams(currentDataObjectParams);
                  }

                  declarePage = null;
                  // Loads only when every required parameter is present and the keys are either
                  // not configured, all set, or all empty on a list. For example, a page-mode
                  // property whose only key resolves blank does not load and ends up DIRTY.
                  if(allRequiredParamsProvided && (!areKeysDefined || areKeysDefined && (allKeysSet || isListWithEmptyKeys))) {
                     try {
                        // On PRDeclarePageLoadException the property's messages are replaced with
                        // those of the failed page, and declarePage stays null, which leads to the
                        // DIRTY branch.
                        declarePage = aThread.getPageForAutoPopulate(dataObjectName, currentDataObjectParams, true);
                        if(autopopulateLifeCyclerLogger.isInfoEnabled()) {
                           autopopulateLifeCyclerLogger.info(autoPopulateName + " : Source declare page is fetched during auto population", new Exception("This is just to print stack trace : "));
                        }
                     } catch (PRDeclarePageLoadException e) {
                        ClipboardPage dp = e.getDeclarePage();
                        this.mAssociatedProperty.clearMessages();
                        if(dp != null && dp.hasMessages()) {
                           this.mAssociatedProperty.addMessage(dp.getMessagesAll());
                        }
                     }
                  } else {
                     this.logAutoPopulateTracerEvent(aThread, true, "Required parameters or all keys have not been provided", (StringMap)currentDataObjectParams);
                  }

                  // A page that is still loading is treated like a missing page, so the property
                  // is marked DIRTY and retried later.
                  if(declarePage != null && !this.isSourcePageStillLoading(declarePage)) {
                     try {
                        this.mAssociatedProperty.clearMessages();
                        // Keys filter the results only when configured, all set, and not the
                        // all-empty list case; otherwise null means no filtering.
                        StringMap keysToUse = allKeysSet && !isListWithEmptyKeys && areKeysDefined?currentDataObjectKeys:null;
                        // A configured data transform takes precedence over both copying and
                        // referencing.
                        if(dataTransform != null && dataTransform.trim().length() > 0) {
                           return this.getPageAfterApplyingModel(api, declarePage, currentDataObjectParams, keysToUse);
                        }

                        if(!this.mAssociatedProperty.isDefinedAsReference()) {
                           ClipboardObject copy = this.getPageAfterCopy(aThread, declarePage, currentDataObjectParams, keysToUse);
                           return copy;
                        }

                        // Only the reference path asks the finally block to note a change with
                        // tracking; the copy and transform paths call noteChangeToProperty
                        // themselves without tracking.
                        ClipboardObject page = this.getPageAfterSettingReference(aThread, declarePage, currentDataObjectParams, keysToUse);
                        noteChangeRequired = page != null;
                        return page;
                     } finally {
                        // Runs on every exit from the load branch, so the page name, load time and
                        // messages are recorded even if building the result throws.
                        // getOldClipboardObject later compares the load time to detect a refreshed
                        // page.
                        this.mParameterizedDataPageName = declarePage.getName();
                        this.mLastDataPageLoadTime = ((ClipboardPageAPI)declarePage).getDeclarePageLoadTime();
                        if(declarePage.hasMessages()) {
                           this.mAssociatedProperty.addMessage(declarePage.getMessagesAll());
                        }

                     }
                  } else {
                     // No usable page, so the status goes back to DIRTY and the next access tries
                     // again; null tells callers there is no data.
                     this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.DIRTY);
                     if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                        String dataPageInfo = String.format("data page name: \'%s\', with params : \'%s\', with values : \'%s\'.", new Object[]{dataObjectName, dataObjectParams, currentDataObjectParams});
                        if(declarePage == null) {
                           autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Autopopulate status set to dirty because the data page was not loaded. Data page info : " + dataPageInfo);
                        } else if(((ClipboardPageAPI)declarePage).isInDeclarativeLoadFlag()) {
                           autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Autopopulate status set to dirty because the data page is still in process of loading. Data page info : " + dataPageInfo);
                           if(areParamsDefined) {
                              autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Parametrized data page name : " + declarePage.getName());
                           }
                        }
                     }

                     return null;
                  }
               }
            } finally {
               // The order here matters: inProgress is cleared before change tracking and forward
               // chaining, so reads made by chained logic reach the data page instead of the
               // guard; then the frame is popped, and the executable if it was created here.
               this.logAutoPopulateTracerEvent(aThread, true, "Auto Populate End", (StringMap)null);
               this.inProgress = false;
               if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Auto Populate disabled status set to: " + this.inProgress);
               }

               if(noteChangeRequired) {
                  this.noteChangeToProperty(aThread, true);
               }

               if(this.trackChange) {
                  api.getInfEngUtils().forwardChain(api);
               }

               api.popStackFrame(sf, false);
               if(createdInitial) {
                  api.pop();
               }

            }
         }
      } else {
         return null;
      }
   }

   /**
    * Active only outside the legacy refresh behaviour. It asks the dictionary conclusion for the
    * property (the list's name for list elements) whether when-changes handling is defined for the
    * tenant and the parent page's class.
    */
   private boolean isModeAutoPopulateWithChangeTracking(IPRThread aThread) {
      if(!PREngineProvider.getExec().getDeclarativeCommon().useLegacyAutopopulateRefreshBehavior()) {
         ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
         boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
         String propertyName = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getName():this.mAssociatedProperty.getName();
         String parentClass = isParentTypeList?parentProperty.getParentPage().getClassName():this.mAssociatedProperty.getParentPage().getClassName();
         PropertyInfoConclusionImpl propInfo = DictionaryCacheImpl.getPropertyInfoConclusion(propertyName);
         return propInfo != null && propInfo.hasWhenChangesDefined(aThread.getRequestor().getTenantIdentifier(), parentClass, this.mAssociatedProperty.getDictionary());
      } else {
         return false;
      }
   }

   /**
    * Population is skipped when the status is NOT_DIRTY, when auto-populate is disabled on the
    * thread, or while the property is being encoded or decoded.
    */
   private boolean skipAutoPopulation(IPRThread aThread) {
      IExecutable api = (IExecutable)aThread.getPublicAPI();
      return this.getAssociatedPropertyStatus() == PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY || aThread.getDisableAutoPopulate() || this.mAssociatedProperty.isBeingEncoded() || this.mAssociatedProperty.isBeingDecoded();
   }

   /**
    * Points the associated property at data page content instead of copying it, and returns what
    * reads should use, or null when no reference was made. List mode references pxResults,
    * filtered by keys when given; page mode references either a key-matched pxResults entry or the
    * whole data page when its class matches or descends.
    */
   private ClipboardObject getPageAfterSettingReference(IPRThread aThread, ClipboardPage declarePage, ParameterPage aParamPage, StringMap dataPageKeys) {
      String embeddedPageClass = this.mAssociatedProperty.getPropertyInfo().getEmbeddedPageClass();
      ClipboardProperty pxResults = declarePage.getIfPresent("pxResults");
      String declarePageDefClass = declarePage.getClassName();
      switch(this.mAssociatedProperty.getMode()) {
      // In list mode the data page's list class must equal or descend from the embedded class, and
      // pxResults must exist; otherwise null is returned.
      case 'L':
         if(this.isCompatibleWithDeclarePageClass(embeddedPageClass, declarePage)) {
            if(pxResults != null) {
               this.logAutoPopulateTracerEvent(aThread, true, "Established reference to declare page " + declarePage.getName(), dataPageKeys);
               if(dataPageKeys != null) {
                  // Example: keys match 2 of 10 results, so the filter's size 2 is kept; a single
                  // match returns a page-mode filter counted as 1. The local list is trimmed to
                  // that size before the reference is set.
                  ClipboardProperty filteredProp = ((ClipboardPropertyBase)pxResults).getFromListByKeys(dataPageKeys);
                  if(filteredProp != null) {
                     int size = filteredProp.getMode() == 'L'?filteredProp.size():1;
                     this.adjustListSize(size);
                     this.mAssociatedProperty.setAsReference(aThread, pxResults, aParamPage);
                     return (ClipboardObject)filteredProp;
                  }
                  // Keys that match nothing leave no reference and return null.
                  break;
               }

               this.adjustListSize(pxResults.size());
               this.mAssociatedProperty.setAsReference(aThread, pxResults, aParamPage);
               return (ClipboardObject)pxResults;
            }
         } else {
            this.logAutoPopulateTracerEvent(aThread, false, "Failed to establish reference to data page with incompatible class: " + declarePageDefClass, dataPageKeys);
            if(oLog.isWarnEnabled()) {
               oLog.warn("Incompatible embedded declare page class encountered for a List declare page . Expected - " + embeddedPageClass + ", found - " + declarePage.getString("pxObjClass"));
            }
         }
         break;
      case 'S':
         // Parameters are copied into a new page, and that copy is what the mode 'S' branches
         // store with the reference.
         ParameterPage aParams = new ParameterPage();
         aParams.putAll(aParamPage);
         // A data page whose structure is 'L' holds its results in pxResults, so a page-mode
         // property must pick one entry by keys, and duplicates must not be allowed.
         if(this.mDataPageStructure == 'L') {
            if(pxResults != null) {
               if(((ClipboardPropertyBase)pxResults).isDefAsAllowDuplicates()) {
                  if(oLog.isWarnEnabled()) {
                     oLog.warn("List type data page can be used only if defined not to allow duplicates.");
                  }

                  this.logAutoPopulateTracerEvent(aThread, false, "Property is of mode page while declare page allows duplicates", dataPageKeys);
                  return null;
               }

               // Without keys there is nothing to pick an entry by, so any stored reference
               // information is reset as well.
               if(dataPageKeys == null) {
                  if(oLog.isWarnEnabled()) {
                     oLog.warn("List type data page cannot be used without filtering by keys.");
                  }

                  this.logAutoPopulateTracerEvent(aThread, false, "Property is of mode page but no keys provided to filter declare page", dataPageKeys);
                  this.mAssociatedProperty.resetReferenceInformation();
                  return null;
               }

               ClipboardProperty filteredProp = ((ClipboardPropertyBase)pxResults).getFromListByKeys(dataPageKeys);
               if(filteredProp != null) {
                  this.logAutoPopulateTracerEvent(aThread, true, "Established reference to declare page " + declarePage.getName(), dataPageKeys);
                  // A matched entry of a descendant class changes the property page's class to
                  // that class before the reference is set.
                  if(this.isDescendant(filteredProp.getPageValue().getClassName())) {
                     this.changeParentPageClass(this.mAssociatedProperty.getPageValue(true), filteredProp.getPageValue().getClassName());
                  }

                  this.mAssociatedProperty.setAsReference(aThread, pxResults, aParams);
                  return (ClipboardObject)filteredProp.getPageValue();
               }

               this.logAutoPopulateTracerEvent(aThread, true, "No results match the keys provided", dataPageKeys);
            }
            break;
         }

         // Class names are compared case-insensitively; an exact match references the whole data
         // page by name.
         if(declarePageDefClass.equalsIgnoreCase(embeddedPageClass)) {
            this.logAutoPopulateTracerEvent(aThread, true, "Established reference to declare page " + declarePage.getName(), dataPageKeys);
            this.mAssociatedProperty.setAsReference(aThread, declarePage.getName(), aParams);
            return (ClipboardObject)declarePage;
         }

         // A descendant class is also accepted, with the property page's class changed to it
         // first.
         if(this.isDescendant(declarePageDefClass)) {
            this.logAutoPopulateTracerEvent(aThread, true, "Established reference to declare page " + declarePage.getName(), dataPageKeys);
            this.changeParentPageClass(this.mAssociatedProperty.getPageValue(), declarePageDefClass);
            this.mAssociatedProperty.setAsReference(aThread, declarePage.getName(), aParams);
            return (ClipboardObject)declarePage;
         }

         this.logAutoPopulateTracerEvent(aThread, false, "Failed to establish reference to data page with incompatible class: " + declarePageDefClass, dataPageKeys);
         oLog.warn("Incompatible declare page class encountered. Expected - " + embeddedPageClass + ", found - " + declarePage.getString("pxObjClass"));
      }

      return null;
   }

   /**
    * Fills the associated property by running its data transform, passing the data page, or a
    * filtered temporary page, as the DataPage parameter. Values are cleared first (keeping
    * self-referenced ones). List mode works on the parent page and page mode on the property's own
    * page; reference-defined properties only log a warning.
    */
   private ClipboardObject getPageAfterApplyingModel(IExecutable api, ClipboardPage declarePage, ParameterPage dataObjectParams, StringMap dataPageKeys) {
      ClipboardPage currentPrimaryPage = this.mAssociatedProperty.getParentPage();
      ClipboardProperty parentProperty = this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      String dataTransform = isParentTypeList && parentProperty instanceof ClipboardPropertyImpl?((ClipboardPropertyImpl)parentProperty).getmDataTransform():this.mAssociatedProperty.getmDataTransform();
      ClipboardProperty pxResults = declarePage.getIfPresent("pxResults");
      ParameterPage dataModelParams = this.getCurrentDataModelParams();
      // With false, a list keeps its first element and a page keeps its self-referenced values.
      this.clearPropertyValuesKeepingSelfRefKeys(false);
      switch(this.mAssociatedProperty.getMode()) {
      case 'L':
         if(this.mAssociatedProperty.mListValues == null) {
            this.mAssociatedProperty.mListValues = new ArrayList();
         }

         if(!this.mAssociatedProperty.isDefinedAsReference() && currentPrimaryPage != null) {
            if(pxResults != null) {
               // The old element pages are removed from the clipboard before the transform writes
               // new ones.
               for(int index = 0; this.mAssociatedProperty.mListValues != null && index < this.mAssociatedProperty.mListValues.size(); ++index) {
                  ClipboardPropertyImpl oldListItem = (ClipboardPropertyImpl)this.mAssociatedProperty.mListValues.get(index);
                  ClipboardPageImpl oldPage = (ClipboardPageImpl)oldListItem.getPageValue();
                  oldPage.removeFromClipboard();
               }

               this.logAutoPopulateTracerEvent((IPRThread)api.getThread(), true, "Applying model " + dataTransform + " on declare page " + declarePage.getName(), dataPageKeys);
               if(dataPageKeys != null) {
                  ClipboardPage filteredPage = null;

                  try {
                     // The filter result is moved, or copied, into .pxResults of a temporary page,
                     // so the transform always sees a .pxResults list: a list result is moved
                     // whole and a single match is copied into element 1.
                     ClipboardProperty filteredProp = ((ClipboardPropertyBase)pxResults).getFromListByKeys(dataPageKeys);
                     filteredPage = ClipboardPageFactory.acquire();
                     if(filteredProp != null) {
                        if(filteredProp.isList()) {
                           filteredPage.move(".pxResults", filteredProp);
                        } else {
                           ClipboardProperty listProp = filteredPage.getProperty(".pxResults");
                           ((ClipboardPropertyImpl)listProp).setMode('L');
                           ClipboardPage pageValueElement = filteredProp.getPageValue();
                           ClipboardPage targetPage = listProp.getPropertyValue(1).getPageValue();
                           targetPage.putAll(pageValueElement, (byte)1);
                        }
                     }

                     ((IPRThread)api.getThread()).putPage("pzFilteredDataPage", filteredPage);
                     // The temporary page is registered on the thread as pzFilteredDataPage and
                     // its name is passed as DataPage; the finally block removes and detaches it
                     // even if the transform throws.
                     dataModelParams.putString("DataPage", filteredPage.getName());
                     api.applyModel(currentPrimaryPage, dataModelParams, dataTransform);
                  } finally {
                     if(filteredPage != null) {
                        ((IPRThread)api.getThread()).removePage("pzFilteredDataPage");
                        ((ClipboardPageImpl)filteredPage).setParent((ClipboardPageBase)null);
                     }

                  }
               } else {
                  // Without keys the transform receives the data page's own name.
                  dataModelParams.putString("DataPage", declarePage.getName());
                  api.applyModel(currentPrimaryPage, dataModelParams, dataTransform);
               }

               // Notes the change without tracking, so the finally block in populateDataFromPage
               // will not forward chain for it.
               this.noteChangeToProperty((IPRThread)api.getThread(), false);
               return this.mAssociatedProperty;
            }
         } else if(oLog.isWarnEnabled()) {
            oLog.warn("Data transform cannot be applied for reference type property.");
         }
         break;
      case 'S':
         if(!this.mAssociatedProperty.isDefinedAsReference()) {
            ClipboardPageImpl pageValue = (ClipboardPageImpl)this.mAssociatedProperty.getPageValue(true);
            // Same 'L' structure rules as the reference path: duplicates or missing keys return
            // the cleared page without running the transform.
            if(this.mDataPageStructure == 'L') {
               if(pxResults != null) {
                  if(((ClipboardPropertyBase)pxResults).isDefAsAllowDuplicates()) {
                     if(oLog.isWarnEnabled()) {
                        oLog.warn("List type data page can be used only if defined not to allow duplicates.");
                     }

                     this.logAutoPopulateTracerEvent((IPRThread)api.getThread(), false, "Property is of mode page while declare page allows duplicates", dataPageKeys);
                     return pageValue;
                  }

                  if(dataPageKeys == null) {
                     if(oLog.isWarnEnabled()) {
                        oLog.warn("List type data page cannot be used without filtering by keys.");
                     }

                     this.logAutoPopulateTracerEvent((IPRThread)api.getThread(), false, "Property is of mode page but no keys provided to filter declare page", dataPageKeys);
                     return pageValue;
                  }

                  ClipboardPage filteredPage = null;

                  try {
                     // The matched entry is copied into a fresh temporary page, which the
                     // transform reads as pzFilteredDataPage; with no match the transform is not
                     // run but the change is still noted.
                     ClipboardProperty filteredProp = ((ClipboardPropertyBase)pxResults).getFromListByKeys(dataPageKeys);
                     filteredPage = ClipboardPageFactory.acquire();
                     if(filteredProp != null) {
                        this.logAutoPopulateTracerEvent((IPRThread)api.getThread(), true, "Applying model " + dataTransform + " on declare page " + declarePage.getName(), dataPageKeys);
                        ((ClipboardPageImpl)filteredPage).putAll(filteredProp.getPageValue(), (byte)1, true, (ClipboardPageBase)filteredPage, true, (ReferencePropertyDuplicator)null);
                        ((IPRThread)api.getThread()).putPage("pzFilteredDataPage", filteredPage);
                        dataModelParams.putString("DataPage", filteredPage.getName());
                        if(this.isDescendant(filteredProp.getPageValue().getClassName())) {
                           this.changeParentPageClass(pageValue, filteredProp.getPageValue().getClassName());
                        }

                        api.applyModel(pageValue, dataModelParams, dataTransform);
                     }

                     this.noteChangeToProperty((IPRThread)api.getThread(), false);
                  } finally {
                     if(filteredPage != null) {
                        ((IPRThread)api.getThread()).removePage("pzFilteredDataPage");
                        ((ClipboardPageImpl)filteredPage).setParent((ClipboardPageBase)null);
                     }

                  }
               }
            } else {
               // A page-structured data page is passed by name directly, after changing the target
               // page's class when the data page's class descends from the property's class.
               this.logAutoPopulateTracerEvent((IPRThread)api.getThread(), true, "Applying model " + dataTransform + " on declare page " + declarePage.getName(), dataPageKeys);
               dataModelParams.putString("DataPage", declarePage.getName());
               if(this.isDescendant(declarePage.getClassName())) {
                  this.changeParentPageClass(pageValue, declarePage.getClassName());
               }

               api.applyModel(pageValue, dataModelParams, dataTransform);
               this.noteChangeToProperty((IPRThread)api.getThread(), false);
            }

            // Messages on the data page are carried over to the populated page on each path that
            // reaches here.
            pageValue.addMessages(declarePage);
            return pageValue;
         }

         // Reference-defined page properties cannot be filled by a transform, so null is returned
         // after the warning.
         oLog.warn("Data transform cannot be applied for reference type property.");
      }

      return null;
   }

   /**
    * Sets pxObjClass to aClassName by building a new property and putting it on the page,
    * respecting the page's read-only state, instead of writing through the page's normal setter.
    */
   private void changeParentPageClass(ClipboardPage aClipboardPage, String aClassName) {
      ClipboardProperty dummyProperty = ClipboardPropertyFactory.acquire((ClipboardPageImpl)aClipboardPage);
      ((ClipboardPropertyImpl)dummyProperty).setName("pxObjClass");
      ((ClipboardPropertyImpl)dummyProperty).setValueOverride(aClassName, aClipboardPage.isReadOnly(), !aClipboardPage.isReadOnly(), true, false);
      ((ClipboardPageImpl)aClipboardPage).put("pxObjClass", dummyProperty, true, false, true);
   }

   /**
    * Copies data page content into the associated property, and returns the property for list mode
    * and its page for page mode, or null on a class mismatch or a missing pxResults.
    */
   private ClipboardObject getPageAfterCopy(IPRThread aThread, ClipboardPage declarePage, ParameterPage ppage, StringMap dataPageKeys) {
      String embeddedPageClass = this.mAssociatedProperty.getPropertyInfo().getEmbeddedPageClass();
      String declarePageDefClass = declarePage.getClassName();
      switch(this.mAssociatedProperty.getMode()) {
      case 'L': {
         // The list is cleared down to one element; that element is then reused as the first copy
         // target.
         this.clearPropertyValuesKeepingSelfRefKeys(false);
         if(this.mAssociatedProperty.mListValues == null) {
            this.mAssociatedProperty.mListValues = new ArrayList();
         }

         ClipboardProperty pxResults = declarePage.getIfPresent("pxResults");
         ClipboardProperty sourceProp = pxResults;
         // Compatibility is judged on the data page's list class (pyObjClass), not on pxObjClass.
         if(this.isCompatibleWithDeclarePageClass(embeddedPageClass, declarePage)) {
            this.logAutoPopulateTracerEvent(aThread, true, "Copy from declare page " + declarePage.getName(), dataPageKeys);
            sourceProp = pxResults != null && dataPageKeys != null?(ClipboardProperty)((ClipboardPropertyBase)pxResults).getFromListByKeys(dataPageKeys):pxResults;
            if(sourceProp != null) {
               // Example: 3 source pages fill elements 1 to 3, index ends at 4 and the list is
               // trimmed to 3. With no source pages, index stays 1 and the list is trimmed to 0,
               // removing the kept element.
               if(sourceProp.getMode() == 'L') {
                  Iterator pageIterator = sourceProp != null?sourceProp.iterator():null;
                  int index = 1;
                  index = 1;

                  while(pageIterator != null && pageIterator.hasNext()) {
                     // getPropertyValue at the next index yields the element to fill; each copy
                     // uses a duplicator that records no references and carries the source page's
                     // messages.
                     ClipboardPropertyImpl prop = (ClipboardPropertyImpl)this.mAssociatedProperty.getPropertyValue(index);
                     ClipboardPage pageValueElement = ((ClipboardProperty)pageIterator.next()).getPageValue();
                     ClipboardPageImpl newPage = (ClipboardPageImpl)prop.getPageValue();
                     newPage.setAsSpecialJavaPage(false, false);
                     newPage.putAll(pageValueElement, (byte)1, false, (ClipboardPageBase)newPage, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                     newPage.addMessages(pageValueElement);
                     ++index;
                  }

                  this.adjustListSize(index - 1);
                  this.noteChangeToProperty(aThread, false);
               } else {
                  // A single filtered match fills element 1 and the list is trimmed to one
                  // element.
                  ClipboardPropertyImpl prop = (ClipboardPropertyImpl)this.mAssociatedProperty.getPropertyValue(1);
                  ClipboardPage pageValueElement = sourceProp.getPageValue();
                  ClipboardPageImpl newPage = (ClipboardPageImpl)prop.getPageValue();
                  newPage.setAsSpecialJavaPage(false, false);
                  newPage.putAll(pageValueElement, (byte)1, false, (ClipboardPageBase)newPage, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                  newPage.addMessages(pageValueElement);
                  this.adjustListSize(1);
                  this.noteChangeToProperty(aThread, false);
               }
            }

            // Returned even when no source was found, in which case the list is left as the clear
            // left it.
            return this.mAssociatedProperty;
         }

         // A class that neither matches nor descends cannot be copied without a data transform;
         // null is returned after the tracer event.
         this.logAutoPopulateTracerEvent(aThread, false, "Copy from declare page of incompatible class: " + declarePageDefClass, dataPageKeys);
         if(oLog.isWarnEnabled()) {
            oLog.warn("Data Transform should be specified in case of incompatible embedded declare page class . Property Page Class - " + this.mAssociatedProperty.getPropertyInfo().getEmbeddedPageClass() + ", Declare Page Embedded Page Class - " + declarePage.getString("pxObjClass"));
         }
         break;
      }
      case 'S': {
         ClipboardPageImpl pageValue = (ClipboardPageImpl)this.mAssociatedProperty.getPageValue(true);
         // Self-referenced values are saved before the page is cleared and put back after the
         // copy, so the inputs of the load survive it.
         Map<String, ClipboardProperty> selfRefValueMap = this.getSelfRefKeys(pageValue);
         this.clearAllPropertiesOnPage(pageValue);
         if(this.mDataPageStructure == 'L') {
            ClipboardPropertyAPI pxResults = (ClipboardPropertyAPI)declarePage.getIfPresent("pxResults");
            if(pxResults != null) {
               // With duplicates allowed or no keys, nothing is copied, but the cleared page with
               // restored inputs is still returned.
               if(pxResults.isDefAsAllowDuplicates()) {
                  if(oLog.isWarnEnabled()) {
                     oLog.warn("List type data page can be used only if defined not to allow duplicates.");
                  }

                  this.logAutoPopulateTracerEvent(aThread, false, "Property is of mode page while declare page allows duplicates", dataPageKeys);
               } else if(dataPageKeys == null) {
                  if(oLog.isWarnEnabled()) {
                     oLog.warn("List type data page cannot be used without filtering by keys.");
                  }

                  this.logAutoPopulateTracerEvent(aThread, false, "Property is of mode page but no keys provided to filter declare page", dataPageKeys);
               } else {
                  ClipboardProperty filteredProp = pxResults.getFromListByKeys(dataPageKeys);
                  if(filteredProp != null) {
                     this.logAutoPopulateTracerEvent(aThread, true, "Copy from declare page " + declarePage.getName(), dataPageKeys);
                     ClipboardPage sourcePage = filteredProp.getPageValue();
                     pageValue.putAll(sourcePage, (byte)1, false, pageValue, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                     // pxObjClass is replaced with the matched entry's class, since putAll alone
                     // may leave the page's earlier class in place.
                     pageValue.removeOverride("pxObjClass", true, false, true);
                     pageValue.putStringOverride("pxObjClass", sourcePage.getString("pxObjClass"), true, false, false, true, true);
                     this.noteChangeToProperty(aThread, false);
                     pageValue.addMessages(sourcePage);
                  }
               }

               this.restoreSelfRefKeys(pageValue, selfRefValueMap);
               return pageValue;
            }
         } else {
            // Class names are compared case-insensitively, and descendant classes are also
            // accepted.
            if(!declarePageDefClass.equalsIgnoreCase(embeddedPageClass) && !this.isDescendant(declarePageDefClass)) {
               this.logAutoPopulateTracerEvent(aThread, false, "Copy from declare page of incompatible class: " + declarePageDefClass, dataPageKeys);
               if(oLog.isWarnEnabled()) {
                  oLog.warn("Incompatible declare page class. Expected - " + this.mAssociatedProperty.getPropertyInfo().getEmbeddedPageClass() + " or its descendant class, found - " + declarePage.getString("pxObjClass"));
               }
               break;
            }

            this.logAutoPopulateTracerEvent(aThread, true, "Copy from declare page " + declarePage.getName(), dataPageKeys);

            // The special Java flags are turned off for the copy, so writes go straight to the
            // page instead of through a wrapper, and they are turned back on in the finally block.
            try {
               this.mAssociatedProperty.setAsSpecialJavaProperty(false);
               pageValue.setAsSpecialJavaPage(false, false);
               pageValue.putAll(declarePage, (byte)1, false, pageValue, true, DoNothing_ReferencePropertyDuplicator.getInstance());
               pageValue.removeOverride("pxObjClass", true, false, true);
               pageValue.putStringOverride("pxObjClass", declarePageDefClass, true, false, false, true, true);
               this.noteChangeToProperty(aThread, false);
            } finally {
               this.mAssociatedProperty.setAsSpecialJavaProperty(true);
               pageValue.setAsSpecialJavaPage(true, false);
            }

            pageValue.addMessages(declarePage);
            this.restoreSelfRefKeys(pageValue, selfRefValueMap);
            return pageValue;
         }
      }
      }

      return null;
   }

   /**
    * Requires pyObjClass on the data page to equal the embedded class (case-insensitive) or to
    * descend from the property's class.
    */
   private boolean isCompatibleWithDeclarePageClass(String embeddedPageClass, @NotNull ClipboardPage declarePage) {
      String listClass = declarePage.getString("pyObjClass");
      return listClass.equalsIgnoreCase(embeddedPageClass) || this.isDescendant(listClass);
   }

   /**
    * Delegates to the cached class definition; with none loaded, the answer is false.
    */
   private boolean isDescendant(String aDescendantClass) {
      return this.mClassDefinition != null?this.mClassDefinition.isAncestorOf(aDescendantClass):false;
   }

   /**
    * Compares current key values with the runtime keys stored on the property, over the configured
    * key names only. Cases: both present, compare each key; current only, changed only if an old
    * object exists; stored only, changed; neither, unchanged.
    */
   private boolean haveKeysChanged(StringMap currentKeys, boolean oldClipboardObjectIsNull) {
      ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      Map dataObjectKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
      StringMap referenceKeys = this.mAssociatedProperty.getRuntimeDataObjectKeys();
      if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
         String autoPopulateName = this.getAutoPopulatePropertyName(this.mAssociatedProperty);
         if(currentKeys != null && !currentKeys.isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : current keys are: " + currentKeys);
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : current keys are not present");
         }

         if(referenceKeys != null && !referenceKeys.isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : reference keys are: " + referenceKeys);
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : reference keys are not present");
         }

         if(dataObjectKeys != null && !dataObjectKeys.isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : data object keys are: " + dataObjectKeys);
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : data object keys are not present");
         }
      }

      if(currentKeys != null && !this.areAllKeysEmpty(currentKeys)) {
         if(referenceKeys != null && !this.areAllKeysEmpty(referenceKeys)) {
            // No configured keys means nothing to compare, even though both maps hold values.
            if(dataObjectKeys == null) {
               return false;
            }

            Iterator itr = dataObjectKeys.keySet().iterator();

            while(itr.hasNext()) {
               String keyName = (String)itr.next();
               String refValue = referenceKeys.getString(keyName);
               String currValue = currentKeys.getString(keyName);
               if(refValue == null && currValue != null) {
                  return true;
               }

               if(refValue != null && currValue == null) {
                  return true;
               }

               // Reaching this test means both values are null or both are non-null; two nulls
               // pass, and unequal strings report a change, for example "7" versus "8".
               if((refValue != null || currValue != null) && !refValue.equals(currValue)) {
                  return true;
               }
            }

            return false;
         }

         // New keys with no stored keys count as a change only when there is existing data that
         // would otherwise be reused.
         return !oldClipboardObjectIsNull;
      }

      // Empty current keys with stored non-empty keys means the inputs were cleared, which counts
      // as a change.
      return referenceKeys != null && !this.areAllKeysEmpty(referenceKeys)?true:false;
   }

   /**
    * Resolves data transform parameters (the parent list's for list elements) against the parent
    * page. Quoted values are unquoted; dotted references read the parent page and become the
    * string value of a scalar, the property object itself for a non-scalar, or "" when missing or
    * empty; other values pass through unchanged.
    */
   private ParameterPage getCurrentDataModelParams() {
      ParameterPage dataModelParams = new ParameterPage();
      ClipboardPage currentPrimaryPage = this.mAssociatedProperty.getParentPage();
      ClipboardProperty parentProperty = this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      Object dataTransformParams = isParentTypeList && parentProperty instanceof ClipboardPropertyImpl?((ClipboardPropertyImpl)parentProperty).getmDataTransformParams():this.mAssociatedProperty.getmDataTransformParams();
      Map tempMap = (Map)dataTransformParams;
      Iterator keyItr = tempMap != null?tempMap.keySet().iterator():null;

      while(keyItr != null && keyItr.hasNext()) {
         String paramName = (String)keyItr.next();
         String paramValue = (String)tempMap.get(paramName);
         String resolvedParamValue = paramValue;
         Object resolvedParamValueClipboardProp = null;
         // Example: the configured value "\"Full\"" becomes Full.
         if(paramValue.length() > 0 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"') {
            resolvedParamValue = StringUtils.unquote(paramValue);
         }

         if(paramValue != null && paramValue.startsWith(".")) {
            resolvedParamValueClipboardProp = currentPrimaryPage != null?((ClipboardPageImpl)currentPrimaryPage).getIfPresent(paramValue, true, true):null;
            if(resolvedParamValueClipboardProp != null && ((ClipboardProperty)resolvedParamValueClipboardProp).isScalar()) {
               resolvedParamValue = ((ClipboardProperty)resolvedParamValueClipboardProp).getStringValue(true);
            }

            if(resolvedParamValueClipboardProp == null || "".equalsIgnoreCase(resolvedParamValue)) {
               resolvedParamValue = "";
            }
         }

         // A non-scalar reference, such as a page, is passed as an object parameter instead of a
         // string.
         if(resolvedParamValueClipboardProp != null && !((ClipboardProperty)resolvedParamValueClipboardProp).isScalar()) {
            dataModelParams.putObject(paramName, resolvedParamValueClipboardProp);
         } else {
            dataModelParams.putParamValue(paramName, resolvedParamValue);
         }
      }

      return dataModelParams;
   }

   /**
    * Fills currentKeyValues with resolved keys and returns whether every key resolved to a
    * non-blank value. No configured keys counts as all set. A blank configured expression stops
    * the loop at once, leaving later keys unresolved; a reference that resolves blank stores ""
    * and the loop continues.
    */
   private boolean getDataPageKeys(StringMap currentKeyValues) {
      boolean allKeysSet = true;
      ClipboardPage currentPrimaryPage = this.mAssociatedProperty.getParentPage();
      ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      String propertyName = isParentTypeList?parentProperty.getName():this.mAssociatedProperty.getName();
      Map dataObjectKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
      if(dataObjectKeys == null) {
         allKeysSet = true;
         return allKeysSet;
      } else {
         Map tempMap = dataObjectKeys;
         Iterator entryItr = tempMap.entrySet().iterator();

         while(entryItr.hasNext()) {
            Map.Entry aParam = (Map.Entry)entryItr.next();
            String keyName = (String)aParam.getKey();
            String keyValue = (String)aParam.getValue();
            String resolvedKeyValue = keyValue;
            String DOT = ".";
            if(StringUtils.isBlank(keyValue)) {
               resolvedKeyValue = "";
               allKeysSet = false;
               if(oLog.isDebugEnabled()) {
                  oLog.debug("The key " + keyName + " is not yet set.");
               }
               break;
            }

            // A quoted literal is unquoted; for example "\"A1\"" gives A1. A value that is neither
            // quoted nor dotted is used as written.
            if(keyValue.charAt(0) == '"' && keyValue.charAt(keyValue.length() - 1) == '"') {
               resolvedKeyValue = StringUtils.unquote(keyValue);
            } else if(keyValue.startsWith(DOT)) {
               String selfRefParamValue = null;
               // For page-mode properties, ".Customer.ID" on property Customer is read from the
               // property's own page as ".ID".
               if(this.mAssociatedProperty.isPage() && keyValue.startsWith(DOT + propertyName + DOT)) {
                  selfRefParamValue = keyValue.substring(DOT.length() + propertyName.length());
                  resolvedKeyValue = this.mAssociatedProperty.getPageValue(true).getStringIfPresent(selfRefParamValue, false);
               } else {
                  // Other dotted keys are read from the parent page; if they point into the
                  // associated property, this only logs a debug message.
                  resolvedKeyValue = currentPrimaryPage != null?((ClipboardPageImpl)currentPrimaryPage).getStringIfPresent(keyValue, false):null;
                  if(keyValue.startsWith(DOT + propertyName + DOT, DOT.length())) {
                     selfRefParamValue = keyValue.substring(DOT.length() + propertyName.length() + DOT.length());
                     if(oLog.isDebugEnabled()) {
                        oLog.debug("A reference autopopulate property being used as key.");
                     }
                  }
               }

               if(StringUtils.isBlank(resolvedKeyValue)) {
                  resolvedKeyValue = "";
                  allKeysSet = false;
                  if(oLog.isDebugEnabled()) {
                     oLog.debug("The key " + keyName + " is not yet set.");
                  }
               }
            }

            currentKeyValues.put(keyName, resolvedKeyValue);
         }

         return allKeysSet;
      }
   }

   /**
    * True when the map is null or empty, or when no configured key name has a non-blank value in
    * it. Entries for names that are not configured are ignored, and with no configured keys the
    * result is true.
    */
   private boolean areAllKeysEmpty(StringMap keyValues) {
      if(keyValues != null && !keyValues.isEmpty()) {
         boolean areAllKeysEmpty = true;
         ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
         boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
         Map definedKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
         if(definedKeys != null) {
            Iterator keyItr = definedKeys.keySet().iterator();

            while(keyItr.hasNext()) {
               Object keyName = keyItr.next();
               if(keyValues.containsKey(keyName) && !StringUtils.isBlank((String)keyValues.get(keyName))) {
                  areAllKeysEmpty = false;
                  break;
               }
            }
         }

         return areAllKeysEmpty;
      } else {
         return true;
      }
   }

   /**
    * Fills ppage with resolved parameter values and returns false as soon as a required parameter
    * is blank, after clearing ppage. A blank optional parameter is stored as "". Resolution
    * follows the same quoted, dotted and self-reference rules as getDataPageKeys.
    */
   private boolean populateRequiredParameters(IPRThread aThread, ParameterPage ppage) {
      boolean allRequiredAvailable = true;
      ClipboardPage currentPrimaryPage = this.mAssociatedProperty.getParentPage();
      ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      String propertyName = isParentTypeList?parentProperty.getName():this.mAssociatedProperty.getName();
      Map dataObjectParams = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectParams():this.mAssociatedProperty.getmDataObjectParams();
      if(dataObjectParams != null) {
         Map tempMap = dataObjectParams;
         Iterator entryItr = tempMap.entrySet().iterator();

         while(entryItr.hasNext()) {
            Map.Entry aParam = (Map.Entry)entryItr.next();
            String paramName = (String)aParam.getKey();
            String paramValue = (String)aParam.getValue();
            String resolvedParamValue = paramValue;
            String DOT = ".";
            if(StringUtils.isBlank(paramValue)) {
               resolvedParamValue = "";
               if(this.mRequiredDPParams != null && this.mRequiredDPParams.contains(paramName)) {
                  allRequiredAvailable = false;
                  if(oLog.isDebugEnabled()) {
                     oLog.debug("The param " + paramName + " is not yet set.");
                  }
                  break;
               }
            } else if(paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"') {
               resolvedParamValue = StringUtils.unquote(paramValue);
            } else if(paramValue.startsWith(DOT)) {
               String selfRefParamValue = null;
               // This checks whether the text after the first dot starts with "<name>."; for
               // ".Customer.ID" on Customer, substring(9) gives ".ID", which is read from the
               // property's own page.
               if(this.mAssociatedProperty.isPage() && paramValue.startsWith(propertyName + DOT, DOT.length())) {
                  selfRefParamValue = paramValue.substring(DOT.length() + propertyName.length());
                  resolvedParamValue = this.mAssociatedProperty.getPageValue(true).getStringIfPresent(selfRefParamValue, false);
               } else {
                  resolvedParamValue = currentPrimaryPage != null?((ClipboardPageImpl)currentPrimaryPage).getStringIfPresent(paramValue, false):null;
                  if(paramValue.startsWith(propertyName + DOT, DOT.length())) {
                     selfRefParamValue = paramValue.substring(DOT.length() + propertyName.length() + DOT.length());
                     if(oLog.isDebugEnabled()) {
                        oLog.debug("A reference autopopulate property being used as parameter.");
                     }
                  }
               }

               // Unresolved or empty references become "", and they stop the loop only when the
               // parameter is in mRequiredDPParams.
               if(resolvedParamValue == null || "".equalsIgnoreCase(resolvedParamValue)) {
                  resolvedParamValue = "";
                  if(this.mRequiredDPParams != null && this.mRequiredDPParams.contains(paramName)) {
                     allRequiredAvailable = false;
                     if(oLog.isDebugEnabled()) {
                        oLog.debug("The required parameter " + paramName + " is not yet available to perform auto populate.");
                     }
                     break;
                  }
               }
            }

            ppage.putParamValue(paramName, resolvedParamValue);
         }
      }

      // Clearing the page on failure means callers see either a complete set of resolved
      // parameters or an empty page.
      if(!allRequiredAvailable) {
         ppage.clear();
      }

      return allRequiredAvailable;
   }

   /**
    * Returns the object reads can use without reloading, or null. Copy-mode properties return
    * their own value when the stored runtime parameters and keys are usable. Reference properties
    * re-resolve their linked data page and check it is still the same loaded instance. Anything
    * else returns null.
    */
   private ClipboardObject getOldClipboardObject(IPRThread aThread, boolean applyKeys) {
      ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
      boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
      Map dataObjectParams = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectParams():this.mAssociatedProperty.getmDataObjectParams();
      Map dataObjectKeys = isParentTypeList?((ClipboardPropertyImpl)parentProperty).getmDataObjectKeys():this.mAssociatedProperty.getmDataObjectKeys();
      boolean areParamsDefined = dataObjectParams != null && !dataObjectParams.isEmpty();
      boolean areKeysDefined = dataObjectKeys != null && !dataObjectKeys.isEmpty();
      String autoPopulateName = this.getAutoPopulatePropertyName(this.mAssociatedProperty);
      // Copy mode with no parameters and no keys always returns null here; population then relies
      // on the NOT_DIRTY status set at the first load to avoid reloading.
      if(!this.mAssociatedProperty.isDefinedAsReference()) {
         if(!areParamsDefined && !areKeysDefined) {
            if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
               autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Copy type auto populate without keys and params, is auto populated only once");
            }

            return null;
         } else {
            // Parameters are usable when none are configured or some were stored; keys are usable
            // when none are configured, when stored keys are not all empty, or in the all-empty
            // list case.
            boolean areReferenceDataObjectParamsValid = !areParamsDefined?true:this.mAssociatedProperty.getRuntimeDataObjectParams() != null && !this.mAssociatedProperty.getRuntimeDataObjectParams().isEmpty();
            boolean areReferenceDataObjectKeysValid = !areKeysDefined;
            if(areKeysDefined && this.mAssociatedProperty.getRuntimeDataObjectKeys() != null) {
               boolean allKeysAreEmpty = this.areAllKeysEmpty(this.mAssociatedProperty.getRuntimeDataObjectKeys());
               boolean isListWithEmptyKeys = 'L' == this.mAssociatedProperty.getMode() && allKeysAreEmpty;
               areReferenceDataObjectKeysValid = isListWithEmptyKeys || !this.areAllKeysEmpty(this.mAssociatedProperty.getRuntimeDataObjectKeys());
            }

            return areReferenceDataObjectParamsValid && areReferenceDataObjectKeysValid?(this.mAssociatedProperty.isList()?this.mAssociatedProperty:(ClipboardObject)this.mAssociatedProperty.getPageValue(true)):null;
         }
      } else if(this.mAssociatedProperty.isReferenceFlag() && !this.mAssociatedProperty.isBeingEncoded() && !this.mAssociatedProperty.isBeingDecoded()) {
         // The reference link holds the source page name and the parameters it was loaded with.
         ReferencePropertyLink.I refLink = this.mAssociatedProperty.getmReferenceInformation();
         ClipboardPage sourceDeclarePage = null;
         // Only sources named as data pages are looked up; for any other name sourceDeclarePage
         // stays null and the reference is cleared below.
         if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(refLink.getSourcePageName())) {
            IExecutable api = (IExecutable)aThread.getPublicAPI();
            boolean createdInitial = false;
            if(api == null) {
               api = PREngineProvider.getSession().getInitialExecutable(aThread);
               createdInitial = true;
            }

            ParameterPage currentParameters = new ParameterPage();

            try {
               currentParameters.putAll(refLink.getKeysForSourcePage());
               String aPageName = refLink.getSourcePageName();
               if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                  autopopulateLifeCyclerLogger.debug(autoPopulateName + " : page name is: " + aPageName + ", current params are: " + (currentParameters.isEmpty()?"empty":currentParameters.toString()));
               }

               // With auto-populate disabled, the page is only looked for, never loaded, using the
               // owning thread when the caller is a different thread, and then the user clipboard
               // as a fallback.
               if(aThread.getDisableAutoPopulate()) {
                  PRThread ownerThread = aThread;
                  if(!aThread.getName().equals(this.mOwnerThreadName)) {
                     ownerThread = aThread.getRequestor().getThread(this.mOwnerThreadName);
                  }

                  if(ownerThread != null) {
                     sourceDeclarePage = ((IPRThread)ownerThread).findDataPageWithoutLoading(aPageName);
                     if(sourceDeclarePage == null) {
                        sourceDeclarePage = ((IPRThread)ownerThread).getPageIfExistsInUserClipboard(aPageName);
                     }
                  }

                  if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                     autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Since auto populate is disabled, source declare page would be returned if it is already existing");
                  }
               } else {
                  String usePageName = null;
                  // A decorated page name is mapped back to its definition name before loading,
                  // and the stored parameters select the instance.
                  usePageName = aThread.getDeclarativePageUtils().getDefNameIfNameIsDecorated(aPageName);
                  sourceDeclarePage = aThread.getPageForAutoPopulate(StringUtils.isBlank(usePageName)?aPageName:usePageName, currentParameters, true);
                  if(autopopulateLifeCyclerLogger.isInfoEnabled()) {
                     autopopulateLifeCyclerLogger.info(autoPopulateName + " : Auto populate is enabled, so get source declare page", new Exception("This is just to print stack trace : "));
                  }
               }
            } finally {
               if(createdInitial) {
                  api.pop();
               }

            }
         }

         // A missing page, or one still loading, goes to the final branch, which clears the
         // reference unless data page loading is disabled.
         if(this.isSourcePageFound(sourceDeclarePage, refLink) && !this.isSourcePageStillLoading(sourceDeclarePage)) {
            // A different name means the parameterized instance changed, so the reference is
            // dropped, the values cleared and the status set to DIRTY.
            if(!sourceDeclarePage.getName().equals(refLink.getSourcePageName())) {
               this.logAutoPopulateTracerEvent(aThread, false, "Cleared reference, declare page might have refreshed.", (StringMap)null);
               this.mAssociatedProperty.setmReferenceInformation((ReferencePropertyLink.I)null);
               if(!aThread.getDisableAutoPopulate()) {
                  this.clearPropertyValuesKeepingSelfRefKeys(true);
               }

               this.setAssociatedPropertyStatusDirty(aThread);
               return null;
            } else {
               long loadTime = ((ClipboardPageAPI)sourceDeclarePage).getDeclarePageLoadTime();
               // A load time different from the one recorded means the data page was reloaded.
               // Lists are trimmed to the new result count; pages lose their reference and values.
               // Either way null forces a fresh population.
               if(this.mLastDataPageLoadTime > 0L && loadTime != this.mLastDataPageLoadTime && !aThread.getDisableAutoPopulate()) {
                  if(this.mAssociatedProperty.isList()) {
                     ClipboardProperty sourceProperty = sourceDeclarePage.getIfPresent("pxResults");
                     this.adjustListSize(sourceProperty == null?0:sourceProperty.size());
                  } else {
                     this.mAssociatedProperty.setmReferenceInformation((ReferencePropertyLink.I)null);
                     if(!aThread.getDisableAutoPopulate()) {
                        this.clearPropertyValuesKeepingSelfRefKeys(true);
                     }
                  }

                  this.setAssociatedPropertyStatusDirty(aThread);
                  this.logAutoPopulateTracerEvent(aThread, false, "Cleared reference, data page for auto populate was not in sync.", (StringMap)null);
                  return null;
               } else if(this.mAssociatedProperty.isPage() && (this.mAssociatedProperty.getRuntimeDataObjectKeys() == null || this.areAllKeysEmpty(this.mAssociatedProperty.getRuntimeDataObjectKeys()))) {
                  // A page-mode property without usable runtime keys references the whole data
                  // page.
                  return (ClipboardObject)sourceDeclarePage;
               } else {
                  // Reaching this point requires pxResults; without it the reference is dropped
                  // and the sentinel is returned.
                  ClipboardProperty sourceProperty = sourceDeclarePage.getIfPresent("pxResults");
                  if(sourceProperty == null) {
                     if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
                        autopopulateLifeCyclerLogger.debug(autoPopulateName + " : Source property no longer found on the Data Page: " + refLink.getSourcePageName());
                     }

                     this.mAssociatedProperty.setmReferenceInformation((ReferencePropertyLink.I)null);
                     this.setAssociatedPropertyStatusDirty(aThread);
                     this.logAutoPopulateTracerEvent(aThread, false, "Cleared reference, declare page misses pxResults property.", (StringMap)null);
                     return this.EMPTY_DATA_OBJECT;
                  } else if(applyKeys && this.mAssociatedProperty.getRuntimeDataObjectKeys() != null && !this.areAllKeysEmpty(this.mAssociatedProperty.getRuntimeDataObjectKeys())) {
                     // The loop exits early on the first null or empty key value, in which case
                     // the whole unfiltered pxResults is returned. Only when every value is
                     // non-empty are the results filtered. Example: {A: "1", B: ""} gives all
                     // results; {A: "1", B: "2"} gives the match, or the sentinel when none.
                     Iterator valueItr = this.mAssociatedProperty.getRuntimeDataObjectKeys().values().iterator();

                     String value;
                     do {
                        if(!valueItr.hasNext()) {
                           FilteredClipboardPropertyImpl filteredProp = (FilteredClipboardPropertyImpl)((ClipboardPropertyBase)sourceProperty).getFromListByKeys(this.mAssociatedProperty.getRuntimeDataObjectKeys());
                           if(filteredProp != null) {
                              return this.mAssociatedProperty.isList()?filteredProp:(ClipboardObject)((ClipboardProperty)filteredProp).getPageValue();
                           }

                           this.logAutoPopulateTracerEvent(aThread, false, "Cleared reference, Couldn\'t find results matching keys.", this.mAssociatedProperty.getRuntimeDataObjectKeys());
                           return this.EMPTY_DATA_OBJECT;
                        }

                        value = (String)valueItr.next();
                     } while(value != null && !value.isEmpty());

                     // Also reached with applyKeys false, or with no stored keys, so the results
                     // are returned unfiltered.
                     return (ClipboardObject)sourceProperty;
                  } else {
                     return (ClipboardObject)sourceProperty;
                  }
               }
            }
         } else {
            // With data page loading disabled, the reference is kept so that a later call, once
            // loading is allowed, can still resolve it.
            if(!aThread.getDisableDataPageLoading()) {
               this.logAutoPopulateTracerEvent(aThread, false, "Cleared reference, declare page not found or still being cooked.", (StringMap)null);
               this.mAssociatedProperty.setmReferenceInformation((ReferencePropertyLink.I)null);
               if(!aThread.getDisableAutoPopulate()) {
                  this.clearPropertyValuesKeepingSelfRefKeys(true);
               }

               this.setAssociatedPropertyStatusDirty(aThread);
            } else {
               this.logAutoPopulateTracerEvent(aThread, false, "Declare page not found as data page loading is disabled. Not clearing reference", (StringMap)null);
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Clears populated content while keeping self-referenced values, then always resets the
    * reference information. Pages are emptied and their self-referenced properties put back; lists
    * are emptied from the end down to baseSize.
    */
   private void clearPropertyValuesKeepingSelfRefKeys(boolean clearCompleteList) {
      if(this.mAssociatedProperty.isPage()) {
         ClipboardPageImpl pageValue = (ClipboardPageImpl)this.mAssociatedProperty.getPageValue(true);
         Map<String, ClipboardProperty> selfRefValueMap = this.getSelfRefKeys(pageValue);
         this.clearAllPropertiesOnPage(pageValue);
         this.restoreSelfRefKeys(pageValue, selfRefValueMap);
      } else {
         // Example: 4 elements with clearCompleteList false removes elements 4, 3 and 2 and keeps
         // element 1.
         byte baseSize = (byte)(clearCompleteList?0:1);
         PropertyDataPageWrapper.AssociatedPropertyStatus statusBeforeClear = this.getAssociatedPropertyStatus();

         try {
            // NOT_DIRTY makes any population that the removals trigger skip, and the flag change
            // routes the removals past this wrapper; both the status and the flag are restored in
            // the finally block.
            this.setAssociatedPropertyStatus(PropertyDataPageWrapper.AssociatedPropertyStatus.NOT_DIRTY);
            this.mAssociatedProperty.setAsSpecialJavaProperty(false);

            while(this.mAssociatedProperty.mListValues != null && this.mAssociatedProperty.mListValues.size() > baseSize) {
               this.mAssociatedProperty.remove(this.mAssociatedProperty.mListValues.size(), true, true);
            }
         } finally {
            this.mAssociatedProperty.setAsSpecialJavaProperty(true);
            this.setAssociatedPropertyStatus(statusBeforeClear);
         }
      }

      this.mAssociatedProperty.resetReferenceInformation();
   }

   /**
    * Detaches every property from the page, records each deletion for the AJAX and storage
    * streams, empties the page content and resets pxObjClass to the property's embedded class. The
    * special Java flags are lowered while this runs and restored in the finally block.
    */
   private void clearAllPropertiesOnPage(ClipboardPageImpl pageValue) {
      char autopopulateMode = this.mAssociatedProperty.getMode();

      try {
         if(pageValue.mContent != null && pageValue.mContent.size() > 0) {
            Iterator propItr = pageValue.mContent.values().iterator();

            while(propItr.hasNext()) {
               ClipboardPropertyImpl prop = (ClipboardPropertyImpl)propItr.next();
               List<ReferenceAndContext> refs = null;
               // Old references are collected only when the session is tracking AJAX changes for
               // this page; otherwise null is passed to the deletion trackers.
               if(PREngineProvider.getSession().maybeTrackChangeForAjaxDrift(pageValue)) {
                  refs = prop.getAllReferences();
               }

               // Each property is detached from the page and its top-level cache before the
               // deletion is recorded.
               prop.setParent((ClipboardPageBase)null);
               prop.setTopLevelPageCache((ClipboardPage)null);
               pageValue.trackDeletionForAJAXStreams(refs, prop);
               prop.trackChangesForStorageStream(pageValue, true);
               pageValue.trackDeletion(refs, prop);
               // Removing a non-empty pzIndexes sets pzReindex to "true" on the nearest top-level
               // page of class "Code-", when there is one.
               if(prop.getName().equals("pzIndexes") && prop.size() > 0) {
                  ClipboardPage topLevelPage = pageValue.getTopLevelPage("Code-");
                  if(topLevelPage != null) {
                     ((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true", true, true, false, true);
                  }
               }
            }

            // The class name is reset and pxObjClass is rewritten only when the page had content;
            // an empty page keeps its class as it is.
            pageValue.mContent.clear();
            pageValue.setClassName((String)null);
            ClipboardPropertyImpl pxObjClassProp = (ClipboardPropertyImpl)pageValue.getProperty("pxObjClass");
            pxObjClassProp.setValueOverride(this.mAssociatedProperty.getPropertyInfo().getEmbeddedPageClass(), true, true, true, false);
         }

         if('L' == autopopulateMode) {
            this.mAssociatedProperty.setAsSpecialJavaProperty(false);
         }

         pageValue.setAsSpecialJavaPage(false, true);
      } finally {
         if('L' == autopopulateMode) {
            this.mAssociatedProperty.setAsSpecialJavaProperty(true);
         }

         pageValue.setAsSpecialJavaPage(true, false);
      }

   }

   /**
    * Puts the saved property objects back under their dotted names.
    */
   private void restoreSelfRefKeys(ClipboardPageImpl pageValue, Map<String, ClipboardProperty> selfRefValueMap) {
      Iterator entryItr = selfRefValueMap.entrySet().iterator();

      while(entryItr.hasNext()) {
         Map.Entry aEntry = (Map.Entry)entryItr.next();
         pageValue.put((String)aEntry.getKey(), (ClipboardProperty)aEntry.getValue(), false, false, true);
      }

   }

   /**
    * Maps ".<name>" to the existing property for each self-referencing key present on the page;
    * absent names are left out, so restoreSelfRefKeys only restores what existed.
    */
   private Map<String, ClipboardProperty> getSelfRefKeys(ClipboardPageImpl pageValue) {
      HashMap selfRefValueMap = new HashMap();
      Iterator selfRefKeyItr = this.mSelfRefKeys.iterator();

      while(selfRefKeyItr.hasNext()) {
         String selfRefKey = (String)selfRefKeyItr.next();
         ClipboardProperty refProp = pageValue.getIfPresent("." + selfRefKey, true);
         if(refProp != null) {
            selfRefValueMap.put("." + selfRefKey, refProp);
         }
      }

      if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
         String autoPopulateName = this.getAutoPopulatePropertyName(this.mAssociatedProperty);
         if(selfRefValueMap != null && !selfRefValueMap.isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : selfRefValueMap: " + selfRefValueMap.toString());
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : selfRefValueMap is either null or empty");
         }
      }

      return selfRefValueMap;
   }

   /**
    * Only ever shrinks the local list, removing from the end; for example, a size of 5 with
    * newSize 2 removes three elements. It works on mListValues directly, bypassing the property's
    * remove method.
    */
   private void adjustListSize(int newSize) {
      if(this.mAssociatedProperty.mListValues == null) {
         return;
      }

      while(this.mAssociatedProperty.mListValues.size() > newSize) {
         this.mAssociatedProperty.mListValues.remove(this.mAssociatedProperty.mListValues.size() - 1);
      }

   }

   /**
    * Compares current parameters with the stored ones, over the current parameter names only. The
    * stored values come from the reference link for reference properties and from the runtime
    * parameters otherwise. Empty current parameters with non-empty stored ones count as a change.
    */
   private boolean haveParamsChanged(ParameterPage currentParams) {
      boolean paramsChanged = false;
      Object referenceParams = this.mAssociatedProperty.isReferenceFlag()?this.mAssociatedProperty.getmReferenceInformation().getKeysForSourcePage():this.mAssociatedProperty.getRuntimeDataObjectParams();
      if(autopopulateLifeCyclerLogger.isDebugEnabled()) {
         String autoPopulateName = this.getAutoPopulatePropertyName(this.mAssociatedProperty);
         if(referenceParams != null && !((StringMap)referenceParams).isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : reference params are: " + referenceParams);
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : reference params are not present");
         }

         if(currentParams != null && !currentParams.isEmpty()) {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : current params are: " + currentParams);
         } else {
            autopopulateLifeCyclerLogger.debug(autoPopulateName + " : current params are not present");
         }
      }

      if(currentParams != null && !currentParams.isEmpty()) {
         if(referenceParams != null && !((StringMap)referenceParams).isEmpty()) {
            Iterator itr = currentParams.keySet().iterator();

            while(itr.hasNext()) {
               String keyName = (String)itr.next();
               String refValue = ((StringMap)referenceParams).getString(keyName);
               String currValue = currentParams.getString(keyName);
               if(refValue == null && currValue != null) {
                  paramsChanged = true;
                  break;
               }

               if(refValue != null && currValue == null) {
                  paramsChanged = true;
                  break;
               }

               // As in haveKeysChanged, both null passes, and two unequal strings mark a change.
               if((refValue != null || currValue != null) && !refValue.equals(currValue)) {
                  paramsChanged = true;
                  break;
               }
            }

            return paramsChanged;
         } else {
            return false;
         }
      } else {
         return referenceParams != null && !((StringMap)referenceParams).isEmpty()?true:false;
      }
   }

   /**
    * Collects the names of definition parameters whose detail row has a non-null name and a third
    * column equal to the string "-1". It needs a requestor; without one the set is empty.
    */
   private Set<String> getRequiredDeclarePageParameterNames(IPRThread aThread, DeclarativePageDefinition aDef, String aDeclarePageName) {
      HashSet declarePageParamNames = new HashSet();
      if(aThread.getRequestor() != null && aDef != null) {
         String[][] parameterDetailsList = aDef.getParameterDetails();

         for(String[] parameterDetails : parameterDetailsList) {
            if(parameterDetails != null && parameterDetails[0] != null && "-1".equals(parameterDetails[2])) {
               declarePageParamNames.add(parameterDetails[0]);
            }
         }
      }

      return declarePageParamNames;
   }

   /**
    * Always records the property change for the AJAX and storage streams. With trackChange set, it
    * also tracks each list element from 1 to size, or the property itself, and stores the flag so
    * populateDataFromPage forward chains at the end.
    */
   private void noteChangeToProperty(IPRThread aThread, boolean trackChange) {
      this.mAssociatedProperty.trackChangeForAJAXStreams((String)null);
      this.mAssociatedProperty.trackChangesForStorageStream((ClipboardPage)null, false);
      if(trackChange) {
         if(this.mAssociatedProperty.isList()) {
            for(int i = 1; i <= this.mAssociatedProperty.size(); ++i) {
               ClipboardPropertyAPI listElement = (ClipboardPropertyAPI)this.mAssociatedProperty.getPropertyValue(i);
               listElement.trackChange((String)null);
            }
         } else {
            this.mAssociatedProperty.trackChange((String)null);
         }
      }

      this.trackChange = trackChange;
   }

   /**
    * The tracer's primary page is the property's own page in page mode and its parent page
    * otherwise.
    */
   private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aDetails, StringMap aKeys) {
      this.logAutoPopulateTracerEvent(thread, aGood, aDetails, aKeys, this.mAssociatedProperty.isPage()?(ClipboardPage)this.mAssociatedProperty.getPageValue(true):this.mAssociatedProperty.getParentPage());
   }

   /**
    * Logs only when tracing of auto-populate events is enabled on the thread's API. While the
    * event is built, inProgress is forced on and the association flag is set to 'n', and both are
    * restored in the finally block.
    */
   private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aDetails, StringMap aKeys, ClipboardPage aPrimaryPage) {
      if(thread != null) {
         PegaAPI pega = (PegaAPI)thread.getPublicAPI();
         if(pega != null && pega.isTraceEnabled("AutoPopulate Properties", (String)null)) {
            this.mAssociatedProperty.isReferenceFlag();
            char ap = this.mAssociatedProperty.getmIsDefinedAsAssociation();
            boolean inProgressCurrentValue = this.inProgress;

            try {
               this.inProgress = true;
               this.mAssociatedProperty.setmIsDefinedAsAssociation('n');
               ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI)this.mAssociatedProperty.getParentProperty();
               boolean isParentTypeList = parentProperty != null?parentProperty.isList():false;
               String propertyName = isParentTypeList?parentProperty.getName():this.mAssociatedProperty.getName();
               ClipboardPage aParent = this.mAssociatedProperty.isListElement()?this.mAssociatedProperty.getParentProperty().getParentPage():this.mAssociatedProperty.getParentPage();
               EngineClassInfo classInfo = (EngineClassInfo)((ClipboardPageAPI)aParent).getClassInfo();
               EngineDictionary.I dictionary = thread.getDictionary();
               String pzInsKey = dictionary.getInstanceKey(classInfo.getClassName(), propertyName);
               String ruleSetName = dictionary.getRuleSet(classInfo.getClassName(), propertyName);
               String ruleSetVer = dictionary.getRuleSetVersion(classInfo.getClassName(), propertyName);
               // A stack trace is captured only when the dynamic tracer setting reads "false",
               // ignoring case; a missing setting gives false.
               boolean captureStackTrace = "false".equalsIgnoreCase(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "tracer/autopopulate/disableStackTrace"));
               pega.logTraceEvent("AutoPopulate Properties", "Auto Populate", aGood?"GOOD":"WARN", new RuleTraceInfo(pzInsKey, StringUtils.concat(0, classInfo.getClassName(), " ", propertyName), ruleSetName, ruleSetVer, (String)null), pzInsKey, aDetails, captureStackTrace, aPrimaryPage, true, aKeys, (StringMap)null);
            } finally {
               this.mAssociatedProperty.setmIsDefinedAsAssociation(ap);
               this.inProgress = false;
               this.inProgress = inProgressCurrentValue;
            }

         }
      }
   }

   /**
    * Null means not found; that case is also logged at debug level.
    */
   private boolean isSourcePageFound(ClipboardPage aSourceDeclarePage, ReferencePropertyLink.I aRefLink) {
      boolean isSourcePageFound = aSourceDeclarePage != null;
      if(oLog.isDebugEnabled() && !isSourcePageFound) {
         oLog.debug("Source page not found with the name: " + aRefLink.getSourcePageName());
      }

      return isSourcePageFound;
   }

   /**
    * Reads the page's declarative-load flag; a page still being loaded is not used as a source.
    */
   private boolean isSourcePageStillLoading(ClipboardPage sourceDeclarePage) {
      boolean inDeclarativeLoadFlag = ((ClipboardPageAPI)sourceDeclarePage).isInDeclarativeLoadFlag();
      if(oLog.isDebugEnabled() && inDeclarativeLoadFlag) {
         oLog.debug("Source page is still in process of loading with the name: " + sourceDeclarePage.getName());
      }

      return inDeclarativeLoadFlag;
   }

   // Copies pages without recording forward or back references.
   private static class SkipReferenceDuplicator implements ReferencePropertyDuplicator {
      static final SkipReferenceDuplicator mInstance = new SkipReferenceDuplicator();

      /**
       * Both reference hooks report success without recording anything, and clear and execute do
       * nothing.
       */
      public boolean addForwardReference(ClipboardPropertyImpl lhs, ClipboardPropertyImpl rhs) {
         return true;
      }

      public boolean addBackReference(ClipboardPropertyImpl lhs, ClipboardPropertyImpl rhs) {
         return true;
      }

      public void clear() {
      }

      public void execute() {
      }
   }

   /**
    * DIRTY makes the next access populate; NOT_DIRTY makes populateDataFromPage skip and return
    * the existing object; UNKNOWN is the non-legacy starting state and does not cause a skip.
    */
   private static enum AssociatedPropertyStatus {
      UNKNOWN,
      DIRTY,
      NOT_DIRTY;
   }
}

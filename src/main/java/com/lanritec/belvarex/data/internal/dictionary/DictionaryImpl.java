/*
 * Answers dictionary questions about classes and properties for the clipboard: class info,
 * property attributes, qualifiers, reference checks and value validation. Class info objects are
 * cached per instance in a concurrent map keyed by upper-cased class name, with a tenant suffix in
 * a multi-tenant environment. Reads go to the map without locking, while building, evicting and
 * clearing happen under one lock. Property attributes come from a per-property conclusion in the
 * shared dictionary cache, resolved for the current tenant and the class with this dictionary
 * passed along. The shared default instance takes its ruleset list from the requestor and is the
 * one that change notes for class rules evict from; instances built for a ruleset context use that
 * context's list and record each class lookup as a rule reference there.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

public class DictionaryImpl implements EngineDictionary.I {
   /**
    * Holds the value ModuleVersion.register returns for this class's version string; registration
    * happens once, when the class is loaded.
    */
   private static final String VERSION = ModuleVersion.register("$Id: DictionaryImpl.java 197638 2016-06-14 05:56:37Z devuser $");
   /**
    * Assigned in the static block at the end of the class, which runs after gDefaultInstance below
    * has been constructed because static initialisers run in textual order, so the constructors
    * must not read oLog or isMT.
    */
   private static final LogHelper oLog;
   
   /**
    * Built with no ruleset context, so its ruleset list and list hash come from the requestor's
    * authorization and getClassInfo never records rule references for it. The static noteChange
    * methods evict cached classes from this instance only.
    */
   public static final DictionaryImpl gDefaultInstance = new DictionaryImpl();
   /**
    * Read once at class load from DataProviderBridge; it decides whether map keys carry a ":" and
    * tenant hash suffix, and a later change in the environment is not picked up.
    */
   private static final boolean isMT;
   private static final String QUALIFIER_PREFIX = ":";
   private static final String EMPTY_STRING = "";
   /**
    * Values are class info objects, never the undefined-class marker. Keys are the upper-cased
    * class name, or in a multi-tenant environment "NAME:tenantHash", so the same class may sit
    * here once per tenant and once for the shared tenant.
    */
   private Map mClassList;
   /**
    * Serialises the build-and-store step in getClassInfo with reset and resetClass. It is
    * reentrant, so a nested getClassInfo call made by the same thread while the lock is held does
    * not block itself.
    */
   private final ReentrantLock mClassListLock;
   /**
    * Null for the default instance, and also when the public constructor is given null; the public
    * constructor casts its argument, so a context that is not an IRulesetContext fails there with
    * a ClassCastException.
    */
   public final IRulesetContext mRulesetContext;

   /**
    * Called only to build gDefaultInstance.
    */
   private DictionaryImpl() {
      mClassList = new ConcurrentHashMap();
      mClassListLock = new ReentrantLock();
      this.mRulesetContext = null;
   }

   /**
    * Each instance gets its own empty map and lock, so class info built through one ruleset
    * context is not seen by another context or by the default instance.
    */
   public DictionaryImpl(RulesetContext aContext) {
      mClassList = new ConcurrentHashMap();
      mClassListLock = new ReentrantLock();
      this.mRulesetContext = (IRulesetContext)aContext;
   }

   /**
    * Always the same shared instance, which has no ruleset context.
    */
   public static final EngineDictionary.I getDictionary() {
      return gDefaultInstance;
   }

   /**
    * Creates a new instance on every call, with an empty class cache, rather than reusing one per
    * context.
    */
   public static final EngineDictionary.I getDictionary(RulesetContext aContext) {
      return new DictionaryImpl(aContext);
   }

   public RulesetContext getRulesetContext() {
      return this.mRulesetContext;
   }

   /**
    * Without a context, the list comes from the current thread's authorization; the result is null
    * when there is no thread or the thread has no authorization.
    */
   public RulesetList getRulesetList() {
      return this.mRulesetContext != null ? this.mRulesetContext.getRulesetList() : getRequestorRulesetList();
   }

   /**
    * Follows the same choice as getRulesetList, using the encoded ruleset list of the requestor
    * when there is no context.
    */
   String getRuleSetListHash() {
      return this.mRulesetContext != null ? this.mRulesetContext.getRuleSetListHash() : getRequestorRuleSetListHash();
   }

   /**
    * Empty subscripts are not allowed when the reference is parsed.
    */
   public final String getClassName(String aRootClass, String aReference) {
      return this.getClassName(aRootClass, aReference, false);
   }

   /**
    * A single-name reference is resolved directly; anything else is parsed through the reference
    * pool before walking.
    */
   public final String getClassName(String aRootClass, String aReference, boolean aAllowEmptySubscripts) {
      String simplePropName = PropertyReferenceImpl.getNameIfAtomic(aReference);
      String className = "";
      ClassInfo classInfo = this.getClassInfo(aRootClass);
      if (simplePropName != null) {
         // A single name resolves against the root class info alone, through its embedded page
         // class or gateway class.
         className = this.getClassName(aRootClass, classInfo, simplePropName);
      } else {
         PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference, aAllowEmptySubscripts);
         // Passing false for aScalarIncluded means every node of the reference, the last one
         // included, must lead to a page class for the result to be non-empty.
         className = this.getClassName(aRootClass, aReference, ref, false);
      }

      return className;
   }

   /**
    * Walks the reference node by node and returns the page class of the last node; any step that
    * has no class, or whose class has no class info, gives "". When aScalarIncluded is true the
    * last node is a scalar and is skipped. Nodes with an empty name are skipped.
    */
   public final String getClassName(String aRootClass, String aReference, PropertyReference.I ref, boolean aScalarIncluded) {
      String className = "";
      String curRootClass = aRootClass;
      // When the root class has no class info the loop never runs and "" is returned; "" also
      // results when the reference has no named nodes, or only one node with aScalarIncluded true.
      ClassInfo classInfo = this.getClassInfo(aRootClass);
      if (classInfo != null) {
         PropertyInfoImpl propInfo = null;
         int end = ref.size();
         if (aScalarIncluded) {
            --end;
         }

         // Example: root "Work-A" and reference ".Cust.Addr", where Cust is embedded as
         // "Data-Cust" and Addr in Data-Cust as "Data-Addr": the first pass gives "Data-Cust" and
         // its class info, the second gives "Data-Addr", which is returned. If Cust had neither
         // class, the first pass would return "".
         for(int i = 0; i < end; ++i) {
            String refPart = ref.getNodeName(i);
            if (refPart != null && refPart.length() != 0) {
               className = this.getClassName(curRootClass, classInfo, refPart);
               if (className.equals("")) {
                  return "";
               }

               classInfo = this.getClassInfo(className);
               if (classInfo == null) {
                  return "";
               }

               // The next node is looked up in the class just found, so the walk moves one page
               // level deeper on each named node.
               curRootClass = className;
            }
         }
      }

      return className;
   }

   /**
    * Uses the property's specific embedded page class and falls back to its gateway class; returns
    * "" when the property is unknown or neither is set.
    */
   private String getClassName(String aRootClass, ClassInfo classInfo, String refPart) {
      String className = "";
      // The property is looked up by name in the given class info only; a name unknown there gives
      // "" without trying the gateway class.
      PropertyInfoImpl propInfo = (PropertyInfoImpl)classInfo.getImmutablePropertyInfo(refPart);
      if (propInfo != null) {
         className = propInfo.getSpecificEmbeddedPageClass();
         if (className == null || className.length() == 0) {
            // The gateway class is asked for by the root class name and the same property name, so
            // a linked property without an embedded class still leads to a page class.
            className = this.getGatewayClass(aRootClass, refPart);
            if (className == null || className.length() == 0) {
               className = "";
            }
         }
      }

      return className;
   }

   public final String getLocalizedText(String aStringValue, String aPropertyName, String aClassName, ClipboardPage aParentPage, RuleDependencyInformation aDepInfo, boolean aPreserveReference) {
      return this.getLocalizedText(aStringValue, aPropertyName, aClassName, aParentPage, aDepInfo, aPreserveReference, false);
   }

   /**
    * Table edit info holds the entry code at index 0 and two further values at indexes 1 and 2
    * that are passed on to the localisation lookup.
    */
   public final String getLocalizedText(String aStringValue, String aPropertyName, String aClassName, ClipboardPage aParentPage, RuleDependencyInformation aDepInfo, boolean aPreserveReference, boolean aReturnEmptyForLocalisedString) {
      // Null here means either no conclusion exists for the property or it has no table edit info
      // for this class; both return the value unchanged.
      String[] tableEditInfo = this.getTableEditInfo(aClassName, aPropertyName);
      if (tableEditInfo == null) {
         return aStringValue;
      } else {
         // The property info is fetched from the cache by the entry code alone; the class and
         // property name are handed to it as arguments instead.
         PropertyInfoImpl propInfo = DictionaryCacheImpl.getPropertyInfo(tableEditInfo[0]);
         return propInfo.getLocalizedText(aStringValue, aClassName, aPropertyName, aParentPage, tableEditInfo[1], tableEditInfo[2], aDepInfo, aPreserveReference, aReturnEmptyForLocalisedString);
      }
   }

   /**
    * The result is cloned so callers cannot change the array held by the conclusion. Null means
    * the property is not defined in any class.
    */
   public final String[] getTableEditInfo(String aClassName, String aPropertyName) {
      // Conclusions are keyed by property name only, across all classes; the answer for one class
      // comes from resolving the conclusion for the current tenant and aClassName.
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return null;
      } else {
         // A null from the conclusion is passed on as null rather than as an empty array.
         String[] result = conclusion.getTableEditInfo(getCurrentTenantID(), aClassName, this);
         return result == null ? null : (String[])result.clone();
      }
   }

   public final String[] getLocalList(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getLocalList(getCurrentTenantID(), aClassName, this);
   }

   public final String[][] getPromptList(String aClassName, String aPropertyName) {
      // Null means the property has no conclusion, or the conclusion gives no prompt list for this
      // class.
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return (String[][])null;
      } else {
         String[][] result = conclusion.getPromptList(getCurrentTenantID(), aClassName, this);
         return result == null ? (String[][])null : (String[][])result.clone();
      }
   }

   public final ImmutablePropertyInfo getPropertyInfo(String aRootClass, String aReference) {
      String simplePropName = PropertyReferenceImpl.getNameIfAtomic(aReference);
      // A single name is looked up directly in the root class info; a dotted reference is parsed
      // with empty subscripts allowed, unlike the default of getClassName.
      if (simplePropName != null) {
         ClassInfo classInfo = this.getClassInfo(aRootClass);
         return (ImmutablePropertyInfo)((PropertyInfoImpl)classInfo.getImmutablePropertyInfo(simplePropName));
      } else {
         PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference, true);
         return this.getPropertyInfo(aRootClass, ref);
      }
   }

   /**
    * Returns the info of the last named node. Walking stops quietly when a node's class has no
    * class info, so the result may then be the info of an earlier node rather than the last.
    */
   public final ImmutablePropertyInfo getPropertyInfo(String aRootClass, PropertyReference.I ref) {
      // Example: root "Work-A" and ".Cust.Name" with Cust embedded as "Data-Cust": the first pass
      // finds Cust and moves to Data-Cust, the second finds Name there and returns its info. A
      // name missing at any step returns null at once.
      ClassInfo classInfo = this.getClassInfo(aRootClass);
      PropertyInfoImpl result = null;
      String className = aRootClass;

      for(int i = 0; i < ref.size() && classInfo != null; ++i) {
         if (!StringUtils.isBlank(ref.getNodeName(i))) {
            result = (PropertyInfoImpl)classInfo.getImmutablePropertyInfo(ref.getNodeName(i));
            if (result == null) {
               return null;
            }

            // Only the specific embedded page class leads to the next class; unlike getClassName
            // there is no fallback to the gateway class. An empty or null class maps to the
            // classless class in getClassInfo.
            className = result.getSpecificEmbeddedPageClass();
            classInfo = this.getClassInfo(className);
         }
      }

      return result;
   }

   /**
    * Follows the reference page by page and returns the class info of the page that holds the last
    * property, or null when any step is not allowed. Classless classes end the walk as valid
    * because nothing below them can be checked.
    */
   public final ClassInfo getLeafClassInfo(String aClassName, String aReference, boolean aIgnoreCase, boolean aReferenceMayContainWildCards) {
      // Returns the class info itself when the class is classless, and null when it is undefined,
      // before any property of the reference is looked at.
      EngineClassInfo ci = (EngineClassInfo)this.getClassInfo(aClassName);
      if (ci == null) {
         return null;
      } else if (ci.isClassless()) {
         return ci;
      } else if (ci.isUndefined()) {
         return null;
      } else {
         // When nothing precedes the last property the reference points into this class, so its
         // class info is the leaf; otherwise the first property is checked and the rest handled by
         // the recursive call below.
         String refToLastPage = PropertyReferenceUtilities.removeLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter());
         if (refToLastPage != null && refToLastPage.length() != 0) {
            String propName = PropertyReferenceImpl.getFirstProperty(aReference);
            // aIgnoreCase is passed through, so validateReference can match property names without
            // regard to case while validateReferenceWithCaseSensitivity cannot.
            PropertyInfoBase propInfo = (PropertyInfoBase)ci.getImmutablePropertyInfo(propName, false, aIgnoreCase);
            if (propInfo == null) {
               return null;
            } else {
               String subscript = PropertyReferenceImpl.getFirstSubscript(aReference);
               // Only a list or group property may carry a subscript, and it must carry one.
               if (!propInfo.isModeGroup() && !propInfo.isModeList()) {
                  if (subscript != null) {
                     return null;
                  }
               } else {
                  if (subscript == null) {
                     return null;
                  }

                  // An empty subscript is a wildcard and is accepted only when wildcards are
                  // allowed.
                  if (subscript.length() == 0) {
                     if (!aReferenceMayContainWildCards) {
                        return null;
                     }
                  } else if (propInfo.isModeGroup() && (PropertyReferenceUtilities.isSymbolic(subscript) && !subscript.equals("<current>") || PropertyReferenceUtilities.isIndex(subscript))) {
                     return null;
                  }
               }

               // An empty or null embedded class maps to the classless class in getClassInfo, so
               // the recursive call then returns that classless info and the rest of the reference
               // is accepted unchecked.
               String nextClass = propInfo.getSpecificEmbeddedPageClass();
               String restOfRef = PropertyReferenceImpl.removeFirstProperty(aReference);
               // Each call removes one property from the front of the reference, so the recursion
               // ends once only the last property is left.
               return this.getLeafClassInfo(nextClass, restOfRef, aIgnoreCase, aReferenceMayContainWildCards);
            }
         } else {
            return ci;
         }
      }
   }

   public final ClassInfo getClassInfo(String aClassName) {
      ClassInfo ci = null;
      // A null or empty class name maps to the classless class without touching the map; with no
      // ruleset context such a call returns at once without locking.
      if (aClassName != null && aClassName.length() != 0) {
         // The map is read without the lock; ConcurrentHashMap allows that while another thread
         // writes.
         ci = this.getClassInfoFromMap(aClassName);
      } else {
         // The classless class is a shared marker, so the cache holds no entry for null or empty
         // names.
         ci = (ClassInfoImpl)ClassInfoImpl.gClasslessClass;
      }

      // Entered when the map has no entry, or on every call when this instance has a ruleset
      // context, because each lookup must then be recorded as a rule reference even for a class
      // already held in the map.
      if (ci == null || this.mRulesetContext != null && aClassName != null) {
         // With a ruleset context this lock is taken even on a cache hit, so every such lookup is
         // serialised by it.
         this.mClassListLock.lock();

         try {
            if (ci == null) {
               // Runs under the lock so two threads that both missed the map do not each build and
               // store their own class info for the same name.
               ci = (ClassInfoImpl)ClassInfoImpl.get(this, aClassName);
               // The undefined-class marker is never stored, so a class that does not exist yet is
               // looked up again on the next call instead of staying undefined.
               if (ci != ClassInfoImpl.gUndefinedClass) {
                  String upperCaseClassName = StringUtils.toUpperCase((java.util.Locale)null, aClassName);
                  // In a multi-tenant environment the key is the upper-cased name, a colon and the
                  // tenant hash taken from the class info itself, so a class resolved for the
                  // shared tenant is stored under the shared key.
                  if (isMT) {
                     // The tenant id used here is the class info's own, while getClassInfoFromMap
                     // reads with the current tenant first and the shared tenant second, which is
                     // how a class built for the shared tenant is found by every tenant.
                     this.mClassList.put(this.getTenantQualifiedClassName(upperCaseClassName, ((ClassInfoImpl) ci).getTenantId()), ci);
                  } else {
                     this.mClassList.put(upperCaseClassName, ci);
                  }
               }
            }

            // record the class as a rule reference of the ruleset context
            if (this.mRulesetContext != null && aClassName != null) {
               // The string map is borrowed from the thread-local factory and handed back after
               // the reference has been added.
               StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
               StringMap classKeys = smFactory.acquire();
               classKeys.putString("pxObjClass", "Rule-Obj-Class");
               classKeys.putString("pyClassName", aClassName);
               // Runs after the put above, so for a class just stored the map lookup in
               // getMethodStatus finds the entry and the status comes from the class conclusion;
               // the undefined-class marker is not stored, so it records "".
               classKeys.putString("pyMethodStatus", this.getMethodStatus(aClassName));
               this.mRulesetContext.addRuleReference(classKeys);
               smFactory.release(classKeys);
            }
         } finally {
            this.mClassListLock.unlock();
         }
      }

      return ci;
   }

   /**
    * Destroys every cached class info before clearing the map; this runs under the same lock as
    * inserts so no entry is added between the two steps.
    */
   public final void reset() {
      // Each cached class info has its destructor called before the map is emptied, so nothing
      // held by an evicted entry is left to a later cleanup.
      this.mClassListLock.lock();

      try {
         Iterator iterator = this.mClassList.values().iterator();

         while(iterator.hasNext()) {
            EngineClassInfo classInfo = (EngineClassInfo)iterator.next();
            classInfo.destructor();
         }

         this.mClassList.clear();
      } finally {
         this.mClassListLock.unlock();
      }

   }

   /**
    * Returns true only when an entry was found and destroyed. The lookup goes through the same
    * tenant fallback as reads, so the removal below must try the current tenant key first and the
    * shared key second to drop the same entry that was found.
    */
   final boolean resetClass(String aClassName) {
      this.mClassListLock.lock();

      try {
         // The found entry is read through the same tenant fallback as getClassInfo, so the entry
         // that is destroyed is the one a reader in the current tenant would see.
         EngineClassInfo classInfo = (EngineClassInfo)this.getClassInfoFromMap(aClassName);
         if (classInfo != null) {
            classInfo.destructor();
            String upperCaseClassName = StringUtils.toUpperCase((java.util.Locale)null, aClassName);
            String key = upperCaseClassName;
            if (isMT) {
               // Example: class "Work-A" for a tenant whose hash is "t1" tries the key "WORK-A:t1"
               // first, and only when that removes nothing tries the shared tenant's key.
               key = this.getTenantQualifiedClassName(upperCaseClassName, getCurrentTenantID().getTenantHash());
               EngineClassInfo engineClassInfo = (EngineClassInfo)this.mClassList.remove(key);
               // Nothing was stored under the current tenant's key, so the entry found must have
               // been the shared one.
               if (engineClassInfo == null) {
                  key = this.getTenantQualifiedClassName(upperCaseClassName, TenantIdentifier.oDefaultShared.getTenantHash());
                  this.mClassList.remove(key);
               }
            } else {
               // Without multi-tenancy the upper-cased name alone is the key, matching how
               // getClassInfo stores it.
               this.mClassList.remove(key);
            }

            // The destructor has already run by now, so a caller seeing true knows the old class
            // info is no longer in use by this dictionary.
            return true;
         }

         return false;
      } finally {
         this.mClassListLock.unlock();
      }
   }

   /**
    * A virtual property answers pyExpectedSize itself. For a list or group element the parent
    * property's name is used, because the definition belongs to the list or group rather than the
    * element.
    */
   public final String fromDefinition(ClipboardProperty aProperty, String aReference) {
      String className = null;
      ClipboardPage parentPage = aProperty.getParentPage();
      // A property with no parent page, or a parent page with an empty class, gives "" below
      // without any lookup.
      if (parentPage != null) {
         className = parentPage.getClassName();
      }

      if (className != null && className.length() != 0) {
         String propName;
         ClipboardProperty parentProp;
         if (((ClipboardPropertyAPI)aProperty).isVirtualProperty()) {
            propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
            if (propName != null && propName.equals("pyExpectedSize")) {
               // The expected size is read from the virtual property itself, not from any
               // definition.
               return ((ClipboardPropertyAPI)aProperty).getExpectedSize();
            }
         }

         parentProp = aProperty.getParentProperty();
         if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
            propName = parentProp.getName();
         } else {
            propName = aProperty.getName();
         }

         // Delegates to the overload that matches the reference against the known definition
         // names, using the parent page's class and the list-or-group-aware property name.
         return this.fromDefinition(className, propName, aReference);
      } else {
         return "";
      }
   }

   private static RulesetList getRequestorRulesetList() {
      // No thread, or a thread with no authorization, gives null.
      PRThread thread = getThread();
      if (thread != null) {
         IAuthorization authorization = (IAuthorization)thread.getAuthorization();
         if (authorization != null) {
            return authorization.getRuleSets();
         }
      }

      return null;
   }

   private static String getRequestorRuleSetListHash() {
      // Same fallback as getRequestorRulesetList, but returns the encoded form of the list.
      PRThread thread = getThread();
      if (thread != null) {
         IAuthorization authorization = (IAuthorization)thread.getAuthorization();
         if (authorization != null) {
            return authorization.getEncodedRuleSetList();
         }
      }

      return null;
   }

   /**
    * A leading dot is dropped before the known names are matched. Names with no dedicated getter
    * are read from the property definition page using the original reference, and a missing value
    * gives "".
    */
   public final String fromDefinition(String aClassName, String aPropertyName, String aReference) {
      // Example: ".pyLabel" becomes "pyLabel" and is answered by getLabel; an unknown name such as
      // ".pyCustom" is read from the definition page as ".pyCustom".
      String name = aReference;
      if (aReference.startsWith(".")) {
         name = aReference.substring(1);
      }

      if (name.equals("pyExpectedSize")) {
         return this.getExpectedSize(aClassName, aPropertyName);
      } else if (name.equals("pyPropertyName")) {
         return this.getDefinedPropertyName(aClassName, aPropertyName);
      } else if (name.equals("pyStringType")) {
         ImmutablePropertyInfo propInfo = this.getPropertyInfo(aClassName, aPropertyName);
         // The type is a single character, turned into its name by PropertyInfoBase.
         return propInfo == null ? "" : getTypeName(propInfo.getType());
      } else if (name.equals("pyLabel")) {
         return this.getLabel(aClassName, aPropertyName);
      } else if (name.equals("pyClassName")) {
         return this.getPropertyClass(aClassName, aPropertyName);
      } else if (name.equals("pyTableOption")) {
         return this.getTableOption(aClassName, aPropertyName);
      } else if (name.equals("pyOnInput")) {
         return this.getOnInput(aClassName, aPropertyName);
      } else if (name.equals("pyComparator")) {
         return this.getComparator(aClassName, aPropertyName);
      } else if (name.equals("pyEditValidate")) {
         return this.getEditValidate(aClassName, aPropertyName);
      } else if (name.equals("pyFieldName")) {
         return this.getFieldName(aClassName, aPropertyName);
      } else if (name.equals("pyFieldClass")) {
         String[] tableEditInfo = this.getTableEditInfo(aClassName, aPropertyName);
         // pyFieldClass, pyTableSelector and pyTableClass read indexes 3, 4 and 6 of the same
         // array whose index 0 holds the entry code.
         return tableEditInfo == null ? "" : tableEditInfo[3];
      } else if (name.equals("pyTableSelector")) {
         String[] tableEditInfo = this.getTableEditInfo(aClassName, aPropertyName);
         return tableEditInfo == null ? "" : tableEditInfo[4];
      } else if (name.equals("pyTableClass")) {
         String[] tableEditInfo = this.getTableEditInfo(aClassName, aPropertyName);
         return tableEditInfo == null ? "" : tableEditInfo[6];
      } else if (name.equals("pzInsKey")) {
         return this.getInstanceKey(aClassName, aPropertyName);
      } else if (name.equals("pyOnObjChange")) {
         return this.getOnObjChange(aClassName, aPropertyName);
      } else if (name.equals("pyRuleSet")) {
         return this.getRuleSet(aClassName, aPropertyName);
      } else if (name.equals("pyStreamName")) {
         return this.getStreamName(aClassName, aPropertyName);
      } else if (name.equals("pxUpdateDateTime")) {
         return this.getUpdateDateTime(aClassName, aPropertyName);
      } else if (name.equals("pyUseForLocalization")) {
         // Boolean answers are returned as the strings "true" or "false".
         return Boolean.toString(this.getUseForLocalization(aClassName, aPropertyName));
      } else if (name.equals("pyIsLightweight")) {
         return Boolean.toString(this.isLightweight(aClassName, aPropertyName));
      } else if (name.equals("pyIsReference")) {
         return Boolean.toString(this.isReference(aClassName, aPropertyName));
      } else if (name.equals("pySerializeJavaObject")) {
         return Boolean.toString(this.serializeJavaObject(aClassName, aPropertyName));
      } else if (name.equals("pyMaxLength")) {
         return this.getMaxLength(aClassName, aPropertyName);
      } else if (name.equals("pyXSDName")) {
         return this.getXSDName(aClassName, aPropertyName);
      } else if (name.equals("pyIsXSDAttribute")) {
         return Boolean.toString(this.isXSDAttribute(aClassName, aPropertyName));
      } else if (name.equals("pyIsTransient")) {
         return this.isTransient(aClassName, aPropertyName);
      } else if (name.equals("pySkipLocalization")) {
         return this.shouldSkipLocalization(aClassName, aPropertyName);
      } else {
         String result = null;
         ClipboardPage propDef = this.getPropertyDefinition(aClassName, aPropertyName);
         if (propDef != null) {
            // The definition page is resolved by the property's first name, so the value must live
            // on the definition page of the property itself.
            result = propDef.getStringIfPresent(aReference);
         }

         return result == null ? "" : result;
      }
   }

   public final String fromDefinition(ClipboardPage aClassInstance, String aReference) {
      // A page with no pxObjClass gives "" as the class, which maps to the classless class and so
      // to "".
      String className = aClassInstance.containsKey("pxObjClass") ? aClassInstance.getString("pxObjClass") : "";
      return this.fromDefinition(className, aReference);
   }

   /**
    * The ruleset context is shared, so adding a reference is done under its monitor; a null method
    * status is stored as "".
    */
   void recordReference(String aClassName, String aPropName, String aMethodStatus) {
      if (this.mRulesetContext != null) {
         // The keys name the property rule by class and property, in the same shape getClassInfo
         // uses for class rules.
         StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
         StringMap propertyKeys = smFactory.acquire();
         propertyKeys.putString("pxObjClass", "Rule-Obj-Property");
         propertyKeys.putString("pyClassName", aClassName);
         propertyKeys.putString("pyPropertyName", aPropName);
         propertyKeys.putString("pyMethodStatus", aMethodStatus != null ? aMethodStatus : "");
         // Only the add is synchronised on the context; the string map is borrowed from a
         // thread-local factory, so building it needs no shared lock.
         synchronized(this.mRulesetContext) {
            this.mRulesetContext.addRuleReference(propertyKeys);
         }

         smFactory.release(propertyKeys);
      }

   }

   /**
    * Classless and undefined classes both give "".
    */
   public final String fromDefinition(String aClassName, String aReference) {
      ClassInfo ci = this.getClassInfo(aClassName);
      if (ci.isClassless() && !ci.isUndefined()) {
         return "";
      } else if (ci.isUndefined()) {
         return "";
      } else {
         // Only a class that is neither classless nor undefined is asked to read the reference
         // from its own definition.
         return ci.fromDefinition(aReference);
      }
   }

   public final boolean hasQualifier(ClipboardProperty aProperty, String aQualifierName) {
      String className = null;
      ClipboardPage parentPage = aProperty.getParentPage();
      if (parentPage != null) {
         className = parentPage.getClassName();
      }

      if (className != null && className.length() != 0) {
         // The dictionary name is the parent property's name for list and group elements, so an
         // element shares its parent's qualifiers.
         String propName = getDictionaryName(aProperty);
         return this.hasQualifier(className, propName, aQualifierName);
      } else {
         return false;
      }
   }

   /**
    * True only for a qualifier with a non-empty value; a run-time only qualifier, stored as empty,
    * gives false rather than throwing.
    */
   public final boolean hasQualifier(String aClassName, String aPropertyName, String aQualifierName) {
      // Passing false means a run-time only qualifier does not throw here but comes back as "".
      String result = this.getQualifier(aClassName, aPropertyName, aQualifierName, false);
      return result != null && result.length() > 0;
   }

   /**
    * True only when the qualifier exists with an empty value, which marks it as run-time only.
    */
   public final boolean hasRuntimeQualifier(ClipboardProperty aProperty, String aQualifierName) {
      String className = null;
      ClipboardPage parentPage = aProperty.getParentPage();
      if (parentPage != null) {
         className = parentPage.getClassName();
      }

      if (className != null && className.length() != 0) {
         String propName = getDictionaryName(aProperty);
         String result = this.getQualifier(className, propName, aQualifierName, false);
         // Distinguishes an undefined property, where the lookup gives null, from a defined
         // qualifier with an empty value.
         return result != null && result.length() == 0;
      } else {
         return false;
      }
   }

   public final String getQualifier(ClipboardProperty aProperty, String aQualifierName) {
      // A property with no parent page gives "" as the class name here, which is passed on as is.
      String className = getParentClassName(aProperty);
      String propName = getDictionaryName(aProperty);
      // Unlike hasQualifier, this throws PRRuntimeException when the qualifier is run-time only,
      // and gives "" when the property is not defined.
      return this.getQualifier(className, propName, aQualifierName);
   }

   public static String getParentClassName(ClipboardProperty aProperty) {
      String className = "";
      ClipboardPage parentPage = aProperty.getParentPage();
      if (parentPage != null) {
         // The cast assumes the parent page implements ClipboardPageAPI.
         className = ((ClipboardPageAPI)parentPage).getClassName();
      }

      return className;
   }

   /**
    * List and group elements take the name of their parent property, since only the parent is
    * defined in the dictionary.
    */
   public static String getDictionaryName(ClipboardProperty aProperty) {
      String propName = null;
      if (aProperty.isListElement() || aProperty.isGroupElement()) {
         ClipboardProperty parentProp = aProperty.getParentProperty();
         if (parentProp != null) {
            // An element whose parent property is missing falls back to its own name below.
            propName = parentProp.getName();
         }
      }

      if (propName == null) {
         propName = aProperty.getName();
      }

      return propName;
   }

   public final ClipboardProperty getPropertyViaQualifier(ClipboardProperty aProperty, String aQualifierName) {
      // The qualifier's value is taken as a property reference on the same parent page as
      // aProperty; an empty value returns null without touching the page.
      String reference = this.getQualifier(aProperty, aQualifierName);
      if (reference != null && reference.length() != 0) {
         ClipboardProperty value = aProperty.getParentPage().getIfPresent(reference);
         return value;
      } else {
         return null;
      }
   }

   public final boolean setPropertyViaQualifier(ClipboardProperty aProperty, String aQualifierName, String aValue) {
      String reference = this.getQualifier(aProperty, aQualifierName);
      if (reference != null && reference.length() != 0) {
         // Returns false when no property is obtained for the reference or when that property's
         // setValue returns false.
         ClipboardProperty value = aProperty.getParentPage().getProperty(reference);
         return value == null ? false : value.setValue(aValue);
      } else {
         return false;
      }
   }

   public final boolean setPropertyViaQualifier(ClipboardProperty aProperty, String aQualifierName, ClipboardProperty aValue) {
      String reference = this.getQualifier(aProperty, aQualifierName);
      if (reference != null && reference.length() != 0) {
         ClipboardProperty value = aProperty.getParentPage().getProperty(reference);
         // Same as the string overload, except the new value is copied from another clipboard
         // property.
         return value == null ? false : value.setValue(aValue);
      } else {
         return false;
      }
   }

   public final boolean validateReference(String aClassName, String aReference) {
      // Property names are matched ignoring case.
      return this.validateReference(aClassName, aReference, true);
   }

   public final boolean validateReferenceWithCaseSensitivity(String aClassName, String aReference) {
      return this.validateReference(aClassName, aReference, false);
   }

   /**
    * aIgnoreCase true makes name matching case-insensitive. A class that is classless at the leaf
    * accepts any last property.
    */
   final boolean validateReference(String aClassName, String aReference, boolean aIgnoreCase) {
      // Wildcards are not allowed, so an empty subscript on a list or group makes the reference
      // invalid.
      EngineClassInfo ci = (EngineClassInfo)this.getLeafClassInfo(aClassName, aReference, aIgnoreCase, false);
      if (ci == null) {
         return false;
      } else if (ci.isClassless()) {
         return true;
      } else if (ci.isUndefined()) {
         return false;
      } else {
         try {
            // Only the last property of the reference is checked in the leaf class; a malformed
            // reference is rethrown as InvalidReferenceException keeping the reference, the reason
            // and the cause.
            ImmutablePropertyInfo pi = ci.getImmutablePropertyInfo(PropertyReferenceUtilities.getLastProperty(aReference, false, false, StorageStreamCommonImpl.getEnvAdapter()), false, aIgnoreCase);
            return pi != null;
         } catch (BadReferenceException ex) {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
         }
      }
   }

   public boolean validateReferenceWithWildcards(String aClassName, String aReference) {
      // Names are matched ignoring case and empty subscripts are accepted as wildcards on lists
      // and groups.
      ClassInfo ci = this.getLeafClassInfo(aClassName, aReference, true, true);
      if (ci == null) {
         return false;
      } else if (ci.isClassless()) {
         return true;
      } else if (ci.isUndefined()) {
         return false;
      } else {
         try {
            // The two-argument lookup is used here, unlike the three-argument lookup in
            // validateReference.
            ImmutablePropertyInfo pi = ((EngineClassInfo)ci).getImmutablePropertyInfo(PropertyReferenceUtilities.getLastProperty(aReference, false, false, StorageStreamCommonImpl.getEnvAdapter()), true);
            return pi != null;
         } catch (BadReferenceException ex) {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
         }
      }
   }

   public final boolean validate(ClipboardPage aPage, boolean aForceExpand) {
      ClassInfo ci = null;
      // A page without pxObjClass gets no class info and passes.
      ClipboardProperty classProp = aPage.getIfPresent("pxObjClass");
      if (classProp != null) {
         ci = this.getClassInfo(classProp.getStringValue());
      }

      // A classless class has no definitions to check against, so its pages pass; only an
      // undefined class fails before the class info is asked to validate.
      if (ci != null && !ci.isClassless()) {
         if (ci.isUndefined()) {
            if (oLog.isDebugEnabled()) {
               oLog.debug("Validation failed. " + aPage.getClassName() + " is undefined on " + aPage.getReference());
            }

            return false;
         } else {
            return ci.validate(aPage, aForceExpand);
         }
      } else {
         return true;
      }
   }

   public final boolean validate(ClipboardProperty aProp) {
      return this.validate(aProp, true);
   }

   public final boolean validate(ClipboardProperty aProp, boolean aUseDictionary) {
      return this.validate(aProp, aUseDictionary, false);
   }

   /**
    * Passing a null value makes the check use the property's own value.
    */
   public final boolean validate(ClipboardProperty aProp, boolean aUseDictionary, boolean aAvoidAutoChain) {
      return this.validate(aProp, (String)null, aUseDictionary, aAvoidAutoChain);
   }

   /**
    * Properties that do not support dictionary checks always pass. The property's valid flag is
    * set on every path that reaches the class info, so callers can read the outcome from the
    * property as well as from the return value.
    */
   public final boolean validate(ClipboardProperty aProp, String aValue, boolean aUseDictionary, boolean aAvoidAutoChain) {
      // The no-dictionary path below checks the value with no property info, using aValue when
      // given.
      if (!((ClipboardPropertyAPI)aProp).supportsDictionartValidations()) {
         return true;
      } else if (!aUseDictionary) {
         return PropertyInfoPublic.validateData((PropertyInfoImpl)null, aProp, (String)null, (String)null, aValue, (java.util.List)null, false, aAvoidAutoChain);
      } else {
         ClassInfo ci = null;
         // The class is read from the parent page's pxObjClass string; a page without it passes as
         // valid below.
         String className = aProp.getParentPage().getStringIfPresent("pxObjClass");
         if (className != null) {
            ci = this.getClassInfo(className);
         }

         if (ci != null && !ci.isClassless()) {
            if (ci.isUndefined()) {
               ((ClipboardPropertyAPI)aProp).setAsInvalid();
               return false;
            } else {
               ImmutablePropertyInfo pi = null;
               ClipboardProperty parent = aProp.getParentProperty();
               boolean isListOrGroupElement = false;
               if (parent != null && (parent.isList() || parent.isGroup())) {
                  isListOrGroupElement = true;
                  // A list or group element is checked against its parent's definition, and the
                  // flag tells the property info that an element, not the whole list or group, is
                  // being validated.
                  pi = ci.getImmutablePropertyInfo(parent.getName());
               } else {
                  pi = ci.getImmutablePropertyInfo(aProp.getName());
               }

               if (pi == null) {
                  // A property with no definition fails only when its mode is the unknown mode
                  // '?'; otherwise it is treated as valid.
                  if (((ClipboardPropertyAPI)aProp).checkMode() == '?') {
                     ((ClipboardPropertyAPI)aProp).setAsInvalid();
                     return false;
                  } else {
                     ((ClipboardPropertyAPI)aProp).setAsValid();
                     return true;
                  }
               } else if (((PropertyInfoImpl)pi).validate(aProp, true, isListOrGroupElement)) {
                  ((ClipboardPropertyAPI)aProp).setAsValid();
                  return true;
               } else {
                  ((ClipboardPropertyAPI)aProp).setAsInvalid();
                  return false;
               }
            }
         } else {
            ((ClipboardPropertyAPI)aProp).setAsValid();
            return true;
         }
      }
   }

   /**
    * Same as validate, except that an undefined property of unknown mode '?' passes without its
    * valid flag being changed.
    */
   public final boolean validateIfDefined(ClipboardProperty aProp, boolean aUseDictionary) {
      // Unlike validate, there is no supportsDictionartValidations check first, and the
      // no-dictionary path always checks the property's own value.
      if (!aUseDictionary) {
         return PropertyInfoPublic.validateData((PropertyInfoImpl)null, aProp, (String)null, (String)null, (String)null, (java.util.List)null, false, false);
      } else {
         ClassInfo ci = null;
         String className = aProp.getParentPage().getStringIfPresent("pxObjClass");
         if (className != null) {
            ci = this.getClassInfo(className);
         }

         if (ci != null && !ci.isClassless()) {
            if (ci.isUndefined()) {
               ((ClipboardPropertyAPI)aProp).setAsInvalid();
               return false;
            } else {
               ImmutablePropertyInfo pi = null;
               ClipboardProperty parent = aProp.getParentProperty();
               boolean isListOrGroupElement = false;
               if (parent != null && (parent.isList() || parent.isGroup())) {
                  isListOrGroupElement = true;
                  pi = ci.getImmutablePropertyInfo(parent.getName());
               } else {
                  pi = ci.getImmutablePropertyInfo(aProp.getName());
               }

               if (pi == null) {
                  if (((ClipboardPropertyAPI)aProp).checkMode() == '?') {
                     // The valid flag is left as it was, so an earlier validation result on the
                     // property stays in place.
                     return true;
                  } else {
                     ((ClipboardPropertyAPI)aProp).setAsValid();
                     return true;
                  }
               } else if (((PropertyInfoImpl)pi).validate(aProp, true, isListOrGroupElement)) {
                  ((ClipboardPropertyAPI)aProp).setAsValid();
                  return true;
               } else {
                  ((ClipboardPropertyAPI)aProp).setAsInvalid();
                  return false;
               }
            }
         } else {
            ((ClipboardPropertyAPI)aProp).setAsValid();
            return true;
         }
      }
   }

   /**
    * Returns null when the class is classless, undefined, or has no definition for the last
    * property of the name, so null means no check was made.
    */
   public String validate(String aClassName, String aPropertyName, String aValue) {
      // Only the last property of the reference is looked up, and in aClassName itself; the
      // classes of earlier properties are not walked.
      ClassInfo ci = this.getClassInfo(aClassName);
      if (ci != null && !ci.isClassless()) {
         if (ci.isUndefined()) {
            return null;
         } else {
            try {
               aPropertyName = PropertyReferenceUtilities.getLastProperty(aPropertyName, StorageStreamCommonImpl.getEnvAdapter());
            } catch (BadReferenceException ex) {
               throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
            }

            ImmutablePropertyInfo pi = ci.getImmutablePropertyInfo(aPropertyName);
            // The property info returns a string result for the value; a property not defined in
            // the class gives null, as for classless and undefined classes.
            return pi == null ? null : ((PropertyInfoImpl)pi).validate(aClassName, aPropertyName, aValue);
         }
      } else {
         return null;
      }
   }

   /**
    * In a multi-tenant environment one class cached for several tenants counts once per tenant.
    */
   int getClassCount() {
      return this.mClassList.size();
   }

   public String getTypeName(char aType) {
      return PropertyInfoBase.getTypeName(aType);
   }

   public String getModeName(char aMode) {
      return PropertyInfoBase.getModeName(aMode);
   }

   public ClipboardPage getPropertyDefinition(String aClassName, String aPropName) {
      // Only the first property of a dotted reference is kept, so the definition found is that of
      // the reference's first property.
      aPropName = PropertyReferenceImpl.getFirstProperty(aPropName);
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropName);
      if (conclusion == null) {
         return null;
      } else {
         // The instance key comes from resolving the conclusion for the current tenant and class;
         // the page is then read from the cache by that key, and no key gives null.
         String key = conclusion.getInstanceKey(getCurrentTenantID(), aClassName, this);
         return key == null ? null : DictionaryCacheImpl.getPropertyDefinitionByKey(key);
      }
   }

   public static ClipboardPage getPropertyDefinition(RulesetList aRulesetList, String aClassName, String aPropName) {
      aPropName = PropertyReferenceImpl.getFirstProperty(aPropName);
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropName);
      if (conclusion == null) {
         return null;
      } else {
         // The given ruleset list is used instead of a dictionary instance, so this static form
         // works without a DictionaryImpl.
         String key = conclusion.getInstanceKey(getCurrentTenantID(), aClassName, aRulesetList);
         return key == null ? null : DictionaryCacheImpl.getPropertyDefinitionByKey(key);
      }
   }

   public static ClipboardPage getPropertyDefinition(String aInsKey) {
      return DictionaryCacheImpl.getPropertyDefinitionByKey(aInsKey);
   }

   public static ClipboardPage getPropertyDefinition(RulesetList aRulesetList, ClipboardProperty aProperty) {
      String className = getParentClassName(aProperty);
      String propName = getDictionaryName(aProperty);
      return getPropertyDefinition(aRulesetList, className, propName);
   }

   public ClipboardPage getPropertyDefinition(ClipboardProperty aProperty) {
      String className = getParentClassName(aProperty);
      String propName = getDictionaryName(aProperty);
      // Resolves with this instance's ruleset list, so the result follows the context when there
      // is one and the requestor otherwise.
      return getPropertyDefinition(this.getRulesetList(), className, propName);
   }

   public String getParentClassNameForProperty(ClipboardProperty aProperty) {
      return getParentClassName(aProperty);
   }

   /**
    * Only changes to class rules clear anything, and only from the default shared instance;
    * instances made for a ruleset context keep their own maps and are not cleared here.
    */
   public static void noteChange(ClipboardPage aInstance) {
      String instanceClass = aInstance.getClassName();
      // Changes to any other kind of rule are ignored here; property changes do not evict class
      // info.
      if (instanceClass.equals("Rule-Obj-Class")) {
         String className = aInstance.getString("pyClassName");
         if (oLog.isDebugEnabled()) {
            oLog.debug("noting change to Rule-Obj-Class: " + className);
         }

         boolean foundClass = gDefaultInstance.resetClass(className);
         if (foundClass && oLog.isDebugEnabled()) {
            oLog.debug("cleared Rule-Obj-Class named " + className);
         }
      }

   }

   public static void noteChange(String aObjectClass, String aClassName) {
      if (aObjectClass.equals("Rule-Obj-Class")) {
         // Same as the page overload, with the class name given directly and no logging.
         gDefaultInstance.resetClass(aClassName);
      }

   }

   public String getEditValidate(String aClassName, String aPropertyName) {
      // Like the string getters that follow, a property with no conclusion, or a null answer from
      // the conclusion, gives "" rather than null.
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getEditValidate(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getDefinedPropertyName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getPropertyName(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getInstanceKey(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getInstanceKey(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getStreamName(ClipboardProperty aProperty) {
      // A virtual property carries its own stream name and needs no dictionary lookup.
      if (((ClipboardPropertyAPI)aProperty).isVirtualProperty()) {
         return ((ClipboardPropertyAPI)aProperty).getVirtualStreamName();
      } else {
         String className = getParentClassName(aProperty);
         String propName = getDictionaryName(aProperty);
         return this.getStreamName(className, propName);
      }
   }

   public HashMap getHTMLPropertyParams(ClipboardProperty aProperty) {
      String className = getParentClassName(aProperty);
      String propName = getDictionaryName(aProperty);
      return this.getHTMLPropertyParams(className, propName);
   }

   /**
    * Null when the property has no conclusion; otherwise the conclusion's map for this class.
    */
   public HashMap getHTMLPropertyParams(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getHTMLPropertyParams(getCurrentTenantID(), aClassName, this);
   }

   public String getStreamName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getStreamName(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getLabel(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getLabel(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getTableOption(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getTableOption(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getGatewayClass(String aClassName, String aPropertyName) {
      String result = null;
      if (aClassName != null && aPropertyName != null) {
         // Only the part after the last dot is used, so "Cust.Acct" is looked up as "Acct"; a null
         // class or property name gives "".
         int lastDot = aPropertyName.lastIndexOf(".");
         if (lastDot >= 0) {
            aPropertyName = aPropertyName.substring(lastDot + 1);
         }

         PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
         if (conclusion == null) {
            return "";
         }

         result = conclusion.getGatewayClass(getCurrentTenantID(), aClassName, this);
      }

      return result == null ? "" : result;
   }

   public Map getGatewayPropertyMap(String aClassName, String aPropertyName) {
      Map result = null;
      // Same trimming as getGatewayClass, but a missing input gives null rather than an empty
      // result.
      if (aClassName != null && aPropertyName != null) {
         int lastDot = aPropertyName.lastIndexOf(".");
         if (lastDot >= 0) {
            aPropertyName = aPropertyName.substring(lastDot + 1);
         }

         PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
         if (conclusion == null) {
            return null;
         }

         result = conclusion.getGatewayPropertyMap(getCurrentTenantID(), aClassName, this);
      }

      return result;
   }

   public boolean getUseForLocalization(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      // A property with no conclusion is never used for localisation.
      return conclusion == null ? false : conclusion.getUseForLocalization(getCurrentTenantID(), aClassName, this);
   }

   public String getFieldName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getFieldName(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getRuleSet(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getRuleSet(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getRuleSetVersion(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getRuleSetVersion(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getPropertyClass(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getClass(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   /**
    * Gives the same result as getLabel with the same arguments.
    */
   public String getPropertyLabel(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getLabel(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getOnInput(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getOnInput(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getComparator(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getComparator(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getExpectedSize(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getExpectedSize(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getMaxLength(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getMaxLength(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getEmbeddedPageClass(String aClassName, String aPropertyName) {
      // Goes through getImmutablePropertyInfo, so an empty class name gives "" without a cache
      // lookup.
      ImmutablePropertyInfo ipi = this.getImmutablePropertyInfo(aClassName, aPropertyName);
      return ipi == null ? "" : ipi.getEmbeddedPageClass();
   }

   public String getXSDName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getXSDName(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public boolean isXSDAttribute(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isXSDAttribute(getCurrentTenantID(), aClassName, this);
   }

   public String getOnObjChange(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getOnObjChange(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getUpdateDateTime(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         String result = conclusion.getUpdateDateTime(getCurrentTenantID(), aClassName, this);
         return result == null ? "" : result;
      }
   }

   public String getFamilyName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "";
      } else {
         // The family name is read from the conclusion without tenant or class, so it is the same
         // for every class that defines the property.
         String result = conclusion.getFamilyName();
         return result == null ? "" : result;
      }
   }

   public String getQualifier(String aClassName, String aPropertyName, String aQualifierName) {
      // Throws PRRuntimeException for a run-time only qualifier; an undefined property gives "".
      String result = this.getQualifier(aClassName, aPropertyName, aQualifierName, true);
      return result == null ? "" : result;
   }

   /**
    * With aExceptionIfRuntime false, null means the property is not defined and "" means the
    * qualifier is run-time only.
    */
   private String getQualifier(String aClassName, String aPropertyName, String aQualifierName, boolean aExceptionIfRuntime) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return null;
      } else {
         String result = conclusion.getQualifier(getCurrentTenantID(), aClassName, this, aQualifierName);
         // an empty qualifier value marks a run-time only qualifier
         if (aExceptionIfRuntime && result != null && result.length() == 0) {
            throw new PRRuntimeException("Could not get qualifier " + aQualifierName + ": property " + aPropertyName + " in class " + aClassName + " has this Qualifier defined as run-time only.  Use ClipboardProperty.getQualifier() instead.");
         } else {
            return result;
         }
      }
   }

   public boolean isLightweight(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isLightweight(getCurrentTenantID(), aClassName, this);
   }

   public boolean serializeJavaObject(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      // With no definition anywhere, Java objects are serialised by default.
      return conclusion == null ? true : conclusion.serializeJavaObject(getCurrentTenantID(), aClassName, this);
   }

   public boolean serializeJavaObject(ClipboardProperty aProperty) {
      String className = null;
      ClipboardPage parentPage = aProperty.getParentPage();
      if (parentPage != null) {
         className = parentPage.getClassName();
      }

      // A property with no parent class is also serialised.
      if (className != null && className.length() != 0) {
         String propName;
         ClipboardProperty parentProp = aProperty.getParentProperty();
         if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
            propName = parentProp.getName();
         } else {
            propName = aProperty.getName();
         }

         return this.serializeJavaObject(className, propName);
      } else {
         return true;
      }
   }

   public boolean isReference(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isReference(getCurrentTenantID(), aClassName, this);
   }

   public boolean isAssociation(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return false;
      } else {
         // The cheap check across all classes is made first so the per-class lookup is skipped for
         // properties that are never associations.
         return !conclusion.isAnyPropertyAssoc() ? false : conclusion.isAssociation(getCurrentTenantID(), aClassName, this);
      }
   }

   public boolean isRetrieveEachPageSeperately(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isRetrieveEachPageSeperately(getCurrentTenantID(), aClassName, this);
   }

   public boolean assocUseKeyAtRuntime(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.assocUseKeyAtRuntime(getCurrentTenantID(), aClassName, this);
   }

   public String assocDeclareTemplateName(ClipboardProperty aProperty) {
      String className = null;
      ClipboardPage parentPage = aProperty.getParentPage();
      if (parentPage != null) {
         className = parentPage.getClassName();
      }

      if (className != null && className.length() != 0) {
         String propName;
         ClipboardProperty parentProp = aProperty.getParentProperty();
         if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
            propName = parentProp.getName();
         } else {
            propName = aProperty.getName();
         }

         return this.assocDeclareTemplateName(className, propName);
      } else {
         // Gives "" when there is no parent class, while the string overload gives null for an
         // unknown property.
         return "";
      }
   }

   public String assocDeclareTemplateName(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.assocDeclareTemplateName(getCurrentTenantID(), aClassName, this);
   }

   public String getDataObjectUsedIfAny(String aClassName, String aPropertyName) {
      // The data object, data transform and reference key getters give null, not "", when the
      // property has no conclusion.
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getDataObjectUsedIfAny(getCurrentTenantID(), aClassName, this);
   }

   public Map getDataObjectParamsIfAny(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getDataObjectParamsIfAny(getCurrentTenantID(), aClassName, this);
   }

   public Map getDataObjectKeysIfAny(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getDataObjectKeysIfAny(getCurrentTenantID(), aClassName, this);
   }

   public String getDataTransformUsedIfAny(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getDataTransformUsedIfAny(getCurrentTenantID(), aClassName, this);
   }

   public Map getDataTransformParamsIfAny(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getTransformParamsIfAny(getCurrentTenantID(), aClassName, this);
   }

   public boolean assocUseReferenceKey(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.assocUseReferenceKey(getCurrentTenantID(), aClassName, this);
   }

   public String getAssocReferenceKey(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? null : conclusion.getAssocReferenceKey(getCurrentTenantID(), aClassName, this);
   }

   public String[] getAssocReferenceManyKeyList(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return null;
      } else {
         String[] result = conclusion.getAssocReferenceManyKeyList(getCurrentTenantID(), aClassName, this);
         // The returned array is a copy, so a caller changing it does not change the conclusion's
         // key list.
         return result == null ? null : (String[])result.clone();
      }
   }

   public String[] getAssocReferenceOneKeyList(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return null;
      } else {
         String[] result = conclusion.getAssocReferenceOneKeyList(getCurrentTenantID(), aClassName, this);
         return result == null ? null : (String[])result.clone();
      }
   }

   /**
    * Static and without class or tenant: true when the property is a reference in any class where
    * it is defined.
    */
   public static boolean isAnyPropertyReference(String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isAnyPropertyReference();
   }

   public static boolean isAnyPropertyAssoc(String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      return conclusion == null ? false : conclusion.isAnyPropertyAssoc();
   }

   public ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName) {
      // An empty class name gives null without a cache lookup.
      if (aClassName != null && aClassName.length() != 0) {
         PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
         return conclusion == null ? null : conclusion.getPropertyInfo(getCurrentTenantID(), aClassName, this);
      } else {
         return null;
      }
   }

   public PropertyInfoDatumImpl getPropertyInfoDatum(String aClassName, String aPropertyName) {
      if (aClassName != null && aClassName.length() != 0) {
         PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
         return conclusion == null ? null : conclusion.getPropertyInfoDatum(getCurrentTenantID(), aClassName, this);
      } else {
         return null;
      }
   }

   public ImmutablePropertyAliasInfo getImmutablePropertyAliasInfo(String aClassName, String aPropertyName) {
      // Needs a current thread; unlike getCurrentTenantID there is no fallback to the shared
      // tenant here.
      PRThread thread = getThread();
      TenantIdentifier tiRef = ((IPRRequestor)thread.getRequestor()).getTenantIdentifier();
      PropertyAliasInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyAliasInfoConclusion(aPropertyName);
      // The alias conclusion is resolved with this instance's ruleset list rather than with the
      // dictionary itself.
      return conclusion == null ? null : conclusion.getPropertyAliasInfo(tiRef, aClassName, this.getRulesetList());
   }

   public boolean hasClassApplet(String aClassName) {
      String applet = this.getApplet(aClassName);
      return applet != null ? applet.length() > 0 : false;
   }

   public String getApplet(String aClassName) {
      // Class conclusions are keyed by tenant and class name; an unknown class gives "".
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? "" : conclusion.getApplet();
   }

   public String getCategory(String aClassName) {
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? "" : conclusion.getCategory();
   }

   public String getMethodStatus(String aClassName) {
      // Only classes already in the cache get a status; a class not yet built gives "" and this
      // call does not build it.
      ClassInfo ci = this.getClassInfoFromMap(aClassName);
      if (ci != null && ci != ClassInfoImpl.gClasslessClass && ci != ClassInfoImpl.gUndefinedClass) {
         ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
         return conclusion != null ? conclusion.getMethodStatus() : "";
      } else {
         return "";
      }
   }

   public String getLabel(String aClassName) {
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? "" : conclusion.getLabel();
   }

   public boolean usesQualifiedRuleResolution(String aClassName) {
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? false : conclusion.usesQualifiedRuleResolution();
   }

   public String getFormType(String aClassName) {
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? "" : conclusion.getFormType();
   }

   public String getAppletHarness(String aClassName) {
      ClassInfoConclusion.I conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), aClassName);
      return conclusion == null ? "" : conclusion.getAppletHarness();
   }

   /**
    * Returns null, not a partial set, when any class on the ancestor chain or any listed property
    * has no conclusion. A name is kept only when it is visible from the class that lists it.
    */
   public Set getJavaPropertyNames(String aClassName) {
      Set results = new HashSet();

      String nextClass;
      ClassInfoConclusion.I conclusion;
      // walk up the ancestor chain collecting visible Java properties
      for(nextClass = aClassName; nextClass != null; nextClass = conclusion.getAncestorClassName()) {
         // The loop ends when a class reports no ancestor; any class on the way without a
         // conclusion makes the whole result null.
         conclusion = DictionaryCacheImpl.getClassInfoConclusion(getCurrentTenantID(), nextClass);
         if (conclusion == null) {
            return null;
         }

         String[] names = conclusion.getJavaProperties();
         if (names != null) {
            for(int i = 0; i < names.length; ++i) {
               PropertyInfoConclusionImpl propConclusion = DictionaryCacheImpl.getPropertyInfoConclusion(names[i]);
               if (propConclusion == null) {
                  return null;
               }

               // Visibility is checked against the class that lists the name and this instance's
               // ruleset list.
               if (propConclusion.isVisible(getCurrentTenantID(), nextClass, this.getRulesetList())) {
                  results.add(names[i]);
               }
            }
         }
      }

      return results;
   }

   /**
    * True when a class other than the given one, for which the given class is the ancestor, also
    * defines the property.
    */
   public boolean hasOverridingDefinition(ClassInfo aClassInfo, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      String sCheckClassName = aClassInfo.getClassName();
      // Example: for Work-A and a property defined on Work-A and Work-A-B, where Work-A is an
      // ancestor of Work-A-B, the loop returns true on Work-A-B.
      String[] sDefinedOn = conclusion.getClassesDefinedOn();

      for(int i = 0; i < sDefinedOn.length; ++i) {
         if (!sDefinedOn[i].equals(sCheckClassName) && aClassInfo.isAncestorOf(sDefinedOn[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when the rule has a closest earlier version or another version in its own class or a
    * descendant class.
    */
   public boolean hasMultipleVersions(ClipboardPage aPropertyDefinition) {
      // Either check alone is enough; the database lookup for a base version runs first.
      if (!this.hasABaseVersion(aPropertyDefinition) && !this.hasAnotherVersionInSameOrADescendentClass(aPropertyDefinition)) {
         return false;
      } else {
         return true;
      }
   }

   private boolean hasAnotherVersionInSameOrADescendentClass(ClipboardPage aPropertyDefinition) {
      String propertyHandle = aPropertyDefinition.getString("pzInsKey");
      String appliesToClass = aPropertyDefinition.getString("pyClassName");
      String propertyName = aPropertyDefinition.getString("pyPropertyName");
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(propertyName);
      // The property's conclusion is looked up by the name stored on the definition page.
      if (!this.hasAnotherVersionInSameClass(propertyHandle, conclusion, appliesToClass) && !this.hasAnotherInstanceInDescentClass(appliesToClass, conclusion)) {
         return false;
      } else {
         return true;
      }
   }

   private boolean hasAnotherInstanceInDescentClass(String appliesToClass, PropertyInfoConclusionImpl conclusion) {
      ClassInfo checkClassInfo = this.getClassInfo(appliesToClass);

      for(String currentDefClass : conclusion.getClassesDefinedOn()) {
         if (!currentDefClass.equals(appliesToClass) && checkClassInfo.isAncestorOf(currentDefClass)) {
            PropertyInfoDatumImpl propertyInfoDatum = conclusion.getPropertyInfoDatum(getCurrentTenantID(), currentDefClass, this);
            // A datum for the descendant that still applies to appliesToClass means the descendant
            // only inherits this rule, so it does not count as another version.
            if (!propertyInfoDatum.getAppliesToClass().equals(appliesToClass)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Another version exists unless the resolved datum is this very rule and it does not come from
    * a personal ruleset.
    */
   private boolean hasAnotherVersionInSameClass(String propertyHandle, PropertyInfoConclusionImpl conclusion, String currentDefClass) {
      PropertyInfoDatumImpl propertyInfoDatum = conclusion.getPropertyInfoDatum(getCurrentTenantID(), currentDefClass, this);
      // A datum from a personal ruleset counts as another version even when it is this very rule.
      if (propertyInfoDatum.getHandle().equals(propertyHandle) && !propertyInfoDatum.getRuleset().isPersonal()) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * A database error is logged and counted as no base version.
    */
   private boolean hasABaseVersion(ClipboardPage aPropertyDefinition) {
      try {
         // The database gives the ruleset context for the definition page, which is asked for the
         // closest earlier version.
         return getThread().getDatabase().getRulesetContext(aPropertyDefinition).getClosestVersion(aPropertyDefinition) == null ? false : true;
      } catch (DatabaseException e) {
         oLog.error("Exception when trying to find closest version", e);
         return false;
      }
   }

   private static PRThread getThread() {
      // May be null when no thread is bound; callers here check for that.
      return ThreadContainer.get();
   }

   public String isTransient(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "false";
      } else {
         // The boolean is returned as its string form so fromDefinition can return it directly.
         String result = String.valueOf(conclusion.isTransientProperty(getCurrentTenantID(), aClassName, this));
         return result;
      }
   }

   public String shouldSkipLocalization(String aClassName, String aPropertyName) {
      PropertyInfoConclusionImpl conclusion = DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
      if (conclusion == null) {
         return "false";
      } else {
         String result = String.valueOf(conclusion.shouldSkipLocalization(getCurrentTenantID(), aClassName, this));
         return result;
      }
   }

   /**
    * The "$" added at the end marks the last token, which is not checked; the walk stops there or
    * when a page class cannot be found. For example ".A.B" becomes ".A.B$" and only A is checked.
    */
   public boolean isThereAnyLinkedPropertyInThisPropertyReference(String aClassName, String aPropRef) {
      String pageClass = aClassName;
      if (aPropRef != null && aPropRef.startsWith(".")) {
         // the trailing "$" marks the last token, which is not checked
         String propRef = aPropRef + "$";
         StringTokenizer references = new StringTokenizer(propRef, ".");

         while(references.hasMoreTokens()) {
            String prop = references.nextToken();
            if (prop.contains("$")) {
               break;
            }

            // A gateway class on any checked token ends the walk with true.
            String lpClass = this.getGatewayClass(pageClass, prop);
            if (lpClass != null && !"".equals(lpClass)) {
               return true;
            }

            // Empty subscripts are allowed here, so a token such as "Items()" still resolves to
            // the page class of Items.
            String pagePropClass = this.getClassName(pageClass, prop, true);
            if (pagePropClass == null || "".equals(pagePropClass)) {
               break;
            }

            pageClass = pagePropClass;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * With no thread for this call, the default shared tenant is used.
    */
   private static TenantIdentifier getCurrentTenantID() {
      PRThread prtRef = getThread();
      if (prtRef == null) {
         return TenantIdentifier.oDefaultShared;
      } else {
         IPRRequestor prrRef = (IPRRequestor)prtRef.getRequestor();
         TenantIdentifier tiRef = prrRef.getTenantIdentifier();
         return tiRef;
      }
   }

   /**
    * Keys are upper-cased, so lookups ignore case. In a multi-tenant environment the current
    * tenant's key is tried first and the default shared tenant's key second, so a tenant-specific
    * class hides a shared one of the same name.
    */
   private ClassInfo getClassInfoFromMap(String aClassName) {
      String upperCaseClassName = StringUtils.toUpperCase((java.util.Locale)null, aClassName);
      ClassInfo ci;
      if (isMT) {
         ci = (ClassInfo)this.mClassList.get(this.getTenantQualifiedClassName(upperCaseClassName, getCurrentTenantID().getTenantHash()));
         if (ci == null) {
            ci = (ClassInfo)this.mClassList.get(this.getTenantQualifiedClassName(upperCaseClassName, TenantIdentifier.oDefaultShared.getTenantHash()));
         }
      } else {
         ci = (ClassInfo)this.mClassList.get(upperCaseClassName);
      }

      return ci;
   }

   /**
    * For example, "MYCO-WORK" with tenant hash "abc" gives the key "MYCO-WORK:abc".
    */
   private String getTenantQualifiedClassName(String aClassName, String aTenantId) {
      return StringUtils.concat(0, aClassName, ":", aTenantId);
   }

   public boolean isPropertyDefinitionPresent(String aClassName, String aPropertyName) {
      return null != this.getPropertyDefinition(aClassName, aPropertyName);
   }

   public boolean isThereAnyAutopopulateInThisPropertyReference(String aClassName, String aPropRef, boolean onlyReferenceType) {
      String pageClass = aClassName;
      if (aPropRef != null && aPropRef.startsWith(".")) {
         // No "$" is added here, so unlike the linked-property check the last token is checked
         // too.
         StringTokenizer references = new StringTokenizer(aPropRef, ".");

         while(references.hasMoreTokens()) {
            String prop = references.nextToken();
            // With onlyReferenceType true, an association counts only when it is also a reference
            // property.
            if (this.isAssociation(pageClass, prop) && (!onlyReferenceType || this.isReference(pageClass, prop))) {
               return true;
            }

            // A blank page class ends the walk with false, since later tokens cannot be looked up.
            String pagePropClass = this.getClassName(pageClass, prop, true);
            if (StringUtils.isBlank(pagePropClass)) {
               break;
            }

            pageClass = pagePropClass;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * For mode 'S' or 'L' with a class given, the class is appended to "S*N" or "L*N"; for mode 's'
    * the first character of the extra info replaces '?' in the default code.
    */
   public PropertyInfoAPI.I getDefaultInfoForMode(char aMode, String aModeSpecificInfo) {
      // For other modes, or when the extra info is blank, the default entry code is used
      // unchanged.
      String defaultEntryCode = PropertyInfoImpl.getDefaultEntryCode(aMode);
      if (aMode == 'S' && !StringUtils.isBlank(aModeSpecificInfo)) {
         defaultEntryCode = this.getEntryCodeWithClass("S*N", aModeSpecificInfo);
      } else if (aMode == 's' && !StringUtils.isBlank(aModeSpecificInfo)) {
         // replace(char, char) swaps every '?' in the default code, not just the first; only the
         // first character of the extra info is used.
         defaultEntryCode = defaultEntryCode.replace('?', aModeSpecificInfo.charAt(0));
      } else if (aMode == 'L' && !StringUtils.isBlank(aModeSpecificInfo)) {
         defaultEntryCode = this.getEntryCodeWithClass("L*N", aModeSpecificInfo);
      }

      // A new property info is built on each call, while getInfoUsingEntryCode takes one from the
      // cache.
      return new PropertyInfoImpl(defaultEntryCode);
   }

   public PropertyInfoAPI.I getInfoUsingEntryCode(String aEntryCode) {
      return DictionaryCache.getPropertyInfo(aEntryCode);
   }

   /**
    * The builder is always handed back to the factory, even when appending fails. For example
    * "S*N" and "Data-X" give "S*NData-X".
    */
   private String getEntryCodeWithClass(String aEntryCode, String aModeSpecificInfo) {
      StringBuilder builder = null;

      String defaultEntryCode;
      try {
         // The three extra characters leave room for the "S*N" or "L*N" prefix.
         builder = StringBuilderFactory.acquire(aModeSpecificInfo.length() + 3);
         builder.append(aEntryCode);
         builder.append(aModeSpecificInfo);
      } finally {
         // The builder is returned to the factory in exchange for its string in the finally block.
         defaultEntryCode = StringBuilderFactory.exchangeForString(builder);
      }

      return defaultEntryCode;
   }

   static {
      oLog = new LogHelper(DictionaryImpl.class);
      // The environment is asked once; the answer decides the key format of every class map for
      // the life of the class.
      isMT = DataProviderBridge.get().isMultiTenantEnvironment();
   }

   /**
    * Holds no state and forwards each call to the static members of DictionaryImpl, except
    * getNewInstance, which builds a new dictionary for the given context on every call.
    */
   public static class StaticHelper implements EngineDictionary.StaticI {
      public StaticHelper() {
      }

      public ClipboardPage getPropertyDefinition(RulesetList aRulesetList, String aClassName, String aPropName) {
         return DictionaryImpl.getPropertyDefinition(aRulesetList, aClassName, aPropName);
      }

      public ClipboardPage getPropertyDefinition(String aInsKey) {
         return DictionaryImpl.getPropertyDefinition(aInsKey);
      }

      public ClipboardPage getPropertyDefinition(RulesetList aRulesetList, ClipboardProperty aProperty) {
         return DictionaryImpl.getPropertyDefinition(aRulesetList, aProperty);
      }

      public void noteChange(ClipboardPage aInstance) {
         DictionaryImpl.noteChange(aInstance);
      }

      public void noteChange(String aObjectClass, String aClassName) {
         DictionaryImpl.noteChange(aObjectClass, aClassName);
      }

      public boolean isAnyPropertyReference(String aPropertyName) {
         return DictionaryImpl.isAnyPropertyReference(aPropertyName);
      }

      public boolean isAnyPropertyAssoc(String aPropertyName) {
         return DictionaryImpl.isAnyPropertyAssoc(aPropertyName);
      }

      public String getParentClassName(ClipboardProperty aProperty) {
         return DictionaryImpl.getParentClassName(aProperty);
      }

      public String getDictionaryName(ClipboardProperty aProperty) {
         return DictionaryImpl.getDictionaryName(aProperty);
      }

      public String[] getDefinedOnClasses(String propName) {
         // Reads the conclusion directly, so the property must be known to the dictionary cache.
         return DictionaryCacheImpl.getPropertyInfoConclusion(propName).getClassesDefinedOn();
      }

      public void setEntryCodeWithoutSideEffects(ClipboardPage aPropDef) {
         // Forwards to ClassInfoImpl with the definition page unchanged.
         ClassInfoImpl.setEntryCodeWithoutSideEffects(aPropDef);
      }

      public EngineDictionary.I getNewInstance(RulesetContext aContext) {
         return new DictionaryImpl(aContext);
      }
   }
}

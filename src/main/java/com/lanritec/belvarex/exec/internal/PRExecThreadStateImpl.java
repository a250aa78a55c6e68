/*
 * Holds one thread's declarative-processing state: two bit-packed flag bytes, per-thread records
 * of which page names are declarative and which freshness keys and alert rules were already
 * handled, and a stack of declarative context pages. In the first byte, bit 1 is a master switch.
 * Every getter and setter for the other bits in that byte checks it through
 * isMasterDeclarativeDisabled, together with the node's readiness. The second byte holds
 * independent booleans. passivate and activate carry both bytes through a map, clearForReuse and
 * clearForDisposal empty the state, and handle_runActivitiesAltStart and
 * handle_runActivitiesAltEnd bracket a run by seeding and then clearing the context.
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeContextImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.RuntimeCacheImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageConstantsImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDefinitionCacheImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PRExecThreadStateImpl extends PRThreadStateImpl implements PRExecThreadState {
   private static final String VERSION = ModuleVersion.register("$Id: PRExecThreadStateImpl.java 181204 2016-03-11 09:40:06Z jdoe $");

   /**
    * Synchronized map created in the constructor; clearForReuse empties it, while clearForDisposal
    * empties and nulls it.
    */
   protected Map<String, Map> mDataContentKeys = null;


   protected RuntimeCacheImpl mDeclarativeRuntimeCache;



   /**
    * Keys whose freshness has been evaluated in this thread; it is read and written only while
    * DeclarativePageConstantsAPI.gEnabled is true.
    */
   protected Set mAlreadyEvaluatedFreshness;


   /**
    * Rule names that already raised an alert; the first query or record creates it, so it stays
    * null until alerts are used.
    */
   protected Set mRulesAlreadyRaisedVLAlerts;


   /**
    * Filled by isDeclarativePageName and setIsDeclarativePageName; an absent name means not yet
    * classified, and the read-only, load-only and async queries use only the negative marker to
    * skip lookups.
    */
   protected Map mDeclarativePageNameCache;

   /**
    * Bit positions of mFacetStateDeclarativeProcessing; the methods below use the literal masks 1,
    * 2, 4, 8, 16, 32 and 64, which equal these constants in order. A set bit means the feature is
    * on, so the Disable getters return true for a clear bit.
    */
   private static final byte MASTER_DISABLE_DECL = 1 << 0;
   private static final byte AUTO_CHAIN_INDEX = 1 << 1;
   private static final byte INF_ENG_INDEX = 1 << 2;
   private static final byte JAVA_PAGE_OBJECT_INDEX = 1 << 3;
   private static final byte DATA_PAGE_LOAD_INDEX = 1 << 4;
   private static final byte AUTO_POPULATE_INDEX = 1 << 5;
   private static final byte DATA_PAGE_RELOAD_INDEX = 1 << 6;

   protected DeclarativeContextImpl mDeclarativeContext;
   protected String mOriginRequestor;

   protected String mOriginThread;

   /**
    * Stays -1 until setSerivceGraphColor assigns a value.
    */
   protected int mServiceGraphColor = -1;

   /**
    * Field initializers have already set both flag bytes to -1 (all bits) when this body runs.
    * Applying the defaults then leaves the second byte at 0xCE (-50): change tracking, inference
    * engine load and read declare rules stay set, while user-disabled auto chaining, relative path
    * enforcement and JavaScript shrinking are cleared.
    */
   public PRExecThreadStateImpl( IPRThread aThread ) {
      super(aThread);
      this.mAlreadyEvaluatedFreshness = new HashSet();
      this.mRulesAlreadyRaisedVLAlerts = null;
      this.mDeclarativePageNameCache = new HashStringMap();
      this.mDeclarativeContext = null;
      this.setDefaultFalseForVariousSettings();
      this.mDeclarativeContext = new DeclarativeContextImpl(this.mThread);
      this.mDataContentKeys = Collections.synchronizedMap(new HashMap());
      // Node readiness is cached here; isMasterDeclarativeDisabled queries the node again only
      // while this is false, so once true it stays true.
      this.nodeReadyForDeclarativeProcessing = ((IPRNode)aThread.getRequestor().getNode()).isNodeReadyForDeclarativeProcessing();
   }

   /**
    * Clears the shrink JavaScript, relative path and user-disabled auto chaining bits of the
    * second byte; the false second argument keeps the shrink setting from being passed to the
    * thread's authorization.
    */
   private void setDefaultFalseForVariousSettings() {
      this.setShrinkJavaScriptEnabled(false, false);
      this.setEnforceRelativePathInStaticTag(false);
      this.setUserDisabledAutoChaining(false);
   }

   /**
    * Restores both flag bytes from a map built by passivate. A missing key makes the unboxing
    * throw NullPointerException, and a non-Byte value makes the cast throw ClassCastException;
    * caches, sets and the context are left as they are.
    */
   public void activate( Map aContext ) {
      this.mFacetStateDeclarativeProcessing = ((Byte)aContext.get("mClipboardFacetStateFirstGroup")).byteValue();
      this.mFacetStateOtherBooleans = ((Byte)aContext.get("mClipboardFacetStateSecondGroup")).byteValue();
   }

   /**
    * Empties and nulls the sets and the name cache, destroys the context and resets the flags.
    * Methods that use the freshness set, the name cache or the context without a null check, such
    * as clearDeclarativePageData or handle_runActivitiesAltEnd, must not be called afterwards.
    */
   public void clearForDisposal() {
      if(this.mAlreadyEvaluatedFreshness != null) {
         this.clearAlreadyEvaluatedFreshnessSet();
         this.mAlreadyEvaluatedFreshness = null;
      }

      if(this.mRulesAlreadyRaisedVLAlerts != null) {
         this.mRulesAlreadyRaisedVLAlerts.clear();
         this.mRulesAlreadyRaisedVLAlerts = null;
      }

      if(this.mDeclarativePageNameCache != null) {
         this.mDeclarativePageNameCache.clear();
         this.mDeclarativePageNameCache = null;
      }

      if(this.mDeclarativeContext != null) {
         this.mDeclarativeContext.destroy();
         this.mDeclarativeContext = null;
      }

      this.setDefaultFalseForVariousSettings();
      if(this.mDataContentKeys != null) {
         this.mDataContentKeys.clear();
      }

      this.mDataContentKeys = null;
      this.mFacetStateDeclarativeProcessing = -1;
      this.mFacetStateOtherBooleans = -1;
   }

   /**
    * Keeps the collections for the next use and empties them. Both flag bytes are set back to all
    * bits set, then the defaults are applied as for a new state.
    */
   public void clearForReuse() {
      if(this.mAlreadyEvaluatedFreshness != null) {
         this.clearAlreadyEvaluatedFreshnessSet();
      }

      if(this.mRulesAlreadyRaisedVLAlerts != null) {
         this.mRulesAlreadyRaisedVLAlerts.clear();
      }

      if(this.mDeclarativePageNameCache != null) {
         this.mDeclarativePageNameCache.clear();
      }

      if(this.mDeclarativeContext != null) {
         this.mDeclarativeContext.destroy();
         this.mDeclarativeContext = null;
      }

      if(this.mDataContentKeys != null) {
         this.mDataContentKeys.clear();
      }
      // Both bytes go back to all bits set before the defaults run, so the second byte ends at
      // 0xCE, as in a newly constructed state.
      this.mFacetStateDeclarativeProcessing = -1;
      this.mFacetStateOtherBooleans = -1;
      this.setDefaultFalseForVariousSettings();
   }

   /**
    * Captures only the two flag bytes, under the same keys that activate reads; the sets, the name
    * cache and the context are not put in the map.
    */
   public Map passivate() {
      HashMap theContext = new HashMap();
      theContext.put("mClipboardFacetStateFirstGroup", new Byte(this.mFacetStateDeclarativeProcessing));
      theContext.put("mClipboardFacetStateSecondGroup", new Byte(this.mFacetStateOtherBooleans));
      return theContext;
   }

   /**
    * Does nothing while declarative pages are globally disabled; otherwise it forgets both the
    * freshness keys and the cached name classifications, so the next queries consult the
    * definition cache again.
    */
   public void clearDeclarativePageData() {
      if(!DeclarativePageConstantsAPI.gEnabled) {
         return;
      }
      if(DeclarativePageConstantsImpl.oLog.isDebugEnabled()) {
         DeclarativePageConstantsImpl.oLog.debug("clearAlreadyEval");
      }
      this.clearAlreadyEvaluatedFreshnessSet();
      this.mDeclarativePageNameCache.clear();
   }

   /**
    * No null check: this needs the set that clearForDisposal nulls.
    */
   public void clearAlreadyEvaluatedFreshnessSet() {
      this.mAlreadyEvaluatedFreshness.clear();
   }

   public void clearAlertData() {
      if(this.mRulesAlreadyRaisedVLAlerts != null) {
         this.mRulesAlreadyRaisedVLAlerts.clear();
      }

   }

   /**
    * While declarative pages are globally disabled, every key counts as already evaluated, so
    * callers skip freshness work; setEvaluatedFreshness records nothing in that case.
    */
   public boolean haveAlreadyEvaluatedFreshness( String aKey ) {
      if(!DeclarativePageConstantsAPI.gEnabled) {
         return true;
      } else {
         return this.mAlreadyEvaluatedFreshness.contains(aKey);
      }
   }

   /**
    * A query also creates the set on first use, so the first call returns false for any name.
    */
   public boolean haveAlreadyGeneratedAlert( String aRuleName ) {
      if(this.mRulesAlreadyRaisedVLAlerts == null) {
         this.mRulesAlreadyRaisedVLAlerts = new HashSet();
      }

      return this.mRulesAlreadyRaisedVLAlerts.contains(aRuleName);
   }

   /**
    * Recording a name twice is harmless because the set ignores duplicates; afterwards
    * haveAlreadyGeneratedAlert returns true for it until clearAlertData or a clear method empties
    * the set.
    */
   public void generatedAlertForRule( String aKey ) {
      if(this.mRulesAlreadyRaisedVLAlerts == null) {
         this.mRulesAlreadyRaisedVLAlerts = new HashSet();
      }

      this.mRulesAlreadyRaisedVLAlerts.add(aKey);
   }

   public void setEvaluatedFreshness( String aKey ) {
      if(!DeclarativePageConstantsAPI.gEnabled) {
         return;
      }

      if(DeclarativePageConstantsImpl.oLog.isDebugEnabled()) {
         DeclarativePageConstantsImpl.oLog.debug("setAlreadyEval: " + aKey);
      }

      this.mAlreadyEvaluatedFreshness.add(aKey);
   }


   public final DeclarativeContext getDeclarativeContext() {
      return this.mDeclarativeContext;
   }

   public final void configureThread() {
   }

   /**
    * Pushes the thread's pyDeclarativeContext page only when the context stack is empty and that
    * page exists, so a stack that already has entries is left as is. handle_runActivitiesAltEnd
    * clears the whole stack, not just the pushed page.
    */
   public final void handle_runActivitiesAltStart() {
      if(this.mDeclarativeContext.isEmpty() && this.mThread.pageExists("pyDeclarativeContext")) {
         this.mDeclarativeContext.pushContext(this.mThread.getPage("pyDeclarativeContext", true));
      }

   }

   public final void handle_runActivitiesAltEnd() {
      this.mDeclarativeContext.clear();
   }

   /**
    * Passes no definition, so the answer comes from the name cache or from a definition cache
    * lookup.
    */
   public final boolean isDeclarativePageName( String aName ) {
      return this.isDeclarativePageName(aName, (DeclarativePageDefinition)null);
   }

   /**
    * With cached lookup on, the first query for a name decides it and stores a marker, either by a
    * definition cache lookup or, when aDef is given, by taking it as declarative; later queries
    * answer from the marker. For example, a first call for a name the definition cache lacks
    * stores "px" and returns false, and later calls return false until the name cache is cleared.
    */
   public final boolean isDeclarativePageName( String aName, DeclarativePageDefinition aDef ) {
      if(aName == null) {
         return false;
      } else {
         if(DeclarativePageConstantsAPI.gUseCachedLookup) {
            // The name cache holds "" for declarative page names and "px" for names known not to be declarative.
            Object value = this.mDeclarativePageNameCache.get(aName);
            if(value == null) {
               boolean result = false;
               if(aDef == null) {
                  result = DeclarativePageDefinitionCacheImpl.getCache().hasName(this.mThread, this.mThread.getRequestor(), aName);
               } else {
                  result = true;
               }

               if(result) {
                  this.mDeclarativePageNameCache.put(aName, "");
               } else {
                  this.mDeclarativePageNameCache.put(aName, "px");
               }

               return result;
            } else if(value == "px") {
               return false;
            } else {
               return true;
            }
         } else {
            // With cached lookup off, every call goes to the definition cache and nothing is
            // recorded.
            return DeclarativePageDefinitionCacheImpl.getCache().hasName(this.mThread, this.mThread.getRequestor(), aName);
         }
      }
   }

   /**
    * The definition lookup is skipped only for names already marked "px". Unclassified names and
    * names marked declarative are looked up on every call, and the result is not cached.
    */
   public final boolean isReadOnlyDeclarativePageName( String aName ) {
      if(aName == null) {
         return false;
      } else {
         boolean isLoadActivityCall = this.mDeclarativePageNameCache.get(aName) != "px";

         return isLoadActivityCall && DeclarativePageDefinitionCacheImpl.getCache().isReadOnlyDeclarePage(this.mThread, this.mThread.getRequestor(), aName);
      }
   }

   /**
    * Same gating as isReadOnlyDeclarativePageName, but asks the definition cache whether the page
    * is load-only.
    */
   public final boolean isLoadOnlyDeclarePageName( String aName ) {
      if(aName == null) {
         return false;
      } else {
         boolean isLoadActivityCall = this.mDeclarativePageNameCache.get(aName) != "px";

         return isLoadActivityCall && DeclarativePageDefinitionCacheImpl.getCache().isLoadOnlyDeclarePage(this.mThread, this.mThread.getRequestor(), aName);
      }
   }

   /**
    * Same gating as isReadOnlyDeclarativePageName, but asks the definition cache whether the page
    * is asynchronous.
    */
   public final boolean isAsyncDeclarativePageName( String aName ) {
      if(aName == null) {
         return false;
      } else {
         boolean isLoadActivityCall = this.mDeclarativePageNameCache.get(aName) != "px";

         return isLoadActivityCall && DeclarativePageDefinitionCacheImpl.getCache().isAsyncDeclarePage(this.mThread, this.mThread.getRequestor(), aName);
      }
   }

   /**
    * Replaces any existing marker, so later isDeclarativePageName calls with cached lookup on
    * return aIsDeclarative without a lookup.
    */
   public void setIsDeclarativePageName( String aName, boolean aIsDeclarative ) {
      if(aIsDeclarative) {
         this.mDeclarativePageNameCache.put(aName, "");
      } else {
         this.mDeclarativePageNameCache.put(aName, "px");
      }

   }

   /**
    * True when the master switch is off or bit 2 is clear. For example, with the byte at -1 this
    * returns false; after setDisableAutoChaining(true) the byte is 0xFD (-3) and it returns true.
    */
   public final boolean getDisableAutoChaining() {
      return this.isMasterDeclarativeDisabled() || (this.mFacetStateDeclarativeProcessing & 2) == 0;
   }

   /**
    * While master processing is off, disabling is silently ignored and enabling throws. A
    * Throwable is captured only on an enabled-to-disabled change with auto chaining debug logging
    * on, so logAutochainingDisabledStackTrace can show where the change happened; enabling drops
    * it.
    */
   public final void setDisableAutoChaining( boolean aValue ) {
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            if(oLogAutoChaining.isDebugEnabled() && !this.getDisableAutoChaining()) {
               this.autoChainingDisabledStackTrace = new Throwable("Autochaining disabled by");
            }
            // -3 is ~2 (0xFD), which clears only the auto chaining bit.
            this.mFacetStateDeclarativeProcessing &= -3;
         } else {
            this.mFacetStateDeclarativeProcessing |= 2;
            this.autoChainingDisabledStackTrace = null;
         }
      } else if(!aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto chainging when Clipboard Declarative Processing is disabled");
      }

   }

   /**
    * Needs both the master switch and bit 4.
    */
   public final boolean getInferenceEngineEnabled() {
      return !isMasterDeclarativeDisabled() && (this.mFacetStateDeclarativeProcessing & 4) == 4;
   }

   String mStackTrace = null;

   /**
    * Follows the same master rule: enabling while the master is off throws, and disabling is
    * ignored. The trace is captured before the bit is cleared, because getInferenceEngineEnabled
    * must still report true for the change to be recorded.
    */
   public final void setInferenceEngineEnabled( boolean aValue ) {
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            this.mFacetStateDeclarativeProcessing |= 4;
            this.inferenceEngineDisabledStackTrace = null;
         } else {
            if((oLogRules.isDebugEnabled() || oLogTracking.isDebugEnabled())
                  && getInferenceEngineEnabled()) {
               this.inferenceEngineDisabledStackTrace = new Throwable("Inference Engine is disabled by ");
            }
            // -5 is ~4, which clears only the inference engine bit.
            this.mFacetStateDeclarativeProcessing &= -5;
         }
      } else if(aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Inference Engine when Clipboard Declarative Processing is disabled");
      }

   }

   /**
    * Auto populate is bit 32; it reads as disabled whenever the master switch is off.
    */
   public boolean getDisableAutoPopulate() {
      return this.isMasterDeclarativeDisabled() || (this.mFacetStateDeclarativeProcessing & 32) == 0;
   }

   /**
    * Enabling while the master is off throws and disabling is ignored; -33 is ~32.
    */
   public void setDisableAutoPopulate( boolean aValue ) {
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            this.mFacetStateDeclarativeProcessing &= -33;
         } else {
            this.mFacetStateDeclarativeProcessing |= 32;
         }
      } else if(!aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto Populate when Clipboard Declarative Processing is disabled");
      }

   }

   /**
    * Data page loading is bit 16, and it reads as disabled whenever the master switch is off.
    */
   public boolean getDisableDataPageLoading() {
      return this.isMasterDeclarativeDisabled() || (this.mFacetStateDeclarativeProcessing & 16) == 0;
   }

   /**
    * Same master rule as the other setters; -17 is ~16.
    */
   public void setDisableDataPageLoading( boolean aValue ) {
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            this.mFacetStateDeclarativeProcessing &= -17;
         } else {
            this.mFacetStateDeclarativeProcessing |= 16;
         }
      } else if(!aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Data Page Loading when Clipboard Declarative Processing is disabled");
      }
   }

   /**
    * Data page reloading is bit 64, and it reads as disabled whenever the master switch is off.
    */
   public boolean getDisableDataPageReLoading() {
      return this.isMasterDeclarativeDisabled() || (this.mFacetStateDeclarativeProcessing & 64) == 0;
   }

   /**
    * Same master rule as the other setters; -65 is ~64.
    */
   public void setDisableDataPageReLoading( boolean aValue ) {
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            this.mFacetStateDeclarativeProcessing &= -65;
         } else {
            this.mFacetStateDeclarativeProcessing |= 64;
         }
      } else if(!aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Data Page Re Loading when Clipboard Declarative Processing is disabled");
      }

   }

   /**
    * Needs both the master switch and bit 8.
    */
   public boolean getJavaPageObjectGenerationEnabled() {
      return !this.isMasterDeclarativeDisabled() && (this.mFacetStateDeclarativeProcessing & 8) == 8;
   }

   /**
    * Returns the effective value from before the call, which is false whenever the master switch
    * is off. Enabling while the master is off throws; -9 is ~8.
    */
   public boolean setJavaPageObjectGenerationEnabled( boolean aValue ) {
      boolean oldValue = this.getJavaPageObjectGenerationEnabled();
      if(!this.isMasterDeclarativeDisabled()) {
         if(aValue) {
            this.mFacetStateDeclarativeProcessing |= 8;
         } else {
            this.mFacetStateDeclarativeProcessing &= -9;
         }
      } else if(aValue) {
         throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto Populate when Clipboard Declarative Processing is disabled");
      }

      return oldValue;
   }

   /**
    * Clears only bit 1. The other bits keep their values, so every feature getter reports disabled
    * until restoreClipboardDeclarativeProcessing brings back the earlier per-feature settings; the
    * setters cannot change those bits meanwhile.
    */
   public void disableClipboardDeclarativeProcessing() {
      this.mFacetStateDeclarativeProcessing &= -2;
   }

   public void restoreClipboardDeclarativeProcessing() {
      // The explicit cast is needed because the bitwise or yields an int.
      this.mFacetStateDeclarativeProcessing = (byte)(this.mFacetStateDeclarativeProcessing |1);
   }


   private Throwable inferenceEngineDisabledStackTrace;
   private Throwable autoChainingDisabledStackTrace;
   /**
    * Logs the recorded trace wrapped in a new Throwable, preferring the rules logger over the
    * tracking logger. The trace is dropped only once it has been logged, so it is kept while
    * neither logger has debug on.
    */
   public void logInferenceEngineDisabledStackTrace() {
      if(inferenceEngineDisabledStackTrace != null) {
         Throwable throwable = new Throwable("", inferenceEngineDisabledStackTrace);
         if (oLogRules.isDebugEnabled()) {
            oLogRules.debug("Inference engine is disabled", throwable);
            inferenceEngineDisabledStackTrace = null;
         } else if (oLogTracking.isDebugEnabled()) {
            oLogTracking.debug("Inference engine is disabled", throwable);
            inferenceEngineDisabledStackTrace = null;
         }
      }
   }

   /**
    * Every call that finds a recorded trace logs it and drops it; a trace is recorded only when
    * auto chaining debug logging was on at the time of disabling.
    */
   public void logAutochainingDisabledStackTrace() {
      if(autoChainingDisabledStackTrace != null) {
         oLogAutoChaining.debug("Autochaining engine is disabled", new Throwable("", autoChainingDisabledStackTrace));
         autoChainingDisabledStackTrace = null;
      }
   }


   /**
    * Master processing counts as off when the node is not ready or bit 1 is clear. The node is
    * asked again on each call until it reports ready.
    */
   private boolean isMasterDeclarativeDisabled() {

      if(!nodeReadyForDeclarativeProcessing) {
         nodeReadyForDeclarativeProcessing = ((IPRNode)this.mThread.getRequestor().getNode()).isNodeReadyForDeclarativeProcessing();
      }
      return !nodeReadyForDeclarativeProcessing || (this.mFacetStateDeclarativeProcessing & 1) == 0;
   }

   /**
    * Starts at -1, every bit set, so all declarative features start on. It is declared before
    * mFacetStateOtherBooleans, whose initializer copies it, so the copy sees -1 rather than the
    * default 0.
    */
   private byte mFacetStateDeclarativeProcessing = -1;
   /**
    * Bit positions in mFacetStateOtherBooleans; unlike the first byte, these bits do not depend on
    * the master switch.
    */
   private static final byte USER_DISABLED_AUTOCHAINING = 1 << 0;
   private static final byte CHANGE_TRACKING_ENABLED = 1 << 1;
   private static final int INFERENCE_ENGINE_LOAD = 1 << 2;
   private static final int READ_DECLARE_RULES_ENABLED = 1 << 3;
   private static final int ENFORCE_RELATIVEPATH_STATIC_TAG = 1 << 4;
   private static final int SHRINK_JAVASCRIPT_ENABLED = 1 << 5;
   private boolean nodeReadyForDeclarativeProcessing;

   public final void setUserDisabledAutoChaining( boolean aValue ) {
      if(aValue) {
         this.mFacetStateOtherBooleans |= USER_DISABLED_AUTOCHAINING;
      } else {
         this.mFacetStateOtherBooleans &= ~USER_DISABLED_AUTOCHAINING;
      }

   }

   public final boolean getUserDisabledAutoChaining() {
      return (this.mFacetStateOtherBooleans & USER_DISABLED_AUTOCHAINING) == USER_DISABLED_AUTOCHAINING;
   }

   /**
    * Returns the previous value, so a caller can restore it after a temporary change.
    */
   public final boolean setInferenceEngineLoad( boolean aValue ) {
      boolean previous = this.getInferenceEngineLoad();
      if(aValue) {
         this.mFacetStateOtherBooleans |= INFERENCE_ENGINE_LOAD;
      } else {
         this.mFacetStateOtherBooleans &= ~INFERENCE_ENGINE_LOAD;
      }

      return previous;
   }

   public final boolean getInferenceEngineLoad() {
      return (this.mFacetStateOtherBooleans & INFERENCE_ENGINE_LOAD) == INFERENCE_ENGINE_LOAD;
   }

   public final void setChangeTrackingEnabled( boolean aValue ) {
      if(aValue) {
         this.mFacetStateOtherBooleans |= CHANGE_TRACKING_ENABLED;
      } else {
         this.mFacetStateOtherBooleans &= ~CHANGE_TRACKING_ENABLED;
      }

   }
   public final boolean getChangeTrackingEnabled() {
      return (this.mFacetStateOtherBooleans & CHANGE_TRACKING_ENABLED) == CHANGE_TRACKING_ENABLED;
   }

   public final void setReadDeclareRulesEnabled( boolean aValue ) {
      if(aValue) {
         this.mFacetStateOtherBooleans |= READ_DECLARE_RULES_ENABLED;
      } else {
         this.mFacetStateOtherBooleans &= ~READ_DECLARE_RULES_ENABLED;
      }

   }

   public final boolean getReadDeclareRulesEnabled() {
      return (this.mFacetStateOtherBooleans & READ_DECLARE_RULES_ENABLED) == READ_DECLARE_RULES_ENABLED;
   }

   private byte mFacetStateOtherBooleans = this.mFacetStateDeclarativeProcessing;
   public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled) {
      this.setShrinkJavaScriptEnabled(aShrinkJavaScriptEnabled, true);
   }

   /**
    * Sets or clears the bit, and when aSetAuthorization is true and the thread and its
    * authorization exist, passes the same value to the authorization; the one-argument overload
    * always asks for it to be passed on.
    */
   public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled, boolean aSetAuthorization) {
      if(aShrinkJavaScriptEnabled) {
         this.mFacetStateOtherBooleans |= SHRINK_JAVASCRIPT_ENABLED;
      } else {
         this.mFacetStateOtherBooleans &= ~SHRINK_JAVASCRIPT_ENABLED;
      }

      if(aSetAuthorization && this.mThread != null && this.mThread.getAuthorization() != null) {

         ((IAuthorization)this.mThread.getAuthorization()).setShrinkJavaScriptEnabled(aShrinkJavaScriptEnabled);
      }

   }

   public boolean isShrinkJavaScriptEnabled() {
      return (this.mFacetStateOtherBooleans & SHRINK_JAVASCRIPT_ENABLED) == SHRINK_JAVASCRIPT_ENABLED;
   }

   public void setEnforceRelativePathInStaticTag(boolean aEnforceRelativePathInStaticTag) {
      if(aEnforceRelativePathInStaticTag) {
         this.mFacetStateOtherBooleans |= ENFORCE_RELATIVEPATH_STATIC_TAG;
      } else {
         this.mFacetStateOtherBooleans &= ~ENFORCE_RELATIVEPATH_STATIC_TAG;
      }

   }

   public boolean getEnforceRelativePathInStaticTag() {
      return (this.mFacetStateOtherBooleans & ENFORCE_RELATIVEPATH_STATIC_TAG) == ENFORCE_RELATIVEPATH_STATIC_TAG;
   }


   public RuntimeCacheImpl getDeclarativeRuntimeCache() {
      return this.mDeclarativeRuntimeCache;
   }

   /**
    * The handle must be a RuntimeCacheImpl, or the cast throws ClassCastException; a debug line is
    * written only when an existing cache is replaced.
    */
   public void storeDeclarativeRuntimeCache(RuntimeCache aCacheHandle) {
      if(oLog.isDebugEnabled() && this.mDeclarativeRuntimeCache != null) {
         oLog.debug("Switching runtime declarative cache from \"" + this.mDeclarativeRuntimeCache + "\" to \"" + aCacheHandle + "\"");
      }

      this.mDeclarativeRuntimeCache = (RuntimeCacheImpl)aCacheHandle;
   }

   public void setOriginRequestor(String requestorId) {
      mOriginRequestor = requestorId;
   }

   public String getOriginRequestor() {
      return mOriginRequestor;
   }

   public void setOriginThread(String threadId) {
      mOriginThread = threadId;

   }

   public String getOriginThread() {
      return mOriginThread;
   }

   public int getServiceGraphColor() {
      return mServiceGraphColor;
   }

   public void setSerivceGraphColor(int aServiceGraphColor) {
      mServiceGraphColor = aServiceGraphColor;
   }

   /**
    * Debug levels on these loggers decide whether disabling traces are recorded and logged.
    */
   private static final LogHelper oLogRules = new LogHelper("MonitorDeclaratives.Rules");
   private static final LogHelper oLogTracking = new LogHelper("MonitorDeclaratives.Tracking");
   private static final LogHelper oLogAutoChaining = new LogHelper("MonitorDeclaratives.Autochaining");
}

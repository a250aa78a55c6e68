/*
 * Fans each declarative event out to every registered DeclarativeReporter, in the order the
 * reporters were added. Each note method passes its arguments through unchanged, including the key
 * suppliers and the additionalInfo array. The listener list stays null until the first
 * registration, so each dispatch method is a no-op until then.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporter;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class DeclarativeReporterListenerImpl implements DeclarativeReporterListener
{
   private static final String VERSION = ModuleVersion.register ("$Id:$");

   /**
    * Created on the first add instead of at construction; every dispatch method checks for null
    * before looping.
    */
   private List<DeclarativeReporter> mListeners = null;

   /**
    * Duplicates are not filtered: a reporter added twice receives each event twice. A null
    * reporter is accepted here but causes a NullPointerException on the next dispatch.
    */
   @Override
   public void addDeclarativeEventListener (DeclarativeReporter aDeclarativeReporter)
   {
      if (mListeners == null)
         mListeners = new ArrayList<DeclarativeReporter>();
      mListeners.add (aDeclarativeReporter);
   }

   /**
    * Dispatch runs in list order; if one reporter throws, the loop ends and later reporters miss
    * that event.
    */
   @Override
   public void notePropertyChange (String aPropertyName, String className, Supplier<String> key,
                                   String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePropertyChange (aPropertyName, className, key, additionalInfo);
   }
   
   @Override
   public void notePropertyChangeMayTrack (String aPropertyName, String aOnClass, Supplier<String> key,
                                           String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePropertyChangeMayTrack (aPropertyName, aOnClass, key, additionalInfo);
   }

   /**
    * The key is forwarded as a Supplier and never called here, so any cost of building it falls
    * only on reporters that call get().
    */
   @Override
   public void notePropertyChangeTracked (String aPropertyName, AtomicChangeReference aChangeRef,
                                          Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePropertyChangeTracked (aPropertyName, aChangeRef, key, additionalInfo);
   }

   /**
    * This overload differs only in taking the property name as a Supplier, which is also forwarded
    * without being evaluated.
    */
   @Override
   public void notePropertyChangeTracked (Supplier<String> aPropertyNameSupplier,
                                          AtomicChangeReference aChangeRef, Supplier<String> key,
                                          String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePropertyChangeTracked (aPropertyNameSupplier, aChangeRef, key, additionalInfo);
   }

   @Override
   public void noteAutoChainCheck (String aPropertyName, String className, Supplier<String> key,
                                   String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteAutoChainCheck (aPropertyName, className, key, additionalInfo);
   }

   @Override
   public void noteAutoChainPerformed (String aPropertyName, AtomicChangeReference aChangeRef,
                                       Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteAutoChainPerformed (aPropertyName, aChangeRef, key, additionalInfo);
   }

   /**
    * The int flavor and rule key pass through as given; this method neither checks nor interprets
    * them.
    */
   @Override
   public void noteForwardChainRuleExecutionBegin (int flavor, String ruleKey, Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteForwardChainRuleExecutionBegin (flavor, ruleKey, key, additionalInfo);
   }

   /**
    * Unlike the begin event, the done event carries a VariableChange instead of a key supplier.
    */
   @Override
   public void noteForwardChainRuleExecutionDone (int flavor, String ruleKey, VariableChange change, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteForwardChainRuleExecutionDone (flavor, ruleKey, change, additionalInfo);
   }

   @Override
   public void noteBackwardChainRuleExecuted (int flavor, String ruleKey, Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteBackwardChainRuleExecuted (flavor, ruleKey, key, additionalInfo);
   }

   /**
    * Write and delete events both forward the index definition, page name and context unchanged to
    * each reporter.
    */
   @Override
   public void noteIndexWrite (IndexDefinition aIndexDef, String pageName, String context,
                               Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteIndexWrite (aIndexDef, pageName, context, key, additionalInfo);
   }

   @Override
   public void noteIndexDelete (IndexDefinition aIndexDef, String pageName, String context, Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteIndexDelete (aIndexDef, pageName, context, key, additionalInfo);
   }

   /**
    * The rule key and the original action both go to each reporter exactly as received.
    */
   @Override
   public void noteTriggerExecuted (String mRuleKey, String originalAction, String pageName, String classContext,
                                    Supplier<String> key, String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.noteTriggerExecuted (mRuleKey, originalAction, pageName, classContext, key, additionalInfo);
   }

   /**
    * Page save and delete events share the same argument shape: top-level class, action, page
    * name, key supplier and extra info.
    */
   @Override
   public void notePageSave (String topLevelClass, String action, 
                             String pageName, 
                             Supplier<String> key,
                             String... additionalInfo)
   {
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePageSave (topLevelClass, action, pageName, key, additionalInfo);
   }
   
   @Override
   public void notePageDelete (String topLevelClass, String action, 
                               String pageName, 
                               Supplier<String> key,
                               String... additionalInfo)
   {
      // The listener list is not copied before the loop, so a reporter that registers another
      // listener while an event is being dispatched makes the for-each throw
      // ConcurrentModificationException.
      if (mListeners != null)
         for (DeclarativeReporter reporter : mListeners)
            reporter.notePageDelete (topLevelClass, action, pageName, key, additionalInfo);
   }
}

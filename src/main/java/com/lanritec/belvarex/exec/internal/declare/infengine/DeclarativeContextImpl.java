package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Stack;

/**
 * Implementation of Declarative Context Details
 */
public class DeclarativeContextImpl implements DeclarativeContext
{
   /**
    * Registers this file's revision string with ModuleVersion when the class loads; nothing in
    * this class reads the field.
    */
   static private final String VERSION = ModuleVersion.register ("$Id: DeclarativeContextImpl.java 171653 2016-01-19 19:50:54Z devuser $");

   IPRThread mThread;    // Thread we are running on...
   ClipboardPage mCurrentContext;   // current page of context in progress (gets stored in 'thread')
   Stack mContextStack;       // saved previous contexts
   private final TriggerTracker triggerTracker;

   // determines declarative processing will be done as if in this app:
   ImportABVContext mImportAbvContext;

   /**
    * Constructor from a thread
    */
   public DeclarativeContextImpl(IPRThread aThread)
   {
      if (aThread == null)
         throw new InvalidParameterException ("mThread cannot be null");
      mThread = aThread;
      // Holds contexts displaced by newContext or pushContext; popContext restores them in
      // last-in, first-out order.
      mContextStack = new Stack();
      triggerTracker = new TriggerTracker();
      // The page returned here is discarded; newContext later finds a context page by looking up
      // "pyDeclarativeContext" on the thread.
      createDecContextPage();
   }

   private ClipboardPage createDecContextPage()
   {
      return mThread.createPage("Code-Pega-DeclarativeContext", "pyDeclarativeContext");
   }

   /**
    * Start a new context with no rule-key and return the context page.
    */
   public ClipboardPage newContext()
   {
      return newContext (null);
   }

   /**
    * {@inheritdoc}
    */
   @Override
   public ClipboardPage newContext(String aRuleKey)
   {
      // The outgoing context is detached before it is stacked, so only one page is attached to the
      // thread under "pyDeclarativeContext" at a time.
      if (mCurrentContext != null)
      {
         // If there is a current context, it is temporarily removed from the platform thread.
         mCurrentContext.removeFromClipboard();
         mContextStack.push (mCurrentContext);
      }

      // Reuses any page already on the thread under that name; a fresh page is created only when
      // the lookup returns null.
      mCurrentContext = mThread.getPageInThread ("pyDeclarativeContext");
      if (mCurrentContext == null)
      {
         // no context page on the thread yet, create one
         mCurrentContext = createDecContextPage();
      }

      // Set the rule-key
      if (aRuleKey != null)
         ((ClipboardPageAPI)mCurrentContext).putStringOverride("pyDeclarativeRuleKey", aRuleKey, 
                                                                 false, 
                                                                 false, 
                                                                 false, 
                                                                 true,
                                                                 true);
      return mCurrentContext;
   }

   @Override
   public void pushTriggerContext(String ruleKey, String insKey)
   {
      TriggerDetails triggerDetails = new TriggerDetails(ruleKey,insKey);
      triggerTracker.push(triggerDetails);
   }


   @Override
   public void popTriggerContext()
   {
      triggerTracker.pop();
   }

   @Override
   public String getTriggerExecutionPath()
   {
      return triggerTracker.getExecutionPath();
   }


   /**
    * Assigns a new context within this thread.
    * If the page has no parent it is put on the thread, then this page is set as
    * the current context. push/pop functionality can be
    * enabled with pages by using pushContext(...) & popContext() methods.
    *
    * @param aNewContext
    *          New context page, cannot be null.
    */
   public void pushContext(ClipboardPage aNewContext)
   {

      if (aNewContext == null)
         throw new InvalidParameterException("aNewContext cannot be null");

      // Is the new page top level page?
      ClipboardObject parent = ((ClipboardPageAPI)aNewContext).getParent();
      // A page with no parent is attached to the thread; a page already on this thread is accepted
      // as it is; any other parent is rejected.
      if (parent == null){
         // no parent: attach it as a top-level page on the thread
         mThread.putPage ("pyDeclarativeContext", aNewContext); // attach page to platform 'pyThread'
      } else if (parent != mThread){
         // not a top level page and not our page, throw exception
         throw new InvalidParameterException("aNewContext must be a top-level page in this thread");
      }

      // Do we need to setup stacks/page?
      if (aNewContext == mCurrentContext){
         // Same context as existing one, save a copy of it on the stack
         mContextStack.push (mCurrentContext.copy (false, true));
      } else if (mCurrentContext != null ){
         // detach the current context from the clipboard and save it:
         mCurrentContext.removeFromClipboard();
         mContextStack.push (mCurrentContext); // Add an existing context to stack
      }//else no context, nothing to save

      mCurrentContext = aNewContext;  // save the new context for retrieval

      // At this point the new context is the current one, and the previous context
      // is saved on the context stack.
   }

   /**
    * Return the current context object
    */
   @Override
   public ClipboardPage currentContext()
   {
      return mCurrentContext;
   }

   /**
    * Revert to the previous context: may restore some values that were overlaid.
    */
   @Override
   public void popContext()
   {
      // When contexts are saved, the current page is detached and the most recent saved page is
      // put back on the thread as the current context.
      if (!mContextStack.empty())
      {
         // pop the old context from the stack
         if (mCurrentContext != null)
         {
            mCurrentContext.removeFromClipboard();
         }

         ClipboardPage poppedContextPage = (ClipboardPage)(mContextStack.pop());
         mThread.putPage ("pyDeclarativeContext", poppedContextPage); // attach page to platform 'pyThread'
         mCurrentContext = poppedContextPage;
      }
      else
      {
         // No saved context: clear the current page and drop the reference to it
         if (mCurrentContext != null)
            ((ClipboardPageAPI)mCurrentContext).clear(true, false);
         mCurrentContext = null;
      }
   }
   /**
    *  Remove all stored contexts
    */
   @Override
   public void clear()
   {
      // The current page is detached first, then the thread entry under "pyDeclarativeContext" is
      // also removed in case a page is still attached there.
      if (mCurrentContext != null)
      {
         mCurrentContext.removeFromClipboard();
         mCurrentContext = null;
      }

      mContextStack.clear();

      // Remove the only thing we add, and leave clean
      mThread.removePage ("pyDeclarativeContext");
   }

   /**
    * Prepare class to be garbage collected, removes existing contexts as well as references to
    * related objects, such as the @link{mThread} reference.
    */
   @Override
   public void destroy()
   {
      // Once the stack and thread are set to null, any further call other than the ABV getter and
      // setter throws NullPointerException.
      clear();
      mContextStack = null; // collect empty stack
      mThread = null; // remove reference to collect thread
   }

   /**
    * Returns {@code true} when there are no contexts stored in both {@link #currentContext()} and {@link #mContextStack}.
    *
    * @return {@code true} when there are no contexts stored.
    */
   public boolean isEmpty(){
      return mCurrentContext == null && mContextStack.isEmpty();
   }

   @Override
   public ImportABVContext getAppCtxforABVRulesetforImport()
   {
      return mImportAbvContext;
   }

   @Override
   public void setAppCtxforABVRulesetforImport(ImportABVContext aCtxt)
   {
      mImportAbvContext = aCtxt;
   }

   @Override
   public void clearAppCtxforABVRulesetforImport()
   {
      mImportAbvContext = null;

   }

}

package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

//This is an UTILITY-FUNCTION rule.
public class populateFlowActions_080101__4004147511703991897 extends pega_procom_pegaprocomutilities implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);


  /**
  * @param aArgs - Array of arguments. 
  * @returns always null as Rule-Utility-Function has no return value
  */
public Object invoke(Object[] aArgs) throws Exception 
{

  // Call the static method for this Utility/Activity rule
  populateFlowActions08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (PublicAPI)aArgs[2]);
      return null;
    }

  /**
   * Runs the flow activity that binds the flow actions onto the assignment page.
   * <b>@param</b>          assignPage   Assignment page whose actions are populated<br/>
   * <b>@param</b>          workPage     Work page holding the flow reference<br/>
   * <b>@param</b>          tools        PublicAPI of the current thread<br/>
   */
  public static final void populateFlowActions08_01_01 (com.lanritec.belvarex.pub.clipboard.ClipboardPage assignPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, com.lanritec.belvarex.pub.runtime.PublicAPI tools)
  {
    

      // Either page missing means there is no assignment to bind actions to or no flow to look up,
      // so nothing is done.
      if(assignPage == null || workPage == null)
      {
        return;
      }
      
      // The length check below assumes getString never yields null for an absent property.
      String flowName = assignPage.getString(".pxFlowName");
      
      // return if flow name is empty
      if (flowName.length() == 0)
      {
        return;
      }
      
      // getIfPresent is used so that a flow not currently running on the work page ends the call
      // quietly instead of creating the entry.
      ClipboardProperty currentFlowRef = workPage.getIfPresent(".pxFlow(" + flowName + ")");
      // return if no flow page is held in the ref page
      if (currentFlowRef  == null)
      {
        // this means the requested flow is not being executed right now
        // and we won't be able to execute the activities here
        // hence returning
        return;
      }
      

      // Obtain the flow page from the ref page
      ClipboardPage currentFlow = currentFlowRef.getPageValue();
      
      //this calls the work pages get interest page activity to determine which page should
      // be the primary page to execute the activity with
      ClipboardPage interestPage = invokeGetInterestPage(tools, workPage, currentFlow);

      // return if a null page was obtained since we can't execute this activity against a null page
      if(interestPage == null)
      {
        // cannot judge an interest page from the arguments we have
        return;
      }

      // we have the interest page to be used... lets change over the flow page

      // setup parameters to setup the flow page
      ParameterPage newParamsPage = new ParameterPage();      

      // lets set the flow name
      newParamsPage.putString("flowName", flowName);
      
      // set that this is being done for showing ui plugins
      newParamsPage.putString("PopulateFlowActions", "true");      
      // Passes the caller's parameters through unchanged, so the activity sees the same bulk and
      // specific-action choices.
      newParamsPage.putString("PopulateForBulk",tools.getParamValue("PopulateForBulk"));
      newParamsPage.putString("GetSpecificAction",tools.getParamValue("GetSpecificAction"));

      // set the assignment page name from where the actions need to be bound
      if (assignPage.isEmbedded())
      {
        // An embedded page has no top-level name, so its full reference is passed so that the
        // activity can locate it.
        newParamsPage.putString("AssignmentPageName", assignPage.getReference());        
      }
      else
      {
        newParamsPage.putString("AssignmentPageName", assignPage.getName());
      }
      // set the reference page name containing the reference to the flow page
      newParamsPage.putString("ReferencePageName", workPage.getName());
      
      // Now we need to specify what flow page to ref to change over
      StringMap flow = new HashStringMap();
      // This map names the activity to run by class and flow type; it is used only when the
      // run-rule branch below does not run.
      flow.putString("pxObjClass", "Rule-Obj-Flow");
      flow.putString("pyClassName", interestPage.getClassName());
      String flowType = assignPage.getString(".pyFlowType");
      flow.putString("pyFlowType", flowType);

    // Exceptions from the activity are caught below and attached as messages to the flow page, so
    // the caller never sees them.
    try
    {
      boolean bInRunRuleMode = false;

      // check if we have to resolve to a different flow in case of Runrule was used
    	// case where we need to use specific page in runrule mode to execute the flow
    	// is when flow is being started in runrule mode and
    	// it is launching another childcase or subprocess
    	
    	ClipboardProperty pxInRunRule = workPage.getIfPresent("pxInRunRule");
    	// The run-rule path is tried only when the work page flag is present and true.
    	if(pxInRunRule != null && pxInRunRule.toBoolean() == true)
    	{
    		ClipboardPage RunRulePage = tools.findPage("RuleToRun");
    		if (RunRulePage != null)
    		{
    	      // we are running a flow in runrule mode
    	      // now there are 2 cases here.
    	      // 1. The lookup page has the same flow as the one being runrule 's to help resolve child childflows and other secondary flows (non-overriding flows)
    	      // 2. OR The lookup page has a different flow being ran and we have to resolve execution to it using the 'parameter' params page
	    
    	      String runRuleClass = RunRulePage.getString(".pxObjClass");
    	      // Only a flow rule with the same flow type selects the run-rule path; any other
    	      // class or flow type falls through to the normal activity.
    	      if (runRuleClass.equals("Rule-Obj-Flow"))
    	      {
  	        	  // Case 1
  	        	  if (RunRulePage.getString(".pyFlowType").equals(flowType))
  	        	  {
  	        	    // Case 1 was matched here.. but we can make this decision only when the page
  	        	    // class rule is flow with same flow name
  	        	    // LookupPage page has a flow with same flow name as RunRulePage, so its good to go
  	        	    // switch to using RunRulePage to bind the action
  	        	    bInRunRuleMode = true;
  	        	    // This call runs instead of the fallback call, never alongside it.
  	        	    tools.doActivity(RunRulePage, interestPage, newParamsPage);
  	        	  }            	                       	  
    	      }
          }
        }
        if(!bInRunRuleMode)
        {
          // fallback in case we are not running this flow in runrule settings
          tools.doActivity(flow, interestPage, newParamsPage);
        }
        
        // Runs only after the activity has succeeded; an exception skips the label cleanup.
        Iterator<ClipboardProperty> iter = assignPage.getProperty("pyAssignActions").iterator();
      	ClipboardPage pgCurrent = null;       	 
      	String sActionLabel = null;
      	while(iter.hasNext())
      	{
      	  pgCurrent = iter.next().getPageValue();
      	  sActionLabel = pgCurrent.getString(".pyActionLabel");
      	  // Only one trailing underscore is removed: "Submit__" becomes "Submit_".
      	  if (sActionLabel.endsWith("_"))
      	  {
      	    // strip the trailing "_" from the action label
      	    pgCurrent.putString(".pyActionLabel", sActionLabel.substring(0, sActionLabel.length() - 1));
      	  }
      	}

    }
    catch(PRRuntimeError rnfe)
    {
      // Errors are recorded on the flow page's pyFlowType, not rethrown, so failures show as
      // messages and not as exceptions.
      currentFlow.getProperty("pyFlowType").addMessage(rnfe.getMessage());    
    }
    catch(PRRuntimeException pre)
    {
      currentFlow.getProperty("pyFlowType").addMessage(pre.getMessage());    
    }
      

  }

  private final static String[] pzMetadataString = new String[] {
    "populateFlowActions",
    "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES POPULATEFLOWACTIONS--(CLIPBOARDPAGE,CLIPBOARDPAGE,PUBLICAPI) #20180713T132452.898 GMT", 
    "08-01-01",
    "20180713T132452.898 GMT",
    "Pega-ProCom",
    "Final"  };
  
  public final String[] pzGetMetaData() 
  {
    return pzMetadataString;
  }
  
    public static String[] getRuleSetForUnqualifiedVersion () {
    return new String[]
    {
      pzMetadataString[4], // Name
      pzMetadataString[2], // Version
    };

  }  


    /** 
     * Calls the GetInterestPage function of pega_procom_flow through a lazily linked call site.
     *
     * @param tools - PublicAPI argument
     * @param p0 - work page
     * @param p1 - current flow page
     * @return     the interest page, or null
     */
    private static ClipboardPage invokeGetInterestPage(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage p0, com.lanritec.belvarex.pub.clipboard.ClipboardPage p1)
    {
      // Cell 0 caches the call site. After the first attempt, success or failure, it is reused, so
      // a failed link is rethrown on every later call without retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) try {
        // If two threads race, the first stored result wins, because keep only stores into an
        // empty cell.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GetInterestPage", getInterestPageType(), 
          "pega_procom_flow", "GetInterestPage--(Activity,Page,Page)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
      try {
        // invokeExact needs the exact (PublicAPI, ClipboardPage, ClipboardPage)ClipboardPage type,
        // which site() has already checked against getInterestPageType.
        return (ClipboardPage) ((CallSite) linked.get()).getTarget().invokeExact(tools, p0, p1);
      } catch (Throwable thrown) {
        // Rethrows checked and unchecked throwables unchanged, without wrapping.
        throw Linkage.pass(thrown);
      }
    }


      private static MethodHandle bootstrapHandle()
      {
        // Cell 1 caches the bootstrap method handle, or the failure to find it, in the same
        // once-only way as cell 0.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
          linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
            IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
        } catch (ReflectiveOperationException error) {
          // Reflective exceptions are turned into LinkageErrors so that they fit the cached error
          // slot.
          linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
      }


      private static MethodType linkFunctionType()
      {
        // This signature must match linkFunction exactly, or findStatic throws
        // NoSuchMethodException.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }



      private static MethodType getInterestPageType()
      {
        Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class, ClipboardPage.class };
        return MethodType.methodType(ClipboardPage.class, parameters);
      }


      /** Allows references to be resolved once and remain beneficially final. **/
      private static final class Linkage
      {
        /**
         * Two cells: index 0 holds the call site and index 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error)
        {
          this.value = value;
          this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error)
        {
          // The first writer wins; later results are discarded and the stored Linkage is returned
          // instead.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
        }
        Object get()
        {
          // A cached failure is thrown again on every access.
          if (error != null) throw error;
          return value;
        }

        /** Use a bootstrap method to make a call site. **/
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
          try {
            final Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            // arguments[2] is the requested MethodType, since arguments are lookup, name, type,
            // and the extras that follow.
            if (!((CallSite) made).getTarget().type().equals(arguments[2]))
              throw new WrongMethodTypeException();
            return made;
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
        }

        /** Use a bootstrap method to make an index-style lazy constant. **/
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
          try {
            // The bootstrap must take at least a Lookup plus one more parameter; otherwise it is
            // rejected before being invoked.
            if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
              throw new BootstrapMethodError();
            final Class<?> made = (Class<?>) arguments[2];
            // identity(made).invoke casts the bootstrap result to the requested class and fails if
            // it does not match.
            return MethodHandles.identity(made).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
        }

        /** Turn a ReflectiveOperationException into the matching LinkageError. **/
        static LinkageError failure(ReflectiveOperationException thrown)
        {
          // A LinkageError cause is reused directly; otherwise the exception is mapped to the
          // nearest LinkageError subtype, with later checks overriding the default.
          if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
          LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
          if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
          if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
          if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
        }

        /** Rethrows any throwable without declaring it. **/
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
      }

    }

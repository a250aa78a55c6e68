package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

import java.util.Map;

/**
 * Abstract runtime for a data transform model
 */

public abstract class AbstractModel extends AbstractFUASupport
{
   private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: AbstractModel.java 93988 2014-06-17 07:35:04Z JohnRoe $"); 
  
   public static final String EVENT_MODEL_BEGIN = "Data Transform Begin";
   public static final String EVENT_MODEL_END = "Data Transform End";
     
   public static final String EVENT_ACTION_BEGIN = "Action Begin";
   public static final String EVENT_ACTION_END = "Action End";
   
   /** Entry and exit event generation customization during tracing */
   boolean dataTransformBeingTraced = false;
   
   /**
    * Set by traceActionEnd and handed to modelEpilog, which clears it afterwards.
    */
   private RuntimeException exception = null;

   /**
    * Created on the first traced actionProlog and stays null while tracing is off.
    */
   private TraceContextStack mContextStack = null;

   /**
    * Constructor
    */
   public AbstractModel ()
   {
      // Nothing to do
      super();
   }
   

   /**
    * Stub for triggering actionProlog.
    * @param aRuleInUse
    * @param aActionNumber
    * @param aActionName
    * @param aActionSource
    * @param aActionTarget
    */
   protected void actionProlog
   (
   		RuleTraceInfo	aRuleInUse,
   		String		aActionNumber,
      		String		aActionName,
      		Object		aActionSource,
	     	Object		aActionTarget
   )
   {
      actionProlog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, null);
   }

   /**
    * Stub for triggering actionProlog.
    * @param aRuleInUse
    * @param aActionNumber
    * @param aActionName
    * @param aActionSource
    * @param aActionTarget
    * @param optionalProperties  A map of optional properties.
    */
   protected void actionProlog
   (
   		RuleTraceInfo	aRuleInUse,
   		String		aActionNumber,
      		String		aActionName,
      		Object		aActionSource,
	     	Object		aActionTarget,
	     	Map		optionalProperties
   )
   {
      // Contexts are pushed only while tracing, so traceActionEnd can later close actions an
      // exception left open.
      if(dataTransformBeingTraced)
      {
    	  if(mContextStack==null)
    		  mContextStack = new TraceContextStack();
    	  mContextStack.pushTraceContext(aActionNumber, aActionName, aActionSource, aActionTarget);
      }
      pega.modelActionProlog( aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, optionalProperties);
   }

   /**
    * Stub for triggering actionEpilog.
    * @param aRuleInUse
    * @param aActionNumber
    * @param aActionName
    * @param aActionSource
    * @param aActionTarget
    */
   protected void actionEpilog
   (
   		RuleTraceInfo	aRuleInUse,
   		String		aActionNumber,
      		String		aActionName,
      		Object		aActionSource,
	     	Object		aActionTarget
   )
   {
	   actionEpilog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget,null);
   }

   /**
    * Stub for triggering actionEpilog.
    * @param aRuleInUse
    * @param aActionNumber
    * @param aActionName
    * @param aActionSource
    * @param aActionTarget
    * @param optionalProperties  A map of optional properties.
    */
   protected void actionEpilog
   (
   		RuleTraceInfo aRuleInUse,
	     	String aActionNumber,
      		String aActionName,
      		Object aActionSource,
	     	Object aActionTarget,
	     	Map optionalProperties
   )
   {
    // Mirrors actionProlog: each traced prolog pushed one context, and this pops it.
    if(dataTransformBeingTraced)
    mContextStack.popTraceContext();
      pega.modelActionEpilog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, optionalProperties, null);
   }

   // notify tracer of any data transform action that ends
   protected void traceActionEnd(RuleTraceInfo aRuleInUse, String aActionName, RuntimeException exception)
   {
      // The exception is kept for modelEpilog even when no contexts are open.
      this.exception = exception;
      if(mContextStack!=null)
      {
		  // Pops open actions innermost first, sending each an epilog with the exception, until
		  // one named aActionName is found. That one is pushed back and left open. With a null
		  // aActionName every open action is closed.
		  while (! mContextStack.isEmpty())
		  {      
			  TraceContextStack.Context context = mContextStack.popTraceContext();
			  
			  Object source = context.getSource();
			  Object target = context.getTarget();
			  
			  String actionName = context.getActionName();
		      String actionIndex = context.getActionIndex();
		      
			  if ((aActionName != null) && (actionName.equals(aActionName)))
			  {
				  mContextStack.pushTraceContext(actionIndex, actionName, source, target);
				  break;
			  }
			  else
			  {
				  pega.modelActionEpilog(aRuleInUse, actionIndex, actionName, source, target, null, exception);
			  } 
		  }	
      } 
   }
   
   protected void modelEpilog(RuleTraceInfo aTraceInfo)
   {
      try
      {
         // exception is cleared in finally, so the next run of this model cannot report an earlier
         // failure.
         pega.modelEpilog(aTraceInfo, exception);
      }
      finally
      {
         // reset the interrupted step tracing exception
         exception = null;
      }
   }
   /** Entry and exit event generation customization during tracing */
   public boolean isDataTransformBeingTraced() 
   {
	   return dataTransformBeingTraced;
   }
   
   /** Entry and exit event generation customization during tracing */
   public void setDataTransformBeingTraced(boolean dataTransformBeingTraced) 
   {
	   this.dataTransformBeingTraced = dataTransformBeingTraced;
   }
}

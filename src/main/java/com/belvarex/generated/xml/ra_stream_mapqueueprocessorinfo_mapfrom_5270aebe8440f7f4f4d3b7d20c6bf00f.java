/*
 * Writes an XML document describing queue processors, with a cluster label, one Entry element per
 * result row and a status message, into the stream response. execute() saves and swaps the
 * response's base class, property definitions, stream properties and display flags, then runs
 * performStream() only when the prolog allows it and no invoked method takes over, and restores
 * that state in finally blocks. performStream() calls the render helpers, which drive pooled JSP
 * tag handlers; a true return from any helper means SKIP_PAGE and stops all further output.
 * cleanForReuse() binds an instance to a context and is called from the constructor.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.jsptags.ForEachTag;
import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.jsptags.WithEmbeddedTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Instances can be rebound to a new context through cleanForReuse(). Rendering state (tools, pega,
 * pageContext, out, mParentTag) lives in fields, so one instance must not run execute() on two
 * threads at once.
 */
public class ra_stream_mapqueueprocessorinfo_mapfrom_5270aebe8440f7f4f4d3b7d20c6bf00f extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
	/**
	 * Used only by execute()'s inner catch, which logs the section message before wrapping the
	 * error.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_Obj_XML.MapQueueProcessorInfo.mapfrom.PegaAESRemote_Interface_QueueProcessorInfo.Stream"); 
	
	/**
	 * Filled on the first execute() after a reset and never null after that, because a missing
	 * value is replaced by an empty map. cleanForReuse() sets it back to null.
	 */
	private Map mParentStreamProperties = null;

	public ra_stream_mapqueueprocessorinfo_mapfrom_5270aebe8440f7f4f4d3b7d20c6bf00f(PegaAPI aContext)
	{
		// Must run first because it assigns tools, which the next line reads. A null context
		// leaves tools null, so the constructor needs a non-null context.
		cleanForReuse(aContext);
		controlRuntimeUtilities=tools.getControlUtilities();
	}

	/** @return true if the stream can be executed in the Web application context */
	public boolean isAllowedInWeb()
	{
		return true;
	}

	private static String pxUniqueStreamHash="8d44116824af7df804adcb3416614ece9cb02c92";
	/** A flag indicating whether this stream is not a templating stream */
	private boolean pxIsNonTemplateStream=false;
	/** Stores the templating status between method calls */
	private char previousTemplatingStatus='\0';
	/**
	 * Assigned only in the constructor; cleanForReuse() does not refresh it.
	 */
	private IControlRuntimeUtilities controlRuntimeUtilities=null;

	/**
	 * Holds this rule's key only while execute() runs, and goes back to the caller's value in the
	 * inner finally. cleanForReuse() sets it to null.
	 */
	protected  String pz_CurrentRuleKey;

	public void execute()
	{
	
		previousTemplatingStatus='\0';
		// Paired with pzAuto.finishStream() in the outer finally, which runs even when an error is
		// handled.
		pzAuto.beginStream(pega);
	
		initRequiredPages();	
		
		// Uses the standard JspFactory arguments: this servlet, request and stream response, no
		// error page URL, a session required, buffer size 0 and autoflush on. The context is
		// released in the outer finally.
		pageContext=pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
		application=pageContext.getServletContext();
		out=pageContext.getOut(); 
		   session=pageContext.getSession();
				
		
		mStreamResponse.setContentType("text/html;charset=UTF-8");

		try
		{

	
		  // Saved so that nested execution of another stream gets its own key back after this one
		  // finishes.
		  String oPrevRuleKey = pz_CurrentRuleKey;
	
		  pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEPROCESSORINFO MAPQUEUEPROCESSORINFO!MAPFROM #20191119T084612.181 GMT";
	
		    // The base class and property definitions are swapped here and put back, in reverse
		    // order, in the inner finally.
		    String oOurJSPClass = mStreamResponse.getJspBaseClass();
		    mStreamResponse.setJspBaseClass("Rule-Obj-XML");      
	
	        Map oOurProps = mStreamResponse.getPropertyDefinitions();
	        mStreamResponse.setPropertyDefinitions(propertyDefinitions);		
		

 		// compute only once
   		if(mParentStreamProperties == null)
   		{
   			// This read comes before the setStreamProperties call below, so it captures whatever
   			// was current on entry.
   			mParentStreamProperties = pega.getStreamProperties();

   			// use an empty map instead of null
   			if(mParentStreamProperties == null)
   			{
   				mParentStreamProperties = Collections.EMPTY_MAP;
   			}
   		}

   		pega.setStreamProperties(streamProperties);   	
   		// Each call turns a display flag off and returns its earlier state. The finally block
   		// passes those states back, so the caller's settings survive even if rendering throws.
   		boolean oInsertWasOn = pega.enableShowMeInsert(false);
   		boolean oPropWasOn   = pega.enableShowMeProperty(false);
   		boolean oDeclWasOn   = pega.enableShowMeDeclarative(false);  
		try
		{

			// performStream() runs only when the prolog returns true and
			// pzDispatchToInvokedMethod() returns false.
			if(pega.streamProlog(traceInfo))
			{
				
			  if(!pzDispatchToInvokedMethod())
			  {
						
				 performStream();			
 			  
			  }  		           
						
			}
			
		
		}
		catch(Throwable e)
		{
		  // The message is the current section's message joined to the cause's message. The inner
		  // finally still restores the swapped state before the outer catch sees the wrapped
		  // exception.
		  oLog.error(pzAuto.getException().getSectionMsg(), e);
		
		  throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " +e.getMessage(),e);    
		}
		finally
		{
	
		
				pega.enableShowMeInsert(oInsertWasOn);
				pega.enableShowMeProperty(oPropWasOn);
				pega.enableShowMeDeclarative(oDeclWasOn);

			mStreamResponse.setPropertyDefinitions(oOurProps);
		
			mStreamResponse.setJspBaseClass(oOurJSPClass);
   
			pz_CurrentRuleKey = oPrevRuleKey;
			// Runs on every path out of the inner try, after the swapped state has been restored.
			pega.streamEpilog(traceInfo,false);
			
		}
	
		}
		catch(Throwable tMainMethodThrowable)
		{
		  // Every throwable, including the wrapped one from the inner catch, goes to handleError,
		  // and execute() then returns normally.
		  handleError(tMainMethodThrowable);
		  return;
		}
		finally
		{
			// This block is to be executed always with non-caught errors too
						
			pzAuto.finishStream();
	        
	        // Guards the release against a factory that is no longer available.
	        if (pega.getJSPFactory() != null)
	        {
	       		//release Resources
	            pega.getJSPFactory().releasePageContext(pageContext);
	        }
			
			
			pega.returnHTTPServletRequest(request);
				
		}		
		
		

			


	}

	public void fuaInit()
	{
	}

	public void fuaDestroy()
	{
	}

	/**
	 * Holds the same two rule names that oDependentRuleInfos describes.
	 */
	private static final String[] oDependencies = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:MAPQUEUEPROCESSORINFO!MAPFROM"};
	public String[] getUsedRules()
	{
		// Returns the shared static array itself, not a copy.
		return oDependencies;
	}

	/**
	 * Holds one entry for each of the two rules named in oDependencies.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos =
	{
		new DependentRuleInfo( "PZASSEMBLEPREPROCESS","Rule-Obj-Activity", "RULE-", true, "Rule-Obj-XML", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY",1 ),
		new DependentRuleInfo( "MAPQUEUEPROCESSORINFO!MAPFROM","Rule-Obj-XML", "PEGAAESREMOTE-INTERFACE-QUEUEPROCESSORINFO", false, "", "PegaAESRemote", "08-04-01", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEPROCESSORINFO MAPQUEUEPROCESSORINFO!MAPFROM #20191119T084612.181 GMT","!MAPQUEUEPROCESSORINFO!MAPFROM", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",151668662)
	};

	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	/** The content hash of this stream */
	public static String getFUAContentHash(){return "7ba0748535df881e6152a17213d58e7d";}

	public String getDefinitionAppliesToClass(){return "PegaAESRemote-Interface-QueueProcessorInfo";}
	public String getAspect(){return "Stream";}
			/**
			 * Called from renderResults() with "$this". It enters the named page through a
			 * WithEmbeddedTag and writes one self-closing Entry element whose eight attribute
			 * values come from renderReference() calls. It returns true as soon as a nested
			 * reference or this tag's doEndTag() reports SKIP_PAGE.
			 */
			private boolean renderEntry( PageContext aPageContext , String aName ) throws Throwable
			{

			      WithEmbeddedTag  oTag1  =  (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
			   oTag1.setPageContext( pageContext );
			   oTag1.setParent( mParentTag );
			   oTag1.setName( aName );    
			      // The body runs only when doStartTag() does not return SKIP_BODY.
			      int iEvalTag1 = oTag1.doStartTag();    
			    if( iEvalTag1  !=  javax.servlet.jsp.tagext.Tag.SKIP_BODY )
			      {
			    	  int iEvalTag1b = 0;
			        // A do-while, so the body runs at least once and repeats while doAfterBody()
			        // returns EVAL_BODY_AGAIN.
			        do
					{
				      // Tags created inside the body get this tag as their parent. The outer
				      // parent is put back before doAfterBody(), so each repeat starts from the
				      // same parent.
				      Tag oParentTag = mParentTag;
					  mParentTag = oTag1;

			        tools.appendString("<Entry QueueProcessorName=\"");

			  {
			  if ( renderReference ( pageContext , ".pxQueueProcessorName" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" QueueClass=\"");

			  {
			  if ( renderReference ( pageContext , ".pxQueueClass" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" NodeType=\"");

			  {
			  if ( renderReference ( pageContext , ".pxNodeType" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" NumOfScheduledMessages=\"");

			  {
			  if ( renderReference ( pageContext , ".pxNumOfScheduledMessages" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" NumOfBrokenMessages=\"");

			  {
			  if ( renderReference ( pageContext , ".pxNumOfBrokenMessages" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" ReadyToProcess=\"");

			  {
			  // The ReadyToProcess attribute takes its value from .pxLag.
			  if ( renderReference ( pageContext , ".pxLag" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" NumOfProcessedMessagesLastHour=\"");

			  {
			  if ( renderReference ( pageContext , ".pxNumOfProcessedMessagesLastHour" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\" QueueProcessorState=\"");

			  {
			  if ( renderReference ( pageContext , ".pxQueueProcessorState" , "normal" ))
			  {
			    return true;
			  }
			    }

			        tools.appendString("\"/>");


				      mParentTag = oParentTag;
			          iEvalTag1b = oTag1.doAfterBody();
					}
				  
			       while( iEvalTag1b == BodyTag.EVAL_BODY_AGAIN );
			         

			      }


			  // The handler goes back to the pool only on the normal path. On SKIP_PAGE it is not
			  // returned, and true reaches the caller.
			  if( oTag1.doEndTag() == Tag.SKIP_PAGE )
			  {
			    return true;
			  }
			  else
			  {
			    JSPTagHandlerPool.getInstance().reuse(oTag1);
			  }

			  return false;
			}
			/**
			 * Iterates the named list (".pxResults") with a pooled ForEachTag and renders one
			 * Entry per pass through renderEntry(). It propagates SKIP_PAGE as true, like the
			 * other helpers.
			 */
			private boolean renderResults( PageContext aPageContext , String aName ) throws Throwable
			{

			      ForEachTag  oTag1  =  (ForEachTag)JSPTagHandlerPool.getInstance().get(ForEachTag.class);
			   oTag1.setPageContext( pageContext );
			   oTag1.setParent( mParentTag );
			   oTag1.setName( aName );    
			      int iEvalTag1 = oTag1.doStartTag();    
			    if( iEvalTag1  !=  javax.servlet.jsp.tagext.Tag.SKIP_BODY )
			      {
			    	  int iEvalTag1b = 0;
			        // Any start result other than EVAL_BODY_INCLUDE makes pushBody() buffer the
			        // body. out and the tag's body content then point at that buffer until
			        // popBody() after the loop.
			        if( iEvalTag1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE )
			        {
			          out = pageContext.pushBody();
				      oTag1.setBodyContent((BodyContent) out);
				      oTag1.doInitBody();
			        }
			        do
					{
				      Tag oParentTag = mParentTag;
					  mParentTag = oTag1;

			  // "$this" names the element of the current pass for renderEntry()'s WithEmbeddedTag.
			  if ( renderEntry ( pageContext , "$this" ))
			  {
			    return true;
			  }


				      mParentTag = oParentTag;
			          iEvalTag1b = oTag1.doAfterBody();
					}
				  
			       while( iEvalTag1b == BodyTag.EVAL_BODY_AGAIN );
			        if( iEvalTag1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE )
			        {
			          // Restores out to the writer that was in place before pushBody().
			          out = pageContext.popBody();
			        }


			      }


			  if( oTag1.doEndTag() == Tag.SKIP_PAGE )
			  {
			    return true;
			  }
			  else
			  {
			    JSPTagHandlerPool.getInstance().reuse(oTag1);
			  }

			  return false;
			}
			/**
			 * Called with ".pxResults(1)" just before renderResults(). It runs only doStartTag()
			 * and doEndTag(), with no body between them, so it appends no text of its own.
			 */
			private boolean renderFirstResult( PageContext aPageContext , String aName ) throws Throwable
			{

			      WithEmbeddedTag  oTag1  =  (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
			   oTag1.setPageContext( pageContext );
			   oTag1.setParent( mParentTag );
			   oTag1.setName( aName );    
			    oTag1.doStartTag();

			  if( oTag1.doEndTag() == Tag.SKIP_PAGE )
			  {
			    return true;
			  }
			  else
			  {
			    JSPTagHandlerPool.getInstance().reuse(oTag1);
			  }

			  return false;
			}
	/**
	 * Hands both strings unchanged to a pooled ReferenceTag. Every call site passes a dotted
	 * property reference and "normal". A true return means doEndTag() gave SKIP_PAGE.
	 */
	private boolean renderReference( PageContext aPageContext , String aN , String aM ) throws Throwable
	{

	      ReferenceTag  oTag1  =  (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
	   oTag1.setPageContext( pageContext );
	   oTag1.setParent( mParentTag );
	   oTag1.setN( aN );
	   oTag1.setM( aM );
	    oTag1.doStartTag();

	  if( oTag1.doEndTag() == Tag.SKIP_PAGE )
	  {
	    return true;
	  }
	  else
	  {
	    JSPTagHandlerPool.getInstance().reuse(oTag1);
	  }

	  return false;
	}
	/**
	 * Writes the document skeleton in order and returns at the first helper that reports
	 * SKIP_PAGE, leaving output cut off at that point. For example, with a label "C1", two result
	 * rows and status "OK", and assuming each row gives one pass, the output is
	 * "<QueueProcessorInfo> <Cluster>C1</Cluster> <Entries> " followed by two Entry elements and "
	 * </Entries> <Status>OK</Status> </QueueProcessorInfo> ".
	 */
	private void performStream() throws Throwable
	{
			        tools.appendString("<QueueProcessorInfo> <Cluster>");

			  {
			  if ( renderReference ( pageContext , ".pyLabel" , "normal" ))
			  {
			    return ;
			  }
			    }

			        tools.appendString("</Cluster> <Entries> ");

			  {
			  // This runs before the list itself is rendered.
			  if ( renderFirstResult ( pageContext , ".pxResults(1)" ))
			  {
			    return ;
			  }
			    }


			  {
			  if ( renderResults ( pageContext , ".pxResults" ))
			  {
			    return ;
			  }
			    }

			        tools.appendString(" </Entries> <Status>");

			  {
			  if ( renderReference ( pageContext , ".pyStatusMessage" , "normal" ))
			  {
			    return ;
			  }
			    }

			        tools.appendString("</Status> </QueueProcessorInfo> ");
			
}

	/**
	 * These static maps are shared by every instance. execute() installs propertyDefinitions on
	 * the response and streamProperties on the context, and never changes their contents.
	 */
	private static final Map propertyDefinitions = new HashMap();
	private static final Map streamProperties = new HashMap();
	private static final RuleTraceInfo traceInfo;


	/**
	 * Fills the static maps and traceInfo once, when the class loads, before any instance can call
	 * execute().
	 */
	static
	{
		//statically initialize property definitions
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxQueueClass",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxQueueClass","sTY",true,true,"pxTextInput",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxNodeType",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxNodeType","sTY",true,true,"pxTextInput",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxNumOfBrokenMessages",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxNumOfBrokenMessages","sNY",true,true,"pxInteger",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxQueueProcessorName",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxQueueProcessorName","sTY",true,true,"pxTextInput",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxLag",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxLag","sTY",true,true,"pxTextInput",false));
		propertyDefinitions.put("PegaAESRemote-Interface-QueueProcessorInfo.pyStatusMessage",new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueProcessorInfo","pyStatusMessage","sTN",false,true,"Default",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxNumOfScheduledMessages",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxNumOfScheduledMessages","sNY",true,true,"pxInteger",false));
		propertyDefinitions.put("PegaAESRemote-Interface-QueueProcessorInfo.pyLabel",new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueProcessorInfo","pyLabel","sTN64",false,true,"FixedSizeForInput",true));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxQueueProcessorState",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxQueueProcessorState","sTY",true,true,"pxTextInput",false));
		propertyDefinitions.put("Data-SystemOperations-QueueProcessor-QueueProcessorInfo.pxNumOfProcessedMessagesLastHour",new LiteweightPropertyDefinition("Data-SystemOperations-QueueProcessor-QueueProcessorInfo","pxNumOfProcessedMessagesLastHour","sNY",true,true,"pxInteger",false));

		streamProperties.put("pyRuleAvailable","Yes");
		streamProperties.put("pyCircumstanceDateProp","");
		streamProperties.put("pyCircumstanceVal","");
		streamProperties.put("pyMethodStatus","");
		streamProperties.put("pyClassName","PegaAESRemote-Interface-QueueProcessorInfo");
		streamProperties.put("pyCircumstanceProp","");
		streamProperties.put("pzInsKey","RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEPROCESSORINFO MAPQUEUEPROCESSORINFO!MAPFROM #20191119T084612.181 GMT");
		streamProperties.put("pxObjClass","Rule-Obj-XML");
		streamProperties.put("pyCircumstanceDate","");
		streamProperties.put("pyRuleEnds","");
		streamProperties.put("pyRuleStarts","");
		streamProperties.put("pyJavaGenerateAPIVersion","04-02");
		streamProperties.put("pyXMLType","MAPFROM");
		streamProperties.put("pyRuleSet","PegaAESRemote");
		streamProperties.put("pyCorrType","");
		streamProperties.put("pyStreamName","MapQueueProcessorInfo");
		streamProperties.put("pyRuleSetVersion","08-04-01");

		// The prolog and epilog receive this object, and its rule-set name and version feed
		// getRuleSetForUnqualifiedVersion().
		traceInfo = new RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEPROCESSORINFO MAPQUEUEPROCESSORINFO!MAPFROM #20191119T084612.181 GMT","PegaAESRemote-Interface-QueueProcessorInfo MapQueueProcessorInfo MAPFROM","PegaAESRemote","08-04-01","20191119T084612.181 GMT");
	}
	/** {@inheritDoc} */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return traceInfo;
	}
	/** {@inheritDoc} */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array (rule-set name, then version) on each call.
		return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
	}

	public void cleanForReuse(PegaAPI aContext)
	{
		// a null context clears the references held by this instance

		tools = (StreamBuilderToolKit)aContext;
		// The same context is cast to both PegaStreamAPI and StreamBuilderToolKit, so a non-null
		// context must implement both or a ClassCastException is thrown. A null context casts to
		// null without error.
		pega = (PegaStreamAPI)aContext;
		if(pega != null)
		{
		   pzAuto = pega.getAutoStreamRuntime();
		}
		else
		{
		   pzAuto = null;
		}

		// Clearing the parent tag means a reused instance's first tag has no parent.
		mParentTag = null;
		// Cache the JSPResponse from the main tool kit
		mStreamResponse = (JSPResponse)tools;
		// The null checks let a null context clear these references instead of throwing.
		mHttpServlet = aContext==null?null:(HttpServlet)aContext.getHttpServlet();
		request = aContext==null?null:(HttpServletRequest)aContext.getHttpServletRequest();
		// Forces the next execute() to read the parent stream properties again from the new
		// context.
		mParentStreamProperties=null;
        
        pz_CurrentRuleKey	= null;
        
        // Tell class definition used for these rules
        if (pega != null)
            pega.setTrackMissingProperties("Rule-Obj-XML");		
	}

}

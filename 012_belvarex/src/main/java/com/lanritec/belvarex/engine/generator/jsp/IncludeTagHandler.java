package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.generator.StreamTools;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

// --------------------------------------------------------------------
// This class handles the include tag.  When possible, the included
// rule is inlined directly into the generated stream instead of
// being included at runtime.
// --------------------------------------------------
public class IncludeTagHandler implements ITagHandler
{

    /* ====================================================================
        	                Copyright and Version Stamp
       	==================================================================== */

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: IncludeTagHandler.java,v 1.8 2006/05/31 19:55:05 devtwo Exp $");

   	// ============================================================================
	// Logging Handle
	// ============================================================================	
	private static final LogHelper oLog = new LogHelper(IncludeTagHandler.sIncludeTagHandlerClass == null ? (IncludeTagHandler.sIncludeTagHandlerClass = loadClass("com.lanritec.belvarex.engine.generator.jsp.IncludeTagHandler")) : IncludeTagHandler.sIncludeTagHandlerClass);

	// ============================================================================
	// Tag Attributes
	// ============================================================================	
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_REFERENCE = "ref";
	
	// ============================================================================
	// Private Members
	// ============================================================================
	private JSPTagProcessor mProcessor;			// handler which owns this tag handler
	/**
	 * Incremented before an inline and decremented on every exit path after that, so it returns to
	 * zero between top-level includes.
	 */
	private int mCurrentDepth;			// current embedded (nested) include depth reached
	private int mMaxDepthAllowed;		// limit to the number of embedded (nesting) includes which we'll allow
    private int mMaxDepthHit;			// tracking the max-tag depth reached for statistic purposes only
    	
	// ============================================================================
	// Statistics
	// ============================================================================
	private int mUnhandledDueToTagStyle = 0;
	private int mTotalTags = 0;
	private int mTotalFailedDueToAPI = 0;
		
	// These tracking various details so we can present some details in the log
	private ArrayList mRulesIncluded = null;
	private ArrayList mWrongAPIRules = null;

	/**
	 * Passed as the maximum depth to mean nesting is unlimited.
	 */
	private static final int NO_MAX_DEPTH = -1;

	// Cached class object used to create the logger
	static Class sIncludeTagHandlerClass;

	/**
	 * Constructor, takes the owning processor and the maximum nesting depth of inlined includes
	 * (NO_MAX_DEPTH for no limit)
	 */
	public IncludeTagHandler(JSPTagProcessor aProcessor, int aMaxDepth)
	{
		mProcessor = aProcessor;
		mCurrentDepth = 0;
		mMaxDepthAllowed = aMaxDepth;
		mMaxDepthHit = 0;
	}
	
	/**
	 * This method retrieves the name of the tag that this handler supports.
	 */
	public String getName()
	{
		return "include";	
	}

	public String getShortName()
	{
		return null;
	}
	
	/**
	 * Handle the case where we encountered an include tag in the form
	 * <pega:include....>...</pega:include> rather than as an empty element.
	 *
	 * This case is not inlined, but we track it for statistics purposes.
	 */
	public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException
	{
		// Open and close style includes are counted but never inlined; only the empty-element form
		// is.
		mTotalTags++;
		mUnhandledDueToTagStyle++;
		
		return true;
	}
	
	/**
	 * Handle the closing </pega:include> tag.  Nothing is done here.
	 */
	public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException
	{
		return true;
	}

	/**
	 * Handle the pega:include tag.  This tag is used to inline other JSP-Rules.
	 * If the included rule can be resolved unambiguously, its generated output is
	 * inserted directly into our stream.
	 *
	 * Legal example:  <pega:include type="XXXX-XXX-XXX" name="xxxx" \>
	 */
	public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException
	{
	  if(aAttributes == null)
	    throw new MalformedStreamException("Missing attributes to include tag", mProcessor);
	  String sName = (String)aAttributes.get(ATTRIBUTE_NAME);
	  String sType = (String)aAttributes.get(ATTRIBUTE_TYPE);
	  String sRef = (String)aAttributes.get(ATTRIBUTE_REFERENCE);
	  // A ref attribute takes priority, so the tag is left as is even when it has a name, and it
	  // is not counted.
	  if(sRef != null)
	  {
		// Includes by reference are not inlined
		return true;  
	  }

	  // There must be a name attribute otherwise the tag really cannot do anything
	  if(sName == null)
   	    throw new MalformedStreamException("Include tag lacks the \"name\" attribute", mProcessor);
	  
	  mTotalTags++;
	  
	  // Skip the actual inlining when the processor does not allow it
	  if(!mProcessor.isInliningAllowed())
	  	return true;
	  
	  // The detail lists are created only when statistics are enabled, and they stay null
	  // otherwise, so every later add checks for null first.
	  if(mProcessor.isStatCollectionEnabled() && (mRulesIncluded == null))
	  {
	  	mRulesIncluded = new ArrayList();
	  	mWrongAPIRules = new ArrayList();	
	  }

	  ClipboardPage cpIncludeRule = null;

	  // Determine the type of the included rule, based on the class of the rule being generated
	  int nClassCode = StreamTools.assignClassCode(ClassDefinitionImpl.getClass(mProcessor.getRuleDefinition().getString("pxObjClass")));
	  sType = StreamTools.assignType(sType, nClassCode);
	  
	  // With no primary context the lookup is made from the base class, "@baseclass".
	  String sCurrentClassContext = mProcessor.getPrimaryContext() == null ? null : mProcessor.getPrimaryContext().getClassName();
	  if(sCurrentClassContext == null)
	    sCurrentClassContext = "@baseclass";

	  ClassDefinition cdIncudedObject = mProcessor.getExecutable().getDatabase().getClassDef(sType);
	  List lstKeys = cdIncudedObject.getKeyPropertyList();
	  if(lstKeys.contains("pyClassName"))
	  {
		  // In the case where we can actually compare class contexts then we
		  // must be very careful, as the underlying rule will do it as well, and
		  // may skip the rule inline because of the bifurcation possibilities
		  ClassInfo ciRuleClass = mProcessor.getRulePrimaryContext();
		  if(ciRuleClass == null)
		    return true;
	  	  // When the rule's class is a proper ancestor of the current context, a subclass could
	  	  // resolve to a different rule at runtime, so the include is left for runtime.
	  	  if(!ciRuleClass.getClassName().equals(sCurrentClassContext) && ciRuleClass.isAncestorOf(sCurrentClassContext))
		    return true;  	  	
	  }
	  
	  // Parse the name, if we are looking for an XML rule then we need
	  // to separate out the XMLType from the stream name
	  boolean bIsXML = sType.equals("Rule-Obj-XML");
	  String sXMLType = null;
	  if(bIsXML)
	  {
	  	int nXMLTypeSepIndex = sName.indexOf('.');
	  	// An XML name must have the form stream.xmltype; with no dot it cannot be split and is not
	  	// inlined. For "Show.Detail" the stream is "Show" and the XML type is "Detail".
	  	if(nXMLTypeSepIndex == -1)
	  		return true;
	  	sXMLType = sName.substring(nXMLTypeSepIndex + 1);
	  	sName = sName.substring(0, nXMLTypeSepIndex);
	  }
	  
	  // Build the set of keys that will be used to pick up the rule object.
	  HashStringMap hsmKeys = new HashStringMap();
	  hsmKeys.putString("pxObjClass", sType);
	  hsmKeys.putString("pyStreamName", sName);
	  hsmKeys.putString("pyClassName", sCurrentClassContext);
	  
	  // XML rules are additionally keyed by their XML type
	  if(bIsXML)
	  	hsmKeys.putString("pyXMLType", sXMLType);
	  
	  try
	  {
		RuleResolutionCandidates rrcResults = ((PegaDatabase)mProcessor.getExecutable().getThread().getDatabase()).openAllVersionsWithStats(hsmKeys);
		RuleResolutionStatistics rrStats = rrcResults.getStats();
		
		// Inlining only goes ahead when all candidates come from a single class, since otherwise
		// the result could depend on runtime context.
		boolean bCheckCausure = rrStats.wereCandidatesDefinedOnSingleClass();
		if(!bCheckCausure)
			return true;
		
		// Only inline when exactly one candidate rule was found
		Collection colRules = rrcResults.getCandidates();		
		// Exactly one candidate is required; zero or several leave the include for runtime.
		if((colRules.size() != 0) && (colRules.size() <= 1))
		  cpIncludeRule = mProcessor.getExecutable().getThread().getDatabase().open(hsmKeys, true);
		else
		  return true;
	  }
	  catch(DatabaseException dbEx)
	  {
		// The lookup failed, so skip this optimization
		oLog.warn("Database exception thrown while tryin to retrieve instance: " + hsmKeys.toString() + " " + dbEx.toString());
		// A failed lookup only skips this optimisation; the tag is still generated as a normal
		// include.
		return true;
	  }
	  if(cpIncludeRule == null)
	  	return true;
	  
	  // Only JSP rules can be inlined; others are counted, and listed when statistics are on, as
	  // API mismatches.
	  if(!JSPTagProcessor.isJSPRule(cpIncludeRule))
	  {
	    mTotalFailedDueToAPI++;	  	
	    if(mWrongAPIRules != null)
	      mWrongAPIRules.add(cpIncludeRule.getString("pzInsKey"));
	    return true;
	  }
	  
	  // Note that our current depth is incremented by 1, as we have now embedded one level deeper
	  mCurrentDepth++;
	  
	  // If we have a limit and we've reached it, then stop further nesting
	  if((mMaxDepthAllowed != NO_MAX_DEPTH) && (mCurrentDepth > mMaxDepthAllowed))
	  {
	  	// Backs out the increment just made so the depth stays balanced when the limit stops this
	  	// include.
	  	mCurrentDepth--;
	  	return true;	// quick exit, we can't do nesting any more then the "count" we are given at construction
	  }
	  
	  // We track the max tag nesting depth reached so we know how close we are to reaching the max allowed. Note
	  // that if the depth is unlimiated, then the stat is still properly tracked
	  if(mCurrentDepth > mMaxDepthHit)
	    mMaxDepthHit = mCurrentDepth;
	  
	  // Generate the output of the included rule so it can be inserted into our stream
	  String sResult = null;
	    
	  // The inlined rule is generated in the current primary context, which matches the class used
	  // to look it up.
	  try { sResult = mProcessor.inline(cpIncludeRule, mProcessor.getPrimaryContext()); }
	  catch(MalformedStreamException msEx)
	  {
	    oLog.error("Error while attempting to inline " + cpIncludeRule.getString("pzInsKey") + " in the stream for " + mProcessor.getRuleDefinition().getString("pzInsKey"));
	    // On failure the depth is restored and the include stays a runtime include, so one bad
	    // rule does not stop generation.
	    mCurrentDepth--;
	    return true;
	  }
	  if(mRulesIncluded != null)
	  	mRulesIncluded.add(cpIncludeRule.getString("pzInsKey"));
	  
	  mProcessor.noteInstanceUsed(cpIncludeRule);
	  
	  mProcessor.appendDirectlyToStream(sResult);
	  // The show-me insert is added for inlined rules except XML rules and those whose method
	  // status is "Internal".
	  if(!cpIncludeRule.getClassName().equals("Rule-Obj-XML") && !"Internal".equals(cpIncludeRule.getStringIfPresent("pyMethodStatus"))){
	      mProcessor.appendDirectlyToStream(ShowMe.oInsert.getInlinedShowMe(cpIncludeRule));
	  }
	  
	  // OK, we have completed our nested include, so decrement our current depth
	  mCurrentDepth--;
	  	    
	  // We return false, this causes our code that entered this include call to know that the call
	  // got properly populated via an inline, so it skips the "include" like code that is normally
	  // generated.
	  return false;	  	
	}
	
	/**
	 * Resets statistics gathered for a particular tag.
	 */
	public void reset()
	{
	  // mTotalTags and mCurrentDepth are not reset here, so the tag count carries across runs.
	  mMaxDepthHit = 0;
	  mUnhandledDueToTagStyle = 0;
	  mTotalFailedDueToAPI = 0;
	  mRulesIncluded = null;
	  mWrongAPIRules = null;
	}
	
	public void writeStatsToLog()
	{
		oLog.infoForced("[pega:include]");
		oLog.infoForced("\tMaximum Include Depth Allowed: " + (mMaxDepthAllowed != NO_MAX_DEPTH ? Integer.toString(mMaxDepthAllowed) : "(no limit)"));
		oLog.infoForced("\tMaximum Include Depth Reached: " + mMaxDepthHit);
		oLog.infoForced("\tUnhandled Include Tags (Not Empty Element): " + mUnhandledDueToTagStyle);
		oLog.infoForced("\tInline Failures Due to API Mismatch: " + mTotalFailedDueToAPI);
		oLog.infoForced("\tInlined Rules:");
		if(mRulesIncluded != null)
		{
		  for(int i = 0; i < mRulesIncluded.size(); i++)
		  	oLog.infoForced("\t\t" + (String)mRulesIncluded.get(i));
	    }
		oLog.infoForced("\tRules That Failed To Inline Due to API Mismatch:");
		if(mWrongAPIRules != null)
		{
		  for(int i = 0; i < mWrongAPIRules.size(); i++)
		    oLog.infoForced("\t\t" + (String)mWrongAPIRules.get(i));
	    }
	}

	/**
	 * Resolves the logger's class by name; a missing class is raised as an Error, since the
	 * handler cannot be initialised without it.
	 */
	static Class loadClass (java.lang.String className) {
	    try {
	       return Class.forName (className);
	       }
	    catch (ClassNotFoundException e) {
	       throw new NoClassDefFoundError (e.getMessage());
	       }
	}    /* end of loadClass () */
	
}

package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

/**
 * Handles the forEach tag by pushing the class of the looped-over pages as the active context on
 * the start tag and popping it on the end tag, so references inside the loop resolve against that
 * class.
 */
public class ForEachTagHandler implements ITagHandler
{
	/* ====================================================================
	   Copyright and Version Stamp
	   ==================================================================== */

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: ForEachTagHandler.java,v 1.2 2006/04/26 21:10:42 devone Exp $");

	/* ====================================================================
	  Local Class Data
	  ==================================================================== */

	 private static final LogHelper oLog = new LogHelper(ForEachTagHandler.sForEachTagHandlerClass == null ? (ForEachTagHandler.sForEachTagHandlerClass = loadClass("com.lanritec.belvarex.engine.generator.jsp.ForEachTagHandler")) : ForEachTagHandler.sForEachTagHandlerClass);
		
	/* ====================================================================
	   Local Constants
	   ==================================================================== */
	
	private static final String ATTRIBUTE_NAME = "name";
	
	/* ====================================================================
	  Data Items
	  ==================================================================== */
	
	/**
	 * The JSP handler that owns this tag handler
	 */
	private JSPTagProcessor mProcessor = null;
	
	/** The total number of forEach tags encountered for statistic purposes */
	private int mTotalTags = 0;

	/** The total number of forEach tags we did not handle because of limitations to our JSP handler (for this run) */
	private int mTotalComplexSkipped = 0;

	/** Cached class object used to create the logger */
	static Class sForEachTagHandlerClass;
		
	/* ====================================================================
	   Constructors
	   ==================================================================== */
		
	/**
	 * Constructor, takes in the JSP processor to which this tag handler belongs
	 */
	public ForEachTagHandler(JSPTagProcessor aProcessor)
	{
		mProcessor = aProcessor;
	}

	/* ====================================================================
	  Public Methods
	  ==================================================================== */
	
	/**
	 * This method retrieves the name of the tag that this handler supports.
	 */
	public String getName()
	{
		return "forEach";	
	}
	
	public String getShortName()
	{
		return null;	
	}
	
	/**
	 * This method handles the <this:forEach> case.  We resolve the class of the pages being looped
	 * over and push it as the active context; an exception is thrown if the "name" attribute is missing.
	 */
	public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException
	{
		// A forEach with no attributes cannot name what it loops over, so the stream is rejected
		// rather than guessed at.
		if(aAttributes == null)
		  throw new MalformedStreamException("forEach tag includes no attributes", mProcessor);
		
		//Okay, we have the attribute block, so lets grab the "name" which is what we're looping over
		//in this tag
		
		String sName = (String) aAttributes.get(ATTRIBUTE_NAME);		
		if(sName == null)
			throw new MalformedStreamException("forEach tag lacks \"name\" attribute", mProcessor);
		
		// Counted only after the tag has been checked for validity, so malformed tags do not show
		// up in the statistics.
		mTotalTags++;
		
		//so lets try resolving the reference
		
		Object[] objPropInfo = ObjectArrayFactory.acquire(3);
		
		// Fills the array with the resolved class in slot 0 and the property name in slot 1; slot
		// 2 is not read here.
		mProcessor.resolveReference(sName, objPropInfo);
				    
		ClassInfo ciContext = (ClassInfo)objPropInfo[0];
		String sPropertyName = (String)objPropInfo[1];
		
		// The array goes back to the pool once both values are copied out, so it must not be
		// touched after this point.
		ObjectArrayFactory.release(objPropInfo);
		
		//If a property was resolved, the new context is the class of its embedded pages
		
		if(sPropertyName != null)
		{
		  // The lookup uses the resolved property name rather than the full tag name.
		  ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);
		  
		  if(ipiCheckProperty == null)
		  {
			ciContext = null;  
		  }
		  else
		  {
		  	String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();
		  	
		  	// An empty, "+" or "-" embedded class gives no usable class, so the context becomes
		  	// null instead of a lookup being tried.
		  	if(sEmbeddedPageClass == null || sEmbeddedPageClass.length() == 0 || sEmbeddedPageClass.equals("+") || sEmbeddedPageClass.equals("-"))
		  		ciContext = null;
		  	else
		      ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
		  }
		}
		
		// A push happens on every valid start tag, even with a null context, so that each end
		// tag's pop stays paired with one.
		mProcessor.pushActiveContext(ciContext);
		return true;		
	}

	/**
	 * This method handles the </this:forEach> case.  The context pushed by the start tag is
	 * removed again.
	 */
	public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException
	{
		// Relies on the start tag having pushed exactly one context; an unmatched end tag would
		// pop the enclosing one.
		mProcessor.popActiveContext();
		
		return true;
	}
	
		/**
		 * This method handles the <this:forEach \> case.  Nothing is done; the tag is accepted.
		 */
		public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException
		{
			// The empty form has no body, so it pushes nothing and must pop nothing.
			return true;
		}
	

	/**
	 * Resets statistics gathered for a particular tag.
	 */
	public void reset()
	{
		mTotalTags = 0;
		// mTotalComplexSkipped is reset and logged but never incremented by this class.
		mTotalComplexSkipped = 0;
	}
	
	public void writeStatsToLog()
	{
		oLog.infoForced("[pega:forEach]");
		oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
		oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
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

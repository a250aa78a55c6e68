package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

/**
 * Handles tags of the form "<pega:withPage name="xxx">...</pega:withPage>".
 * 
 */
public class WithPageTagHandler implements ITagHandler{
	private static final LogHelper oLog = new LogHelper(WithPageTagHandler.class);
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: WithPageTagHandler.java,v 1.3 2006/12/21 22:06:56 devuser Exp $");
		
	private static final String ATTRIBUTE_NAME = "name";

	private JSPTagProcessor mProcessor = null;

	private int mTotalTags = 0;
	private int mTotalComplexSkipped = 0;

	
	/**
	 * Constructor.
	 * 
	 * @param aProcessor the processor that instantiated this handler.
	 */
	public WithPageTagHandler(JSPTagProcessor aProcessor) {

		mProcessor = aProcessor;

	}


	public String getName() {

		return "withPage";

	}


	public String getShortName() {

		return null;

	}


	/**
	 * Every start tag that passes the attribute checks pushes exactly one step page class,
	 * possibly null, so the matching end tag's pop stays balanced.
	 */
	public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException {

		if (aAttributes == null) {
		
			throw(new MalformedStreamException("withPage tag includes no attributes", mProcessor));
			
		}
		
		String sName = (String)aAttributes.get(ATTRIBUTE_NAME);
		if (sName == null) {
		
			throw(new MalformedStreamException("withPage tag lacks \"name\" attribute", mProcessor));
			
		}
		
		// Counts only start tags that carry a name attribute; malformed tags throw before this
		// point.
		mTotalTags++;
		
		// Ask the processor to resolve the reference. If a property name comes back,
		// the reference names a property whose embedded-page class becomes the new
		// step page context. An embedded-page class of +, -, or none means no page class.

		Object[] objPropInfo = ObjectArrayFactory.acquire(3);
		// The processor fills slot 0 with the class the reference resolved against and slot 1 with
		// a property name, or null when no property was matched.
		mProcessor.resolveReference(sName, objPropInfo);
		ClassInfo ciContext = ((ClassInfo)objPropInfo[0]);
		String sPropertyName = ((String)objPropInfo[1]);
		// Both slots are copied into locals before the pooled array goes back, because the array
		// may be reused once released.
		ObjectArrayFactory.release(objPropInfo);

		// A null property name skips the lookup, and the resolved class from slot 0 is pushed
		// unchanged.
		if (sPropertyName != null) {
			
			// Get the property info for the found property.
			
			ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);
	    	if (ipiCheckProperty == null) {
	    		
	    		// Property is missing from the dictionary, so there is no known page class.
	    		
	    		ciContext = null;
	    		
	    	}
	    	else {
	    		
		    	String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();
		    	// "+", "-", an empty string and null all mean there is no embedded page class, so
		    	// null is pushed.
		    	if (sEmbeddedPageClass == null || sEmbeddedPageClass.length() == 0 || sEmbeddedPageClass.equals("+") || sEmbeddedPageClass.equals("-")) {
		 
		        	ciContext = null;
		    	    
		    	}
		    	else {
		    		
		    		// The class is looked up by name in the executable's dictionary, and its
		    		// result is pushed.
		    		ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
		    		
		    	}
	    		
	    	}

		}
		
		// A null is still pushed so that the stack depth tracks the tag nesting.
		mProcessor.pushStepPageClass(ciContext);
		
		return(true);

	}


	public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException {

		// Removes the class pushed by the matching start tag; this relies on properly nested tags.
		mProcessor.popStepPageClass();
				
		return(true);

	}


	public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException {

		// An empty <withPage> tag would be pointless...
		
		mTotalTags++;
		
		// An empty element is counted but pushes nothing, so no pop is needed for it.
		return(true);

	}


	/**
	 * Zeroes both counters so that the statistics cover only what is processed after this call.
	 */
	public void reset() {

		mTotalTags = 0;
		mTotalComplexSkipped = 0;
		
	}


	public void writeStatsToLog() {

		oLog.infoForced("[pega:withPage]");
		oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
		oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
		
	}
	
}

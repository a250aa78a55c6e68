package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

/**
 * Handles tags of the form "<pega:withReference name="xxx">...</pega:withReference>".
 */
public class WithReferenceTagHandler implements ITagHandler{
	private static final LogHelper oLog = new LogHelper(WithReferenceTagHandler.class);
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: WithReferenceTagHandler.java,v 1.3 2006/12/21 22:06:56 devuser Exp $");
		
	private static final String ATTRIBUTE_NAME = "name";
	private JSPTagProcessor mProcessor = null;
	private int mTotalTags = 0;
	private int mTotalComplexSkipped = 0;

	/**
	 * Constructor.
	 * 
	 * @param aProcessor the processor that instantiated this handler.
	 */
	public WithReferenceTagHandler(JSPTagProcessor aProcessor) {
		super();
	    
	    mProcessor = aProcessor;
	}


	public String getName() {
		
	    return("withReference");
	}


	public String getShortName() {
		
	    return(null);
	}


	/**
	 * Unlike the withPage and withEmbedded handlers, this pushes onto the active page class stack,
	 * not the step page stack.
	 */
	public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException {
		
	    if (aAttributes == null) {
			
	        throw(new MalformedStreamException("withReference tag includes no attributes", mProcessor));
		}
		
	    String sName = (String)aAttributes.get(ATTRIBUTE_NAME);
	    if (sName == null) {
			
	        throw(new MalformedStreamException("withReference tag lacks \"name\" attribute", mProcessor));
		}
		
	    // Counts only start tags that carry a name attribute; malformed tags throw before this
	    // point.
	    mTotalTags++;
	   
	    // Ask the processor to resolve the reference. If a property name comes back,
	    // the reference names a property whose embedded-page class becomes the new
	    // active page context. An embedded-page class of +, -, or none means no page class.

	    Object[] objPropInfo = ObjectArrayFactory.acquire(3);
	    // The processor fills slot 0 with the class the reference resolved against and slot 1 with
	    // a property name, or null when no property was matched.
	    mProcessor.resolveReference(sName, objPropInfo);
	    ClassInfo ciContext = ((ClassInfo)objPropInfo[0]);
	    String sPropertyName = ((String)objPropInfo[1]);
	    // Both slots are read into locals before the pooled array is released, since a released
	    // array may be handed out again.
	    ObjectArrayFactory.release(objPropInfo);

	    // A null property name means the reference did not name a property, and the class from
	    // slot 0 is pushed unchanged.
	    if (sPropertyName != null) {
			
	        // Get the property info for the found property.
			
	        ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);
	        if (ipiCheckProperty == null) {
				
	            // Property is missing from the dictionary, so there is no known page class.
				
	            ciContext = null;
	        } else {
	            String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();
	            // "+", "-", an empty string and null all mean there is no embedded page class, so
	            // null is pushed.
	            if (sEmbeddedPageClass == null || sEmbeddedPageClass.length() == 0 || sEmbeddedPageClass.equals("+") || sEmbeddedPageClass.equals("-")) {
		 
	                ciContext = null;
	            } else {
	                // The class is looked up by name in the executable's dictionary, and its
	                // result is pushed.
	                ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
				}
			}

		}
		
	    // A null is still pushed so that popActivePageClass in the end tag always has an entry to
	    // remove.
	    mProcessor.pushActivePageClass(ciContext);
		
	    return(true);
	}


	public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException {
		
	    // Must pair with the push in handleStartTag; unbalanced tags would leave the active page
	    // stack at the wrong depth.
	    mProcessor.popActivePageClass();
		
	    return(true);
	}


	public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException {
		
	    // An empty <withReference> tag would be pointless...
		
	    mTotalTags++;
		
	    // An empty element is counted but pushes nothing, so there is nothing to pop.
	    return(true);
	}


	public void reset() {
		
	    mTotalTags = 0;
	    mTotalComplexSkipped = 0;
	}


	/**
	 * Logged at forced info level, so the output does not depend on the configured log level.
	 */
	public void writeStatsToLog() {
		
	    oLog.infoForced("[pega:withReference]");
	    oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
	    oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
	}
	
}

package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 * Class to support the handling
 * of a @assert tag.
 **/
public final class AssertTagHandler extends DefaultTagHandler
{
    private static final String VERSION = ModuleVersion.register("$Id: AssertTagHandler.java 69724 2013-09-24 19:19:02Z SamReed $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /**
     * Constructor.
     * @param aAssembler
     */
    public AssertTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }
   
    /**
     * A field declared after the constructor is still initialized before the constructor body
     * runs, so getTagNames never sees null.
     */
    private final String[] oTagNames = { "assert" };

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.generation.internal.stream.ITagHandler#getTagNames()
     */
    public String[] getTagNames()
    {
        return(oTagNames);
    }

    /** 
     * @param aTag
     * @param aVisitor
     * @throws JSPException
     */
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        // Start of expression, so put in a new page to hold the code
        String assertClass = aTag.getAttributeVal("name"); 
       
        PageDescriptor
          stepPage = null;
        
        // An expression cannot be resolved at generation time, so the step page falls back to the
        // literal @baseclass name instead.
        if (	isJSPExpression(assertClass))
        {
         	// since we don't know what the expression will evaluate to we can't use that directly as a name
         	// for the assert step page.  Therefore, since it can be any valid class in Rules we'll just put
         	// the step page name to be the name of the base class
        	stepPage = getAssembler().createPageDescriptor("", "@baseclass", false, false, false);
        }
        else
        {
        	// The third argument is true only for a literal class name; the expression branch
        	// passes false.
        	stepPage = getAssembler().createPageDescriptor("", assertClass, true, false, false);
        }

        // The push and pop bracket the default handling. If super.handleTag throws, the pop is
        // skipped and the page stays on the stack.
        getAssembler().pushStepPage(stepPage, false);

        // Visit this one like the default tag, and leave..
        super.handleTag(aTag, aVisitor);      
        getAssembler().popStepPage();
    }
}

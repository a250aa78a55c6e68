package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Handler for "option" JSP tags. Should be used inside a url tag; when
 * editing, a message is added if it is nested within another tag.
 */
public final class OptionTagHandler extends DefaultTagHandler
{
    private static final String VERSION =
        ModuleVersion.register("$Id: OptionTagHandler.java 69724 2013-09-24 19:19:02Z SamTaylor $");

    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

   //==========================================================================
   // Constructors
   //==========================================================================
    public OptionTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }

   //==========================================================================
   // Interface TagHandler
   //==========================================================================
    private final String[] oTagNames = { "option" };
    /**
     * Return the names of the JSP tags handled.
     * Called by the stream builder.
     *
     * @see TagHandler#getTagNames
     */
    @Override
    public String[] getTagNames()
    {
        return oTagNames;
    }

    /**
     * Handles the option tag, which should be nested inside of the url tag.
     *
     * @see DefaultTagHandler#handleTag
     */
    @Override
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        if(getAssembler().isEditing())
        {
            //The option tag must be nested within a url tag
            JSPNode parent = aTag.getParent();
            // Only a direct parent tag is checked; an option tag with no custom tag as parent gets
            // no message.
            if(parent instanceof JSPNode.CustomTag)
            {
                JSPNode.CustomTag customTag = (JSPNode.CustomTag) parent;
                if(!customTag.getShortName().equals("url"))
                {
                    addMessage("option tag: The option tag is only valid when it is nested within the url tag");
                }
            }
        }
        // The generic handler runs whether or not the nesting message was added.
        super.handleTag(aTag, aVisitor);
    }
}

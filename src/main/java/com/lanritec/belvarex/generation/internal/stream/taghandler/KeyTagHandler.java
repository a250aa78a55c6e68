package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A key tag must be nested in a lookup tag. This is checked only while editing.
 */
public final class KeyTagHandler extends DefaultTagHandler
{
    private static final String VERSION = ModuleVersion.register("$Id: KeyTagHandler.java 69724 2013-09-24 19:19:02Z SamPoe $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /**
     * Handles the key tag
     * @param aAssemblerIn
     */
    public KeyTagHandler(StreamBuilderAssembler aAssemblerIn)
    {
        super(aAssemblerIn);
    }
    
    private final String[] oTagNames = new String[]{"key"};
    @Override
    public String[] getTagNames()
    {
       return oTagNames;
    }

    /**
     * Validates the key tag while editing; otherwise uses the default handling
     */
    @Override
    public void handleTag(final JSPNode.CustomTag aTag, final JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        // Only do this during editing
        if (getAssembler().isEditing())
        {
            //Get parent tag
            JSPNode parent = aTag.getParent();
            
            //If the parent is a JSPNode.CustomTag, check that it is a lookup tag
            if (parent instanceof JSPNode.CustomTag){
                // A null parent, or a parent that is not a custom tag, passes without a message.
                JSPNode.CustomTag customTag = (JSPNode.CustomTag) parent;   
                
                //Check the tagName of customTag
                if (!customTag.getShortName().equals("lookup")){
                    addMessage("key tag: The key tag is only valid when it is nested within the lookup tag");
                }
            }
        }
        else
        {
            // Outside editing no nesting check is made. While editing the default handling never
            // runs.
            super.handleTag(aTag, aVisitor);
        }
    }
}

package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Code generator tag handler for the url tag.
 * 
 * 
 */
public class UrlTagHandler extends DefaultTagHandler
{
  /**
   * The current version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: UrlTagHandler.java 16561 2011-11-02 14:00:45Z DevUserD $"); //$NON-NLS-1$

  /**
   * LogHelper
   */
  private static final LogHelper oLog = new LogHelper(UrlTagHandler.class);

  private static final String sOptionTag         = "option";    //$NON-NLS-1$
  private static final String sOptionNameTransID = "transid";   //$NON-NLS-1$
  private static final String sOptionNameFrame   = "frame";     //$NON-NLS-1$
  private static final String sOptionNamePrimary = "primary";   //$NON-NLS-1$
  private static final String sOptionNameLong    = "long";      //$NON-NLS-1$
  
  /**
   * These one-letter names are public and are accepted as option names below, ignoring case.
   */
  public static final String sOptionShortTransID = "T";         //$NON-NLS-1$
  public static final String sOptionShortFrame   = "F";         //$NON-NLS-1$
  public static final String sOptionShortPrimary = "P";         //$NON-NLS-1$
  public static final String sOptionShortLong    = "L";         //$NON-NLS-1$

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler#getTagNames()
   */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  private final String oTagNames[] =
  { "url" }; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param aAssembler
   *          Assembler for the generator.
   */
  public UrlTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler#handleTag(com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode$CustomTag,
   *      com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator$GenerateVisitor)
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
  {
    // If in edit mode, interpret the url tag. In all cases, descend
    if(getAssembler().isEditing() && (aTag.getBody()!= null) && (aTag.getBody().size() > 0))
    {
      // Check the children of the url tag
      JSPNode.Nodes children = aTag.getBody();
      for(int i = 0; i < children.size(); i++)
      {
        JSPNode child = children.getNode(i);
        // Report anything that is neither a custom tag nor whitespace text.
        if(!(child instanceof JSPNode.CustomTag))
        {
          if(child instanceof JSPNode.TemplateText)
          {
            JSPNode.TemplateText templateText = (JSPNode.TemplateText)child;
            // Whitespace-only text between options is allowed; any other text is reported.
            if(templateText.isWhitespace())
              continue;
          }
          // The first argument joins a message key and the tag name with a tab.
          addMessage("JSP-UnexpectedElementFoundInTag\turl", child.getElementName()); //$NON-NLS-1$
        }
        else
        {
          // Only option tags have their names checked.
          JSPNode.CustomTag customTag = (JSPNode.CustomTag)child;
          String childTagName = customTag.getShortName();
          // Custom tags other than option are not reported.
          if(childTagName.equals(sOptionTag))
          {
            String sOptName = child.getAttributeVal("name"); //$NON-NLS-1$
            // Option name should be one of T, F, P, L, transid, frame, primary, long, or start with $SAVE
            if((sOptName != null)
              && !sOptName.equalsIgnoreCase(sOptionNameTransID)
              && !sOptName.equalsIgnoreCase(sOptionNameFrame)
              && !sOptName.equalsIgnoreCase(sOptionNamePrimary)
              && !sOptName.equalsIgnoreCase(sOptionNameLong)
              && !sOptName.equalsIgnoreCase(sOptionShortTransID)
              && !sOptName.equalsIgnoreCase(sOptionShortFrame)
              && !sOptName.equalsIgnoreCase(sOptionShortPrimary)
              && !sOptName.equalsIgnoreCase(sOptionShortLong)
              && !sOptName.regionMatches(true, 0, "$SAVE", 0, "$SAVE".length()))
            {
              addMessage("url tag: \"" + sOptName + "\" is not recognized as a valid option for this tag"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              // This continue changes nothing because it is the last statement in the loop; every
              // child is still visited.
              continue;
            }
          }
        }
      }
    }
    super.handleTag(aTag, aVisitor);
  }
  
}

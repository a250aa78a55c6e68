package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Code generator tag handler for the static tag.
 */
public final class StaticTagHandler extends DefaultTagHandler
{
  /**
   * The current version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: StaticTagHandler.java 43614 2013-01-14 16:39:36Z DevUserC $"); //$NON-NLS-1$

  /**
   * LogHelper
   */
  private static final LogHelper oLog = new LogHelper(StaticTagHandler.class);

  /**
   * Constructor.
   * 
   * @param aAssembler
   *          Assembler for the generator.
   */
  public StaticTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  private final String oTagNames[] = { "static" }; //$NON-NLS-1$

  /**
   * Return the list of tag names supported by this handler.
   * 
   * @return The supported tag names.
   */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  private final static String sTypeScript = "script"; //$NON-NLS-1$
  private final static String sTypeStyle  = "style";  //$NON-NLS-1$
  
  /**
   * Handle the static tag.
   * 
   * @param aTag
   *          The node that represents the tag.
   * @param aVisitor
   *          The visitor being used to visit. We may use this to visit the
   *          children of the tag once we know its the correct path.
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
  {
    // Validation and reference recording happen only in edit mode; rendering always falls through
    // to the default handler.
    if(getAssembler().isEditing())
    {
      String type       = aTag.getAttributeVal("type"); //$NON-NLS-1$
      String moveToEnd  = aTag.getAttributeVal("moveToEnd"); //$NON-NLS-1$
      
      if(type == null)
      {
        addMessage("static", "type attribute is required for this tag"); //$NON-NLS-1$ //$NON-NLS-2$
        // Without a type nothing else can be checked, so the tag is not rendered either.
        return;
      }
      
      // If the type is not valid, the moveToEnd does not really matter
      // If not typeScript and moveToEnd => problem.
      if(!type.equalsIgnoreCase(sTypeScript) && !type.equalsIgnoreCase(sTypeStyle))
      {
        // An invalid type is reported but does not stop rendering.
        addMessage("static", "the only valid values for \"type\" attributte are either \"script\" or \"style\""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else if(!type.equalsIgnoreCase(sTypeScript) && "true".equalsIgnoreCase(moveToEnd)) //$NON-NLS-1$
      {
        addMessage("static", "\"moveToEnd\" is valid only for \"type=script\""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      
      String prefixURL  = aTag.getAttributeVal("prefixURL"); //$NON-NLS-1$
      if(prefixURL != null)
      {
        // Record reference information for the prefix URL
        getAssembler().createReferenceInformation(prefixURL, 1, getAssembler().getDefinition().getProperty("pySourceStream")); //$NON-NLS-1$
      }
    }
    
    super.handleTag(aTag, aVisitor);
  }
}

/*
 * Handles the "param" tag. In editing mode it only checks where the tag sits and writes no code.
 * Outside editing mode it hands the tag to the default handler's code generation. The placement
 * check needs a parent node that is a custom tag; a missing parent, or a parent of any other node
 * kind, adds a message instead of throwing.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ParamTagHandler extends DefaultTagHandler
{
  private static final LogHelper oLog = new LogHelper( ParamTagHandler.class );
  private static final String VERSION = ModuleVersion.register("$Id: ParamTagHandler.java 16561 2011-11-02 14:00:45Z devuser2 $");

  public ParamTagHandler( final StreamBuilderAssembler aAssembler)
  {
    super( aAssembler );
  }

  private final String[] oTagNames = new String[] { "param" };

  /** {@inheritDoc} */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  @Override
  public void handleTag( final JSPNode.CustomTag aTag,
                         final JSPGenerator.GenerateVisitor aVisitor)
    throws JSPException
  {
    // A param tag nested directly in a custom tag passes this check without any message.
    if( getAssembler().isEditing() )
    {
      final JSPNode parent = aTag.getParent();
      if( parent == null )
      {
        addMessage( "param tag: This tag must appear within another tag");
      }
      else if ( !( parent instanceof JSPNode.CustomTag )  )
      {
        // The parent's element name is put into the message so the user can see which enclosing
        // element is not allowed.
        addMessage( "param tag: This tag may not appear within a " + parent.getElementName() + " element" );
      }
    }
    else
    {
      // Outside editing mode the placement is not checked here at all.
      super.handleTag( aTag, aVisitor );
    }
  }

}

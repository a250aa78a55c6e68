package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Code generator tag handler for the save tag. 
 * 
 */
public class SaveTagHandler extends DefaultTagHandler
{
  /**
   * The current version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: SaveTagHandler.java 59483 2013-06-18 07:25:40Z DevUserA $"); //$NON-NLS-1$

  /**
   * LogHelper
   */
  private static final LogHelper oLog = new LogHelper(SaveTagHandler.class);

  /**
   * Whether save tags are emitted inline.
   */
  private static final boolean gInlineSaveTag = true;
  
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
  { "save" }; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param aAssembler
   *          Assembler for the generator.
   */
  public SaveTagHandler(StreamBuilderAssembler aAssembler)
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
    boolean  isEditing    = getAssembler().isEditing();
    String   name         = aTag.getAttributeVal("name"); //$NON-NLS-1$
    String   value        = aTag.getAttributeVal("value"); //$NON-NLS-1$
    String   append       = aTag.getAttributeVal("append"); //$NON-NLS-1$
    String   appendref    = aTag.getAttributeVal("appendRef"); //$NON-NLS-1$
    String   prepend      = aTag.getAttributeVal("prepend"); //$NON-NLS-1$
    String   prependref   = aTag.getAttributeVal("prependRef"); //$NON-NLS-1$
    String   ref          = aTag.getAttributeVal("ref"); //$NON-NLS-1$
    
    // If in edit mode, validate the save tag attributes
    if(isEditing)
    {
      // NOTE: The order of checks below determines the order the errors will appear 
      //       when running through the Rule Validator: 
      //       required, multiple, check if property.
      if (value == null && ref == null && append == null && appendref == null && prepend == null && prependref == null)
      {
      	// One of "value", "append" or "ref" are required for this tag
        addMessage("save tag: One of \"value\", \"append\" or \"ref\" are required for this tag\n"); //$NON-NLS-1$
        // Validation stops at the first failure, so a tag breaking several rules reports only one
        // message and no code is generated for it.
        return;
      }
      // "value" and "ref" are exclusive; "append"/"appendRef" and "prepend"/"prependRef" are
      // checked as separate pairs, so a tag may set one of each pair together.
      if (value != null && ref != null)
      {
      	// Only one of "value" or "ref" can be specified for this tag
        addMessage("save tag: Only one of \"value\" or \"ref\" can be specified for this tag\n"); //$NON-NLS-1$
        return;
      }
      if (append != null && appendref != null)
      {
      	// Only one of "append" or "appendRef" can be specified for this tag
        addMessage("save tag: Only one of \"append\" or \"appendRef\" can be specified for this tag\n"); //$NON-NLS-1$
        return;
      }
      if (prepend != null && prependref != null)
      {
      	// Only one of "prepend" or "prependRef" can be specified for this tag
        addMessage("save tag: Only one of \"prepend\" or \"prependRef\" can be specified for this tag\n"); //$NON-NLS-1$
        return;
      }
      if (ref != null)
      {
        // A ref is accepted if it is a JSP expression, a property or a reserved word; the message
        // assumes the rejected text began with $.
        if ((!isJSPExpression(ref)) && (!isProperty(ref)) && (!isReserved(ref)))
        {
          // "ref" starts with $, however it is not recognized as a valid reserved word
          addMessage("save tag: \"" + ref + "\" starts with $, however it is not recognized as a valid reserved word"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          return;
        }
      }
      if (appendref != null)
      {
        if ((!isJSPExpression(appendref)) && (!isProperty(appendref)) && (!isReserved(appendref)))
        {
          // "appendRef" starts with $, however it is not recognized as a valid reserved word
          addMessage("save tag: \"" + appendref + "\" starts with $, however it is not recognized as a valid reserved word"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          return;
        }
      }
      if (prependref != null)
      {
        if ((!isJSPExpression(prependref)) && (!isProperty(prependref)) && (!isReserved(prependref)))
        {
          // "prependRef" starts with $, however it is not recognized as a valid reserved word
          addMessage("save tag: \"" + prependref + "\" starts with $, however it is not recognized as a valid reserved word"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          return;
        }
      }
    }
    // References that themselves use $save are not inlined
    boolean inlineSaveTag = gInlineSaveTag;
    if (true == gInlineSaveTag)
    {
      // The match ignores case, so "$SAVE(x)" and "$Save(x)" also turn off inlining; such tags go
      // to the default handler instead.
      if((ref       != null && ref.toLowerCase().contains("$save")) 
          || (appendref   != null && appendref.toLowerCase().contains("$save")) 
          || (prependref  != null && prependref.toLowerCase().contains("$save")))
      {
        inlineSaveTag = false;
      }
    }
    // Outside edit mode no validation runs, so every attribute combination reaches this point and
    // only the branch order below decides what is emitted.
    if(inlineSaveTag)
    {
      StreamBuilderAssembler assembler = getAssembler();
      // Remember that the value can either be constant or it can be a reference
      if(value != null)
      {
        // The set call passes no action argument, while every other call names an
        // IAutoStreamRuntime action.
        assembler.addCode("tools.putSaveValue("); //$NON-NLS-1$
        emitArgs(assembler, name, value, null);
      }
      else if(ref != null)
      {
        assembler.addCode("pzAuto.putSaveRef("); //$NON-NLS-1$
        emitArgs(assembler, name, ref, "SAVE_SET"); //$NON-NLS-1$
      }
      // Prepend and append calls are emitted after the set call, so the generated code sets first,
      // then prepends, then appends.
      if(prepend != null)
      {
        assembler.addCode("pzAuto.putSaveValue("); //$NON-NLS-1$
        emitArgs(assembler, name, prepend, "SAVE_PREPEND"); //$NON-NLS-1$
      }
      else if(prependref != null)
      {
        assembler.addCode("pzAuto.putSaveRef("); //$NON-NLS-1$
        emitArgs(assembler, name, prependref, "SAVE_PREPEND"); //$NON-NLS-1$
      }
      if(append != null)
      {
        assembler.addCode("pzAuto.putSaveValue("); //$NON-NLS-1$
        emitArgs(assembler, name, append, "SAVE_APPEND"); //$NON-NLS-1$
      }
      else if(appendref != null)
      {
        assembler.addCode("pzAuto.putSaveRef("); //$NON-NLS-1$
        emitArgs(assembler, name, appendref, "SAVE_APPEND"); //$NON-NLS-1$
      }
    }
    else
    {
      super.handleTag(aTag, aVisitor);
    }
  }
  
  /**
   * Writes "name, value[, IAutoStreamRuntime.ACTION]);\n" to close a call already opened by the
   * caller. Example: name "x", value "a", action "SAVE_APPEND" gives "\"x\", \"a\",
   * IAutoStreamRuntime.SAVE_APPEND);".
   */
  private void emitArgs(StreamBuilderAssembler aAssembler, String aName, String aValue, String aAction)
  {
    emitVar(aAssembler, aName);
    aAssembler.addCode(", ");  //$NON-NLS-1$
    emitVar(aAssembler, aValue);
    if(aAction != null)
    {
      aAssembler.addCode(", IAutoStreamRuntime.").append(aAction);  //$NON-NLS-1$
    }
    aAssembler.addCode(");\n");  //$NON-NLS-1$
    
  }

  /**
   * A JSP expression is copied in as raw Java; any other text becomes an escaped Java string
   * literal.
   */
  private void emitVar(StreamBuilderAssembler aAssembler, String aVariable)
  {
    boolean isExpression = isJSPExpression(aVariable);
    if(isExpression)
    {
      // Strip the JSP expression delimiters
      aAssembler.addCode(aVariable.substring(3, aVariable.length()-2));
    }
    else
    {
      aAssembler.addCode("\"").append(StringUtils.escapeIntoJavaString(aVariable)).append("\"");  //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}

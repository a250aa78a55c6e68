/*
 * Handles the "reference" and "r" tags. It tries to generate inline Java that renders a property
 * through its HTML property rule, and falls back to the default tag handling when that is not
 * possible. handleTag marks the assembler's code buffer, calls assembleAndValidate, and then keeps
 * or rolls back whatever was written, depending on whether a reason not to inline comes back.
 * assembleAndValidate classifies the name by its reference type, checks the mode and format
 * attributes, looks up the rule, records validation messages, and only then writes the inlined
 * code. generateJavaForParams turns nested param tags into a parameter page for that code.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferenceTagHandler extends DefaultTagHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: ReferenceTagHandler.java 62020 2013-07-12 13:01:27Z devuser3 $");
  private static final LogHelper oLog = new LogHelper( ReferenceTagHandler.class );

  /**
   * Each attribute can be given under a long or a short name; the long name is read first and the
   * short one only when the long one is absent.
   */
  private static final String sAttributeNameLong    = "name";
  private static final String sAttributeNameShort   = "n";
  private static final String sAttributeFormatLong  = "format";
  private static final String sAttributeFormatShort = "f";
  private static final String sAttributeModeLong     = "mode";
  private static final String sAttributeModeShort   = "m";

  private static final String sModeDisplay   = "display";
  private static final String sModeInput     = "input";
  private static final String sModeEditable     = "editable";
  
  /**
   * Limit, in characters of the included rule's pySourceStream, above which the rule is not
   * inlined; for example a length of 8001 blocks inlining.
   */
  private static final int MAX_INLINE_SIZE = 8000;

  private final String[] oTagNames = new String[] { "reference", "r" };

  /** {@inheritDoc} */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  public ReferenceTagHandler( final StreamBuilderAssembler aAssembler )
  {
    super( aAssembler );
  }

  @Override
  public void handleTag( final JSPNode.CustomTag aTag,
                         final JSPGenerator.GenerateVisitor aVisitor )
    throws JSPException
  {
    // try to assemble the output in-place ...
    getAssembler().getCodeBuffer().mark();
    // A null result means the inlined code was written and is complete; any other value is the
    // reason inlining failed.
    final String cannotInlineBecause = assembleAndValidate( aTag, aVisitor );
    if( cannotInlineBecause == null )
    {
      getAssembler().getCodeBuffer().acceptToMark();
    }
    else
    {
      // Rolling back to the mark discards any partly written inline code, so only the explanatory
      // comment and the default handling remain.
      getAssembler().getCodeBuffer().rejectToMark();
      addCode( "\n" );
      addCode( "/*\n" );
      addCode( " * reference tag\n" );
      addCode( " * Cannot inline because: " ).append( cannotInlineBecause ).append( "\n" );
      addCode( " */\n" );

      super.handleTag( aTag, aVisitor );
    }
  }

  /**
   * Returns null when inline code was written, or otherwise a text that says why not. Each failing
   * check overwrites the variable inline, so the reason returned is the last failing one. Inlining
   * is reached only for a plain property reference, type -1: every other branch of the switch sets
   * a reason.
   */
  private String assembleAndValidate( final JSPNode.CustomTag aTag,
                                      final JSPGenerator.GenerateVisitor aVisitor )
    throws JSPException
  {
    // validate the name attribute ...
    ReferenceInformation propInfo = null;
    String inline = null;

    String name = getNameAttribute( aTag );

    // An expression cannot be resolved at assembly time. Clearing the name makes the next block
    // replace this reason with "no name attribute".
    if ( name != null && isJSPExpression( name ) )
    {
      name = null;
      inline = "name attribute is JSP expression";
    }

    Byte refType;
    if( name == null )
    {
      // we can't inline without a name!
      refType = null;
      inline = "no name attribute";
    }
    else
    {
      refType = getStreamTools().getRefType( name );
      switch( refType.byteValue() )
      {
        // isProperty decides between a real property reference and an unrecognized word starting
        // with $; the $ case is reported and blocks inlining.
        case -1: // plain property reference
          if( isProperty( name ) )
          {
            final String nameTemp = name;
            final List aSubscriptRefs = new ArrayList();
            propInfo = getAssembler().createReferenceInformation( nameTemp,
                                                                  1,
                                                                  getAssembler().getDefinition().getProperty( "pySourceStream" ),
                                                                  aSubscriptRefs );
            // The list handed to createReferenceInformation is checked afterwards; more than one
            // entry is reported and stops inlining.
            if ( aSubscriptRefs.size() > 1 )
            {
              final String msg = "Invalid reference: contains more than one property subscript reference \"" + name + "\"";
              addMessage( msg );
              inline = msg;
              break;
            }
            // A mode of 'S', or no leaf property info, means the property cannot be pinned down
            // now. refType is cleared so the later mode and format checks treat the reference as
            // unclassified.
            if( propInfo.getMode() == 'S' || propInfo.getLeafPropertyInfo() == null )
            {
              refType = null;
              inline = "cannot identify property \"" + name + "\" at assembly time";
              break;
            }
            break;
          }

          addMessage( "reference tag: " + name + " starts with $, however it is not recognized as a valid reserved word" );
          refType = null;
          inline = "unrecognized reserved word \"" + name + "\"";
          break;

        // $this is never inlined. Only the message about a page being active rather than a
        // property depends on the assembler's active object.
        case 0: // $this
          {
            inline = "$this reference";
            final Object active = getAssembler().getActive();
            if( active != null )
            {
              // $this can be either a page or a property
              if( active instanceof PageDescriptor )
              {
                addMessage( "reference tag: The current object is not a clipboardProperty" );
              }
            }
          }
          break;

        case 1: // named page
          propInfo = getAssembler().createReferenceInformation( name,
                                                                1,
                                                                getAssembler().getDefinition().getProperty( "pySourceStream" ),
                                                                null );
          // propInfo is still built so the property can be noted as used below, even though
          // inlining is refused.
          refType = null; // inlining a reference to a named page isn't supported
          inline = "name is a $this. reference";
          break;

        case 14: // parameter
          checkParamRef( name );
          inline = "parameter reference";
          break;

        // Other reference types keep their refType, so the mode and format checks below can reject
        // them as symbolic references.
        default:
          inline = "cannot classify name \"" + name + "\"";
          break;
      }
    }

    // Recording property use needs both the leaf property and its defining class. This runs for
    // named pages and failed property lookups too, not only for inlined references.
    if ( propInfo != null && propInfo.getLeafProperty() != null &&  propInfo.getClassLeafIsDefinedOn() != null )
    {
      // note the referenced property as used
      getAssembler().notePropertyUsed( propInfo.getClassLeafIsDefinedOn().getClassName(),
                                       propInfo.getLeafProperty(),
                                       propInfo.getParentsPageDesc());
    }

    // Lightweight information is collected only when the exact defining class is known, not a
    // guess.
    if ( propInfo != null && propInfo.doWeKnowExactClassLeafIsDefinedOn() && propInfo.getInitialClass() != null && propInfo.getClassLeafIsDefinedOn() != null )
    {
      collectLightweightPropertyInfo( propInfo.getInitialClass(), name, propInfo.getClassLeafIsDefinedOn(), propInfo.getLeafProperty(), propInfo.getParentsPageDesc(), false );
    }

    String mode = aTag.getAttributeVal( sAttributeModeLong );
    if( mode == null )
    {
      mode = aTag.getAttributeVal( sAttributeModeShort );
    }
    // An absent mode defaults to display, so in the later steps mode is null only in branches that
    // have also set an inline reason.
    if( mode == null )
    {
      mode = sModeDisplay;
    }
    else if ( isJSPExpression( mode ) )
    {
      mode = null;
      inline = "mode is JSP expression";
    }
    else if( mode.equalsIgnoreCase( sModeDisplay )
       || mode.equalsIgnoreCase( sModeInput )
       || mode.equalsIgnoreCase( sModeEditable ) )
    {
      // check if property usage is consistent with mode ...
      if( refType != null
       && refType.byteValue() != 0
       && refType.byteValue() != -1
       && refType.byteValue() != 14
       && refType.byteValue() != 1 )
      {
        // Any refType other than -1, 0, 1 or 14 is a symbolic reference, which cannot take these
        // modes; clearing mode keeps it out of the format checks.
        addMessage( "reference tag: You may not use mode " + mode + " with symbolic reference " + name );
        inline = "attempt to use mode \"" + mode + "\" with symbolic reference \"" + name + "\"";
        mode = null;
      }
    }
    else if ( ( mode.equalsIgnoreCase( "text" ) ) ||
              ( mode.equalsIgnoreCase( "block" ) )  ||
              ( mode.equalsIgnoreCase( "stream" ) ) ||
              ( mode.equalsIgnoreCase( "normal" ) ) ||
              ( mode.equalsIgnoreCase( "javascript" ) ) ||
              ( mode.equalsIgnoreCase( "richtext" ) ) )
    {
      // These modes are accepted but never inlined.
      inline = "mode is \"" + mode + "\"";
    }
    else if( mode.equalsIgnoreCase( "literal" ) )
    {
      inline = "mode is \"" + mode + "\"";

      // flag the rule as using mode literal
      if( getAssembler().isEditing() )
      {
        // The flag is written onto the rule being edited only while editing, not during runtime
        // assembly.
        getAssembler().getDefinition().getProperty( "pzHasModeLiteral" ).setValue( true );
      }

    }
    else
    {
      // not a recognized mode
      addMessage( "reference tag: " + mode + " is not recognized as a valid mode for this tag" );
      inline = "mode \"" + mode + "\" is invalid";
      mode = null;
    }

    String format = aTag.getAttributeVal( sAttributeFormatLong );
    if( format == null )
    {
      format = aTag.getAttributeVal( sAttributeFormatShort );
    }
    if ( isJSPExpression( format ) )
    {
      format = null;
      inline = "format is JSP expression";
    }
    else if( format == null )
    {
      // With no format attribute, the format comes from the stream name the dictionary holds for
      // the property's defining class, or "Default" when none is set. If the property is
      // unresolved, the format stays null.
      if ( propInfo != null && propInfo.getLeafProperty() != null && propInfo.getClassLeafIsDefinedOn() != null )
      {
        format = ((EngineDictionary.I)getAssembler().getDictionary()).getStreamName( propInfo.getClassLeafIsDefinedOn().getClassName(), propInfo.getLeafProperty() );
        if( format == null || format.length() == 0 )
        {
          // no stream name for the property: fall back to the Default format
          format = "Default";
        }
      }
    }
    else
    {
      // An explicit format is allowed only with display, input or editable; both mode and format
      // are cleared otherwise.
      if( mode != null
       && !mode.equalsIgnoreCase( sModeDisplay )
       && !mode.equalsIgnoreCase( sModeInput )
       && !mode.equalsIgnoreCase( sModeEditable ) )
      {
        addMessage( "reference tag: " + mode + " is not a valid mode when format is specified; display, input and editable are the only modes that are valid for format" );
        inline = "attempting to use mode \"" + mode + "\" with a format";
        mode = null;
        format = null;
      }
      if( refType != null )
      {
        // A parameter reference with a format is not reported to the user; it is only not inlined.
        if( refType.byteValue() == 14 )
        {
          // a format with a parameter reference is not inlined
          format = null;
          inline = "specified a format with a param reference";
        }
        else if( refType.byteValue() != 0
              && refType.byteValue() != 1
              && refType.byteValue() != -1 )
        {
          addMessage( "reference tag: You may not use a format with symbolic reference " + name );
          format = null;
          inline = "attempting to use a format with symbolic reference \"" + name + "\"";
        }
      }
    }

    ClipboardPage htmlPropertyDef = null;
    try
    {
      if( format != null )
      {
        // At runtime the Default format is never looked up. In other assembly states it is opened
        // like any named rule.
        if ( getAssembler().isRuntime() && "Default".equals( format ) )
        {
          // the Default format is not inlined at runtime
          inline = "Rule-HTML-Property Default is not inlined";
        }
        else
        {
          // it's a named rule
          // look up the rule
          final HashStringMap htmlPropertyKeys = new HashStringMap();
          htmlPropertyKeys.putString( "pxObjClass", "Rule-HTML-Property" );
          htmlPropertyKeys.putString( "pyStreamName", format );

          // The rule is looked up by class and stream name; a null result is reported and blocks
          // inlining.
          htmlPropertyDef = getAssembler().openRule( htmlPropertyKeys, false );
          if( htmlPropertyDef == null )
          {
            inline = "cannot find Rule-HTML-Property \"" + format + "\" at assembly time";
            addMessage( "reference tag: " + format + " is not recognized as a valid Rule-HTML-Property rule" );
          }
        }
      }
    }
    catch( final DatabaseException dbEx )
    {
      // Database failures are wrapped so callers only need to handle JSPException.
      throw new JSPException( "Database Error while performing JSP inlining", dbEx );
    }

    // Parameter checking uses the opened rule, which may be null when no format applies or the
    // lookup failed.
    if( getAssembler().isEditing() )
    {
      // in edit mode, validate the parameters
      checkParams( aVisitor, aTag, htmlPropertyDef );
    }

    // This comes after the validation steps, so messages are still recorded even when inlining is
    // switched off.
    if( noInlining() && !getAssembler().isEditing() )
    {
      return "noInlining was specified!";
    }

    if( htmlPropertyDef != null
     && htmlPropertyDef.getString( "pySourceStream" ).length() > MAX_INLINE_SIZE )
    {
      inline = "included stream is too big: " + htmlPropertyDef.getString( "pySourceStream" ).length() + " bytes";
    }

    // In editing mode null is returned even when inlining was refused, so handleTag keeps the
    // buffer and emits no fallback code.
    if( getAssembler().isEditing() )
    {
      // we're in edit mode. do not generate code
      return null;
    }

    if( inline == null )
    {
      // Parameter code, if any, is written here before the guarded block below, so the parameter
      // page variable is declared ahead of it.
      final String paramPage = generateJavaForParams( aTag );
      if( paramPage == null )
      {
        return "parameters prevent us from inlining";
      }

      // An empty result means no param tags were given. If the property itself declares HTML
      // property parameters, the default path is used so they still apply.
      if( paramPage.length() == 0 )
      {
        //  no parameters were passed here, but the property defines HTML property parameters: don't inline
        final Map propertyParams = ((EngineDictionary.I)getAssembler().getDictionary()).getHTMLPropertyParams( propInfo.getClassLeafIsDefinedOn().getClassName(), propInfo.getLeafProperty() );
        if ( propertyParams != null && !propertyParams.isEmpty() )
        {
          return "Rule-Obj-Property specifies parameters";
        }
      }

      final String currentPropertyVar = getUniqueID( "currentProperty" );
      addCode( "\tfinal ClipboardProperty " ).append( currentPropertyVar ).append( " = tools.getProperty(\"" ).append( name ).append( "\");\n" );
      // The generated guard re-checks at runtime that the property exists and sits on the class
      // assumed at assembly time. Otherwise the else branch runs the default handling written
      // below.
      addCode( "\tif (" ).append( currentPropertyVar ).append( " != null && " ).append( currentPropertyVar ).append( ".getParentPage().getClassName().equals(\"" ).append( propInfo.getClassLeafIsDefinedOn().getClassName() ).append( "\")) {\n" );
      final String prevPropertyVar = getUniqueID( "propPrevActive" );
      // The previous active property and input-mode flag are captured here and restored in the
      // generated finally block, so an exception in the included stream cannot leave them changed.
      addCode( "\t\tfinal ClipboardProperty " ).append( prevPropertyVar ).append( " = tools.putActive(" ).append( currentPropertyVar ).append( ");\n" );
      final String prevInputModeVar = getUniqueID( "prevInputMode" );
      addCode( "\t\tfinal boolean " ).append( prevInputModeVar ).append( " = tools.useModeInput();\n" );

      // mode is non-null here, because each branch that clears it also sets an inline reason.
      if ( mode.equalsIgnoreCase( sModeEditable ) )
        addCode( "\t\tpega.setEditable("+true+");\n" );
      else
        addCode( "\t\tpega.setEditable("+false+");\n" );

      // Input is enabled only for input or editable mode and when the leaf property has no special
      // access. Even then, the generated expression still needs input or editing enabled at
      // runtime and the property not to be protected.
      if( ( sModeInput.equalsIgnoreCase( mode ) || sModeEditable.equalsIgnoreCase( mode ) ) && ! propInfo.getLeafPropertyInfo().hasAccessSpecial() )
      {
        addCode( "\t\tpega.setModeInput((tools.hasInputEnabled()" )
          .append( "  || tools.hasEditableEnabled())" )
          .append( " && !" ).append( currentPropertyVar ).append( ".hasAttrProtected());\n" );
      }
      else
      {
        addCode( "\t\tpega.setModeInput(false);\n" );
      }

      String stackID = null;

      if( paramPage.length() > 0 )
      {
        stackID = getUniqueID( "stack" );
        // The frame is pushed before the try and popped in its finally, so it is removed on every
        // exit path.
        addCode( "\t\tfinal PRStackFrame " ).append( stackID ).append( " = ((PegaAPI) tools).pushStackFrame( " ).append( paramPage ).append( ", false, false, PRStackFrame.Type.APPEND_STREAM, \"Rule-HTML-Property\", \"" ).append( format ).append( "\" );\n" );
      }
      addCode( "\t\ttry {\n" );

      String refVar = null;
      if( sModeInput.equalsIgnoreCase( mode ) || sModeEditable.equalsIgnoreCase( mode ) )
      {
        refVar = getUniqueID( "currentPropertyRef" );
        addCode( "\t\t\tfinal String " ).append( refVar ).append( " = " ).append( currentPropertyVar ).append( ".getReference();\n" );
      }

      // refType is -1 here, since no other reference type reaches this point with a null inline
      // reason.
      final boolean handleResearchMode = (    refType.byteValue() == -1
                                           && ( sModeInput.equalsIgnoreCase( mode )
                                                || sModeEditable.equalsIgnoreCase( mode ) ) );

      // The generated code in research mode only reports the reference, and the else branch holds
      // the normal rendering; the brace opened here is closed after the show-me code.
      if( handleResearchMode )
      {
        addCode( "\t\t\tif (((PegaStreamAPI) tools).isResearchMode()) {\n" );
        addCode( "\t\t\t\tpega.researchPropertyReference(\"" ).append( mode ).append( "\", " ).append( refVar ).append( ");\n" );

        // If doing Research Mode, no need to check assembly time or runtime issues
        addCode("\t\t\t} else {\n");
      }

      if( sModeInput.equalsIgnoreCase( mode ) || sModeEditable.equalsIgnoreCase( mode ) )
      {
        getAssembler().addImport( "com.lanritec.belvarex.priv.context.PegaThread" );
        addCode( "\t\t\t\t((PegaThread) tools.getThread()).noteInputProperty(" ).append( refVar ).append(  ");\n" );
      }

      addCode( "\t\t\t\tpega.checkIfActivePropertyMissing();\n" );

      // include the Rule-HTML-Property stream
      getAssembler().addTraceInfo(htmlPropertyDef);
      // The included stream is identified by the rule class and the stream name of the rule
      // actually opened, not the raw format attribute.
      final ExpressionMap includedKeys = new ExpressionMap();
      includedKeys.putExpression( "pxObjClass", getAssembler().newStringExpression( "Rule-HTML-Property", true ) );
      includedKeys.putExpression( "pyStreamName", getAssembler().newStringExpression( htmlPropertyDef.getString( "pyStreamName" ), true ) );

      try
      {
        // A failure to add the stream is reported, but the surrounding generated code is still
        // completed so its braces stay balanced.
        getAssembler().addCode( includedKeys, "Stream" );
      }
      catch( final FirstUseAssemblerException ex )
      {
        addMessage( "reference tag: " + ex.getMessage() );
      }

      //  show-me information is inlined only for non-internal rules including a JSP-based rule
      final boolean isIncludingRuleInternal = "Internal".equals( getAssembler().getDefinition().getStringIfPresent( "pyMethodStatus" ) );
      // Show-me code is inlined only when the including rule is not marked Internal and the
      // included rule is JSP-based.
      final boolean isIncludedRuleDirectiveBased = ! getStreamTools().isJSPRule( htmlPropertyDef );
      if( ! isIncludingRuleInternal && ! isIncludedRuleDirectiveBased )
      {
        ShowMeImpl.oProperty.generateInlinedShowMe(htmlPropertyDef, getAssembler());
        ShowMeImpl.oDeclarative.generateInlinedShowMe(htmlPropertyDef, getAssembler());
      }

      if( handleResearchMode )
      {
        addCode( "\t\t\t}\n" );
      }

      // This finally pairs with the try opened before the reference variable, closing the stack
      // frame and restoring the saved state.
      addCode( "\t\t} finally {\n" );
      if( stackID != null )
      {
        addCode( "\t\t\tpega.popStackFrame(" ).append( stackID ).append( ", false);\n" );
      }

      addCode( "\t\t\ttools.putActive(" ).append( prevPropertyVar ).append( ");\n" );
      addCode( "\t\t\tpega.setModeInput(" ).append( prevInputModeVar ).append( ");\n" );
      addCode( "\t\t}\n" );
      addCode( "\t} else {\n" );

      // The default handling becomes the body of the generated else branch, used when the runtime
      // guard fails.
      super.handleTag( aTag, aVisitor );
      addCode( "\t}" );

      return null; // null == "no reason why we couldn't inline"
    }
    // A non-null reason tells handleTag to roll back and fall back to the default handling.
    return inline;
  }

  /**
   * Returns null, after adding a message, when neither "name" nor "n" is present.
   */
  private String getNameAttribute( final JSPNode.CustomTag aTag )
  {
    String name = aTag.getAttributeVal( sAttributeNameLong );
    if( name == null )
    {
      name = aTag.getAttributeVal( sAttributeNameShort );
      if( name == null )
      {
        addMessage( "reference tag: No \"name\" attribute specified." );
      }
    }
    return name;
  }

  /**
   * Returns "" when no parameter page is needed, null when the body prevents inlining, or else the
   * name of the generated page variable. The declaration and putString calls are written to the
   * code buffer only on that last path. For example, a param with name x and value 1 yields a
   * ParameterPage and a line that puts "1" under "x".
   */
  private String generateJavaForParams( final JSPNode.CustomTag aTag )
  {
    final JSPNode.Nodes children = aTag.getBody();
    if( children == null || children.size() == 0 )
    {
      // no body: no parameters to pass
      return "";
    }

    final String paramPageVar = getUniqueID( "params" );
    final StringBuilder java = new StringBuilder();
    // These two flags decide the page type: any name that starts with "." after normalization
    // needs the complex page.
    boolean needParamPage = false;
    boolean needComplexParamPage = false;

    // only whitespace and param tags may appear inside this tag
    for( int childIdx = 0; childIdx < children.size(); childIdx++ )
    {
      final JSPNode node = children.getNode( childIdx );
      // Whitespace between param tags is allowed; any other text means the body cannot become a
      // parameter page.
      if ( node instanceof JSPNode.TemplateText  )
      {
        final JSPNode.TemplateText textNode = ( JSPNode.TemplateText ) node;
        if ( !textNode.isWhitespace() )
        {
          // there's some content inside the customtag other than
          // the param tags, can't inline
          return null;
        }
      }
      else if( isPegaTag( node ) )
      {
        final JSPNode.CustomTag pegaTag = (JSPNode.CustomTag) node;
        if( pegaTag.getShortName().equals( "param" ) )
        {
          // it's a param tag
          String name  = pegaTag.getAttributeVal( "name" );
          final String ref  = pegaTag.getAttributeVal( "ref" );
          final String val = pegaTag.getAttributeVal( "value" );

          // An expression in name, value or ref cannot be resolved at assembly time, so any of
          // them blocks inlining.
          if( isJSPExpression( name ) )
          {
            return null;
          }

          // names starting with "." need a ComplexParameterPage
          name = getStreamTools().normalizeParamName( name );

          if( name.startsWith( "." ) )
          {
            needComplexParamPage = true;
          }
          else
          {
            needParamPage = true;
          }

          if( val != null )
          {
            if( isJSPExpression( val ) )
            {
              return null;
            }

            java.append( paramPageVar ).append( ".putString(\"" ).append( name )
                                      .append( "\", \"" ).append( StringUtils.escapeIntoJavaString( val ) ).append( "\");\n" );

          }

          // ref produces a runtime lookup of the referenced value, while value is copied in as an
          // escaped literal; a param with both emits two putString calls.
          if( ref != null )
          {

            if( isJSPExpression( ref ) )
            {
              return null;
            }

            java.append( paramPageVar ).append( ".putString(\"" ).append( name ).append( "\", pega.getValue(\"" )
                                      .append( StringUtils.escapeIntoJavaString( ref ) ).append( "\"));\n" );

          }
        }
        else
        {
          // this is not a param tag,we can't inline
          return null;
        }
      }
      else
      {
        // this is not a pega tag,we can't inline
        return null;
      }
    }

    // Reached when the body held only whitespace, so the caller treats it like a tag with no body.
    if( !needParamPage && ! needComplexParamPage )
    {
      // only whitespace was found: no parameter page is needed
      return "";
    }

    // add code to create a ParamPage variable.
    addCode( "final ParameterPage " ).append( paramPageVar ).append( " = new " );
    if ( needComplexParamPage )
    {
      addCode( "ComplexParameterPage((PegaStreamAPI) tools);\n" );
    }
    else
    {
      addCode( "ParameterPage();\n" );
    }
    addCode( java.toString() );

    return paramPageVar;
  }

  /**
   * Matches generateJavaForParams, which builds a ComplexParameterPage for names that begin with
   * ".".
   */
  @Override
  protected boolean acceptsComplexParams()
  {
    return true;
  }
}

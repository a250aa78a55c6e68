package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Assist the WhenTagHandler in generating Java to evaluate condition statement.
 * 
 */
public class WhenTestUtils
{
  /**
   * The current version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: WhenTestUtils.java 113561 2014-11-20 08:56:33Z DevUserF $"); //$NON-NLS-1$

  /**
   * LogHelper
   */
  private static final LogHelper oLog = new LogHelper(WhenTestUtils.class);

  // Key words mapped from the String when test to dynamic content
  private static final String MODE_INPUT = "$mode-input";   //$NON-NLS-1$
  private static final String MODE_DISPLAY = "$mode-display";   //$NON-NLS-1$
  private static final String SAVE = "$save";            //$NON-NLS-1$
  private static final String IS_PRESENT = "$is-present";       //$NON-NLS-1$
  private static final String HAS_VALUE = "$has-value";         //$NON-NLS-1$
  private static final String INPUT_ENABLED = "$input-enabled"; //$NON-NLS-1$
  
  private static final String THIS = "$this";             //$NON-NLS-1$
  private static final String THIS_VALUE = "$this-value";       //$NON-NLS-1$
  private static final String THIS_NAME = "$this-name";         //$NON-NLS-1$
  private static final String THIS_DEFINITION = "$this-definition"; //$NON-NLS-1$
  private static final String THIS_MESSAGE = "$this-message";   //$NON-NLS-1$
  private static final String THIS_QUALIFIER = "$this-qualifier";   //$NON-NLS-1$

  private static final String PAGE_NAME = "$page-name";           //$NON-NLS-1$
  private static final String PAGE_CLASS = "$page-class";         //$NON-NLS-1$
  private static final String PAGE_MESSAGE = "$page-message";     //$NON-NLS-1$
  private static final String PAGE_ALL_MESSAGES = "$page-allmessages";        //$NON-NLS-1$
  private static final String PAGE_DEFINITION = "$page-definition";       //$NON-NLS-1$

  private static final String STREAM_DEFINITION = "$stream-definition";   //$NON-NLS-1$
  private static final String STREAM_HANDLE = "$stream-handle";         //$NON-NLS-1$
  

  public enum Operator
  {
    EQUALS, NOT_EQUALS, 
    GREATER_THAN, GREATER_THAN_OR_EQUAL_TO, 
    LESS_THAN, LESS_THAN_OR_EQUAL_TO,
    AND, OR
  };
  
  /**
   * Only AND and OR combine boolean operands; the comparison operators do not.
   */
  public static boolean isOperatorImplyingBoolean(Operator aInput)
  {
    return (aInput == Operator.AND) || (aInput == Operator.OR);
  }
  
  // -------------------------------------------
  // interpretString()
  //  Input: String potentially representing a data element
  //  Output: Dynamic expression returning a Java String
  // -------------------------------------------
  public static IScalarPart interpretString(StreamBuilderAssembler aAssembler, String aInput)
  {
    // Keywords are matched ignoring case. The first matching branch wins, so prefix checks such as
    // $save must stay ahead of exact matches that share the prefix.
    if(aInput.startsWith("$"))
    {
      // At this point, could have resolved these but better to resolved later
      if(aInput.equalsIgnoreCase(MODE_INPUT))
      {
        return BooleanDirective.MODE_INPUT;
      }
      else if(aInput.equalsIgnoreCase(MODE_DISPLAY))
      {
        return BooleanDirective.MODE_DISPLAY;
      }
      else if(aInput.regionMatches(true, 0, SAVE,0, SAVE.length()))
      {
        // Any input that starts with $save, in any case, is taken here and must contain "(name)"
        // or the parse throws.
        return ScalarDirective.createSaveDirective(aInput);
      }
      else if(aInput.toLowerCase().startsWith(IS_PRESENT))
      {
        return BooleanDirective.createIsPresentDirective(aInput);
      }
      else if(aInput.toLowerCase().startsWith(HAS_VALUE))
      {
        return BooleanDirective.createHasValueDirective(aInput);
      }
      else if(aInput.equalsIgnoreCase(INPUT_ENABLED))
      {
        // Input enabled
        return BooleanDirective.INPUT_ENABLED;
      }
      else if(aInput.equalsIgnoreCase(THIS_VALUE))
      {
        // $this-value maps to ScalarDirective.THIS_VALUE
        return ScalarDirective.THIS_VALUE;
      }
      else if(aInput.regionMatches(true, 0, THIS_DEFINITION, 0, THIS_DEFINITION.length()))
      {
        // $this-definition is tested before the exact $this match. Only $this-value and
        // $this-definition run before it, so both are tested ahead of the plain $this case.
        return ScalarDirective.createThisDefinitionDirective(aInput);
      }
      else if(aInput.equalsIgnoreCase(THIS))
      {
        // $this maps to ScalarDirective.THIS_VALUE
        return ScalarDirective.THIS_VALUE;
      }
      else if(aInput.equalsIgnoreCase(THIS_NAME))
      {
        // $this-name maps to ScalarDirective.THIS_NAME
        return ScalarDirective.THIS_NAME;
      }
      else if(aInput.equalsIgnoreCase(THIS_MESSAGE))
      {
        return ScalarDirective.THIS_MESSAGE;
      }
      else if(aInput.equalsIgnoreCase(PAGE_NAME))
      {
        return ScalarDirective.PAGE_NAME;
      }
      else if(aInput.equalsIgnoreCase(PAGE_CLASS))
      {
        return ScalarDirective.PAGE_CLASS;
      }
      else if(aInput.equalsIgnoreCase(PAGE_MESSAGE))
      {
        return ScalarDirective.PAGE_MESSAGE;
      }
      else if(aInput.equalsIgnoreCase(PAGE_ALL_MESSAGES))
      {
        return ScalarDirective.PAGE_ALL_MESSAGES;
      }
      else if(aInput.regionMatches(true, 0, PAGE_DEFINITION, 0, PAGE_DEFINITION.length()))
      {
        return ScalarDirective.createPageDefinitionDirective(aInput);
      }
      else if(aInput.regionMatches(true, 0, STREAM_DEFINITION, 0, STREAM_DEFINITION.length()))
      {
        return QuotedString.createStreamDefinitionDirective(aAssembler, aInput);
      }
      else if(aInput.equalsIgnoreCase(STREAM_HANDLE))
      {
        // $stream-handle becomes the stream definition's pzInsKey as a quoted string.
        return new QuotedString(aAssembler.getDefinition().getString("pzInsKey")); //$NON-NLS-1$
      }
    }


    // A $ term that matched no keyword drops through and is handled as an ordinary term.
    if(aInput.indexOf(':') != -1)
    {
      // Only $this:TYPE_... is accepted; other Java method lookups are rejected.
      if(aInput.regionMatches(true, 0, (THIS + ":"), 0, (THIS + ":").length()))
      {
        // Example: "$this:TYPE_X" leaves "TYPE_X". The $this prefix is matched ignoring case, but
        // "TYPE_" must be upper case.
        String remainder = aInput.substring(THIS.length() + 1); // Where 1 represents the ':'
        if(remainder.startsWith("TYPE_"))  //$NON-NLS-1$
        {
          // Linear code: if($this:TypeName)
          return BooleanDirective.createTypeDirective(remainder);
        }
        else
        {
          throw new IllegalStateException("Not procesing Java method lookups");
        }
      }
      else
      {
        throw new IllegalStateException("Not procesing Java method lookups");
      }
    }
    else if(aInput.indexOf('.') != -1)
    {
      // Decimal numbers cannot be inlined; anything else is a clipboard reference
      try
      {
        // Example: "1.5" parses and is rejected; "Page.Prop" fails to parse and becomes a
        // clipboard reference.
        Double.parseDouble(aInput);
        throw new IllegalStateException("Unable to inline numbers");
      }
      catch (NumberFormatException nfEx)
      {
        return new ClipboardReference(aInput);
      }
    }
    else
    {
      // Single term may be one of 4 cases: reference, literal, boolean, number
      if(aInput.equals("true"))     //$NON-NLS-1$
      {
        return new QuotedString("true");          //$NON-NLS-1$
      }
      else if(aInput.equals("false")) //$NON-NLS-1$
      {
        return new QuotedString("false");         //$NON-NLS-1$
      }
      else if(aInput.equals(""))    //$NON-NLS-1$
      {
        return new QuotedString("");              //$NON-NLS-1$
      }

      // Only int-range integers count as numbers. A value too large for int fails the parse and
      // becomes an ambiguous term.
      boolean numberFlag = false;

      try
      {
        // Permit signed integers
        if(aInput.charAt(0) == '+')
        {
          Integer.parseInt(aInput.substring(1));
          numberFlag = true;
        }
        else
        {
          Integer.parseInt(aInput);
          numberFlag = true;
        }
      }
      catch (NumberFormatException nfEx)
      {
        // Values other than numbers follow
      }

      // No parse errors means this is a number.
      if(numberFlag)
      {
        throw new IllegalStateException("Unable to inline numbers");
      }

      // Anything else is treated as an ambiguous single term.
      return new AmbiguousTerm(aInput);
    }
  }
}

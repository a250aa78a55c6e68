package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link AlertStringOperationsHelper} methods deal with string operations and lower level helper methods.
 * 
 */
public class AlertStringOperationsHelper
{

  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: AlertStringOperationsHelper.java 0 2019-10-10 14:59:40Z - $");
  private static final LogHelper oLog = new LogHelper(AlertStringOperationsHelper.class);

  /**
   * Builds a ";"-terminated list of up to aDepth frame labels walking from aStackFrame back
   * through getPrevious(), then a count of frames left out. With 8 frames and depth 5 it ends "3
   * additional frames in stack;"; a depth of 0 or less lists no labels.
   */
  public static String buildStackFrameTrace(PRStackFrame aStackFrame, int aDepth)
  {
    int framesTraversed = 0;
    StringBuilder sb = StringBuilderFactory.acquire();
    for(PRStackFrame thisFrame = aStackFrame; thisFrame != null; thisFrame = thisFrame.getPrevious())
    {
      // The counter still advances past aDepth so the whole chain is counted for the trailing
      // line, even though later labels are not appended.
      if(++framesTraversed <= aDepth)
      {
        lhEncodeAlertString(sb, thisFrame.getLabel());
        sb.append(";");
      }
    }
    // Add a line to show how many frames were not traced
    sb.append((framesTraversed <= aDepth) ? "0" : (Object) Integer.valueOf(framesTraversed - aDepth)).append(" additional frames in stack;");
    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Encode string for text-based alert file
   * 
   * @param aString string to encode
   * @return the encoded string, or the input itself if it is blank
   */
  public static String lhEncodeString(String aString)
  {
    // Null, empty and whitespace-only input is returned unchanged, so a null stays null instead of
    // becoming "".
    if (StringUtils.isBlank(aString))
    {
      return aString;
    }

    StringBuilder sb = StringBuilderThreadLocalContainer.acquire(512);

    lhEncodeAlertString(sb, aString);

    String s = StringBuilderThreadLocalContainer.exchangeForString(sb);

    return s;
  }

  /***
   * Convert parameterpage members to string for inclusion in AES alert
   * 
   * @param aParameters Name-Value map (all values expected to be Strings)
   * @param aTruncateContents flag to indicate that contents should be truncated
   * @param context Alert building context that may contain call-back method to obfuscate contents of select parameter page members
   * @return Combined string with all "key" = "value" elements separated by ";"
   */

  public static String lhProcessParameterPage(StringMap aParameters, boolean aTruncateContents, AlertBuildContext context)
  {
    StringBuilder result = StringBuilderFactory.acquire(4096);
    Iterator iterator = aParameters.entrySet().iterator();

    boolean allowedKeywordsMode = context.filterType() == AlertBuildContext.ParameterPageFilterType.ALLOWED;
    while(iterator.hasNext())
    {
      Map.Entry parameter = (Map.Entry) iterator.next();
      Object parameterKey = parameter.getKey();
      lhEncodeAlertString(result, parameterKey.toString());
      result.append("=");

      boolean removeParameterValue;
      String processedValue = "";
      if(allowedKeywordsMode)
      {
        // In allowed mode anything not listed is removed; in the other mode only listed keys are
        // removed. The cast assumes every key is a String.
        removeParameterValue = !context.allowedKeyword((String) parameterKey);
      }
      else
      {
        removeParameterValue = context.obfuscateKeyword((String) parameterKey);
      }
      if(removeParameterValue)
      {
        processedValue = "[removed]";
      }
      else
      {
        Object parameterValue = parameter.getValue();
        if(parameterValue != null)
        {
          if(parameterValue instanceof String)
          {
            processedValue = (String) parameterValue;
          }
          else
          {
            processedValue = parameterValue.toString();
          }
        }
      }
      // A limit of -1 turns truncation off. The "+" marks a cut value, so with a limit of 10 a
      // 15-character value becomes 10 characters plus "+". The cut happens before encoding, so the
      // encoded value can still be longer.
      if(aTruncateContents && context.maxIndividualValueLen() > -1 && processedValue.length() > context.maxIndividualValueLen())
      {
        processedValue = processedValue.substring(0, context.maxIndividualValueLen()) + "+";
      }
      lhEncodeAlertString(result, processedValue);
      result.append(";");

      // The total limit is checked only after a whole entry is appended, so the result can go past
      // it by one entry. "+=+;" marks that later entries were dropped.
      if(aTruncateContents && context.maxFullValueLen() > -1 && result.length() > context.maxFullValueLen())
      {
        result.append("+=+;");
        break;
      }

    }

    return StringBuilderFactory.exchangeForString(result);
  }

  /***
   * 
   * @param aBuffer buffer to append encoded data
   * @param s string to encode
   */
  private static void lhEncodeAlertString(StringBuilder aBuffer, String s)
  {
    if (s == null)
    {
      return;
    }
    int iLen = s.length();
    for(int i = 0; i < iLen; i++)
    {
      char ch = s.charAt(i);
      // skip control characters and anything outside printable ASCII
      if ((ch < ' ') || (ch >= '\u007f'))
      {
        continue;
      }
      switch(ch)
      {
        case ';':
          aBuffer.append("SEMICOLON");
          break;
        case '=':
          aBuffer.append("EQUALS");
          break;
        case '*':
          aBuffer.append("ASTERISK");
          break;
        case '\\':
          aBuffer.append("\\\\");
          break;
        // These cases are never reached, because control characters are already skipped above.
        case '\n':
        case '\r':
          break;
        default:
          aBuffer.append(ch);
          break;
      }
    }
  }
}

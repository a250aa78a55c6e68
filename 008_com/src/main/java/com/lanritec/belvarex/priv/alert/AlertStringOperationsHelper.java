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

public class AlertStringOperationsHelper
{
  
  private static final String VERSION = ModuleVersion.register("$Id:$"); 
  private static final LogHelper oLog = new LogHelper(AlertStringOperationsHelper.class);  

  /** Given a stack frame and a depth will construct a stack trace */
  public static String buildStackFrameTrace(final PRStackFrame aStackFrame, final int aDepth)
  {
    int framesTraversed = 0;
    final StringBuilder sb = StringBuilderFactory.acquire();
    
    for (PRStackFrame thisFrame = aStackFrame; thisFrame != null; thisFrame = thisFrame.getPrevious())
    {
      // Counting goes on past the depth limit so that the number of left-out frames can be
      // reported.
      if (++framesTraversed <= aDepth)
      {
        lhEncodeAlertString(sb, thisFrame.getLabel());
        sb.append(";");
      }
    }
    
    // Example: 8 frames with depth 5 gives five labels, then "3 additional frames in stack;".
    sb.append((framesTraversed <= aDepth) ? "0" : framesTraversed-aDepth);
    sb.append(" additional frames in stack;");
    
    return StringBuilderFactory.exchangeForString(sb);
  }
  
  /** Applies the AES encode function to encode the string in a manner which
   * can be handled by AES. If the aString is blank, it will be returned.
   * 
   * @param aString is the string to be encoded
   * @return the encoded string to be handled by AES
   */
  public static String lhEncodeString(final String aString) 
  {
    // Blank input, including null, is returned unchanged, so null stays null.
    if (StringUtils.isBlank(aString))
    {
      return aString;
    }
    
    final StringBuilder sb = StringBuilderThreadLocalContainer.acquire(512);
    lhEncodeAlertString(sb, aString);
    
    return StringBuilderThreadLocalContainer.exchangeForString(sb);    
  }
  
  /** Encodes the string contained in aString and appends it to the end of aBuffer in a format
   * which can be consumed by AES.
   * 
   * @param aBuffer the buffer to which the encoded data will be appended.
   * @param aData the data to set into the buffer in an encoded format. 
   */
  private static void lhEncodeAlertString(final StringBuilder aBuffer, final String aData) 
  {
    if (aData == null)
    {
      return;
    }
    
    // encode as needed
    
    final int length = aData.length();
    for (int i = 0; i < length; i++) 
    {
      final char c = aData.charAt(i);
      // Control characters and anything outside printable ASCII are dropped, so the CR and LF
      // cases below never fire.
      if (c < 32 || c > 126)
      {
        // skip non-printable characters
        continue;
      }   
      
      switch (c) 
      {
        // ';', '=' and '*' are replaced by words because ';' and '=' separate key=value pairs in
        // the encoded string.
        case ';':aBuffer.append("SEMICOLON"); break;
        case '=':aBuffer.append("EQUALS"); break;
        case '*':aBuffer.append("ASTERISK"); break;
        case '\\': aBuffer.append("\\\\"); break;
        case '\r':
        case '\n': break;
        default: aBuffer.append(c); break;
      }
    }
  } 

  /** Will process a string map and return a concatenated string containing the data in a format
   * which can be handled by AES. 
   * 
   * @param aParameters the parameter page data to be processed
   * @param aTruncateContents if it's true, the parameter page data will be truncated in case it's too big and break our
   * AES backend
   * @param context the context deciding which values are removed and how values are truncated
   * @return a concatenated string containing the data in a format which can be handled by AES.
   */
  public static String lhProcessParameterPage(final StringMap aParameters, final boolean aTruncateContents, AlertBuildContext context) 
  {
    final StringBuilder result = StringBuilderFactory.acquire(4096);
    // aParameters must not be null, or this throws NullPointerException.
    final Iterator iterator = aParameters.entrySet().iterator();
    
    boolean allowedKeywordsMode = context.filterType() == AlertBuildContext.ParameterPageFilterType.ALLOWED;
    
    while (iterator.hasNext())
    {
      final Map.Entry parameter = (Map.Entry)iterator.next();
      final Object parameterKey = parameter.getKey();
      lhEncodeAlertString(result, parameterKey.toString());
      result.append("=");
      String processedValue = "";

      boolean removeParameterValue;
      
      if (allowedKeywordsMode)
      {
        // if any not allowed for parameter page, call it out
        removeParameterValue = !context.allowedKeyword((String) parameterKey);
      }
      else
      {
        removeParameterValue = context.obfuscateKeyword((String) parameterKey);
      }
      
      if (removeParameterValue)
      {
          processedValue = "[removed]";
      }
      else
      {
        final Object parameterValue = parameter.getValue();
        if (parameterValue != null)
        {
          if (parameterValue instanceof String)
          {
            processedValue = (String)parameterValue;
          }
          else
          {
            processedValue = parameterValue.toString();
          }
        }
      }

      // A limit of -1 turns the check off. Example: limit 4 and "abcdefg" give "abcd+".
      if (aTruncateContents && context.maxIndividualValueLen()>-1 && processedValue.length() > context.maxIndividualValueLen()) 
      {
    	  processedValue = processedValue.substring(0, context.maxIndividualValueLen()) + "+";
      }
      
      lhEncodeAlertString(result, processedValue);
      result.append(";");

      // check if generated parameter page larger than cutoff.
      if (aTruncateContents && context.maxFullValueLen()>-1 && result.length() > context.maxFullValueLen())
      {
        // mark the truncation and stop adding parameters
        result.append("+=+;");
        break;
      }
    }
    return StringBuilderFactory.exchangeForString(result);
  }
    
}

/*
 * Replaces literal values in a SQL select query with ?. One scan collects each quoted literal
 * whose opening quote follows =, <, > or a spaced LIKE. Each collected span is then replaced
 * wherever its text occurs, and numbers after =, < or > are replaced by regular expressions.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class AuditLogSelectQueryUtil
{
  private static final String VERSION = ModuleVersion.register("$Id: AuditLogSelectQueryUtil.java 205212 2016-07-26 06:09:16Z JaneDoe $");
  /**
   * Operator, optional whitespace, optional minus sign, then a number with an optional fraction,
   * e.g. "= -3.5".
   */
  private static final String REGEX4NOEQ = "=\\s*-?\\d+(\\.\\d+)?";  
  private static final String REGEX4NOLT = "<\\s*-?\\d+(\\.\\d+)?";
  private static final String REGEX4NOGT = ">\\s*-?\\d+(\\.\\d+)?";
  private static final String SYMBOL = "?";
  
  //This is private Constructor
  private AuditLogSelectQueryUtil() 
  {
  }
  
  /**
   * Null or empty input comes back unchanged. Example: "a = 'x' and b > 5" gives "a = ? and b >?".
   */
  public static String getSelectQueryWithPrepValuesRemoved(String query)
  {
    if ( query != null && !query.isEmpty())
    {
      String result = new String(query);
      int length = query.length();
      boolean isOpen = false; //keeps track of opening quote
      boolean isClose= false; //keeps track of matching quote
      List<String> matches = new ArrayList<String>();
      StringBuilder stringBuilder = new StringBuilder();
      
      for(int index = 0; index < length; index++)
      {
        if(query.charAt(index) == '\'' && isOpen == false)
        {
          if(isValidSQLKey(result, index-1)) 
          {
            isOpen = true;
          }
        }
        else if (query.charAt(index) == '\'' && isOpen == true)
        {
          // The closing quote ends the span; isClose makes the block below append it and store the
          // finished span.
          isOpen = false;
          isClose = true;
        }
        if(isOpen == true)
        {
          stringBuilder.append(query.charAt(index));
        }
        if(isClose == true)
        {
          stringBuilder.append(query.charAt(index));
          matches.add(stringBuilder.toString());
          stringBuilder = new StringBuilder();
          isOpen = false;
          isClose = false;
        }
      }
      for(String eachMatch: matches)
      {
        result = result.replace(eachMatch, SYMBOL);
      }
      // Runs after the quoted replacement, so digits that were inside quotes are already masked.
      result = result.replaceAll(REGEX4NOEQ,"=?");
      result = result.replaceAll(REGEX4NOGT,">?");
      result = result.replaceAll(REGEX4NOLT,"<?");
      return result;

    }
    else
    {
      return query;
    }
  }
  
  /**
   * Walks back from startIndex, skipping spaces. It is true at the first =, < or >; otherwise it
   * is true only if the next four characters spell LIKE in any case with a space before them, as
   * in "name LIKE 'a%'". Index 0 is never examined, so a startIndex of -1 or 0 returns false.
   */
  private static boolean isValidSQLKey(String sql, int startIndex)
  {
    StringBuilder stringBuilder = new StringBuilder();
    boolean isValid = false;
    int position = startIndex;
    while ( position > 0)
    {
      if (sql.charAt(position) == ' ')
      {
        // Don't add whitespace to the string builder and continue back a character.
        --position;
        continue;
      }
      else if (sql.charAt(position) == '=' || sql.charAt(position) == '<' || sql.charAt(position) == '>')
      {
         isValid = true;
         break;
      }
      stringBuilder.insert(0, sql.charAt(position));
      --position;
      if(stringBuilder.length() == 4 && "like".equalsIgnoreCase(stringBuilder.toString()))
      {
        if (position >= 0 && sql.charAt(position) == ' ') // whitespace before the keyword
          isValid = true;
        else
          isValid = false;
        break;
      }
      else if (stringBuilder.length() >=4)   
      {
        isValid = false;
       break;
      }
    }
    return isValid;
  }
  //End of class
}

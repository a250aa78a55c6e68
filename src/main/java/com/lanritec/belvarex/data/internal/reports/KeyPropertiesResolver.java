/*
 * Adds a report's row key properties to its list of output fields. isValidPreConditions lets it
 * run only when a row key is requested and the report is neither a summary nor a distinct-rows
 * query. resolveContent then appends any missing keys to .pyFields.pyListFields, and
 * isValidPostConditions throws SkipProcessingException once the step page holds a message. Keys
 * come from the class definition when the class is mapped to an external table, and from
 * .pySource.pyRowKeyInfo.pyRowKeys otherwise.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;

public class KeyPropertiesResolver extends Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: KeyPropertiesResolver.java 163643 2015-11-17 08:20:01Z developer $");
  
  /**
   * Captured once from the context at construction; its .pyClassName names the class whose keys
   * are added.
   */
  private ClipboardPage primaryPage;  
  private Context context;
  
  /**
   * @param context
   *          context on which it will execute
   */
  private KeyPropertiesResolver(Context context)
  {
    this.primaryPage = context.getPrimaryPage();
    this.context = context;
  }
  
  public static KeyPropertiesResolver getInstance(Context context)
  {
    return new KeyPropertiesResolver(context);
  }
  
  /**
   * Returns false without throwing for summary reports, for distinct-row queries, and whenever
   * pyGetRowKey is anything other than true, including empty.
   */
  protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage)
    throws SkipProcessingException
  {
    String isSummary = stepPage.getString(".pxIsSummary");
    if (isSummary.equalsIgnoreCase("true"))
    {
      return false;
    }
    
    String getDistinctRows = stepPage.getString(".pyGetDistinctRows");
    if (getDistinctRows.equalsIgnoreCase("true"))
    {
      return false;
    }
    
    String getRowKey = stepPage.getString(".pySource.pyRowKeyInfo.pyGetRowKey");
    if (!getRowKey.equalsIgnoreCase("true"))
    {
      return false;
    }
    return true;
  }
  
  protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage)
    throws SkipProcessingException
  {
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("KeyPropertiesResolver");
    }
    return true;
  }
  
  /**
   * This method adds the key properties in the fields list.
   */
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage)
    throws SkipProcessingException
  {
    ClipboardProperty fieldsProp = stepPage.getProperty(".pyFields");
    ClipboardProperty listFieldsProp = fieldsProp.getProperty(".pyListFields");
    
    String baseClassName = primaryPage.getString(".pyClassName");
    
    boolean isMappedToExternal = false;
    // If getClassDefinition throws, the flag stays false and the row-key list below is used. If
    // the throw comes after the class was found to be external, neither source finishes and only
    // the message remains.
    try
    {
      ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(baseClassName, context);
      if (classDefinition != null)
      {
        if (classDefinition.isMappedToExternalTable())
        {
          isMappedToExternal = true;
          for (Iterator keysIter = classDefinition.getKeyPropertyList().iterator(); keysIter.hasNext();)
          {
            String propertyName = (String) keysIter.next();
            if (RDDatabaseUtils.getColumnForProperty(baseClassName, propertyName, context) != null)
            {
              // External key names are matched with a leading dot, while row keys below are
              // compared as given; a key with no mapped column is not added.
              if (RDCommonUtils.findInPageList("." + propertyName, ".pyFieldName", listFieldsProp).isEmpty())
              {
                ClipboardPage cPageFieldToAdd = listFieldsProp.getPageValue(-1);
                cPageFieldToAdd.putString("pyFieldName", propertyName);
                cPageFieldToAdd.putString("pyFieldLabel", propertyName);
                cPageFieldToAdd.putString("pySortOrder", "99999");
              }
            }
          }
        }
      }
    }
    catch (DatabaseException dbe)
    {
      stepPage.addMessage(dbe.getMessage());
    }
    
    if (!isMappedToExternal)
    {
      // Also taken when the class definition is null, not only for internally mapped classes.
      Iterator iterKeyList = stepPage.getProperty(".pySource.pyRowKeyInfo.pyRowKeys").iterator();
      while (iterKeyList.hasNext())
      {
        ClipboardProperty cPropKey = (ClipboardProperty) iterKeyList.next();
        String strKeyName = cPropKey.getStringValue();
        if (strKeyName == null || strKeyName.equals(""))
        {
          continue;
        }
        
        if (RDCommonUtils.findInPageList(strKeyName, ".pyFieldName", listFieldsProp).isEmpty())
        {
          ClipboardPage cPageFieldToAdd = listFieldsProp.getPageValue(-1);
          cPageFieldToAdd.putString("pyFieldName", strKeyName);
          cPageFieldToAdd.putString("pyFieldLabel", strKeyName);
          cPageFieldToAdd.putString("pySortOrder", "99999"); //Default this to a high number
        }
      }
    }
    // Writes the list, possibly extended, back onto the fields page.
    fieldsProp.getPageValue().put(listFieldsProp);
  }
}

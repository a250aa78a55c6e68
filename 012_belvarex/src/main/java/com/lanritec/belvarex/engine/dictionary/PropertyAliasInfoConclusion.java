/*
 * Holds the property alias rules found for one property name, one PropertyAliasInfoImpl per rule
 * instance, aligned by index with the entry codes and instance keys kept by
 * PropertyInfoConclusion. The constructor builds the list from a Rule-Obj-Property-Alias query,
 * and getPropertyAliasInfo picks one entry by class and ruleset list. Serialization writes only
 * the inherited state; on reading, each alias rule is reopened from the thread's database by its
 * instance key.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.RulesetList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

class PropertyAliasInfoConclusion extends PropertyInfoConclusion
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: PropertyAliasInfoConclusion.java,v 1.11 2006/04/26 21:10:51 devuser Exp $");

  static final long serialVersionUID = 1605070119251920000L;

  private PropertyAliasInfoImpl[] mPropertyAliasInfoList;
  
  static final String sType = "Property Alias";
  static final String sVersion = "5";
  static final int sTypeID = 1;


  public PropertyAliasInfoConclusion()
    {
    }


  public PropertyAliasInfoConclusion(String aPropertyName)
    {
    ClipboardPage outputPage = initialize("Rule-Obj-Property-Alias", aPropertyName);
    ClipboardProperty propElem;
    
    int resultCount = outputPage.getInteger("pxResultCount");
    
    // The array is sized from pxResultCount and filled in pxResults order, so element i pairs with
    // entry code i.
    mPropertyAliasInfoList = new PropertyAliasInfoImpl[resultCount];
    
    ClipboardProperty listProp = outputPage.getProperty("pxResults");
    
    Iterator iter = listProp.iterator();
    int count = 0;
    
    while (iter.hasNext())
      {
      propElem = (ClipboardProperty)iter.next();
      mPropertyAliasInfoList[count]  = new PropertyAliasInfoImpl(mEntryCodeList[count], propElem.getPageValue());
      count++;
      }    
    }


  public String getType()
    {
    return sType;
    }


  /**
   * Rebuilds the alias list after the base fields are read, since writeObject stores none of it; a
   * database failure on any instance becomes a PRRuntimeException naming this conclusion.
   */
  private void readObject(ObjectInputStream in)
                         throws IOException, ClassNotFoundException
    {
    ClipboardPage propDef;

    readPropertyInfoConclusion(in);

    mPropertyAliasInfoList = new PropertyAliasInfoImpl[mNumProperties];
    for(int i = 0; i < mNumProperties; i++)
      {
      try
        {
         propDef = ThreadContainer.get().getDatabase()
                                       .open(mInstanceKeyList[i], false);
        }
      catch(DatabaseException ex)
        {
        throw new PRRuntimeException("caught db exception while reading " +
                                           "rule-obj-property-alias conclusion "  + 
                                           mName + ": " + ex.getMessage());
        }

      mPropertyAliasInfoList[i] = new PropertyAliasInfoImpl(mEntryCodeList[i],
                                                  propDef);
      }
    }
  
  
  private void writeObject(ObjectOutputStream out)
                          throws IOException
    {
    super.writePropertyInfoConclusion(out);
    }


  public ImmutablePropertyAliasInfo getPropertyAliasInfo(String aClassName,
                                                   RulesetList aRuleSetList)
  {
    // getIndex returns -1 when no entry fits the class and ruleset list, which is passed on as
    // null.
    int index = getIndex(aClassName, aRuleSetList, false);

    if(index == -1)
      {
      return null;
      }

    return mPropertyAliasInfoList[index];
  }
  
  
  /**
   * Alias rules depend on their pyPropertyName key; keys of any other rule class yield null.
   */
  public String getNameFromDependency(StringMap aPotentialDependencyKeys)
  {
    // for property alias rules, the dependency name is the pyPropertyName
    if(aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-Property-Alias"))
    {
      return aPotentialDependencyKeys.getString("pyPropertyName");
    }
    else
    {
      return null;
    }
  }
}

/*
 * Specialises PropertyInfoConclusion for property aliases: the inherited initialize builds the
 * entry code and instance key lists from Rule-Obj-Property-Alias results for one name, and this
 * class keeps a parallel array of PropertyAliasInfoImpl objects. getPropertyAliasInfo uses the
 * inherited getIndex to pick the entry for a class and rule set list. Only the inherited state is
 * serialized; reading reopens each alias page from the thread's database by instance key to
 * rebuild the array.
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

/*********************************************************************/
class PropertyAliasInfoConclusion extends PropertyInfoConclusion {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PropertyAliasInfoConclusion.java,v 1.16 2007/04/20 13:44:18 devuser Exp $");

	static final long serialVersionUID = 1605070119251920000L;
  /**
   * Parallel by index to mEntryCodeList and mInstanceKeyList; built in the constructor or in
   * readObject, and not written by writeObject.
   */
  private PropertyAliasInfoImpl[] mPropertyAliasInfoList;

  /**
   * Type name, version and type ID under which DictionaryCache reaches this conclusion through
   * ConclusionCache; sType is one of the names DictionaryCache clears and dumps.
   */
  static final String sType="Property Alias";
  static final String sVersion="8";
  static final int sTypeID=1;


/*********************************************************************/

  PropertyAliasInfoConclusion() {
  }

/*********************************************************************/
  PropertyAliasInfoConclusion(String aPropertyName) {
    // build the page
    ClipboardPage outputPage = initialize("Rule-Obj-Property-Alias", aPropertyName);

    // The array is sized from pxResultCount and filled by walking pxResults, pairing element i
    // with mEntryCodeList[i]; the count and both lists must agree with what initialize stored.
    int resultCount = outputPage.getInteger("pxResultCount");
    mPropertyAliasInfoList = new PropertyAliasInfoImpl[resultCount];

    ClipboardProperty listProp = outputPage.getProperty("pxResults");
    Iterator iter = listProp.iterator();
    int count = 0;
    while (iter.hasNext()) {
      ClipboardProperty propElem = (ClipboardProperty) iter.next();
      mPropertyAliasInfoList[count] = new PropertyAliasInfoImpl(mEntryCodeList[count], propElem.getPageValue());
      count++;
    }
  }

/*********************************************************************/
  public String getType() {
    return sType;
  }

/*********************************************************************/
  public int getTypeID() {
    return sTypeID;
  }

/*********************************************************************/
  public String getVersion() {
    return sVersion;
  }

/*********************************************************************/

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    readPropertyInfoConclusion(in);
    // Rebuilds the array: each inherited instance key is opened again, which needs an active
    // thread, and a database error becomes a PRRuntimeException naming this conclusion.
    mPropertyAliasInfoList = new PropertyAliasInfoImpl[mNumProperties];
    for (int i = 0; i < mNumProperties ; i++) {
      ClipboardPage propDef = null;

      try {
        propDef = ThreadContainer.get().getDatabase().open(mInstanceKeyList[i], false);
      } catch (DatabaseException ex) {
        throw new PRRuntimeException("caught db exception while reading rule-obj-property-alias conclusion " + mName + ": " + ex.getMessage());
      }

      mPropertyAliasInfoList[i] = new PropertyAliasInfoImpl(mEntryCodeList[i], propDef);
    }
  }

/*********************************************************************/
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Writes only the parent's state; readObject rebuilds the alias array from the database.
    super.writePropertyInfoConclusion(out);
  }


/*********************************************************************/
  public ImmutablePropertyAliasInfo getPropertyAliasInfo(String aClassName, RulesetList aRuleSetList) {
    // A result of -1 means no entry applies and yields null.
    int index = getIndex(aClassName, aRuleSetList, false);
    if (index == -1) return null;
    return mPropertyAliasInfoList[index];
  }


/*********************************************************************/
  public String getNameFromDependency(StringMap aPotentialDependencyKeys) {
    // check if this is one of our interesting dependencies
    if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-Property-Alias")) {
      // Only Rule-Obj-Property-Alias dependencies name a conclusion, through their pyPropertyName;
      // other classes yield null.
      return aPotentialDependencyKeys.getString("pyPropertyName");
    }
    return null;
  }
}

/*
 * Collects three kinds of references into hash sets and writes them onto a clipboard page as lists
 * of embedded pages: rules (instance class, object class, family name), named pages, and Java API
 * methods (class, method name, parameter types). Callers record references through the three add
 * methods. Each set drops duplicates using the nested types' equals and cached hash codes.
 * writeReferencesToPage calls clearValue on each list property and then refills it from the
 * matching set, and a set that was never created leaves its list empty.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class References
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: References.java,v 1.11 2006/04/26 21:10:31 devuser Exp $");

  /**
   * Identifies a rule by instance class, object class and family name, where only the object class
   * is handled as possibly null.
   */
  private static class RuleReference
  {
	private final String mInstanceClass;
	private final String mObjectClass;
	private final String mFamilyName;
	private final int mHashCode;

	private RuleReference(String aInstanceClass, String aObjectClass, String aFamilyName)
	{
	  mInstanceClass = aInstanceClass;
	  mObjectClass = aObjectClass;
	  mFamilyName = aFamilyName;
	  // A null object class is hashed as empty text, so ("A", null, "F") and ("A", "", "F") share
	  // a hash code, and equals still tells them apart by the null check.
	  String rep =
		StringUtils.concat(
		  0,
		  mInstanceClass,
		  mObjectClass == null ? "" : mObjectClass,
		  mFamilyName);
	  mHashCode = rep.hashCode();
	}

	protected void addToPageList(ClipboardProperty aReferenceList)
	{
	  ClipboardPage referencePage = ClipboardPageFactory.acquire();
	  referencePage.putString("pxObjClass", "Embed-Reference-Rule");
	  referencePage.putString("pxRuleObjClass", mInstanceClass);
	  referencePage.putString("pxRuleClassName", mObjectClass);
	  referencePage.putString("pxRuleFamilyName", mFamilyName);
	  aReferenceList.add(referencePage);
	}

	public boolean equals(Object aReference)
	{
	  // Each set holds only one nested type, so this cast only ever meets another RuleReference
	  // inside the rule set.
	  RuleReference other = (RuleReference) aReference;
	  if (!mFamilyName.equals(other.mFamilyName))
		return false;
	  if (!mInstanceClass.equals(other.mInstanceClass))
		return false;
	  // Two null object classes match, a null against a non-null differs, and otherwise the
	  // strings are compared.
	  if ((mObjectClass == null && other.mObjectClass != null)
		|| (mObjectClass != null && other.mObjectClass == null)
		|| (mObjectClass != null
		  && other.mObjectClass != null
		  && !mObjectClass.equals(other.mObjectClass)))
		return false;
	  return true;
	}

	public int hashCode()
	{
	  return mHashCode;
	}
  }

  /**
   * Identifies a named page by its name alone, with the hash code of the name cached at
   * construction.
   */
  private static class NamedPageReference
  {
	private final String mPageName;
	private final int mHashCode;

	private NamedPageReference(String aPageName)
	{
	  mPageName = aPageName;
	  mHashCode = mPageName.hashCode();
	}

	protected void addToPageList(ClipboardProperty aReferenceList)
	{
	  ClipboardPage referencePage = ClipboardPageFactory.acquire();
	  referencePage.putString("pxObjClass", "Embed-Reference-NamedPage");
	  referencePage.putString("pxPageName", mPageName);
	  aReferenceList.add(referencePage);
	}

	public boolean equals(Object aReference)
	{
	  return mPageName.equals(((NamedPageReference) aReference).mPageName);
	}

	public int hashCode()
	{
	  return mHashCode;
	}
  }

  /**
   * Identifies a Java method by declaring class, method name and ordered parameter type names.
   */
  private static class APIMethodReference
  {
	private final String mMethodClass;
	private final String mMethodName;
	private final String[] mMethodParameterTypes;
	private final int mHashCode;

	private APIMethodReference(
	  String aMethodClass,
	  String aMethodName,
	  String[] aMethodParameterTypes)
	{
	  mMethodClass = aMethodClass;
	  mMethodName = aMethodName;
	  mMethodParameterTypes = aMethodParameterTypes;
	  // The hash uses the class, the name and only the number of parameters, so overloads of the
	  // same arity such as foo(String) and foo(int) in class C both hash "Cfoo1", and equals
	  // separates them by comparing the types.
	  String hashString =
		new StringBuffer()
		  .append(mMethodClass)
		  .append(mMethodName)
		  .append(mMethodParameterTypes.length)
		  .toString();
	  mHashCode = hashString.hashCode();
	}

	protected void addToPageList(ClipboardProperty aReferenceList)
	{
	  ClipboardPage referencePage = ClipboardPageFactory.acquire();
	  referencePage.putString("pxObjClass", "Embed-Reference-APIMethod");
	  referencePage.putString("pxJavaCLass", mMethodClass);
	  referencePage.putString("pxJavaMethodName", mMethodName);
	  // The parameter names go into a list property of the new page, keeping the order of the
	  // array.
	  ClipboardProperty parameterTypeProperty =
		referencePage.getProperty("pxJavaMethodParameters");
	  if (mMethodParameterTypes != null)
	  {
		for (int paramTypeIdx = 0;
		  paramTypeIdx < mMethodParameterTypes.length;
		  paramTypeIdx++)
		{
		  parameterTypeProperty.add(mMethodParameterTypes[paramTypeIdx]);
		}
	  }
	  aReferenceList.add(referencePage);
	}

	public boolean equals(Object aReference)
	{
	  APIMethodReference other = (APIMethodReference) aReference;
	  if (!mMethodName.equals(other.mMethodName))
		return false; // did not even match names
	  // The method class is compared null-safely, in the same way as the object class of a rule
	  // reference.
	  if ((mMethodClass == null && other.mMethodClass != null)
		|| (mMethodClass != null && other.mMethodClass == null)
		|| (mMethodClass != null
		  && other.mMethodClass != null
		  && !mMethodClass.equals(other.mMethodClass)))
		return false; // class mismatch
	  // Parameter lists must match in length and then position by position, so (String, int) and
	  // (int, String) are different references.
	  if (mMethodParameterTypes.length != other.mMethodParameterTypes.length)
		return false;
	  // checking parameters
	  for (int methodParameterIdx = 0;
		methodParameterIdx < mMethodParameterTypes.length;
		methodParameterIdx++)
	  {
		if (!mMethodParameterTypes[methodParameterIdx].equals(
		  other.mMethodParameterTypes[methodParameterIdx]))
		  return false;
	  }
	  return true;
	}

	public int hashCode()
	{
	  return mHashCode;
	}
  }

  /**
   * Each set stays null until its first add, which lets writeReferencesToPage skip kinds that
   * never received a reference.
   */
  private Set mRuleReferenceSet = null;
  private Set mNamedPageReferenceSet = null;
  private Set mAPIMethodReferenceSet = null;

  void writeReferencesToPage(ClipboardPage aPage)
  {
	// rule reference list
	ClipboardProperty ruleReferenceProperty =
	  ((ClipboardPageAPI) aPage).getProperty("pxRuleReferences");
	// Clearing first means repeated writes replace the previous list instead of adding to it.
	ruleReferenceProperty.clearValue();
	if (mRuleReferenceSet != null)
	{
	  Iterator ruleReferenceIter = mRuleReferenceSet.iterator();
	  while (ruleReferenceIter.hasNext())
	  {
		RuleReference ruleReference = (RuleReference) ruleReferenceIter.next();
		ruleReference.addToPageList(ruleReferenceProperty);
	  }
	}
	// named page reference list
	ClipboardProperty namedPageReferenceProperty =
	  ((ClipboardPageAPI) aPage).getProperty("pxNamedPageReferences");
	namedPageReferenceProperty.clearValue();
	if (mNamedPageReferenceSet != null)
	{
	  Iterator namedPageReferenceIter = mNamedPageReferenceSet.iterator();
	  while (namedPageReferenceIter.hasNext())
	  {
		NamedPageReference namedPageReference =
		  (NamedPageReference) namedPageReferenceIter.next();
		namedPageReference.addToPageList(namedPageReferenceProperty);
	  }
	}
	// API method reference list
	ClipboardProperty apiMethodReferenceProperty =
	  ((ClipboardPageAPI) aPage).getProperty("pxAPIMethodReferences");
	apiMethodReferenceProperty.clearValue();
	if (mAPIMethodReferenceSet != null)
	{
	  Iterator apiMethodReferenceIter = mAPIMethodReferenceSet.iterator();
	  while (apiMethodReferenceIter.hasNext())
	  {
		APIMethodReference apiMethodReference =
		  (APIMethodReference) apiMethodReferenceIter.next();
		apiMethodReference.addToPageList(apiMethodReferenceProperty);
	  }
	}
  }

  void addRuleReference(String aInstanceClass, String aObjectClass, String aFamilyName)
  {
	// The set is created on first use.
	if (mRuleReferenceSet == null)
	  mRuleReferenceSet = new HashSet();
	// If an equal reference is already present, HashSet keeps the earlier object and discards this
	// one.
	mRuleReferenceSet.add(new RuleReference(aInstanceClass, aObjectClass, aFamilyName));
  }

  void addNamedPageReference(String aPageName)
  {
	if (mNamedPageReferenceSet == null)
	  mNamedPageReferenceSet = new HashSet();
	mNamedPageReferenceSet.add(new NamedPageReference(aPageName));
  }

  /**
   * The parameter array is stored as given, and its length goes into the hash code at
   * construction.
   */
  void addAPIMethodReference(String aMethodClass, String aMethodName, String[] aMethodParameters)
  {
	if (mAPIMethodReferenceSet == null)
	  mAPIMethodReferenceSet = new HashSet();
	mAPIMethodReferenceSet.add(
	  new APIMethodReference(aMethodClass, aMethodName, aMethodParameters));
  }
}

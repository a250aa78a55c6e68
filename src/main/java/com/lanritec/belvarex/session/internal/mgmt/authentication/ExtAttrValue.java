/*
 * Snapshots the values of one directory attribute into a list of strings when the object is built,
 * so later reads do not touch the directory. The constructor rejects null inputs and asks
 * SchemePRExternal whether the attribute is single-valued. It then copies either one value or all
 * of them, converting each with toString.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * The value(s) of one directory attribute of an external user, read when the user signs on, to
 * be mapped onto the operator's properties (one value for a single-valued attribute, each value
 * otherwise). Joined from the older engine, where it was an inner class of SchemePRExternal.
 */
class ExtAttrValue
{
  private String mLDAPAttributeRef = null;
  /**
   * Holds one string or null per directory value read.
   */
  private List mValues = new ArrayList();
  private boolean mSingleValued = false;

  /**
   * Values are copied out of the directory attribute at construction. A read error is logged and
   * leaves the values read so far, possibly none.
   */
  ExtAttrValue(SchemePRExternal aScheme, String aAttrName, Attribute aAttr) throws IllegalArgumentException
  {
    if (aAttrName == null) {
      throw new IllegalArgumentException("Attribute name can't be null.");
    }
    if (aAttr == null) {
      throw new IllegalArgumentException("Attribute can't be null.");
    }
    mLDAPAttributeRef = aAttrName;
    // Decided once here; later reads only follow the recorded flag.
    mSingleValued = SchemePRExternal.isSingleValuedAttr(aAttr);

    if (mSingleValued) {
      try {
        // get() yields a single value, so size() is at most 1 for a single-valued attribute.
        Object tmp = aAttr.get();
        // Null directory values are kept as null entries, so size() counts them.
        String val = (tmp != null) ? tmp.toString() : null;
        mValues.add(val);
      } catch (NamingException ne) {
        SchemePRExternal.oLog.error(StringUtils.concat(0, "Unable to to obtain value for attribute '", aAttrName, "'."), ne);
      }
    } else
      try {
        // Example: values "a", null and "c" give size() 3, getValue() "a" and getValue(1) null.
        for (int i = 0; i < aAttr.size(); i++) {
          Object tmp = aAttr.get(i);
          String val = (tmp != null) ? tmp.toString() : null;
          mValues.add(val);
        }
      }
      catch (NamingException ne) {
        SchemePRExternal.oLog.error(StringUtils.concat(0, "Unable to to obtain value for attribute '", aAttrName, "'."), ne);
      }
  }

  public int size()
  {
    return mValues.size();
  }

  public String getAttributeName() {
    return this.mLDAPAttributeRef;
  }

  /**
   * Null here means either that no value was read or that the first value was null.
   */
  public String getValue() {
    if (mValues.size() > 0) {
      return (String)mValues.get(0);
    }
    return null;
  }

  /**
   * Throws for an index outside 0..size()-1.
   */
  public String getValue(int aIndex) throws ArrayIndexOutOfBoundsException {
    return (String)mValues.get(aIndex);
  }

  public boolean isSingleValued() {
    return this.mSingleValued;
  }
}

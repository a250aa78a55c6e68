/*
 * Tree node for the REST rule cache: each node holds a value, child nodes keyed by string, and an
 * ordered list linking service methods to the instance keys registered for them. Children live in
 * a ConcurrentHashMap and the lookup list in a CopyOnWriteArrayList; nodes and their entries are
 * Serializable. Entries are added at the front or the end of the list, and a method's entry is
 * dropped when its last instance key is removed.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class URLTemplateNode implements Serializable
{

  private static final long serialVersionUID = -1782135147781654744L;

  /**
   * One entry per service method, holding the set of instance keys registered under it.
   */
  static class LookupData implements Serializable
  {


    private static final long serialVersionUID = -222934097669464530L;
    String cusMethod;
    Set<String> pzInsKeys;

    LookupData(String cusMethod)
    {
      this.cusMethod = cusMethod;
      this.pzInsKeys = new HashSet<String>();
    }

  }

  private String value;// Key
  private Map<String, URLTemplateNode> children;

  private List<LookupData> lookupLst;

  public URLTemplateNode(String val)
  {
    this.value = val;
    this.children = new ConcurrentHashMap<String, URLTemplateNode>(8);
    this.lookupLst = new CopyOnWriteArrayList<LookupData>();
  }

  Map<String, URLTemplateNode> getChildren()
  {
    return this.children;
  }

  String getValue()
  {
    return this.value;
  }

  /**
   * Gives the method of the first entry, which is the latest one added by addLookUpDataAtFirst;
   * the list must not be empty.
   */
  String getFirstCusMethod()
  {
    return lookupLst.get(0).cusMethod;
  }

  Set<String> getCusMethods()
  {
    Set<String> cusMethods = new HashSet<String>();
    for (LookupData lukupdata : lookupLst)
    {
      cusMethods.add(lukupdata.cusMethod);
    }

    return cusMethods;
  }

  /**
   * Linear scan; there is at most one entry per method, since both add methods reuse an existing
   * entry.
   */
  LookupData getLookupData(String cusMethod)
  {
    for (LookupData lukupdata : lookupLst)
    {
      if (lukupdata.cusMethod.equals(cusMethod))
      {
        return lukupdata;
      }
    }

    return null;
  }

  boolean containsLookupData(String cusMethod, String pzInsKey)
  {

    LookupData lukupData = getLookupData(cusMethod);

    return lukupData != null && lukupData.pzInsKeys.contains(pzInsKey) ? true : false;
  }

  /**
   * An existing entry keeps its position; only a newly created entry is placed at the front.
   */
  void addLookUpDataAtFirst(String cusMethod, String pzInsKey)
  {
    LookupData lookupData = getLookupData(cusMethod);

    if (lookupData == null)
    {
      lookupData = new LookupData(cusMethod);
      this.lookupLst.add(0, lookupData);
    }

    lookupData.pzInsKeys.add(pzInsKey);

  }

  void addLookUpData(String cusMethod, String pzInsKey)
  {
    LookupData lookupData = getLookupData(cusMethod);

    if (lookupData == null)
    {
      lookupData = new LookupData(cusMethod);
      this.lookupLst.add(lookupData);
    }

    lookupData.pzInsKeys.add(pzInsKey);

  }

  /**
   * With GET holding keys k1 and k2, removing k1 keeps the entry, and removing k2 then drops it,
   * so getLookUpListSize falls by one.
   */
  void removeLookupData(String cusMethod, String pzInsKey)
  {

    LookupData lookupData = getLookupData(cusMethod);

    if (lookupData != null)
    {
      Set<String> pzInsKeys = lookupData.pzInsKeys;

      pzInsKeys.remove(pzInsKey);
      if (pzInsKeys.isEmpty())
      {
        this.lookupLst.remove(lookupData);
      }
    }
  }

  int getLookUpListSize()
  {
    return this.lookupLst.size();
  }

}

/*
 * Holds a notification as a JSON string together with tenant, type and class name; getClassName
 * and containsAny both read the JSON through valueAt, which parses the string anew on each call
 * and walks a dotted path of object properties.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.broadcast.MessageOutbound;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A notification message: the JSON form of a clipboard context, the tenant it was published for
 * and an optional event type. The class name, when not set, is the context's pxObjClass.
 */
public class BroadcastMessage implements MessageOutbound
{
  private static final long serialVersionUID = 1L;

  /** Property of the JSON context that holds the class of the page. */
  private static final String CLASS_PROPERTY = "pxObjClass";

  private String mType;
  private String mContext;
  private String mTenantId;
  private String mClassName;

  @Override
  public void setType(String aType)
  {
    mType = aType;
  }

  @Override
  public String getType()
  {
    return mType;
  }

  @Override
  public void setContext(String aJSONString)
  {
    mContext = aJSONString;
  }

  @Override
  public String getMessageAsJSON()
  {
    return mContext;
  }

  @Override
  public void setTenantId(String aTenantId)
  {
    mTenantId = aTenantId;
  }

  @Override
  public String getTenantId()
  {
    return mTenantId;
  }

  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }

  @Override
  public String getClassName()
  {
    // Once set or found, the class name is never recomputed, so a later setContext does not change
    // it; while the property is missing, each call tries again.
    if (mClassName == null && mContext != null)
    {
      Object cls = valueAt(CLASS_PROPERTY);
      if (cls != null)
        mClassName = cls.toString();
    }
    return mClassName;
  }

  /**
   * True when the value at aPath (property names separated by dots, a leading dot allowed) is one
   * of aValuesList; a list value matches when any of its entries does.
   */
  @Override
  public boolean containsAny(String aPath, List<String> aValuesList)
  {
    // A null or empty list of values matches nothing, without the context being parsed.
    if (aValuesList == null || aValuesList.isEmpty())
      return false;
    Object value = valueAt(aPath);
    // Array entries are compared as strings: with context {"tags":["A",3]}, path .tags and values
    // ["3"] match, because String.valueOf(3) is "3".
    if (value instanceof JSONArray)
    {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++)
      {
        if (aValuesList.contains(String.valueOf(array.get(i))))
          return true;
      }
      return false;
    }
    return value != null && aValuesList.contains(value.toString());
  }

  private Object valueAt(String aPath)
  {
    if (mContext == null || aPath == null)
      return null;
    try
    {
      Object node = new JSONObject(mContext);
      // Only one leading dot is stripped, so .a.b and a.b name the same property.
      String path = aPath.startsWith(".") ? aPath.substring(1) : aPath;
      for (String name : path.split("\\."))
      {
        // Stops at the first missing name or non-object node: path a.b on {"a":5} gives null.
        if (!(node instanceof JSONObject) || !((JSONObject) node).has(name))
          return null;
        node = ((JSONObject) node).get(name);
      }
      // A JSON null at the end of the path counts as absent, so containsAny sees no value and
      // getClassName leaves the name null.
      return node == JSONObject.NULL ? null : node;
    }
    catch (JSONException e)
    {
      // A parse error makes both callers behave as if the property were missing.
      return null;
    }
  }

  @Override
  public String toString()
  {
    return "BroadcastMessage{class=" + getClassName() + ", tenant=" + mTenantId + ", type=" + mType + '}';
  }
}

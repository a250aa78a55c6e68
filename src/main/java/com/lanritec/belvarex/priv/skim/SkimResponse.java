/*
 * Holds the keys produced by a skim, indexed by each original key. addNewKey and addNewHistoryKey
 * create an entry on first use and update it afterwards, so either key can be recorded first and
 * both end up in one entry. The getters return null when the original key has no entry or when its
 * entry lacks that kind of key.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkimResponse extends ResponseOUT
{
  public static final String VERSION = ModuleVersion.register("$Id: SkimResponse.java 0 2019-10-10 14:59:50Z - $");
  private static final long serialVersionUID = 1L;
  /**
   * Transient, so the mappings are not part of the serialized response.
   */
  private transient Map<String,SkimmedInstance> keyMappings;

  public SkimResponse()
  {
    keyMappings = new HashMap<String,SkimmedInstance>();
  }

  public void addNewKey(String originalKey, String newKey)
  {

    SkimmedInstance instance = keyMappings.get(originalKey);

    if (EmptyUtils.isNull(instance))
    {
      instance = new SkimmedInstance();
      instance.setNewKey(newKey);
      keyMappings.put(originalKey, instance);
    }
    else
    {
      // Overwrites any new key recorded earlier for the same original key and leaves the entry's
      // history key as it was.
      instance.setNewKey(newKey);
    }
  }

  public void addNewHistoryKey(String originalKey, String newHistoryKey)
  {

    SkimmedInstance instance = keyMappings.get(originalKey);

    if (EmptyUtils.isNull(instance))
    {
      instance = new SkimmedInstance();
      instance.setNewHistoryKey(newHistoryKey);
      keyMappings.put(originalKey, instance);
    }
    else
    {
      instance.setNewHistoryKey(newHistoryKey);
    }
  }

  public String getNewHistoryKey(String originalKey)
  {
    SkimmedInstance instance = keyMappings.get(originalKey);
    if (EmptyUtils.isNull(instance))
    {
      return null;
    }
    return keyMappings.get(originalKey).getNewHistoryKey();
  }

  public String getNewKey(String originalKey)
  {
    SkimmedInstance instance = keyMappings.get(originalKey);

    if (EmptyUtils.isNull(instance))
    {
      return null;
    }
    return keyMappings.get(originalKey).getNewKey();
  }

  public void removeKey(String key)
  {
    keyMappings.remove(key);
  }

  public void removeKeys(List<String> keys)
  {
    // Keys without an entry are ignored, because HashMap.remove simply returns null for them.
    for (String key : keys)
      keyMappings.remove(key);
  }

  /**
   * One entry per original key; each field stays null until its setter is called.
   */
  private class SkimmedInstance
  {
    private String newKey;
    private String newHistoryKey;

    public SkimmedInstance()
    {
    }

    public String getNewKey()
    {
      return newKey;
    }

    public void setNewKey(String aNewKey)
    {
      newKey = aNewKey;
    }

    public String getNewHistoryKey()
    {
      return newHistoryKey;
    }

    public void setNewHistoryKey(String aHistoryKey)
    {
      newHistoryKey = aHistoryKey;
    }
  }
}

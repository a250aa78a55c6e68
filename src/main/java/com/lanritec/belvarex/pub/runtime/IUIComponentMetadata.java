/*
 * A mutable JSON builder for one component. Values are written by key: plain, along a dotted path,
 * or as child metadata and arrays of them. They are read back as strings, as the backing
 * JsonObject, or as JSON text. adoptJSON replaces the whole content, so values put before it are
 * lost, and puts that must survive have to come after it.
 */
package com.lanritec.belvarex.pub.runtime;

import com.google.gson.JsonObject;

/**
 * Metadata of a UI component being rendered: a JSON object of named string, flag and nested
 * metadata values that the UI component runtime collects and sends to the client. Instances are
 * created through {@code IUIComponentRuntime.createMetadata()}.
 */
public interface IUIComponentMetadata
{
  /**
   * What this metadata tells about the component itself.
   */
  public IUIComponentInfo getInfo();

  /**
   * Sets a string value under the key.
   */
  public void putString(String key, String value);

  /**
   * The string value under the key, or null if the key is absent or holds JSON null.
   */
  public String getStringIfPresent(String key);

  /**
   * The string value under the key, or the empty string if there is none.
   */
  public String getString(String key);

  /**
   * The whole metadata serialized as JSON text.
   */
  public String getJSON();

  /**
   * The JSON object that backs this metadata.
   */
  public JsonObject getObject();

  /**
   * Stores the child metadata under the key.
   */
  public void putMetadata(String key, IUIComponentMetadata childData);

  /**
   * Appends the metadata to the array under the key, creating the array if absent.
   */
  public void addMetadataInArray(String key, IUIComponentMetadata meta);

  /**
   * Stores a boolean flag under the key; the overloads that follow store a string or an array of
   * child metadata under a key in the same way.
   */
  public void put(String key, boolean flag);

  public void put(String key, String value);

  /**
   * Stores a whole array of child metadata under one key at once, whereas addMetadataInArray
   * appends one entry at a time.
   */
  public void put(String key, IUIComponentMetadata[] metadatas);

  /**
   * Removes the value under the key and returns it, or null if there was none.
   */
  public Object remove(String key);

  /**
   * Sets a string value under a dotted key path ("a.b.c"), creating the intermediate objects.
   */
  public void putNestedProperty(String key, String value);

  /**
   * The string value under a dotted key path ("a.b.c").
   */
  public String getNestedProperty(String key);

  /**
   * Replaces the whole metadata with the given JSON object text.
   */
  public void adoptJSON(String json);

  /**
   * The object that holds the last segment of a dotted key path: for "a.b.c", the object at "a.b".
   */
  public JsonObject getNestedObject(String key);
}

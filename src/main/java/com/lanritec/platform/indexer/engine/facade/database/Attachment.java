/*
 * Holds the fields of one attachment's index document, filled through the nested Builder and read
 * back as a JSON object. Callers set Builder fields in any order and then call build, whose
 * constructor copies each field through the static accessors; unset strings stay null and size
 * stays 0. The class has no setters, and equals and hashCode compare all six fields.
 */
package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Class representing an attachment.
 */
public class Attachment {

  /**
   * Registers this class's id string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String content;
  private String pzInsKey;
  private String title;
  private String memo;
  private String key;
  private long size;

  /**
   * Copies the builder's values at construction, so later changes to the same Builder do not alter
   * an attachment already built.
   */
  private Attachment(final Builder builder) {
    this.content = Builder._access$000(builder);
    this.pzInsKey = Builder._access$100(builder);
    this.title = Builder._access$200(builder);
    this.memo = Builder._access$300(builder);
    this.key = Builder._access$400(builder);
    this.size = Builder._access$500(builder);
  }

  public long getSize() {
    return size;
  }

  /**
   * The size is left out of the JSON although it takes part in equals and hashCode.
   */
  public JSONObject toJson() {
    // Null fields are still put as keys, so the object always has five entries; an unset memo, for
    // example, yields _attachmentMemo mapped to null.
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("pzInsKey", pzInsKey);
    jsonObject.put("_attachmentTitle", title);
    jsonObject.put("_attachmentKey", key);
    jsonObject.put("_attachmentMemo", memo);
    jsonObject.put("_attachmentContent", content);
    return jsonObject;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain Attachment.
    if (o == null || getClass() != o.getClass()) return false;
    final Attachment that = (Attachment) o;
    return size == that.size &&
      Objects.equals(content, that.content) &&
      Objects.equals(pzInsKey, that.pzInsKey) &&
      Objects.equals(title, that.title) &&
      Objects.equals(memo, that.memo) &&
      Objects.equals(key, that.key);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal attachments always get equal hash
    // codes.
    return Objects.hash(content, pzInsKey, title, memo, key, size);
  }

  public String getKey() {
    return key;
  }


  /**
   * Collects the parts of an attachment's index document.
   */
  public static class Builder {
    private String content;
    private String pzInsKey;
    private String title;
    private String memo;
    private String key;
    private long size;

    public Builder content(final String content) {
      this.content = content;
      return this;
    }

    public Builder pzInsKey(final String pzInsKey) {
      this.pzInsKey = pzInsKey;
      return this;
    }

    public Builder title(final String title) {
      this.title = title;
      return this;
    }

    public Builder memo(final String memo) {
      this.memo = memo;
      return this;
    }

    public Builder key(final String key) {
      this.key = key;
      return this;
    }

    /**
     * @param size the estimated size of the document in bytes
     */
    public Builder size(final long size) {
      this.size = size;
      return this;
    }

    /**
     * May be called repeatedly, and each call returns a new Attachment holding the builder's
     * current values.
     */
    public Attachment build() {
      return new Attachment(this);
    }

    /**
     * The Attachment constructor reads the builder's private fields through these package-visible
     * static accessors.
     */
    static String _access$000(final Builder builder) {
      return builder.content;
    }

    static String _access$100(final Builder builder) {
      return builder.pzInsKey;
    }

    static String _access$200(final Builder builder) {
      return builder.title;
    }

    static String _access$300(final Builder builder) {
      return builder.memo;
    }

    static String _access$400(final Builder builder) {
      return builder.key;
    }

    static long _access$500(final Builder builder) {
      return builder.size;
    }
  }
}

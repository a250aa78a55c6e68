package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Class representing an attachment.
 */
public class Attachment {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String content;
  private String pzInsKey;
  private String title;
  private String memo;
  private String key;
  private long size;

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
    return Objects.hash(content, pzInsKey, title, memo, key, size);
  }

  public String getKey() {
    return key;
  }

}

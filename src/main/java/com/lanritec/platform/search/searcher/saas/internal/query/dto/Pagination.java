/*
 * An immutable JSON value object made by its Builder. With no inclusion rule, both fields are
 * always written.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Which page of the results a query asks for: from which result on, and how many.
 */
@JsonPropertyOrder({"offset", "size"})
public class Pagination {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // A builder that sets neither field yields offset 0 and size 0.
  private final int offset;
  private final int size;

  private Pagination(Builder builder) {
    this.offset = builder.offset;
    this.size = builder.size;
  }

  @JsonGetter("offset")
  public int getOffset() {
    return offset;
  }

  @JsonGetter("size")
  public int getSize() {
    return size;
  }

  public static class Builder {
    private int offset;
    private int size;

    public Builder offset(int offset) {
      this.offset = offset;
      return this;
    }

    public Builder size(int size) {
      this.size = size;
      return this;
    }

    public Pagination build() {
      return new Pagination(this);
    }
  }
}

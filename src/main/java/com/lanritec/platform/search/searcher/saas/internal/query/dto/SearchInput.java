/*
 * Holds the search request body that is serialized under "searchInput": selected fields, scope,
 * criteria, pagination, sort properties and collapse. InnerBuilder gathers these parts, and build
 * passes the builder to the private constructor, which copies the lists into immutable ones.
 * NON_NULL drops unset parts from the JSON. The property order is fixed by the annotation rather
 * than by field order.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"select", "scope", "criteria", "pagination", "sortableProperties", "collapse"})
public class SearchInput {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<String> fieldsToRetrieve;
  private final Scope scope;
  private final BooleanExpression criteria;
  private final Pagination pagination;
  private final List<SortableProperty> sortfields;
  private final Collapse collapse;

  private SearchInput(InnerBuilder builder) {
    // Copies the list, so later builder calls do not change this instance. The list is never null,
    // so "select" is always written, even as an empty list.
    this.fieldsToRetrieve = ImmutableList.copyOf(builder.fieldsToRetrieve);
    this.scope = builder.scope;
    this.criteria = builder.criteria;
    this.pagination = builder.pagination;

    // An empty or null sort list becomes null, so NON_NULL leaves "sortableProperties" out of the
    // JSON completely rather than sending an empty array.
    this.sortfields =
        Objects.nonNull(builder.sortfields) && !builder.sortfields
            .isEmpty()
            ? ImmutableList.copyOf(builder.sortfields)
            : null;

    this.collapse = builder.collapse;
  }

  // The Java name differs from the JSON key: retrieved fields are sent as "select".
  @JsonGetter("select")
  public List<String> getFieldsToRetrieve() {
    return fieldsToRetrieve;
  }

  @JsonGetter("scope")
  public Scope getScope() {
    return this.scope;
  }

  @JsonGetter("criteria")
  public BooleanExpression getCriteria() {
    return this.criteria;
  }

  @JsonGetter("pagination")
  public Pagination getPagination() {
    return pagination;
  }

  @JsonGetter("sortableProperties")
  public List<SortableProperty> getSortfields() {
    return this.sortfields;
  }

  @JsonGetter("collapse")
  public Collapse getCollapse() {
    return this.collapse;
  }


  /**
   * Collects the parts of a query's input; the criteria are required.
   */
  public static class InnerBuilder {
    private final BooleanExpression criteria;
    /**
     * Starts empty and only grows; repeated adds append, and duplicates are kept.
     */
    private final List<String> fieldsToRetrieve = new ArrayList<>();
    private Scope scope;
    private Pagination pagination;
    private List<SortableProperty> sortfields;
    private Collapse collapse;

    public InnerBuilder(BooleanExpression criteria) {
      this.criteria = criteria;
    }

    /**
     * Appends every given field in order. A null list throws a NullPointerException from addAll.
     */
    public InnerBuilder addFieldsToRetrieve(List<String> fields) {
      fieldsToRetrieve.addAll(fields);
      return this;
    }

    /**
     * The fields of nested content are retrieved under their path, e.g. _attachments.pzInsKey.
     */
    public InnerBuilder addNestedFieldsToRetrieve(List<QueryContent.NestedQueryContent> nestedContent) {
      // Each field is prefixed with its nested query path and a dot. For example, path "parent"
      // with fields "a" and "b" adds "parent.a" and "parent.b".
      for (QueryContent.NestedQueryContent nested : nestedContent) {
        for (String field : nested.getQueryContent().getFields()) {
          fieldsToRetrieve.add(nested.getQueryPath() + "." + field);
        }
      }
      return this;
    }

    public InnerBuilder scope(Scope scope) {
      this.scope = scope;
      return this;
    }

    public InnerBuilder pagination(Pagination pagination) {
      this.pagination = pagination;
      return this;
    }

    /**
     * Stored as given; the empty-to-null rule and the copy are applied only in the constructor.
     */
    public InnerBuilder sortfields(List<SortableProperty> sortfields) {
      this.sortfields = sortfields;
      return this;
    }

    public InnerBuilder collapse(Collapse collapse) {
      this.collapse = collapse;
      return this;
    }

    /**
     * May be called more than once; each call snapshots the builder's current state.
     */
    public SearchInput build() {
      return new SearchInput(this);
    }
  }
}

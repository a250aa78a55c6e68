/*
 * Describes one search query and is assembled only through the nested Builder. The builder
 * collects the phrase, target class, projected and searched properties, sort fields, fuzzy
 * settings, slicing, filter criteria, nested sub-queries and collapse settings. build() rejects a
 * blank className, copies five list fields into Guava ImmutableLists with null turned into empty,
 * and hands the builder to the private constructor. NestedQueryContent pairs a path with another
 * QueryContent, so queries nest recursively.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class QueryContent {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String userQueryPhrase;
    private final String className;
    private final Boolean classGroup;
    private final List<String> searchInProperty;
    private final List<String> fields;
    private final List<SortField> sortFields;
    /**
     * Held by reference, so changes made through the FuzzyAttributes setters after build are
     * visible here.
     */
    private final FuzzyAttributes fuzzyAttributes;
    private final SlicingInfo slicingInfo;
    private final List<SearchFiltersCriteria> filtersCriteria;
    private final List<NestedQueryContent> nestedContent;
    private final String collapseProperty;
    private final List<CollapseHit> collapseHits;

    /**
     * Only Builder.build calls this, after the list fields have been replaced, so the getters for
     * fields, searchInProperty, sortFields, filtersCriteria and nestedContent return unmodifiable
     * lists that are empty rather than null.
     */
    private QueryContent(final Builder builder) {
        userQueryPhrase = builder.userQueryPhrase;
        fields = builder.fields;
        sortFields = builder.sortFields;
        className = builder.className;
        classGroup = builder.classGroup;
        searchInProperty = builder.searchInProperty;
        fuzzyAttributes = builder.fuzzyAttributes;
        slicingInfo = builder.slicingInfo;
        filtersCriteria = builder.filtersCriteria;
        nestedContent = builder.nestedContent;
        collapseProperty = builder.collapseProperty;
        collapseHits = builder.collapseHits;
    }

    public SlicingInfo getSlicingInfo() {
        return slicingInfo;
    }

    /**
     * May be null; build does not check it.
     */
    public String getUserQueryPhrase() {
        return userQueryPhrase;
    }

    public List<String> getFields() {
        return fields;
    }

    public FuzzyAttributes getFuzzyAttributes() {
        return fuzzyAttributes;
    }

    public List<String> getSearchInProperty() {
        return searchInProperty;
    }

    public List<SearchFiltersCriteria> getFiltersCriteria() {
        return filtersCriteria;
    }

    /**
     * On a built instance this has passed the StringUtils.isBlank check in build.
     */
    public String getClassName() {
        return className;
    }

    public List<SortField> getSortFields() {
        return sortFields;
    }

    public List<NestedQueryContent> getNestedContent() {
        return nestedContent;
    }

    public String getCollapseProperty() {
        return collapseProperty;
    }

    public List<CollapseHit> getCollapseHits() {
        return collapseHits;
    }

    /**
     * Returns the boxed value as given to the builder, so it can be null, and unboxing it into a
     * boolean would then throw NullPointerException.
     */
    @Deprecated
    public Boolean isClassGroup() {
        return classGroup;
    }

    @Override
    public String toString() {
        // Omits nestedContent, collapseProperty and collapseHits, so two queries differing only in
        // those print the same.
        return MoreObjects.toStringHelper(this)
                          .add("userQueryPhrase", userQueryPhrase)
                          .add("className", className)
                          .add("classGroup", classGroup)
                          .add("searchInProperty", searchInProperty)
                          .add("fields", fields)
                          .add("sortFields", sortFields)
                          .add("fuzzyAttributes", fuzzyAttributes)
                          .add("slicingInfo", slicingInfo)
                          .add("filtersCriteria", filtersCriteria)
                          .toString();
    }

    /**
     * Setters return this for chaining; single-value setters overwrite, while filtersCriteria,
     * nestedContent and collapseHit append to lists the builder creates up front.
     */
    public static class Builder {

        /**
         * Matches only the exact property "_content"; putting the literal first keeps a null
         * property from throwing.
         */
        private final static Predicate<String> IS_FULL_CONTENT_SEARCH =
                property -> "_content".equals(property);

        private String userQueryPhrase;
        private String className;
        private Boolean classGroup;
        private List<String> searchInProperty;
        private List<String> fields;
        private List<SortField> sortFields;
        private FuzzyAttributes fuzzyAttributes;
        private SlicingInfo slicingInfo;
        /**
         * These start as empty ArrayLists so the appending methods work before any value has been
         * set.
         */
        private List<SearchFiltersCriteria> filtersCriteria = new ArrayList<>();
        private List<NestedQueryContent> nestedContent = new ArrayList<>();
        private String collapseProperty;
        private List<CollapseHit> collapseHits = new ArrayList<>();

        public Builder slicingInfo(final SlicingInfo slicingInfo) {
            this.slicingInfo = slicingInfo;
            return this;
        }

        public Builder userQueryPhrase(final String userQueryPhrase) {
            this.userQueryPhrase = userQueryPhrase;
            return this;
        }

        public Builder fuzzyAttributes(FuzzyAttributes fuzzyAttributes) {
            this.fuzzyAttributes = fuzzyAttributes;
            return this;
        }

        /**
         * Removes repeated names and keeps first-occurrence order, e.g. ["a", "b", "a"] becomes
         * ["a", "b"]; null is kept here and becomes an empty list in build.
         */
        public Builder fields(final List<String> fields) {
            if (fields != null) {
                this.fields = fields
                    .stream()
                    .distinct()
                    .collect(Collectors.toList());
            } else {
                this.fields = null;
            }

            return this;
        }

        public Builder sortFields(final List<SortField> sortFields) {
            this.sortFields = sortFields;
            return this;
        }

        public Builder className(final String className) {
            this.className = className;
            return this;
        }

        public Builder classGroup(final Boolean classGroup) {
            this.classGroup = classGroup;
            return this;
        }

        /**
         * Drops every "_content" entry and keeps the rest in order, e.g. ["_content", "title"]
         * becomes ["title"] and ["_content"] alone becomes an empty list.
         */
        public Builder searchInProperties(final List<String> searchProperties) {

            if (searchProperties != null) {
                searchInProperty =
                    searchProperties
                        .stream()
                        .filter(IS_FULL_CONTENT_SEARCH.negate())
                        .collect(Collectors.toList());
            } else {
                searchInProperty = null;
            }

            return this;
        }

        /**
         * Appends rather than replaces, so repeated calls accumulate; a null argument makes addAll
         * throw NullPointerException.
         */
        public Builder filtersCriteria(final List<SearchFiltersCriteria> searchFiltersCriteria) {
            filtersCriteria.addAll(searchFiltersCriteria);
            return this;
        }

        /**
         * Call before build: build swaps this list for an ImmutableList, after which addAll throws
         * UnsupportedOperationException.
         */
        public Builder nestedContent(List<NestedQueryContent> nestedContent) {
            this.nestedContent.addAll(nestedContent);
            return this;
        }

        public Builder collapseProperty(String collapseProperty) {
            this.collapseProperty = collapseProperty;
            return this;
        }

        public Builder collapseHit(CollapseHit collapseHit) {
            this.collapseHits.add(collapseHit);
            return this;
        }


        /**
         * The className check runs first, so a blank class name fails before any list is copied;
         * ImmutableList.copyOf also throws NullPointerException if any of these lists holds a null
         * element.
         */
        public QueryContent build() {
            verifyClassName();

            // Copies are taken now, so later changes to lists the caller passed in do not reach
            // the built QueryContent.
            fields = toNonNullList(fields);
            searchInProperty = toNonNullList(searchInProperty);
            sortFields = toNonNullList(sortFields);
            filtersCriteria = toNonNullList(filtersCriteria);
            nestedContent = toNonNullList(nestedContent);
            return new QueryContent(this);
        }

        private void verifyClassName() {
            if (StringUtils.isBlank(className)) {
                throw new QueryRequiresClassNameException();
            }
        }

        /**
         * Turns null into an empty list, so consumers of these five lists never need a null check.
         */
        private <T> ImmutableList<T> toNonNullList(List<T> from) {
            return Objects.nonNull(from) ? ImmutableList.copyOf(from) : ImmutableList.of();
        }

    }

    /**
     * Pairs a path with a child QueryContent; both start null and are set through fluent setters
     * that reject null with NullPointerException.
     */
    public static class NestedQueryContent {
        private String queryPath;
        private QueryContent queryContent;

        public String getQueryPath() {
            return queryPath;
        }

        public NestedQueryContent queryPath(String queryPath) {
            Objects.requireNonNull(queryPath, "[SRS] queryPath cannot be null");
            this.queryPath = queryPath;
            return this;
        }

        /**
         * Null until queryContent is called; getQueryPath likewise returns null until queryPath is
         * set.
         */
        public QueryContent getQueryContent() {
            return queryContent;
        }

        public NestedQueryContent queryContent(QueryContent queryContent) {
            Objects.requireNonNull(queryContent, "[SRS] queryContent cannot be null");
            this.queryContent = queryContent;
            return this;
        }
    }
}

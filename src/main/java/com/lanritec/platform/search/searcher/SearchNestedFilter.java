/*
 * Wraps a search filter for a property inside nested documents. The constructor copies the label,
 * the operation and the settings from the given filter and keeps an immutable list of branches.
 * getPath joins the branch names into the nested path, and iteration walks the branches outermost
 * first.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A filter on a property of an embedded page that the index holds as a nested document. The
 * branches are the page properties leading to it, outermost first (for a.b.c: a and b), each with
 * the subscript of the page it must match, if any; the filter itself compares the last element.
 */
public class SearchNestedFilter extends SearchFilter implements Iterable<SearchNestedFilter.BranchDescription> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<BranchDescription> branches;

    public SearchNestedFilter(SearchFilter filter, List<BranchDescription> branches) {
        // The filter is passed to the base constructor, and then the term query, indices, type and
        // escaping settings are copied one by one.
        super(filter.getLabel(), filter);
        setTermQuery(filter.isTermQuery());
        setIndices(filter.getIndices());
        setType(filter.getType());
        setAllowValueEscaping(filter.isAllowValueEscaping());
        // The branches are copied into an immutable list, so later changes to the passed list do
        // not reach this filter; null branches throw.
        this.branches = ImmutableList.copyOf(branches);
    }

    /**
     * @return the path of the nested document the filter compares in, e.g. a.b
     */
    public String getPath() {
        // Joins the property names only, without subscripts: branches a(1) and b give "a.b", and
        // an empty branch list gives "".
        return branches.stream().map(BranchDescription::getPropertyName).collect(Collectors.joining("."));
    }

    @Override
    public Iterator<BranchDescription> iterator() {
        // The iterator comes from the immutable list, so remove is not supported.
        return branches.iterator();
    }

    /**
     * A page property on the way to the filtered property, with the subscript of the page of a
     * page list or group that must match.
     */
    public static class BranchDescription {

        private final String propertyName;

        private final String subscript;

        public BranchDescription(String propertyName, String subscript) {
            this.propertyName = propertyName;
            this.subscript = subscript;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public Optional<String> getSubscript() {
            // Returns an empty Optional when no subscript was given, so callers need not check for
            // null.
            return Optional.ofNullable(subscript);
        }

        @Override
        public String toString() {
            // Gives, for example, "Pages(2)" for a branch with a subscript and "Pages" for one
            // without.
            return subscript == null ? propertyName : propertyName + "(" + subscript + ")";
        }
    }
}

/*
 * Built once from candidates that must all be ExpressionVirtualTableCandidate, or the cast throws
 * ClassCastException. It sorts them with compareByContextLength and groups them by context to
 * match in a LinkedHashMap, so the groups follow that sorted order. resolveCandidate walks the
 * groups, keeps those whose parsed context equals the leading segments of the scalar's parsed page
 * reference, and returns the first non-null result the supplied resolver picks from a group.
 * doesExpressionExist is a separate check over all candidates by class. failedAtInsId is the only
 * mutable state: it is written when the resolver throws UnresolvedAssemblyError and read through
 * getFailedAtInsId.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the expression (declare expression candidate) that sets a property. The candidates of one
 * target property are grouped by the page context they match, deepest context first; the first
 * group whose context ends the scalar's reference is resolved by rule resolution against the class
 * of the scalar's page, and a group that resolves to nothing hands over to the next one.
 */
final class ExpressionsRuleResolver {

    /** Candidate groups keyed by context to match, deepest context first. */
    private final Map<String, List<ExpressionVirtualTableCandidate>> candidatesByContext = new LinkedHashMap<>();

    /** The instance id of the group whose resolution failed last, for reloading its rules. */
    private volatile String failedAtInsId;

    ExpressionsRuleResolver(final Collection<VirtualTableCandidate> candidates) {
        final List<ExpressionVirtualTableCandidate> sorted = new ArrayList<>();
        // A null collection gives a resolver with no groups, so resolveCandidate returns null and
        // doesExpressionExist returns false.
        if (candidates != null) {
            for (VirtualTableCandidate candidate : candidates) {
                sorted.add((ExpressionVirtualTableCandidate) candidate);
            }
        }
        // Sorting before grouping fixes the order of the groups, since each group takes its place
        // in the LinkedHashMap where its first candidate falls in the sorted list.
        sorted.sort(ExpressionVirtualTableCandidate::compareByContextLength);
        for (ExpressionVirtualTableCandidate candidate : sorted) {
            // Candidates with an equal context to match share one group and keep their sorted
            // order within it.
            candidatesByContext.computeIfAbsent(candidate.getContextToMatch(), k -> new ArrayList<>()).add(candidate);
        }
    }

    VirtualTableCandidate resolveCandidate(final String leafPropClass, final IExecutable aExecutable, final Scalar aScalar,
                                           final VirtualRuleKey aVirtualRuleKey, final Aspect aAspect,
                                           final VirtualTableCandidateRuleResolver aResolver) throws FirstUseAssemblerException {
        // The page reference is computed once per call and reused for every group.
        final List<String> pageReference = getPageReference(aScalar);
        for (List<ExpressionVirtualTableCandidate> group : candidatesByContext.values()) {
            // Groups are keyed by context to match, so the first candidate's parsed context is
            // used for the whole group.
            if (!matchesContext(group.get(0).getParsedContext(), pageReference)) {
                continue;
            }
            final VirtualTableCandidate resolved;
            try {
                // The resolver gets a fresh list holding the group's candidates, so the stored
                // group list itself isn't passed out.
                resolved = aResolver.resolveExpression(aExecutable, aVirtualRuleKey, leafPropClass, aAspect.name(),
                        new VirtualTableCandidateList(new ArrayList<VirtualTableCandidate>(group)));
            } catch (UnresolvedAssemblyError e) {
                // The group's first instance id is recorded before rethrowing so getFailedAtInsId
                // can name where resolution failed. It stays set until another failure overwrites
                // it. A FirstUseAssemblerException passes through without setting it.
                failedAtInsId = group.get(0).getInsId();
                throw e;
            }
            // A null result means nothing in this group applies, and the next matching group is
            // tried.
            if (resolved != null) {
                return resolved;
            }
        }
        // This is reached when no group matched the page or every matching group resolved to null.
        return null;
    }

    /**
     * True when some expression of this property applies to the leaf class or one of its ancestors.
     */
    boolean doesExpressionExist(final String aLeafClass, final IExecutable aExecutable) {
        for (List<ExpressionVirtualTableCandidate> group : candidatesByContext.values()) {
            for (ExpressionVirtualTableCandidate candidate : group) {
                final String candidateClass = candidate.getLeafClass();
                // A direct match by name, ignoring case, is checked before the dictionary lookup.
                if (candidateClass.equalsIgnoreCase(aLeafClass)) {
                    return true;
                }
                final ClassInfo classInfo = aExecutable.getThread().getDictionary().getClassInfo(candidateClass);
                // Otherwise the candidate counts when its class is an ancestor of the leaf class.
                // A class the dictionary doesn't know is skipped.
                if (classInfo != null && classInfo.isAncestorOf(aLeafClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    String getFailedAtInsId() {
        return failedAtInsId;
    }

    /**
     * The reference of the scalar's page, nearest segment first, in the form of
     * ExpressionVirtualTableCandidate.parseReference; the scalar's own name is left off.
     */
    private static List<String> getPageReference(final Scalar aScalar) {
        // No scalar, or no ancestor link, yields an empty reference, which only a context with no
        // segments matches.
        if (aScalar == null || !aScalar.hasFeature(Feature.ANCESTORLINK)) {
            return new ArrayList<>();
        }
        final String reference = ((AncestorLinkFeature) aScalar.getFeature(Feature.ANCESTORLINK)).getReference();
        // A null reference is parsed as an empty string.
        final List<String> parsed = ExpressionVirtualTableCandidate.parseReference(reference == null ? "" : reference);
        // This drops the first element, the scalar's own name, so [x, p1, p2] becomes [p1, p2].
        // The result is a subList view of the parsed list.
        return parsed.isEmpty() ? parsed : parsed.subList(1, parsed.size());
    }

    /**
     * A context matches when it is the tail of the page reference; an empty context matches any page.
     */
    private static boolean matchesContext(final List<String> parsedContext, final List<String> pageReference) {
        // A context longer than the reference can't match, and this check also keeps get(i) within
        // range below.
        if (parsedContext.size() > pageReference.size()) {
            return false;
        }
        for (int i = 0; i < parsedContext.size(); i++) {
            // Segments are compared position by position, ignoring case. For example, context [p1]
            // matches reference [P1, p2], but context [p2] doesn't.
            if (!parsedContext.get(i).equalsIgnoreCase(pageReference.get(i))) {
                return false;
            }
        }
        return true;
    }
}

package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves associations into joins in the report content
 */
public class AssociationResolver implements Resolver {
    private static final String VERSION = ModuleVersion.register("$Id: AssociationResolver.java 161649 2015-11-04 14:37:55Z bjones $");
    static final LogHelper oLog = new LogHelper(AssociationResolver.class);

    private static final String ASSOCIATION_PREFIX = "ASJ";

    /**
     * Calls the {@link #resolveAssociation(Association, ReportContent, int, PRThread)} for unresolved associations in the report
     *
     * @param content report content
     * @param paramPage param page of the report
     * @param thread PR Thread
     */
    @Override
    public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {

        // The index is bumped only for associations resolved in this pass, so generated prefixes
        // run ASJ1, ASJ2 and so on with no gaps.
        int prefixIndex = 0;

        for (Association asn : content.getAssociations()) {

            // An association whose purpose already names a join prefix is skipped, which keeps
            // repeated runs from converting it twice.
            if (isAssociationResolved(asn, content)) {
                continue;
            }
            validate(asn, thread, content);
            prefixIndex++;

            resolveAssociation(asn, content, prefixIndex, thread);

        }
    }

    private void validate(Association asn, PRThread thread, ReportContent content) {
        if (!(thread.getDatabase().getClassDef(asn.getAssociatedClass()).isConcrete())) {
            ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzAssociationClassNotConcrete\t" + asn.getAssociatedClass() + "\t" + asn.getPurpose()), content);
        }
    }

    /**
     * Converts an association to a join in the report content by updating the prefixes with a well-known prefix and maintaining the mapping between the
     * prefixes of the join and the association
     *
     * @param asn association in the report definition
     * @param content report content
     * @param prefixIndex prefix index to be appended in the name of the generated join
     * @param thread PR Thread
     */
    private void resolveAssociation(Association asn, ReportContent content, int prefixIndex, PRThread thread) {

        // Exactly one join, the one whose prefix equals the purpose, ignoring case, is the primary
        // join; every other join is renamed to an ASJ prefix.
        boolean foundPrimaryJoin = false;

        Map<String, String> prefixes = new HashMap<>();

        int joinIndexCount = 0;
        for (Join join : asn.getJoins()) {
            String joinPrefix = join.getPrefix();

            if (!joinPrefix.equalsIgnoreCase(asn.getPurpose())) {
                String newJoinPrefix = ASSOCIATION_PREFIX + prefixIndex + joinPrefix;
                // Caps the generated prefix at 30 characters by keeping only the first two
                // characters of the original prefix. Example: ASJ1 plus a 27-character prefix
                // gives 31, so it is shortened to ASJ1 plus two characters.
                if (newJoinPrefix.length() > 30) {
                	newJoinPrefix = ASSOCIATION_PREFIX + prefixIndex + joinPrefix.substring(0,2);
                }
                // Only the first join with a given original prefix is renamed and mapped; a later
                // duplicate keeps its own prefix but still gets a page-class entry under the new
                // name.
                if (!prefixes.containsKey(joinPrefix)) {
                    join.setPrefix(newJoinPrefix);
                    prefixes.put(joinPrefix, newJoinPrefix);
                }
                content.getPagesAndClasses().add(new PageClass(newJoinPrefix, join.getClassName()));
            } else {
                foundPrimaryJoin = true;

                // Check that the primary join class is an ancestor of the associated class
                if (!thread.getDatabase().getClassDef(join.getClassName()).isAncestorOf(asn.getAssociatedClass())) {
                    ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzAssociatedClassNotValidChild" + "\t"
                                    + asn.getPurpose() + "\t" + asn.getAssociatedClass()), content);
                }
            }

            String hashedPrefix = ResolverUtils.getHashedPrefix(content, joinPrefix);
            // A hashed prefix is applied only once the primary join has been seen, and it also
            // becomes the association's purpose.
            if (!hashedPrefix.equals(joinPrefix) && foundPrimaryJoin) {
                prefixes.put(joinPrefix, hashedPrefix);
                join.setPrefix(hashedPrefix);
                asn.setPurpose(hashedPrefix);
                CommonUtils.populatePrefixToClassMap(content, hashedPrefix, join.getClassName());
            }

            fixPrefixForJoinConditions(join, prefixes, prefixIndex, asn.getPurpose());

            // Joins are inserted at the front in their original order, so association joins come
            // before any joins already in the content.
            content.getJoins().add(joinIndexCount++, join);
        }

        // An association must contain a join whose prefix matches its purpose, or it is rejected.
        if (!foundPrimaryJoin) {
            ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzPrefixMatchAssn" + "\t" + asn.getPurpose()), content);
        }
    }

    private boolean isAssociationResolved(Association asn, ReportContent content) {

        return CommonUtils.isJoinPrefix(asn.getPurpose(), content.getJoins());
    }

    /**
     * Updates the join conditions to use the well-known generated prefix.
     *
     * @param join join from the report definition
     * @param prefixes changed prefixes mapping (if any)
     * @param prefixIndex suffix index of the generated join
     * @param purpose primary prefix of the join
     */
    private void fixPrefixForJoinConditions(Join join, Map<String, String> prefixes, int prefixIndex, String purpose) {
        for (Filter f : join.getFilterInfo().getFilters()) {

            String filterName = getUpdatedReferenceForJoinCondition(f.getLeftOperand().getName(), prefixes, prefixIndex, join.getPrefix(), purpose);
            if (filterName != null) {
                f.getLeftOperand().setName(filterName);
                //remove function since its included in the reference to be compared against
                if (filterName.startsWith("@@")) {
                    f.getLeftOperand().setFunction(null);
                }
            }

            // Now process the value
            String filterValue = getUpdatedReferenceForJoinCondition(f.getRightOperand().getName(), prefixes, prefixIndex, join.getPrefix(), purpose);

            // Dont change the value of policy conditions
            if ((filterValue != null) && (!f.isPolicyCondition())) {
                f.getRightOperand().setName(filterValue);
            }
        }
    }

    /**
     * Returns the reference rewritten to the mapped or generated prefix, or null when the reference needs no change
     *
     * @param reference reference from the filter condition
     * @param prefixes prefixes mapping
     * @param prefixIndex suffix index of the generated join
     * @param joinPrefix current prefix of the join
     * @param purpose primary prefix of the join
     * @return the updated reference, or null
     */
    private String getUpdatedReferenceForJoinCondition(String reference, Map<String, String> prefixes, int prefixIndex, String joinPrefix, String purpose) {

        // References whose first '.' is missing or at index 0 are left unchanged, and so are
        // references that already use the purpose prefix.
        String newReference = null;
        String refPrefix;
        String refValue = null;
        if (reference.indexOf(".") > 0) {
            refPrefix = reference.substring(0, reference.indexOf('.'));

            if (reference.contains("@@")) {
                // For "@@" references the join prefix goes right before the first '.'. Example:
                // "@@F.pyX" with prefix ASJ1A becomes "@@FASJ1A.pyX".
                newReference = reference.substring(0, reference.indexOf('.')) + joinPrefix
                        + reference.substring(reference.indexOf('.'), reference.length());
            } else if (Character.isJavaIdentifierStart(reference.charAt(0))) {
                // A literal such as 1.5 or "a.b" is not a reference and keeps its value.
                refValue = reference.substring(reference.indexOf('.') + 1);

                if (prefixes.containsKey(refPrefix)) {
                    newReference = prefixes.get(refPrefix) + "." + refValue;
                } else if (!refPrefix.equalsIgnoreCase(purpose)) {

                    // following is applicable to join on join scenarios
                    String newPrefix = ASSOCIATION_PREFIX + prefixIndex + refPrefix;
                    newReference = newPrefix + "." + refValue;
                }
            }
        }

        return newReference;
    }

    @Override
    public String getName() {
        return "Association";
    }
}

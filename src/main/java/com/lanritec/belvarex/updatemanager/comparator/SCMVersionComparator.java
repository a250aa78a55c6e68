package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class used for the comparison of one version stamp string against another
 *
 */
public class SCMVersionComparator {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: SCMVersionComparator.java 183610 2016-03-24 14:29:41Z builduser $");

    /**
     * These precedences only order SCM types against one another; a higher value counts as a newer
     * SCM type.
     */
    private static final int PRECEDENCE_GIT = 3;
    private static final int PRECEDENCE_SVN = 2;
    private static final int PRECEDENCE_CVS = 1;
    private static final int PRECEDENCE_OTHER = 0;
    private static final int NEWER = 1;
    private static final int SAME = 0;
    private static final int OLDER = -1;

    /**
     * Returns the precedence of the SCM type a version comes from. Only used to
     * determine if one version is newer than another based on SCM type alone.
     * 
     * @param version
     *            the version whose SCM type is checked
     * @return the precedence of the SCM type; Git is highest, then SVN, then
     *         CVS
     * @throws IllegalStateException
     *             if the SCM type is not recognized
     */
    private static int getSCMVersionTypePrecedence(Object version) {
        // Any object that is not one of the three known types, null included, falls through to
        // PRECEDENCE_OTHER and is rejected.
        int precedence = PRECEDENCE_OTHER;

        if (version instanceof GitVersion) {
            precedence = PRECEDENCE_GIT;
        } else if (version instanceof SVNVersion) {
            precedence = PRECEDENCE_SVN;
        } else if (version instanceof CVSVersion) {
            precedence = PRECEDENCE_CVS;
        }

        if (precedence == PRECEDENCE_OTHER) {
            throw new IllegalStateException(
                    "Unrecognized SCM type!");
        }
        return precedence;
    }

    /**
     * Compares two versions to determine if they are from the same SCM type,
     * and outputs the precedence in case they are not.
     * 
     * @param version1
     *            the left operand version to compare
     * @param version2
     *            the right operand against which the left operand is being
     *            compared
     * @return -1 if the SCM type of version1 is 'older' than the SCM type of
     *         version2
     * @return 0 if both versions come from the same SCM type
     * @return 1 if the SCM type of version1 is 'newer' than the SCM type of
     *         version2
     */
    public static int compare(Object version1, Object version2) {
        // Both operands are checked first, so an unknown type on either side throws before any
        // result is returned.
        int version1Precedence = getSCMVersionTypePrecedence(version1);
        int version2Precedence = getSCMVersionTypePrecedence(version2);

        /*
         * Different SCM types: the newer SCM type wins
         */
        if (version1Precedence > version2Precedence) {
            return NEWER;
        } else if (version1Precedence < version2Precedence) {
            return OLDER;
        } else {
            /*
             * Same SCM type. The caller should do a more version specific
             * comparison
             */
            return SAME;
        }
    }
}

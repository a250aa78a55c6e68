package com.lanritec.belvarex.updatemanager.comparator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Abstract representation of a version stamp between Git, CVS, and SVN
 * version formats
 */
public abstract class SCMVersion implements Comparable {
    

    private static final String VERSION = ModuleVersion.register(
            "$Id: SCMVersion.java 183610 2016-03-24 14:29:41Z builduser $");

    
    protected String version;

    /**
     * Returns raw Version string as parsed from the original
     * Code Descriptor
     * @return raw version information
     */
    public String getVersion() {
        return version;
    }

    /**
     * Compares two SCMVersions to determine which is a newer SCM Format, or,
     * if those are the same, determines which revision is newer
     */
    public int compareTo(Object o) {
        
        // The SCM type is compared first, so a Git version outranks any SVN or CVS revision
        // whatever its numbers are.
        int iSCMTypeComparison = SCMVersionComparator.compare(this, o);
        if ( iSCMTypeComparison == 0 ) {
            // The cast is safe here because a non-SCMVersion argument has already made the type
            // check throw IllegalStateException.
            return compareVersionSpecificRevision((SCMVersion) o);
        } else {
            return iSCMTypeComparison;
        }
    }
    
    /**
     * Compares version-specific comparisons between SCM Versions after un-equal 
     * SCM Types have been eliminated
     *  @param aSCMVersion Another SCMVersion to compare to
     * @return
     *   -1 : Earlier version of code
     *    0 : Same version
     *    1 : Later version
     */
    protected int compareVersionSpecificRevision(SCMVersion aSCMVersion) {
        // The default comparison assumes a plain integer revision, as for SVN; a non-numeric
        // string throws NumberFormatException.
        Integer oFirstVersion = new Integer(version); 
        Integer oSecondVersion = new Integer(aSCMVersion.getVersion());
        return oFirstVersion.compareTo(oSecondVersion);
    }

    /**
     * Compares a raw revision string (usually derived from retrieving the latest
     * commit version number) to this revision.
     * 
     * @param revisionString
     *         The string representation of the repository revision number
     * @return true if the repository revision matches this revision
     */    
    public boolean matchesRepoVersion(String revisionString) {
        // Exact string match; subclasses with compound formats override this.
        return version.equals(revisionString);
    }
}

package com.lanritec.belvarex.ra.priv.util;

import java.io.File;
import java.io.IOException;

/**
 * A <code>FilenameFilter</code> which accepts filenames which match
 * a mask.
 * <p>
 * The file mask MUST NOT contain directory paths. The mask may contain at
 * most one asterisk (*) in the file name part and one asterisk in the
 * extension part. No other wildcard characters are accepted.
 * <p>
 * Some valid masks are:
 * <ul>
 * <li>*.log</li>
 * <li>Stump*.log</li>
 * <li>Stump</li>
 * </ul>
 */
public class FilenameFilter implements java.io.FilenameFilter {

    private static final String VERSION = "$Id: FilenameFilter.java 0 2024-03-15 20:42:05Z - $";

    /**
     * Holds the prefix of the name part of the mask.
     */
    private String namePrefix = null;

    /**
     * Holds the suffix of the name part of the mask.
     */
    private String nameSuffix = null;

    /**
     * Holds the prefix of the extension part of the mask.
     */
    private String extPrefix = null;

    /**
     * Holds the suffix of the extension part of the mask.
     */
    private String extSuffix = null;

    private boolean noDot;

    /**
     * Holds the CANONICAL path of the directory we wish to monitor.
     * This will be cached to save time on subsequent calls to accept.
     */
    private String canonicalPath;

    /**
     * Constructor which passes in the directory and the file mask.
     *
     * @param   dir  The directory whose files this filter accepts.
     * @param   mask The file mask.
     * @exception NullPointerException      if the <code>mask</code> is null.
     * @exception IOException               if the canonical path of the
     *                                      directory cannot be determined
     */
    public FilenameFilter(File dir, String mask) throws IOException {
        if (mask == null)
            throw new NullPointerException();

        String name = null;
        String ext = null;

        // Separate the name from the extension
        int indx = mask.lastIndexOf('.');
        // lastIndexOf splits at the final dot, so "a.b.log" gives name "a.b" and extension "log";
        // any dot therefore puts the filter in dotted mode.
        if (indx == -1) {
            // This is a mask with only a name part, no extension
            noDot = true;
            name = mask;
        } else {
            noDot = false;
            name = mask.substring(0, indx);
            ext = mask.substring(indx+1);
        }

        // Separate the prefix from the suffix in the name part
        indx = name.indexOf('*');
        // Only the first asterisk is split on; a second asterisk stays in the suffix and is then
        // matched literally.
        if (indx != -1) {
            namePrefix = name.substring(0, indx);
            nameSuffix = name.substring(indx+1);
        } else {
            // With no asterisk, nameSuffix stays null, which partMatch reads as "exact match
            // against the prefix".
            namePrefix = name;
        }

        // ext is null only when the mask has no dot; a mask ending in a dot gives an empty
        // extension, which matches only names ending in a dot.
        if (ext != null) {
            // Separate the prefix from the suffix in the extension part
            indx = ext.indexOf('*');
            if (indx != -1) {
                extPrefix = ext.substring(0, indx);
                extSuffix = ext.substring(indx+1);
            } else {
                extPrefix = ext;
            }
        }

        // Resolved once here so each accept call canonicalizes only the incoming directory; an
        // IOException here fails construction.
        canonicalPath = dir.getCanonicalPath();
    }

    /**
     * Tests if a specified file should be included in a file list.
     *
     * @param   dir    the directory in which the file was found.
     * @param   fullName    the name of the file.
     * @return  <code>true</code> if and only if the name should be
     * included in the file list; <code>false</code> otherwise.
     */
    @Override
    public boolean accept(File dir, String fullName) {
        // Directory is checked first, so names from any other directory are rejected without being
        // parsed.
        return (directoryMatch(dir) && fullNameMatch(fullName));
    }

    /**
     * Tests if the parts of a full file name match the mask.
     * The name parts may be null to indicate a match with a null prefix
     * and/or suffix.
     *
     * @param   fullName    the name of the file.
     * @return  <code>true</code> if and only if the name matches the mask;
     *          <code>false</code> otherwise
     * @see     FilenameFilter#accept(File, String)
     */
    private boolean fullNameMatch(String fullName) {
        if (fullName == null) {
            // Never true for a mask built by the constructor, since namePrefix is always set, so a
            // null name is always rejected.
            return (namePrefix == null
                 && nameSuffix == null
                 && extPrefix == null
                 && extSuffix == null);
        }

        // A dotless mask compares the whole file name, dots included; "Stump*" accepts "Stump.log"
        // because its suffix is empty.
        if (noDot) {
            return partMatch(fullName, namePrefix, nameSuffix);
        } else {
            String name = null;
            String ext = null;

            // Separate the name from the extension
            int indx = fullName.lastIndexOf('.');
            // A dotted mask never matches a file name without a dot.
            if (indx == -1) {
                return false;
            } else {
                name = fullName.substring(0, indx);
                ext = fullName.substring(indx+1);
            }

            return (partMatch(name, namePrefix, nameSuffix) &&
                    partMatch(ext, extPrefix, extSuffix));
        }
    }

    /**
     * Test if a part of the full file name matches the part of the mask.
     * The parts may be null to indicate that no prefix and/or suffix exists.
     *
     * @param   name    the name of the file.
     * @param   prefix  the prefix of the mask.
     * @param   suffix  the suffix of the mask.
     * @return  <code>true</code> if and only if the name should be included
     *          in the file list; <code>false</code> otherwise
     * @see     FilenameFilter#accept(File, String)
     */
    private boolean partMatch(String name, String prefix, String suffix) {
        if (name == null) {
            return (prefix == null && suffix == null);
        } else {
            // Null suffix means the mask part had no asterisk, so the match must be exact.
            if (suffix == null) {
                return name.equals(prefix);
            } else {
                boolean preMatch = false;
                boolean sufMatch = false;
                // Prefix and suffix are tested independently and may overlap: mask "ab*ba" accepts
                // "aba", since it starts with "ab" and ends with "ba".
                preMatch = name.startsWith(prefix);
                sufMatch = name.endsWith(suffix);
                return (preMatch && sufMatch);
            }
        }
    }

    /**
     * Test if the current directory is the same directory this filter was
     * created with.
     *
     * Try to use the CANONICAL path name (full path minus aliases) of the
     * directory for comparison.  If you can't access the canonical path,
     * assume that the directories don't match.
     *
     * @param   dir the directory in which the file was found.
     * @return  <code>true</code> if and only if this filter is running
     *          in the directory the filter was created with; <code>false</code>
     *          otherwise.
     * @see     FilenameFilter#accept(File, String)
     */
    private boolean directoryMatch(File dir) {
        boolean returnVal = false;
        try {
            // Any IOException on the incoming directory counts as a mismatch, so the file is
            // rejected rather than the error passed on.
            returnVal = canonicalPath.equals(dir.getCanonicalPath());
        } catch(IOException e) {
            // ignore
        }
        return returnVal;
    }

	public static void main(String args[]) throws Exception {
		
	}
}

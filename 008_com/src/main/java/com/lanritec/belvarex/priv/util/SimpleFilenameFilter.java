/*
 * Matches file names against a mask with at most one '*' per part, and only for candidates in the
 * same directory as the one given at construction. The constructor splits the mask at its first
 * dot into a name part and an extension part, then splits each part at its first '*' into a prefix
 * and a suffix. accept compares canonical directory paths first, then splits the candidate name
 * the same way. A part without '*' must equal the candidate part exactly, while a part with '*'
 * only needs a matching start and end.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFilenameFilter;

import java.io.IOException;

public class SimpleFilenameFilter implements PRFilenameFilter
{
    //--------------------------------------------------------------------------
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: SimpleFilenameFilter.java,v 1.2 2006/04/26 21:06:18 dev1 Exp $");

    private String  mCanonicalPath;
    private String  mNamePrefix      = null;
    private String  mNameSuffix      = null;
    private String  mExtensionPrefix = null;
    private String  mExtensionSuffix = null;
    /**
     * True when the mask has no dot, so the whole candidate name, dots included, is matched
     * against the name part alone.
     */
    private boolean mNoDot;
    //--------------------------------------------------------------------------
    
    public SimpleFilenameFilter(PRFile aCandidateLocation, String aMask) throws IOException
    {
        // A null mask is rejected before any field is set.
        if (aMask == null) throw new NullPointerException();
        
        String name = null;
        String ext = null;
        
        // pick apart the name from the extension, if any.
        int indx = aMask.indexOf('.');
        if (indx == -1)
        {
            mNoDot = true;
            name = aMask;
        }
        else
        {
            mNoDot = false;
            name = aMask.substring(0, indx);
            // Only the first dot splits, so mask "a.b.c" gives name "a" and extension "b.c".
            ext  = aMask.substring(indx+1);
        }
        
        // check on the prefix/suffix for the name
        indx = name.indexOf('*');
        if (indx != -1)
        {
            mNamePrefix = name.substring(0, indx);
            // Only the first '*' counts, so for mask "log*.t*t" this gives name prefix "log" with
            // an empty suffix, and extension prefix "t" with suffix "t".
            mNameSuffix = name.substring(indx+1);
        }
        else
        {
            mNamePrefix = name;
        }

        // check on the prefix/suffix for the extension
        if (ext != null)
        {
            indx = ext.indexOf('*');
            if (indx != -1)
            {
                mExtensionPrefix = ext.substring(0, indx);
                mExtensionSuffix = ext.substring(indx+1);
            }
            else
            {
                mExtensionPrefix = ext;
            }
        }
        
        // The location is resolved once here, and any IOException aborts construction.
        mCanonicalPath = aCandidateLocation.getCanonicalPath();
    }

    public boolean accept(PRFile aCandidateLocation, String aCandidateName) 
    {
        return directoryMatch(aCandidateLocation) && fullNameMatch(aCandidateName);
    }
    
    private boolean fullNameMatch(String aCandidateName)
    {
        if (aCandidateName == null)
        {
            return mNamePrefix == null && mNameSuffix == null && mExtensionPrefix == null && mExtensionSuffix == null;
        }
        
        if (mNoDot) return partMatch(aCandidateName, mNamePrefix, mNameSuffix);
        
        String name = null;
        String ext = null;
        int indx = aCandidateName.indexOf('.');
        // A dotted mask never matches a name that has no dot.
        if (indx == -1) return false;

        name = aCandidateName.substring(0, indx);
        // Example with mask "log*.t*t": the candidate "log1.txt" splits into "log1" and "txt",
        // which start and end as required, so it matches.
        ext  = aCandidateName.substring(indx+1);

        return partMatch(name, mNamePrefix, mNameSuffix) &&
               partMatch(ext,  mExtensionPrefix, mExtensionSuffix);
    }
    
    private boolean partMatch(String name, String prefix, String suffix)
    {
        if (name == null)
        {
            return prefix == null && suffix == null;
        }

        // if there is no suffix, the prefix must be an exact match
        if (suffix == null) return name.equals(prefix);

        boolean preMatch = false;
        boolean sufMatch = false;
        
        preMatch = name.startsWith(prefix);
        sufMatch = name.endsWith(suffix);
        
        return preMatch && sufMatch;
    }
    
    private boolean directoryMatch(PRFile aCandidateLocation)
    {
        boolean returnVal = false;

        try
        {
            // Canonical paths let different spellings of the same directory match; an I/O failure
            // counts as no match.
            returnVal = mCanonicalPath.equals(aCandidateLocation.getCanonicalPath());
        }
        catch (IOException ioe)
        {
            // on I/O exception, fall through and return false
        }
        
        return returnVal;
    }
}

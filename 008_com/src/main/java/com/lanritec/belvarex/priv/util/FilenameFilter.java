package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.IOException;

/**
 * A FilenameFilter implementation.
 *
 *		lda.*           		//Any file named lda with any extension
 *		lda.xyz				//lda.xyz
 *		*					//Any/All files
 *		.*					//Any file whose name begins with a dot
 *		*.*					//Any prefix and suffix
 *		*.xyz				//Any file with suffix of .xyz
 *		*.x*				//Any file with an extension starting with x
 *
 */
public class  FilenameFilter implements java.io.FilenameFilter
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register( "$Id: FilenameFilter.java,v 1.2 2006/04/26 21:06:19 devuser3 Exp $" );

	private String namePrefix = null;
	private String nameSuffix = null;
	private String extPrefix = null;
	private String extSuffix = null;
	/**
	 * The directory is fixed when the filter is built, and accept() then matches only files inside
	 * that same directory.
	 */
	private String canonicalPath;
	private boolean noDot;

	public FilenameFilter(File dir, String mask) throws IOException
	{
		//assertions
		if( mask == null )
		{
			throw new NullPointerException();
		}

		String name = null;
		String ext = null;

		//split mask into name and ext
		int indx = mask.indexOf('.');

		//not of the form xxx.yyy
		if( indx == -1)
		{
			// A mask with no dot is matched against the whole file name, dots included.
			noDot = true;
			name = mask;
		}
		else
		{
			noDot = false;
			name = mask.substring(0,indx);
			ext = mask.substring(indx+1);
		}

		//split name into prefix and suffix
		indx = name.indexOf('*');
		// Only the first '*' splits the part, so in "a*b*c" the suffix is "b*c" and it is compared
		// literally.
		if( indx != -1)
		{
			namePrefix = name.substring(0,indx);
			nameSuffix = name.substring(indx+1);
		}
		else
		{
			namePrefix = name;
		}

		//split ext into prefix and suffix
		if( ext != null)
		{
			indx = ext.indexOf('*');
			if( indx != -1)
			{
				extPrefix = ext.substring(0,indx);
				extSuffix = ext.substring(indx+1);
			}
			else
			{
				extPrefix = ext;
			}
		}
		canonicalPath = dir.getCanonicalPath();
	}

	public boolean accept(File dir, String fullName)
	{
		return directoryMatch(dir) && fullNameMatch(fullName);
	}

   	private boolean fullNameMatch(String fullName)
	{
	    //no file name given
	    if( fullName == null)
	    {
		// The constructor always sets namePrefix, so a null file name never matches.
		return( ( ( namePrefix == null ) && ( nameSuffix == null ) && ( extPrefix == null ) && ( extSuffix == null ) ) );
	    }

	    if( noDot )
	    {
		//Mask has no Ext so only the name part is matched
		return partMatch( fullName, namePrefix, nameSuffix );
	    }
	    else
	    {
		String name = null;
		String ext = null;

		//split the fileneme into name and ext
		int indx = fullName.indexOf('.');

		//not of the form xxx.yyy
		if( indx == -1)
		{
		    // A dotted mask never matches a file name without a dot, so "*.*" skips names like
		    // "README".
		    return false;
		}

		name = fullName.substring(0,indx);
		// The file name is split at its first dot, so for "a.b.c" the ext compared is "b.c".
		ext = fullName.substring(indx+1);

		//Test both name and ext
		return( partMatch( name, namePrefix, nameSuffix ) && partMatch( ext, extPrefix, extSuffix ) );
	    }

	}

	private boolean partMatch(String name, String prefix, String suffix)
	{
		if( name == null)
		{
			// With no '*' in the mask part, suffix is null and only an exact match passes.
			return((prefix == null) && (suffix == null));
		}

		if( suffix == null)
	    {
			//exact match
			return name.equals(prefix);
		}

		boolean preMatch = false;
	    boolean sufMatch = false;

	    //test prefix and suffix for any match
		preMatch = name.startsWith(prefix);
	    sufMatch = name.endsWith(suffix);

	    // Prefix and suffix may overlap, so mask "ab*ba" also matches the name "aba".
	    return(preMatch && sufMatch);
	}

	private boolean directoryMatch(File dir)
	{
		boolean returnVal = false;

		try
		{
			// If the path of either side cannot be resolved, the directory does not match.
			returnVal = canonicalPath.equals(dir.getCanonicalPath());
		}
		catch( IOException ioe)
		{
		}

		return returnVal;
	}

	public static void main(String[] args) throws Exception
	{
	}
}

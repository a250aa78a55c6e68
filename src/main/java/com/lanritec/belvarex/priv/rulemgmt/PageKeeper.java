package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

/** Keeps instances of an archive defined by a file. */
public interface PageKeeper
{
	/** Gets the page of the named instance.
     *  @throws PegaArchiveException on an error concerning the specified instance */
	public ClipboardPage getPage(String ins)
	throws PegaArchiveException;

	/** Returns the name of the file. */
	public String getFileName();

    /**
     * Interface constants; they do not belong to the instance lookup contract above.
     */
    public static final String COPYRIGHT =
            "Copyright (c) 2010  Example Software Co.";

    public static final String VERSION =
            ModuleVersion.register("$Id: PageKeeper.java 0 2019-10-10 14:59:48Z - $");

}

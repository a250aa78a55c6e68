package com.lanritec.belvarex.session.external.mgmt.autostreams;

/**
 * A watched scalar reference that can be flagged as deleted.
 */
public interface IWatchElement 
{
    public static final String VERSION = "$Id:$";
    
    /**
     * Only the top-level page part of the full reference.
     */
    public abstract String getTopPageName(); // the name of the top level page contained in the watched scalar ref
    public abstract void setIsDeleted();
	public abstract String getReferenceFull();
	public abstract boolean isWatchValid();

}

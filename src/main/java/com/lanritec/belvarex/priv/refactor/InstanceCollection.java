package com.lanritec.belvarex.priv.refactor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of InstanceMetaDataCore. References are indexed as follows:
 * 
 * 1. By Ins Key
 * 2. By Comparison Key
 *   
 * Elements notify this collection when their keys change.
 * 
 */
public class InstanceCollection  
{
  public static final String VERSION         = ModuleVersion.register("$Id: InstanceCollection.java 0 2019-10-10 14:59:48Z - $");
	
  //--------------------------------------------------------------------------------------------------------------
  // Properties
  //--------------------------------------------------------------------------------------------------------------

  // Collection of entries, indexed by ins key
  private Map<String, InstanceMetaDataCore> mInventoryEntries;
  
  // IMDCs indexed by comparison key
  private Map<String, List<InstanceMetaDataCore>> mRelatedEntries;
  
  //--------------------------------------------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------------------------------------------

  public InstanceCollection()
    {
        
        mInventoryEntries = new HashMap<String, InstanceMetaDataCore>();
        mRelatedEntries = new HashMap<String, List<InstanceMetaDataCore>>(); 
         
    }

  //--------------------------------------------------------------------------------------------------------------
  // Operations
  //--------------------------------------------------------------------------------------------------------------

  /**
  * Creates a new MergeCandidate and adds it to the collection.
  * 
  * @return MergeCandidate
  */
  public MergeCandidate createNewMergeCandidate()
    {
    // The candidate is given this collection so it can report its own key changes back.
    MergeCandidate mcRef = new MergeCandidate( this );
    mInventoryEntries.put( mcRef.getInsKey(), mcRef ); 
    List<InstanceMetaDataCore> lstPeers = mRelatedEntries.get( mcRef.getComparisonKey() );
    if ( lstPeers == null )
      {
      lstPeers = new ArrayList<InstanceMetaDataCore>();
      mRelatedEntries.put( mcRef.getComparisonKey(), lstPeers);
      }
    lstPeers.add( mcRef );
    return mcRef;
    }
  
	/**
	 * Called by IMDCEs when their instance key changes.
	 * Note: This method is intended to be called only by the related
	 * elements of this collection.
	 * @param aEntry
	 * @param aOldKey
	 * @pre neither key is null
	 * @pre element with the old key currently exists in the collection
	 */
	protected void updateInstanceKey ( InstanceMetaDataCore aEntry, String aOldKey )
	  {
        // Remove element from its prior position
        mInventoryEntries.remove( aOldKey );
        // Re-insert, indexed by the new key
        mInventoryEntries.put( aEntry.getInsKey(), aEntry );
	  }

	/**
	 * @param aOldKey
	 * Called by IMDCEs when their comparison key changes.
	 * Note: This method is intended to be called only by the related
	 * elements of this collection.
	 */
	protected void updateComparisonKey ( InstanceMetaDataCore aEntry, String aOldKey )
	  {
        // Remove reference to entry from old comparison key (and insert into new comparison key)
        List<InstanceMetaDataCore> lstPeers = mRelatedEntries.get( aOldKey );
        if ( lstPeers != null )
          {
          // Remove specific entry
          for ( int i = 0; i < lstPeers.size(); i++ )
            {
            InstanceMetaDataCore imdcEntry = lstPeers.get( i );
            // Matching is by identity, not equals. Only this exact object is removed, even if an
            // equal peer exists.
            if ( imdcEntry == aEntry )
              {
              lstPeers.remove( i );
              break;
              }
            }
          }
        
        // Insert entry into collection indexed by new comparison key.
        // No checking is done for a repeat in the collection.
        lstPeers = mRelatedEntries.get( aEntry.getComparisonKey() );
        if ( lstPeers == null )
          {
          lstPeers = new ArrayList<InstanceMetaDataCore>();
          mRelatedEntries.put( aEntry.getComparisonKey(), lstPeers);
          }
        lstPeers.add( aEntry );
	  }

	/**
	 * @param aInsKey
	 * @return InstanceMetaDataCore based on ins key, if one exists. Otherwise, returns null.
	 * @pre non-null key
	 */
	public InstanceMetaDataCore getForInsKey ( String aInsKey ) 
	  {
      return mInventoryEntries.get( aInsKey );
	  }

    /**
     * @param aComparisonKey 
     * @return List of InstanceMetaDataCore related to a given Comparison Key. Null if none exist
     * @pre non-null key 
     */
    public List<InstanceMetaDataCore> getRelatedInstances ( String aComparisonKey )
      {
          List<InstanceMetaDataCore> lstPeers = this.mRelatedEntries.get( aComparisonKey );
          // Take a copy to prevent undesirable updates of underlying collection
          if ( lstPeers != null )
            {
            // The caller gets a copy, so changes to it do not alter the index. The entries
            // themselves are shared.
            lstPeers = new ArrayList<InstanceMetaDataCore>( lstPeers );
            }
          return lstPeers;
      }
    
	/**
	 * @param aInsKey
	 * Removes an entry by its Instance Key.
	 * No action taken if instance key does not exist in the collection
	 */
	public void removeByKey ( String aInsKey )
	  {
	  // Removing by ins key also drops the entry from its comparison list, keeping both indexes in
	  // step.
	  InstanceMetaDataCore imdcEntry = mInventoryEntries.remove( aInsKey );
      if ( imdcEntry != null )
        {
          // Ensure no further reference to this entry exists in the related entries collection.
          List<InstanceMetaDataCore> lstPeers = mRelatedEntries.get( imdcEntry.getComparisonKey() );
          if ( lstPeers != null )
            {
            // Remove specific entry
            for ( int i = 0; i < lstPeers.size(); i++ )
              {
              InstanceMetaDataCore imdcCheck = lstPeers.get( i );
              if ( imdcEntry == imdcCheck )
                {
                lstPeers.remove( i );
                break;
                }
              }
            }
        }
	  }

	 /**
	  * @return Number of IMDCEntries contained in the collection
	  */
	 public int size ()
	    {
	        return this.mInventoryEntries.size();
	    }
  
	/**
	 * Disposes of all entries and empties the collection
	 */
	public void clear ()
	  {
        // Each entry is disposed before the maps are emptied. Cleared entries must not be used
        // afterwards.
        for ( InstanceMetaDataCore imdEntry : mInventoryEntries.values() )
          {
             imdEntry.dispose();
          }
   		mInventoryEntries.clear();
        mRelatedEntries.clear();
	  }
  
	/**
	 * @return Copy of collection, with each entry copied into the new collection
	 */
	public InstanceCollection copy ()
	  {
		InstanceCollection icNew = new InstanceCollection();
        for ( InstanceMetaDataCore imdEntry : mInventoryEntries.values() )
          {
             // Each copy is expected to register itself in icNew. Nothing is added here directly.
             imdEntry.copyWithNewParent( icNew );
          }
        return icNew;
	  }
  
}

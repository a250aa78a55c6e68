package com.lanritec.platform.search.indexmanager;

/**
 * This enum is used to communicate the result of deleting an index.
 *
 */
public enum IndexDeleteResult {
   /**
    * The delete request completed for the index or alias.
    */
   DELETED,
   /**
    * The delete found no such index; this is a normal result, not an error.
    */
   INDEX_NOT_FOUND
}

/*
 * Declares a parent operation type with nested subtypes. Each subtype only exposes accessors for
 * the data that describes one save or delete, keyed by a clipboard page, an index ID, or a handle
 * and purpose.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface DeferredOperation {

/**
 * The copyright.
 */
final static String COPYRIGHT = "Copyright (c) 2003 Example Corp.";

/**
 * The version.
 */
final static String VERSION = "$Id: DeferredOperation.java,v 1.3 2006/06/06 20:49:41 devtwo Exp $";



public static interface SaveIndex extends DeferredOperation{
   public ClipboardPage getInstance();
}

public static interface SaveInstance extends DeferredOperation{
   public ClipboardPage getInstance();
   public boolean onlyIfNew();
}

/**
 * Identifies its target by an integer ID plus handle and purpose strings, not by a page.
 */
public static interface DeleteIndex extends DeferredOperation{
   public int getIndexID();
   public String getHandle();
   public String getPurpose();
}

public static interface DeleteInstance extends DeferredOperation{
   public ClipboardPage getInstance();
}


/**
 * Carries neither a page nor an index ID, only the handle and purpose pair.
 */
public static interface DeletePurposeForInstance extends DeferredOperation{
   public String getHandle();
   public String getPurpose();
}



}

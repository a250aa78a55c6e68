/*
 * Adds controls for a resave run to the Resaver contract. A run can add classes to or remove them
 * from its class list, lock instances, and narrow by commit number, date range or key range, and
 * resaveSpec returns a boolean.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Resaver;
import com.lanritec.belvarex.pub.database.BadInputException;

import java.util.TreeSet;

/**
 * Abstract the customer interface to class {@link com.lanritec.belvarex.priv.rulemgmt.Resaver}
 */
public interface IResave extends Resaver {
   static final String VERSION = ModuleVersion.register("$Id: IResave.java 12649 2011-08-02 21:00:43Z LeeCarter $");

   boolean resaveSpec();

   /**
    * The raw TreeSet carries no element type, so the compiler checks nothing about its entries.
    */
   void addToClassList(TreeSet classList, boolean annotationOrInterface) throws BadInputException;

   void removeFromClassList(TreeSet classList, boolean annotationOrInterface) throws BadInputException;

   void setLockInstances(boolean lockInstances);

   void setCommitNumber(String commitNumber);

   void setDateRange(String from, String to);

   void setKeyRange(String keyRange, String column);
}

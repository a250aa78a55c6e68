/*
 * A ResultPackager with one extra step that takes the next results, given column names, property
 * names and a clipboard property; RDBListSpecification supplies it bound to that property.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface RDBSoftPageResultPackager extends ResultPackager {
   String VERSION = ModuleVersion.register("$Id: RDBSoftPageResultPackager.java 0 2019-10-10 14:59:42Z - $");

   void getNextSoftResults(String[] columnNames, String[] propertyNames, ClipboardProperty resultProperty) throws DatabaseException;
}

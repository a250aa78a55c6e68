package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collection;

/**
 * Interface for a simple proxy object used by the class map. Instantiation of
 * the class must be done by the owner of the class map, however once it is
 * registered with the class map, this class will have its methods called by the
 * class map in specific instances.
 */
public interface ConfigInstanceChangeProxy
{
  /**
   * The constant is built by registering this file's revision string with ModuleVersion when the
   * interface is first initialized, so the registration happens once per class load.
   */
  public static final String VERSION = ModuleVersion
          .register("$Id: ConfigInstanceChangeProxy.java 69724 2013-09-24 19:19:02Z DevA $"); //$NON-NLS-1$

  /**
   * Perform any processing that is required based on new instances being loaded
   * into the database.
   * 
   * @param  someChanges
   *                Collection containing the pxInsIndArr values that have
   *                changed, of the form "CBC,1422,Rule-Markup"
   * @param  theseDeletions
   *                Collection containing the pxInsIndArr values that have
   *                deleted, of the form "CBC,1422,Rule-Markup"
   * @param  aThread
   * @return Return 'true' if the proxy would like to be notified again at a
   *         later point in time once some additional processing has been done.
   *         If this method returns 'true' then it will be called again at the
   *         end of the current transaction. Note that registering for multiple
   *         notifications is not guaranteed to result in multiple method calls
   *         being made to this object.
   */
  public boolean noteConfigInstanceChanges(Collection someChanges, Collection theseDeletions, IPRThread aThread)
      throws DatabaseException;

  /**
   * Notification that the database schema may have changed.
   */
  public void noteDBSchemaChange(String dbName);

  /**
   * Notification that a rule has been removed from a specific ClassMap
   * instance. Used in shared-class scenarios where a rule is added to one class
   * map by moving it from another class map.
   * 
   * @param sourceClassMap
   */
  public void onRemovalFromClassMap(ClassMap sourceClassMap) throws DatabaseException;

}

package com.lanritec.belvarex.priv.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

import java.util.List;

/**
 * This interface defines APIs that allow interaction with Restore Points.
 */
public interface RestorePointAPI
{
  
	  /**
	   * VERSION registers this interface's revision identifier with ModuleVersion when the
	   * interface is first loaded.
	   */
	  String VERSION = ModuleVersion.register("$Id: RestorePointAPI.java 207379 2016-08-08 17:09:32Z DevBravo $");
  
  /**
   * Create a restore point in the DATA_RESTOREPOINT table.
   * 
   * @return The recently added restore point.
   * @throws DatabaseException
   */
  public RestorePoint addRestorePoint() throws DatabaseException;
  
  /**
   * Create a restore point with the indicated name in the DATA_RESTOREPOINT table.
   * 
   * @param sName
   *          The restore point name.
   * @return The recently added restore point.
   * @throws DatabaseException
   */
  public RestorePoint addRestorePoint(String sName) throws DatabaseException;
  
  /**
   * Get the restore points matching the specified name.
   * 
   * @param sName
   *          The restore point name to look for. It can be a partial name using % or ? to
   *          match any sequence of characters or a single character respectively.
   * @return The restore point found or null if name does not match any existing restore
   *         point.
   * @throws DatabaseException
   */
  public RestorePoint getRestorePoint(String sName) throws DatabaseException;
  
  /**
   * Get all restore points defined in DATA_RESTOREPOINT table.
   * 
   * @return A list containing the restore points in descending order of creation time.
   * @throws DatabaseException
   */
  public List<RestorePoint> getRestorePoints() throws DatabaseException;
  
  /**
   * Delete the indicated restore point from the DATA_RESTOREPOINT table.
   * 
   * @param sName
   *          The restore point name.
   * @throws DatabaseException
   */
  public void deleteRestorePoint(String sName) throws DatabaseException;
  
  /**
   * Get the inventory associated with a restore point.
   * 
   * @param sRestorePoint
   *          The name of the restore point.
   * @return The inventory associated with the indicated restore point.
   * @throws PRException
   */
  public Inventory getRestorePointInventory(String sRestorePoint) throws PRException;
  
}

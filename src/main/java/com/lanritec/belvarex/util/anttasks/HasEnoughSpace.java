package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 
 * class HasEnoughSpace
 *
 * Calls an API to get the free space on the specified
 * partition/drive/location and see if it is greater than
 * or equal to the number of KB passed in.  Default property
 * settings (e.g. no need to set property or available) will set
 * enough.space = true or false there is enough space or not
 * If available is set, also will set property of available = the
 * space available on the partition in KB
 *
 * Attributes:
 * partition -             partition to check disk space on (e.g. /tmp OR c:)
 * needed -                required size in KB
 * property -       e.g. enough.space  (optional, allows to
 *                                      be able to check
 *                                      multiple locations)
 * available - OPTIONAL,  Sets property availalbe = the number of KB
 *
 */
public class HasEnoughSpace extends Task
{
  private static final String VERSION =
      "$Id: HasEnoughSpace.java 152874 2015-09-09 13:23:12Z AlexSample $";

  public static final String sTrue = "true";
  public static final String sFalse = "false";


  private String partition;
  private String needed;
  private String property;
  private String available;


  /**
   * Without both partition and needed the task only prints a message and sets no properties.
   */
  public void execute() throws BuildException {
    FilesystemAPI fsAPI = new FilesystemAPI();
    validateFreeSpace(fsAPI);
  }

  /**
   * @param fsAPI source of the free space figure for the partition
   */
  protected void validateFreeSpace(FilesystemAPI fsAPI) {
    String enoughKey = null;
    String availableKey = null;
    if ((this.partition != null) && (this.needed != null)) {
      enoughKey = (this.property != null) ? this.property : "enough.space";
      availableKey = (this.available != null) ? this.available : "available.space";
      try {
        // needed is parsed as an int of KB; a non-numeric value lands in the catch below and sets
        // success to false.
        int need = Integer.parseInt(needed);
        long freespace = fsAPI.getFreeSpace(this.partition);
        // show on screen
        System.out.println("Found " + freespace + "KB of free space on '" + this.partition + "'");
        // setNewProperty never overwrites, so once "success" is set, a later run of this task in
        // the same project leaves it as it was.
        getProject().setNewProperty("success", HasEnoughSpace.sTrue);
        // publish the available space as a property
        getProject().setNewProperty(availableKey, Long.toString(freespace));
        // The check is inclusive: 100 KB free against needed=100 yields true.
        if (freespace >= need) {
          getProject().setNewProperty(enoughKey, HasEnoughSpace.sTrue);
        } else {
          getProject().setNewProperty(enoughKey, HasEnoughSpace.sFalse);
          System.out.println("Less than the needed " + needed +"KB ");
        }
      } catch (Exception e) {
        getProject().setNewProperty("success", HasEnoughSpace.sFalse);
        System.out.println("Not Able to Check for Free space on '" + this.partition + "'");
      }
    } else {
      System.out.println("'partition' and 'needed' Attributes have to be set");
    }
  }

  /**
   * Allow the location/drive/partition to be set
   * @param aPartition String partition location
   */
  public void setPartition(String aPartition) {
    this.partition = aPartition;
  }

  /**
   * Allows the amount of space required to be set
   * @param aNeeded String amount to be checked against
   */
  public void setNeeded(String aNeeded) {
    this.needed=aNeeded;
  }

  /**
   * This allows a property to be set that is separate from
   * 'enough.space' so I can check mulitple locations for
   * available space.
   * @param aProperty String for property to be set
   */
  public void setProperty(String aProperty) {
    this.property=aProperty;
  }


  /**
   * Allow setting of avaible space property name
   * @param aAvailable String for available
   */
  public void setAvailable(String aAvailable) {
    available=aAvailable;
  }

}

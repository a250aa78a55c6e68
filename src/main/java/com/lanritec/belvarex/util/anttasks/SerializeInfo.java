/*
 * Writes a Java-serialized HashMap of build details to info.ser in the given directory, replacing
 * any earlier file. The creation date is always present. The label, version and type entries
 * appear only when their setters were called, so readers must allow for missing keys.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Serializes file label, creation date, product version and product type
 * into info.ser in directory specified.
 */
@SuppressWarnings("nls")
public class SerializeInfo extends Task
{

  private String filelabel;
  private String producttype;
  private String prpcversion;
  private String directory;


  private static final String VERSION =
      "$Id: SerializeInfo.java 69730 2013-09-24 20:45:58Z SamTaylor $";

  @Override
  public void execute() throws BuildException
  {
    // MMM gives a month name in the JVM default locale, so the stored date text depends on where
    // the build runs.
    final String DATE_FORMAT = "yyyy-MMM-dd HH:mm:ss";
    java.text.SimpleDateFormat sdf =
        new java.text.SimpleDateFormat(DATE_FORMAT);
    java.util.Date d = new java.util.Date();
    sdf.format(d);

    HashMap<String, String> map = new HashMap<>();

    if (filelabel != null)
    {
      map.put("mFileLabel", filelabel);
    }

    map.put("mCreateDate", sdf.format(d));

    if (prpcversion != null)
    {
      map.put("mProductVersion", prpcversion);
    }

    if (producttype != null)
    {

      map.put("mProductType", producttype);
    }

    try
    {
      // directory has no default and must be set; the file name is joined to it with a forward
      // slash.
      FileOutputStream fout = new FileOutputStream(directory + "/info.ser");
      ObjectOutputStream oout = new ObjectOutputStream(fout);
      oout.writeObject(map);
      oout.close();

    }
    catch (Exception e)
    {
      // Any failure while opening or writing the file fails the build, with the cause attached.
      throw new BuildException(e);
    }
  }

  /**
   * Sets file label
   */
  public void setFilelabel(final String label)
  {
    this.filelabel = label;
  }

  /**
   * Sets custom ANT product type
   */
  public void setProducttype(final String type)
  {
    this.producttype = type;
  }

  /**
   * Sets custom ANT prpc version
   */
  public void setPrpcversion(final String version)
  {
    this.prpcversion = version;
  }

  /**
   * Sets custom ANT directory property
   */
  public void setDirectory(final String dir)
  {
    this.directory = dir;
  }
}

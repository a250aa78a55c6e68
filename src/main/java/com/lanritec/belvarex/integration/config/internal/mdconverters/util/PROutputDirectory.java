/*
 * Serves a RELAX NG converter's OutputDirectory contract over PRFile storage. The constructor
 * reserves the main output file's name for the main source URI. open and reference both go through
 * fileName, which maps every other source URI to one unique name in the same directory and
 * remembers it, so a reference yields the same name whether it is written before or after the
 * referenced file is opened. Encoding, line length and indent are defaults that the converter may
 * change through the setters.
 */
package com.lanritec.belvarex.integration.config.internal.mdconverters.util;

import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.xml.out.CharRepertoire;
import com.thaiopensource.xml.util.EncodingMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Output directory of a schema conversion that writes through the node's file store (PRFile):
 * the main schema goes to the given target file, every other schema the conversion produces goes
 * next to it, named after its source document with the given extension.
 */
public class PROutputDirectory implements OutputDirectory
{
  private final String mMainSourceUri;
  private final PRFile mMainOutputFile;
  private final String mExtension;
  private String mEncoding;
  private int mLineLength;
  private int mIndent;
  /**
   * Maps each source URI to its output file name; together with mUsedNames it keeps names stable
   * and unique for the life of this object.
   */
  private final Map<String, String> mUriMap = new HashMap<String, String>();
  private final Set<String> mUsedNames = new HashSet<String>();

  public PROutputDirectory(String aMainSourceUri, PRFile aMainOutputFile, String aExtension, String aEncoding, int aLineLength, int aIndent)
  {
    mMainSourceUri = aMainSourceUri;
    mMainOutputFile = aMainOutputFile;
    mExtension = aExtension;
    mEncoding = aEncoding;
    mLineLength = aLineLength;
    mIndent = aIndent;
    // Registering the main file here keeps fileName from handing its name to any other schema.
    mUriMap.put(aMainSourceUri, aMainOutputFile.getName());
    mUsedNames.add(aMainOutputFile.getName());
  }

  public Stream open(String aSourceUri, String aEncoding) throws IOException
  {
    // A null encoding falls back to the current default, which setEncoding may have changed.
    // EncodingMap turns the XML encoding name into the Java charset name that the writer and
    // CharRepertoire need.
    String encoding = aEncoding == null ? mEncoding : aEncoding;
    String javaEncoding = EncodingMap.getJavaName(encoding);
    PRFile file = aSourceUri.equals(mMainSourceUri) ? mMainOutputFile : new PRFile(mMainOutputFile.getParentFile(), fileName(aSourceUri));
    return new Stream(new BufferedWriter(new OutputStreamWriter(new PROutputStream(file), javaEncoding)), encoding, CharRepertoire.getInstance(javaEncoding));
  }

  public String reference(String aFromSourceUri, String aToSourceUri)
  {
    // Every file lives in one directory, so the bare file name works as the reference whichever
    // file refers to it.
    return fileName(aToSourceUri);
  }

  private String fileName(String aSourceUri)
  {
    String name = mUriMap.get(aSourceUri);
    if (name != null)
      return name;
    // Example with extension ".rng": "dir/orders.xsd" gives base "orders" and name "orders.rng",
    // and a second "orders.xsd" from elsewhere gets "orders1.rng". A dot at position 0 is kept, so
    // ".xsd" gives ".xsd.rng", and a URI ending in '/' gives "schema.rng".
    String base = aSourceUri.substring(aSourceUri.lastIndexOf('/') + 1);
    int dot = base.lastIndexOf('.');
    if (dot > 0)
      base = base.substring(0, dot);
    if (base.length() == 0)
      base = "schema";
    name = base + mExtension;
    for (int i = 1; mUsedNames.contains(name); i++)
      name = base + i + mExtension;
    mUsedNames.add(name);
    mUriMap.put(aSourceUri, name);
    return name;
  }

  public String getLineSeparator()
  {
    return System.getProperty("line.separator");
  }

  public int getLineLength()
  {
    return mLineLength;
  }

  public void setLineLength(int aLineLength)
  {
    mLineLength = aLineLength;
  }

  public int getIndent()
  {
    return mIndent;
  }

  public void setIndent(int aIndent)
  {
    mIndent = aIndent;
  }

  public void setEncoding(String aEncoding)
  {
    mEncoding = aEncoding;
  }
}

/*
 * Joins a log made of several concatenated XML documents into one document with a single root. The
 * XML declaration is written once. Only the first line beginning with the start tag is kept; later
 * start tags and every declaration or end-tag line are dropped. The closing tag is appended last,
 * and the written file is returned as a PRFile.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

public class IBM150DocumentMerger
{
  public static final String COPYRIGHT
    = "Copyright (c) 2009  Acme Software Ltd.";
  public static final String VERSION
    = ModuleVersion.register ( "$Id: IBM150DocumentMerger.java 0 2019-10-10 14:59:04Z - $");

  /**
   * The start tag has no closing '>', so start tags carrying attributes still match.
   */
  private static final String START_TAG = "<verbosegc";
  private static final String END_TAG = "</verbosegc>";
  private static final String XML_PI = "<?xml version=\"1.0\" ?>";
  private String mFileName;
  private String mTargetFileName;
  private int mCount;
  private File mInputFile=null;
  private BufferedReader mBufferedInputReader=null;
  private boolean mFoundStartTag=false;


  public IBM150DocumentMerger (String aFileName)
    throws FileNotFoundException
  {
    mCount = 0;
    mFileName = aFileName;
    File f = new File(aFileName);
    FileReader r = new FileReader(f);
    mBufferedInputReader = new BufferedReader(r);
    //strip last file name element, replace w/gc_temp.xml
    mTargetFileName = f.getAbsoluteFile().getParentFile().getAbsolutePath() + "/gc_temp.xml";
  }
  
  public IBM150DocumentMerger (Reader aReader)
  {
    mCount = 0;
    mFileName = "<input from java.io.Reader>";
    mBufferedInputReader = new BufferedReader(aReader);
    mInputFile = new File("test.txt");
    mTargetFileName = "gc_temp.log";
  }

  public PRFile transform() throws IOException
  {
    // The output charset comes from the file.encoding system property, not from the input.
    String defaultEncoding = System.getProperty("file.encoding");
    
    PRFile f = new PRFileInternal("gc_temp.log");
    PRWriter fw = new PRWriter(f,defaultEncoding);
    PrintWriter pw = new PrintWriter(fw);
    pw.println(XML_PI);
    String line = null;
    // Any other line is kept only if its trimmed text begins with '<'. Text content and
    // continuation lines of elements that span lines are discarded.
    while ((line = mBufferedInputReader.readLine()) != null)
    {
      // The start, declaration and end-tag tests are not trimmed, so they match only at the very
      // start of a line; indented ones reach the last branch and are copied.
      if (line.startsWith(START_TAG))
      {
        if (mFoundStartTag)
        {
          continue;
        }
        else
        {
          mFoundStartTag = true;
          pw.println(line);
        }
      }
      else if (line.startsWith(XML_PI)||line.startsWith(END_TAG))
      {
        continue;
      }
      else if (line.trim().startsWith("<"))
        pw.println(line);
    }
    // Written once after the loop, so the output has exactly one end tag even when the input had
    // several or none.
    pw.println(END_TAG);
    pw.flush();
    pw.close();
    return f;
  }
}

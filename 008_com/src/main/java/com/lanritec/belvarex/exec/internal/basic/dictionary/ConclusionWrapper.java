/*
 * Keeps a conclusion as serialized bytes and rebuilds it on each getConclusion call, so every call
 * returns a new object. setConclusion fills the single byte-array field, reset empties it, and the
 * custom writeObject and readObject carry only that array when the wrapper is itself serialized.
 * getConclusion needs bytes to have been set since construction or the last reset.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class serves as a wrapper around conclusions. It holds a
 * conclusion in serialized form and deserializes it on request.
 */
public class ConclusionWrapper implements Serializable
{

  private static final String VERSION = ModuleVersion.register("$Id: ConclusionWrapper.java 596 2009-10-05 15:57:42Z jdoe $");
  private static final LogHelper oLog = new LogHelper(ConclusionWrapper.class);

  private static final long serialVersionUID = 3208573459863846163L;

  /**
   * Null until setConclusion runs, and null again after reset; this is the only state the wrapper
   * keeps.
   */
  private byte[] mSerializedConclusion;

  /**
   * Set the conclusion to which this wrapper refers.
   */
  public void setConclusion(Conclusion aConclusion)
  {
    try
    {
      mSerializedConclusion = StorageStreamCommon.javaObjectToByteArray(aConclusion);
    }
    catch (IOException e)
    {
      String className = aConclusion.getClass().getName();
      String message = "IOException caught during serialization of conclusion of class " + className + ".  Message: " + e.getMessage();
      oLog.error(message, e);
      // The failure surfaces as an unchecked exception, so callers need not declare IOException;
      // any earlier bytes stay in place because the assignment never ran.
      throw new PRRuntimeException(message);
    }

  }

  /**
   * Get the conclusion to which this wrapper refers.
   */
  Conclusion getConclusion() throws IOException
  {
    InputStream stream = new ByteArrayInputStream(mSerializedConclusion);
    ObjectInputStream ostream;
    Conclusion conclusion = null;
    try
    {
      ostream = new ObjectInputStream(stream);
      conclusion = (Conclusion) ostream.readObject();
    }
    catch (InvalidClassException e)
    {

      // Class-mismatch and missing-class failures are only logged and give a null result, while
      // other IOExceptions, such as a corrupt stream header, reach the caller.
      oLog.error("caught InvalidClassException when deserializing conclusion: " + e.getMessage());

    }
    catch (ClassNotFoundException e) 
    {
      oLog.error("caught exception ClassNotFound when deserializing conclusion: " + e.getMessage());
    }
    return conclusion;
  }

  /** Reset this wrapper so it doesn't hang onto its conclusion. */
  void reset()
  {
    mSerializedConclusion = null;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Writes the array as one object, which readObject below reads back in the same form.
    out.writeObject(mSerializedConclusion);
  }
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    mSerializedConclusion = (byte[])in.readObject();   
  }

}

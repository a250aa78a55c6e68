/*
 * Read access to a serialized clipboard blob addressed by integer indexes. Callers locate a
 * property from a parent index and a name, then read scalar values, list sizes, list elements,
 * page sizes or page name iterators by index. The default method turns a Java-serialized object
 * stream into an object.
 */
package com.lanritec.belvarex.data.external.clipboard;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;

public interface BlobReader
{
  public int getPropertyIndex(int aParentIndex, String aName);
  
  public int getPropertyEntryIndex(int aParentIndex, String aName);
  
  public int getPropertyValueIndex(int aIndex);
  
  public Object getScalarListValue(int aListIndex);
  
  public int scalarListSize(int aListIndex);
  
  public int getScalarListEntryIndex(int aListIndex, int aIndex);
  
  public int getPageListElementValueIndex(int aListIndex, int aIndex);
  
  public int getPageListElementEntryIndex(int aListIndex, int aIndex);
  
  public int getPageListElementValueIndex(int aIndex);
  
  public Object getScalarListValue(int aListIndex, int aIndex);
  
  public int pageListSize(int aListIndex);
  
  public char getMode(int aPageIndex, String aName);
  
  public Object getScalarValue(int aIndex);
  
  public Object getScalarValue(int aIndex, String aName);
  
  public int pageSize(int aIndex);
  
  public Iterator<String> pageIterator(int aIndex);
  
  public byte[] getBytes();
  
  
 /**
  * Deserialize java object and resets the input stream
  */
  default Object inputStreamToJavaObject(InputStream aInputStream) throws IOException, ClassNotFoundException
    {
      // A stream without mark/reset support fails here with IOException, before anything is read.
      aInputStream.reset();//set stream at position 0
      ObjectInputStream objectStream = null;
      try
        {
          // If the stream header is invalid, the constructor throws, objectStream stays null and
          // the finally block closes nothing.
          objectStream = new ObjectInputStream(aInputStream);
          Object value = objectStream.readObject();
          // Reached only after a successful read; if readObject throws, this reset is skipped, but
          // the finally block still closes the stream.
          aInputStream.reset();//re-set stream again in case input stream is reused
          return value;
        }
      finally
        {
          if (objectStream != null)
            {
              objectStream.close(); //also closes the underlying input stream
            }
        }
    }
}

/*
 * Defines what every compile-time path entry must do for Jsr199FileManager: look up one class or
 * resource by its '/'-separated name, test cheaply whether it may be present, say whether a
 * package exists, and list a package's files, with its subpackages when asked. getFile hands out
 * file objects whose bytes the element later supplies through getByteContent. Elements are kept in
 * the path cache and shared across compiles unless isContentDynamic returns true, and close is
 * their release hook. A shared helper reads streams whose length may be known or unknown.
 */
package com.lanritec.jsr199;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.tools.JavaFileObject;

/**
 * One entry of a compile-time path (a directory, a jar, the JVM's runtime image, a database
 * resource table or the in-memory output) as Jsr199FileManager searches it. Names are
 * '/'-separated and relative to the entry, for example "com/x/Y.class" and package "com/x".
 */
public abstract class Jsr199ClasspathElement
{
  /**
   * The file object for a class or source held by this element, or null when it has none.
   */
  public abstract JavaFileObject getFile(String aFullyQualifiedName, JavaFileObject.Kind aKind) throws IOException;

  /**
   * The bytes of a resource held by this element, or null when it has none.
   */
  protected abstract byte[] getByteContent(String aFullyQualifiedName);

  /**
   * A quick test whether this element may hold the resource, used by the filtering type
   * resolver before a class is loaded.
   */
  public abstract boolean isResourcePotentiallyOnPath(String aFullyQualifiedName);

  /**
   * True when the element holds the package, given in the '/'-separated form such as "java/lang".
   */
  public abstract boolean isPackage(String aQualifiedPackageName);

  /**
   * Adds to aFoundFiles the files of the kinds asked for in the package, and in its
   * subpackages when aRecurse is set.
   */
  protected abstract void collectAllMatchingFiles(
    String aPackageName, Set<JavaFileObject.Kind> aKinds, boolean aRecurse, ArrayList<JavaFileObject> aFoundFiles) throws IOException;

  public abstract String getName();

  /**
   * Releases what the element holds open; called when the path cache is shut down.
   */
  public abstract void close();

  /**
   * Whether the content may change while the engine runs (generated classes): such elements
   * are built fresh for each compile instead of being kept in the path cache.
   */
  protected boolean isContentDynamic()
  {
    return false;
  }

  /**
   * Reads a stream into a byte array. A length of -1 (unknown) reads to the end of the stream;
   * otherwise exactly that many bytes are read, fewer only when the stream ends first.
   */
  protected static byte[] getInputStreamAsByteArray(InputStream aStream, int aLength) throws IOException
  {
    // Example: a stream of 6 bytes read with aLength 10 fills 6 bytes, then sees the end of the
    // stream and returns a 6-byte copy. An aLength of 0 returns an empty array without reading.
    if (aLength == -1)
    {
      return aStream.readAllBytes();
    }
    byte[] contents = new byte[aLength];
    int read = 0;
    while (read < aLength)
    {
      int count = aStream.read(contents, read, aLength - read);
      if (count < 0)
      {
        break;
      }
      read += count;
    }
    return (read < aLength) ? Arrays.copyOf(contents, read) : contents;
  }
}

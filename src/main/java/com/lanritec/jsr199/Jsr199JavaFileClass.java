/*
 * Binds a file found on a path element to that element and to its lookup name. It reports the
 * lookup name as its name and its URI as its text, so the file manager sees the element-relative
 * form.
 */
package com.lanritec.jsr199;

import java.net.URI;

import javax.tools.JavaFileObject;

/**
 * A class (or other) file found on a compile-time path element. Its content is read from the
 * element under its lookup name when the compiler opens it.
 */
public class Jsr199JavaFileClass extends Jsr199JavaFileBase
{
  public Jsr199JavaFileClass(URI aURI, JavaFileObject.Kind aKind, Jsr199ClasspathElement aSourceElement, String aLookupName)
  {
    super(aURI, aKind, aSourceElement, aLookupName);
  }

  /**
   * The lookup name relative to the element ("com/x/Y.class"), from which the file manager
   * infers the binary name; the URI of a directory entry holds the whole path instead.
   */
  @Override
  public String getName()
  {
    return mLookupName;
  }

  @Override
  public String toString()
  {
    return toUri().toString();
  }
}

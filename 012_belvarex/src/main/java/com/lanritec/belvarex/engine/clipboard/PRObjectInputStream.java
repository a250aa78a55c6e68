/*
 * Deserializes objects while resolving their classes through the current node's class loader
 * first, falling back to the standard ObjectInputStream lookup when that loader cannot find the
 * class.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A subclass of ObjectInputStream that resolves classes with the current
 * node's PRClassLoader instead of the current thread's class loader. 
 * */
class PRObjectInputStream extends ObjectInputStream
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  static public final String VERSION = ModuleVersion.register("$Id: PRObjectInputStream.java,v 1.3 2006/04/26 21:10:46 mjones Exp $");

  protected static final LogHelper oLog = new LogHelper(PRObjectInputStream.class);
  
  public PRObjectInputStream(InputStream in) throws IOException
  {
    super(in);
  }

  public PRObjectInputStream() throws IOException, SecurityException
  {
    super();
  }

  
  protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
  {
    String name = desc.getName();

    // use the node's PRClassLoader instead of the Thread's classloader
    PRNodeImpl nodeImpl = (PRNodeImpl)PREnvironment.getNodeContainer();
    // The casts assume the node container is a PRNodeImpl whose loader is a PRClassLoader;
    // anything else throws ClassCastException.
    PRClassLoader prClassLoader = (PRClassLoader)nodeImpl.getClassLoader();
    
    // try to load the class with the node's class loader, fall back to calling the super class's resolveClass() upon failure
    try
    {
      return (Class)prClassLoader.loadClass( name );
    }
    catch (ClassNotFoundException ex)
    {
      // Only ClassNotFoundException triggers the fallback; other errors from the node loader
      // propagate.
      return super.resolveClass( desc );
    }
  }
}

package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes through the node's class loader first.
 */
class PRObjectInputStream extends ObjectInputStream
{
  private final static String VERSION = ModuleVersion.register("$Id: PRObjectInputStream.java 125306 2015-02-24 05:40:29Z DevUserTwo $");
  
  protected static final LogHelper oLog = new LogHelper(PRObjectInputStream.class);
  /**
   * The Constructor.
   *
   * @param in the stream to read from
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public PRObjectInputStream(InputStream in) throws IOException
  {
    super(in);
  }

  /**
   * The Constructor.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws SecurityException the security exception
   */
  public PRObjectInputStream() throws IOException, SecurityException
  {
    super();
  }
  
  /* (non-Javadoc)
   * @see java.io.ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
   */
  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    String name = desc.getName();

    IPRNode nodeContainer =
        (IPRNode) PREngineProvider.getSession().getNodeContainer();
    if(nodeContainer != null)
    {
      PRClassLoader prClassLoader = ((PRClassLoader)nodeContainer.getClassLoader());
      try{
          // Passing false loads the class without running its static initialisers, which matches
          // how default deserialization resolves classes.
          return Class.forName(name, false, prClassLoader);

      }catch(ClassNotFoundException ex)
      {
          return super.resolveClass(desc);
      }
    }
    else
    {
      return super.resolveClass(desc);
    }

}

}

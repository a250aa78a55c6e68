/*
 * Wraps the call PRClassLoader._getLoaderForClass_privact(fco) in a PrivilegedAction, so the
 * lookup can be run with AccessController.doPrivileged.
 */
package com.lanritec.belvarex.util;

import java.security.PrivilegedAction;

class PRClassLoaderClosure5 implements PrivilegedAction
{

  PRClassLoaderClosure5(PRClassLoader.Loader aLoader, Class aFco)
  {
    mLoader = aLoader;
    fco     = aFco;
  }

  public Object run()  
  {
    // The raw PrivilegedAction interface returns Object, so callers must cast the result.
    return PRClassLoader._getLoaderForClass_privact(fco); 
  }

  private final PRClassLoader.Loader mLoader;
  private final Class                fco;
}

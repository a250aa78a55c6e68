/*
 * A contract for saving pages, threads and requestors, each with a separate memory-block thread.
 * savePage takes a zip flag and can raise PageCannotBeSerializedForPassivationException as well as
 * PassivationException.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface INodePassivation
{
  public static final String VERSION = ModuleVersion.register("$Id: INodePassivation.java 156873 2015-10-05 20:24:58Z MorganBlake $");

  public abstract void savePage(IPRThread thread, String pageName, IPRThread memBlockThread, boolean zip)
    throws PageCannotBeSerializedForPassivationException, PassivationException;

  public abstract void saveThread(IPRThread toSave, IPRThread memBlockThread)
    throws PassivationException;

  public abstract void passivateRequestor(IPRRequestor requestor, IPRThread memBlockThread)
    throws PassivationException;

  public abstract Object getContextForPassivation(IPRRequestor activator, boolean iBeanContextOnly, int iMaxVol, IPRThread otherThread);
}

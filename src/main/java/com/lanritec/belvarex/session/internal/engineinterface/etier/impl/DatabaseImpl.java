package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.Saveable;
import com.lanritec.belvarex.data.internal.access.idgenerator.IdGeneratorPersistentServiceImpl;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Implementation class for accessing database services from a remote tier.
 */
public class DatabaseImpl implements DatabaseBILocal
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Co.";

  public static final String VERSION =
    ModuleVersion.register("$Id: DatabaseImpl.java,v 1.5 2006/04/26 21:10:35 devuser Exp $");

  /* 
   * Save a page to the database in its own transaction.
   */
  public void saveInOwnTransaction(final Object aGlobalContext, final boolean aOnlyIfNew, final boolean aCheckSecurity) throws DatabaseException
  {
    // Without a security manager the save runs directly; with one, it runs inside doPrivileged so
    // the save is not limited by the caller's permissions.
    if (System.getSecurityManager() == null)
    {
      _saveInOwnTransaction_privact((ClipboardPage) aGlobalContext, aOnlyIfNew, aCheckSecurity);
    }
    else
    {
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
          {
            public Object run() throws DatabaseException
            {
              _saveInOwnTransaction_privact((ClipboardPage) aGlobalContext, aOnlyIfNew, aCheckSecurity);
              return null;
            }
          });
      }
      catch (PrivilegedActionException pae)
      {
        // unwrap the real cause and rethrow it if it is a DatabaseException
        // -- otherwise wrap it and throw a RuntimeException
        if (pae.getCause() instanceof DatabaseException)
        {
          // A checked DatabaseException keeps its own type so callers' existing catch blocks still
          // apply.
          throw (DatabaseException) pae.getCause();
        }
        // Any other checked cause is wrapped, because this method declares only DatabaseException.
        throw new RuntimeException(pae.getCause());
      }
    }
  }

  /**
   *  Do the heavy lifting for saving the page through the current thread's database.
   */
  protected static void _saveInOwnTransaction_privact(ClipboardPage aInstancePage, final boolean aOnlyIfNew, final boolean aCheckSecurity) throws DatabaseException
  {
    // Assumes the calling thread already has a context; if ThreadContainer.get() returns null the
    // next line throws a NullPointerException.
    ((EngineDatabase) ThreadContainer.get().getDatabase()).saveInOwnTransaction(aInstancePage, aOnlyIfNew, aCheckSecurity);
  }

  /*
   * A unique ID for a data object, drawn from the ID counters of the database of the current
   * thread: the parent names the organization, the data page class the prefix and the data object
   * the suffix.
   */
  public String getDataUniqueID(Object aParent, Object aDataPageClass, Object aDataObj) throws DatabaseException
  {
    return new IdGeneratorPersistentServiceImpl().generateIdFromDB((String) aDataPageClass, (String) aParent, (String) aDataObj,
                                                                   (EngineDatabase) ThreadContainer.get().getDatabase());
  }

  /*
   * Saves the object (an entry of a rule cache, say) as it saves itself.
   */
  public Object save(Object aParam)
  {
    return ((Saveable) aParam).save();
  }
}

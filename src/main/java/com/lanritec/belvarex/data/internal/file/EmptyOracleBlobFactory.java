package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.SQLException;

// creates an empty Oracle blob through reflection
class EmptyOracleBlobFactory
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private EmptyOracleBlobFactory()
  {
  }

  static Blob getEmptyBlob() throws SQLException
  {
    try
    {
      // Loading the driver class by name keeps Oracle classes out of compile-time dependencies; a
      // missing class becomes the SQLException below.
      final Class<?> clazz = Class.forName("oracle.sql.BLOB");
      final Method method = clazz.getMethod("getEmptyBLOB");
      // getEmptyBLOB is looked up as a static method, so invoke gets a null target.
      final Object result = method.invoke(null);
      return (Blob) result;
    }
    catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e)
    {
      throw new SQLException("Unable to initialize empty blob", e);
    }
  }
}

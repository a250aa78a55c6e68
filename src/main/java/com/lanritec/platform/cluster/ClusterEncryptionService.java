/*
 * Resolves cluster encryption settings through static methods only. getProperty prefers a
 * non-blank configured value and falls back to a JVM system property. decryptPassword runs a
 * configured decrypter class by reflection.
 */
package com.lanritec.platform.cluster;

import java.lang.reflect.Method;

/**
 * Settings of the encryption between cluster members (and of the stream service, which uses the
 * same stores): a configured value, or else the JVM system property of that setting; and the
 * store passwords, decrypted by the site's decrypter class when one is configured.
 */
public final class ClusterEncryptionService
{
  private ClusterEncryptionService()
  {
  }

  /**
   * @return the configured value when it is not blank, else the system property of the name
   */
  public static String getProperty(String aConfiguredValue, String aSystemPropertyName)
  {
    // A value of only whitespace, such as "  ", counts as blank, so the system property is read
    // instead. The system property itself is null when it is not set.
    if (aConfiguredValue != null && !aConfiguredValue.trim().isEmpty())
    {
      return aConfiguredValue;
    }
    return System.getProperty(aSystemPropertyName);
  }

  /**
   * Decrypts a store password with the decrypter class, a class with a public no-argument
   * constructor and a public {@code String decrypt(String)} method. Without a decrypter class the
   * password is taken as it is given.
   *
   * @throws IllegalStateException when the decrypter class cannot be loaded or fails
   */
  public static String decryptPassword(String aDecrypterClassName, String aPassword)
  {
    // A null password or a blank class name returns the password unchanged, and no class is
    // loaded.
    if (aPassword == null || aDecrypterClassName == null || aDecrypterClassName.trim().isEmpty())
    {
      return aPassword;
    }
    try
    {
      // The name is trimmed, and the class is loaded and initialized through this class's own
      // class loader.
      Class<?> decrypterClass = Class.forName(aDecrypterClassName.trim(), true, ClusterEncryptionService.class.getClassLoader());
      Object decrypter = decrypterClass.getDeclaredConstructor().newInstance();
      Method decrypt = decrypterClass.getMethod("decrypt", String.class);
      // A new decrypter instance is made on every call, and its result is cast to String.
      return (String) decrypt.invoke(decrypter, aPassword);
    }
    catch (ReflectiveOperationException e)
    {
      // Every reflective failure becomes an IllegalStateException with the cause attached. This
      // includes an exception thrown inside decrypt itself, which arrives wrapped in an
      // InvocationTargetException.
      throw new IllegalStateException("Cannot decrypt the cluster store password with " + aDecrypterClassName, e);
    }
  }
}

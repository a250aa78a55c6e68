/*
 * Serializable carrier of a locale name and a client device id as plain strings, both required to
 * be non-null at construction.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class UserSpecializationsDTO
  implements Serializable
{
  private static final long serialVersionUID = 2838397752336035598L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String mLocaleName;
  private final String mClientDeviceId;

  public UserSpecializationsDTO(String localeName, String clientDeviceId)
  {
    // Guava's checkArgument throws IllegalArgumentException with the given message when the value
    // is null, so no instance is created with a null field.
    Preconditions.checkArgument(null != localeName, "Locale cannot be null");
    Preconditions.checkArgument(null != clientDeviceId, "ClientDeviceId cannot be null");

    this.mLocaleName = localeName;
    this.mClientDeviceId = clientDeviceId;
  }

  public String getLocaleName()
  {
    return this.mLocaleName;
  }

  public String getClientDeviceId()
  {
    return this.mClientDeviceId;
  }
}

/*
 * Serializable holder that passes a user specializations DTO through get to the specialization
 * commands.
 */
package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.exec.external.basic.UserSpecializationsDTO;
import com.lanritec.belvarex.priv.ModuleVersion;

public class UserSpecializationCommandData implements ConfigCommandData<UserSpecializationsDTO>
{
  private static final long serialVersionUID = 411100014245106667L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Stored as given with no null check; the commands read the client device id and locale name
   * from it each time they compute specializations.
   */
  private final UserSpecializationsDTO mUserSpecializations;

  public UserSpecializationCommandData(UserSpecializationsDTO aUserSpecializations)
  {
    mUserSpecializations = aUserSpecializations;
  }

  @Override
  public UserSpecializationsDTO get()
  {
    return mUserSpecializations;
  }
}

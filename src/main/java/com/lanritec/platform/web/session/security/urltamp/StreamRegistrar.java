package com.lanritec.platform.web.session.security.urltamp;

import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;

/**
 * <p> This interface gets all the stream parameters and add it to the list of
 * registered streams
 */
public interface StreamRegistrar extends Serializable {

  /**
   * isLocalRequest is passed through to the implementation unchanged.
   */
  public boolean extractStreamParamsAndValidateIfStreamRegistered(PublicAPI tools, boolean isLocalRequest);

  public void registerStreamForTamperingMitigation(String threadName, StringMap streamKeys);

  public boolean isStreamRegisteredForTamperingMitigation(Database db, String currentThread, String streamName,
      String streamClass, String appliesToClass);

  public void clear();

}

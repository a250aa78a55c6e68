package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Used to obtain status details about Operators, Acting for an application.
 */
public interface PresenceRecord
{
  String VERSION = ModuleVersion.register("$Id: PresenceRecord.java 201958 2016-07-05 09:25:39Z devthree $");

  /**
   * @return Returns the operator id for the user to retrieve status for.
   */
  String getOperatorId();

  /**
   * @return Returns the full name of the user to retrieve status for.
   */
  String getFullName();

  /**
   * @return Returns the current state of the specified user.
   */
  State getState();

  /**
   * @return Returns the status of the user
   */
  String getStatus();

  /**
   * @return Returns the time when the user logged into the Presence Service.
   */
  String getLoggedInTime();

  /**
   * @return Returns the category name where the custom attributes are stored.
   */
  String getCustomCategoryName();

  /**
   * @return Returns the custom attribute details specified by the user.
   */
  @Deprecated
  Map<String, String> getCustomAttributes();

  /**
   * @return Returns list of active sessions that belong to the operator
   */
  List<Session> getSessions();

  /**
   * @return Returns the custom attribute details specified by the user in Pega clip board page
   */
  ClipboardPage getCustomAttributesPage();

  /**
   * 
   * @return Returns the operator Presence record JSON representation
   */
  String toJson();

  enum State implements Serializable
  {
    /**
     * Values order the states from most to least present; getState maps a stored number back to
     * its state.
     */
    ACTIVE("ACTIVE", 20), DISCONNECTED("DISCONNECTED", 15), AWAY("AWAY", 10), OFFLINE("OFFLINE", 5);

    private String mName;
    private int mValue;

    private State(final String name, int value)
    {
      mName = name;
      mValue = value;
    }

    public String getName()
    {
      return mName;
    }

    public int getValue()
    {
      return mValue;
    }

    public static State getState(int stateValue)
    {
      for (State state : State.values())
      {
        if (state.getValue() == stateValue)
        {
          return state;
        }
      }
      // Unknown numbers give null rather than an exception, unlike getEnum.
      return null;
    }

    public static State getEnum(final String name)
    {
      // Matches the constant name ignoring case, so "away" gives AWAY; unknown or null names throw
      // PresenceRuntimeException.
      return Arrays.stream(State.values())
              .filter(v -> v.name().equalsIgnoreCase(name))
              .findAny().orElseThrow(PresenceRuntimeException::new);
    }
  }
}

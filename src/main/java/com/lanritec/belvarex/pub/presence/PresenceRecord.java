package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import java.util.Arrays;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The PresenceRecord object represents the presence status information of an operator across nodes and/or sessions
 */
public interface PresenceRecord
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Example Software Co.";
  public static final String VERSION = ModuleVersion.register("$Id: PresenceRecord.java 0 2019-10-10 14:59:55Z - $");

  /** Get operator id */
  public String getOperatorId();

  /** Get full name of the operator who is the owner of the presence record */
  public String getFullName();

  /**
   * Returns the aggregated state from all sessions of the operator.
   * 
   * @return the aggregated state among all sessions
   */
  public State getState();

  /**
   * Get the aggregated state from all sessions and return the combined label for display purpose.
   * 
   * @return - the status label
   */
  public String getStatus();

  /**
   * Get the location string of the operator.
   * 
   * @return - The string contains geo location information.
   */
  public String getGeoLocation();

  /**
   * Get the earliest UI login time.
   * 
   * @return the logged in time
   */
  public String getLoggedInTime();

  /**
   * Get all sessions of an operator.
   * */
  public List<Session> getSessions();

  /**
   * Get the operator's custom category name.
   * 
   * @return The operator's custom category
   */
  public String getCustomCategoryName();

  /**
   * Get all custom attributes of the operator's custom category
   * 
   * @return the customized attributes
   */
  public Map<String, String> getCustomAttributes();

  /**
   * Serialize the record into JSON format
   */
  public String toJson();

  /**
   * Session represents a user presence session.
   */
  static class Session
      implements Serializable, Cloneable
  {
    private static final long serialVersionUID = -3208345142508840893L;

    String reqId; // session reqId
    String nodeId; // node of the session
    /**
     * Builder.build stores "" instead of null for this field and for reqId, nodeId and
     * geoLocation.
     */
    String device; // browser description + OS Client End Point
    String geoLocation; // the geolocation from user's side in string
    /**
     * Build copies the builder state as is, so a session built without setState has a null state,
     * not OFFLINE.
     */
    State state = State.OFFLINE;
    boolean isAPassivatedSession = false;

    /**
     * Checks if is passivated session.
     * 
     * @return true, if is passivated session
     */
    public boolean isPassivatedSession()
    {
      return isAPassivatedSession;
    }

    /**
     * Sets the passivated session.
     * 
     * @param aIsAPassivatedSession
     *          the new passivated session
     */
    public void setPassivatedSession(boolean aIsAPassivatedSession)
    {
      this.isAPassivatedSession = aIsAPassivatedSession;
    }

    /**
     * Get requestor id of the session.
     * 
     * @return the session requestor id
     */
    public String getRequestorId()
    {
      return this.reqId;
    }

    /**
     * Get node id of the session.
     */
    public String getNodeId()
    {
      return this.nodeId;
    }

    /**
     * Get state of the session.
     * 
     * @return the session state
     */
    public State getState()
    {
      return this.state;
    }

    /**
     * Get the device information of the session.
     * 
     * @return the device description.
     */
    public String getDevice()
    {
      return this.device;
    }

    /**
     * Get geolocation string.
     * 
     * @return the geo location.
     */
    public String getGeoLocation()
    {
      return this.geoLocation;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
      // Uses the same fields that equals compares, so equal sessions hash alike.
      return new org.apache.commons.lang3.builder.HashCodeBuilder(3, 31).append(device).append(geoLocation).append(nodeId)
          .append(reqId).append(state).append(isAPassivatedSession).toHashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object aObj)
    {
      if (aObj == null)
      {
        return false;
      }
      if (aObj == this)
      {
        return true;
      }
      // Exact class match, so a subclass instance never equals a Session.
      if (aObj.getClass() != getClass())
      {
        return false;
      }

      Session rhs = (Session) aObj;
      return new EqualsBuilder().append(reqId, rhs.reqId).append(nodeId, rhs.nodeId).append(state, rhs.state)
          .append(device, rhs.device).append(geoLocation, rhs.geoLocation).append(isAPassivatedSession, rhs.isAPassivatedSession)
          .isEquals();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      return new ToStringBuilder(this, ToStringStyle.JSON_STYLE).append("Requestor ID", this.reqId).append("Node ID", this.nodeId)
          .append("Device", this.device).append("Geo Location", this.geoLocation)
          .append("state", (this.state != null ? this.state.getName() : null)).append("Is a Passivated Session", this.isAPassivatedSession)
          .build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone()
        throws CloneNotSupportedException
    {
      // A shallow copy; it can't fail because Session implements Cloneable.
      return super.clone();
    }

    /**
     * A builder for creating a Session instance
     */
    public static class Builder
    {
      String nodeId;

      /**
       * @param aNodeId
       *          the node id
       */
      public Builder setNodeId(String aNodeId)
      {
        this.nodeId = aNodeId;
        return this;
      }

      String reqId;

      /**
       * @param aRequestorId
       *          the requestor id
       */
      public Builder setRequestorId(String aRequestorId)
      {
        this.reqId = aRequestorId;
        return this;
      }

      String geoLocation;

      /**
       * @param aGeoLocation
       *          the geo location
       */
      public Builder setGeoLocation(String aGeoLocation)
      {
        this.geoLocation = aGeoLocation;
        return this;
      }

      String device;

      /**
       * @param aUserAgent
       *          the device description
       */
      public Builder setDevice(String aUserAgent)
      {
        this.device = aUserAgent;
        return this;
      }

      State state;

      /**
       * @param aState
       *          the session state
       */
      public Builder setState(State aState)
      {
        this.state = aState;
        return this;
      }

      boolean isAPassivatedSession = false;

      /**
       * @param aIsPassivated
       *          whether the session is passivated
       */
      public Builder setIsAPassivatedSession(boolean aIsPassivated)
      {
        this.isAPassivatedSession = aIsPassivated;

        return this;
      }

      /**
       * Build a presence session record.
       */
      public Session build()
      {
        Session session = new Session();
        session.reqId = reqId != null ? reqId : "";
        session.nodeId = nodeId != null ? nodeId : "";
        session.geoLocation = geoLocation != null ? geoLocation : "";
        session.state = state;
        session.device = device != null ? device : "";
        session.isAPassivatedSession = isAPassivatedSession;
        return session;
      }
    }
  }

  /**
   * Value orders the states from ACTIVE (20) down to OFFLINE (5), which allows the higher value to
   * win when states are compared.
   */
  public enum State
      implements Serializable
  {
    ACTIVE("ACTIVE", 20),
    DISCONNECTED("DISCONNECTED", 15),
    AWAY("AWAY", 10),
    OFFLINE("OFFLINE", 5);

    private String mName;
    private int mValue;

    State(String aName, int aValue)
    {
      this.mName = aName;
      this.mValue = aValue;
    }

    public String getName()
    {
      return mName;
    }

    public int getValue()
    {
      return mValue;
    }

    /**
     * Returns null for any value other than 20, 15, 10 or 5.
     */
    public static State getState(int aStateValue)
    {
      for (State state : State.values())
      {
        if (state.getValue() == aStateValue)
        {
          return state;
        }
      }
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

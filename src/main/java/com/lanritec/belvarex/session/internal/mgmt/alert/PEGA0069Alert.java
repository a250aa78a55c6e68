/*
 * Carries a client page load alert with code PEGA0069 whose message text is fixed when the alert
 * is built. Builder collects durations, counts, interaction ids and an action description. build
 * requires the PAL stat map, and the constructor then assembles the message, which requires the
 * action. submitToLogger passes the message, duration, threshold and the map, wrapped in a
 * one-element list, to ILogHelper.alert.
 */
package com.lanritec.belvarex.session.internal.mgmt.alert;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ILogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Objects;

public class PEGA0069Alert implements PEGAAlert
{

  private static final String VERSION = ModuleVersion.register("$Id: PEGA0069Alert.java Streamers$");
  public static final String CLIENT_PAGE_LOAD_ALERT = "PEGA0069";

  private final String message;
  private final List<HashMap<String, Number>> palStatDiffsList;
  private final long clientPageLoadThreshold;
  private final long clientLoadDuration;

  public static Builder builder()
  {
    return new Builder();
  }
  
  /**
   * Lists.newArrayList gets a single HashMap, which is not Iterable, so the list holds just that
   * one map. buildMessageString runs here, so a null action throws InputMismatchException during
   * build.
   */
  private PEGA0069Alert(Builder builder) {

    this.message = builder.buildMessageString();
    this.palStatDiffsList = Lists.newArrayList(builder.palStatDiffs);
    this.clientPageLoadThreshold = builder.clientPageLoadThreshold;
    this.clientLoadDuration = builder.clientLoadDuration;

  }

  @Override
  public void submitToLogger(ILogHelper oLog, Throwable throwable, List<List> traceList, boolean includeThisTraceList, boolean includeThisPalStat)
  {
    oLog.alert(CLIENT_PAGE_LOAD_ALERT, message, clientLoadDuration, clientPageLoadThreshold, throwable, this.palStatDiffsList, traceList, includeThisTraceList, includeThisPalStat);
  }
  

  public String getMessage()
  {
    return message;
  }
  
  public List<HashMap<String, Number>> getPALStatDiffsList()
  {
    return palStatDiffsList;
  }

  /**
   * Expose the threshold value
   * @return this.clientPageLoadThreshold
   */
  public long getClientPageLoadThreshold()
  {
    return this.clientPageLoadThreshold;
  }

  /**
  * Expose the getClientLoadDuration value
  * @return this.clientLoadDuration
  */
  public long getClientLoadDuration()
  {
    return this.clientLoadDuration;
  }

  @Override
  public String toString(){
    return message;
  }

  public static class Builder
  {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String CLIENT_PAGE_LOAD_EXCEED_THRESHOLD_MESSAGE = "ClientPageLoad has exceeded the elapsed time alert threshold of ";

    private long clientLoadDuration = 0;
    private int callsCount = 0;
    private String action = null;
    private HashMap<String, Number> palStatDiffs = new HashMap<>();
    private long clientPageLoadThreshold = 0;
    private int[] callsDurations = null;
    private long deltaServerInteractionDuration = 0;
    private int deltaNumOfServerInteractions = 0;
    private List<Integer> interactions = null;

    private Builder() {}

    public Builder setClientLoadDuration(long clientLoadDuration) {
      this.clientLoadDuration = clientLoadDuration;
      return this;
    }

    public Builder setCallsCount(int callsCount) {
      this.callsCount = callsCount;
      return this;
    }

    /**
     * A null string counts as 0 calls; a non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    public Builder setCallsCount(String callsCountString) {
      this.callsCount = null == callsCountString?0:Integer.parseInt(callsCountString) ;
      return this;
    }

    public Builder setAction(String action) {
      this.action = action;
      return this;
    }

    public Builder setPALStatDiffs(HashMap<String, Number> palStatDiffs) {
      this.palStatDiffs = palStatDiffs;
      return this;
    }

    public Builder setClientPageLoadThreshold(long clientPageLoadThreshold) {
      this.clientPageLoadThreshold = clientPageLoadThreshold;
      return this;
    }

    public Builder setCallsDurations(int[] callsDurations) {
      this.callsDurations = callsDurations;
      return this;
    }

    /**
     * Each unparseable entry becomes 0 rather than failing, for example {"12", "x"} gives [12, 0].
     */
    public Builder setCallsDurations(String[] callsDs) {
      if(callsDs == null)
        this.callsDurations = null;
      else {
        this.callsDurations = new int[callsDs.length];
        for(int i = 0; i < callsDs.length; i++){
          try {
            this.callsDurations[i] = Integer.parseInt(callsDs[i]);
          }catch (NumberFormatException e){
            this.callsDurations[i] = 0;
          }
        }
      }
      return this;
    }

    
    public Builder setDeltaServerInteractionDuration(long deltaServerInteractionDuration) {
      this.deltaServerInteractionDuration = deltaServerInteractionDuration;
      return this;
    }

    public Builder setInteractions(List<Integer> interactions) {
      this.interactions = interactions;
      return this;
    }

    public Builder setDeltaNumOfServerInteractions(int deltaNumOfServerInteractions) {
      this.deltaNumOfServerInteractions = deltaNumOfServerInteractions;
      return this;
    }

    /**
     * Checks only palStatDiffs here; the action check happens in buildMessageString, called from
     * the constructor.
     */
    public PEGA0069Alert build()
    {
      if (palStatDiffs == null) {
        throw new InputMismatchException("Incomplete data for building PEGA0069 alert");
      }

      return new PEGA0069Alert(this);
    }

    /**
     * Builds the alert message from the collected values.
     * @return Message string
     */

    protected String buildMessageString() {

      if (action == null) {
        throw new InputMismatchException("Incomplete data for building PEGA0069 alert");
      }
      StringBuilder alertMsg = StringBuilderFactory.acquire();

      // With threshold 2000, duration 3500, 2 calls, durations [1200, 2300], server time 800, 3
      // interactions, ids [7, 9] and action "Load", the text reads "...threshold of 2000 ms: total
      // duration 3500 ms, #calls 2, call durations 1200 2300 ms, server time 800 ms, server
      // interactions 3, interactionIDs 7 9, load description Load".
      alertMsg.append(CLIENT_PAGE_LOAD_EXCEED_THRESHOLD_MESSAGE)
        .append(this.clientPageLoadThreshold).append(" ms: ")
        .append("total duration ").append(this.clientLoadDuration).append(" ms");

      alertMsg.append(", #calls ").append(this.callsCount);

      if (this.callsDurations != null) {
        // Call durations are listed only when there are at least two; a single duration is left
        // out of the message.
        if (this.callsDurations.length > 1)
        {
          alertMsg.append(", call durations");
          for (int i = 0; i < this.callsDurations.length; i++) {
            alertMsg.append(" ").append(this.callsDurations[i]);
          }
          alertMsg.append(" ms");
        }
      }

      alertMsg.append(", server time ").append(this.deltaServerInteractionDuration)
            .append(" ms")
            .append(", server interactions ")
            .append(this.deltaNumOfServerInteractions);

      if (this.interactions != null) {

        if (!this.interactions.isEmpty()) {
          alertMsg.append(", interactionIDs");

          for (int i = 0; i < this.interactions.size(); i++) {
            alertMsg.append(" ").append(this.interactions.get(i));
          }
        }
      }

      alertMsg.append(", load description ").append(action);

      // The builder comes from StringBuilderFactory.acquire and is converted to the returned
      // string through the same factory instead of toString.
      return StringBuilderFactory.exchangeForString(alertMsg);
    }

    /**
     * Null entries are dropped, and the rest are parsed as doubles and truncated, so {"1.9", null,
     * "3"} gives [1, 3]. A non-numeric entry throws NumberFormatException, and a null array throws
     * NullPointerException.
     */
    public static int[] toIntArray(String[] input) {

      return Arrays.stream(input)
                   .filter(Objects::nonNull)
                   .map(Double::parseDouble)
                   .mapToInt(Double::intValue)
                   .toArray();
    }

  }


}

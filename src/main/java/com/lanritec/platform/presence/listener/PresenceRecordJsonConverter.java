/*
 * Builds a Jackson tree for a presence record and writes it as a string. Every string field goes
 * through putIfSet, so null values never appear. States are written by their name, sessions as an
 * array of objects, and custom data only when the caller asks for it. Serialisation errors surface
 * as the unchecked PresenceRuntimeException.
 */
package com.lanritec.platform.presence.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;

import java.util.List;
import java.util.Map;

/**
 * Writes a presence record as the JSON that is published for it: the standard attributes under
 * their attribute names, the sessions, and - when asked for - the custom category with its
 * attributes. Attributes without a value are left out.
 */
public final class PresenceRecordJsonConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * One mapper serves all calls; an ObjectMapper can be shared across threads as long as its
   * configuration is not changed after first use.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private PresenceRecordJsonConverter() {
  }

  public static String convertFilteredPresenceRecordToJson(PresenceRecord aRecord, boolean aWithCustomAttributes) {
    ObjectNode json = MAPPER.createObjectNode();
    putIfSet(json, PresenceStandardAttributes.OPERATOR_ID.getName(), aRecord.getOperatorId());
    putIfSet(json, PresenceStandardAttributes.OPERATOR_NAME.getName(), aRecord.getFullName());
    if (aRecord.getState() != null) {
      // The state is written by its name, and left out when the record has none.
      json.put(PresenceStandardAttributes.STATE.getName(), aRecord.getState().getName());
    }
    putIfSet(json, PresenceStandardAttributes.STATUS.getName(), aRecord.getStatus());
    putIfSet(json, PresenceStandardAttributes.LOGGED_IN_TIME.getName(), aRecord.getLoggedInTime());
    // This key is a literal, not one of the standard attribute names.
    putIfSet(json, "geoLocation", aRecord.getGeoLocation());

    List<PresenceRecord.Session> sessions = aRecord.getSessions();
    if (sessions != null) {
      // A non-null but empty session list still writes an empty "sessions" array; only a null list
      // omits the key.
      ArrayNode sessionsJson = json.putArray("sessions");
      for (PresenceRecord.Session session : sessions) {
        ObjectNode sessionJson = sessionsJson.addObject();
        putIfSet(sessionJson, "requestorId", session.getRequestorId());
        putIfSet(sessionJson, "nodeId", session.getNodeId());
        if (session.getState() != null) {
          sessionJson.put("state", session.getState().getName());
        }
        putIfSet(sessionJson, "device", session.getDevice());
        // Written for every session, unlike the string fields, since it is a primitive boolean.
        sessionJson.put("isPassivated", session.isPassivatedSession());
      }
    }

    if (aWithCustomAttributes) {
      putIfSet(json, "customCategory", aRecord.getCustomCategoryName());
      Map<String, String> custom = aRecord.getCustomAttributes();
      if (custom != null) {
        // As with sessions, an empty map gives an empty "customAttributes" object, and attributes
        // with null values are skipped inside it.
        ObjectNode customJson = json.putObject("customAttributes");
        custom.forEach((name, value) -> putIfSet(customJson, name, value));
      }
    }

    try {
      return MAPPER.writeValueAsString(json);
    } catch (JsonProcessingException e) {
      // Wrapped so that callers such as toJson need not declare a checked exception.
      throw new PresenceRuntimeException(e);
    }
  }

  private static void putIfSet(ObjectNode aJson, String aName, String aValue) {
    if (aValue != null) {
      aJson.put(aName, aValue);
    }
  }
}

package com.lanritec.platform.executor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Parsed view of a pulse message; purpose and event type are derived once in the constructor and
 * are null when they cannot be derived.
 */
public class PulseEvent {
	private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final char  CLASS_DELIMITER   = ' ';
  /**
   * 0x26 is the ampersand; properties without it are treated as neither delete nor update.
   */
  private static final char  PROPERTIES_SEPARATOR   = 0x26;
	private static final String INSKEY_SEPARATOR = " #";
  public static final String SEPARATOR = "!";

  /**
   * Type of pulse event.
   * 
   * <ul>
   * <li>{@link #CREATE_OR_UPDATE_JOB} when a create or update job event was
   * detected.
   * <li>{@link #CANCEL_JOB} when a cancel job event was detected.
   * <li>{@link #RULESET_CONTEXT_CHANGE} when a ruleset context change event was detected.
   * </ul>
   */
  public enum PulseEventType {
	CREATE_OR_UPDATE_JOB, CANCEL_JOB, RULESET_CONTEXT_CHANGE
  }

  private final String pyPurpose;

  private final String pzInsKey;

  private final PulseEventType eventType;

  private final String properties;

  private final String className;

	private boolean isGeneratedFromARemoteNode;

	public PulseEvent(final String pzInsKey, final String properties, final String className) {
		this(pzInsKey, properties, className, false);
	}

	public PulseEvent(final String pzInsKey, final String properties, final String className,
			final boolean isGeneratedFromARemoteNode) {
    // className must be set before the purpose and event type are computed, because both consult
    // it through isSystemRuntimeContextChangePulseMessage.
    this.className = className;
    pyPurpose = getPurposeFromPzInsKey(pzInsKey).orElse(null);
    this.pzInsKey = pzInsKey;
    this.properties = properties;
    this.eventType = determineEventType(properties).orElse(null);
		this.isGeneratedFromARemoteNode = isGeneratedFromARemoteNode;
  }

	/**
	 * An indicator to check if this pulse message was sent by a remote node.
	 *
	 * @return Boolean value. true - This pulse message was sent by a remote node,
	 * false - This pulse message was not sent by a remote node.
	 */
	public boolean isFromARemoteNode() {
		return isGeneratedFromARemoteNode;
	}

	/**
	 * Context-change classes win over the properties flag, so such events are never reported as
	 * CANCEL_JOB or CREATE_OR_UPDATE_JOB.
	 */
	private Optional<PulseEvent.PulseEventType> determineEventType(final String properties) {
		// The properties string is not read on this branch, so a null properties value only fails
		// in the later checks.
		if (isSystemRuntimeContextChangePulseMessage()) {
			return Optional.of(PulseEvent.PulseEventType.RULESET_CONTEXT_CHANGE);
		} else if (isDelete(properties)) {
      return Optional.of(PulseEvent.PulseEventType.CANCEL_JOB);
    } else if (isUpdate(properties)) {
      return Optional.of(PulseEvent.PulseEventType.CREATE_OR_UPDATE_JOB);
    }
    return Optional.empty();
  }

  public String getClassName() {
    return className;
  }

  public String getPurpose() {
    return pyPurpose;
  }

  public String getPzInsKey() {
    return pzInsKey;
  }

  public PulseEventType getEventType() {
    return eventType;
  }

  public String getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return "Event [pyPurpose=" + pyPurpose + ", pzInsKey=" + pzInsKey + ", eventType=" + eventType + ", properties="
        + properties + "]";
  }

  /**
   * For context-change messages the whole key is the purpose, with no parsing.
   */
  private Optional<String> getPurposeFromPzInsKey(final String aInstanceKey) {
	if (isSystemRuntimeContextChangePulseMessage()) {
		return Optional.ofNullable(aInstanceKey);
	}

    if (isValidInsKey(aInstanceKey)) {
      return extractPurpose(aInstanceKey);
    }
    return Optional.empty();
  }

  /**
   * Takes the text between the first space and the last " #", trimmed; for "A-B MyPurpose #2" the
   * purpose is "MyPurpose". Blank results give empty.
   */
  private Optional<String> extractPurpose(final String aInstanceKey) {
    return Optional.ofNullable(aInstanceKey)
                   .map(insKey -> {
                     int startIndex = aInstanceKey.indexOf(CLASS_DELIMITER);
                     int endIndex = aInstanceKey.lastIndexOf(INSKEY_SEPARATOR);
                     // StringUtils.substring returns an empty string rather than throwing when the
                     // end index precedes the start index.
                     return StringUtils.substring(aInstanceKey, startIndex, endIndex);
                   })
                   .map(String::trim)
                   .filter(StringUtils::isNotBlank);
  }

  private boolean isValidInsKey(final String aInstanceKey) {
    return StringUtils.isNotBlank(aInstanceKey) && aInstanceKey.indexOf(CLASS_DELIMITER) != -1
        && aInstanceKey.contains(INSKEY_SEPARATOR);
  }

  private boolean isDelete(final String properties) {
    // Only the leading "true" counts, so "trueX&..." also matches; the ampersand must appear
    // somewhere.
    return isValidProperties(properties) && properties.startsWith("true");
  }

  private boolean isUpdate(final String properties) {
    return isValidProperties(properties) && properties.startsWith("false");
  }

  private boolean isValidProperties(final String properties) {
    // Throws NullPointerException on null properties, so the constructor requires non-null
    // properties unless the class is a context-change class.
    return properties.indexOf(PROPERTIES_SEPARATOR) != -1;
  }

	/**
	 * Checks if the pulse message is related to system-runtime context.
	 *
	 * @return Boolean value. true - this pulse message is related to
	 * system-runtime context , false - this pulse message is not related to
	 * system-runtime context.
	 */
	private boolean isSystemRuntimeContextChangePulseMessage() {
		return isSystemRuntimeContextChangeNotification(className) || isRuleSetContextChangeNotification(className);
	}

	/**
	 * Verify if is meant for the JobScheduler system.
	 *
	 * @param className Class name of the handling object.
	 * @param ctxAutoDiscoveredEnabled true - Context auto discovered is enabled
	 * false - otherwise
	 * @return boolean Is the message relevant to the JSS processor.
	 */
	public static boolean isPulseMessageForJobScheduler(final String className,
			final boolean ctxAutoDiscoveredEnabled) {
		final String purpose = "Rule-Async-JobScheduler";
		return isPulseMessageForBackgroundProcessing(purpose, className, ctxAutoDiscoveredEnabled);
	}

	/**
	 * Verify if is meant for the QueueProcessor system.
	 *
	 * @param className Class name of the handling object.
	 * @param ctxAutoDiscoveredEnabled true - Context auto discovered is enabled
	 * false - otherwise
	 * @return whether the message relevant to the QP processor.
	 */
	public static boolean isPulseMessageForQueueProcessor(final String className,
			final boolean ctxAutoDiscoveredEnabled) {
		final String purpose = "Rule-Async-QueueProcessor";
		return isPulseMessageForBackgroundProcessing(purpose, className, ctxAutoDiscoveredEnabled);
    }

    /**
     * Verify if is meant for the given background processing service.
     *
     * @param serviceName      Service name of the handling service.
     * @param className        className of the entry making changes
     * @param ctxAutoDiscoveredEnabled true - Context auto discovered is enabled
     * false - otherwise
     * @return whether the message is relevant to the handling processor.
     */
    private static boolean isPulseMessageForBackgroundProcessing(final String serviceName,
			final String className, final boolean ctxAutoDiscoveredEnabled) {
		// System runtime context classes always reach both the job scheduler and the queue
		// processor.
		final boolean backgroundProcessingAffected = serviceName.equals(className)
				|| isSystemRuntimeContextChangeNotification(className);
		// Ruleset context changes (access group, application) are forwarded only when context
		// auto-discovery is disabled.
		return ctxAutoDiscoveredEnabled ? backgroundProcessingAffected
				: backgroundProcessingAffected || isRuleSetContextChangeNotification(className);
	}

  private static boolean isSystemRuntimeContextChangeNotification(final String aClassName){
    return "System-Runtime-Context".equals(aClassName) || "Data-Admin-Requestor".equals(aClassName);
  }

	private static boolean isRuleSetContextChangeNotification(final String className) {
		return "Data-Admin-Operator-AccessGroup".equals(className) || "Rule-Application".equals(className);
	}

}

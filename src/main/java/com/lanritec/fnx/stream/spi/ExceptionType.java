/*
 * Catalogue of stream SPI failures, each pairing a numeric error code with a message template.
 * Codes are grouped by area: 52x for general SPI and connection problems, 6xx for streams, 7xx for
 * subscriptions, 8xx for subscribers and 9xx for publishers. Templates containing %s or %d are
 * filled by StreamServiceException through String.format when it is given arguments; without
 * arguments the raw template, placeholders included, becomes the message.
 */
package com.lanritec.fnx.stream.spi;

public enum ExceptionType {
  UNKNOWN_ERROR(520, "Stream SPI error"),
  INVALID_CONFIGURATION(521, "Invalid configuration."),
  INTERRUPTED_EXECUTION(522, "Interrupted execution."),
  UNDEFINED_STREAM_PROVIDER_END_POINT(523, "Invalid configuration. Undefined stream provider end point."),
  UNABLE_TO_CONNECT(524, "Unable to connect to the stream provider."),
  INTERNAL_SPI_EXCEPTION(525, "Internal SPI exception."),

  /**
   * Expects the stream name as its single format argument, so "orders" gives "Unknown stream
   * orders".
   */
  UNKNOWN_STREAM(600, "Unknown stream %s"),
  STREAM_MUST_HAVE_NAME(601, "Stream name isn't provided"),
  STREAM_MUST_HAVE_CATEGORY(602, "Stream must have category"),
  STREAM_CATEGORY_NOT_ALLOWED(603, "Stream category '%s' isn't allowed"),


  TRANSIENT_SUBSCRIPTION_CANNOT_HAVE_NAME(700, "Transient subscription can not have a name."),
  SUBSCRIPTION_MUST_HAVE_NAME(701, "Persistent subscriptions must have a non-empty user-defined name."),
  INVALID_SUBSCRIPTION_NAME(702,
      "The subscription name isn't valid. It can only contain lowercase or uppercase letters, digits, underscores."),
  SUBSCRIPTION_MUST_HAVE_MODEL(703, "Subscription model isn't provided."),
  UNKNOWN_SUBSCRIPTION(704, "Unknown subscription."),
  /**
   * Takes the maximum length as an integer argument for %d; a non-integer argument makes
   * String.format throw.
   */
  INVALID_SUBSCRIPTION_NAME_LENGTH(705, "Max allowed length for subscription name is %d."),


  UNKNOWN_SUBSCRIBER(800, "Unknown subscriber"),
  SUBSCRIBER_CUSTOM_STRATEGY_WITH_PERSISTENT_SUBSCRIPTION(801,
      "Custom starting strategy can't be used with persistent subscription."),
  SUBSCRIBER_SUBSCRIPTION_NOT_DEFINED(802, "Subscriber subscription name cannot be blank."),
  SUBSCRIBER_STREAMS_NOT_DEFINED(803, "Subscriber streams cannot be empty"),
  SUBSCRIBER_STREAM_MUST_HAVE_NAME(804, "Stream names cannot be blank."),
  SUBSCRIBER_STARTING_OFFSETS_OF_UNKNOWN_STREAM(805, "Starting offsets don't belong to subscriber's streams"),
  SUBSCRIBER_STARTING_OFFSETS_OF_UNKNOWN_PARTITION(806, "Starting offsets don't belong to subscriber's partition"),
  SUBSCRIBER_ILLEGAL_STATE(807, "Illegal subscriber state: %s"),

  PUBLISHER_MUST_HAVE_DELIVERY_STRATEGY(900, "Publisher delivery strategy isn't provided."),
  PUBLISHER_MUST_HAVE_STREAM_NAME(901, "Publisher stream isn't provided"),
  PUBLISHER_MESSAGE_TOO_LARGE(902, "Message is larger than the maximum allowable size"),
  UNKNOWN_PUBLISHER(902, "Unknown publisher.");

  private final int errorCode;
  private final String message;

  /**
   * The constructor parameter named value becomes errorCode; getErrorCode and getMessage return
   * these fields unchanged.
   */
  ExceptionType(int value, String message) {
    this.errorCode = value;
    this.message = message;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public String getMessage() {
    return this.message;
  }
}

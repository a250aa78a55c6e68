/*
 * Holds the status code, body bytes and content type of a mobile preview reply, exposed through
 * plain accessors.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

import java.nio.charset.StandardCharsets;

/**
 * Mobile preview response: status code, body and content type.
 *
 */
public class MobilePreviewResponse {

  public static final String VERSION = "$Id: MobilePreviewResponse.java 0 2019-10-10 14:59:49Z - $";

  private final int code;

  private final byte[] body;

  private final String contentType;

  public MobilePreviewResponse(int code, byte[] body, String contentType) {
    this.code = code;
    this.body = body;
    this.contentType = contentType;
  }

  public MobilePreviewResponse(int code, String body, String contentType) {
    // The text body is encoded as UTF-8, so a null body throws a NullPointerException here.
    this(code, body.getBytes(StandardCharsets.UTF_8), contentType);
  }

  public int code() {
    return this.code;
  }

  public byte[] body() {
    return this.body;
  }

  public String contentType() {
    return this.contentType;
  }
}

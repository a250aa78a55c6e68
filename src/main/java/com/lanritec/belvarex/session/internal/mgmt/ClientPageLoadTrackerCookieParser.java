/*
 * Parses the client page-load tracking cookie into fields that the page-load tracker reads.
 * setCookie first resets every field, then reads '&'-separated fields in a fixed order: a required
 * itkn token, an optional start flag, and an optional completed section whose own fields are itkn,
 * clientd, action, calls and an optional httpd list. A field in the wrong position keeps its
 * default, and any exception stops parsing while the fields set so far are kept. The getters only
 * expose what the last setCookie call left.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
 * Carries data out of the client page load cookie 
 * and provide methods for checking format and paring out data
 */
class ClientPageLoadTrackerCookieParser {
  @SuppressWarnings("unused")
  private static final String VERSION = "$Id:$";

  private static final LogHelper oLog = new LogHelper(ClientPageLoadTrackerCookieParser.class);

  // client tag, at start of user interaction
  boolean start;
  // server info concatenated from the pxCookie function
  String completed;

  // client tracker information
  String token; // set with start, used to detect in progress user interaction
  /**
   * Token found inside the completed section; the tracker compares it with the token it started
   * with.
   */
  String completedToken; // set with completed, used to detect in progress user interaction

  /**
   * Client-side duration parsed from clientd; stays -1 when that field is missing or not a number.
   */
  int totalDuration; // obtained from cookie data during end user interaction
  String action; // obtained from cookie data during end user interaction

  int networkAndServerElapsed;

  // server tracker information
  String callsCount; // obtained from cookie data during end user interaction
  String[] callsDurations; // obtained from cookie data during end user interaction

  public void setCookie(String cookie) {
    // initialize
    start = false;
    completed = null;
    token = null;
    completedToken = null;
    totalDuration = -1;
    action = null;
    networkAndServerElapsed = -1;
    
    callsCount = null;
    callsDurations = null;
    
    // Any runtime exception in the parsing below is logged; an empty cookie skips parsing and
    // leaves every field at its reset value.
    try {
      // Expect cookie like itkn=<some string>&start&completed&...&... where start and completed are optional
      if (cookie.length() > 0) {
        String[] nvPair;
        int ida = findEOField(cookie, 0);
        nvPair = cookie.substring(0, ida).split("=");
        // The first field must split into exactly itkn and a value, e.g. "itkn=abc"; "itkn=a=b"
        // splits into three parts and is rejected, so nothing after it is parsed.
        if (nvPair.length == 2 && "itkn".equals(nvPair[0])) {
          this.token = nvPair[1];
          if (cookie.length() > ida) {
            ida++;
            // check whether the starting flag is present
            int idn = findEOField(cookie, ida);
            String s = cookie.substring(ida, idn);
            // When start is present, s becomes the whole remainder after it, so the completed
            // check below sees everything that follows; without start, s is just the second field.
            if ("start".equals(s)) {
              this.start = true;
              if (cookie.length() > idn) {
                ida = idn + 1;
                s = cookie.substring(ida);
              }
            }
            if (s.startsWith("completed")) {
              // completed now exists with potential parms
              this.completed = cookie.substring(ida + 11, cookie.length() - 1);
              int cmpltdLen = this.completed.length();
              ida = findEOField(this.completed, 0);
              nvPair = this.completed.substring(0, ida).split("=");
              // Expect more cmpltdLen data completed=itkn=<some string>&clientd=3&calls=1&!
              if ("itkn".equals(nvPair[0])) {
                this.completedToken = nvPair[1];
              }
              // Each following field starts one past the previous '&'. Keys are checked in a fixed
              // order, so a missing field shifts later values under the wrong check, and those
              // fields keep their defaults.
              idn = findEOField(this.completed, ++ida);
              nvPair = this.completed.substring(ida, idn).split("=");
              if ("clientd".equals(nvPair[0])) {
                try {
                  this.totalDuration = Integer.parseInt(nvPair[1]);
                } catch (Exception ex) {
                  oLog.warn("setCookie() problem in parsing client loadDuration : " + nvPair[1] + " from " + this.completed);
                }
              }
              ida = idn + 1;
              idn = findEOField(this.completed, ida);
              nvPair = this.completed.substring(ida, idn).split("=");
              if ("action".equals(nvPair[0])) {
                if (nvPair[1] != null && nvPair[1].length() > 0) {
                  try {
                    // Values are URL-decoded as UTF-8, e.g. "Open%20item" becomes "Open item"; on
                    // a decoding error the raw text is kept.
                    this.action = URLDecoder.decode(nvPair[1], "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                    oLog.warn(e.getMessage());
                    this.action = nvPair[1];
                  } catch (IllegalArgumentException e) {
                    // If there is % not followed by two characters the decoding may throw the IllegalArgumentException exception,
                    // so we catch and log the exception
                    oLog.warn(e.getMessage());
                    this.action = nvPair[1];
                  }
                }
              }
              ida = idn + 1;
              idn = findEOField(this.completed, ida);
              nvPair = this.completed.substring(ida, idn).split("=");
              if ("calls".equals(nvPair[0])) {
                // split drops trailing empty strings, so "calls=" yields one part and leaves
                // callsCount null.
                if (nvPair.length == 2) {
                  this.callsCount = nvPair[1];
                }
              }
              ida = idn + 1;
              // httpd is optional and is read only when text remains after the calls field.
              if (ida < cmpltdLen) {
                // calls client call duration
                idn = findEOField(this.completed, ida);
                nvPair = this.completed.substring(ida, idn).split("=");
                if (nvPair.length > 1) {
                  if("httpd".equals(nvPair[0])){
                    // Durations are '!'-separated, e.g. "httpd=12!30" gives ["12", "30"].
                    this.callsDurations = nvPair[1].split("!");
                  }
                }
                ida = idn + 1;
              }
            }

          }
        }
      }
    } catch (Exception e) {
      oLog.error(e.getMessage());
    }
  }

  /**
   * Returns the index of the next '&' at or after start, or the string length when none is left,
   * so substring(start, result) is always one whole field; e.g. "a&bc" from 2 gives 4.
   */
  private int findEOField(String s, int start) {
    // find the end of the next field
    int idx = s.indexOf("&", start);
    if (idx == -1) {
      idx = s.length();
    }
    return idx;
  }

  public boolean hasToken() {
    return token != null;
  }

  public boolean hasStartFlag() {
    return start;
  }

  public boolean hasCompletedFlag() {
    return completed != null;
  }

  public String getToken() {
    return token;
  }

  public String getCompleted() {
    return completed;
  }

  public String getCompletedToken() {
    return completedToken;
  }

  public int getTotalDuration() {
    return totalDuration;
  }

  public String getAction() {
    return action;
  }

  public int getNetworkAndServerElapsed() {
    return networkAndServerElapsed;
  }
  
  public String getCallsCount() {
    return callsCount;
  }

  public String[] getCallsDurations() {
    return callsDurations;
    
  }
}

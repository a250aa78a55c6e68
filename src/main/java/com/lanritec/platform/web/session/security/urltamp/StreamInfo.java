/*
 * Identifies a stream by name, class and applies-to class, given either directly or read from
 * request parameters through PublicAPI. When read from parameters, StreamName and StreamClass come
 * first, a pipe-separated StreamList overrides them only if StreamName was empty, and the
 * applies-to class falls back to the class of the BaseReference page, else of the reloadPage page.
 * equals and hashCode ignore case over all three fields, while isStreamNameAndStreamClassEquals
 * ignores the applies-to class.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.amazonaws.util.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.UIUtils;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.Locale;

/**
 * <p> This class represents Stream information</p>
 */
public class StreamInfo implements Serializable {

  private static final String VERSION = ModuleVersion.register("$Id: StreamInfo.java 16561 2018-12-13 14:00:45Z user1 $");
  private static final LogHelper oLog = new LogHelper("URLTampering");

  private static final long serialVersionUID = -1711124340737219912L;

  /**
   * This is Generically used for Stream and Report
   */
  private String streamName;
  private String streamClass;
  private String appliesToClass;

  public StreamInfo(String streamName, String appliesToClass, String streamClass) {
    this.streamClass = streamClass;
    this.streamName = streamName;
    this.appliesToClass = appliesToClass;
  }

  public StreamInfo(PublicAPI tools) {
    initialize(tools);
  }

  private void initialize(PublicAPI tools) {

    streamName = tools.getParamValue("StreamName");
    streamClass = tools.getParamValue("StreamClass");
    // Order matters: StreamList parsing may set appliesToClass, and setAppliesToClass fills it
    // only when still empty.
    parseStreamListAndOverrideStreamParams(tools);
    setAppliesToClass(tools);
  }

  /**
   * If the applies-to class isn't set yet, use the class of the base reference page, or of the reload page
   */
  private void setAppliesToClass(PublicAPI tools) {
    if (StringUtils.isNullOrEmpty(appliesToClass)) {
      if (tools.getParamValue("BaseReference") != null && !tools.getParamValue("BaseReference").isEmpty()) {
        appliesToClass = tools.findPage(tools.getParamValue("BaseReference")).getClassName();
      } else {
        appliesToClass = tools.findPage(tools.getParamValue("reloadPage")).getClassName();
      }
    }
  }

  /**
   * set stream name and stream class if StreamList param has value
   */
  private void parseStreamListAndOverrideStreamParams(PublicAPI tools) {
    if (checkIfStreamListParamExists(tools)) {
      // Example: "Main|Work-Cover|Ref" sets name Main and class Work-Cover and takes the
      // applies-to class from the Ref page; a third segment that is empty or absent leaves it
      // unset.
      String[] streamInfo = tools.getParamValue("StreamList").split("\\|");
      streamName = streamInfo[0];
      streamClass = streamInfo[1];
      if (streamInfo.length > 2 && !StringUtils.isNullOrEmpty(streamInfo[2])) {
        appliesToClass = tools.findPage(streamInfo[2]).getClassName();
      }
      // A name such as "Main~!x" is cut to "Main"; only the part before the first marker is kept.
      if (streamName.contains("~!")) {
        oLog.debug("Stream name:::" + streamName);
        String[] split = streamName.split("~!");
        streamName = split[0];
      }
      // The StreamList value is split again here, so UIUtils receives the original segments rather
      // than the trimmed stream name.
      String[] streamListParams = tools.getParamValue("StreamList").split("\\|");
      UIUtils.setDataPageParamsIfAnyToParameterPage(streamListParams, tools);
    }
  }

  /**
   * The StreamList param is used only when no StreamName was passed and it holds "|"-separated values
   */
  private boolean checkIfStreamListParamExists(PublicAPI tools) {
    return streamName.isEmpty() && !tools.getParamValue("StreamList").isEmpty()
        && tools.getParamValue("StreamList").contains("|");
  }

  public String getStreamName() {
    return streamName;
  }

  public String getStreamClass() {
    return streamClass;
  }

  public String getAppliesToClass() {
    return appliesToClass;
  }

  public boolean isStreamNameAndStreamClassEquals(Object streamInfo) {
    boolean isEquals = false;
    if (streamName.equalsIgnoreCase(((StreamInfo) streamInfo).streamName)
        && streamClass.equalsIgnoreCase(((StreamInfo) streamInfo).streamClass)) {
      isEquals = true;
    }
    return isEquals;
  }

  @Override
  public boolean equals(Object streamInfo) {
    boolean isEquals = false;
    if (streamInfo instanceof StreamInfo && streamName.equalsIgnoreCase(((StreamInfo) streamInfo).streamName)
        && streamClass.equalsIgnoreCase(((StreamInfo) streamInfo).streamClass)
        && appliesToClass.equalsIgnoreCase(((StreamInfo) streamInfo).appliesToClass)) {
      isEquals = true;
    }
    return isEquals;
  }

  @Override
  public String toString() {
    return appliesToClass + "." + streamName + " " + streamClass;
  }

  @Override
  public int hashCode() {
    // Combines all three fields that equals compares, using multiplier 31, so objects equal
    // ignoring case should produce the same hash.
    return 31 * (31 * caseInsensitiveHash(streamName) + caseInsensitiveHash(streamClass)) + caseInsensitiveHash(appliesToClass);
  }

  private static int caseInsensitiveHash(String value) {
    // Null hashes as 0, and converting to upper then lower case in the root locale makes case
    // variants of a value hash alike.
    return value == null ? 0 : value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
  }
}

/*
 * Turns an HTML stream rule into a static JavaScript file named after the MD5 hash of its text,
 * and returns the assembled file name. It renders the stream, hex-encodes the digest, and asks the
 * static content utilities for an existing file named prefix_hash_suffix. If none exists, it
 * registers a new System-Static-Content page holding the source and looks again.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pzStreamToJSStaticContent_080101__1719137250744297313 extends pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function {
  private static final LogHelper oLog =
      new LogHelper(pega_uiengine_harness.class);

  public pzStreamToJSStaticContent_080101__1719137250744297313() {
  }

  public Object invoke(Object[] args) throws Exception {
    String pzReturnValue = pzStreamToJSStaticContent08_01_01(
      (String) args[0], (String) args[1], (String) args[2], (String) args[3]);
    return pzReturnValue;
  }

  /**
   * Returns an empty string if hashing fails, the first matching file name on success, "has
   * nothing" if registration yields no file, or the exception text if registration throws.
   */
  public static final String pzStreamToJSStaticContent08_01_01(String
    streamName, String streamClass, String prefixName, String suffixName) {
    //
    //Get the public API from the thread
    //
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
    com.lanritec.belvarex.pub.context.PRThread thisThread =
      com.lanritec.belvarex.pub.context.ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    // Without a thread-bound PublicAPI nothing can be rendered, so this throws PRRuntimeError
    // instead of returning.
    if (tools != null) {
    } else {
      throw new
          com.lanritec.belvarex.pub.PRRuntimeError("Can't get a PublicAPI reference in Rule-Utility-Function Harness.pzStreamToJSSTaticContent");
    }
    String returnSrc = "";
    //Map the stream you want to be in javascript
    //
    com.lanritec.belvarex.pub.util.HashStringMap htmlMap =
      new com.lanritec.belvarex.pub.util.HashStringMap();
    //
    //You're pulling a HTML rule, not an "Any Rule"
    //
    htmlMap.put("pxObjClass",
                "Rule-Obj-HTML");
    //
    //put the class and stream names in it
    //
    htmlMap.put("pyClassName",
                streamClass);
    htmlMap.put("pyStreamName",
                streamName);
    //Actually get the stream
    //
    String sJSStream = tools.getStream(htmlMap, null);
    String sHash = "";
    String sStaticName =
      prefixName + "_" + sHash + "_" + suffixName + ".js";
    String algorithm = "MD5";
    byte[] digest;
    String hashValue = "";
    try {
      java.security.MessageDigest md =
        java.security.MessageDigest.getInstance(algorithm);
      digest = md.digest(sJSStream.getBytes("UTF-8"));
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < digest.length; ++i) {
        // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded pair;
        // for example, byte 0x0A gives "10a" and then "0a", making the digest 32 characters.
        sb.append(java.lang.Integer.toHexString((digest[i] & 0xFF) | 0x100).
            substring(1, 3));
      }
      hashValue = sb.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
    } catch (java.io.UnsupportedEncodingException e) {
    }
    if (hashValue != "") {
      // With prefix "p", suffix "s" and digest d the base name is p_d_s, so identical stream text
      // always maps to the same name.
      hashValue = prefixName + "_" + hashValue + "_" + suffixName;
      java.util.List<String> scriptList = ((com.lanritec.belvarex.priv.PegaAPI)
          thisThread.getPublicAPI()).getStaticContentUtils().
          getAssembledFileNames("webwb", hashValue, "js");
      // An existing file for this content is reused without registering it again.
      if (scriptList.size() > 0) {
        returnSrc = scriptList.get(0);
      } else {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage rulePage =
          tools.createPage("System-Static-Content",
                           "DynamicJS");
        // The new page takes the pyDefault model first, then file name base_0, type js, the source
        // text and application webwb.
        tools.applyModel(rulePage,
                         null, "pyDefault");
        rulePage.putString("pyBaseFileName",
                           hashValue);
        rulePage.putString("pyFileName",
                           hashValue +
                           "_" + "0");
        rulePage.putString("pyFileType",
                           "js");
        rulePage.putString("pyFileSource",
                           sJSStream);
        rulePage.putString("pyApplicationName",
                           "webwb");
        try {
          ((com.lanritec.belvarex.priv.PegaAPI)
             thisThread.getPublicAPI()).getStaticContentUtils().
              registerAssembledFile(rulePage);
          scriptList = ((com.lanritec.belvarex.priv.PegaAPI)
                            thisThread.getPublicAPI()).getStaticContentUtils().
              getAssembledFileNames("webwb", hashValue, "js");
          if (scriptList.size() > 0) {
            returnSrc = scriptList.get(0);
          } else {
            returnSrc = "has nothing";
          }
        } catch (Exception e) {
          oLog.error(
            "StreamToJSStaticContent exception:" +
            e);
          returnSrc =
                            new StringBuilder("StreamToJSStaticContent exception:").append(e).
              toString();
        }
      }
    }
    return returnSrc;
  }

  private static final String[] pzMetadataString =
  { "pzStreamToJSStaticContent",
    "RULE-UTILITY-FUNCTION HARNESS PZSTREAMTOJSSTATICCONTENT--(STRING,STRING,STRING,STRING) #20180713T133341.339 GMT",
    "08-01-01", "20180713T133341.339 GMT", "Pega-UIEngine", "Final"};

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[]{pzMetadataString[ 4], pzMetadataString[2]};
  }
}

package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Packager
{
  public static final String VERSION = ModuleVersion.register("$Id: Packager.java 0 2019-10-10 14:59:51Z - $");
  private final static LogHelper oLog = new LogHelper(IComponentStore.class);

  /*
   * This method does the work of taking css content and turning it
   * into a static content file, as its name suggests.
   */
  public String packageCSSToStaticContent (String cssContent, String accessGroup)
  {
    String staticContentFileName = "";
    String algorithm = "MD5";
    String hashValue = "";
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();

    if (thisThread != null) {
        tools = thisThread.getPublicAPI();
    }
    /*
     * Take the computed String, and use getBytes("UTF-8") to put
     * the raw bits of the String into a form suitable for digest().
     */
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      byte[] hashedBytes = digest.digest(cssContent.getBytes("UTF-8"));
      StringBuffer stringBuffer = new StringBuffer();
      for (int i = 0; i < hashedBytes.length; i++) {
        // Adding 0x100 and dropping the first character pads each byte to two lowercase hex
        // digits; for example 0x0a gives "10a" and then "0a", so the hash is always 32 characters.
        stringBuffer.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
      }
      hashValue = stringBuffer.toString();
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }

    // continue only when a hash was computed above
    if (hashValue != ""){
      // Example: group "G" and hash "ab..." give "G_ab..._css".
      hashValue = accessGroup + "_" + hashValue + "_css";

      // look up an already assembled file for this hash; if none is found, register and create it.
      List<String> scriptList = ((PegaAPI)thisThread.getPublicAPI()).getStaticContentUtils().getAssembledFileNames("webwb", hashValue, "js");
      if(scriptList.size()>0)
      {
        staticContentFileName = scriptList.get(0);
      }
      else
      {
        // create new rule and fill it.
        ClipboardPage rulePage = tools.createPage("System-Static-Content", "DynamicCSS");
        tools.applyModel(rulePage,  null,  "pyDefault");
        rulePage.putString("pyBaseFileName",  hashValue);
        rulePage.putString("pyFileName",  hashValue + "_0");
        rulePage.putString("pyFileType",  "js");
        rulePage.putString("pyFileSource",  cssContent);
        rulePage.putString("pyApplicationName",  "webwb");
        try {
			((PegaAPI)thisThread.getPublicAPI()).getStaticContentUtils().registerAssembledFile(rulePage);

			// After registering, the name is looked up again so the returned value is the stored
			// file name; "has nothing" is returned if the lookup finds none.
			scriptList = ((PegaAPI)thisThread.getPublicAPI()).getStaticContentUtils().getAssembledFileNames(
	                "webwb", hashValue, "js");
		      
			if(scriptList.size()>0) {
				staticContentFileName = scriptList.get(0);
			} else {
				staticContentFileName = "has nothing";
			}
        } catch (Exception e) {
			oLog.error("StreamToJSStaticContent exception:"+e);
			staticContentFileName = "StreamToJSStaticContent exception:" + e;
			return staticContentFileName;
		}  
      }
    }
    return staticContentFileName;
  }
}

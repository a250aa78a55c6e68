/*
 * Classifies the requesting browser once, in the constructor, from the first User-Agent header,
 * setting at most one browser flag plus a version string. Tests run in the order IE (MSIE or
 * Trident/), Edge, Firefox, Chrome, Safari, then plain WebKit, and the first match wins, so a
 * Safari header that also contains Chrome/ is reported as Chrome. The getters only report these
 * cached results, and clean drops the held references.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IBrowserUtilsRuntime;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.List;

public class BrowserUtilsRuntime implements IBrowserUtilsRuntime
{
  private static final String VERSION = ModuleVersion.register("$Id: BrowserUtilsRuntime.java 163789 2015-11-17 14:50:02Z AlexSample $");
  private StreamBuilderTools mTools = null;
  private String mUAHeader = null;
  private boolean mIsIE = false;
  private boolean mIsFF = false;
  private boolean mIsSafari = false;
  private boolean mIsChrome = false;
  private boolean mIsWebkit = false;
  private boolean mIsEdge = false;
  private String  mBrowserVersion = null;

  public BrowserUtilsRuntime(StreamBuilderTools tools)
  {
    super();
    this.mTools = tools;
    final List uaHeaders = this.mTools.getHTTPHeaders("User-Agent");
    // Only the first header is used. With none, the empty string matches no token, so no flag is
    // set and the version ends up "".
    this.mUAHeader = uaHeaders != null ? (String)uaHeaders.get(0) : "";
    this.populateFields();
  }

  public String getBrowserName()
  {
    if (this.mIsIE) return "IE";
    if (this.mIsFF) return "FF";
    if (this.mIsChrome) return "CH";
    if (this.mIsSafari) return "SF";
    if (this.mIsWebkit) return "WK"; // must be after safari checked. 
    if (this.mIsEdge) return "ED";
    return "";
  }

  public boolean isIE()
  {
    return this.mIsIE;
  }

  public boolean isFF()
  {
    return this.mIsFF;
  }

  public boolean isSafari()
  {
    return this.mIsSafari;
  }

  public boolean isChrome()
  {
    return this.mIsChrome;
  }

  public boolean isWebkit()
  {
    return mIsWebkit;
  }

  public boolean isEdge()
  {
    return mIsEdge;
  }

  private void populateFields()
  {
    int versionIndex = this.mUAHeader.indexOf("MSIE");
    if( versionIndex == -1 )
    {
      versionIndex = this.mUAHeader.indexOf("Trident/");
    }
    // Greater than zero, not at least zero, so a token at the very start of the header does not
    // count.
    if( versionIndex > 0 )
    {
      this.mIsIE = true;
      this.mBrowserVersion = getIEBrowserVersion();
    }
    else
    {
      // For Microsoft Edge Browser/EdgeHTML. Retrieve Browser version.
      versionIndex = this.mUAHeader.indexOf("Edge/");
      if( versionIndex > 0 )
      {
        this.mIsEdge = true;
        // Edge's version is everything after "Edge/" to the end of the header, e.g. "...
        // Edge/18.17763" gives "18.17763".
        this.mBrowserVersion = this.mUAHeader.substring(versionIndex + "Edge/".length(), this.mUAHeader.length());
      }
      else
      {
        versionIndex = this.mUAHeader.indexOf("Firefox/");
        if( versionIndex > 0 )
        {
          this.mIsFF = true;
          // The version runs to the next space or to the end, e.g. a trailing "Firefox/115.0"
          // gives "115.0".
          int endIndex = this.mUAHeader.indexOf(" ", versionIndex + "Firefox/".length());
          endIndex = endIndex == -1 ? this.mUAHeader.length() : endIndex;
          this.mBrowserVersion = this.mUAHeader.substring(versionIndex + "Firefox/".length(), endIndex);
        }
        else
        {
          // User Agent now contains Chrome string for Safari browser,Check whether it is Chrome browser
          versionIndex = this.mUAHeader.indexOf("Chrome/");
          if( versionIndex > 0 )
          {
            this.mIsChrome = true;
            // The offset of 8 is the length of Chrome/ plus one; with no space after the version the
            // end of the header is used.
            int endIndex = this.mUAHeader.indexOf(" ", versionIndex + 8);
            endIndex = endIndex == -1 ? this.mUAHeader.length() : endIndex;
            this.mBrowserVersion = this.mUAHeader.substring(versionIndex + "Chrome/".length(), endIndex);
          }
          else
          {
            versionIndex = this.mUAHeader.indexOf("Safari/");

            /*
             * User Agent check for identifying the default Safari browser
             * Sample user Agent for MAC/windows safari = Mozilla/5.0 (Windows; U;
             * Windows NT 5.2; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Version/3.1.1
             * Safari/525.19
             */

            if( versionIndex > 0 && this.mUAHeader.contains("Version/") )
            {
              this.mIsSafari = true;
              /* This code is for iphone safari browser identification */
              if( this.mUAHeader.contains("Mobile/") && this.mUAHeader.indexOf("Mobile/") > this.mUAHeader.indexOf("Version/") )
              {
                final int versionIndexMobile = this.mUAHeader.indexOf("Mobile/");
                this.mBrowserVersion = this.mUAHeader.substring(this.mUAHeader.indexOf("Version/") + "Version/".length(), versionIndexMobile - 1);
              }
              else
              {
                this.mBrowserVersion = this.mUAHeader.substring(this.mUAHeader.indexOf("Version/") + "Version/".length(), versionIndex - 1);
              }
            }
            else
            {
              // No Safari match: the WebKit flag is set if AppleWebKit/ appears, and the version
              // is "" either way.
              versionIndex = this.mUAHeader.indexOf("AppleWebKit/");
              if( versionIndex > 0 )
              {
                this.mIsWebkit = true;
              }
              this.mBrowserVersion = "";
            }
          }
        }
      }
    }
  }

  private String getIEBrowserVersion()
  {
    // With MSIE, the version lies between "MSIE " and the next ';', e.g. "MSIE 9.0;" gives "9.0".
    // Without it, the text after "rv:" up to ')' is cut at any ';', e.g. "rv:11.0) like Gecko"
    // gives "11.0".
    final int versionIndex = this.mUAHeader.indexOf("MSIE");
    if( versionIndex == -1 ) // could still be IE11 which removed MSIE and Version/ from Header
    {
      final int rvIndex = this.mUAHeader.indexOf("rv:");
      final String versionWithinParens = this.mUAHeader.substring(rvIndex + 3, this.mUAHeader.indexOf(")", rvIndex));
      final int semiIndex = versionWithinParens.indexOf(";");
      return semiIndex == -1 ? versionWithinParens : versionWithinParens.substring(0, semiIndex);
    }
    return this.mUAHeader.substring(versionIndex + 5, this.mUAHeader.indexOf(";", versionIndex + 5));
  }

  public String getBrowserVersion()
  {
    return mBrowserVersion;
  }

  public boolean isPlaceHolderTextSupported()
  {
    // Only IE versions are parsed: "9.0" gives false, "11.0" gives true, and every other browser
    // gives true.
    if( mIsIE && Float.parseFloat(mBrowserVersion) < 10 )
    {
      return false;
    }
    return true;
  }

  public void clean()
  {
    // The browser flags are kept, so the is methods still answer after this, but getBrowserVersion
    // then returns null.
    this.mTools = null;
    this.mUAHeader = null;
    this.mBrowserVersion = null;
  }
}

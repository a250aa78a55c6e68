/*
 * Abstract base for rule runtimes that render stream fragments. It depends on stream-building
 * tools and an auto runtime, both injected through setters, which must be called before any other
 * method. The main job is rendering a named section to a string. The section is shown read-only or
 * input-enabled, decided from the caller's flag and when-expression or from the ReadOnly,
 * SectionReadOnly and readonlyStatusOfSection parameters plus the tools' input state. Parameter
 * values are temporarily overwritten around the nested render and restored after it. It can also
 * append a harness insert fragment when the requestor enables it and the thread does not block it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuleRuntime;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.Map;

public abstract class AutoStreamRuleRuntime implements IAutoStreamRuleRuntime
{
  private static final String VERSION = ModuleVersion.register("$Id: AutoStreamRuleRuntime.java 73503 2013-11-08 06:04:03Z MaxMuster $");

  protected StreamBuilderTools mTools;
  protected AutoStreamRuntimeImpl mAuto;

  public void setStreamTools(StreamBuilderTools tools)
  {
    mTools = tools;
  }

  public void setAutoRuntime(AutoStreamRuntimeImpl autoRuntime)
  {
    mAuto = autoRuntime;
  }

  public void includeShowMeHarnessInsert()
  {
    // The casts require the requestor and thread from the tools to be these concrete classes.
    if ( ((PegaRequestor)mTools.getRequestor()).isShowMeInsertEnabled() && !((PegaThread)mTools.getThread()).isShowMeInsertBlocked() )
    {
      final Map streamProps = mTools.getStreamProperties();
      final String objClass = (String) streamProps.get("pxObjClass");
      // These save values come from the current stream's properties and must be in place before
      // the fragment is appended. For example, objClass A, class name B and stream name C give the
      // key "A=B.C".
      mTools.putSaveValue("insHandle", (String) streamProps.get("pzInsKey"));
      final StringBuilder keyBuffer = StringBuilderFactory.acquire();
      keyBuffer.append(objClass).append("=").append(streamProps.get("pyClassName")).append(".").append(streamProps.get("pyStreamName"));
  
      mTools.putSaveValue("key", StringBuilderFactory.exchangeForString(keyBuffer));
      mTools.putSaveValue("methodStatus", (String) streamProps.get("pyMethodStatus"));
      mTools.putSaveValue("objClass", objClass);
      final StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      final StringMap             keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-HTML-Fragment");
      keys.putString("pyStreamName", "ShowMe-HarnessInsert");
      mTools.appendStream(keys);
      // The key map is returned to the thread-local factory once the fragment has been appended.
      smFactory.release(keys);
    }
  }

  public String getSectionStream(String sectionName, String usingPage, boolean sectionReadOnly, String readOnlyWhen)
  {
    try
    {
      boolean showSectionReadOnly = false;
      boolean popReadOnly         = false;
      
      // Save previous value of SectionReadOnly param if available
      String sectionReadonlyPrevState = null;

      // Explicit flag: read-only unless a non-empty ReadOnlyWhen expression evaluates to false;
      // with no expression it is always read-only.
      if( sectionReadOnly )
      {
        // Resolve the ReadOnlyWhen expression, if any, to decide whether the section is shown read-only
        if(readOnlyWhen != null && ! "".equals(readOnlyWhen) )
        {
          boolean readOnlyWhenValue = mAuto.evaluateWhen(readOnlyWhen, null, false);
          if( readOnlyWhenValue )
          {
            showSectionReadOnly = true;
          }
        }
        else
        {
          showSectionReadOnly = true;
        }
      }
      else
      {
        // Without the flag, ReadOnly sets the starting value. readonlyStatusOfSection "0" then
        // forces editable; otherwise a true SectionReadOnly or disabled input forces read-only.
        showSectionReadOnly = readOnlyParamtoBoolean(mTools.getParamValue("ReadOnly"));
        if( "0".equals(mTools.getParamValue("readonlyStatusOfSection")) )
        {
          showSectionReadOnly = false;
        }
        else if(readOnlyParamtoBoolean(mTools.getParamValue("SectionReadOnly")) || ! mTools.hasInputEnabled())
        {
          // Read-only solely because input is disabled: the SectionReadOnly param is removed again afterwards
          if( ! readOnlyParamtoBoolean(mTools.getParamValue("SectionReadOnly")) && ! mTools.hasInputEnabled() )
          {
            popReadOnly = true;
          }
          showSectionReadOnly = true;
        }

        // Init to blank to indicate the status is in default state
        mTools.putParamValue("readonlyStatusOfSection", "");
      }
      if( showSectionReadOnly )
      {
        // "-1" is one of the two values readOnlyParamtoBoolean treats as true, so nested sections
        // see this one as read-only.
        mTools.putParamValue("SectionReadOnly", "-1");
      }
      else
      {
        // Save previous value of SectionReadOnly param if available
        sectionReadonlyPrevState = mTools.getParamValue("SectionReadOnly");

        mTools.putParamValue("SectionReadOnly", "0");
      }
      /* If using page is specified. Check for page containment */
      ClipboardProperty cp_usingPage;
      ClipboardPage pg_usingPage = null;
      if( usingPage != null && !"".equals(usingPage) )
      {
        // A dotted reference is resolved as a property and its page value is used; a plain name is
        // looked up directly as a page.
        if( usingPage.indexOf(".") > -1 )
        {
          cp_usingPage = mTools.getIfPresent(usingPage);
          if( cp_usingPage != null )
          {
            pg_usingPage = cp_usingPage.getPageValue();
          }
        }
        else
        {
          pg_usingPage = mTools.findPage(usingPage);
        }
        // if the using page is specified and contained, then process the section to the response-stream
      }

      String sectionBodyStream = "";
      // The section renders only with no using page, or when the resolved page has a non-blank
      // pxObjClass; otherwise the result stays empty.
      if( (usingPage == null) || "".equals(usingPage.trim()) || ((pg_usingPage != null) && !pg_usingPage.getString("pxObjClass").trim().equals("")) )
      {
        final StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        final StringMap keys = smFactory.acquire();
        keys.putString("pxObjClass", "Rule-HTML-Section");
        keys.putString("pyStreamName", sectionName);
        if( showSectionReadOnly )
        {
          keys.putString("pzInput", "NoInput");
        }
        else
        {
          keys.putString("pzInput", "InputEnabled");
        }
        // Save previous value of RenderSingle param if available
        String tempRenderSingle = mTools.getParamValue("RenderSingle");
        mTools.putParamValue("RenderSingle", "");
        // With using page "P", for example, the parameter becomes " NAME='BASE_REF' BASE_REF='P'
        // ", unless getUsingPageName substitutes the page's own name.
        if( !mTools.getParamValue("SetBaseRefParam").equals("false") )
        {
          StringBuilder sb = new StringBuilder();
          sb.append(" NAME='BASE_REF' BASE_REF='");
          sb.append(getUsingPageName(usingPage, pg_usingPage));
          sb.append("' ");
          mTools.putParamValue("section_base_ref", sb.toString());
        }
        sectionBodyStream = mTools.getStream(keys, pg_usingPage, 16777216L);
        smFactory.release(keys);
        mTools.putParamValue("RenderSingle", tempRenderSingle);
      }
      // SectionReadOnly is removed when it was set by the explicit flag or only because input was
      // disabled; a value saved on the editable path is then put back.
      if( sectionReadOnly || popReadOnly )
      {
        mTools.getParameterPage().remove("SectionReadOnly");
      }
      // Restore the previous value of the SectionReadOnly param
      if( sectionReadonlyPrevState != null )
      {
        mTools.putParamValue("SectionReadOnly", sectionReadonlyPrevState);
      }
      return sectionBodyStream;
    }
    catch( final Throwable t )
    {
      // Any Throwable, errors included, is wrapped with a message naming the section and using
      // page.
      throw new PRRuntimeException(mAuto.getException().sectionIncludeExpMsg(sectionName, usingPage), t);
    }
  }
  
  public String getSectionStream(String sectionName, String usingPage, int readOnlyStatus, String readOnlyWhen)
  {
    // The status is stored first so the shared path can read it back. A status of 1 takes the
    // explicit read-only path; other values go through the parameter path, where this stored value
    // is checked against "0".
    mTools.putParamValue("readonlyStatusOfSection", readOnlyStatus);
    return getSectionStream(sectionName, usingPage, readOnlyStatus == 1, readOnlyWhen);
  }
  
  /**
   * True only for "-1" or "true", ignoring case; anything else, "0" included, is false. The input
   * must not be null.
   */
  private boolean readOnlyParamtoBoolean(final String inputStr)
  {
    boolean boolvalue = false;
    if (inputStr.equalsIgnoreCase("-1") || inputStr.equalsIgnoreCase("true"))
    {
      boolvalue = true;
    }
    return boolvalue;
  }

  /**
   * Returns usingPage unchanged unless its top-level page has a non-empty pzPageNameHash and the
   * page has a non-empty name; then the page's own name is used. pg_usingPage must be non-null
   * whenever usingPage is non-empty.
   */
  public String getUsingPageName(final String usingPage, ClipboardPage pg_usingPage)
  {
    /* If the top-level page carries a pzPageNameHash, use the using page's own name as base_ref. */
    String thisUsingPage = usingPage;
    if( (usingPage != null) && !usingPage.equals("") )
    {
      ClipboardPage pgTop = pg_usingPage.getTopLevelPage();
      ClipboardProperty pgProp = pgTop.getIfPresent("pzPageNameHash");
      if( (pgProp != null) && !pgProp.getStringValue().equals("") )
      {
        String tentativeUsingPage = pg_usingPage.getName();
        if( tentativeUsingPage.length() > 0 )
        {
          thisUsingPage = pg_usingPage.getName();
        }
      }
    }
    return thisUsingPage;
  }

}

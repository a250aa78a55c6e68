/*
 * Declares the harness-level HTML builder on top of IUIBuilder. Its boolean queries report modes
 * such as popup, SDM and templating. Its include and set methods all return void. Three begin and
 * end pairs, for the harness DIV, the form and the harness content, each take an
 * IUIComponentMetadata. The ClipboardProperty that getPortalLayout or getLayout returns has the
 * type that createPortalChrome and includePanelSection accept.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

/**
 * This class generates the HTML required to deliver the Harness
 */
public interface IHarnessUIBuilder extends IUIBuilder
{

  public final static String VERSION  = ModuleVersion.register("$Id: IHarnessUIBuilder.java 0 2019-10-10 14:59:49Z - $");

  public final static String COPYRIGHT="Copyright (c) 2016  Example Software Ltd.";

  public abstract void initHarnessTracker();
  public abstract boolean isTemplatingEnabled();

  public abstract void setTarget();

  public abstract void setMashupProperty();

  public abstract boolean evaluateWhenRule(String whenRuleName);

  public abstract String getTitle(String clipboardPath, boolean isPortal);

  public abstract String getClassStringForHeader();

  public abstract String getParameterFromRootStackFrame(String name);

  public abstract String processPortalHarness();

  public abstract String getAssociateRequestorDataModel();

  public abstract boolean isPopupWindow();

  public abstract boolean isSDM();

  public abstract boolean isSDMSelfNavigation();

  public abstract void includeSkipLinks();

  public abstract ClipboardPage getPortalDataModel();

  public abstract ClipboardProperty getPortalLayout();

  public abstract void createHTMLElementForDataModel();

  /**
   * layout has the same ClipboardProperty type that getPortalLayout returns. The three trailing
   * arguments are passed separately rather than read from it.
   */
  public abstract void createPortalChrome(ClipboardProperty layout, String appLabel, boolean isFlyOut, String rootCls);

  public abstract void includePanelSection(ClipboardProperty topLevel);

  public abstract void includeChangeTrackerContent();

  public abstract void includeLazyLoadInfo();

  public abstract void setTemplatingStatus(String status);

  public abstract void beginHarnessDIV(IUIComponentMetadata metadata);

  public abstract void beginForm(IUIComponentMetadata metadata);

  public abstract void beginHarnessContent(IUIComponentMetadata metadata);

  public abstract void endHarnessDIV(IUIComponentMetadata metadata);

  public abstract void endForm(IUIComponentMetadata metadata);

  public abstract void endHarnessContent(IUIComponentMetadata metadata);

  public abstract String getFormActionURL(String action);

  public abstract void setTools();

  public abstract void setAutoStream();

  public abstract boolean hasLayout(String name);
  public abstract ClipboardProperty getLayout(String tab);
  /**
   * This method is declared without abstract, but like every bodiless interface method it is still
   * abstract and public.
   */
  public boolean canProcessStream();
}

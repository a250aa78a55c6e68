/*
 * Writes the HTML shell of a harness work area straight into the current stream through the
 * thread's StreamBuilderToolKit. Each begin method writes opening tags that only its matching end
 * method closes, so callers must pair them and nest the regions between begin and end. Header and
 * footer use semantic elements with landmark roles. Left, center and right share beginRegion and
 * endRegion and differ only in id and region class. No method but begin reads its metadata
 * argument.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IHarnessWorkAreaUIBuilder;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Renders the screen layout of a harness work area: one wrapper and a region each for header,
 * left, center, right and footer, with the same screen-layout classes the portal chrome of
 * HarnessUIBuilder writes.
 */
public class HarnessWorkAreaUIBuilder implements IHarnessWorkAreaUIBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(HarnessWorkAreaUIBuilder.class);

  private final StreamBuilderToolKit tools;

  public HarnessWorkAreaUIBuilder()
  {
    // Takes the toolkit from the object held for the current thread. The builder must therefore be
    // created on a thread whose container holds an IPRThread whose public API is a
    // StreamBuilderToolKit, or the casts throw.
    tools = (StreamBuilderToolKit) ((IPRThread) ThreadContainer.get()).getPublicAPI();
  }

  @Override
  public void begin(IUIComponentMetadata metadata)
  {
    // The class attribute is left open so that an optional extra class can be added before the
    // closing quote.
    StringBuilder markup = new StringBuilder("<div class='screen-layout");
    if (metadata != null)
    {
      String cssClass = metadata.getStringIfPresent(UIComponentConstants.PYCSSCLASS.getNormalizedName());
      if (StringUtils.isNotBlank(cssClass))
      {
        markup.append(' ').append(cssClass);
      }
      // This quote closes the class attribute before the optional style attribute. The else branch
      // closes it when there is no metadata.
      markup.append('\'');
      String inlineStyle = metadata.getStringIfPresent(UIComponentConstants.PYINLINESTYLE.getNormalizedName());
      if (StringUtils.isNotBlank(inlineStyle))
      {
        markup.append(" style='").append(inlineStyle).append('\'');
      }
    }
    else
    {
      markup.append('\'');
    }
    // With class "wa" and style "height:100%" this writes <div class='screen-layout wa'
    // style='height:100%'>. With null metadata it writes <div class='screen-layout'>.
    tools.appendString(markup.append('>').toString());
  }

  @Override
  public void end(IUIComponentMetadata metadata)
  {
    // Closes only the wrapper div from begin, so every region's end method must already have run.
    tools.appendString("</div>");
  }

  @Override
  public void beginHeader(IUIComponentMetadata metadata)
  {
    tools.appendString("<header class='screen-layout-region screen-layout-region-header' role='banner'><div class='screen-layout-region-content'>");
  }

  @Override
  public void endHeader(IUIComponentMetadata metadata)
  {
    tools.appendString("</div></header>");
  }

  @Override
  public void beginLeft(IUIComponentMetadata metadata)
  {
    beginRegion("sidebar-region-one", "screen-layout-region-main-sidebar1");
  }

  @Override
  public void endLeft(IUIComponentMetadata metadata)
  {
    endRegion();
  }

  @Override
  public void beginCenter(IUIComponentMetadata metadata)
  {
    beginRegion("workarea-region", "screen-layout-region-main-middle");
  }

  @Override
  public void endCenter(IUIComponentMetadata metadata)
  {
    endRegion();
  }

  @Override
  public void beginRight(IUIComponentMetadata metadata)
  {
    beginRegion("sidebar-region-two", "screen-layout-region-main-sidebar2");
  }

  @Override
  public void endRight(IUIComponentMetadata metadata)
  {
    endRegion();
  }

  @Override
  public void beginFooter(IUIComponentMetadata metadata)
  {
    tools.appendString("<footer class='screen-layout-region screen-layout-region-footer' role='contentinfo'><div class='screen-layout-region-content'>");
  }

  @Override
  public void endFooter(IUIComponentMetadata metadata)
  {
    tools.appendString("</div></footer>");
  }

  /**
   * Opens two nested divs: an outer region carrying the id and classes, and an inner content div.
   * That is why endRegion closes two.
   */
  private void beginRegion(String id, String regionClass)
  {
    tools.appendString("<div id='" + id + "' class='screen-layout-region " + regionClass + "'><div class='screen-layout-region-content'>");
  }

  private void endRegion()
  {
    tools.appendString("</div></div>");
  }
}

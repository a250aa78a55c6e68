/*
 * Replaces ConfigParser's rule lookup by reading the named property of one configuration page,
 * splitting its text into lines and filtering them through the same PackageRuntime row stream. The
 * channel constructor resolves the channel's offline data page and hands it to the page
 * constructor. A missing channel or page makes every list empty.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.advancedconfig;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;

/**
 * The offline configuration kept on a page rather than in HTML rules: the custom offline template
 * (Rule-Config-Offline "Custom") or the offline data of a mobile channel. Each list is a text
 * property of that page, named as the list, one row per line, with the rows of ConfigParser.
 * Such a configuration applies to full and delta sync alike.
 */
public class AdvancedConfigParser extends ConfigParser
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final ClipboardPage configPage;

  public AdvancedConfigParser(PegaAPI tools, String channelId)
  {
    this(tools, channelOfflineData(tools, channelId));
  }

  public AdvancedConfigParser(PegaAPI tools, ClipboardPage configPage)
  {
    // Fixed as not a forced full sync and as a delta sync, so the delta-sync black list is always
    // read and counts as available whenever it has rows.
    super(tools, false, true);
    this.configPage = configPage;
  }

  private static ClipboardPage channelOfflineData(PegaAPI tools, String channelId)
  {
    IMobileChannelConfiguration channel = tools.getChannelInterface().getMobileChannel().getMobileChannelConfiguration(tools, channelId);
    if (channel == null)
    {
      oLog.error("No mobile channel " + channelId + "; its offline configuration is empty");
      return null;
    }
    return channel.getPyOfflineData();
  }

  @Override
  protected String[] rows(String listName)
  {
    if (configPage == null)
    {
      return new String[0];
    }
    ClipboardProperty list = configPage.getIfPresent(listName);
    if (list == null)
    {
      return new String[0];
    }
    // A value "a\r\nb" splits into "a" and "b" before the row stream filters them.
    return PackageRuntime.htmlRuleRowStream(list.getStringValue().split("\\r?\\n")).toArray(String[]::new);
  }

  @Override
  public boolean isAdvancedConfig()
  {
    return true;
  }
}

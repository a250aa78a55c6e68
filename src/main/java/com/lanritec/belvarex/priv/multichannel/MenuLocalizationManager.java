/*
 * Menu localization operations on channel clipboard pages. Saving or deleting a channel page
 * returns a ClipboardPage and may throw MultichannelException, while prepareFieldValueKey turns a
 * field value into a key string.
 */
package com.lanritec.belvarex.priv.multichannel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface MenuLocalizationManager {

    String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
    String VERSION = ModuleVersion.register("$Id: MenuLocalizationManager.java 0 2019-10-10 14:59:47Z - $");

    ClipboardPage handleSaveChannel(ClipboardPage channelPage) throws MultichannelException;

    ClipboardPage handleDeleteChannel(ClipboardPage channelPage) throws MultichannelException;

    String prepareFieldValueKey(String fieldValue);
}

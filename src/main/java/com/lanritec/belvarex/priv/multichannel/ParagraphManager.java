/*
 * Channel operations on paragraph clipboard pages. Save takes both a paragraph page and a channel
 * page, delete and copy each take one paragraph page, and each returns a ClipboardPage or throws
 * MultichannelException.
 */
package com.lanritec.belvarex.priv.multichannel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ParagraphManager {
    String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
    String VERSION = ModuleVersion.register("$Id: ParagraphManager.java 0 2019-10-10 14:59:47Z - $");

    ClipboardPage handleSaveChannel(ClipboardPage paragraphPage, ClipboardPage channelPage) throws MultichannelException;

    ClipboardPage handleDeleteChannel(ClipboardPage paragraphPage) throws MultichannelException;

    ClipboardPage handleCopyChannel(ClipboardPage targetParagraphPage) throws MultichannelException;
}

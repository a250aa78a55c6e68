/*
 * Adds only the folder path to the Graph profile, holding it as given: nothing here splits or
 * checks it.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Graph profile for reading mail: the mailbox folder to read, as a path of display names joined
 * by "/" (such as "Inbox/Projects"). The folder is not part of equals or hashCode, which come from
 * MSGraphEmailProfile.
 */
public class MSGraphEmailReceiverProfile extends MSGraphEmailProfile {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String folderName;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
}

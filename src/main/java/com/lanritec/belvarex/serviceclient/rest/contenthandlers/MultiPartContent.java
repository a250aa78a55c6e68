/*
 * Collects parsed parts into separate text and file lists, each in arrival order. The addData
 * overloads route a part by its static type, and the getters return read-only views that still
 * show later additions.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultiPartContent {

	private static final String VERSION = "$Id: MultiPartContent.java 165291 2015-11-25 08:44:47Z JordanLee $";

	private final List<TextPart> textData = new ArrayList<TextPart>();

	private final List<FilePart> fileData = new ArrayList<FilePart>();

	public void addData(final FilePart file) {
		fileData.add(file);
	}

	public void addData(final TextPart text) {
		textData.add(text);
	}

	/**
	 * @return the textData
	 */
	public List<TextPart> getTextData() {
		return Collections.unmodifiableList(textData);
	}

	/**
	 * @return the fileData
	 */
	public List<FilePart> getFileData() {
		return Collections.unmodifiableList(fileData);
	}

}

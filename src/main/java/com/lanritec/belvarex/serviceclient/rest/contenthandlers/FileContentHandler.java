package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import com.lanritec.belvarex.serviceclient.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.util.Streams;

/**
 * The Class FileContentHandler reads the content from the stream and copies the
 * data into the file and returns the file. The location and the name of the
 * file is set by the constructor.
 *
 */
public class FileContentHandler implements IContentHandler<File> {

	private static final String VERSION = "$Id: FileContentHandler.java 165291 2015-11-25 08:44:47Z JordanLee $";

	private static final LogHelper oLog = new LogHelper(FileContentHandler.class);

	private final String tempDirPath;
	private final String fileName;

	public FileContentHandler(final String tempDirPath, final String fileName) {
		this.tempDirPath = tempDirPath;
		this.fileName = fileName;
		oLog.debug("");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler
	 * #readContent(java.io.InputStream, java.lang.String)
	 */
	@Override
	public File readContent(final InputStream stream, String charSet) throws IOException {
		// The target file is created before copying, so a failed copy leaves a partial or empty
		// file behind.
		final File file = createFile();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The false flag leaves the source stream open; only the output is closed, in the
			// finally block.
			Streams.copy(stream, fos, false);
		} finally {
			fos.close();
		}

		return file;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler
	 * #readContent
	 * (org.apache.commons.fileupload.MultipartStream, java.lang.String)
	 */
	@Override
	public File readContent(final MultipartStream stream, String charSet) throws IOException {
		final File file = createFile();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// This reads only the current part's body, up to the next boundary, and leaves the
			// stream positioned for readBoundary.
			stream.readBodyData(fos);
		} finally {
			fos.close();
		}
		return file;
	}

	/**
	 * An existing file is kept and then overwritten by the caller's output stream, because
	 * createNewFile's false result is ignored. A null fileName becomes the literal name "null".
	 */
	private File createFile() throws IOException {
		// keep only the last path element so the file stays inside tempDirPath
		final File file = new File(tempDirPath + File.separator + new File(String.valueOf(fileName)).getName());

		oLog.info("Creating file {}", file.getAbsolutePath());
		file.createNewFile();
		return file;
	}

}

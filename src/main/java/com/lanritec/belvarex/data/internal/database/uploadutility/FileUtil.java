/*
 * Small file helpers for the upload code: copying a file's contents into a log, writing text to a
 * new file, deleting a file with a debug note, and closing streams quietly. Reading goes through a
 * private check that rejects missing, directory and unreadable files before a stream is opened.
 * Copy errors are logged, not thrown.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * <p>
 * 
 * The purpose of this class is to provide generalized file utility operation
 */

public class FileUtil {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	/**
	 * Named after DataUploader, so these messages share that logger name.
	 */
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());
	private static final String FILE = "File  ";

	public void writeProcessLogToApplicationLog(File inputFile,
			LogHelper inputLogHelper) {

		InputStream in = null;

		try {
			in = openInputStream(inputFile);

			byte[] buffer = new byte[1024];
			int read = 0;
			// read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
			// becomes its own info entry, decoded with the platform default charset.
			while ((read = in.read(buffer, 0, buffer.length)) > 0) {
				inputLogHelper.infoForced(new String(buffer, 0, read));
			}
			close(in);
		} catch (IOException ex) {
			close(in);
			oLog.error(ex);
		} catch (Exception ex) {
			close(in);
			oLog.error(ex);
		}
	}

	public void write(File inputFile, String inputFileContent)
			throws IOException {
		// CREATE_NEW makes the write fail with an IOException if the file already exists, instead
		// of overwriting it.
		Files.write(inputFile.toPath(), inputFileContent.getBytes(),
				StandardOpenOption.CREATE_NEW);
	}

	public void deleteFile(File inputFile) {
		// A failed delete is only logged at debug level; nothing is returned or thrown.
		if (inputFile.delete()) {
			oLog.debug(inputFile.getName() + "  deleted successfully");
		} else {
			oLog.debug(inputFile.getName() + "  failed to delete");
		}
	}

	/**
	 * Opens a stream on an existing, readable file; directories, unreadable
	 * and missing files are rejected
	 * 
	 * @param inputFile
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream openInputStream(File inputFile) throws IOException {
		if (inputFile.exists()) {
			if (inputFile.isDirectory()) {
				throw new IOException(FILE + inputFile
						+ "' exists but is a directory");
			}
			if (inputFile.canRead() == false) {
				throw new IOException(FILE + inputFile + "' cannot be read");
			}
		} else {
			throw new FileNotFoundException(FILE + inputFile
					+ "' does not exist");
		}
		return new FileInputStream(inputFile);
	}

	public void close(InputStream input) {
	
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {

		}
	}

}

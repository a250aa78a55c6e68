/*
 * Finds a configuration file once, when the handler is built, and on each fetch reads the whole
 * file into a string. When the file was found, the fetch puts the file name, path and text on a
 * new clipboard page of the category's class and passes that page to the caller's action. When it
 * was not found, the fetch returns null and the action is not run. The checksum keys are built
 * from the page's content alone.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PRFileHandler extends AbstractCategoryHandler {

	private static final String VERSION = ModuleVersion.register("$Id: PRFileHandler.java 158443 2015-10-14 09:00:34Z devuser $");

	private static final LogHelper oLog = new LogHelper(PRFileHandler.class);

	private final String configProp;
	private final String fileName;
	private final String fileType;
	private final String fileDescription;

	private final File file;

	public PRFileHandler(SystemState.ComponentCategory category, String configProp, String fileName, String fileType, String fileDescription) {
		super(category);

		this.configProp = configProp;
		this.fileName = fileName;
		this.fileType = fileType;
		this.fileDescription = fileDescription;

		// The lookup runs only here, so the file stays fixed for the life of the handler; a null
		// result leaves file null, and every later fetch then skips the page.
		ConfigFinder.ReturnValues result = ConfigFinder.searchStreamAndInfo(configProp, fileName, fileType,	fileDescription);
		if(result != null) {
			file = result.getFile();
		} else {
			file = null;
		}
	}

	/**
	 * Appends "\n" after each line that readLine returns, so a file that ends without a newline
	 * gains one. With no file, or when reading fails partway, it returns the empty string or the
	 * text read so far; the failure is only logged.
	 */
	protected String getFileContent() {
		InputStream stream = null;

		StringBuilder content = new StringBuilder(2000);

		if(doesFileExist()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

				String line = null;
				while((line = br.readLine()) != null) {
					content.append(line + "\n");
				}
			} catch (IOException e) {
				oLog.error("Unable to read content of config [" + fileName + "." + fileType + "] due to exception ",e);
			} finally {
				if(br != null) {
					try {
						br.close();
					} catch (IOException e) {
						oLog.error("Unable to close BufferedReader opened for config [" + fileName + "." + fileType + "] due to exception ",e);
					}
				}
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						oLog.error("Unable to close InputStream opened for config [" + fileName + "." + fileType + "] due to exception ",e);
					}
				}
			}
		}

		return content.toString();
	}

	@Override
	protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
		// The content is read before the existence check; when no file was found this gives "" and
		// the method returns null without creating a page.
		String content = getFileContent();
		ClipboardPage state = null;
		if(doesFileExist()) {
			state = thread.createPage(getCategory().getClassName(), "");
			state.putString("pyName", fileName);
			state.putString("pyFilePath", getFilePath());
			state.putString("pyXMLContent", content);

			// The action gets the page only after all three properties are set.
			action.execute(thread, state);
		}
		return state;
	}

	boolean doesFileExist() {
		return file != null;
	}

	String getFilePath() {
		return file.getPath();
	}

	@Override
	protected List<String> getChecksumKeys(ClipboardPage state) {
		// Only the file text goes into the keys, so the same content at another path yields the
		// same key list.
		List<String> keys = new ArrayList<String>();
		keys.add(state.getString("pyXMLContent"));
		return keys;
	}
}

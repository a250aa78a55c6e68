/*
 * Builds the POST request for the APPCONFIG operation, which uploads JSON files as attachments.
 * validateInputParameters reads the preferencesPath parameter, which holds one path or several
 * separated by commas. It requires every entry to exist and collects each .json file named
 * directly or found under a named directory into the attachments list. It fails if nothing was
 * collected. attachments() then exposes that list read-only, so it holds files only after
 * validation has run.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;
import com.lanritec.belvarex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * This class extends {@link AbstractOperation} to provide an {@link Operation}
 * which is to apply JSON preferences on application.
 * 
 */
public class AppConfigOperation extends AbstractOperation {

    /**
     * Nothing in the class reads this, and the annotation suppresses the unused-field warning.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = "$Id:$";

    private final static LogHelper oLog = new LogHelper(AppConfigOperation.class);

    /**
     * Key looked up in the request parameters; its value is split on commas during validation.
     */
    private final static String PREFERENCES_PATH = "preferencesPath";

    /* List of JSON files which need to be attached */
    private List<File> attachments = new ArrayList<>();

    /**
     * 
     * Instantiate an instance of this with the provided {@link RequestParameters}
     * 
     * @param aRequestParameters
     *            The {@link RequestParameters} to use.
     */
    public AppConfigOperation(RequestParameters aRequestParameters) {
        super(aRequestParameters);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#
     * getOperation()
     */
    @Override
    public PRPCOperation getOperation() {
        return PRPCOperation.APPCONFIG;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
     */
    @Override
    public HttpMethod httpMethodType() {
        return HttpMethod.POST;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.serviceclient.operation.AbstractOperation#validateInputParameters
     * ()
     */
    @Override
    public void validateInputParameters() throws InvalidParametersException {
        // The base checks run first, so their failures are reported before any path is examined.
        super.validateInputParameters();

        oLog.debug("{}:Validating Paramaters for ", systemName());

        /* PreferencesPath can be single path or comma seperated path as value */
        String preferencesPath = requestParameters().get(PREFERENCES_PATH);

        // A missing key and an empty value are both rejected before any splitting happens.
        if (preferencesPath == null || preferencesPath.isEmpty()) {
            throw new InvalidParametersException("Please provide a valid value to appConfig." + PREFERENCES_PATH);
        }

        // For example, "a.json, conf" gives "a.json" and " conf"; each piece is trimmed before it
        // becomes a File.
        String[] preferences = preferencesPath.split(",");

        for (String path : preferences) {
            File file = new File(path.trim());
            // A missing path aborts the whole validation, even if earlier entries were already
            // added to attachments.
            if (!file.exists()) {
                throw new InvalidParametersException("Invalid path " + path);
            }
            // An existing path that is neither a regular file nor a directory matches neither
            // branch and is passed over silently.
            if (file.isFile()) {
                validateFile(file);
            }
            if (file.isDirectory()) {
                validateDirectory(file);
            }
        }
        // Reached, for example, when only "notes.txt" was given: it was warned about and skipped,
        // leaving nothing to send.
        if (attachments.isEmpty()) {
            throw new InvalidParametersException(
                    "Input files/directories are not valid. Please provide a valid json file or a directory that contains json files.");
        }

    }

    /**
     * Adds the file only if its extension is json in any case, so "prefs.JSON" is accepted. The
     * extension is the text after the last dot, so "prefs.json.bak" yields "bak" and is only
     * logged, not treated as an error.
     */
    private void validateFile(File file) {
        String extension = FilenameUtils.getExtension(file.getName());
        if (!"json".equalsIgnoreCase(extension)) {
            oLog.warn("Ignoring " + file.getPath() + " as it is not a JSON file.");
        } else {
            attachments.add(file);
        }
    }

    private void validateDirectory(File file) {
        // Asks the project FileUtils for files with the json extension under the directory,
        // passing a true flag; an empty result only warns.
        Collection<File> allFiles = FileUtils.listFiles(file, new String[] { "json" }, true);
        if (allFiles.isEmpty()) {
            oLog.warn(file.getPath() + " doesn't contain json files.");
        } else {
            attachments.addAll(allFiles);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#
     * attachments()
     */
    @Override
    public List<File> attachments() {
        // Read-only view over the live list, so later additions show through but callers cannot
        // add or remove entries.
        return Collections.unmodifiableList(attachments);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.serviceclient.operation.AbstractOperation#responseType()
     */
    @Override
    public String responseType() {
        return "json";
    }

}

package com.lanritec.belvarex.priv.deploy.appconfig;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 
 * Request for applying application configuration. The AppConfigOptions holds a
 * List of JSON Files
 * for import
 *
 */
public class AppConfigOptions extends RequestIN {

    /** The Constant JSON_EXT. */
    private static final String JSON_EXT = ".json";

    /** The Constant VERSION. */
    public static final String VERSION = ModuleVersion
            .register("$Id: AppConfigOptions.java 0 2019-10-10 14:59:43Z - $");

    /** The files to be imported. */
    private List<PRFile> files = new ArrayList<>();

    /**
     * AppConfigOptions Constructor
     */
    public AppConfigOptions() {
        // Errors are passed back to the caller instead of being handled in the request.
        setThrowExceptionBack(true);
        setRequestType(RequestType.APPCONFIG);
    }

    /**
     * Adds the file to the request.
     *
     * @param file
     *            the file
     * @throws PRException
     *             the PR exception
     */
    public void addFile(PRFile file) throws PRException {
        if (EmptyUtils.isNull(file)) {
            throw new PRException("File cannot be null.");
        }
        // The extension check ignores case, so "A.JSON" is accepted; any other extension is
        // rejected before the file is added.
        if (!file.getName().toLowerCase().endsWith(JSON_EXT)) {
            throw new PRException("Invalid File Format Specified."
                    + "File extension must be " + JSON_EXT);
        }

        files.add(file);
    }

    /**
     * Returns the list of files to be imported
     * 
     * @return files
     */
    public List<PRFile> getPRFiles() {
        // Returns the live list, so changes made through it skip the addFile checks.
        return files;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.pub.reqres.RequestIN#validate()
     */
    @Override
    public void validate() throws PRException {
        EmptyUtils.validateNotNull(getCallerType(), "CallerType is required.");
        EmptyUtils.validateNotNull(getRequestType(), "RequestType is required.");
        // Rejects a request that has no files added.
        EmptyUtils.validateNotNullOrEmpty(files,
                "No files found to apply application configuration");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        ToStringBuilder info = new ToStringBuilder(this,
                ToStringStyle.SHORT_PREFIX_STYLE);
        // Prints "<BLANK>" in place of a null value so toString never throws.
        info.append("CallerType",
                EmptyUtils.isNull(getCallerType()) ? "<BLANK>"
                        : getCallerType().getName());

        info.append("RequestType",
                EmptyUtils.isNull(getRequestType()) ? "<BLANK>"
                        : getRequestType());
        return info.toString();
    }
}

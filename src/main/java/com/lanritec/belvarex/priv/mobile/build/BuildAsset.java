package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Build asset with results of build process (application bundle etc.).
 */
public interface BuildAsset
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildAsset.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the application GUID.
     *
     * @return the application GUID
     */
    public String getApplicationGuid();

    /**
     * Gets the platform.
     *
     * @return the platform
     */
    public String getPlatform();

    /**
     * Gets the type of build asset.
     *
     * @return the type
     */
    public BuildAssetType getType();

    /**
     * Gets the binary data.
     *
     * @return the binary data
     */
    public byte[] getData();

    /**
     * Gets the last modification date.
     *
     * @return the last modification date
     */
    public Date getLastModificationDate();

    /**
     * Gets the temporary created file name with build asset. It's valid only if there isn't in memory data.
     *
     * @return the name
     */
    public String getName();

    /**
     * Gets the base64 encoded data.
     *
     * @return the encoded data
     */
    public String getEncodedData();

}

package com.lanritec.belvarex.install;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;

/**
 * Builder used to create and validate SQLLoaderInternal objects.
 */
public class SQLLoaderBuilder
{
    /**
     * SCCS tracking - this class: last update date, file number marker, and production version.
     */
    private static final String VERSION = "$Id: SQLLoaderBuilder.java 182937 2016-03-21 13:48:52Z AlexMorgan $";
    
    /**
     * Default encoding for script files.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * The schema files encoding.
     */
    private String encoding;

    /**
     * A list of raw directory user-input given directories.
     */
    private final Set<String> fileDirectory = new LinkedHashSet<String>();

    /**
     * The validated schema directories.
     */
    private final List<String> schemaDirectories = new ArrayList<String>();

    /**
     * Wrapper around database connection.
     */
    private ConnectionWrapper connection;

    /**
     * Logging handler.
     */
    private Handler handler;

    /**
     * Returns the validated schema directories.
     * @see #fileDirectory
     *
     * @return A list of validated schema directories.
     */
    public List<String> getSchemaDirectories()
    {
        return schemaDirectories;
    }

    /**
     * Returns the schema's encoding. This is set to {@link #DEFAULT_ENCODING}
     * if it's not explicitly set.
     *
     * @return the encoding, or <code>UTF-8</code> if it was not explicitly set.
     *
     * @see SQLLoaderBuilder#DEFAULT_ENCODING
     */
    public String getEncoding()
    {
        if (encoding == null) return DEFAULT_ENCODING;

        return encoding;
    }

    /**
     * Sets the encoding used by the schema files.
     *
     * @param encoding the encoding used by the schema files.
     *
     * @return The current object, for easy chaining.
     */
    public SQLLoaderBuilder encoding(String encoding)
    {
        this.encoding = encoding;
        return this;
    }

    /**
     * Adds some directories to {@link #fileDirectory}.
     *
     * @param fileDirectories
     *            A list of raw directory user-input given directories.
     *
     * @return The current object, for easy chaining.
     */
    public SQLLoaderBuilder fileDirectory(List<String> fileDirectories)
    {
        // A set removes duplicate inputs and keeps the given order, but two different paths to the
        // same directory both survive.
        fileDirectory.addAll(fileDirectories);
        return this;
    }

    /**
     * Sets the connection wrapper to use.
     *
     * @param conn {@link ConnectionWrapper} to use.
     *
     * @return The current object, for easy chaining.
     */
    public SQLLoaderBuilder connection(ConnectionWrapper conn)
    {
        this.connection = conn;
        return this;
    }

    /**
     * Sets the log handler to use.
     *
     * @param handler {@link Handler} to use.
     *
     * @return The current object, for easy chaining.
     */
    public SQLLoaderBuilder logHandler(Handler handler)
    {
        this.handler = handler;
        return this;
    }

    /**
     * @return the connection
     */
    public ConnectionWrapper getConnection()
    {
        return connection;
    }

    /**
     * @return the handler
     */
    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Create a new InternalLoader object using the recorded arguments.
     *
     * @return A new {@link SQLLoaderInternal} created using the recorded
     * settings - {@link #Validate()} is called first.
     */
    public SQLLoaderInternal build()
    {
        Validate();
        return new SQLLoaderInternal(this);
    }

    /**
     * Ensures required elements of this builder are populated and valid,
     * throws exceptions if populated incorrectly.
     *
     * @throws IllegalArgumentException Given invalid arguments to the builder.
     */
    private void Validate()
    {
        // Validation stops at the first bad directory. Calling build() twice appends the canonical
        // paths again, so duplicates build up.
        for (String dir : fileDirectory)
        {
            final File fileDirTest = new File(dir);
            if (!fileDirTest.exists() || !fileDirTest.isDirectory())
            {
                throw new IllegalArgumentException("Invalid directory: " + dir);
            }
            try
            {
                schemaDirectories.add(fileDirTest.getCanonicalPath());
            }
            catch (final IOException ioEx)
            {
                throw new IllegalArgumentException("Unable to determine canonical path for: " + dir, ioEx);
            }
        }

        // An empty directory list is rejected here, not when the arguments are parsed.
        if (schemaDirectories.isEmpty())
        {
            throw new IllegalArgumentException("No directories to process schema for");
        }
    }
}

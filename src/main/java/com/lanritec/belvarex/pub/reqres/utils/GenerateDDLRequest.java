/*
 * Holds the input file and output directory for a DDL generation request and checks them before
 * use. validate runs the input check, then the output check. Each check throws
 * IllegalArgumentException on a missing value, and for a command-line caller it first logs the
 * usage text. The output check also creates the output directory when it is absent and keeps the
 * resulting File, so getOutputFileDirectory returns null until validate or validateOutput has run.
 * toString summarises the caller type, request type and both paths.
 */
package com.lanritec.belvarex.pub.reqres.utils;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.File;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class GenerateDDLRequest extends RequestIN
{

	/**
	 * The copyright tag
	 */
	public static final String COPYRIGHT = "Copyright (c) 2015 Pegasystems Inc.";

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: GenerateDDLRequest.java 0 2019-10-10 14:59:55Z - $");

	/**
	 * Exception text used when the output path exists as nothing usable and cannot be created.
	 */
	public static final String OUTPUT_DIRECTORY_INVALID = "Output directory specified is either not a valid directory or does not exist.";

	public static final String OUTPUT_DIRECTORY_MISSING = "Output directory must be specified.";

	public static final String INPUT_FILE_MISSING = "Input file must be specified.";

	private static final LogHelper LOG = new LogHelper(GenerateDDLRequest.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Raw path text as supplied by the caller.
	 */
	private String inputFile;
	private String outputDirectory;
	/**
	 * Only assigned by validateOutput, from outputDirectory.
	 */
	private File outputFileDirectory;

	/**
	 * Static text shared by all instances, logged only for CLI callers just before a
	 * missing-argument exception.
	 */
	public static StringBuilder usage = new StringBuilder().append("\n Usage: com.lanritec.belvarex.deploy.internal.schema.util.GenerateDDLUtility where\n")
			.append("-i <input file(s)>   The input file names.example: '-i \"C:\\file1.zip,C:\\file2.zip .\n").append("-o <output directory>   The output directory name.example: '-o \"C:\\Output .\n");

	public GenerateDDLRequest()
	{
		super();
	}

	/**
	 * Name of the input file
	 * 
	 * @return InputFile
	 */
	public String getInputFile()
	{
		return inputFile;
	}

	/**
	 * Set the InputFileName
	 * 
	 * @param inputFile
	 */
	public void setInputFile(final String inputFile)
	{
		this.inputFile = inputFile;
	}

	/**
	 * Get the output location.
	 * 
	 * @return output location
	 */
	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	/** Set the output location
	 * 
	 * @param outputDirectory
	 */
	public void setOutputDirectory(final String outputDirectory)
	{
		this.outputDirectory = outputDirectory;
	}

	public File getOutputFileDirectory()
	{
		return outputFileDirectory;
	}

	/**
	 * Validates the input file and the output directory.
	 */
	@Override
	public void validate() throws PRException
	{
		// Input is checked first, so a request missing both values reports the input message and
		// no directory is created.
		validateInput();
		validateOutput();
	
	}

	public void validateInput()
	{
	    // Null and empty strings are both rejected.
	    if (EmptyUtils.isNullOrEmpty(getInputFile()))
        {
            if (getCallerType() == CallerType.CLI)
            {
                LOG.infoForced(usage.toString());
            }
            throw new IllegalArgumentException(INPUT_FILE_MISSING);
        }
	}

	public void validateOutput()
	{
		// A missing value is rejected before any File is built, so outputFileDirectory stays
		// unset.
		if (EmptyUtils.isNullOrEmpty(getOutputDirectory()))
		{
			if (getCallerType() == CallerType.CLI)
			{
				LOG.infoForced(usage.toString());
			}
			throw new IllegalArgumentException(OUTPUT_DIRECTORY_MISSING);
		}
		// if the path to the output directory does not exist attempt to create it
        outputFileDirectory = new File(getOutputDirectory());
		// An existing path is accepted as it is; only a missing one is created.
		if (!outputFileDirectory.exists())
		{
			// mkdirs also creates missing parents, e.g. "out/ddl" with no "out" creates both, and
			// returns false if anything could not be made.
			boolean created = outputFileDirectory.mkdirs();
			
			if (!created)
			{
				throw new IllegalArgumentException(OUTPUT_DIRECTORY_INVALID);
			}
		}

	}

	@Override
	public String toString()
	{
		// SHORT_PREFIX_STYLE yields text such as GenerateDDLRequest[CallerType=Command
		// Line,OperationType=...,InputFileName=...,OutputDirectory=...].
		ToStringBuilder info = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		info.append("CallerType", this.getCallerType().getName());
		info.append("OperationType", this.getRequestType().getName());
		info.append("InputFileName", this.getInputFile());
		info.append("OutputDirectory", this.getOutputDirectory());
		return info.toString();
	}
}

/*
 * Holds the inputs for a hotfix scan, commit, rollback, install or DDL generation and validates
 * them against the caller type and request type. validate runs four checks in a fixed order: both
 * types present, input source, output directory, then request-specific rejection of parameters
 * that must not be set. The type check comes first because the later checks switch on
 * getCallerType() and getRequestType(). For CLI scan and DDL requests the output check also
 * creates the output directory and keeps it for getOutputFileDirectory.
 */
package com.lanritec.belvarex.pub.reqres.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class HotFixRequest extends RequestIN
{

	/**
	 * The copyright tag
	 */
	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: HotFixRequest.java 0 2019-10-10 14:59:55Z - $");

	private static final long serialVersionUID = 1L;
	/**
	 * Placeholder printed by toString in place of unset values.
	 */
	private static final String BLANK = "<BLANK>";
	private String inputFile;

	/**
	 * Alternative input source; when set, the CLI path checks are skipped, and it is the only
	 * input a SERVICE caller may give for install or DDL generation.
	 */
	private PRFile inputPRFile;
	private String outputDirectory;
	/**
	 * Only assigned by createDir during validation.
	 */
	private File outputFileDirectory;
	private boolean byPassSchema;
	private boolean installFNIBUM;

	/**
	 * Defaults to no autocommit unless a caller sets it.
	 */
	private boolean autocommit = false;
	
	/**
	 * Standard install mode unless setHotFixInstallMode chooses another.
	 */
	private InstallerAPI.InstallMode mode = InstallerAPI.InstallMode.STANDARD;

	public HotFixRequest()
	{
		super();
	}

	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	public void setOutputDirectory(final String outputDirectory)
	{
		this.outputDirectory = outputDirectory;
	}

	public File getOutputFileDirectory()
	{
		return outputFileDirectory;
	}

	public String getInputFile()
	{
		return inputFile;
	}

	public void setInputFile(final String inputFile)
	{
		this.inputFile = inputFile;
	}

	public PRFile getInputPRFile()
	{
		return inputPRFile;
	}

	public void setInputPRFile(final PRFile inputPRFile)
	{
		this.inputPRFile = inputPRFile;
	}

	/**
	 * Returns true if updates that require FNIBUM are to be installed.
	 * 
	 * @return true if FNIBUM updates are to be installed.
	 */
	public boolean isInstallFNIBUM()
	{
		return installFNIBUM;
	}

	/**
	 * 
	 * @param installFNIBUM
	 *            - Specifies if we need to install things that requires FNIBUM
	 */
	public void setInstallFNIBUM(final boolean installFNIBUM)
	{
		this.installFNIBUM = installFNIBUM;
	}

	/**
	 * Returns true if schema updates need to be bypassed when an update is
	 * installed.
	 * 
	 * @return true if schema updates need to bypassed.
	 */
	public boolean isByPassSchema()
	{
		return byPassSchema;
	}

	/**
	 * Sets whether schema updates are bypassed when a hot fix is applied.
	 * 
	 * @param byPassSchema
	 *            - If set to true bypass schema is true.
	 */
	public void setByPassSchema(final boolean byPassSchema)
	{
		this.byPassSchema = byPassSchema;
	}

	public void setAutocommit(final boolean autocommit)
	{
		this.autocommit = autocommit;
	}

	public boolean isAutocommit()
	{
		return autocommit;
	}

	
	public void setHotFixInstallMode(InstallerAPI.InstallMode mode)
	{
		this.mode = mode;
	}
	
	public InstallerAPI.InstallMode getHotFixInstallMode()
	{
		return this.mode;
	}


	/**
	 * Performs generic argument validation.
	 */
	@Override
	public void validate()
	{
		// Order matters: validateType rejects null types before the switches below would use them.
		validateType();
		validateInput();
		validateOutput();
		validateInvalidInput();
	}

	private void validateInvalidInput()
	{
		// Example: a COMMIT with only caller and request type set passes, but the same COMMIT with
		// byPassSchema true is rejected; SCAN, GENERATEDDL and the remaining types add no rule
		// here.
		switch (this.getRequestType())
		{
		case SCAN:
			break;
		case COMMIT:
		case ROLLBACK:
			// Passes only when output directory and input file are empty, no PRFile is set and
			// both flags are false.
			if (!(EmptyUtils.isNullOrEmpty(getOutputDirectory()) && EmptyUtils.isNullOrEmpty(getInputFile()) && EmptyUtils.isNull(getInputPRFile()) && !isByPassSchema() && !this.isInstallFNIBUM()))
			{
				throw new IllegalArgumentException("Only 'Request Type' is valid.All other parameters should not be set.");
			}
			break;
		case INSTALL:
			// An install takes its input only, so any output directory is refused.
			if (!EmptyUtils.isNullOrEmpty(getOutputDirectory()))
			{
				throw new IllegalArgumentException("<Install>:OutputFileName/OutputDirectory is invalid and should not be set.");
			}
			break;
		case GENERATEDDL:
			break;
		default:
			break;

		}
	}

	private void validateType()
	{
		// The messages list the accepted command-line mode flags for CLI callers and the request
		// type names for other callers.
		if (EmptyUtils.isNull(getCallerType()))
		{
			throw new IllegalArgumentException("CallerType must be specififed (CLI, SERVICE).");
		}
		if (EmptyUtils.isNull(getRequestType()))
		{
			if (getCallerType() == CallerType.CLI)
			{
				throw new IllegalArgumentException("One of the utility mode arguments -I, -D, -S, -C or -R must be specified.");
			} else
			{
				throw new IllegalArgumentException("One of the request type Install/Scan/GenerateDDL/Commit/Rollback must be specified.");
			}
		}
	}

	private void validateOutput()
	{
		// UI and AGENT callers fall to the default branch and are refused.
		switch (getCallerType())
		{
		case CLI:
		{
			switch (getRequestType())
			{
			// CLI DDL generation needs an output directory, which is created here if needed.
			case GENERATEDDL:
				if (EmptyUtils.isNullOrEmpty(getOutputDirectory()))
				{
					throw new IllegalArgumentException("<GenerateDDL>:-t argument must be set for utility mode -D.");
				}
				createDir();
				break;
			case SCAN:
				if (EmptyUtils.isNullOrEmpty(getOutputDirectory()))
				{
					throw new IllegalArgumentException("<Scan>:-t argument must be set for utility mode -S.");
				} else if (getRequestType() == RequestType.SCAN)
				{

					createDir();
				}

				break;
			default:
				// no action
				break;
			}
			break;
		}
		case SERVICE:
		{
			switch (getRequestType())
			{
			// A SERVICE caller must not name an output directory for DDL generation or scan; the
			// messages point it to an output file name instead.
			case GENERATEDDL:
				if (!EmptyUtils.isNullOrEmpty(getOutputDirectory()))
				{
					throw new IllegalArgumentException("<GenerateDDL>:OutputDirectory is invalid for SERVICE Caller.OutputFileName must be specified.");
				}
				break;
			case SCAN:
				if (!EmptyUtils.isNullOrEmpty(getOutputDirectory()))
				{
					throw new IllegalArgumentException("<Scan>:OutputDirectory is invalid for SERVICE Caller.OutputFileName must be specified.");
				}
				break;
			default:
				// no action
				break;
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid Caller Type.");

		}
	}

	/**
	 * CLI install and DDL generation accept either a PRFile or a path to an existing file; a
	 * SERVICE caller must supply a PRFile; other request types need no input here.
	 */
	private void validateInput()
	{
		switch (getCallerType())
		{
		case CLI:
		{
			switch (getRequestType())
			{
			case INSTALL:
				// For CLI the hotfix is given either as a PRFile or as an
				// input file path that must exist.
				if (EmptyUtils.isNull(getInputPRFile()))
				{
					if (EmptyUtils.isNullOrEmpty(getInputFile()))
					{
						throw new IllegalArgumentException("<Install>:-a argument must be set for utility mode -I.");
					} else
					{
						File f = new File(getInputFile());
						// Only existence is tested, so an existing directory path also passes.
						if (!f.exists())
						{
							throw new IllegalArgumentException("<Install>:-a  must specify a valid file for utility mode -I.");
						}
					}
				}

				break;
			case GENERATEDDL:
				if (EmptyUtils.isNull(getInputPRFile()))
				{
					if (EmptyUtils.isNullOrEmpty(getInputFile()))
					{
						throw new IllegalArgumentException("<GenerateDDL>:-a argument must be set for utility mode -D.");
					} else
					{
						File f = new File(getInputFile());
						if (!f.exists())
						{
							throw new IllegalArgumentException("<GenerateDDL>:-a argument  must specify a valid file for utility mode -D.");
						}
					}
				}
				break;
			default:
				// no action
				break;
			}
			break;
		}
		case SERVICE:
		{
			switch (getRequestType())
			{
			case INSTALL:
				if (EmptyUtils.isNull(getInputPRFile()))
				{
					throw new IllegalArgumentException("<Install>:PRFile must be specified.");
				}
				break;
			case GENERATEDDL:
				if (EmptyUtils.isNull(getInputPRFile()))
				{
					throw new IllegalArgumentException("<GenerateDDL>:PRFile must be specified.");
				}
				break;
			default:
				// no action
				break;
			}
			break;
		}
		// Because validateInput runs before validateOutput, this is where a UI or AGENT caller is
		// first rejected.
		default:
			throw new IllegalArgumentException("Invalid Caller Type.");
		}

	}

	/**
	 * Makes the output path a usable directory: an existing directory is reused, an existing
	 * non-directory is deleted and replaced by a directory, a missing path is created with its
	 * parents, and any failure throws IllegalStateException.
	 */
	private void createDir()
	{
		// if the path to the output directory does not exist attempt to create
		// it
        outputFileDirectory = new File(getOutputDirectory());
		boolean succeeded = false;

		if (outputFileDirectory.exists())
		{
			if (!outputFileDirectory.isDirectory())
			{
				// overwrite file with directory
				outputFileDirectory.delete();
				succeeded = outputFileDirectory.mkdirs();
			} else
			{
				succeeded = true;
			}
		} else
		{
			succeeded = outputFileDirectory.mkdirs();
		}

		// Set to true only when the directory already existed or mkdirs reported success.
		if (!succeeded)
		{
			throw new IllegalStateException("Failed to create output directory " + getOutputDirectory());
		}

	}

	@Override
	public String toString()
	{
		ToStringBuilder info = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		// Null checks let toString describe a request whose fields are still unset.
		info.append("CallerType", (EmptyUtils.isNull(this.getCallerType()) ? BLANK : this.getCallerType().getName()));
		info.append("OperationType", (EmptyUtils.isNull(this.getRequestType()) ? BLANK : this.getRequestType().getName()));
		info.append("InstallFNIBUM", this.isInstallFNIBUM());
		info.append("ByPassSchema", this.isByPassSchema());
		info.append("InputFileName", (EmptyUtils.isNull(this.getInputFile()) ? BLANK : this.getInputFile()));
		info.append("OutputDirectory", (EmptyUtils.isNull(this.getOutputDirectory()) ? BLANK : this.getOutputDirectory()));
		// The PRFile appears by its absolute path rather than by its object text.
		info.append("InputPRFileName", (EmptyUtils.isNull(this.getInputPRFile()) ? BLANK : this.getInputPRFile().getAbsolutePath()));
		return info.toString();
	}

}

/*
 * Runs a loader process described by a SQLLoaderCommandBuilder and turns its exit status into an
 * ExitCode or an exception. The process's standard output and error are appended to files in the
 * builder's log file directory, and the call blocks until the process ends. When debug logging is
 * on, the loader's own log file is then copied into the application log.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.IOException;

public class CommandExecutor {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());
	private FileUtil fileUtil;

	public CommandExecutor(FileUtil fileUtil) {
		this.fileUtil = fileUtil;
	}

	public ExitCode execute(SQLLoaderCommandBuilder builder) throws CommandExecutionException{
		Process process = null;
		try {
			ProcessBuilder pb = builder.build();
			// appendTo keeps output from earlier runs in the same files instead of overwriting it.
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File (builder.getLogFile().getParentFile(), builder.getOutPutFileName())));
			pb.redirectError(ProcessBuilder.Redirect.appendTo(new File (builder.getLogFile().getParentFile(),builder.getErrorLogFileName())));
			process = pb.start();
			process.waitFor();
		}catch (InterruptedException ex) {
			oLog.error("InterruptedException occured while waiting for load process " + ex);
			// The interrupt flag is restored before throwing, so callers can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new CommandExecutionException("Interrupted while waiting for load process");
		}catch (IOException e) {
			oLog.error("Exception occured while waiting for load process " + e);
			throw new CommandExecutionException(e);
		}
		 // Reached only after the process has finished, so the log file is complete and exitValue
		 // will not throw.
		 log(builder);
		 return processResult(process);
	}

	private void log(SQLLoaderCommandBuilder builder) {
		if (oLog.isDebugEnabled()) {
			fileUtil.writeProcessLogToApplicationLog(builder.getLogFile(), oLog);
		}
	}

	private ExitCode processResult(Process process) throws CommandExecutionException {
		// Mapping: 0 returns SUCCESS, 1, 2 and 3 throw, and any other value, including negatives,
		// returns UNKNOWN.
		int exitCode = process.exitValue();
		// exit codes 1 to 3 are treated as a failed load
		switch(exitCode) {
		case 0: return ExitCode.SUCCESS;
		case 1:
		case 2:
		case 3: throw new CommandExecutionException("Unable to execute command");
		default: return ExitCode.UNKNOWN;
		}
	}

	public enum ExitCode {
		SUCCESS,FAIL,UNKNOWN
	}

}

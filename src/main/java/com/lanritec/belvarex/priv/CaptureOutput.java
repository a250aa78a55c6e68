package com.lanritec.belvarex.priv;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Tee stream: every byte written goes to the shared logfile, if one is open, and then to the
 * wrapped stream.
 */
public class CaptureOutput extends PrintStream {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: CaptureOutput.java 0 2019-10-10 14:59:40Z - $");
	static OutputStream logfile = null; // file to write to
	static PrintStream oldStdout = null; // previous System.out
	static PrintStream oldStderr = null; // previous System.err

	// Construct capture stream
	CaptureOutput(PrintStream ps) {
		super(ps);
	}

	public static void start(String f) throws IOException {
		synchronized (CaptureOutput.class) {
			// Save the old streams so that stop() can restore them
			oldStdout = System.out;
			oldStderr = System.err;
			// Open the logfile for output
			logfile = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
		}
		// These run outside the lock, so each wrapper wraps whatever System.out and System.err
		// hold at this moment.
		System.setOut(new CaptureOutput(System.out));
		System.setErr(new CaptureOutput(System.err));
	}

	public static void stop() {
		synchronized (CaptureOutput.class) {
			// Does nothing unless start completed; the fields are cleared only after close
			// succeeds, so a failed close leaves capture state set.
			if (oldStdout != null && oldStderr != null && logfile != null) {
				System.setOut(oldStdout);
				System.setErr(oldStderr);
				// no longer capturing, now close logfile
				try {
					logfile.close();
					logfile = null;
					oldStdout = null;
					oldStderr = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Wrap the write functions to copy the output to the logfile
	@Override
	public void write(int b) {
		// Shares the class lock with start and stop so logfile cannot be closed or swapped during
		// a write.
		synchronized (CaptureOutput.class) {
			try {
				if (logfile != null)
					logfile.write(b);
			} catch (Exception e) {
				e.printStackTrace();
				// A logfile failure marks this stream in error but the byte still reaches the
				// wrapped stream.
				setError();
			}
		}
		super.write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		synchronized (CaptureOutput.class) {
			try {
				if (logfile != null)
					logfile.write(buf, off, len);
			} catch (Exception e) {
				e.printStackTrace();
				setError();
			}
		}
		super.write(buf, off, len);
	}
}

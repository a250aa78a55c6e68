/*
 * Formats each log record as its raw message plus a newline, without level, time, logger name or
 * parameter substitution.
 */
package com.lanritec.belvarex.install;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter used while testing
 * 
 */
public class TestFormatter extends Formatter {
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: TestFormatter.java 178204 2016-02-25 07:19:13Z jdoe $";

	@Override
	public String format(LogRecord record) {
		return record.getMessage() + "\n";
	}

}

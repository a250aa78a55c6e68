package com.lanritec.belvarex.serviceclient;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging for the service client: one logger per class, messages with "{}" placeholders that
 * are filled with the arguments in order; a Throwable given as the last argument and not used by
 * a placeholder is logged as the cause.
 */
public class LogHelper {

	private static final String PLACEHOLDER = "{}";

	private final Logger logger;

	public LogHelper(Class<?> owner) {
		this.logger = Logger.getLogger(owner.getName());
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message, Object... args) {
		log(Level.FINE, message, args);
	}

	public void info(String message, Object... args) {
		log(Level.INFO, message, args);
	}

	public void warn(String message, Object... args) {
		log(Level.WARNING, message, args);
	}

	public void error(String message, Object... args) {
		log(Level.SEVERE, message, args);
	}

	/**
	 * Logs at INFO even when the logger's level would drop INFO messages.
	 */
	public void infoForced(String message, Object... args) {
		if (logger.isLoggable(Level.INFO)) {
			log(Level.INFO, message, args);
			return;
		}
		LogRecord record = createRecord(Level.INFO, message, args);
		for (Logger l = logger; l != null; l = l.getParent()) {
			for (Handler handler : l.getHandlers()) {
				handler.publish(record);
			}
			if (!l.getUseParentHandlers()) {
				break;
			}
		}
	}

	private void log(Level level, String message, Object... args) {
		if (logger.isLoggable(level)) {
			logger.log(createRecord(level, message, args));
		}
	}

	private LogRecord createRecord(Level level, String message, Object[] args) {
		StringBuilder text = new StringBuilder();
		int used = 0;
		int from = 0;
		String msg = String.valueOf(message);
		int at;
		while (args != null && used < args.length && (at = msg.indexOf(PLACEHOLDER, from)) >= 0) {
			text.append(msg, from, at).append(args[used++]);
			from = at + PLACEHOLDER.length();
		}
		text.append(msg.substring(from));
		LogRecord record = new LogRecord(level, text.toString());
		record.setLoggerName(logger.getName());
		if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
			record.setThrown((Throwable) args[args.length - 1]);
		}
		return record;
	}
}

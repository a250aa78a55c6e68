package com.lanritec.belvarex.install;

import java.io.IOException;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Main class responsible for setting up the environment for SQL query loads and
 * for the tracking of database commits.
 */
public class SQLLoader {
	private static final String VERSION = "$Id: SQLLoader.java 183780 2016-03-25 16:43:20Z ChrisTaylor $";

	private static final String CONFIG_PREFIX = "--config=";
	private static final String PROFILE_PREFIX = "--profile=";
	private static final String ENCODING_PREFIX = "--file-encoding=";
	private static final String TRANSACTION_PREFIX = "--run-in-transaction=";

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(SQLLoader.class
			.getSimpleName());

	/**
	 * Log output class
	 */
	private Loggable oLog = new Loggable(logger);

	/**
	 * logging handler
	 */
	private static Handler handler;

	/**
	 * The location of the database configuration file.
	 */
	private String configFileLocation;

	/**
	 * The database profile to load.
	 */
	private String profileName;

	/**
	 * Statements auto-commit unless "--run-in-transaction=true" is passed.
	 */
	private boolean autoCommit = true;

	/**
	 * The encoding of the file being read.
	 */
	private String encoding;

	private final List<String> fileDirectories = new ArrayList<String>();

	public static void main(String[] arguments) throws SQLException {

		// Initialize logging
		initializeLogger();
		// Start up the Loader
		final SQLLoader loader = new SQLLoader(arguments);
		loader.load();
	}

	/**
	 * Iterates each directory and executes the contained schema files.
	 *
	 * @throws SQLException
	 *             If an error occurs while committing, rolling back or
	 *             closing the connection.
	 */
	public final void load() throws SQLException {
		boolean success = false;
		// set up wrapper Connection for the given profile
		final ConnectionWrapper wrapperConnection = new ConnectionWrapper(
				configFileLocation, profileName, handler, autoCommit);

		// get SQLLoaderInternal to do the work
		final SQLLoaderBuilder builder = new SQLLoaderBuilder();
		builder.encoding(encoding)
				.fileDirectory(Collections.unmodifiableList(fileDirectories))
				.connection(wrapperConnection).logHandler(handler);
		SQLLoaderInternal sqlLoader = builder.build();

		// Any SQL or IO failure is wrapped unchecked, so only commit, rollback or close can throw
		// SQLException out of load().
		try {
			// Load schemas
			loadInner(sqlLoader);

			// Declare we have succeeded.
			success = true;
		} catch (SQLException e) {
			throw new SQLLoaderException("Error executing SQL statements", e);
		} catch (IOException e) {
			throw new SQLLoaderException("Error executing SQL statements", e);
		} finally {
			// Make sure transaction is completed.
			if (success) {
				if (!autoCommit) {
					wrapperConnection.commit();
				}
			} else {
				if (!autoCommit) {
					wrapperConnection.rollback();
				}
			}

			// Close the connection.
			wrapperConnection.close();
		}
	}

	/**
	 * This is a protected hook so subclasses can replace the actual loading step.
	 */
	protected void loadInner(SQLLoaderInternal internalLoader)
			throws SQLException, IOException {
		internalLoader.load();
	}

	/**
	 * Main receiver constructor. Called when a SQLLoader is created using
	 * commandlets.
	 *
	 * @param arguments
	 *            String[] of commandline arguments, presumable user specified.
	 */
	public SQLLoader(String[] arguments) {

		oLog.writeMessage("Starting logging to : 'logs/SQLinstaller.log'");
		oLog.writeMessage(getArgumentsAsString(arguments));
		// A help flag returns straight away, so any later arguments are ignored and load() would
		// then fail on the missing config.
		for (int i = 0; i < arguments.length; i++) {
			final String sValue = arguments[i];

			if (sValue.equals("--help") || sValue.equals("-h")
					|| sValue.equals("-help") || sValue.equals("/?")) {
				printHelp();
				return;
			} else if (sValue.startsWith(CONFIG_PREFIX)) {
				// Only the config option rejects repeats. A later profile, encoding or transaction
				// option silently replaces an earlier one.
				if (configFileLocation != null) {
					throw new SQLLoaderException(
							"Multiple config files specified - previous: "
									+ configFileLocation + ". current: "
									+ sValue);
				} else {
					this.configFileLocation = sValue
							.substring(CONFIG_PREFIX.length());
				}
			} else if (sValue.startsWith(PROFILE_PREFIX)) {
				profileName = sValue.substring(PROFILE_PREFIX.length());
			} else if (sValue.startsWith(ENCODING_PREFIX)) {
				encoding = sValue.substring(ENCODING_PREFIX.length());
			}
			else if (sValue.startsWith(TRANSACTION_PREFIX)) {
				final String runInTransaction = sValue.substring(TRANSACTION_PREFIX.length());
				// Boolean.valueOf is true only for "true", ignoring case, so any other value keeps
				// auto-commit on.
				autoCommit = !Boolean.valueOf(runInTransaction);
			} 
			else {
				// Any argument that does not match an option is taken as a directory, including
				// misspelled options.
				fileDirectories.add(sValue);
			}
		}

	}

	private String getArgumentsAsString(String[] arguments) {
		StringBuilder sb = new StringBuilder();
		for (String arg : arguments) {
			sb.append(arg);
			sb.append("||");
		}
		return sb.toString();
	}

	/**
	 * Initialize the logger and its handler.
	 *
	 */
	private static void initializeLogger() {
		String dateFormated = getFormattedDate();
		SimpleFormatter logFormatter = new SimpleFormatter();
		try {
			// The log goes to a relative "logs" directory. If the file cannot be opened, output
			// falls back to stdout and parent handlers are switched off so lines are not printed
			// twice.
			handler = new FileHandler("logs/PRPC_SQLinstaller-" + dateFormated
					+ ".log");
			handler.setFormatter(logFormatter);
		} catch (IOException e) {
			System.err.println("Warning : File logging failed to initialze "
					+ e.getMessage());
			logger.setUseParentHandlers(false);
			handler = new StreamHandler(System.out, logFormatter);
		}
		handler.setLevel(Level.INFO);
		logger.addHandler(handler);
	}

	/**
	 * generate date in format yyyy-MMM-dd-HH-mm-ss
	 *
	 * @return String date in the specified format
	 */
	private static String getFormattedDate() {
		Date date = new Date();
		// For example, "2016-Mar-25-16-43-20". The month name depends on the default locale.
		Format formatter = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss");
		String dateFormated = formatter.format(date);
		return dateFormated;
	}

	/**
	 * Information on how to use the program if the user requested it or used
	 * command line incorrectly
	 */
	private void printHelp() {
		oLog.writeMessage("Pegasystems SQLLoader");
		oLog.writeMessage("Loads all SQL Statements stored as files in a list of directories");
		oLog.writeMessage("SQLLoader [--help] --config=< file> --profile=<name> --file-encoding=<enc> dir1 dir2 ... dirN");
		oLog.writeMessage("\t                --help: Print this message, and exit");
		oLog.writeMessage("\t       --config=< file>: Specifies the bootstrap config file used to connect to");
		oLog.writeMessage("\t      --profile=<name>: Specifies the name of the datasource profile in the boostrap config to use.");
		oLog.writeMessage("\t --file-encoding=<enc>: The encoding of the files being read (default: UTF-8)");
		oLog.writeMessage("\t    dir1 dir2 ... dirN: Directories which SQL statements should be read and loaded from.");
		oLog.writeMessage("\t                    At least one must be specified. Only files ending in \".sql\" will be processed.");
	}
}

/*
 * A tracer event queue kept in a file: putEvent appends each event's message framed by START_TEXT
 * and END_TEXT, and getEvent reads it back through a second stream on the same file. getEvent uses
 * a character state machine whose state (readerState, readerIndex, buffer) persists between calls,
 * so a partly read event resumes on the next call. depth counts events written minus events
 * returned. After a failure or once the event limit is reached, the writer is dropped and one
 * error event is held in errorMsg, which getEvent hands out once. Every public method that touches
 * shared state is synchronized.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.engine.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PRWriter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class FileBasedEventQueue implements TracerEventQueue
{
	/**
	 * Each source gets its own directory under this root, and the queue manager deletes those
	 * directories.
	 */
	public static final String TRACER_PATH = "file://diagnostic:/Tracer/";
	public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FileBasedEventQueue.java,v 1.4 2007/02/13 19:36:17 rroe Exp $");

	// cached class reference used to create the logger
	static Class fileBasedEventQueueClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(fileBasedEventQueueClass == null ? fileBasedEventQueueClass = loadClass("com.lanritec.belvarex.engine.tracer.FileBasedEventQueue") : fileBasedEventQueueClass);
	/**
	 * Markers written around each event; getEvent finds them to split the file back into events.
	 */
	private static final char[] END_TEXT =
	{ '<', '!', '-', '-', '/', 'd', 'a', 't', 'a', '-', '-', '>' };
	private static final char[] START_TEXT =
	{ '<', '!', '-', '-', 'd', 'a', 't', 'a', '-', '-', '>' };
	/**
	 * Read from the setting tracer/queue/file/limit; putEvent treats 0 as no limit.
	 */
	private static final long EVENT_COUNT_LIMIT = com.lanritec.belvarex.config.Settings.getAsInt(
			"tracer/queue/file/limit", 50000, "tracer/queue/file/limit", 0, Integer.MAX_VALUE);
	/**
	 * Holds the text of the event currently being read, kept across getEvent calls until its end
	 * marker arrives.
	 */
	private StringBuffer buffer = null;
	/**
	 * readerState is 0 while seeking a start marker and 1 while collecting message text;
	 * readerIndex is how many marker characters have matched so far.
	 */
	private int readerState = 0;
	private int readerIndex = 0;
	private InputStream reader;
	private final PRFile file;
	private boolean enabled;
	/**
	 * A single pending error event, delivered by getEvent once writing has stopped.
	 */
	private String errorMsg;
	private String sourceId;
	private Writer writer;
	/**
	 * Next sequence number, used by both written and error events; putEvent also compares it
	 * against the event limit.
	 */
	private int sequence;
	private int depth;
	private long lastRead;

	public FileBasedEventQueue(String sourceId) throws Exception
	{
		this.file = new PRFile(TRACER_PATH + sourceId + "/"
				+ new java.util.Date().getTime() + ".xml");
		this.sourceId = sourceId;
		try
		{
			this.writer = new BufferedWriter(new PRWriter(file, "<ISO>"));
			// Both streams are opened on the same file, so the queue reads back what it has
			// written and flushed.
			this.reader = new BufferedInputStream(new PRInputStream(file), 1024);
		}
		catch (Exception e)
		{
			throw new Exception("Problem establishing reader/writer for tracer file queue "
					+ file.getAbsolutePath(), e);
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug("QUEUECREATED for " + sourceId);
		}

		this.lastRead = new java.util.Date().getTime();
		this.enabled = true;
		this.sequence = 0;
		this.depth = 0;
	}

	/**
	 * After this reader and writer are null, so putEvent does nothing and getEvent can only return
	 * a pending errorMsg; the sequence count is logged.
	 */
	public synchronized void close()
	{
		try
		{
			reader.close();
			if (writer != null)
			{
				writer.close();
			}
			if (buffer != null)
			{
				StringBufferFactory.release(buffer);
				buffer = null;
			}

			reader = null;
			writer = null;
			if (oLog.isDebugEnabled())
			{
				oLog.debug("QUEUECOUNT for " + sourceId + "/" + file.getName() + " is " + sequence);
			}
		}
		catch (IOException e)
		{
			oLog.error("Could not close tracer file queue " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Error events also take a sequence number, which keeps them in order with ordinary events.
	 */
	private String createErrorEvent(String type, String status, String shortMessage,
			String fullMessage, Throwable t)
	{
		TraceEvent event = new TraceEvent();
		event.setStepMethod(shortMessage);
		event.setStepStatusTextInfo(status, fullMessage);
		event.setEventType(type);
		if (t != null)
		{
			event.setStackTrace(com.lanritec.belvarex.priv.util.StackTrace.getStackTrace(t));
		}
		event.setSequence(sequence++);
		return event.getTraceMessage();
	}

	public synchronized void disable()
	{
		enabled = false;
	}

	public long getApproximateSize()
	{
		return file.length();
	}

	public synchronized int getDepth()
	{
		return depth;
	}

	/**
	 * Returns the next complete event without its markers, or null when no complete event has been
	 * written yet; a partly read event stays in buffer and the state fields for the next call.
	 */
	public synchronized String getEvent()
	{
		String result = null;
		if (buffer == null)
		{
			buffer = StringBufferFactory.acquire(1024);
		}

		try
		{
			if (reader != null)
			{
				char me;
				lastRead = new java.util.Date().getTime();
				for (int val = 0; (val = reader.read()) != -1;)
				{
					me = (char) val;
					switch (readerState)
					{
					case 0: // looking for start text
						// Text before a complete start marker is dropped; after the last marker
						// character, readerIndex equals the marker length until the next character
						// arrives.
						if (readerIndex < START_TEXT.length)
						{
							if (me == START_TEXT[readerIndex])
							{
								readerIndex++;
							}
							else
							{
								readerIndex = 0;
							}
							break;
						}
						else // found start text, shift to message gathering
						{
							readerIndex = 0;
							readerState = 1;
						}
						// the current character already belongs to the message
					case 1: // looking for end text
						if (me == END_TEXT[readerIndex])
						{
							readerIndex++;
						}
						else
						{
							// On a broken end-marker match the characters matched so far are put
							// back as message text, e.g. "<!-x" appends "<!-" then 'x'.
							for (int i = 0; i < readerIndex; i++)
							{
								buffer.append(END_TEXT[i]);
							}
							buffer.append(me);
							readerIndex = 0;
						}
						// A complete end marker ends the event: the buffer becomes the result, a
						// new buffer is acquired on the next call, and depth drops by one.
						if (readerIndex >= END_TEXT.length)
						{
							readerIndex = 0;
							readerState = 0;
							result = StringBufferFactory.exchangeForString(buffer);
							buffer = null;
							depth--;
							return result;
						}
						break;
					}
				}
				// At the end of the available data, a pending error is returned only once the
				// writer has been closed; otherwise result is still null.
				if (writer == null && errorMsg != null)
				{
					String tmp = errorMsg;
					errorMsg = null;
					return tmp;
				}
			}
			else
			{
				// With the reader closed, the pending error is returned once and every later call
				// returns null.
				if (errorMsg == null)
				{
					return null;
				}
				String tmp = errorMsg;
				errorMsg = null;
				return tmp;
			}
		}
		catch (IOException e)
		{
			// A read failure closes the queue and returns an error event in place of an ordinary
			// one.
			oLog.error("Could not read from tracer file queue " + file.getAbsolutePath(), e);
			close();
			return createErrorEvent(
					"Disk Read",
					"FAIL",
					"Tracer disabled. Please Restart.",
					"Could not read from event queue file: " + e.getMessage(),
					e);
		}
		return result;
	}

	public String getType()
	{
		return "file";
	}

	public synchronized boolean isDisabled()
	{
		return !enabled;
	}

	public synchronized boolean isEmpty()
	{
		return depth == 0;
	}

	public synchronized void putEvent(TraceEventBase event)
	{
		if (enabled && writer != null)
		{
			// With a limit of 50000, the call that finds sequence at 50000 closes the writer and
			// stores the error event; later calls do nothing because writer is null.
			if (EVENT_COUNT_LIMIT != 0 && sequence >= EVENT_COUNT_LIMIT)
			{
				if (oLog.isWarnEnabled())
				{
					oLog.warn("Tracer file queue " + file.getAbsolutePath()
							+ " has reached the event limit of " + EVENT_COUNT_LIMIT);
				}
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					oLog.error("Could not close tracer file queue " + file.getAbsolutePath(), e);
				}
				writer = null;
				errorMsg = createErrorEvent(
						"Disk Write",
						"FAIL",
						"Tracer disabled. Please Restart.",
						"Event file has reached the limit of " + EVENT_COUNT_LIMIT + " events.",
						null);
				return;
			}
			try
			{
				// The event is flushed whole after its end marker so the reader sees it complete,
				// and depth is counted only after a successful write.
				writer.write(START_TEXT);
				event.setSequence(sequence++);
				writer.write(event.getTraceMessage());
				writer.write(END_TEXT);
				writer.flush();
				depth++;
			}
			catch (IOException e)
			{
				oLog.error("Could not write to tracer file queue " + file.getAbsolutePath());
				// close() nulls the reader, so getEvent returns this error through its
				// closed-reader branch.
				close();
				errorMsg = createErrorEvent("Disk Write", "FAIL",
						"Tracer disabled. Please Restart.",
						"Could not write to event queue: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Discards the bytes the stream reports as available, any partly read event and the depth
	 * count; it does nothing once the reader is closed, and a failure is only logged.
	 */
	public synchronized void resetQueue()
	{
		try
		{
			if (reader != null)
			{
				reader.skip(reader.available());
				if (buffer != null)
				{
					buffer.setLength(0);
				}
				readerState = 0;
				readerIndex = 0;
				depth = 0;
			}
		}
		catch (IOException e)
		{
			oLog.debug("Could not clear tracer file event queue " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Time in milliseconds of the last getEvent call made while the reader was open.
	 */
	public long getLastRead()
	{
		return lastRead;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

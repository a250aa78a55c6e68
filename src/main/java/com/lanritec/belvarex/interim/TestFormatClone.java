/*
 * Runs two endless threads against two separate date-instance DateFormat objects: one formats a
 * fixed instant and compares the text to "Jan 17, 2007", the other parses that text and compares
 * the resulting milliseconds to a fixed constant. Mismatches and exceptions are printed, and each
 * thread reports progress every 501 iterations.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.ibm.icu.text.DateFormat;

import java.text.ParseException;
import java.util.Date;

public class TestFormatClone {

	public static void main(String[] args) {
		DateFormat nf = DateFormat.getDateInstance();
		DateFormat nfc = DateFormat.getDateInstance();
		Runnable doFormat = new DateFormatThread(nf);
		Runnable doParse = new DateParseThread(nfc);
		Thread threadFormat = new Thread(doFormat);
		Thread threadParse = new Thread(doParse);
		threadParse.start();
		threadFormat.start();
	}

	public static class DateFormatThread implements Runnable {
		DateFormat nf = null;
		long time = 1169039483642L;
		Date valueToFormat = new Date(time);
		String valueToTest = "Jan 17, 2007";
		int counter = 0;

		DateFormatThread(DateFormat aNF) {
			nf = aNF;
		}

		public void run() {
			for (;;) {
				String test = "";

				try {
					// The comparison below passes only when the default date formatting of this
					// instant produces exactly valueToTest.
					test = nf.format(valueToFormat);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (!test.equals(valueToTest)) {
					System.out.println("format got: " + test + " (expected: " + valueToTest + ")");
				}
				if (++counter > 500) {
					System.out.println("format...");
					counter = 0;
				}
			}
		}
	}

	public static class DateParseThread implements Runnable {
		DateFormat nf = null;
		/**
		 * Fallback value so getTime() still works after a failed parse; it then reports 0 as the
		 * result.
		 */
		Date nonNull = new Date(0L);
		long valueToTest = 1169010000000L;
		String valueToParse = "Jan 17, 2007";
		int counter = 0;

		DateParseThread(DateFormat aNF) {
			nf = aNF;
		}

		public void run() {
			for (;;) {
				// Reset every loop so a failed parse reports the fallback instead of the previous
				// iteration's date.
				Date test = nonNull;
				try {
					test = nf.parse(valueToParse);
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
				long testTime = test.getTime();
				if (testTime != valueToTest) {
					System.out.println("parse got: " + testTime + " (expected: " + valueToTest + ")");
				}
				if (++counter > 500) {
					System.out.println("parse...");
					counter = 0;
				}
			}
		}
	}
}

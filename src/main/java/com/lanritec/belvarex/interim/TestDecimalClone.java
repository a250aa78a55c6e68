/*
 * Runs two endless threads against two separate NumberFormat instances: one formats 123456789 and
 * compares the result to "123456789", the other parses "987654321" and compares it to 987654321.
 * Any mismatch or exception is printed, and each thread prints a progress line every 501
 * iterations.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.ibm.icu.text.NumberFormat;

import java.text.ParseException;

public class TestDecimalClone {

	public static void main(String[] args) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Without this the formatted value could contain grouping separators and never equal the
		// plain digit string.
		nf.setGroupingUsed(false); // turn off number grouping
		NumberFormat nfc = NumberFormat.getNumberInstance();

		Runnable doFormat = new DecimalFormatThread(nf);
		Runnable doParse = new DecimalParseThread(nfc);
		Thread threadFormat = new Thread(doFormat);
		Thread threadParse = new Thread(doParse);
		threadParse.start();
		threadFormat.start();
	}

	public static class DecimalFormatThread implements Runnable {
		NumberFormat nf = null;
		int valueToFormat = 123456789;
		String valueToTest = "123456789";
		int counter = 0;

		DecimalFormatThread(NumberFormat aNF) {
			nf = aNF;
		}

		public void run() {
			for (;;) {
				// Starting from "" means a format call that throws is also reported as a mismatch.
				String test = "";

				try {
					test = nf.format(valueToFormat);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (!test.equals(valueToTest)) {
					System.out.println("format got: " + test + "(expected: " + valueToTest + ")");
				}
				// The counter reaches 501 before the check passes, then resets to 0, so progress
				// prints once per 501 loops.
				if (++counter > 500) {
					System.out.println("format...");
					counter = 0;
				}
			}
		}
	}

	public static class DecimalParseThread implements Runnable {
		NumberFormat nf = null;
		int valueToTest = 987654321;
		String valueToParse = "987654321";
		int counter = 0;

		DecimalParseThread(NumberFormat aNF) {
			nf = aNF;
		}

		public void run() {
			for (;;) {
				// A parse that throws leaves 0 here, which is then reported as a mismatch against
				// 987654321.
				int test = 0;
				try {
					test = nf.parse(valueToParse).intValue();
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
				if (test != valueToTest) {
					System.out.println("parse got: " + test + "(expected: " + valueToTest + ")");
				}
				if (++counter > 500) {
					System.out.println("parse...");
					counter = 0;
				}
			}
		}
	}
}

/*
 * Rewrites a text file using key=value pairs from an overrides file. execute needs a fixed order:
 * readOverrides fills the map, and readInput loads the input file into a string. overrideAndOutput
 * then rewrites that string and writes it, after a three-line header, to the output file. It runs
 * as an Ant task or through main with three paths.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This ant task applies case-insensitive key=value overrides from an overrides file to the contents of an input
 * file and writes the result, prefixed with a short header, to an output file.
 * 
 */
public class zOSOverrides extends Task {

	private static final String VERSION = "$Id: zOSOverrides.java 69730 2013-09-24 20:45:58Z AlexPoe $";

	private File input = null;
	/**
	 * This is the default used when no overrides file is set; it resolves against the JVM working
	 * directory.
	 */
	private File overrides = new File(System.getProperty("user.dir") + "/DefaultZOSOverrides.txt");
	private File output = null;
	private Map<String, String> overrideMap = new HashMap<String, String>();

	private String inputFileContents = null;

	public void setInput(File inputProp) {
		this.input = inputProp;
	}

	public void setOverrides(File overridesProp) {
		this.overrides = overridesProp;
	}

	public void setOutput(File outputProp) {
		this.output = outputProp;
	}

	public zOSOverrides() { /* Required for ant task */
	}

	public zOSOverrides(File inputProp, File overridesProp, File outputProp) {
		setInput(inputProp);
		setOverrides(overridesProp);
		setOutput(outputProp);
	}

	private void readOverrides() {
		System.out.println(overrides);
		BufferedReader inputReader = null;
		try {

			String currentLine = null;
			String[] splitLine = null;

			inputReader = new BufferedReader(new FileReader(overrides));

			while((currentLine = inputReader.readLine()) != null) {
				// Lines starting with "##" and empty lines are skipped.
				if(currentLine.startsWith("##") || currentLine.length() < 1) {
					continue;
				}
				splitLine = currentLine.split("=", 2);
				// All text after the first '=' is used as the value; a later
				// duplicate key replaces the earlier one.
				overrideMap.put(splitLine[0].trim(), splitLine[1].trim());
			}

		} catch(FileNotFoundException e) {
			System.err.println("Could not find file: " + overrides);
			// A missing overrides file fails this task.
			throw new BuildException("Could not find file: " + overrides, e);
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(inputReader != null) {
					inputReader.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void readInput() {
		BufferedReader inputReader = null;
		StringBuilder sb = new StringBuilder();
		try {
			String currentLine = null;
			inputReader = new BufferedReader(new FileReader(input));
			while((currentLine = inputReader.readLine()) != null) {
				sb.append(currentLine + "\n");
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so a read that fails partway still leaves the lines read so far.
			// Each line is rejoined with "\n".
			inputFileContents = sb.toString();
			try {
				inputReader.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void overrideAndOutput() {
		for(String key : overrideMap.keySet()) {
			// "(?i)" makes each key match regardless of case, and the key itself is read as a
			// regex. quoteReplacement keeps $ and \ in values literal. For example, key hlq with
			// value PROD replaces both HLQ and Hlq. HashMap gives no fixed key order, so
			// overlapping keys can give different results.
			inputFileContents = inputFileContents.replaceAll("(?i)"+key, Matcher.quoteReplacement(overrideMap.get(key)));
		}
		BufferedWriter bw = null;
		try {
			if(!output.exists()) {
				output.createNewFile();
			}
			// FileWriter truncates an existing output file, so earlier contents are replaced
			// rather than appended to.
			FileWriter fw = new FileWriter(output.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			StringBuilder sb = new StringBuilder();
			sb.append("-- This is used for Pega internal processes only\n");
			sb.append("-- It is intended for the Frameworks team and is not currently part of the main build process\n");
			sb.append("--\n");
			bw.write(sb.toString());
			bw.write(inputFileContents);
		} catch(IOException e) {
			System.err.println(e.getMessage());
		} finally {
			try {
				bw.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void execute() {
		readOverrides();
		readInput();
		overrideAndOutput();
		System.out.println("COMPLETE");
	}

	public static void main(String[] args) {
		// Exactly three paths are required: input, overrides and output, in that order. Any other
		// count prints usage and exits with status 1.
		if(args.length != 3) {
			System.out.println("Usage: zOSOverrides.jar <input_file> <override_file> <output_file>");
			System.exit(1);
		}
		zOSOverrides zor = new zOSOverrides(new File(args[0]), new File(args[1]), new File(args[2]));
		zor.execute();
	}
}

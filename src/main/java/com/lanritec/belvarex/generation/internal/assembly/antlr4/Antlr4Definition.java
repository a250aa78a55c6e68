/*
 * Holds what is needed to run one parser chosen by name: the lexer, parser and visitor
 * constructors and the parse entry method. The two names are fixed when the object is created. The
 * reflective handles start as null and are filled in later through the setters. A Throwable can be
 * stored in their place when lookup fails, and nothing here checks it against the other fields.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Holder for the three constructors used for this
 * parser, and the single entry Method to parse.
 */
public class Antlr4Definition
{
	private static final String VERSION = ModuleVersion.register("$Id: Antlr4Definition.java 161957 2015-11-05 19:02:10Z SamTaylor $");
	private static final LogHelper oLog = new LogHelper(Antlr4Definition.class);

	private final String mParserName;
	private final String mParserEntryName;
	/**
	 * Raw Constructor types, so whoever calls newInstance must cast the result and supply
	 * arguments matching the real signature.
	 */
	private Constructor mLexer;
	private Constructor mParser;
	private Constructor mVisitor;
	private Method mParserEntry;
	/**
	 * Set by callers to record why the handles could not be resolved; null means no problem has
	 * been recorded.
	 */
	private Throwable mProblem;

	public Antlr4Definition(String aParserName, String aParserEntryName)
	{
		mParserName = aParserName; 
		mParserEntryName = aParserEntryName;
	}
	
	public String getParserName() { return mParserName; }
	public String getParserEntryName() { return mParserEntryName; }
	
	public Constructor getLexer() { return mLexer; }
	public void setLexer(Constructor aLexer) { mLexer = aLexer; }
	
	public Constructor getParser() { return mParser; }
	public void setParser(Constructor aParser) { mParser = aParser; }
	
	public Constructor getVisitor() { return mVisitor; }
	public void setVisitor(Constructor aVisitor) { mVisitor = aVisitor; }
	
	public Method getParserEntry() { return mParserEntry; }
	public void setParserEntry(Method aParserEntry) { mParserEntry = aParserEntry; }
	
	public Throwable getProblemCause() { return mProblem; }
	public void setProblemCause(Throwable aProblem) { mProblem = aProblem; }
	
}

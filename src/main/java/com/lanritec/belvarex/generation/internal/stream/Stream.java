/*
 * Parses template source text into a tree of typed Item nodes, in two phases over one shared item
 * list. Parser scans for the open and close delimiters (by default { and }), turning plain text
 * into Source items and each directive into a node; block directives such as when, with, foreach
 * and assert recurse, so their bodies and clauses become nested lists. When HTML parsing is
 * requested, HTMLParser then walks the Source items for input, select, option, textarea, frame and
 * form tags, splitting Source ranges and inserting HTMLInsert nodes where those tags need runtime
 * work. Items hold character ranges (mPos up to the exclusive mFinish) into the one source string
 * rather than copies of the text. Most problems become Diagnostic entries in a shared list, which
 * the constructor sorts by position; parsing then goes on.
 */
package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Parses stream source into a list of items, optionally parsing HTML tags as well.
 */
public final class Stream {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: Stream.java,v 1.12 2006/04/26 21:10:21 jdoe Exp $");

	// top-level stream node codes (List of Item = mParsed):
	public static final byte TYPE_SOURCE = 0;	            //   string
	public static final byte TYPE_ASSERT = 1;	            //   Assert: List of clauses
	public static final byte TYPE_COMMENT = 2;	            //   Comment: string
	public static final byte TYPE_FOREACH = 3;	            //   ForEach: ValueParm spec, List = body
	public static final byte TYPE_INCLUDE = 4;	            //   Include: stream name, class, qualifier
	public static final byte TYPE_JAVA = 5;	                //   Java: string
	public static final byte TYPE_LITERAL = 6;	            //   Literal: string
	public static final byte TYPE_LOOKUP = 7;	            //   Lookup: List = parms
	public static final byte TYPE_REFERENCE = 8;	        //   Reference: Value, format, stream name
	public static final byte TYPE_SAVE = 9;	                //   Save: name, Item = value
	public static final byte TYPE_URL = 10;	                //   URL: options, action
	public static final byte TYPE_WHEN = 11;	            //   When: List of clauses
	public static final byte TYPE_WITH = 12;	            //   With: ValueParm spec, List = body

	// value node codes (mOption and possible mParam for most):
    public static final byte TYPE_VALUE = 13;	            //   Value
    /**
     * The embedded variants of the Java and Lookup codes: parseDirective and the lookup directive
     * switch an item to them when it is parsed inside a value, and getValue does the same for
     * items inside an HTML attribute value.
     */
    public static final byte TYPE_VALUE_JAVA = 14;	            //   Java embedded in a value
    public static final byte TYPE_VALUE_LOOKUP = 15;	//   Lookup embedded in a value: List = parms
	/**
	 * The TYPE_ codes run from 0 to 16 without gaps and index Item.TYPE_NAMES in the same order,
	 * so a new code needs its name added at the matching position.
	 */
	public static final byte TYPE_HINT = 16;            //   Hint

	// codes for Hint type:
	public static final byte HINT_NONE = 0;				// no hints
	/**
	 * Set by the hint directive when its first word is assert$this.
	 */
	public static final byte HINT_INCLUDED = 1;			// assert$this hint
	
	// item type codes used by HTML parsing:
	public static final byte HTML_ATTRIBUTE = -1;		// HTMLAttribute
	/**
	 * Negative so they can never collide with a TYPE_ code; Item.getType tests for them before it
	 * indexes TYPE_NAMES.
	 */
	public static final byte HTML_INSERT = -2;					// HTMLInsert
		
	// url options:
	public static final byte URL_CONTEXT = 1;
	public static final byte URL_TRANSID = 2;
	public static final byte URL_PRIMARY = 4;
	public static final byte URL_FRAME = 8;
	/**
	 * The URL_ options are bit flags OR-ed into URL.mOptions; URL_LONG sets all four, 1|2|4|8 =
	 * 15.
	 */
	public static final byte URL_LONG = URL_CONTEXT | URL_TRANSID | URL_PRIMARY | URL_FRAME;

	// general option codes:
	public static final byte NO_OPTION = 0;
	/**
	 * Also passed as the aOpt of getParameter, where its value 1 equals PARSE_VALUE, so it makes
	 * the parameter skip an optional leading =; NO_OPTION likewise equals PARSE_NONE.
	 */
	public static final byte CONCATENATE = 1;
	
	// codes for reference option:
	public static final byte REF_DIRECT = -1;
	public static final byte REF_RELATIVE = -2;
	public static final byte REF_CURRENT = -3;				
	public static final byte REF_PARAMETER = -9;

	// codes for symbolic references:
	public static final byte SYM_THIS_NAME = -10;
	public static final byte SYM_THIS_VALUE = -11;
	public static final byte SYM_THIS_MESSAGE = -12;
	public static final byte SYM_THIS_DEFINITION = -13;
	public static final byte SYM_THIS_QUALIFIER = -14;
	public static final byte SYM_PAGE_NAME = -20;
	public static final byte SYM_PAGE_CLASS = -21;
	public static final byte SYM_PAGE_MESSAGE = -22;
	public static final byte SYM_PAGE_ALL_MESSAGES = -23;
	public static final byte SYM_PAGE_DEFINITION = -24;
	public static final byte SYM_STREAM_DEFINITION = -30;
	public static final byte SYM_STREAM_HANDLE = -31;
	/**
	 * The SYM_ codes are the Value.mOption values getSymbolic gives for $ names. Several spellings
	 * share one code: $page-message and $object-message both give SYM_PAGE_MESSAGE.
	 */
	public static final byte SYM_SAVE = -39;

	// expression clause Item operation codes:
	public static final byte ASSERT_CLASS = 11;
	
	/**
	 * Clause operation codes are positive. They share the Value.mOption field with the negative
	 * REF_ and SYM_ codes without overlapping them.
	 */
	public static final byte EACH_REFERENCE = 15;
	public static final byte EACH_PROPERTY = 16;
	public static final byte COND_MODE_DISPLAY = 20;
	public static final byte COND_MODE_INPUT = 21;
	public static final byte COND_INPUT_ENABLED = 22;
	public static final byte COND_THIS = 23;
	public static final byte COND_WHEN = 24;
	public static final byte COND_NOT = 25;
	public static final byte COND_EQUALS = 26;
	public static final byte COND_AND = 27;
	public static final byte COND_OR = 28;
	public static final byte COND_EXCEPTION = 29;

	public static final byte WITH_REFERENCE = 31;
	public static final byte WITH_TARGET = 32;
	public static final byte WITH_PAGE = 33;
	public static final byte WITH_EMBED_PAGE = 34;
	
	/**
	 * Option of the Value built for $none, by the with directive for a target and by addNameInsert
	 * for a name attribute.
	 */
	public static final byte TARGET_NONE = 39;
	
	// format codes for Reference:
	public static final byte FMT_INPUT = -3;
	/**
	 * Stored in Reference.mFormatCode. When a reference sits inside an HTML attribute value,
	 * getValue unwraps the input, display and default formats to their bare Value and reports that
	 * the first two are ignored there.
	 */
	public static final byte FMT_DISPLAY = -2;
	public static final byte FMT_DEFAULT = -1;
	public static final byte FMT_LITERAL = 0;
	public static final byte FMT_NORMAL = 1;
	public static final byte FMT_STREAM = 2;
	public static final byte FMT_BLOCK = 3;
	public static final byte FMT_TEXT = 4;
	
	// HTMLInsert option codes:
	public static final byte HTML_FORM_ACTION = 11;
	public static final byte HTML_FORM_METHOD = 12;
	public static final byte HTML_FORM_TARGET = 13;
	public static final byte HTML_FORM_PARAMS = 14;
	public static final byte HTML_NAME = 15;
	public static final byte HTML_TARGET_SET = 16;
	public static final byte HTML_TARGET_CLEAR = 17;
	public static final byte HTML_SHOWME_OMITS = 18;
	
	// HTMLInsert option codes for checked and selected states:
	public static final byte HTML_CHECKBOX = 1;
	public static final byte HTML_CHECKED = 2;
	public static final byte HTML_SELECTED = 3;
	public static final byte HTML_CHECKBOX_DEFAULT = -1;
	public static final byte HTML_CHECKED_DEFAULT = -2;
	public static final byte HTML_SELECTED_DEFAULT = -3;
	
    /**
     * Shared by every parser; reportError sends each diagnostic here at debug level, and
     * parseDirective logs the exception it catches.
     */
    protected static final LogHelper oLog = new LogHelper(Stream.class);
	
	/**
	 * These codes serve both as the option passed to Directive.parse and as the status that
	 * parseSource and parseDirective return; OPT_FIRST as a return value means parsing goes on at
	 * the same level.
	 */
	private static final byte OPT_EMBED = -1;			// directive parse option: embedded in a value
	private static final byte OPT_FIRST = -2;			// directive parse option: block level; also status to go on
	private static final byte OPT_ELSE = -3;			// parse status: else of the enclosing block found
	private static final byte OPT_END = -4;				// parse status: end of the enclosing block found
	private static final byte OPT_FINAL = -5;			// parse status: end of source reached
	
    // for getParameter() options
	private static final byte PARSE_NONE = 0;
	private static final byte PARSE_VALUE = 1;			// skip an optional leading =
	private static final byte PARSE_IMMEDIATE = 2;		// no leading space or opening quote
	private static final byte PARSE_PARENS = 4;			// terminate at the matching close paren
	private static final byte PARSE_QUOTED_INCL = 8;	// quoted include parameter, terminate at = or .
	private static final byte PARSE_INCLUDE = 16;		// terminate at .
	private static final byte PARSE_URL = 32;			// & and = don't terminate
	private static final byte PARSE_PAGELIST = 64;		// | doesn't terminate

	// Stream source and parsed expression:
	private final String mStream;
	/**
	 * Top-level item list; block items inside it hold their own nested lists, and HTML parsing
	 * edits these lists in place.
	 */
	private final List mParsed;
	// Parsing diagnostics:
	private final Diagnostic[] mDiagnostics;
	
	/**
	 * Parse stream source.
	 *
	 * @param aSource streaming-language source in string form.
	 * @param aHTML whether needing to parse HTML as well.
	 */
	public Stream (String aSource, boolean aHTML) {
		// first phase: parse special-symbol expressions, directives:
		Parser parser = new Parser(aSource);
		
		// second phase (optional): parse HTML commands, parameter merging:
		if (aHTML) {
			// HTMLParser shares the first parser's item and diagnostic lists and does its work in
			// its constructor, so the object itself is not kept.
			new HTMLParser(parser);
		}
		
		// Taken from the parser after both phases, so they include any HTML inserts and any HTML
		// diagnostics.
		mStream = parser.mSource;
		mParsed = parser.mParsing;
		mDiagnostics = getSortedDiagnosticsArray(parser.mDiagList);
	}
	
	/**
	 * Sorts the list in place by source position and copies it into an array; an empty list gives
	 * a zero-length array, never null.
	 */
	Diagnostic[] getSortedDiagnosticsArray(List aDiagList) {
		Diagnostic[] diagArray = new Diagnostic[aDiagList.size()];
		if (diagArray.length > 0) {
			// Collections.sort is stable, so diagnostics at the same position keep the order in
			// which they were reported.
			Collections.sort(aDiagList);
			Iterator iter = aDiagList.iterator();
			for (int idx=0; idx < diagArray.length; idx++) {
				diagArray[idx] = (Diagnostic)iter.next();
			}
		}
		return diagArray;
	}
	
    /**
     * Return the stream source.
     * <p>
     * @return the stream as a string.
     */
	public String getSource () {
		return mStream;
	}
    /**
     * Return the parsed elements list.
     * <p>
     * @return the list of Item parsed elements.
     */
	public List getParsed () {
		// Returns the parser's own list, not a copy, so changes by a caller show in later calls.
		return mParsed;
	}
	
    /**
     * Return the parsing diagnostics.
     * <p>
     * @return the array of Diagnostic's.
     */
	public Diagnostic[] getDiagnostics () {
		return mDiagnostics;
	}
	
    /**
     * Helper class to supply string-handling methods and common support.
	 * <p>
     */
	private static class BasicParser {
	    String mSource;
	    /**
	     * The list that parsed items are added to; HTMLParser points it at each nested body or
	     * clause list in turn while it recurses.
	     */
	    List mParsing;
	    List mDiagList;
	    /**
	     * mThis is the moving scan position; mMark usually marks where the current text run or
	     * directive began and becomes the start of the next item.
	     */
	    Locator mThis;			// this and mark locators
	    Locator mMark;
	
		/**
		 * mBase starts at -1 so that the column mPos - mBase of the first character is 1; newLine
		 * keeps columns 1-based after each line break too.
		 */
		BasicParser (String aSource) {
			mSource = aSource;
			mParsing = new ArrayList();
			mDiagList = new ArrayList();
			mThis = new Locator();
			mMark = new Locator();
			mThis.mPos = 0;
			mThis.mLine = 1;
			mThis.mBase = -1;
			mMark.set(mThis);
		}
		
		/**
		 * Shares the source and both lists with the other parser, so the second phase's items and
		 * diagnostics land in the same lists. The new locators start zeroed and haveNext positions
		 * them from items.
		 */
		BasicParser (BasicParser aOther) {
			mSource = aOther.mSource;
			mParsing = aOther.mParsing;
			mDiagList = aOther.mDiagList;
			mThis = new Locator();
			mMark = new Locator();
		}
		
		/**
		 * Case-insensitive match that also needs a character that is not a letter or digit after
		 * the word. For the text with} the word with matches and the position moves to }; withx
		 * does not match, and neither does a word that ends exactly at the end of the source.
		 */
		boolean matchIdentifier (String aIdent) {
			int next = mThis.mPos + aIdent.length();
			// On failure the position is left unchanged, so callers can try several words in turn
			// at the same spot.
			if (next < mSource.length() && 
						mSource.regionMatches(true, mThis.mPos, aIdent, 0, aIdent.length()) && 
						! Character.isLetterOrDigit(mSource.charAt(next))) {
				mThis.mPos = next;
				return true;
			}
			else {
				return false;
			}
		}
				
		// matches the option or any prefix of it, optionally quoted
		boolean matchOption (String aOption) {
			int pos = mThis.mPos;
			if (pos >= mSource.length()) return false;
			char delim = 0;
			switch (mSource.charAt(pos)) {
				case '\'':
				case '"':
				delim = mSource.charAt(pos);
				if (++pos >= mSource.length()) return false;
				break;
				
				default:
			}
			// Compares a single character at a time, case-insensitively.
			if (! mSource.regionMatches(true, pos, aOption, 0, 1)) return false;
			pos++;
			final int len = aOption.length();
			for (int idx=1; idx < len; idx++) {
				if (! mSource.regionMatches(true, pos, aOption, idx, 1)) break;
				pos++;
			}
			if (pos >= mSource.length()) {
				return false;
			}
			// Unquoted, the option must end at a non-alphanumeric; quoted, it must end at the same
			// quote, and the position is left on that quote.
			if (delim == 0) {
				if (Character.isLetterOrDigit(mSource.charAt(pos))) return false;
			}
			else {
				if (mSource.charAt(pos) != delim) return false;
			}
			mThis.mPos = pos;
			return true;
		}
		
		boolean matchPrefix (String aPrefix) {
			if (! mSource.regionMatches(true, mThis.mPos, aPrefix, 0, aPrefix.length())) return false;
			mThis.mPos += aPrefix.length();
			return true;
		}

		/**
		 * Records a line break but does not move past it; every caller adds one to mPos
		 * afterwards. For CR LF the position is moved onto the LF so that the caller's single step
		 * skips both characters and they count as one line.
		 */
		boolean newLine () {
			if (mThis.mPos >= mSource.length()) return false;
			switch (mSource.charAt(mThis.mPos)) {
				case '\r':
				mThis.mLine++;
				mThis.mBase = mThis.mPos;
				int next = mThis.mPos + 1;
				// mBase is the break character itself, so the next character has column 1.
				if (next < mSource.length() && mSource.charAt(next) == '\n') {
					mThis.mBase = mThis.mPos = next;
				}
				break;
				
				case '\n':
				mThis.mLine++;
				mThis.mBase = mThis.mPos;
				break;
				
				default:
				return false;
			}
			return true;
		}
		
		void reportError (Locator aLoc, String aMsgDescr) {
			// Reporting never stops parsing. Message texts are keys, with any arguments appended
			// after tab characters.
			int col = aLoc.mPos - aLoc.mBase;
			mDiagList.add(new Diagnostic(aLoc.mPos, aLoc.mLine, col, aMsgDescr));
			if (oLog.isDebugEnabled()) {
				StringBuffer msg = new StringBuffer("@");
				msg.append(aLoc.mPos)
						.append(" (")
						.append(aLoc.mLine)
						.append(',')
						.append(col)
						.append("): ")
						.append(aMsgDescr);
				oLog.debug(msg);
			}
		}
	}
	
    /**
     * First-phase parser: splits stream source into Source text and directive 
     * items, collecting diagnostics along the way.
     */
	private static class Parser extends BasicParser {
		/**
		 * Changed mid-parse by the delimiters directive. A null delimiter makes isOpen and isClose
		 * always false, so no further directives are recognized in the rest of the source.
		 */
		protected String mOpen = "{";
		protected String mClose = "}";
		/**
		 * Stays OPT_FIRST until the end of the source is reached or a directive runs past it. Then
		 * it becomes OPT_FINAL, every parseDirective up the call chain returns it, and all open
		 * blocks unwind.
		 */
		private byte mStatus = OPT_FIRST;
	
		/**
		 * Construct a parser on a stream and parse it.
		 *
		 * @param aSource stream source to be parsed.
		 */
		Parser (String aSource) {
			super(aSource);
			parseSource(mParsing, null);
			// If top-level parsing stopped before the end of the source, the remaining text is
			// kept as one more Source item.
			if (mThis.mPos < mSource.length()) {
				mParsing.add(new Source(mThis, mSource.length()));
			}
		}

		/**
		 * Parse source into items until the end of source or an end or else 
		 * of the enclosing block directive.
		 * 
		 * @param aParsed parsing item list to receive the description of what was found.
		 * @param aOuter enclosing block directive, if any.
		 * 
		 * @return OPT_END, OPT_ELSE or OPT_FINAL.
		 */
		byte parseSource (List aParsed, BlockDirective aOuter) {
			// Text between directives is not copied; it builds up as the range from mMark to mThis
			// and is flushed as a Source when a directive starts or the source ends.
			while (mThis.mPos < mSource.length()) {
				if (newLine()) {
					mThis.mPos++;
					continue;
				}
				// Flushes any text pending before the open delimiter, so mMark sits on the
				// delimiter and the directive item's range starts there.
				if (isOpen()) {
					if (mThis.mPos > mMark.mPos) {
						aParsed.add(new Source(mMark, mThis.mPos));
						mMark.set(mThis);
					}
					mThis.mPos += mOpen.length();
					byte opt = parseDirective(aParsed, aOuter, false);
					// OPT_END and OPT_ELSE hand control back to the enclosing block directive;
					// OPT_FINAL unwinds to the top.
					if (opt != OPT_FIRST) return opt;
					mMark.set(mThis);
					continue;
				}
				// A stray close delimiter is reported and skipped; mMark is not moved, so its
				// characters stay inside the surrounding Source text.
				if (isClose()) {
					reportError(mThis, "Stream.Parser-UnmatchedClose");
					mThis.mPos += mClose.length();
					continue;
				}
				mThis.mPos++;
			}
			// Flushes the text after the last directive; an empty tail adds nothing.
			if (mMark.mPos < mSource.length()) {
				aParsed.add(new Source(mMark, mSource.length()));
			}
			// Reaching the end is final even inside a block; the block directive then reports
			// itself as open-ended.
			mStatus = OPT_FINAL;
			return mStatus;
		}
		
		/**
		 * Called with mThis just past the open delimiter and mMark on it. It adds at most one item
		 * to aParsed and returns OPT_END or OPT_ELSE when the enclosing block ends here, otherwise
		 * the current status.
		 */
		byte parseDirective (List aParsed, BlockDirective aOuter, boolean aEmbedded) {
			Item item = null;
			// Any charAt or substring past the end of the source, anywhere in the directive
			// parsing below, lands in the catch, which reports an incomplete source and sets the
			// final status.
			try { // the source may end in mid-directive
				// An empty directive such as {} is reported and skipped without an item.
				if (isClose()) {
					reportError(mMark, "Stream.Parser-ReferenceMissing");
					mThis.mPos += mClose.length();
				}
				else if (isOpen()) {
					item = oReference.parse(this, aEmbedded ? OPT_EMBED : OPT_FIRST);
				}
				else switch (mSource.charAt(mThis.mPos)) {

					case 'E':
					case 'e':
					// end or else of an enclosing block:
					if (aEmbedded) {
						item = oReference.parse(this, OPT_EMBED);
						break;
					}
					// end or else is honoured only inside a block and only when followed by a
					// non-letter or by the block's own name. For a when block, {end}, {endwhen}
					// and {else ...} all qualify, while {ending} does not.
					if (aOuter != null) { // inside a block
						if (matchPrefix("end")) {
							if (mThis.mPos < mSource.length() && ! Character.isLetter(mSource.charAt(mThis.mPos)) || 
										aOuter.match(this)) {
								findCloseOfDirective(false);
								return OPT_END;
							}
							// Not an end after all; the position moves back over end so the word
							// is parsed as an ordinary directive or reference, as for {endDate}.
							mThis.mPos -= 3;
						}
						else if (aOuter.mPermitElse && matchPrefix("else")) {
							// else needs a block whose mPermitElse is set (assert or when). The
							// position is left after else, so the block directive reads the next
							// clause's condition or spec from there.
							if (mThis.mPos < mSource.length() && ! Character.isLetter(mSource.charAt(mThis.mPos)) || 
										aOuter.match(this)) {
								return OPT_ELSE;
							}
							mThis.mPos -= 4;
						}
					}
					item = oReference.parse(this, OPT_FIRST);
					break;

					// {/name} closes the enclosing block only when the name matches it; otherwise
					// the letters found are appended to the message, such as WrongEnd with with
					// and when for {/when} inside a with block, and the directive is skipped.
					case '/':
					mThis.mPos++;
					if (aEmbedded || aOuter == null || ! aOuter.match(this)) {
						// The buffer comes from StringBufferFactory and is handed back with
						// release once the message text has been taken out of it.
						StringBuffer msgDescr = StringBufferFactory.acquire(128);
						if (aEmbedded) {
							msgDescr.append("Stream.Parser-EmbeddedEnd\t");
						}
						else if (aOuter == null) {
							msgDescr.append("Stream.Parser-UnmatchedEnd\t");
						}
						else {
							msgDescr.append("Stream.Parser-WrongEnd\t")
								.append(aOuter.mName)
								.append('\t');
						}
						while (mThis.mPos < mSource.length() && 
									Character.isLetter(mSource.charAt(mThis.mPos))) {
							msgDescr.append(mSource.charAt(mThis.mPos))
									;
							mThis.mPos++;
						}
						reportError(mMark, msgDescr.substring(0, msgDescr.length()));
						StringBufferFactory.release(msgDescr);
						findCloseOfDirective(false);
					}
					else {
						findCloseOfDirective(false);
						return OPT_END;
					}
					break;

					// {% ... %} is short for a Java block. For {%x%} at position 0, mFirst is 2,
					// the closing % is at 3 and becomes mAfter, and mFinish is 5, so the body is
					// the range from mFirst to mAfter, x.
					case '%':
					mThis.mPos++;
					item = new Java(mMark, mThis.mPos);
					if (aEmbedded) {
						item.mType = TYPE_VALUE_JAVA; 
					}
					if (! findCloseOfAbbreviated('%')) {
						reportError(mMark, "Stream.Parser-UnclosedAbbrevJava");
					}
					((Java)item).mAfter = mMark.mPos;
					// mFinish is the position after the close delimiter that follows the marker
					// character.
					item.mFinish = mThis.mPos;
					break;
					
					case '*':
					mThis.mPos++;					
					item = new Comment(mMark, mThis.mPos);
					if (! findCloseOfAbbreviated('*')) {
						reportError(mMark, "Stream.Parser-UnclosedAbbrevComment");
					}
					((Comment)item).mAfter = mMark.mPos;
					item.mFinish = mThis.mPos;
					break;
					
					case '=':
					mThis.mPos++;					
					item = new Literal(mMark, mThis.mPos);
					if (! findCloseOfAbbreviated('=')) {
						reportError(mMark, "Stream.Parser-UnclosedAbbrevLiteral");
					}
					((Literal)item).mAfter = mMark.mPos;
					item.mFinish = mThis.mPos;
					break;

					default:
					// Keyword directives are tried in the order of allDirectives; when none
					// matches, nothing is consumed and the whole text becomes a reference, so
					// {withdrawn} is a reference because with is not followed by a
					// non-alphanumeric.
					Directive use = oReference;
					if (aEmbedded) {
						// Inside a value only the reference and lookup directives can be named.
						for (int idx=0; idx < embedDirectives.length; idx++) {
							if (embedDirectives[idx].match(this)) {
								use = embedDirectives[idx];
								break;
							}
						}
						item = use.parse(this, OPT_EMBED);
					}
					else {
						for (int idx=0; idx < allDirectives.length; idx++) {
							if (allDirectives[idx].match(this)) {
								use = allDirectives[idx];
								break;
							}
						}
						item = use.parse(this, OPT_FIRST);
					}
					break;
				}
			}
			catch (IndexOutOfBoundsException aErr) {
				// The stack trace is logged as well as reported, and parsing stops for the whole
				// source.
				oLog.error(aErr);
				reportError(mMark, "Stream.Parser-IncompleteSource");
				mStatus = OPT_FINAL;
			}
			// Nothing is added when a directive gives no item, as for the delimiters directive or
			// a rejected end.
			if (item != null) {
				aParsed.add(item);
			}
			// Whatever happened, the next text run starts after this directive.
			mMark.set(mThis);
			return mStatus;
		}

		/**
		 * Scan for the given character followed by the close delimiter, which 
		 * ends an abbreviated *, = or % directive. mMark is left at that character 
		 * and the position after the close delimiter.
		 * 
		 * @param aWhich the character preceding the close delimiter.
		 * 
		 * @return whether the close was found before the end of the source.
		 */

		boolean findCloseOfAbbreviated (char aWhich) {
			// Scans for the marker character followed by the close delimiter, counting line breaks
			// on the way. Each marker found moves mMark, so in {%a%b%} the first % after a is
			// passed over and the one before } is used.
			while (mThis.mPos < mSource.length()) {
				if (newLine()) {
					mThis.mPos++;
					continue;
				}
				if (mSource.charAt(mThis.mPos) == aWhich) {
					mMark.set(mThis);
					mThis.mPos++;
					if (isClose()) {
						mThis.mPos += mClose.length();
						return true;
					}
				}
				else {
					mThis.mPos++;
				}
			}
			return false;
		}
		
		/**
		 * Skip to the close delimiter of the current directive, balancing nested 
		 * directives.
		 *
		 * @param aReqEmpty whether it's an error if the close doesn't follow immediately.
		 */

		void findCloseOfDirective (boolean aReqEmpty) {
			// An immediately following close delimiter is the common case and is consumed at once.
			skipSpace();
			if (isClose()) {
				mThis.mPos += mClose.length();
				return;
			}
			// Counts opens and closes so that nested directives are skipped whole: in a{b}c} the
			// count goes 1, 2, 1, 0 and the scan ends after the last }, with a{b}c as the excess.
			int openCount = 1;
			Locator excess = new Locator();
			excess.set(mThis);
			while (mThis.mPos < mSource.length()) {
				if (newLine()) {
					mThis.mPos++;
					continue;
				}
				if (isClose()) {
					if (--openCount > 0) {
						mThis.mPos += mClose.length();
					}
					else {
						// The ignored text runs from the first non-space character to the close
						// delimiter.
						if (aReqEmpty) {
							reportError(excess, "Stream.Parser-IgnoringExcess\t" + 
										mSource.substring(excess.mPos, mThis.mPos));
						}
						mThis.mPos += mClose.length();
						return;
					}
				}
				else if (isOpen()) {
					mThis.mPos += mOpen.length();
					openCount++;
				}
				else {
					mThis.mPos++;
				}
			}
			// Reported at mMark, the start of the directive; the scan position is left at the end
			// of the source.
			reportError(mMark, "Stream.Parser-MissingClose");
			mMark.set(mThis);
		}
		
		/**
		 * Scan for the {/name} or {endname} directive closing a block of raw text. 
		 * On success, mMark is left at the start of that directive and the 
		 * position after it; otherwise both are at the end of the source.
		 *
		 * @param aName directive name.
		 *
		 * @return whether the ending directive was found.
		 */

		boolean findEndDirective (String aName) {
			// Raw-text scan: directives inside the body are not parsed. The end form is matched
			// case-insensitively and only as a prefix, so the name need not be followed by a
			// non-letter.
			Locator save = new Locator();
			while (mThis.mPos < mSource.length()) {
				if (newLine()) {
					mThis.mPos++;
				}
				else if (isOpen()) {
					// Keeps where the ending directive begins, which becomes mMark and thus the
					// body's end.
					save.set(mThis);
					mThis.mPos += mOpen.length();
					// For {java}x=1;{/java} the opening close is at 5, the body starts at 6, { is
					// found at 10 and / at 11, so mMark ends at 10 and mThis after the final },
					// giving the body x=1;.
					if (mSource.charAt(mThis.mPos) == '/') {
						mThis.mPos++;
					}
					else if (mSource.regionMatches(true, mThis.mPos, "end", 0, 3)) {
						mThis.mPos += 3;
					}
					else {
						continue;
					}
					if (mSource.regionMatches(true, mThis.mPos, aName, 0, aName.length())) {
						mThis.mPos += aName.length();
						findCloseOfDirective(false);
						mMark.set(save);
						return true;
					}
				}
				else {
					mThis.mPos++;
				}
			}
			mMark.set(mThis);
			return false;
		}
		
		/**
		 * Parse a condition: a simple condition, or simple conditions joined 
		 * either all by && or all by ||.
		 *
		 * @return the condition, or null if missing.
		 */
		
		Item getConditional() {
			// All operators in one chain must be the same. In a && b || c the && loop stops at ||,
			// the AND list is returned, and || c is left for the caller's
			// findCloseOfDirective(true) to report as excess.
			Item item = getSimpleCondition();
			skipSpace();
			Locator basis = new Locator();
			basis.set(mThis);
			
			// basis tracks the last operator so a missing operand is reported there.
			if (matchPrefix("&&")) {
				if (item == null) {
					reportError(basis, "Stream.Parser-AndMissingOperand");
					return null;
				}
				// The list's range starts at its first operand because the ValueList copies that
				// item's location.
				ValueList cond = new ValueList(item, COND_AND);
				cond.mList = new ArrayList();
				cond.mList.add(item);
				do {
					item = getSimpleCondition();
					if (item == null) {
						reportError(basis, "Stream.Parser-AndMissingOperand");
						break;
					}
					cond.mList.add(item);
					skipSpace();
					basis.set(mThis);
				}
				while (matchPrefix("&&"));
				cond.mFinish = mThis.mPos;
				item = cond;
			}
			else if (matchPrefix("||")) {
				if (item == null) {
					reportError(basis, "Stream.Parser-OrMissingOperand");
					return null;
				}
				ValueList cond = new ValueList(item, COND_OR);
				cond.mList = new ArrayList();
				cond.mList.add(item);
				do {
					item = getSimpleCondition();
					if (item == null) {
						reportError(basis, "Stream.Parser-OrMissingOperand");
						break;
					}
					cond.mList.add(item);
					skipSpace();
					basis.set(mThis);
				}
				while (matchPrefix("||"));
				cond.mFinish = mThis.mPos;
				item = cond;
			}
			
			return item;
		}
			
		/**
		 * Returns null at a close delimiter or the end of the source, so a {when} or an {else}
		 * without a condition gets a null condition.
		 */
		Item getSimpleCondition() {
			// operand [{= | == | !=} operand]
			
			skipSpace();
			
			if (isClose() || mThis.mPos >= mSource.length()) return null;
			
			Locator basis = new Locator();
			basis.set(mThis);
			// Set for a bare word operand. If a comparison follows, the word is wrapped as a
			// REF_DIRECT reference; if not, the whole operand becomes a COND_WHEN test.
			boolean pending = false;

			Item item;
			if (isOpen()) {
				item = getParameter(PARSE_NONE);
			}
			else {
				mMark.set(mThis);

				switch (mSource.charAt(mThis.mPos)) {
					// negation:
					case '!':
					// ! binds to the next simple condition only; use parentheses to negate a
					// chain.
					mThis.mPos++;
					item = new ValueParm(mThis, COND_NOT);
					((ValueParm)item).mParam = getSimpleCondition();
					if (((ValueParm)item).mParam == null) {
						reportError(basis, "Stream.Parser-NotMissingOperand");
					}
					return item;

					// strings:
					case '"':
					// A quoted operand is literal text, not a reference.
					case '\'':
					char delim = mSource.charAt(mThis.mPos);
					mThis.mPos++;
					item = getParameter(delim, PARSE_NONE);
					break;

					// parentheses:
					case '(':
					// Parentheses allow a chain with the other operator inside one operand, as in
					// a && (b || c).
					mThis.mPos++;
					item = getConditional();
					skipSpace();
					if (mThis.mPos < mSource.length() && mSource.charAt(mThis.mPos) == ')') {
						mThis.mPos++;
					}
					else {
						reportError(basis, "Stream.Parser-CondMissingCloseParen");
					}
					if (item != null) {
						item.mFinish = mThis.mPos;
					}
					return item;
					
					// possible symbolics:
					case '$':
					// These symbolics are complete conditions by themselves and cannot be
					// compared; any other symbolic can still be compared or tested.
					item = getSymbolic(true);
					if (item != null) {
						switch (((Value)item).mOption) {
							// complete conditions by themselves:
							case COND_MODE_DISPLAY:
							case COND_MODE_INPUT:
							case COND_INPUT_ENABLED:
							case COND_THIS:
							return item;
							default:
						}
					}
					break;

					// param. reference:
					case 'p':
					case 'P':
					// param.name becomes a REF_PARAMETER whose parameter text follows the dot
					// directly.
					if (matchPrefix("param.")) {
						item = new ValueParm(mMark, REF_PARAMETER);
						((ValueParm)item).mParam = getParameter(PARSE_IMMEDIATE);
						item.mFinish = mThis.mPos;
						break;
					}
					item = getParameter(PARSE_NONE);
					pending = true;
					break;
					
				default:
					item = getParameter(PARSE_NONE);
					pending = true;
					break;
				}
			}
			skipSpace();

			ValuePair compare = null;
			// Both = and == are accepted: the second = is optional.
			if (matchPrefix("=")) {
				matchPrefix("=");
				if (item == null) {
					reportError(basis, "Stream.Parser-ComparandMissing");
					return null;
				}
				compare = new ValuePair(item, COND_EQUALS);
				// For status = 'open', status is pending, so mOne becomes a REF_DIRECT reference
				// to status, and mTwo, parsed below, is the Source open.
				if (pending) {
					compare.mOne = new ValueParm(item, REF_DIRECT);
					((ValueParm)compare.mOne).mParam = item;
					compare.mOne.mFinish = item.mFinish;
				}
				else {
					compare.mOne = item;
				}
				item = compare;
			}
			else if (matchPrefix("!=")) {
				// != is built as COND_NOT around a COND_EQUALS pair.
				if (item == null) {
					reportError(basis, "Stream.Parser-ComparandMissing");
					return null;
				}
				compare = new ValuePair(item, COND_EQUALS);
				if (pending) {
					compare.mOne = new ValueParm(item, REF_DIRECT);
					((ValueParm)compare.mOne).mParam = item;
					compare.mOne.mFinish = item.mFinish;
				}
				else {
					compare.mOne = item;
				}
				item = new ValueParm(item, COND_NOT);
				((ValueParm)item).mParam = compare;
			}
			else if (item != null && item.mType != TYPE_VALUE_JAVA) {
				// A lone operand becomes a COND_WHEN test of its value; embedded Java is returned
				// as it is because it is already a condition.
				ValueParm when = new ValueParm(item, COND_WHEN);
				when.mParam = item;
				when.mFinish = mThis.mPos;
				return when;
			}
			else {
				return item;
			}

			// The second operand: a nested directive, a quoted string, a symbolic, a param.
			// reference, or otherwise a bare word, which is always wrapped as a REF_DIRECT
			// reference.
			skipSpace();
			mMark.set(mThis);
			// Reported at the comparison's own range, which starts at the first operand.
			if (isClose() || mThis.mPos >= mSource.length()) {
				reportError(compare, "Stream.Parser-ComparandMissing");			
			}
			else if (isOpen()) {
				compare.mTwo = getParameter(PARSE_NONE);
			}
			else {
				switch (mSource.charAt(mThis.mPos)) {					 
					case '"':
					case '\'':
					char delim = mSource.charAt(mThis.mPos);
					mThis.mPos++;
					compare.mTwo = getParameter(delim, PARSE_NONE);
					compare.mFinish = mThis.mPos;
					item.mFinish = mThis.mPos;
					return item;
					
					case '$':
					compare.mTwo = getSymbolic(false);
					compare.mFinish = mThis.mPos;
					item.mFinish = mThis.mPos;
					return item;

					case 'p':
					case 'P':
					if (matchPrefix("param.")) {
						compare.mTwo = new ValueParm(mMark, REF_PARAMETER);
						((ValueParm)compare.mTwo).mParam = getParameter(PARSE_IMMEDIATE);
						compare.mTwo.mFinish = mThis.mPos;
						compare.mFinish = mThis.mPos;
						item.mFinish = mThis.mPos;
						return item;
					}
					break;
				}
				// A bare word reached directly or after a p that is not param. ends up here.
				compare.mTwo = new ValueParm(mMark, REF_DIRECT);
				((ValueParm)compare.mTwo).mParam = getParameter(NO_OPTION);
				compare.mTwo.mFinish = mThis.mPos;
			}
			
			compare.mFinish = mThis.mPos;
			item.mFinish = mThis.mPos;
			return item;
		}
				
		/**
		 * Parse a parameter, first skipping an optional = (PARSE_VALUE) and taking 
		 * an opening quote as its delimiter (unless PARSE_IMMEDIATE).
		 *
		 * @param aOpt PARSE_ flags.
		 * 
		 * @return the parsed parameter, or null if empty.
		 */
		
		Item getParameter (byte aOpt) {
			// Handles what comes before the value: with PARSE_VALUE an optional =, then, unless
			// PARSE_IMMEDIATE, spaces and an opening quote, which becomes the closing delimiter.
			// PARSE_IMMEDIATE is used after param., so the name must follow at once.
			char delim = 0;
			
			if ((aOpt & PARSE_VALUE) != 0) {
				skipSpace();
				if (mThis.mPos < mSource.length() && mSource.charAt(mThis.mPos) == '=') {
					mThis.mPos++;
				}
			}
			if ((aOpt & PARSE_IMMEDIATE) == 0) {
				skipSpace();
				if (mThis.mPos < mSource.length() && 
							(mSource.charAt(mThis.mPos) == '\'' || mSource.charAt(mThis.mPos) == '"')) {
					delim = mSource.charAt(mThis.mPos);
					mThis.mPos++;
				}
			}
			return getParameter(delim, aOpt);
		}

		/**
		 * Parse a parameter up to its closing delimiter or, without one, up to a 
		 * terminating character, collecting embedded directives as items.
		 *
		 * @param aDelim closing quote character, or 0 if none.
		 * @param aOpt PARSE_ flags.
		 * 
		 * @return a single item, a ValueList of the pieces, or null if empty.
		 */

		Item getParameter (char aDelim, byte aOpt) {
			// With no delimiter, the parameter ends at a close delimiter, whitespace, or one of
			// the terminating characters; with a quote it ends after the matching quote. Embedded
			// directives become separate pieces between Source text runs.
			int parens = 0;
			if ((aOpt & PARSE_PARENS) != 0) {
				skipSpace();
				parens = 1;
			}
			mMark.set(mThis);
			Item item;
			List pieces = new ArrayList();
			while (mThis.mPos < mSource.length()) {
				// Inside quotes a close delimiter does not end the parameter; it is reported as
				// unmatched below and kept in the text.
				if (aDelim == 0 && isClose()) {
					break;
				}
				if (isOpen()) {
					if (mMark.mPos < mThis.mPos) {
						pieces.add(new Source(mMark, mThis.mPos));
						mMark.set(mThis);
					}
					mThis.mPos += mOpen.length();
					// An embedded comment ends an unquoted parameter; the position moves back onto
					// the open delimiter so skipSpace can consume the comment afterwards.
					if (aDelim == 0 && mThis.mPos < mSource.length() && mSource.charAt(mThis.mPos) == '*') {
						mThis.mPos -= mOpen.length();
						break;
					}
					// Only reference and lookup can be named here, besides the abbreviated forms;
					// an end form is reported.
					parseDirective(pieces, null, true);
					mMark.set(mThis);
				}
				else if (isClose()) {
					reportError(mThis, "Stream.Parser-UnmatchedClose");
					mThis.mPos += mClose.length();
				}
				else {
					// With PARSE_PARENS, nested ( and ) are counted and only the matching ) ends
					// the parameter; the caller passes ) as aDelim, so quotes and terminators do
					// not apply.
					if (parens > 0) {
						if (mSource.charAt(mThis.mPos) == '(') {
							parens++;
						}
						else if (mSource.charAt(mThis.mPos) == ')') {
							if (--parens == 0) {
								// Trims trailing whitespace from the last text run: for $save(
								// name ) the leading space was skipped earlier and the walk back
								// from ) stops at e, giving the Source name.
								int pos = mThis.mPos;
								do {
									pos--;
								}
								while (pos >= mMark.mPos && Character.isWhitespace(mSource.charAt(pos)));
								// The text after the last directive is all whitespace, so trailing
								// comment items are dropped as well and no text run is added
								// unless there are no pieces at all.
								if (pos < mMark.mPos) {
									int idx = pieces.size();
									while (idx-- > 0 && ((Item)pieces.get(idx)).mType == TYPE_COMMENT) {
										pieces.remove(idx);
									}
									pos = mMark.mPos;
								}
								else {
									pos++;
								}
								// An empty Source is still added when there are no pieces, so ()
								// gives an empty text rather than null.
								if (mMark.mPos < pos || pieces.isEmpty()) {
									pieces.add(new Source(mMark, pos));
								}
								mThis.mPos++;
								mMark.set(mThis);
								break;
							}
						}
						mThis.mPos++;
						continue;
					}
					// Unquoted terminators: . continues unless PARSE_INCLUDE; & and = end it
					// unless PARSE_URL; | ends it unless PARSE_PAGELIST; !, quotes and whitespace
					// always end it. Every break from this switch ends the parameter.
					if (aDelim == 0) {
						switch (mSource.charAt(mThis.mPos)) {
							// With PARSE_INCLUDE a dot ends the name so the include directive can
							// read a qualifier after it.
							case '.':
							if ((aOpt & PARSE_INCLUDE) != 0) {
								break;
							}
							mThis.mPos++;
							continue;
							
							// Stopping at = lets a caller such as save, include or a condition
							// read the value after it.
							case '&':
							case '=':
							if ((aOpt & PARSE_URL) == 0) {
								break;
							}
							mThis.mPos++;
							continue;

							case '|':
							if ((aOpt & PARSE_PAGELIST) == 0) {
								break;
							}
							mThis.mPos++;
							continue;
							
							// Stopping at ! lets a!=b split into an operand and the != operator.
							case '!':
							case '\'':
							case '"':
							break;
							
							default:
							if (! Character.isWhitespace(mSource.charAt(mThis.mPos))) {
								mThis.mPos++;
								continue;
							}
							break;
						}
					}
					else if (mSource.charAt(mThis.mPos) == aDelim) {
						// For '' the opening and closing quotes are adjacent and there are no
						// pieces, so an empty Source is added rather than returning null.
						if (mMark.mPos < mThis.mPos || pieces.isEmpty()) {
							pieces.add(new Source(mMark, mThis.mPos));
						}
						mThis.mPos++;
						mMark.set(mThis);
					}
					else if ((aOpt & PARSE_QUOTED_INCL) == 0 || (mSource.charAt(mThis.mPos) != '=' && 
								mSource.charAt(mThis.mPos) != '.')) {
						mThis.mPos++;
						continue;
					}
				}
				break;
			}
			if (mMark.mPos < mThis.mPos) {
				pieces.add(new Source(mMark, mThis.mPos));
			}
			// Result shape: no pieces gives null, one piece is returned as it is, and several
			// become a CONCATENATE ValueList that spans from the first piece to the current
			// position.
			switch (pieces.size()) {
				case 0:
				return null;
				case 1:
				item = (Item)pieces.get(0);
				break;
				default:
				item = new ValueList((Item)pieces.get(0), CONCATENATE);
				item.mFinish = mThis.mPos;
				((ValueList)item).mList = pieces;
			}
			
			return item;
		}

		/**
		 * Parse a $ symbolic reference at the current position.
		 *
		 * @param aForConditional whether the conditional-only symbolics are allowed.
		 * 
		 * @return the symbolic's value, or null if it is not recognized.
		 */

		Value getSymbolic (boolean aForConditional) {
			// mMark is set on the $, so every result's range starts there. Names without arguments
			// use matchIdentifier and need a non-alphanumeric after them; the forms with arguments
			// match up to the ( and read the rest as a parenthesized parameter.
			Value result = null;
			mMark.set(mThis);			

			// Steps over the $ itself.
			mThis.mPos++;			
			// At the very end of the source this test fails after this has been consumed, and the
			// later tests run from the new position.
			if (matchPrefix("this") && mThis.mPos < mSource.length()) {
				switch (mSource.charAt(mThis.mPos)) {
					case '-':
					mThis.mPos++;
					if (matchIdentifier("name")) {
						// $this-name
						result = new Value(mMark, SYM_THIS_NAME);
					}
					else if (matchIdentifier("value")) {
						// $this-value
						result = new Value(mMark, SYM_THIS_VALUE);
					}
					else if (matchIdentifier("message")) {
						// $this-message
						result = new Value(mMark, SYM_THIS_MESSAGE);
					}
					else if (matchPrefix("definition(")) {
						// $this-definition(...)
						result = new ValueParm(mMark, SYM_THIS_DEFINITION);
						((ValueParm)result).mParam = getParameter(')', PARSE_PARENS);
					}
					else if (matchPrefix("qualifier(")) {
						// $this-qualifier(...)
						result = new ValueParm(mMark, SYM_THIS_QUALIFIER);
						((ValueParm)result).mParam = getParameter(')', PARSE_PARENS);
					}
					else if (matchIdentifier("pagename")) {
						// $this-pagename
						result = new Value(mMark, SYM_PAGE_NAME);
					}
					else if (matchIdentifier("pageclass")) {
						// $this-pageclass
						result = new Value(mMark, SYM_PAGE_CLASS);
					}
					break;
					
					// $this:name gives COND_THIS with the identifier as a Source; outside a
					// condition no result is made and it is reported as unrecognized.
					case ':':				// is honored only in conditionals:
					if (aForConditional && 
								Character.isJavaIdentifierStart(mSource.charAt(++mThis.mPos))) { 
						// $this:name
						result = new ValueParm(mMark, COND_THIS);
						mMark.set(mThis);
						while (Character.isJavaIdentifierPart(mSource.charAt(++mThis.mPos))) {
						}
						((ValueParm)result).mParam = new Source(mMark, mThis.mPos);
					}
					break;

					// The position is still on the dot, so the relative property text keeps it:
					// $this.items gives the parameter .items.
					case '.':
					// $this.property
					result = new ValueParm(mMark, REF_RELATIVE);
					((ValueParm)result).mParam = getParameter(PARSE_IMMEDIATE);
					break;
					
					// Bare $this is only recognized when no identifier character follows; $thisx
					// is not recognized.
					default:
					if (! Character.isJavaIdentifierPart(mSource.charAt(mThis.mPos))) {
						// $this
						result = new Value(mMark, REF_CURRENT);
					}
					break;
				}
			}
			else if (matchPrefix("page-")) {
				if (matchIdentifier("name")) {
					// $page-name
					result = new Value(mMark, SYM_PAGE_NAME);
				}
				else if (matchIdentifier("class")) {
					// $page-class
					result = new Value(mMark, SYM_PAGE_CLASS);
				}
				else if (matchIdentifier("message")) {
					// $page-message
					result = new Value(mMark, SYM_PAGE_MESSAGE);
				}
				else if (matchIdentifier("all-messages") || matchIdentifier("allmessages")) {
					// $page-all-messages
					result = new Value(mMark, SYM_PAGE_ALL_MESSAGES);
				}
				else if (matchPrefix("definition(")) {
					// $page-definition(...)
					result = new ValueParm(mMark, SYM_PAGE_DEFINITION);
					((ValueParm)result).mParam = getParameter(')', PARSE_PARENS);
				}
			}
			else if (matchPrefix("stream-")) {
				if (matchPrefix("definition(")) {
					// $stream-definition(...)
					result = new ValueParm(mMark, SYM_STREAM_DEFINITION);
					((ValueParm)result).mParam = getParameter(')', PARSE_PARENS);
				}
				else if (matchIdentifier("handle")) {
					// $stream-handle
					result = new Value(mMark, SYM_STREAM_HANDLE);
				}
			}
			else if (matchPrefix("save(")) {
				// $save(...)
				result = new ValueParm(mMark, SYM_SAVE);
				((ValueParm)result).mParam = getParameter(')', PARSE_PARENS);
			}
			else if (matchIdentifier("object-message")) {
				// $object-message
				result = new Value(mMark, SYM_PAGE_MESSAGE);
			}
			else if (matchIdentifier("all-messages")) {
				// $all-messages
				result = new Value(mMark, SYM_PAGE_ALL_MESSAGES);
			}
			else if (matchIdentifier("streamhandle")) {				
				// $streamhandle
				result = new Value(mMark, SYM_STREAM_HANDLE);
			}
			else if (aForConditional) {
				if (matchPrefix("mode-")) {
					if (matchIdentifier("display")) {
						// $mode-display
						result = new Value(mMark, COND_MODE_DISPLAY);
					}
					else if (matchIdentifier("input")) {
						// $mode-input
						result = new Value(mMark, COND_MODE_INPUT);
					}
					else if (matchIdentifier("show")) {
						// $mode-show, same as $mode-display
						result = new Value(mMark, COND_MODE_DISPLAY);
					}
				}
				else if (matchIdentifier("input-enabled")) {
					// $input-enabled
					result = new Value(mMark, COND_INPUT_ENABLED);
				}
			}
			// The identifier characters are skipped so that the message shows the whole name. The
			// result stays null, and callers must allow for that.
			if (result == null) {
				while (mThis.mPos < mSource.length() && 
							Character.isJavaIdentifierPart(mSource.charAt(mThis.mPos))) {
					mThis.mPos++;
				}
				reportError(mMark, "Stream.Parser-UnrecognizedSymbolic\t" + 
							mSource.substring(mMark.mPos, mThis.mPos));
			}
			else {
				result.mFinish = mThis.mPos;
			}
			return result;
		}
	
		// whether the current position is at the close or open delimiter
		
		boolean isClose () {
			// Matching is case-sensitive; null means delimiters were switched off by delimiters
			// none.
			if (mClose == null) return false;
			return mSource.regionMatches(mThis.mPos, mClose, 0, mClose.length());
		}
		
		boolean isOpen () {
			if (mOpen == null) return false;
			return mSource.regionMatches(mThis.mPos, mOpen, 0, mOpen.length());
		}
				
		/**
		 * Advance the parsing position past whitespace and embedded comments.
		 */
		
		void skipSpace () {
			// Embedded comments are skipped here without an item, so they vanish from the parse
			// tree wherever spaces are allowed; mMark is moved to the comment.
			while (mThis.mPos < mSource.length()) {
				if (newLine()) {
					mThis.mPos++;
				}
				else if (Character.isWhitespace(mSource.charAt(mThis.mPos))) {
					mThis.mPos++;
				}
				else if (isOpen() && mSource.charAt(mThis.mPos + mOpen.length()) == '*') {
					mMark.set(mThis);
					mThis.mPos += mOpen.length() + 1;
					if (! findCloseOfAbbreviated('*')) {
						reportError(mMark, "Stream.Parser-EmbeddedCommentUnclosed");
					}
				}
				else {
					break;
				}
			}
		}
	}	
	
    /**
     * Helper class to store a directive name and its parsing method.
	 * <p>
     */

	private static abstract class Directive {
		/**
		 * The keyword this directive is known by. Each Directive and BlockDirective is a shared
		 * static instance, and all parse state lives in the Parser passed to it.
		 */
		public final String mName;
		
		public Directive (String aName) {
			mName = aName;
		}
		
		/**
		 * Consumes the keyword only when it matches as a whole word, case-insensitively.
		 */
		public final boolean match (Parser aStream) {
			return aStream.matchIdentifier(mName);
		}

		public abstract Item parse (Parser aStream, byte aOption);
	}		
		
	private static abstract class BlockDirective extends Directive {
		/**
		 * Whether {else ...} may split the body into clauses; true for assert and when, false for
		 * foreach and with.
		 */
		public final boolean mPermitElse;
		
		public BlockDirective (String aName, boolean aPermitElse) {
			super(aName);
			mPermitElse = aPermitElse;
		}
	}		

    private static abstract class Command {
	    public final String mName;
	
		public Command (String aName) {
			mName = aName;
		}
		
		/**
		 * Commands with a null name are never matched; parseHTML calls them directly.
		 */
		public final boolean match (HTMLParser aParser) {
			return aParser.matchIdentifier(mName);
		}

		public abstract void parse (HTMLParser aParser);
	}		


    /**
     * Second-phase parser for HTML tags within the parsed Source items.
	 * <p>
     */

	private static class HTMLParser extends BasicParser {
		/**
		 * Index in mParsing of the item being scanned; parseHTML saves and restores it around each
		 * nested list.
		 */
		protected int mIndex = 0;
		/**
		 * Exclusive end of the current Source item's text, or 0 when on a Comment item or before
		 * the first item.
		 */
		protected int mLimit = 0;
		/**
		 * The current character; 0 once the items are used up, and a space while positioned on a
		 * Comment item.
		 */
		protected char mChar = ' ';
		/**
		 * Set by the select handler when it adds a target, so the matching </select> gets a
		 * clearing insert; it is cleared again there.
		 */
		protected boolean mSelectTarget = false;
		
		/**
		 * Scans the lists the first phase built, starting at index 0 of the top-level list.
		 */
		HTMLParser (BasicParser aBasic) {
			super(aBasic);
				
			parseHTML(mParsing, 0);
		}
			
		/**
		 * Treats the whole string as a single Source item and scans it.
		 */
		HTMLParser (String aSource) {
			super(aSource);
			
			mParsing.add(new Source(mThis, aSource.length()));
			parseHTML(mParsing, 0);
		}
			
		/**
		 * Moves one character forward through the text of the current Source item, then on through
		 * later items. Comment items read as a single space. Between tags (aInHTML false), block
		 * items have their bodies and clauses scanned by recursive parseHTML calls; inside a tag,
		 * other items are passed over. Returns false and sets mChar to 0 at the end of the list.
		 */
		boolean haveNext (boolean aInHTML) {
			// Steps when there is a current character or when on a line break; once mChar is 0 it
			// keeps returning false.
			if (mThis.mPos < mLimit && newLine() || mChar != 0) {
				if (++mThis.mPos < mLimit) {
					mChar = mSource.charAt(mThis.mPos);
					return true;
				}
				// A positive mLimit means a Source was being read, so its index is passed; after a
				// Comment the index was already advanced.
				if (mLimit > 0) {
					mIndex++;
				}
				while (mIndex < mParsing.size()) {
					Item item = (Item)mParsing.get(mIndex);
					if (item.mType == TYPE_SOURCE) {
						mThis.set(item);
						mLimit = item.mFinish;
						mChar = mSource.charAt(mThis.mPos);
						return true;
					}
					// mLimit 0 makes the next call move to the following item.
					if (item.mType == TYPE_COMMENT) {
						mThis.set(item);
						mLimit = 0;
						mIndex++;
						mChar = ' ';
						return true;
					}
					
					// Clause lists are scanned from index 1 because index 0 holds the clause's
					// condition or assert spec.
					if (! aInHTML) {
						switch (item.mType) {

							case TYPE_ASSERT:
							Iterator clauseIter = (((Assert)item).mClauses).iterator();
							while (clauseIter.hasNext()) {
								parseHTML((List)clauseIter.next(), 1);
							}
							clauseIter = null;
							break;

							case TYPE_WHEN:
							clauseIter = (((When)item).mClauses).iterator();
							while (clauseIter.hasNext()) {
								parseHTML((List)clauseIter.next(), 1);
							}
							clauseIter = null;
							break;

							case TYPE_FOREACH:
							parseHTML(((ForEach)item).mBody, 0);
							break;
						
							case TYPE_WITH:
							parseHTML(((With)item).mBody, 0);
							break;
							
							default:
						}
					}
					mIndex++;
				}
				// mLimit and mChar are not restored after a recursive parseHTML; the next item
				// reached sets them again.
				mChar = 0;
			}
			return false;
		}
		
		/**
		 * The finally block restores the caller's list and index even if a handler throws, such as
		 * the overlap error from splitList.
		 */
		void parseHTML (List aList, int aIndex) {		
			List prevList = mParsing;
			int prevIndex = mIndex;
			
			try {
				mParsing = aList;
				mIndex = aIndex;
				mLimit = 0;
				mChar = ' ';
				
				Command use;
				while (haveNext(false)) {
					// mMark is left on the <, so handlers and missing-close reports can refer to
					// the tag's start.
					if (mChar == '<') {
						mMark.set(mThis);
						haveNext(true);
						if (mChar == '/') {
							haveNext(true);
							// Only the end tag of a select that set a target gets a zero-width
							// HTML_TARGET_CLEAR right after its >; other end tags are just
							// skipped.
							if (mSelectTarget && oSelect.match(this)) {
								if (mThis.mPos < mSource.length()) {
									mChar = mSource.charAt(mThis.mPos);
								}
								else {
									mChar = 0;
								}
								oOther.parse(this);
								// The tag scan stops on >, so incrementing mPos places the insert,
								// at zero width, just after it.
								HTMLInsert insert = new HTMLInsert(mThis, HTML_TARGET_CLEAR);
								insert.mFinish = ++insert.mPos;
								replaceInList(mIndex, insert);
								mSelectTarget = false;
							}
							else {
								oOther.parse(this);
							}
						}
						else if (matchPrefix("!--")) {
							// Skips an HTML comment so that tags inside it are not processed.
							oHTMLComment.parse(this);
						}
						else {
							use = oOther;
							// Tags are tried in the order of allCommands; a tag matching none is
							// skipped by oOther.
							for (int idx=0; idx < allCommands.length; idx++) {
								if (allCommands[idx].match(this)) {
									use = allCommands[idx];
									// matchIdentifier moved mThis without updating mChar, so the
									// current character is read again here.
									if (mThis.mPos < mSource.length()) {
										mChar = mSource.charAt(mThis.mPos);
									}
									else {
										mChar = 0;
									}
									break;
								}
							}
							use.parse(this);
						}
					}
				}
			}
			finally {
				mParsing = prevList;
				mIndex = prevIndex;
			}
		}
		
		/**
		 * Scans attributes up to the closing >, returning with mThis on it. An attribute whose
		 * name is in aAttrNames (case-insensitive) is stored at the same index in aAttrSpecs as an
		 * HTMLAttribute from its name to the end of its value; a repeated attribute replaces the
		 * earlier one. Other names are skipped. mMark ends after the last attribute read.
		 */
		void parseStartTag (String[] aAttrNames, HTMLAttribute[] aAttrSpecs) {
			HTMLAttribute item = null;
			// Keeps the < position for the missing-close report, since mMark moves with each
			// attribute.
			Locator base = mMark.copy();
			mMark.set(mThis);
			
			// mChar becomes 0 only when the items run out, which is the missing-close case.
			while (mChar != 0) {
				while (Character.isWhitespace(mChar) && haveNext(true)) {
				}
				if (mChar == '/') {
					haveNext(true);
				}
				if (mChar == '>') {
					return;
				}
				// With an empty name list, as for oOther, nothing is stored, so aAttrSpecs may be
				// null there.
				for (int idx=0; idx < aAttrNames.length; idx++) {
					if (matchIdentifier(aAttrNames[idx])) {
						if (mThis.mPos < mSource.length()) {
							mChar = mSource.charAt(mThis.mPos);
						}
						else {
							mChar = 0;
						}
						item = new HTMLAttribute(mMark);
						aAttrSpecs[idx] = item;
						break;
					}
				}
				// Unknown attribute names are skipped as letters, digits and hyphens.
				if (item == null) {
					while (haveNext(true) && (Character.isLetterOrDigit(mChar) || mChar == '-')) {
					}
				}
				mMark.set(mThis);
				while (Character.isWhitespace(mChar) && haveNext(true)) {
				}
				// getValue receives a null item for unknown attributes and then only skips the
				// value.
				if (mChar == '=') {
					getValue(item);
					mMark.set(mThis);
				}
				// The attribute ends after its value, or after its name when there is no value.
				if (item != null) {
					item.mFinish = mMark.mPos;
					item = null;
				}
			}
			// Reported at the tag's <.
			reportError(base, "Stream.HTMLParser-HTMLMissingClose");
		}
					
		/**
		 * Scan an attribute value following the =, which may be quoted and may 
		 * span several parsed items, and store it in the attribute if one is given.
		 *
		 * @param aItem the attribute to receive the value, or null to only skip it.
		 */

		void getValue (HTMLAttribute aItem) {
			// Called on the =; the pre-increment steps over it and then over whitespace within the
			// current Source item.
			while (++mThis.mPos < mLimit && (newLine() || 
					Character.isWhitespace(mSource.charAt(mThis.mPos)))) 
				;

			Item item = null;
			char delim = 0;
			
			// First tries to find the whole value inside the current Source item: quoted up to the
			// matching quote, or unquoted up to whitespace, > or /.
			if (mThis.mPos < mLimit) {
				if (aItem != null) {
					item = new Source(mThis, 0);
				}
				// A value end can never be at 0 because an = comes before it, so 0 means not
				// found.
				int finish = 0;
				switch (mSource.charAt(mThis.mPos)) {
					case '\'':
					case '"':
					delim = mSource.charAt(mThis.mPos);
					// A quote at the very end of the item means the value starts in the next item,
					// so no first text run is kept.
					if (++mThis.mPos >= mLimit) {
						item = null;
					}
					else if (item != null) {
						item.mPos = mThis.mPos;
					}
					while (mThis.mPos < mLimit) {
						if (mSource.charAt(mThis.mPos) == delim) {
							finish = mThis.mPos++;
							break;
						}
						mThis.mPos++;
					}
					break;
					
					default:
					for (; mThis.mPos < mLimit; mThis.mPos++) {
						if (Character.isWhitespace(mSource.charAt(mThis.mPos))) {
							finish = mThis.mPos;
							break;
						}
						if (mSource.charAt(mThis.mPos) == '>') {
							finish = mThis.mPos;
							break;
						}
						if (mSource.charAt(mThis.mPos) == '/') {
							finish = mThis.mPos;
							break;
						}
					}
					break;
				}
				// Found within one item: the value is a single Source and mChar is refreshed at
				// the position after it.
				if (finish > 0) {
					if (aItem != null) {
						item.mFinish = finish;
						aItem.mValue = item;
					}
					mChar = mSource.charAt(mThis.mPos);
					return;
				}
			}

			// The value runs past this item's end, for example value="{x}", where the Source text
			// stops at the directive; the scan continues across the following items and collects
			// the pieces.
			List pieces = null;
			if (aItem != null) {
				pieces = new ArrayList();
				if (item != null) {
					item.mFinish = mLimit;
					pieces.add(item);
				}
			}
			// Each later item either ends the value, is added as a piece, or is reported, and
			// mIndex moves with it.
			scan: while (++mIndex < mParsing.size()) {
				item = (Item)mParsing.get(mIndex);
				switch (item.mType) {
					case TYPE_SOURCE:
					mThis.set(item);
					mLimit = ((Source)item).mFinish;
					int finish = 0;
					if (delim == 0) {
						for (; mThis.mPos < mLimit; mThis.mPos++) {
							if (Character.isWhitespace(mSource.charAt(mThis.mPos))) {
								finish = mThis.mPos;
								break;
							}
							if (mSource.charAt(mThis.mPos) == '>') {
								finish = mThis.mPos;
								break;
							}
							if (mSource.charAt(mThis.mPos) == '/') {
								finish = mThis.mPos;
								break;
							}
						}
					}
					else {
						while (mThis.mPos < mLimit) {
							if (mSource.charAt(mThis.mPos) == delim) {
								finish = mThis.mPos++;
								delim = 0;
								break;
							}
							mThis.mPos++;
						}
					}
					// A Source piece is added only when it has text before the terminator.
					if (finish > 0) {
						if (aItem != null && finish > item.mPos) {
							pieces.add(new Source(item, finish));
						}
						mChar = mSource.charAt(mThis.mPos);
						break scan;
					}
					break;

					// A comment ends an unquoted value and is positioned on like haveNext does;
					// inside quotes it is passed over without becoming a piece.
					case TYPE_COMMENT:
					if (delim == 0) {
						mThis.set(item);
						mLimit = 0;
						mIndex++;
						mChar = ' ';
						break scan;
					}
					continue;

					// These break out of the switch and are added as pieces below.
					case TYPE_INCLUDE:
					case TYPE_LITERAL:
					case TYPE_URL:
					break;

					// Java and lookups inside an attribute value become their value forms.
					case TYPE_JAVA:
					item.mType = TYPE_VALUE_JAVA;
					if (aItem != null) {
						pieces.add(item);
					}
					continue;

					case TYPE_LOOKUP:
					item.mType = TYPE_VALUE_LOOKUP;
					if (aItem != null) {
						pieces.add(item);
					}
					continue;
					
					// Reference.mFormatCode starts as REF_DIRECT, equal to FMT_DEFAULT, so a plain
					// {x} is replaced in the list by its bare Value, which takes over the
					// reference's start location.
					case TYPE_REFERENCE:
					switch (((Reference)item).mFormatCode) {
						case FMT_INPUT:
						case FMT_DISPLAY:
						reportError(item, "Stream.HTMLParser-AttrValueIgnoreFormat");
						// fall through
						
						case FMT_DEFAULT:
						if (((Reference)item).mValue != null) {
							((Reference)item).mValue.set(item);
							item = ((Reference)item).mValue;
							mParsing.set(mIndex, item);
						}
						break;
						
						default:
					}
					if (aItem != null) {
						pieces.add(item);
					}
					continue;

					// Any other directive type is not allowed in a value; it is reported and left
					// out of the pieces.
					default:
					reportError(item, 
							"Stream.HTMLParser-BadTypeInParameter\t" +
									item.mType);
					continue;
				}
				if (aItem != null) {
					pieces.add(item);
				}
			}
			// The closing quote was never found in any later item.
			if (delim != 0) {
				reportError(mMark, "Stream.HTMLParser-MissingDelimiter");
			}
			// Pieces are combined like getParameter: none gives null, one is used as it is,
			// several become a CONCATENATE ValueList.
			if (aItem != null) {
				switch (pieces.size()) {
					case 0:
					aItem.mValue = null;
					break;
					case 1:
					aItem.mValue = (Item)pieces.get(0);
					break;
					default:
					item = new ValueList((Item)pieces.get(0), CONCATENATE);
					item.mFinish = mThis.mPos;
					((ValueList)item).mList = pieces;
					aItem.mValue = item;
					break;					
				}
			}
		}

		/**
		 * Builds the HTML_NAME insert for a tag and puts it into the list. Its mParam is the
		 * target the name refers to, or null when the name needs no target. Returns null only when
		 * the name attribute has no value.
		 */
		HTMLInsert addNameInsert (int aIndex, HTMLAttribute aNameSpec) {
			HTMLInsert nameInsert;
			// With no name attribute, a zero-width insert goes after the last attribute read.
			if (aNameSpec == null) {
				nameInsert = new HTMLInsert(mMark, HTML_NAME);
				nameInsert.mFinish = nameInsert.mPos;
				nameInsert.mParam = null;
			}
			else {
				Item value = aNameSpec.mValue;
				if (value == null) {
					reportError(aNameSpec, "Stream.HTMLParser-NameAttrHasNoValue");
					return null;
				}
			
				nameInsert = new HTMLInsert(aNameSpec, HTML_NAME);
				nameInsert.mFinish = aNameSpec.mFinish;

				// name="$none" removes the attribute text and gives a TARGET_NONE parameter.
				if (valueMatches(value, "$none")) {
					removeFromList(aIndex, aNameSpec);
					nameInsert.mParam = new Value(value, TARGET_NONE);
					return nameInsert;
				}

				// $this-name, as a bare Value or inside a Reference, keeps the name without a
				// target.
				if (value.mType == TYPE_VALUE && ((Value)value).mOption == SYM_THIS_NAME || 
							value.mType == TYPE_REFERENCE && ((Reference)value).mValue != null && 
							((Reference)value).mValue.mOption == SYM_THIS_NAME) {
					nameInsert.mParam = null;
				}
				else {
					// A literal name is a parameter name.
					if (value.mType == TYPE_LITERAL) {
						nameInsert.mParam = new ValueParm(value, REF_PARAMETER);
						((ValueParm)nameInsert.mParam).mParam = value;
						nameInsert.mParam.mFinish = value.mFinish;
					}
					else { // treat like Reference without Value:
						// name="param.user" starts as REF_DIRECT; the check below moves the Source
						// start past param., leaving user, and changes the option to
						// REF_PARAMETER.
						ValueParm target = new ValueParm(value, REF_DIRECT); 
						target.mParam = value;
						nameInsert.mParam = target; 
						nameInsert.mParam.mFinish = value.mFinish;
						// For a concatenated value only the first piece is checked for the param.
						// prefix.
						if (value.mType == TYPE_VALUE && ((Value)value).mOption == CONCATENATE) {
							value = (Item)((ValueList)value).mList.get(0);
						}
						if (value.mType == TYPE_SOURCE && value.mPos + 6 <= value.mFinish && 
									mSource.regionMatches(true, value.mPos, "param.", 0, 6)) {
							value.mPos += 6;
							target.mOption = REF_PARAMETER;
						}
					}
				}
			}
			replaceInList(aIndex, nameInsert);
			return nameInsert;
		}
		
		/**
		 * Deletes the attribute's text from the list; when splitList leaves a single item covering
		 * the span, that item is removed and mIndex follows.
		 */
		void removeFromList (int aIndex, HTMLAttribute aItem) {
			int idx = splitList(aIndex, aItem.mPos, aItem.mFinish);
			if (idx < 0) {
				mParsing.remove(-idx);
				mIndex--;
			} 
		}
		
		/**
		 * A negative result from splitList names an item that now covers exactly the span and is
		 * overwritten; otherwise the item is inserted at that index.
		 */
		void replaceInList (int aIndex, Item aItem) {
			int idx = splitList(aIndex, aItem.mPos, aItem.mFinish);

			if (idx < 0) {
				mParsing.set(-idx, aItem);
			}
			else {
				mParsing.add(idx, aItem);
				mIndex++;
			}
		}
		
		/**
		 * Makes the span from aPos to aFinish line up with item boundaries, starting the search at
		 * aIndex. It either returns a positive insertion index or, negated, the index of one item
		 * that now covers the span exactly. Each insertion or removal shifts mIndex by one in
		 * step. A span that begins or ends outside any item's range throws.
		 */
		int splitList (int aIndex, int aPos, int aFinish) {
			Item from, last;
			
			// Skips items that end before the span starts.
			for (from = (Item)mParsing.get(aIndex); aPos > from.mFinish; 
					from = (Item)mParsing.get(++aIndex)) {
			}
			
			// Items ending exactly at aPos lie before the span, so zero-width inserts at one
			// position keep the order in which they were added.
			for (; aPos == from.mFinish; from = (Item)mParsing.get(aIndex)) {
				aIndex++;
				if (aIndex >= mParsing.size()) {
					return aIndex;
				}
			}
			
			// The span starts in a gap before this item, so it cuts across another item's range.
			if (aPos < from.mPos) {
				throw new PRRuntimeException("Stream.HTMLParser-ItemsOverlap\t" + 
							aPos + "\t" + mSource.substring(aPos, from.mPos));
			}

			int toIndex = aIndex;
			
			// Finds the item that contains the span's end.
			for (last = from; aFinish > last.mFinish; last = (Item)mParsing.get(++toIndex)) {
			}
			
			if (aFinish < last.mPos) {
				throw new PRRuntimeException("Stream.HTMLParser-ItemsOverlap\t" + 
							aFinish + "\t" + mSource.substring(aFinish, last.mPos));
			}
			
			// The span lies strictly inside one item, which is split. For a list [Source 0..50]
			// and span 10..20, the item becomes 0..10, a new Source 20..50 is inserted at 1, and 1
			// is returned, so the insert lands between them.
			if (aIndex == toIndex && aPos > from.mPos && aFinish < from.mFinish) {
				last = new Source(from, from.mFinish);
				from.mFinish = aPos;
				last.mPos = aFinish;
				mParsing.add(++aIndex, last);
				mIndex++;
				return aIndex;
			}
			
			// The first item starts before the span: it is cut at aPos and the span begins with
			// the next item.
			if (aPos > from.mPos) {
				from.mFinish = aPos;
				aIndex++;
			}
			
			// The last item extends past the span: its start is moved to aFinish and it is left
			// out.
			if (aFinish < last.mFinish) {
				last.mPos = aFinish;
				toIndex--;
			}
			
			// No item lies wholly inside the span, so the caller inserts at aIndex.
			if (toIndex < aIndex) {
				return aIndex;
			}
			
			// Removes all but one of the covered items; the one left at aIndex is returned negated
			// for the caller to replace or remove.
			for (; toIndex > aIndex; toIndex--) {
				mParsing.remove(aIndex);
				mIndex--;
			}
			return - aIndex;
		}

		/**
		 * Only a plain Source of exactly the same length matches, case-insensitively: POST matches
		 * post, but post with a trailing space does not.
		 */
		boolean valueMatches (Item aItem, String aValue) {
			if (aItem.mType != TYPE_SOURCE) {
				return false;
			}
			if (aItem.mFinish - aItem.mPos != aValue.length()) {
				return false;
			}
			return aValue.regionMatches(true, 0, mSource, aItem.mPos, aValue.length());
		}
	}		

    /**
     * A location within a source. The same structure is re-used for continuous 
     * motion within the source.
     * <p>
     */

    static class Locator {

		/**
		 * Index of the character in the source string.
		 */
		public int mPos;		  // character position
		public int mLine;		  // current line 
		/**
		 * Position of the last line break, so mPos - mBase is a 1-based column.
		 */
		public int mBase;		  // beginning of line character position
	
		void set (Locator aOrig) {
			mPos = aOrig.mPos;
			mLine = aOrig.mLine;
			mBase = aOrig.mBase;
		}
		
		/**
		 * Returns an independent Locator, which keeps a position that mMark or mThis will later
		 * move past.
		 */
		Locator copy () {
			Locator theCopy = new Locator();
			theCopy.set(this);
			return theCopy;
		}
    }
    

    /**
     * A parsed element: a range within the source plus its type code.
     * <p>
     */

	public static abstract class Item extends Locator {
		/**
		 * Exclusive end of the item's range; -1 until the parser sets it.
		 */
		public int mFinish;
		public byte mType;
		Item (Locator aLoc, byte aType) {
			set(aLoc);
			mFinish = -1;
			mType = aType;
		}

		/**
		 * Names in TYPE_ code order, from TYPE_SOURCE at index 0 to TYPE_HINT.
		 */
		private static final String[] TYPE_NAMES = { "Source", "Assert", "Comment", "ForEach",
			"Include", "Java", "Literal", "Lookup", "Reference", "Save", "URL", "When", "With",
			"Value", "ValueJava", "ValueLookup", "Hint" };

		/**
		 * The name of the item's type code, as the TYPE_ and HTML_ constants name it.
		 */
		public String getType () {
			if (mType == HTML_ATTRIBUTE) return "HTMLAttribute";
			if (mType == HTML_INSERT) return "HTMLInsert";
			return (mType >= 0 && mType < TYPE_NAMES.length) ? TYPE_NAMES[mType] : String.valueOf(mType);
		}

		/**
		 * The text of aSource this item was parsed from; up to the end of aSource while the
		 * item's end is not set.
		 */
		public String getSource (String aSource) {
			// An unset or too large end is clamped to the end of aSource, and a start past it
			// gives an empty string.
			int end = (mFinish < 0 || mFinish > aSource.length()) ? aSource.length() : mFinish;
			return mPos <= end ? aSource.substring(mPos, end) : "";
		}
	}

	public static class Source extends Item {
		Source (Locator aLoc, int aFinish) {
			super(aLoc, TYPE_SOURCE);
			mFinish = aFinish;
		}
	}

	public static class Assert extends Item {
		public List mClauses;
		Assert (Locator aLoc) {
			super(aLoc, TYPE_ASSERT);
		}
	}

	public static class Comment extends Item {
		/**
		 * For comment, Java and literal items, the body is the range from mFirst to mAfter, while
		 * mPos to mFinish also covers the delimiters and the end directive.
		 */
		public int mFirst;
		public int mAfter;
		Comment (Locator aLoc, int aFirst) {
			super(aLoc, TYPE_COMMENT);
			mFirst = aFirst;
		}
	}

	public static class ForEach extends Item {
		public ValueParm mSpec;
		public List mBody;
		ForEach (Locator aLoc) {
			super(aLoc, TYPE_FOREACH);
		}
	}

	public static class Include extends Item {
		public Item mStreamClass;
		public Item mStreamName;
		public Item mQualifier;
		
		Include (Locator aLoc) {
			super(aLoc, TYPE_INCLUDE);
		}
	}

	public static class Java extends Item {
		/**
		 * Start of the Java body; mAfter is where it stops.
		 */
		public int mFirst;
		public int mAfter;
		Java (Locator aLoc, int aFirst) {
			super(aLoc, TYPE_JAVA);
			mFirst = aFirst;
		}
	}

	public static class Literal extends Item {
		public int mFirst;
		public int mAfter;
		Literal (Locator aLoc, int aFirst) {
			super(aLoc, TYPE_LITERAL);
			mFirst = aFirst;
		}
	}

	public static class Lookup extends Item {
		public List mParams;
		Lookup (Locator aLoc) {
			super(aLoc, TYPE_LOOKUP);
		}
	}

	public static class Reference extends Item {
		public Value mValue;
		/**
		 * REF_DIRECT has the same value, -1, as FMT_DEFAULT, so a reference with no format keyword
		 * has the default format code.
		 */
		public byte mFormatCode = REF_DIRECT;
		public Item mStreamName;
	
		Reference (Locator aLoc) {
			super(aLoc, TYPE_REFERENCE);
		}
    }

	public static class Save extends Item {
		public Item mName;
		public Item mValue;
		Save (Locator aLoc) {
			super(aLoc, TYPE_SAVE);
		}
    }

	/**
	 * A url directive: its URL_ options and optional action.
	 * <p>
	 */

	public static class URL extends Item {
		public Item mAction;
		/**
		 * Bit set of URL_ flags; stays NO_OPTION when only an action is given.
		 */
		public byte mOptions;
		URL (Locator aLoc) {
			super(aLoc, TYPE_URL);
		}
	}

	public static class When extends Item {
		public List mClauses;
		When (Locator aLoc) {
			super(aLoc, TYPE_WHEN);
		}
	}

	public static class With extends Item {
		public ValueParm mSpec;
		public List mBody;
		With (Locator aLoc) {
			super(aLoc, TYPE_WITH);
		}
	}

	public static class Hint extends Item {
		/**
		 * HINT_INCLUDED when the hint was assert$this, otherwise HINT_NONE.
		 */
		int mHint = HINT_NONE;
		public Item mQualifier;
		Hint (Locator aLoc) {
			super(aLoc, TYPE_HINT);
		}
	}
	
	public static class Value extends Item {
		/**
		 * Holds one of the REF_, SYM_, COND_, EACH_, WITH_ or ASSERT_ codes, CONCATENATE,
		 * TARGET_NONE or NO_OPTION, depending on where the value was built.
		 */
		public byte mOption;
		Value (Locator aLoc, byte aOption) {
			super(aLoc, TYPE_VALUE);
			mOption = aOption;
		}
	}
	
	public static class ValuePair extends Value {
		public Item mOne;
		public Item mTwo;
		ValuePair (Locator aLoc, byte aOption) {
			super(aLoc, aOption);
		}
	}

	public static class ValueParm extends Value {
		/**
		 * The single operand, such as a reference name, a symbolic's argument or a negated
		 * condition.
		 */
		public Item mParam;
		ValueParm (Locator aLoc, byte aOption) {
			super(aLoc, aOption);
		}
	}

	public static class ValueList extends Value {
		/**
		 * Pieces to concatenate, or the operands of a COND_AND or COND_OR chain.
		 */
		public List mList;
		ValueList (Locator aLoc, byte aOption) {
			super(aLoc, aOption);
		}
	}

	/**
	 * An insertion point produced by HTML parsing, with an HTML_ option code.
	 * <p>
	 */
	
	public static class HTMLInsert extends Item {
		/**
		 * One of the HTML_ insert codes; mParam carries its target or value when the code needs
		 * one.
		 */
		public byte mOption;
		public Item mParam;
	
		HTMLInsert (Locator aLoc, byte aOption) {
			super(aLoc, HTML_INSERT);
			mOption = aOption;
		}
	}
	

    /**
     * An HTML attribute span and its value.
	 * <p>
     */

	public static class HTMLAttribute extends Item {
		/**
		 * The attribute's value as a Source, a value item or a concatenation; null when the
		 * attribute has none.
		 */
		public Item mValue;

		HTMLAttribute (Locator aLoc) {
				super(aLoc, HTML_ATTRIBUTE);
		}
	}


    /**
     * A diagnostic message from stream parsing; ordered by source position.
     * <p>
     */

    public static class Diagnostic implements Comparable {
		public int mPos;

		/**
		 * Line number, 1-based; mCol is 1-based as well.
		 */
		public int mRow;

		public int mCol;

		public String mMsgDescr;

		Diagnostic(int aPos, int aRow, int aCol, String aMsgDescr) {
			mPos = aPos;
			mRow = aRow;
			mCol = aCol;
			mMsgDescr = aMsgDescr;
		}

		/**
		 * Orders by source position only; positions are never negative, so the subtraction cannot
		 * overflow.
		 */
		public int compareTo(Object aOther) {
			return mPos - ((Diagnostic)aOther).mPos;
		}
	}


	// ----- end of types -----			   		 

	// =============================================================================

	// ----- directive definitions -----

	private static Directive oComment = new Directive("comment") {

		// The opening directive is skipped with findCloseOfDirective, then everything up to
		// {/comment} or {endcomment} is raw text, so directives inside a comment are never parsed.
		public Item parse(Stream.Parser aStream, byte aOption) {
			aStream.findCloseOfDirective(false);
			Comment item = new Comment(aStream.mMark, aStream.mThis.mPos);
			if (! aStream.findEndDirective(mName)) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tComment");
			}
			item.mAfter = aStream.mMark.mPos;
			item.mFinish = aStream.mThis.mPos;
			return item;
		}

	};

	private static Directive oDelimiters = new Directive("delimiters") {

		// Takes effect for all text after this directive; the directive's own close is still
		// matched with the old delimiters. Returns no item.
		public Item parse(Stream.Parser aStream, byte aOption) {
			aStream.skipSpace();
			
			// After delimiters none, no further directive can be recognized, so the rest of the
			// source is plain text.
			if (aStream.matchIdentifier("none")) {
				aStream.findCloseOfDirective(true);		
				aStream.mOpen = null;
				aStream.mClose = null;
			}
			else {
				// At most one open and one close spec are read; the second is only looked for if
				// the directive is not closed after the first.
				String newOpen = null;
				String newClose = null;
				
				if (aStream.matchIdentifier("open")) {
					
					newOpen = getDelimiter(aStream);
				}
				else if (aStream.matchIdentifier("close")) {
					
					newClose = getDelimiter(aStream);
				}
				aStream.skipSpace();
				
				// The close is tested with the old delimiter, before the new values are assigned
				// below.
				if (aStream.isClose()) {	
					aStream.mThis.mPos += aStream.mClose.length();
				}
				else {
					
					if (newOpen == null && aStream.matchIdentifier("open")) {
						newOpen = getDelimiter(aStream);
					}
					else if (newClose == null && aStream.matchIdentifier("close")) {
						newClose = getDelimiter(aStream);
					}
					aStream.findCloseOfDirective(true);
				}
				
				// No valid spec, including a rejected one such as open=a, brings back the default
				// braces.
				if (newOpen == null && newClose == null) {
					
					aStream.mOpen = "{";
					aStream.mClose = "}";
				}
				else {
					if (newOpen != null) {
						aStream.mOpen = newOpen;
					}
					if (newClose != null) {
						aStream.mClose = newClose;
					}
				}
			}
			
			return null;
		}
		
		// Punctuation and symbol characters according to their Unicode general category.
		boolean isPunctuation (char aChar) {
			switch (Character.getType(aChar)) {
			case Character.ENCLOSING_MARK:
			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.CONNECTOR_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
			case Character.MATH_SYMBOL:
			case Character.CURRENCY_SYMBOL:
			case Character.MODIFIER_SYMBOL:
			return true; 
			default:
			}
			return false;
		}
	
		// Reads an optional = and then the delimiter, which is one or two punctuation characters.
		String getDelimiter (Stream.Parser aStream) {
			aStream.skipSpace();
			if (aStream.mThis.mPos < aStream.mSource.length() && 
						aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
				aStream.mThis.mPos++;
				aStream.skipSpace();
			}
			
			// one or two punctuation characters; a single one must not be reserved
			int first = aStream.mThis.mPos;
			if (first < aStream.mSource.length() && isPunctuation(aStream.mSource.charAt(first))) {
				// Two punctuation characters are taken as they are, so << or <% is accepted.
				if (first+1 < aStream.mSource.length() && isPunctuation(aStream.mSource.charAt(first+1))) { 
					aStream.mThis.mPos += 2;
					return aStream.mSource.substring(first, aStream.mThis.mPos);
				}
				// A single character may not be one of these, so [ is accepted as a delimiter but
				// < is not.
				switch (aStream.mSource.charAt(aStream.mThis.mPos)) {
				case '!':
				case '"':
				case '$':
				case '%':
				case '&':
				case '\'':
				case '(': 
				case ')':
				case '*': 
				case '-': 
				case '.':
				case '/':
				case ':': 
				case '<':
				case '=':
				case '>':
				case '_':
				case '|':
				break;
				default: 
				aStream.mThis.mPos++;
				return aStream.mSource.substring(first, aStream.mThis.mPos);
				}
			}
			aStream.reportError(aStream.mThis, "Stream.Parser-BadDelimiter"); 
			return null;
		}
	};

	private static Directive oInclude = new Directive("include") {
		
		// Forms: {include name}, {include class=name}, {include class=name.qualifier}, or the same
		// spec inside one pair of quotes. The quoted form ends each part at =, . or the quote; the
		// unquoted form ends the name at . or =.
		public Item parse(Stream.Parser aStream, byte aOption) {
			Include item = new Include(aStream.mMark);
			aStream.skipSpace();
			char delim = 0;
			
			if (aStream.mThis.mPos < aStream.mSource.length()) {
				delim = aStream.mSource.charAt(aStream.mThis.mPos);
			}
			// The first character decides the form; at the end of the source it stays 0 and the
			// unquoted path is taken.
			switch(delim) {
				case '\'':
				case '"':
				aStream.mThis.mPos++;
				// For 'a=b.c' this reads a and stops on the =.
				item.mStreamName = aStream.getParameter(delim, PARSE_QUOTED_INCL);
				// A quote just before the position means the closing quote was consumed and the
				// spec is complete.
				if (aStream.mThis.mPos < aStream.mSource.length() && 
							aStream.mSource.charAt(aStream.mThis.mPos-1) == delim) {
					break;
				}
			
				// The part read so far was the class; the name follows the =.
				if (aStream.mThis.mPos < aStream.mSource.length() && 
							aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
					aStream.mThis.mPos++;
					item.mStreamClass = item.mStreamName;
					item.mStreamName = aStream.getParameter(delim, PARSE_QUOTED_INCL);
					
					if (aStream.mThis.mPos < aStream.mSource.length() &&
								aStream.mSource.charAt(aStream.mThis.mPos-1) == delim) {
						aStream.findCloseOfDirective(true);
						item.mFinish = aStream.mThis.mPos;
						return item;
					}
				}
				
				// The qualifier is read without PARSE_QUOTED_INCL, so it may itself contain dots.
				if (aStream.mThis.mPos < aStream.mSource.length() && 
							aStream.mSource.charAt(aStream.mThis.mPos) == '.') {
					aStream.mThis.mPos++;
					item.mQualifier = aStream.getParameter(delim, NO_OPTION);
				
					if (aStream.mThis.mPos < aStream.mSource.length() && 
								aStream.mSource.charAt(aStream.mThis.mPos-1) == delim) {
						aStream.findCloseOfDirective(true);
						item.mFinish = aStream.mThis.mPos;
						return item;
					}
				}
				// The closing quote was not found after any part.
				aStream.reportError(item, 
							"Stream.Parser-MissingDelimiter\t" + 
									delim);
				aStream.findCloseOfDirective(true);
				item.mFinish = aStream.mThis.mPos;
				return item;			
				
				default:
				// PARSE_INCLUDE ends the name at a dot; = ends it as well.
				item.mStreamName = aStream.getParameter(PARSE_INCLUDE);
				// fall through to test for = sign
			}
			aStream.skipSpace();
			
			// name=... means the first part was the stream class.
			if (aStream.mThis.mPos < aStream.mSource.length() && 
						aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
				aStream.mThis.mPos++;
				item.mStreamClass = item.mStreamName;
				item.mStreamName = aStream.getParameter(PARSE_INCLUDE);
				aStream.skipSpace();
			}
			
			// The qualifier is read with NO_OPTION, so dots stay in it.
			if (aStream.mThis.mPos < aStream.mSource.length() && 
						aStream.mSource.charAt(aStream.mThis.mPos) == '.') {
				aStream.mThis.mPos++;
				item.mQualifier = aStream.getParameter(NO_OPTION);				
			}
			
			aStream.findCloseOfDirective(true);
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};
	
	private static Directive oJava = new Directive("java") {
	
		public Item parse(Stream.Parser aStream, byte aOption) {
			aStream.findCloseOfDirective(false);
			Java item = new Java(aStream.mMark, aStream.mThis.mPos);
			if (! aStream.findEndDirective(mName)) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tJava");
			}
			item.mAfter = aStream.mMark.mPos;
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};
	
	private static Directive oLiteral = new Directive("literal") {
	
		public Item parse(Stream.Parser aStream, byte aOption) {
			aStream.findCloseOfDirective(false);
			Literal item = new Literal(aStream.mMark, aStream.mThis.mPos);
			if (! aStream.findEndDirective(mName)) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tLiteral");
			}
			item.mAfter = aStream.mMark.mPos;
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};
	
	private static Directive oLookup = new Directive("lookup") {
	
		// Builds the parameter list: first a key, then either the word in and a value or a second
		// parameter, then pairs until the close. {lookup a in b c=d} gives the list a, b, c, d.
		public Item parse(Stream.Parser aStream, byte aOption) {
			Lookup item = new Lookup(aStream.mMark);
			// Inside a value the item takes the value-lookup type.
			if (aOption == OPT_EMBED) {
				item.mType = TYPE_VALUE_LOOKUP; 
			}
			
			item.mParams = new ArrayList();
			// Entries can be null when a parameter is empty.
			item.mParams.add(aStream.getParameter(NO_OPTION));
			
			aStream.skipSpace();
			// After in, the next parameter may begin with an optional =, since CONCATENATE equals
			// PARSE_VALUE.
			if (aStream.matchIdentifier("in")) {
				item.mParams.add(aStream.getParameter(CONCATENATE));
			}
			else {	
				item.mParams.add(aStream.getParameter(NO_OPTION));
			}
			aStream.skipSpace();
			
			// Each pass adds a name and a value; the value is read with an optional leading =.
			while (! aStream.isClose()) {
				int before = aStream.mThis.mPos;
				item.mParams.add(aStream.getParameter(NO_OPTION));	
				item.mParams.add(aStream.getParameter(CONCATENATE));				
				aStream.skipSpace();
				// Stops when a pass consumed nothing, so text that no parameter accepts cannot
				// loop forever.
				if (aStream.mThis.mPos == before) {
					break;
				}
			}
			
			aStream.findCloseOfDirective(true);
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};
	
	protected static Directive oReference = new Directive("reference") {
	
		// Parses {name}, {$symbolic}, {param.x} or {{expr}}, optionally followed by a format.
		// Embedded in a value it returns the bare Value; at block level it wraps it in a Reference
		// carrying the format and stream name.
		public Item parse(Stream.Parser aStream, final byte aFirst) {
			Value item = null;
			aStream.skipSpace();
		
			// No Reference is made when embedded, since the bare value is returned.
			Reference reference = (aFirst == OPT_EMBED) ? null : new Reference(aStream.mMark);
			
			if (! aStream.isClose() && aStream.mThis.mPos < aStream.mSource.length()) {
				// A nested open delimiter gives a reference whose name is the nested expression.
				if (aStream.isOpen()) {
					item = new ValueParm(aStream.mMark, REF_DIRECT);
					((ValueParm)item).mParam = aStream.getParameter(NO_OPTION);
				}
				else switch (aStream.mSource.charAt(aStream.mThis.mPos)) {

					// An unrecognized symbolic gives null here; the Reference then has a null
					// value.
					case '$':		   						
					item = aStream.getSymbolic(false);
					break;
					
					case 'P':
					case 'p':
					// A p not followed by param. falls through and is read as an ordinary name.
					if (aStream.matchPrefix("param.")) {
						item = new ValueParm(aStream.mMark, REF_PARAMETER);
						((ValueParm)item).mParam = aStream.getParameter(PARSE_IMMEDIATE);
						break;
					}
					// fall through to default:
										
					default:
					item = new ValueParm(aStream.mMark, REF_DIRECT);
					((ValueParm)item).mParam = aStream.getParameter(NO_OPTION);
					break;
				}
			}
			else {
				// Missing name: a NO_OPTION Value is used so the Reference is never without a
				// value.
				aStream.reportError(aStream.mMark, "Stream.Parser-ReferenceMissing");
				item = new Value(aStream.mMark, NO_OPTION);
			}

			// Embedded references are closed here; symbolics already carry their own end.
			if (aFirst == OPT_EMBED) {
				aStream.findCloseOfDirective(true);
				if (item != null && item.mFinish == -1) {
					item.mFinish = aStream.mThis.mPos;
				}
				return item;
			}

			if (item != null) {
				item.mFinish = aStream.mThis.mPos;
			}

			reference.mValue = item;
			
			aStream.skipSpace();
			
			// Formats are read only after a name and only when the directive is not already
			// closed.
			if (item != null && ! aStream.isClose()) {
				switch (item.mOption) {
					case REF_DIRECT:
					case REF_RELATIVE:
					case REF_CURRENT:
					// The whole words display and input may be followed by a stream name: {x
					// display myStream}. A shorter form such as disp fails this whole-word test
					// and is taken below as a format option without a stream name.
					if (aStream.matchIdentifier("display")) {
						reference.mFormatCode = FMT_DISPLAY;
						reference.mStreamName = aStream.getParameter(CONCATENATE);
						aStream.findCloseOfDirective(true);
						reference.mFinish = aStream.mThis.mPos;
						return reference;
					}
			
					if (aStream.matchIdentifier("input")) {
						reference.mFormatCode = FMT_INPUT;
						reference.mStreamName = aStream.getParameter(CONCATENATE);
						aStream.findCloseOfDirective(true);
						reference.mFinish = aStream.mThis.mPos;
						return reference;
					}
					
					default:
				}
				
				// An optional as, followed by an optional =, may come before the format: {x as
				// lit} gives FMT_LITERAL.
				if (aStream.matchIdentifier("as")) {
					aStream.skipSpace();
				
					if (aStream.mThis.mPos < aStream.mSource.length() && 
								aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
						aStream.mThis.mPos++;
						aStream.skipSpace();
					}
				}
				
				// matchOption accepts any prefix, so the order of tests decides short forms: s
				// means stream, and show needs at least sh.
				if (aStream.matchOption("display")) {
					reference.mFormatCode = FMT_DISPLAY;
				}
				else if (aStream.matchOption("input")) {
					reference.mFormatCode = FMT_INPUT;
				}
				else if (aStream.matchOption("literal")) {
					reference.mFormatCode = FMT_LITERAL;
				}
				else if (aStream.matchOption("normal")) {
					reference.mFormatCode = FMT_NORMAL;
				}
				else if (aStream.matchOption("stream")) {
					reference.mFormatCode = FMT_STREAM;
				}
				else if (aStream.matchOption("block")) {
					reference.mFormatCode = FMT_BLOCK;
				}
				else if (aStream.matchOption("text")) {
					reference.mFormatCode = FMT_TEXT;
				}
				// show is the same as display:
				else if (aStream.matchOption("show")) {
					reference.mFormatCode = FMT_DISPLAY;
				}
			}
			
			aStream.findCloseOfDirective(true);		
			reference.mFinish = aStream.mThis.mPos;
			return reference;
		}
	};

	private static Directive oSave = new Directive("save") {
	
		// {save name = value} or {save name value}; both parts are required.
		public Item parse(Stream.Parser aStream, byte aOption) {
			Save item = new Save(aStream.mMark);
			// Reading the name stops at = or whitespace; the value is then read with an optional
			// leading =.
			item.mName = aStream.getParameter(NO_OPTION);
			item.mValue = aStream.getParameter(PARSE_VALUE);
			
			if (item.mName == null || item.mValue == null) {
				aStream.reportError(aStream.mMark, "Stream.Parser-SaveSyntax");
			}
			aStream.findCloseOfDirective(true);
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};

	// reads options on start
	private static Directive oURL = new Directive("url") {
	
		// The first word is either an option or an action. The action is read with PARSE_URL so &
		// and = stay inside it, as in {url page?a=1&b=2 context}.
		public Item parse(Stream.Parser aStream, byte aOption) {
			URL item = new URL(aStream.mMark);
			aStream.skipSpace();
			// matchOption accepts any prefix here too, so a first word such as p or c is taken as
			// an option rather than an action.
			item.mOptions = checkForOption(aStream);
			if (item.mOptions == NO_OPTION) {
				// With no leading option there may be an action; any number of options can follow
				// it.
				item.mAction = aStream.getParameter(PARSE_URL);
			}

			byte option;

			for (; ; ) {
				aStream.skipSpace();
				option = checkForOption(aStream);
				if (option == NO_OPTION) {
					break;
				}
				item.mOptions |= option;
			}
			aStream.findCloseOfDirective(true);
			item.mFinish = aStream.mThis.mPos;
			// transid also sets the frame flag.
			if ((item.mOptions & URL_TRANSID) != NO_OPTION) {
				item.mOptions |= URL_FRAME; // TransId => Frame
			}
			return item;
		}

		// Tested in this order, so l gives long, c context, t transid, p primary and f frame.
		byte checkForOption(Stream.Parser aStream) {
			if (aStream.matchOption("long")) {
				return URL_LONG;
			}
			else if (aStream.matchOption("context")) {
				return URL_CONTEXT;
			}
			else if (aStream.matchOption("transid")) {
				return URL_TRANSID;
			}
			else if (aStream.matchOption("primary")) {
				return URL_PRIMARY;
			}
			else if (aStream.matchOption("frame")) {
				return URL_FRAME;
			}
			else {
				return NO_OPTION;
			}
		}
	};
	
	private static BlockDirective oAssert = new BlockDirective("assert", true) {
	
		// Each clause is a list whose first element is its assert spec and whose other elements
		// are the clause body; {else ...} starts the next clause and its spec is read after else.
		public Item parse(Stream.Parser aStream, byte aOption) {
			Assert item = new Assert(aStream.mMark);
			item.mClauses = new ArrayList();			
			byte opt;
			
			do {
				aStream.skipSpace();
				aStream.mMark.set(aStream.mThis);
				ValueParm assertSpec = null;
				// Only class is a known assert; for any other word the spec stays null and the
				// word is reported.
				if (aStream.matchIdentifier("class")) {
					assertSpec = new ValueParm(aStream.mMark, ASSERT_CLASS);	
					assertSpec.mParam = aStream.getParameter(CONCATENATE);
				}
				else if (! aStream.isClose()) {
					// A bare {else} reaches neither branch and gets a null spec without a report.
					while (aStream.mThis.mPos < aStream.mSource.length() && 
								Character.isJavaIdentifierPart(aStream.mSource.charAt(aStream.mThis.mPos))) {
						aStream.mThis.mPos++;
					}
					aStream.reportError(aStream.mMark, "Stream.Parser-UnknownAssert\t" + 
								aStream.mSource.substring(aStream.mMark.mPos, aStream.mThis.mPos));
				}
				aStream.findCloseOfDirective(true);
				if (assertSpec != null) assertSpec.mFinish = aStream.mThis.mPos;
				aStream.mMark.set(aStream.mThis);
				List clause = new ArrayList();
				// The spec, null or not, always takes index 0, which HTML parsing relies on when
				// it scans clauses from index 1.
				clause.add(assertSpec);
				// The body ends at the first end or else of this block.
				opt = aStream.parseSource(clause, this);
				item.mClauses.add(clause);
			}
			while (opt == OPT_ELSE);
			
			if (opt != OPT_END) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tAssert");
			}
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};

	private static BlockDirective oForEach = new BlockDirective("foreach", false) {
	
		// {foreach inpage=X} or {foreach inpage=$page} iterates page properties; otherwise
		// {foreach [in=] reference} iterates a reference. The body is parsed up to the matching
		// end, with no else.
		public Item parse(Stream.Parser aStream, byte aOption) {
			ForEach item = new ForEach(aStream.mMark);
			
			aStream.skipSpace();
			// $page is stored as a null parameter.
			if (aStream.matchIdentifier("inpage")) {
				item.mSpec = new ValueParm(aStream.mMark, EACH_PROPERTY);
				aStream.skipSpace();
				if (aStream.mThis.mPos < aStream.mSource.length() && 
						aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
					aStream.mThis.mPos++;
					aStream.skipSpace();
				}
				aStream.mMark.set(aStream.mThis);
				if (aStream.isClose()) {
					aStream.reportError(aStream.mMark, "Stream.Parser-ForEachReferenceMissing");
				}
				else if (aStream.matchIdentifier("$page")) {
					// A null parameter stands for the page itself.
					item.mSpec.mParam = null;
				}
				else {
					item.mSpec.mParam = aStream.getParameter(NO_OPTION);
				}
			}
			else {
				// The in keyword and the = after it are both optional.
				item.mSpec = new ValueParm(aStream.mMark, EACH_REFERENCE);
				if (aStream.matchIdentifier("in")) {
					aStream.skipSpace();
					if (aStream.mThis.mPos < aStream.mSource.length() && 
								aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
						aStream.mThis.mPos++;
						aStream.skipSpace();
					}
				}		
				aStream.mMark.set(aStream.mThis);
				if (aStream.isClose()) {
					aStream.reportError(aStream.mMark, "Stream.Parser-ForEachReferenceMissing");
				}
				else if (aStream.isOpen()) {
					item.mSpec.mParam = aStream.getParameter(NO_OPTION);
				}
				else if (aStream.matchIdentifier("$this")) {
					// matchIdentifier has already passed $this, so the relative parameter below
					// starts at the dot, as in getSymbolic.
					if (aStream.mThis.mPos < aStream.mSource.length() && 
								aStream.mSource.charAt(aStream.mThis.mPos) == '.') {
						item.mSpec.mParam = new ValueParm(aStream.mMark, REF_RELATIVE);
						((ValueParm)item.mSpec.mParam).mParam = 
								aStream.getParameter(PARSE_IMMEDIATE);
					}
					else {
						item.mSpec.mParam = new Value(aStream.mMark, REF_CURRENT);
					}
					item.mSpec.mParam.mFinish = aStream.mThis.mPos;
				}
				else {
					item.mSpec.mParam = new ValueParm(aStream.mMark, REF_DIRECT);
					((ValueParm)item.mSpec.mParam).mParam = aStream.getParameter(NO_OPTION);
					item.mSpec.mParam.mFinish = aStream.mThis.mPos;
				}
			}
			aStream.findCloseOfDirective(true);
			item.mSpec.mFinish = aStream.mThis.mPos;
			
			item.mBody = new ArrayList();
			aStream.mMark.set(aStream.mThis);
			byte opt = aStream.parseSource(item.mBody, this);
			if (opt != OPT_END) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tForEach");
			}
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};

	private static BlockDirective oWhen = new BlockDirective("when", true) {
	
		// Each clause is a list: its condition at index 0, null for an unconditional else, then
		// its body. {else cond} continues the chain.
		public Item parse(Stream.Parser aStream, byte aOption) {
			When item = new When(aStream.mMark);
			
			item.mClauses = new ArrayList();
			byte opt;
			List clause;
			Locator condLoc = new Locator();
			do {
				condLoc.set(aStream.mThis);
				Item cond = aStream.getConditional();
				
				// Only the first clause must have a condition.
				if (cond == null && item.mClauses.size() == 0) {
					aStream.reportError(condLoc, "Stream.Parser-WhenMissingCond");
				}
				
				aStream.findCloseOfDirective(true);
				clause = new ArrayList();
				// The condition goes first so that HTML parsing can scan each clause from index 1.
				clause.add(cond);
				aStream.mMark.set(aStream.mThis);
				opt = aStream.parseSource(clause, this);
				// An unconditional clause followed by another else, as in {when a}x{else}y{else
				// b}z{/when}, is reported.
				if (cond == null && opt != OPT_END && item.mClauses.size() > 0) {
					aStream.reportError(condLoc, "Stream.Parser-UnconditionalElseNotLast");
				}
				item.mClauses.add(clause);
			}
			while (opt == OPT_ELSE);
			
			if (opt != OPT_END) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tWhen");
			}
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};

	private static BlockDirective oWith = new BlockDirective("with", false) {
	
		// Spec forms: page with a page name; embeddedpage, target, or reference (the default,
		// where the keyword is optional), then an optional = and the value.
		public Item parse(Stream.Parser aStream, byte aOption) {
			With item = new With(aStream.mMark);		
			
			aStream.skipSpace();
			// The page name is read with an optional leading =.
			if (aStream.matchIdentifier("page")) {
				item.mSpec = new ValueParm(aStream.mMark, WITH_PAGE);
				item.mSpec.mParam = aStream.getParameter(CONCATENATE);
				
				if (item.mSpec.mParam == null) {
					aStream.reportError(aStream.mMark, "Stream.Parser-WithPageMissing");
				}
			}
			else {
				// After one of these keywords the value may take several forms, each checked
				// below.
				if (aStream.matchIdentifier("embeddedpage")) {
					item.mSpec = new ValueParm(aStream.mMark, WITH_EMBED_PAGE);
				}
				else if (aStream.matchIdentifier("target")) {
					item.mSpec = new ValueParm(aStream.mMark, WITH_TARGET);
				}
				else {
					item.mSpec = new ValueParm(aStream.mMark, WITH_REFERENCE);
					aStream.matchIdentifier("reference");
				}
				aStream.skipSpace();
				
				if (aStream.mThis.mPos < aStream.mSource.length() && 
							aStream.mSource.charAt(aStream.mThis.mPos) == '=') {
					aStream.mThis.mPos++;
					aStream.skipSpace();
				}
				
				aStream.mMark.set(aStream.mThis);
				// The value is either a nested directive, $this, $this.property, param.name,
				// $none, or a plain name.
				if (aStream.isClose()) {
					aStream.reportError(aStream.mMark, "Stream.Parser-WithReferenceMissing");
				}
				else if (aStream.isOpen()) {
					item.mSpec.mParam = new ValueParm(aStream.mMark, REF_DIRECT);
					((ValueParm)item.mSpec.mParam).mParam = aStream.getParameter(NO_OPTION);
					item.mSpec.mParam.mFinish = aStream.mThis.mPos;
				}
				else if (aStream.matchIdentifier("$this")) {
					// The parameter text keeps its leading dot, as $this.items gives .items.
					if (aStream.mThis.mPos < aStream.mSource.length() && 
								aStream.mSource.charAt(aStream.mThis.mPos) == '.') {
						item.mSpec.mParam = new ValueParm(aStream.mMark, REF_RELATIVE);
						((ValueParm)item.mSpec.mParam).mParam = aStream.getParameter(PARSE_IMMEDIATE);
						item.mSpec.mParam.mFinish = aStream.mThis.mPos;
					}
					else if (item.mSpec.mOption == WITH_REFERENCE) {
						// The reference form does not allow a bare $this.
						aStream.reportError(aStream.mMark, "Stream.Parser-With-This");
					}
					else {
						item.mSpec.mParam = new Value(aStream.mMark, REF_CURRENT);
						item.mSpec.mParam.mFinish = aStream.mThis.mPos;
					}
				}
				else if (aStream.matchPrefix("param.")) {
					// param. and $none are accepted only for a target.
					if (item.mSpec.mOption == WITH_TARGET) {
						item.mSpec.mParam = new ValueParm(aStream.mMark, REF_PARAMETER);
						((ValueParm)item.mSpec.mParam).mParam = aStream.getParameter(PARSE_IMMEDIATE);
					}
					else {
						aStream.reportError(aStream.mMark, "Stream.Parser-WithParam");
					}
				}
				else if (aStream.matchIdentifier("$none")) {
					if (item.mSpec.mOption == WITH_TARGET) {
						item.mSpec.mParam = new Value(aStream.mMark, TARGET_NONE);
						item.mSpec.mParam.mFinish = aStream.mThis.mPos;
					}
					else {
						aStream.reportError(aStream.mMark, "Stream.Parser-With-None");
					}
				}
				else {
					// Any other text is a plain reference name.
					item.mSpec.mParam = new ValueParm(aStream.mMark, REF_DIRECT);
					((ValueParm)item.mSpec.mParam).mParam = aStream.getParameter(NO_OPTION);
					item.mSpec.mParam.mFinish = aStream.mThis.mPos;
				}
			}
			aStream.findCloseOfDirective(true);
			item.mSpec.mFinish = aStream.mThis.mPos;

			item.mBody = new ArrayList();
			aStream.mMark.set(aStream.mThis);
			byte opt = aStream.parseSource(item.mBody, this);
			if (opt != OPT_END) {
				aStream.reportError(item, "Stream.Parser-OpenEnded\tWith");
			}
			item.mFinish = aStream.mThis.mPos;
			
			return item;
		}
	};

	private static Directive oHint = new Directive("hint") {
	
		public Item parse(Stream.Parser aStream, byte aOption) {
			Hint item = new Hint(aStream.mMark);
										
			aStream.skipSpace();
			// Only assert$this is a known hint; any other text is skipped by findCloseOfDirective,
			// which reports it.
			if (aStream.mThis.mPos < aStream.mSource.length() && aStream.matchIdentifier("assert$this")) {
				item.mHint = HINT_INCLUDED;
				item.mQualifier = aStream.getParameter(NO_OPTION);
				aStream.skipSpace();
			}
			aStream.findCloseOfDirective(true);
			item.mFinish = aStream.mThis.mPos;
			return item;
		}
	};

	// =============================================================================

	// directives recognized at block level, in match order:
	protected static Directive[] allDirectives = {
		oWhen, 
		oWith, 			
		oForEach,
		oInclude,
		oSave,
		oURL,
		oAssert,
		oComment, 
		oJava, 
		oLiteral, 
		oDelimiters, 
		oReference,
		oLookup,
		oHint
	};
	
	// directives recognized when embedded in values:
	protected static Directive[] embedDirectives = { 
		oReference,
		oLookup
	};

	// =============================================================================

	// HTML tag handlers

	protected static Command oOther = new Command(null) {
			
		// Skips the attributes of any tag not handled otherwise, and of every end tag; with no
		// names, the null spec array is never touched.
		private final String[] mNoNames = new String[0];
		
		public void parse (HTMLParser aParser) {
			aParser.parseStartTag(mNoNames, null);
		}
	};
	
	protected static Command oHTMLComment = new Command(null) {	
		public void parse (HTMLParser aParser) {
			// Counts consecutive hyphens: > ends the comment only after two or more, and
			// whitespace between hyphens keeps the count unless exactly one hyphen came before it,
			// so -- > also closes it.
			int hyphens = 0;
			
			while (aParser.haveNext(true)) {
				switch (aParser.mChar) {
					case '-':
					hyphens++;
					continue;
					
					case '>':
					// A > without enough hyphens resets the count and the scan goes on.
					if (hyphens > 1) {
						return;
					}
					break;
					
					default:
					// Any other character resets the count.
					if (Character.isWhitespace(aParser.mChar) && hyphens != 1) {
						continue;
					}
				}
				hyphens = 0;
			}
			aParser.reportError(aParser.mMark, "Stream.HTMLParser-OpenEndedHTMLComment");
		}
	};
	
	private static Command oForm = new Command("form") {
	
		private final String[] mAttrNames = { "action", "method", "target" };

		// Adds zero-width inserts after the last attribute for a missing target, a missing action
		// and a missing method, in that order, then an HTML_FORM_PARAMS insert just after the >.
		// The params insert is only added when the action is missing or a url directive and the
		// method is missing or post.
		public void parse (HTMLParser aParser) {
			int fromIndex = aParser.mIndex;		
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);
			
			// Index 0 is action, 1 method, 2 target, as in mAttrNames.
			if (attrSpecs[2] == null) {
				HTMLInsert target = new HTMLInsert(aParser.mMark, HTML_FORM_TARGET);
				target.mFinish = target.mPos;
				aParser.replaceInList(fromIndex, target);
			}
			
			if (attrSpecs[0] == null) {
				HTMLInsert action = new HTMLInsert(aParser.mMark, HTML_FORM_ACTION);
				action.mFinish = action.mPos;
				aParser.replaceInList(fromIndex, action);
			}
			else if (attrSpecs[0].mValue == null || attrSpecs[0].mValue.mType != TYPE_URL) {
				// An action that is not a url directive ends the handling, after any target
				// insert.
				return;
			}
			
			if (attrSpecs[1] == null) {
				HTMLInsert method = new HTMLInsert(aParser.mMark, HTML_FORM_METHOD);
				method.mFinish = method.mPos;
				aParser.replaceInList(fromIndex, method);
			}
			else if (attrSpecs[1].mValue == null || ! aParser.valueMatches(attrSpecs[1].mValue, "post")) {
				return;
			}
	
			// The tag scan stops on >, so incrementing mPos places this zero-width insert just
			// after it.
			HTMLInsert params = new HTMLInsert(aParser.mThis, HTML_FORM_PARAMS);
			params.mFinish = ++params.mPos;
			aParser.replaceInList(fromIndex, params);
		}
	};
		
	private static Command oFrame = new Command("frame") {
	
		private final String[] mAttrNames = { "noresize", "scrolling" };
	
		// The noresize attribute, and scrolling only when its value is no, each become an
		// HTML_SHOWME_OMITS insert that replaces the attribute's text and keeps that text as its
		// parameter.
		public void parse (HTMLParser aParser) {
			int fromIndex = aParser.mIndex;		
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);	
			
			if (attrSpecs[0] != null) {
				HTMLInsert showMe = new HTMLInsert(attrSpecs[0], HTML_SHOWME_OMITS);
				showMe.mFinish = attrSpecs[0].mFinish;
				showMe.mParam = new Source(attrSpecs[0], attrSpecs[0].mFinish);
				aParser.replaceInList(fromIndex, showMe);
			}
			
			// Only a plain Source value can equal no.
			if (attrSpecs[1] != null && aParser.valueMatches(attrSpecs[1].mValue, "no")) {
				HTMLInsert showMe = new HTMLInsert(attrSpecs[1], HTML_SHOWME_OMITS);
				showMe.mFinish = attrSpecs[1].mFinish;
				showMe.mParam = new Source(attrSpecs[1], attrSpecs[1].mFinish);
				aParser.replaceInList(fromIndex, showMe);
			}
		}
	};

	private static Command oInput = new Command("input") {
	
		private final String[] mAttrNames = { "type", "name", "value", "checked" };
	
		// Handles input tags: every text-like input gets a name insert; radio and checkbox inputs
		// with a value also get a checked-state insert and, when the name gives a direct target,
		// inserts that set and clear it around the tag.
		public void parse(HTMLParser aParser) {
			// mThis is just after the tag name here, which is where the set-target and
			// checked-state inserts go.
			Locator begin = aParser.mThis.copy();
			int fromIndex = aParser.mIndex;		
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);
			
			byte inputType = NO_OPTION;
			
			// Without a type attribute the input is handled like text.
			if (attrSpecs[0] != null) {
				Item type = attrSpecs[0].mValue;
				
				// A computed type cannot be classified, so the tag is left as it is.
				if (type == null || type.mType != TYPE_SOURCE) {
					return;
				}
				
				// Radio and checkbox set the state code; text, hidden and password only get a
				// name; any other type gets nothing.
				if (aParser.valueMatches(type, "radio")) {
					inputType = HTML_CHECKED;
				}
				else if (aParser.valueMatches(type, "checkbox")) {
					inputType = HTML_CHECKBOX;
				}
				else if (! aParser.valueMatches(type, "text") && 
							! aParser.valueMatches(type, "hidden") && 
							! aParser.valueMatches(type, "password")) {
					return;
				}
			}

			// The name insert is added for every handled type, before the state checks.
			HTMLInsert name = aParser.addNameInsert(fromIndex, attrSpecs[1]);
			
			// A checked state needs a radio or checkbox, a usable name and a value attribute.
			if (inputType == NO_OPTION || name == null || attrSpecs[2] == null) {
				return;
			}
			
			boolean rememberDefault = true;

			// A name that gives a target must be a direct reference; the target is moved from the
			// name insert to a set insert before the attributes and cleared by an insert right
			// after the >.
			if (name.mParam != null) {				
				if (((Value)name.mParam).mOption != REF_DIRECT) {
					return;
				}
				rememberDefault = false;
				HTMLInsert target = new HTMLInsert(begin, HTML_TARGET_SET);
				target.mParam = name.mParam;
				target.mFinish = target.mPos;
				name.mParam = null;
				aParser.replaceInList(fromIndex, target);
				
				// The tag scan stopped on >, so incrementing mPos places the clearing insert just
				// after it.
				target = new HTMLInsert(aParser.mThis, HTML_TARGET_CLEAR);
				target.mFinish = ++target.mPos;
				aParser.replaceInList(fromIndex, target);
			}
			
			HTMLInsert check = null;

			if (attrSpecs[3] != null) {
				// A checkbox's checked attribute is removed from the text; a radio's is replaced
				// by the state insert itself.
				if (inputType == HTML_CHECKBOX) {
					aParser.removeFromList(fromIndex, attrSpecs[3]);
					if (rememberDefault) {
						inputType = HTML_CHECKBOX_DEFAULT;
					}
				}
				else {
					if (rememberDefault) {
						inputType = HTML_CHECKED_DEFAULT;
					}
					check = new HTMLInsert(attrSpecs[3], inputType);
					check.mFinish = attrSpecs[3].mFinish;
				}
			}
			// Without a checked attribute the state insert goes after the tag name at zero width.
			if (check == null) {	
				check = new HTMLInsert(begin, inputType);
				check.mFinish = check.mPos;
			}
			
			// The state insert compares against the value attribute's value.
			check.mParam = attrSpecs[2].mValue;
			aParser.replaceInList(fromIndex, check);
		}
	};

	private static Command oOption = new Command("option") {
	
		private final String[] mAttrNames = { "value", "selected" };
	
		// Only options with a value get an insert: zero-width after the last attribute, or, when
		// selected is present, one that replaces that attribute and uses the _DEFAULT code.
		public void parse(HTMLParser aParser) {
			int fromIndex = aParser.mIndex;			
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);
	
			if (attrSpecs[0] == null) {
				return;
			}
			
			HTMLInsert select = null;
			
			if (attrSpecs[1] == null) {
				select = new HTMLInsert(aParser.mMark, HTML_SELECTED);				
				select.mFinish = select.mPos;
			}
			else {
				select = new HTMLInsert(attrSpecs[1], HTML_SELECTED_DEFAULT);
				select.mFinish = attrSpecs[1].mFinish;
			}
			select.mParam = attrSpecs[0].mValue;
			aParser.replaceInList(fromIndex, select);
		}
	};

	protected static Command oSelect = new Command("select") {
		private final String[] mAttrNames = { "name" };
		// Adds the name insert; if the name gives a target, a set-target insert goes before the <
		// and the next </select> gets a clearing insert.
		public void parse (HTMLParser aParser) {
			// mMark is still on the tag's < when the handler starts.
			Locator before = aParser.mMark.copy();
			int fromIndex = aParser.mIndex;			
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);
			
			HTMLInsert name = aParser.addNameInsert(fromIndex, attrSpecs[0]);
			
			// No name value or no target: nothing more to add.
			if (name == null || name.mParam == null) {
				return;
			}
			
			HTMLInsert target = new HTMLInsert(before, HTML_TARGET_SET);
			target.mParam = name.mParam;
			target.mFinish = target.mPos;
			name.mParam = null;
			aParser.replaceInList(fromIndex, target);

			// Read by parseHTML at the next </select> end tag.
			aParser.mSelectTarget = true;
		}
	};

	// no target mechanism, just record the name
	private static Command oTextarea = new Command("textarea") {
		private final String[] mAttrNames = { "name" };
		// Only records the name through addNameInsert; no target inserts are added for this tag.
		public void parse (HTMLParser aParser) {
			int fromIndex = aParser.mIndex;				
			HTMLAttribute[] attrSpecs = new HTMLAttribute[mAttrNames.length];
			aParser.parseStartTag(mAttrNames, attrSpecs);
			aParser.addNameInsert(fromIndex, attrSpecs[0]);
		}
	};

	// =============================================================================

	// HTML tags handled, in match order:

	protected static Command[] allCommands = {
		oInput, 
		oOption, 
		oSelect, 
		oTextarea, 
		oFrame, 
		oForm
	};

}

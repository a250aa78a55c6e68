/*
 * Turns message descriptors into display text for the thread it is built with. A descriptor is a
 * tab-separated string holding a message name and its parameters, optionally prefixed by a
 * bracketed class and property. The name is resolved either to a Rule-Message page read from the
 * thread's database or to a localized dictionary value. Placeholders in the text are filled from
 * the parameters, or from property values that are run through a stream rule. When no text is
 * found, a "** name\tparms" fallback is returned and may be recorded as a Log-UndefinedMessage
 * instance. A single flag, mPerformingDBOp, blocks nested lookups and logging while a database
 * call is in progress.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessageEvaluator {

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MessageEvaluator.java,v 1.15 2006/06/05 14:55:26 devuser Exp $");
	private static final LogHelper oLog = new LogHelper(MessageEvaluator.class);
	/**
	 * Lookups use a strict less-than test, so a name of exactly 255 characters or more is never
	 * looked up and is treated as missing.
	 */
	private static final int MSG_NAME_MAX_LENGTH = 255;

	/**
	 * Set while a database operation is in progress; suppresses nested
	 * message lookups and the logging of missing messages.
	 */
	private boolean mPerformingDBOp = false;
	/**
	 * Written by extractPositionalParameters and read by getPositionalParameter during
	 * getRuleObjMessage. It is replaced only when non-empty parameters are supplied, so a later
	 * call without parameters still sees the array from the previous call.
	 */
	private String[] mPositionalParameters = null;
	private final PRThread mThread;
	
	//
	// ==========================================
	//  local constants
	// ==========================================
	//
	   /**
			* Message Parameter Type "Name"
		 */
	private static final String sMsgParmTypeName = "Name";
	   /**
			* Message Parameter Type "Number"
		 */
	private static final String sMsgParmTypeNumber = "Number";
	   /**
			* Message Parameter Type "Text"
		 */
	private static final String sMsgParmTypeText = "Text";
	   /**
			* Message Parameter Type "Message"
		 */
	private static final String sMsgParmTypeMessage = "Message";

	/**
	 * Returns the 1-based positional parameter named by aEntry, or "" if it is not set.
	 */
	private String getPositionalParameter(String aEntry) {
		int idx = -1;     
		try {
			// The entry is the text between the braces of a {n} placeholder. A non-numeric entry
			// returns visible marker text instead of throwing.
			idx = Integer.parseInt(aEntry );
		}
		catch (NumberFormatException nfe) {
			return "*P" + aEntry + " bad parameter!*";
		}
		// Placeholders are 1-based. For example "2" becomes index 1 and selects the second
		// parameter, while "0" or a number past the end yields "".
		--idx;
		return (mPositionalParameters != null && idx >= 0 && mPositionalParameters.length > idx) ? 
				mPositionalParameters[idx] : "";
	}
	/**
	 * Splits the tab separated aValue into the positional parameters and
	 * returns the first one.
	 */
	private String extractPositionalParameters(String aValue) {
		int[] starts = IntArrayFactory.acquire(10);
		int[] ends = IntArrayFactory.acquire(10);
		int start = 0;
		int idx = 0;
		starts[idx] = 0;
		//determine start/end positions
		int pos;
		// Records where each tab-separated field starts and ends. For "a\tb\t\tc" (tabs at 1, 3
		// and 4, length 6) this gives starts [0,2,4,5] and ends [1,3,4,6].
		while ( (pos=aValue.indexOf("\t", start) ) > -1 ) {
			ends[idx] = pos;
			start = pos + 1;
              starts[++idx] = start;
		}
		// The last field always runs to the end of the string, even when no tab was found.
		ends[idx] = aValue.length();
		// extract substrings
		mPositionalParameters = new String[idx + 1];
		// Walks back from the last field. A zero-length field becomes "", so the example above
		// yields {"a","b","","c"}.
		for (; idx > -1; idx--) {
			int s = starts[idx];
			int e = ends[idx];
			int len = e - s;
			String result = len < 1 ? "" : aValue.substring(s, e);
			mPositionalParameters[idx] = result;
		}
		// Both pooled arrays are released here, once every substring has been taken from them.
		IntArrayFactory.release(starts);
		IntArrayFactory.release(ends);
		return (mPositionalParameters != null && mPositionalParameters.length >= 1) ? 
			mPositionalParameters[0] : "";
	}

	/**
	 * Every database, API, dictionary and context access in this evaluator goes through this
	 * thread.
	 */
	public MessageEvaluator(PRThread aThread) {
	   this.mThread = aThread;
	}

   /**
    * A non-null aMessage is returned unchanged. Otherwise the text is built from the name and
    * parameters. With name null and parameters "x", the name becomes "", the lookup returns null
    * for an empty name, and the fallback yields "** \tx".
    */
   String getMessage(int aSeverity, String aMessage, String aMessageName, String aMessageParms)
   {
      // If there's no real message, generate it from the supplied ones.
      if (aMessage == null)
      {
         if ((aMessageName != null && aMessageName.length() != 0) || (aMessageParms != null && aMessageParms.length() != 0))
         {
            // Try to get the real message from the message name and parms
            if (aMessageName == null)
            {
               // The private lookup below rejects a null name, so it is replaced by an empty
               // string first.
               aMessageName = "";
            }
            // Resolves to the private (String, String) overload, which returns null when no
            // Rule-Message page is found.
            aMessage = getRuleMessage(aMessageName, aMessageParms);
            if (aMessage == null)
            {
               // If the message can't be built, we'll generate it.
               aMessage = handleMissingRuleMessage(null, aMessageName, aMessageParms, aSeverity, mThread.getDatabase());
            }
         }
         else
         {
            // If no message, then blank it out.
            aMessage = "";
         }
      }

      return aMessage;
   }
   
	/**
	 * Expands a list of message descriptors into a single newline
	 * separated String.
	 **/
	public String getRuleMessage (List aMessageDescriptors)
	{
	   // A null or empty list gives "" rather than an empty separator.
	   if (aMessageDescriptors != null && !aMessageDescriptors.isEmpty())
		{
			StringBuffer expandedRuleMessages = StringBufferFactory.acquire(1024);
			//Iterate through the objects and expand the messages
			Iterator iter = aMessageDescriptors.iterator();
			while (iter.hasNext()) 
			{
				// Each element is handled as one full descriptor, so it may use either the plain
				// form or the bracketed class.property form.
				String message = getRuleMessage((String) iter.next());
				// The separator depends on the buffer length. If the first message expands to "",
				// no newline is put before the second, so ["", "b"] gives "b".
				if (expandedRuleMessages.length() > 0) 
				{
					// messages are separated by newlines
					expandedRuleMessages.append("\n");
				}
				expandedRuleMessages.append(message);
			}	
			String msg = StringBufferFactory.exchangeForString(expandedRuleMessages);
			return msg;
		}
		return "";
	}
   
	
	public String getRuleMessage(String aMsgDescr) {
	   // Two forms are accepted: "name\tparms", or "\t[Class.prop]name\tparms" as built by
	   // packageNewStyleMessageParams. The bracketed form is recognised only when the tab is the
	   // very first character.
	   int beginParms = aMsgDescr.indexOf('\t');
      String className = null;
	   String fieldName = null;
	   String expandedMsg = null;
	   String msgParms;
	   String msgName;

	   /*
	    * Use tab character as delimeter
	    * beginParms is used as index for the first tab character.
	    */
	   if (beginParms == 0 && aMsgDescr.length() > 1 && aMsgDescr.charAt(1) == '[') {
	      // Takes the first ']' in the whole descriptor. For "\t[Work.Amount]TooLarge\t5" this
	      // gives field "Work.Amount", class "Work", field name "Amount", message "TooLarge" and
	      // parameters "5".
	      int endFieldName = aMsgDescr.indexOf(']');
	      fieldName = aMsgDescr.substring(beginParms + 2, endFieldName);
	      /* 
	       * Split "Class.property"; without a class name the base class is used.
	       */
	      int pos;
	      if ((pos = fieldName.indexOf('.')) > 0) {
            className = fieldName.substring(0, pos);
	         fieldName = fieldName.substring(pos + 1);
	      } else {
            // pos is 0 for ".prop" and -1 when there is no dot; in both cases the base class is
            // used.
            if (pos == 0) {
	            // for empty className, remove leading '.'
	            fieldName = fieldName.substring(1);
            }
	         className = "@baseclass";
	      }

	      /* set (begin) to the start of parms */
	      beginParms = aMsgDescr.indexOf('\t', endFieldName);

         /* determine the message name and the parms */
	      msgParms = null;
         if (beginParms > -1) {
            msgParms = aMsgDescr.substring(beginParms + 1);
         } else {
            // With no parameters, the message name runs to the end of the descriptor.
            beginParms = aMsgDescr.length();
         }

         msgName = aMsgDescr.substring(endFieldName + 1, beginParms);

	      // The bracketed form looks the name up as a localized field value, not as a
	      // Rule-Message.
	      expandedMsg = getRuleObjMessage(className, fieldName, msgName, msgParms);
	   } else {
	      if (beginParms > -1) {
			msgName = aMsgDescr.substring(0, beginParms);
			msgParms = aMsgDescr.substring(beginParms + 1);
	      } else {
		      msgName = aMsgDescr;
		      msgParms = null;
	      }
		
	      expandedMsg = getRuleMessage(msgName, msgParms);	
	   }

	   if (expandedMsg==null)
	   {
	   		// Used when either lookup returns null. Passing the field name leaves out the "** "
	   		// prefix for the class.property form.
	   		expandedMsg = handleMissingRuleMessage(fieldName, msgName, msgParms,
	   			30, mThread.getDatabase());
	   }
		
		return expandedMsg;
	}

	/**
	 * Looks up a Rule-Message by name and expands it with the given
	 * parameters into a single String; returns null if no message is found.
	 */	
	private String getRuleMessage(String aMessageName, String aMessageParms) {
      
      // Both the name and the thread's database must be non-null; otherwise
      // InvalidParameterException is thrown before any parsing.
      Database db = mThread.getDatabase();

      // Check arguments
		if (aMessageName == null) {
	      throw new InvalidParameterException("aMessageName", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
      }

      if (db == null) {
	      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
      }

	   /* 
	    * Since this is called indirectly from getRuleMessage(), some of this may be redundant.
	    * Split the message name and the message parms.
	    */	
	   int beginParms = aMessageName.indexOf('\t');
      // A tab inside the name takes precedence and replaces any parameters passed separately.
      if (beginParms > -1) {
	      aMessageParms = aMessageName.substring(beginParms + 1);
	      aMessageName = aMessageName.substring(0, beginParms);
      }

      if (aMessageName.length() == 0) {
         return null;
      }

      if (aMessageParms == null) {
         aMessageParms = "";
      }

      // Get the message text and parameter list from the database
      ClipboardPage msgPage = null;
	  // Skip the lookup for overlong names and while another
	  // database operation is in progress.
	  if (aMessageName.length() < MSG_NAME_MAX_LENGTH && !mPerformingDBOp) {
			// Skipped for overlong names and while another database operation is running. In those
			// cases msgPage stays null and the method returns null, which callers treat as a
			// missing message.
			StringMap keyPage = new HashStringMap();
			keyPage.putString("pxObjClass", "Rule-Message");
			keyPage.putString("pyMessageName", aMessageName);
			// The flag is set around open() and cleared in finally, so a failed call does not
			// leave lookups disabled. Any nested message request made during open() returns null.
			mPerformingDBOp = true;
			try {
				msgPage = db.open(keyPage, false);
			}
			catch (DatabaseException e) {
				// A DatabaseException is logged and treated as "not found". Other exceptions still
				// propagate, after the flag has been cleared.
				oLog.error("Database error trying to retrieve message \""
						+ aMessageName
						+ " with the following parameters: "
						+ aMessageParms, e);
				msgPage = null;
			}
			finally {
				mPerformingDBOp = false;
			}
	  }

      String formattedMessage;
      if (msgPage == null) {
         formattedMessage = null;
      } else {
	       // Get the message parameter list
	       ClipboardProperty parmList = msgPage.getIfPresent("pyMessageParms");
	       List parmValues = new ArrayList();
	       // pyMessageParms is a 1-based list of pages. Each page gives a pyType and a pyDefault
	       // for one declared parameter.
	       int i, numParms = (parmList == null) ? 0 : parmList.size();
	
	       // Gather all parm values from the message caller
	       int tabIsAt = -1;
	       int beginParm = 0;
	       // beginParm is a cursor into the caller's tab-separated parameters. Text and Message
	       // parameters consume the rest of the string; every other type consumes one field. Once
	       // the cursor reaches the end, each remaining declared parameter gets its default.
	       for (i = 1; i <= numParms; ++i) {
	    	   String parmValue = "";
	
	          // Extract parm type
	          ClipboardPage parmPage = parmList.getPageValue(i);
	          String msgParmType = parmPage.getString("pyType");
	
	          // Check if end of messageParms string has been reached
	          if (beginParm < aMessageParms.length()) {
	             // A declared parameter with an empty type adds no value and does not move the
	             // cursor, so the values of later parameters shift down one {n} index.
	             if (msgParmType.equals("")) {
	                continue;
	             } else if (msgParmType.equals(sMsgParmTypeText)) {
	                // Text takes everything that remains, tabs included, so no later declared
	                // parameter receives caller input.
	                parmValue = aMessageParms.substring(beginParm);
	                beginParm = aMessageParms.length();
	             } else if (msgParmType.equals(sMsgParmTypeMessage)) {
		              // The remainder is read as a nested "name\tparms" message and expanded
		              // recursively. A lone trailing tab means it has no parameters.
		              tabIsAt = aMessageParms.indexOf('\t', beginParm);
		              String subMessageName;
		              String subParms;
		              if (tabIsAt == -1) {
		                 subMessageName = aMessageParms.substring(beginParm);
		                 subParms = null;
		              } else {
		                 subMessageName = aMessageParms.substring(beginParm, tabIsAt);
		                 if (tabIsAt == (aMessageParms.length() - 1)) {
		                    subParms = null;
		                 } else {
		                    subParms = aMessageParms.substring(tabIsAt + 1);
		                 }
		              }
		              parmValue = getRuleMessage(subMessageName, subParms);
		              if (parmValue == null) {
		                 parmValue = handleMissingRuleMessage(null, subMessageName, subParms, 30, db);
		              }
		              
	                beginParm = aMessageParms.length();
	             } else {
		              tabIsAt = aMessageParms.indexOf('\t', beginParm);
		              if (tabIsAt >= 0) {
		                 parmValue = aMessageParms.substring(beginParm, tabIsAt);
		                 beginParm = tabIsAt + 1;
		              } else {
		                 parmValue = aMessageParms.substring(beginParm);
		                 beginParm = aMessageParms.length();
		              }
		              // Name and Number values are inserted as given. Other types go through
		              // locale formatting, which leaves unknown types unchanged.
		              if (!(msgParmType.equals(sMsgParmTypeName) || msgParmType.equals(sMsgParmTypeNumber))) {
		                 parmValue = setLocaleMessageParams(msgParmType, parmValue, db);
		              }
	             }
	          }
	          if (parmValue.length() == 0) {
	             // Used when the caller supplied nothing or an empty field. Even a Name default
	             // passes through setLocaleMessageParams, which returns it unchanged.
	             parmValue = setLocaleMessageParams(msgParmType, parmPage.getString("pyDefault"), db);
	          }
	          parmValues.add(parmValue);
	       }
	
	       // Parse the message text and translate the parms
	       // startFrom will point to the index of the first character of a parm name
	       int startFrom = -1;
	
	       String msgString = msgPage.getString("pyMessageText");
	
	       StringBuffer msgBuffer = StringBufferFactory.acquire(512);
	       int textStart = 0;
	       // Replaces {n} with the nth collected value. With values ["10","5"], "Value {2} exceeds
	       // {1}" becomes "Value 5 exceeds 10". An out-of-range index drops the placeholder but
	       // consumes its braces.
	       while ((startFrom = msgString.indexOf('{', textStart)) > -1) {
	          msgBuffer.append(msgString.substring(textStart, startFrom));
	          startFrom++;
	          char indexChar = msgString.charAt(startFrom);
	          textStart = startFrom;
	          // A '{' followed by a non-digit is dropped and the text after it is kept, so "a{b}"
	          // becomes "ab}".
	          if (!Character.isDigit(indexChar)) {
	             continue;
	          }
	          int index = Character.getNumericValue(indexChar);
	          while (Character.isDigit(indexChar = msgString.charAt(++startFrom))) {
	             index = (index * 10) + Character.getNumericValue(indexChar);
	          }
	          // Digits not closed by '}' drop only the '{', because textStart still points just
	          // after it.
	          if (indexChar ==  '}') {
	             if (index >= 1 && index <= parmValues.size()) {
	                msgBuffer.append((String) parmValues.get(index - 1));
	             }
	             textStart = startFrom + 1;
	          }
	       }
	       msgBuffer.append(msgString.substring(textStart));
	
	       // Tack on any parms that weren't matched:
	       if (beginParm < aMessageParms.length()) {
	          while ((tabIsAt = aMessageParms.indexOf('\t', beginParm)) > -1) {
	             msgBuffer.append(" -- ").append(aMessageParms.substring(beginParm, tabIsAt));
	             beginParm = tabIsAt + 1;
	          }
	          msgBuffer.append(" -- ").append(aMessageParms.substring(beginParm));
	       }

	       formattedMessage = StringBufferFactory.exchangeForString(msgBuffer);
      }

      return formattedMessage;		
	}

   /**
	 * Expands the localized value of a field into a String, replacing
	 * {n} with positional parameters and {.property} references with
	 * formatted property values.
	 **/
	public String getRuleObjMessage (String aClassName, String aFieldName, String aFieldValue, String aMessageParms)
	{
		// Check arguments
      Database db = mThread.getDatabase();
      // Database and public API are fetched before argument checks; all must be non-null or
      // InvalidParameterException is thrown.
      PublicAPI tools = mThread.getPublicAPI();
		if (aClassName == null) {
	      throw new InvalidParameterException("aClassName", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
      } if (aFieldName == null) {
	      throw new InvalidParameterException("aPropName", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
      } if (aFieldValue == null) {
	      throw new InvalidParameterException("aFieldValue", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
	   } if (db == null) {
	      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
	   } if (tools == null) {
	      throw new InvalidParameterException("getPublicAPI()", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "returned null");
      }

	   /* 
	    * Split the message name and the message parms.
	    */	
	   int beginParms = aFieldValue.indexOf('\t');
      // As in the Rule-Message lookup, a tab in the field value overrides the separate parameters.
      if (beginParms > -1) {
	      aMessageParms = aFieldValue.substring(beginParms + 1);
	      aFieldValue = aFieldValue.substring(0, beginParms);
      }

      if (aFieldValue.length() == 0) {
         return null;
      }
      
      // Positional parameters are refreshed only when some are supplied; see
      // mPositionalParameters.
      if (aMessageParms != null && aMessageParms.length() > 0) {
      	extractPositionalParameters(aMessageParms);
		}

      String output = null;
      String formattedMessage = null;

      // Same guard as the Rule-Message lookup. A null localized value makes the method return
      // null, so the caller falls back to the missing-message text.
      if (aFieldValue.length() < MSG_NAME_MAX_LENGTH && !mPerformingDBOp) {
         output = DictionaryCache.getLocalizedValue(aClassName, aFieldName, aFieldValue, null);
      }
	   if (output != null)
	   {
	      int len = output.length();
	      StringBuffer msg = StringBufferFactory.acquire(len * 2);

	      int start = 0;
	      int pos = -1;
	      int end = 0;
         int ofs = 2;
	      // Expands placeholders in the localized text. "{n}" inserts positional parameter n.
	      // "{.prop}" inserts a property resolved through the public API. An optional "
	      // StreamName" before the '}' selects the formatting stream. When no further '{' is
	      // found, end stays -1 and the rest of the text is copied.
	      do
	      {
		      boolean isParameter = false;
		      pos = StringUtils.indexOfEsc(output, '{', end);
            // A '{' not followed by '.' is a positional placeholder. From then on, ofs stays 1 for
            // the room check below.
            if ((pos > -1) && (output.charAt(pos + 1) != '.')) {
               isParameter = true;
               ofs = 1;
            }

		      end = -1;
		      if ((pos > -1) && ((pos + ofs) < len))
			      end = StringUtils.indexOfEsc(output, '}', ++pos);

            if (end > -1) {
	            // pos has already been moved past '{', so pos - 1 excludes the brace. For "Total
	            // {.Amount Currency}", "Total " is copied and the directive ".Amount" is formatted
	            // with stream "Currency".
	            msg.append(output.substring(start, pos - 1));
	            start = end + 1;
               String directive = null;
               String formatter = null;
               String value = "";

               // Only a space before the closing '}' counts as the formatter separator; the
               // directive ends at that space.
               int hasFormatter = output.indexOf(" ", pos);
               if ((hasFormatter > -1) && (hasFormatter < end)) {
                  formatter = output.substring(hasFormatter + 1, end);
                  end = hasFormatter;
               }

               directive = output.substring(pos, end);
               if (directive.length() > 0) {
                  ClipboardProperty prop = null;
                  if (isParameter) {
                     // The positional value is put on a scratch base-class page so it goes through
                     // the same formatting path as a real property.
                     ClipboardPage parentPage = tools.createPage("@baseclass", "");
							parentPage.putString(".pyLabel", getPositionalParameter(directive));
                     prop = parentPage.getProperty(".pyLabel");
                  } else {
                     prop = tools.getProperty(directive);
                  }
                  if (formatter == null) {
                     value = getFormattedString(prop);
                  } else {
                     value = getFormattedString(prop, formatter);
                  }
               }
               msg.append(value);
	            
            } else {
	            msg.append(output.substring(start));
            }

         } while (end > -1);

	       formattedMessage = StringBufferFactory.exchangeForString(msg);
      }

      return formattedMessage;		
	}
   
	/**
	 * Takes a "name\tparms" key. If no Rule-Message expands it, the whole key is returned
	 * unchanged, parameters included.
	 */
	public String getLocalizedText(String aKey, Database aDb) {
	   int beginParms = aKey.indexOf('\t');
	   String msgName;
	   String msgParms;

	   if (beginParms > -1) {
	      msgName = aKey.substring(0, beginParms);
	      msgParms = aKey.substring(beginParms + 1);
	   } else {
	      msgName = aKey;
	      msgParms = null;
	   }
		
	   String expandedMsg = getRuleMessage(msgName, msgParms);
	   if (expandedMsg == null) {
	   	expandedMsg = aKey;
	   }

      return expandedMsg;
	}

	/**
	 * Builds the fallback text "** name\tparms". The "** " prefix appears only when no field name
	 * is given. For example, name "Missing" with parameters "5" gives "** Missing\t5".
	 */
	private String handleMissingRuleMessage(String aFieldName, String aMessageName, String aMessageParms, int aSeverity, Database aDB) {

		// The resulting message is a tab separated list with the message name first and then the parameters.
		    
		StringBuffer message = StringBufferFactory.acquire(10241);
		if (aFieldName == null) {
			message.append("** ");
		}
		message.append(aMessageName);
	
		// get rid of messageParms (in-case message has been given as the first parm) and build msgName+Parms string.
		int beginParms = aMessageName.indexOf('\t');
		// Splits a tab-joined name, so the logged pxMessageName holds only the part before the
		// tab.
		if (beginParms > -1) {
			aMessageParms = aMessageName.substring(beginParms + 1);
			aMessageName = aMessageName.substring(0, beginParms);
		}
	
		if (aMessageParms != null && aMessageParms.length() != 0) {
			message.append("\t").append(aMessageParms);
		}
		// With an empty name, the parameters serve as the logged message name.
		if (aMessageName == null || aMessageName.length() == 0) {
			aMessageName = aMessageParms;
		}
	
		String msg = StringBufferFactory.exchangeForString(message);
	
		/*
		 * if the name and parms were not set then use generic blank msg ID
		 */
		if (aMessageName == null) { // empty String is valid value for a message name.
			if (aSeverity <= 0) {
				return msg;
			}
			aMessageName = "<blank message>";
		}
	 
		// This is our logging of missing messages 
		if (ProcessingStatusImpl.gLogMissingMessages && !mPerformingDBOp) {
		    // assemble message for the log
			ClipboardPage logPage = ClipboardPageFactory.acquire();
			logPage.putString("pxObjClass", "Log-UndefinedMessage");
			logPage.putString("pxMessageName", aMessageName);
			logPage.putString("pxMessageDescr", msg);
			logPage.putString("pxCreateDateTime",
					PRDateTimeUtils.getInstance().getCurrentTimeStamp());
			if (oLog.isDebugEnabled()) {
				oLog.debug("recording undefined message with name: " + aMessageName);
			}
			// Setting the flag during save makes any message resolution that the save triggers
			// return null, instead of recursing into lookups and logging. The finally block always
			// clears it.
			mPerformingDBOp = true;
			try {
				aDB.save(logPage, false, false);
			} catch (DatabaseException e) {
				oLog.error("Could not save Log-UndefinedMessage with name: \""
						+ aMessageName + "\" and description: \"" + msg + "\".  error: " + e.getMessage());
			}
			finally {
			    mPerformingDBOp = false;
			}
		}
		return msg;
	}
	
	/**
	 * Converts an internal value to its localized display form according to the parameter type:
	 * Date, Time, DateTime, Integer, Decimal, Decimal_with_Currency or Localized_Name. Dates and
	 * times use GMT, while DateTime passes a null zone. Each type uses its own default format
	 * specification.
	 */
	private String setLocaleMessageParams (String aParamName, String aParamValue, Database aDb) {
		String value = "";

		if (aParamName.equals("Date") )
		{
			Date parseDate = PRDateFormat.parseInternalDate(aParamValue);
			if (parseDate!=null)
				value = PRDateFormat.format(null, "GMT", "\tdate_default", parseDate);
			else
				oLog.error("The date entered: " + aParamValue + " is in a format which is not supported");
		} 
		else if (aParamName.equals("Time") )
		{
			Date parseTime = PRDateFormat.parseInternalTime(aParamValue);
			if (parseTime!=null)
				value = PRDateFormat.format(null, "GMT", "\ttime_default", parseTime);
			else
				oLog.error("The time entered: " + aParamValue + " is in a format which is not supported");
		}
		else if (aParamName.equals("DateTime") )
		{
			Date parseDateTime = PRDateFormat.parseInternalDateTime(aParamValue);
			if (parseDateTime!=null)
				value = PRDateFormat.format(null, null, "\tdatetime_default", parseDateTime );
			else
				oLog.error("The date time entered: " + aParamValue + " is in a format which is not supported");
		}
		else if (aParamName.equals("Integer") )
		{
			try
			{
				// A value the localized parser rejects is logged and leaves value empty, which
				// returns the raw input below.
				value = PRNumberFormat.format(null, "\tinteger_default", false, null, 
					  PRNumberFormat.parseLocalizedAsInteger(null, aParamValue));
			}
			catch (NumberFormatException e)
			{
				value = "";
				oLog.error("NumberFormatException: " + aParamValue + " is not a valid Integer");
			}
		}
		else if (aParamName.equals("Decimal") )
		{
			try
			{
				value = PRNumberFormat.format(null, "\tdecimal_default", false, null, 
					  PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
			}
			catch (NumberFormatException e)
			{
				value = "";
				oLog.error("NumberFormatException: " + aParamValue + " is not a valid Decimal");
			}
		}
		else if (aParamName.equals("Decimal_with_Currency"))
		{
			try
			{
				value = PRNumberFormat.format(null, "\tcurrency_default", false, null, 
					  PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
			}
			catch (NumberFormatException e)
			{
				value = "";
				oLog.error("NumberFormatException: " + aParamValue + " is not a valid parameter");
			}
		}
		else if (aParamName.equals("Localized_Name"))
		{
			// Resolves the value as a message key; an unresolved key comes back as itself.
			value = getLocalizedText(aParamValue, aDb);
		}
	
		// An empty result, from an unknown type, a failed parse or an empty format, returns the
		// original text, so the raw value is shown.
		if (value.length() == 0) {
			return aParamValue;
		}
		return value;
	
	}

	/*
	 * Formats the property with the named stream and returns the
	 * stream-constructed value
	 */
	private String getFormattedString(ClipboardProperty aProp, String aStreamName) {
		// we got the streamName as a parameter, so just create and call.
		String formattedString = getFormattedProperty(aProp, aStreamName);	
		return formattedString;
	}
	
	/**
	 * Asks the dictionary for the stream name defined for the property. An empty or null name
	 * means the plain string value is used.
	 */
	private String getFormattedString(ClipboardProperty aProp){
	   
	   // look up the property's own stream name in the dictionary
	   String streamName = ((DictionaryImpl)mThread.getDictionary()).getStreamName(aProp);	   
		String formattedString = getFormattedProperty(aProp, streamName);
		return formattedString;
	}
	
	
	/**
	 * Renders a property through a named stream rule (Rule-HTML-Property, no input). It pushes a
	 * stack frame on the primary page, fetches the assembled builder, runs it in output mode with
	 * the property active, and returns the produced stream. The thread context and stack frame are
	 * restored in finally.
	 */
	public String getFormattedProperty (ClipboardProperty aProperty, String aStreamSpec)
	{
		PublicAPI tools = mThread.getPublicAPI();
		if (aStreamSpec == null || aStreamSpec.length() == 0) {
			// this is the default;
			return aProperty.getStringValue();
		}

		PRStackFrame stackFrame = null;
		// The current context is saved before the frame is pushed, so finally can put it back
		// whatever happens.
		Executable previousContext = ((PRThreadImpl)mThread).retrieveContext();

		try	{
			if (aProperty == null) {
				return null ;
			}

			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-HTML-Property");
			keys.putString("pyStreamName", aStreamSpec);
			keys.putString("pzInput", "NoInput");
			
			StringBuffer label = StringBufferFactory.acquire(68);
			label.append("getStream ").append(aStreamSpec);
			label.append(':');
			label.append(aStreamSpec);
			stackFrame = ((PegaAPI)tools).pushStackFrame(
							label.substring(0, label.length()), null, tools.getPrimaryPage(), true, false);
			// The label text was copied by substring before the pooled buffer was released.
			StringBufferFactory.release(label);
			label = null;
			
			// the context is taken after the stack frame has been pushed
			StreamBuilderTools context = new StreamBuilderTools(((PRThreadImpl)mThread).retrieveContext());
			
			StreamBuilder thisBuilder = (StreamBuilder)FUAManager.get(context,keys);
			
			context.putActive(aProperty);
			context.setModeInput(false);
			thisBuilder.execute();
			
			return(context.getCurrentStream());
			
		} catch (FirstUseAssemblerException fuaEx) {
			StringBuffer msg = StringBufferFactory.acquire();
			msg.append("failedtoformat").append('\t').append(aProperty);
			// The assembler failure is rethrown as a "failedtoformat\t<property>" descriptor,
			// which is in the same format getRuleMessage expands.
			throw new PRRuntimeException(StringBufferFactory.exchangeForString(msg),fuaEx);
		} finally {
			((PRThreadImpl)mThread).updateContext(previousContext);
			if (stackFrame != null) {
				((PegaAPI)tools).popStackFrame(stackFrame, false);
			}
		}			
	}



   /**
    * Builds the bracketed descriptor that getRuleMessage(String) parses.
    * ("Work","Amount","TooLarge",{5,null}) gives "\t[Work.Amount]TooLarge\t5\t"; a null element
    * becomes "". aMsgParams itself must not be null.
    */
   public static String packageNewStyleMessageParams(String aClass, String aProperty, String aMsgName, Object[] aMsgParams)
   {
      StringBuffer message = StringBufferFactory.acquire(61441);
      message.append('\t').append('[').append(aClass).append('.').append(aProperty).append(']');
      message.append(aMsgName);

      // Concatenate with tabs.
      for (int paramIdx = 0; paramIdx < aMsgParams.length; ++paramIdx)
      {  
		 Object element = aMsgParams[paramIdx];
         if( element == null ){
             element = "";
         }
         
         message.append('\t').append( element );
      }

      String msg = StringBufferFactory.exchangeForString(message);
      return msg;
   }    
	/**
	 * Reports the same flag that blocks nested lookups; true means Rule-Message and dictionary
	 * lookups and missing-message logging are currently suppressed.
	 */
	public boolean isRuleMessageDisabled(){
		return mPerformingDBOp;
	}
	/**
	 * Setting true disables lookups and logging until it is cleared. Lookups started inside this
	 * evaluator also clear it in their finally blocks.
	 */
	public void setDisableRuleMessage(boolean aValue){
		this.mPerformingDBOp = aValue;
	}
}

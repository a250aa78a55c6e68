/*
 * Turns a stream template into JSP text. execute has Stream parse the source, then walks the
 * resulting items through parse and evalParsed. Each item either goes to doStandardProcess, which
 * writes tag or scriptlet text into mJspStream according to its type code, or is held by the
 * checkbox special process until its input tag closes. Nested bodies (forEach, with, when, assert)
 * recurse through parse and share the same buffer and flags. Errors and warnings collect in sets
 * during the pass: errors become one exception, warnings an HTML comment at the top. All state
 * lives in fields, so an instance handles one conversion at a time.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.generation.external.stream.jsp.JSPStreamConverter;
import com.lanritec.belvarex.generation.internal.stream.Stream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JSPStreamConverterImpl implements JSPStreamConverter
{
  public static final String COPYRIGHT =
    "Copyright (c) 2004 Example Corp.";

  public static final String VERSION =
    ModuleVersion.register("$Id: JspStreamConverter.java,v 1.26 2006/07/31 13:46:43 devuser Exp $");

  private final static LogHelper oLog =
    new LogHelper(JSPStreamConverterImpl.class);

  /**
   * isReserved matches this prefix ignoring case.
   */
  public final static String PARAM_NAME = "PARAM.";

  public final static int NUM_METHODS = 25;

  /**
   * The current target text. An option 16 insert sets it, and option 15 inserts that have no
   * parameter of their own use it. Null when no target is active.
   */
  private String  gTarget = null;
  /**
   * True while the copied source text ends inside an unclosed tag. source sets it and type 13
   * references read it.
   */
  private boolean bInHtml = false;
  /**
   * While true, evalParsed sends every item to doSpecialProcess instead of the standard writers.
   */
  private boolean bInSpecialProcess = false;
  /**
   * Set once any later text item of the pending input tag mentions a checkbox type; it decides
   * between generating a reference and replaying the items unchanged.
   */
  private boolean bSpecialProcessMarker = false;
  /**
   * Items of the pending input tag, in arrival order. The first is the text item that holds
   * "<input"; the last is the one that closed the tag.
   */
  private ArrayList gSpecialItems = new ArrayList();
  /**
   * mPos of the item that started the pending tag, which lets doSpecialProcess tell that item
   * apart from later ones.
   */
  private int spStartIdx;
  /**
   * 1 while a checkbox run is buffering and -1 otherwise; exitSpecialProcess and addToBluePrint
   * act only on 1.
   */
  private int gSpecialProcessType = -1;
  /**
   * The "name" and "value" texts taken from inserts inside the pending input tag; a new map is
   * made at the start of each run.
   */
  private HashMap  itemBluePrint;
  /**
   * Created lazily, so null means nothing was reported. getMessages relies on that to return null.
   */
  private Set      mErrorMessages, mWarnMessages;

  //Deprecated method names, each with its replacement name (or null)
  //and a suggested alternative for the warning message (or null).
  public final static String[][] mBuildStreamMethods =
    { {"thisValue", "tools.getActiveValue",
       null},
      {"thisSubscript", "tools.thisSubscript",
       null},
      {"thisRefPush", null,
       null},
      {"thisRef", null,
       null},
      {"thisName", "tools.getActiveName",
       null},
      {"targetValue", "tools.getTargetValue",
       null},
      {"targetSet", "tools.putTarget",
       null},
      {"targetPush", null,
       null},
      {"targetName", "tools.getTargetName",
       null},
      {"saveValueSet", "tools.putSaveValue",
       null},
      {"saveValueGet", "tools.getSaveValue",
       null},
      {"inputWanted", "tools.useModeInput",
       null},
      {"inputPermitted", null,
       null},
      {"inputEnabled", "tools.hasInputEnabled",
       null},
      {"getOpposit", null,
       null},
      {"getIdent", null,
       null},
      {"forEachPageInList", null,
       null},
      {"basePagePush", null,
       null},
      {"basePage", null,
       null},
      {"appendURL", "tools.appendURL",
       null},
      {"appendString", "tools.appendString",
       null},
      {"appendStream", null,
       "tools.appendStream(StringMap keys)"},
      {"appendProperty", null,
       "tools.appendProperty(ClipboardProperty aProperty, String aStreamSpec, boolean aWantInput)"},
      {"appendLookup", null,
       null},
      {"appendFormatted", "tools.appendFormatted",
       null},
      {"getPrimaryPage", "tools.getPrimaryPage",
       null}};

  public JSPStreamConverterImpl() {}

  /**
   * Because this is a set, the same text reported many times appears once. The generic error from
   * doStandardProcess therefore shows up once however many items fail.
   */
  public void addErrorMessage(String aErrorMessage)
    {
      if (mErrorMessages == null)
        mErrorMessages = new HashSet();
      mErrorMessages.add(aErrorMessage);
    }

  /**
   * Same set behavior as errors: for example, the select field warning appears once even if many
   * select tags occur.
   */
  public void addWarnMessage(String aWarnMessage)
    {
      if (mWarnMessages == null)
        mWarnMessages = new HashSet();
      mWarnMessages.add(aWarnMessage);
    }

  /**
   * Numbers messages from 1 and separates them by a blank line. Returns null for a null set, which
   * is how execute tells that nothing was reported. Order follows the HashSet, so it is not
   * insertion order, and equal texts appear once.
   */
  public String getMessages(Set aMessages)
    {
      if (aMessages != null)
        {
          int msg = 0;
          StringBuffer messages = StringBufferFactory.acquire(1024);
          Iterator iter = aMessages.iterator();
          
          // The test reads msg before the increment and the number is appended after it, so two
          // messages give "1: a", a blank line, then "2: b".
          while (iter.hasNext())
            {
              //The first message does not need the initial new line.
              messages.append((msg++ > 0)? "\n\n" : "").
                append(msg).
                append(": ");
              messages.append(iter.next());
            }

          return StringBufferFactory.exchangeForString(messages);
        }
      else
        return null;
    }

  /**
   * Converts one stream source to JSP text. Errors from the whole pass are raised together as one
   * exception; warnings are placed in an HTML comment at the top of the result. The converter
   * keeps state between calls, so each instance is meant for one conversion.
   */
  public String execute(String aStream)
    throws PRRuntimeException
    {
      // Only a starting capacity guess of ten times the input; the buffer grows as needed.
      mJspStream = StringBufferFactory.acquire(aStream.length() * 10);  
      
      // Items carry only positions into the source, so every writer takes its text from this
      // field.
      mHTMLSource = aStream;
      Stream parser = new Stream(mHTMLSource, true);
      // Only the top-level items are walked here; nested bodies are walked by the writers that own
      // them.
      parse(parser.getParsed().iterator());
      // Errors are checked first, so when both exist the warnings and the converted text are
      // dropped and only the exception is seen.
      String errors = getMessages(mErrorMessages);

      // Any item failure makes this throw. Partial output that a failed item left in the buffer is
      // therefore never returned.
      if (errors != null)
        throw new PRRuntimeException(errors);

      String warnings  = getMessages(mWarnMessages);
      
      if (warnings != null)
        {
          //Merge the warnings with the stream
          StringBuffer temp =
            StringBufferFactory.acquire(mJspStream.length() +
                                        warnings.length() + 20);
          temp.append("<!--\n\n\t\tWarnings Detected!\n\n").
            append(warnings).
            append("\n--!>\n\n").
            append(mJspStream);

          // Its content has already been copied into temp, so the old buffer is handed back before
          // temp takes its place.
          StringBufferFactory.release(mJspStream);
          mJspStream = temp;
        }

      return StringBufferFactory.exchangeForString(mJspStream);
    }
  
  /**
   * Used both for the top level and for nested bodies. Body items therefore pass through the same
   * special-process checks and flags as top-level ones.
   */
  private void parse(Iterator aItems)
    {
      while (aItems.hasNext())
        {
          Stream.Item item =  (Stream.Item) aItems.next();
          evalParsed(item);
        }
    }

  /**
   * Once special processing starts, every item goes to it until it ends; ending resets the flag
   * before any buffered item is replayed.
   */
  private void evalParsed(Stream.Item item)
    {
      if (!bInSpecialProcess)
        bInSpecialProcess = doSpecProcessCheck(item);

      if (bInSpecialProcess)
        doSpecialProcess(item);
      else 
        doStandardProcess(item);
    }

  /**
   * The checkbox input is the only special case checked.
   */
  private boolean doSpecProcessCheck(Stream.Item item)
    {
      boolean ret = checkSpecProcCond_checkbox(item);
      return ret;
    }

  /**
   * Detects a text item whose last tag is an unfinished "<input" with no "type" yet; that tag and
   * the items after it are then buffered so they can be turned into one checkbox reference.
   * Returns true when buffering starts.
   */
  private boolean checkSpecProcCond_checkbox(Stream.Item item)
    {
      boolean ret = false;

      // Only plain source text (type 0) can open an input tag; other items never start a run.
      if (item.mType == 0)
        {
          // Lowercased so "<INPUT" and "<Input" are found too.
          String srcString = mHTMLSource.substring(item.mPos, item.mFinish).
            toLowerCase();
          // Both searches take the last occurrence. In "<p>Pick <input name=" the input comes
          // after the last '>', so a run starts; in "<input type=x>" the '>' is later, so it does
          // not.
          int close = srcString.lastIndexOf(">");
          int inputidx = srcString.lastIndexOf("<input");
          // Both indexes are -1 when neither appears, which is not greater, so no special
          // processing starts.
          if (inputidx > close)
            {
              String inputString = srcString.substring(inputidx);
              // An input that already names its type before the insert is left to normal copying.
              if (inputString.toLowerCase().lastIndexOf("type") > -1)
                ret = false;
              else
                {
                  // Starts a fresh run. Clearing the buffer and the marker drops anything left
                  // from an earlier run.
                  gSpecialProcessType = 1;
                  spStartIdx = item.mPos;
                  itemBluePrint = new HashMap();
                  gSpecialItems.clear();
                  bSpecialProcessMarker = false;
                  ret = true;
                }
            }
          else
            {
              //Warn for unsupported select field tags.
              int selectedidx = srcString.lastIndexOf("<select");
              // The select warning is raised only for text items that do not start an input run.
              if (selectedidx > -1)
                {
                  addWarnMessage("The HTML text contains an HTML select field.\n" +
                                 "Select tags are not translated correctly and will be " +
                                 "missing the name='property-reference'.\n" +
                                 "Fix this before continuing.");
                }
            }
        }
      return ret;
    }

  /**
   * Collects items of a pending input tag. Once the text reaching the tag's closing '>' arrives,
   * the tag becomes a checkbox reference if a checkbox type was seen, or else everything buffered
   * is emitted unchanged.
   */
  private void doSpecialProcess(Stream.Item item)
    {
      // Only checkbox runs exist, so other values leave the item unhandled here.
      if (gSpecialProcessType == 1)
        {
          // Every item is buffered, including the starting one and the one that closes the tag, so
          // a replay can write them all back.
          gSpecialItems.add(item);

          // The starting item is itself in the buffer at spStartIdx; only later text items are
          // checked for the type and the end of the tag.
          if (item.mType == 0 && item.mPos > spStartIdx)
            {
              String srcString = mHTMLSource.substring(item.mPos, item.mFinish);
              srcString = srcString.toLowerCase();

              // Any occurrence of "type" in the item text counts, and "checkbox" or "radio" is
              // then searched anywhere in the same item.
              if (srcString.indexOf ("type") > -1)
                {
                  if (srcString.indexOf("checkbox") > -1)
                    {
                      // Once set, the marker stays for the rest of the run, even if later items
                      // mention other types.
                      bSpecialProcessMarker = true;
                    }
                  if ( srcString.indexOf("radio") > -1)
                    {
                      addWarnMessage("HTML contains a radio button - this will not be converted correctly.\n" +

                                     "All radio buttons in a group must share the same name attribute " +
                                     "which must contain the target properties Entry Handle.\n" +
                                     "Fix this before continuing.");
                    }
                }

              // Both are the first occurrences. `" checked>` has a '>' and no '<', so it closes;
              // `"><b` closes because '>' comes first; `<b>` does not close, because '<' comes
              // first.
              int close = srcString.indexOf(">");
              int open  = srcString.indexOf("<");

              // The tag is closed when a '>' appears before any new '<' in this item.
              if ((close != -1 && open == -1) ||
                  (close != -1 && open != -1 && close < open))
                {
                  if (bSpecialProcessMarker)
                    {
                      exitSpecialProcess(item);
                    }
                  else
                    {
                      // Cleared before replaying so the last buffered item can start a new special
                      // run itself in evalParsed.
                      bInSpecialProcess = false;
                      resolveWithStandardProcess();
                    }
                }
            }
          else if (item.mType == -2)
            {
              // Inserts inside the pending tag are kept in the buffer and also feed the name and
              // value the generated tag will use.
              addToBluePrint((Stream.HTMLInsert) item);
            }
        }
    }

  /**
   * Replays buffered items in order; only the last one goes back through evalParsed because it may
   * begin another pending input tag.
   */
  private void resolveWithStandardProcess()
    {
      // Reached only after a closing text item was buffered, so there are at least two items: the
      // starting one and the closing one.
      int sz = gSpecialItems.size();
      for (int i = 0; i < sz - 1; i++)
        {
          doStandardProcess((Stream.Item) gSpecialItems.get(i));
        }
      if (sz > 0)
        {
          // evalParsed may start a new run and clear the buffer; the item has already been
          // fetched, so the replay is not disturbed.
          evalParsed((Stream.Item) gSpecialItems.get(sz - 1));
        }
    }

  private void exitSpecialProcess(Stream.Item item)
    {
      if (gSpecialProcessType == 1)
        {
          // The caller passes the closing text item, which always has type 0.
          if (item.mType == 0)
            {
              // An empty buffer still falls through to get(0) and throws; the throw is not caught
              // here.
              if (gSpecialItems.size() < 1)
                {
                  resolveWithStandardProcess();
                }

              // The first buffered item is the one in which "<input" was found.
              Stream.Item startAppendItem =
                (Stream.Item) gSpecialItems.get(0);
              String startAppendStr =
                mHTMLSource.substring(startAppendItem.mPos, startAppendItem.mFinish);
              // lastIndexOf matches the search that started the run, so the same "<input" is cut.
              int inputidx = startAppendStr.toLowerCase().lastIndexOf("<input");
              // Keeps the text before "<input"; the original input tag is replaced by the
              // generated tag below.
              mJspStream.append(startAppendStr.substring(0, inputidx));

              // Buffered items between the first and this one are never written; their content
              // survives only through the name and value in itemBluePrint.
              String srcString =
                mHTMLSource.substring(item.mPos, item.mFinish);
              int close = srcString.indexOf(">");
              int open  = srcString.indexOf("<");

              if ((close != -1 && open == -1) ||
                  (close != -1 && open != -1 && close < open))
                {
                  // Both flags are reset before the remainder is reprocessed, so the rest of this
                  // item goes through the normal check again.
                  bInSpecialProcess = false;
                  gSpecialProcessType = -1;

                  StringBuffer target = StringBufferFactory.acquire(200);
                  // The name was already brace-stripped when stored, while the value is the raw
                  // insert parameter text.
                  String name  = (String) itemBluePrint.get("name");
                  String value = (String) itemBluePrint.get("value");

                  if (name != null && name.length() > 0)
                    {
                      target.append("<pega:reference name=\"");

                      // With name "Flag" and value "Y", the generated tag is a reference named
                      // "param.Flag" with format "checkbox(Y)" and mode "input".
                      name = stripCurly(name);
                      // stripCurly may leave an empty name, which makes charAt throw.
                      char firstChar = name.charAt(0);
                      // If the name is not already a complex reference, compose it from (name | "param").
                      if (firstChar != '$')
                        target.append("param.").append(name);
                      else
                        target.append(name);
                      target.append("\"");

                      // A '$' name gets a bare checkbox format and ignores the value; a null value
                      // adds no format attribute at all.
                      if (value != null)
                        if (firstChar != '$')
                          target.append(" format=\"checkbox(").
                            append(stripCurly(value)).
                            append(")\"");
                        else
                          target.append(" format=\"checkbox\"");

                      target.append(" mode=\"input\" />");
                    }
                  else
                    {
                      // Without a name the input tag is rebuilt as a plain checkbox; value may be
                      // null and is then written as the text "null".
                      target.append("<input type=\"checkbox\" value=\"").
                        append(value).append("\">");
                    }
                  mJspStream.append(StringBufferFactory.exchangeForString(target));
                  // Skips past the closing '>' and reprocesses the remainder of this text item as
                  // normal content.
                  item.mPos += (close + 1);
                  // The item itself is modified, so anything that later reads this item sees only
                  // the remainder after the '>'. That remainder may start another run.
                  evalParsed(item);
                }
            }
        }
      else
        resolveWithStandardProcess();
    }

  private void addToBluePrint(Stream.HTMLInsert item)
    {
      // A later insert overwrites an earlier one with the same key, so the last name and value
      // inside the tag win.
      if (gSpecialProcessType == 1)
        {
          switch (item.mOption)
            {
              case -2:
                case -1:
                case 1:
                case 2:
                // These insert options carry the checkbox value, 16 carries the bound property
                // name.
                itemBluePrint.put("value",
                                  mHTMLSource.substring(item.mParam.mPos,
                                                        item.mParam.mFinish));
              break;
                case 16:
                itemBluePrint.put("name",
                                  stripCurly(mHTMLSource.substring(item.mParam.mPos,
                                                                   item.mParam.mFinish)));
              break;
              default:
                break;
            }
        }
    }

  /**
   * Converts one parsed item by type code. Any failure is caught, logged and recorded as a generic
   * error, so execute throws one combined exception after the whole pass instead of stopping at
   * the first bad item.
   */
  private void doStandardProcess(Stream.Item item)
    {
      try
        {
          switch (item.mType)
            {
              case 1:
                // Assert blocks become a choose block with one assert per clause.
                assertStream((Stream.Assert) item);
                break;
              case 2:
                // Only the text between mFirst and mAfter is kept and becomes a JSP comment, which
                // does not reach the rendered page.
                mJspStream.append("<%--");
                mJspStream.append(mHTMLSource.substring(((Stream.Comment) item).mFirst,
                                                        ((Stream.Comment) item).mAfter));
                mJspStream.append("--%>\n");
                break;
              case 3:
                forEach((Stream.ForEach) item);
                break;
              case 4:
                include((Stream.Include) item);
                break;
              case 5:
                // Statement blocks become a scriptlet after legacy method names are rewritten.
                mJspStream.append("<% ");
                String convertedJava =
                  convertBuildStreamMethods(mHTMLSource.substring(((Stream.Java) item).mFirst,
                                                                  ((Stream.Java) item).mAfter));

                mJspStream.append(convertedJava);
                mJspStream.append(" %>");
                break;
              case 14:
                // Value blocks become a JSP expression, with the same rewriting of method names.
                mJspStream.append("<%= ");
                String convertedJavaValue =
                  convertBuildStreamMethods(mHTMLSource.substring(((Stream.Java) item).mFirst,
                                                                  ((Stream.Java) item).mAfter));

                mJspStream.append(convertedJavaValue);
                mJspStream.append(" %>");
                break;
              case 6:
                // Literal text between mFirst and mAfter is copied without any conversion.
                mJspStream.append(mHTMLSource.substring(((Stream.Literal) item).mFirst,
                                                        ((Stream.Literal) item).mAfter));
                break;
              case 7:
                lookup((Stream.Lookup) item);
                break;
              // Type 15 items produce no output when they appear directly in the stream.
              case 15:
                break;
              case 13:
                // The name is single-quoted here, while the reference writer for type 8 uses
                // double quotes.
                mJspStream.append("<pega:reference name='");
                mJspStream.append(getParameter(item));
                mJspStream.append("' ");
                // Inside an open HTML tag the reference is forced to normal mode.
                if (bInHtml)
                  mJspStream.append("mode=\"NORMAL\" ");
                mJspStream.append("/>");
                break;
              case 9:
                save((Stream.Save) item);
                break;
              case 8:
                reference((Stream.Reference) item);
                break;
              case 0:
                source((Stream.Source) item);
                break;
              case 10:
                url((Stream.URL) item);
                break;
              case 11:
                when((Stream.When) item);
                break;
              case 12:
                with((Stream.With) item);
                break;
              case -2:
                doHTMLInsert((Stream.HTMLInsert) item);
                break;
              default:
                // Item types with no case here are copied as their raw source text.
                mJspStream.append(mHTMLSource.substring(item.mPos, item.mFinish));
            }
        }
      catch (Throwable ex)
        {
          // Every failure adds the same text, so the user sees one generic error; the detail is
          // only in the log.
          addErrorMessage("An internal error occurred while converting " +
                          "this form.  Please contact your system " +
                          "administrator for help.");
          // Only the exception's message is logged, without the item position.
          oLog.error(ex.getMessage());
        }
    }

  /**
   * Tracks whether the text ends inside an HTML tag: a later '<' than '>' means inside. When
   * neither is present both are -1 and the state carries over.
   */
  private void source(Stream.Source aItem)
    {
      // "<td class=" leaves bInHtml true, because the last '<' is after any '>'. "</td>" sets it
      // false, because '>' is last.
      String srcString = mHTMLSource.substring(aItem.mPos, aItem.mFinish);
      int open  = srcString.lastIndexOf("<");
      int close = srcString.lastIndexOf(">");

      if (close != open)
        {
          if (close < open)
            bInHtml = true;
          else
            bInHtml = false;
        }
      // The text is always copied unchanged; only the flag depends on it.
      mJspStream.append(srcString);
    }

  private void save(Stream.Save aItem)
    {
      // The name is raw source text, while the value goes through getParameter and may be an
      // expression or a lookup.
      String name = null;
      String value = null;

      //get name value
      name = mHTMLSource.substring(aItem.mName.mPos, aItem.mName.mFinish);
      //get the parameter value.
      value = getParameter(aItem.mValue);

      mJspStream.append("<pega:save name=\"");
      mJspStream.append(name);
      // A value starting with '$' or "param." is passed as a ref, for example "$this-value";
      // anything else is passed as a literal value.
      if (isReserved(value))
        mJspStream.append("\" ref=\"");
      else
        mJspStream.append("\" value=\"");
      mJspStream.append(value);
      mJspStream.append("\"/>");
    }

  private void forEach(Stream.ForEach aItem)
    {
      String name = null;

      mJspStream.append("<pega:forEach name=\"");
      // The loop name is the raw parameter text, and the body is converted inside the open tag
      // with the same converter state.
      name = mHTMLSource.substring(aItem.mSpec.mParam.mPos, aItem.mSpec.mParam.mFinish);
      mJspStream.append(name + "\">");
      parse(aItem.mBody.iterator());
      mJspStream.append("</pega:forEach>");
    }

  private void reference(Stream.Reference aItem)
    {
      // Always writes into the main output buffer.
      doReference(aItem, mJspStream);
    }

  /**
   * Takes the target buffer as a parameter, so the tag can be built into a buffer other than the
   * main output.
   */
  private void doReference(Stream.Reference aItem, StringBuffer aBuffer)
    {
      String name = null;
      String mode = null;
      String format = null;
      String param = null;

      aBuffer.append("<pega:reference name=\"");

      // Maps the option code to a reference name. Fixed names need no parameter; codes -39, -24,
      // -30, -13 and -14 wrap the raw parameter text, e.g. -24 with "Main" gives
      // "$page-definition(Main)". An unmatched code leaves the name null, and it is written as
      // "null".
      switch (aItem.mValue.mOption)
        {
          case -20:
            name = "$page-name";
          break;

            case -21:
            name = "$page-class";
          break;

            case -9:
            case -1:
            name = getParameter((Stream.ValueParm) aItem.mValue);
          break;

            case -12:
            name = "$this-message";
          break;

            case -23:
            name = "$page-allmessages";
          break;

            case -31:
            name = "$stream-handle";
          break;

            case -39:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            name = new StringBuffer().append("$save(").append(param).append(")").toString();
          break;

            case -24:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            name = new StringBuffer().append("$page-definition(").append(param).append(")").toString();
          break;

            case -30:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            name = new StringBuffer().append("$stream-definition(").append(param).append(")").toString();
          break;

            case -3:
            name = "$this";
          break;

            case -10:
            name = "$this-name";
          break;

            case -22:
            name = "$page-message";
          break;

            case -2:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            // The parameter text follows "$this" directly, e.g. ".Amount" gives "$this.Amount".
            name = new StringBuffer().append("$this").append(param).toString();
          break;

            case -11:
            name = "$this-value";
          break;

            case -13:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            name = new StringBuffer().append("$this-definition(").append(param).append(")").toString();
          break;

            case -14:
            param = mHTMLSource.substring(((Stream.ValueParm) aItem.mValue).mParam.mPos,
                                          ((Stream.ValueParm) aItem.mValue).mParam.mFinish);

            name = new StringBuffer().append("$this-qualifier(").append(param).append(")").toString();
          break;

            default:
          break;
        }

      // An unmatched format code leaves mode null, and no mode attribute is written.
      switch (aItem.mFormatCode)
        {
          case 0:
            mode = "literal";
          break;

            case 4:
            mode = "text";
          break;

            case 3:
            mode = "block";
          break;

            case -3:
            mode = "input";
          break;

            case -2:
            mode = "display";
          break;

            case 1:
            mode = "normal";
          break;

            case 2:
            mode = "stream";
          break;

            default:
          break;
        }

      // When present, the stream name becomes the format attribute, verbatim.
      if (aItem.mStreamName != null)
        format = mHTMLSource.substring(aItem.mStreamName.mPos, aItem.mStreamName.mFinish);

      // Attributes are written in a fixed order: name, then mode, then format, each followed by a
      // space before "/>".
      aBuffer.append(new StringBuffer().append(name).append("\" ").
                     toString());

      if (mode != null)
        aBuffer.append(new StringBuffer().append("mode=\"").append(mode).append("\" ").
                       toString());

      if (format != null)
        aBuffer.append(new StringBuffer().append("format=\"").append(format).append("\" ").
                       toString());

      aBuffer.append("/>");
    }

  private void url(Stream.URL aItem)
    {
      // Without an action the result is an empty url tag with no options.
      if (aItem.mAction != null)
        {
          String value = mHTMLSource.substring(aItem.mAction.mPos, aItem.mAction.mFinish);

          // Only text containing '}' is split into generated saves. For example, "a{.b}c" becomes
          // "$save(gen_save_N)" and the saves go to the top of the output.
          if (value.indexOf("}") > -1)
            value = buildSaveValue(value, aItem.mType);

          mJspStream.append("<pega:url value=\"");
          mJspStream.append(value);
          mJspStream.append("\">");

          // Bit 8 wins over the others. Options 14 or 8 give only the long option, 6 gives transid
          // and primary, and 2 gives transid alone.
          if ((aItem.mOptions & 2) != 0 &&
              (aItem.mOptions & 4) != 0 &&
              (aItem.mOptions & 8) != 0)
            mJspStream.append("<pega:option name=\"long\"/>");
          else if ((aItem.mOptions & 8) != 0)
            mJspStream.append("<pega:option name=\"long\"/>");
          else
            {
              if ((aItem.mOptions & 2) != 0)
                mJspStream.append("<pega:option name=\"transid\"/>");
              if ((aItem.mOptions & 4) != 0)
                mJspStream.append("<pega:option name=\"primary\"/>");
            }

          mJspStream.append("</pega:url>");
        }
      else
        mJspStream.append("<pega:url/>");
    }

  /**
   * Splits a URL action such as "a{.b}c" into generated <pega:save> tags named gen_save_N and
   * returns a $save(gen_save_N) reference to them. The save tags are inserted at the very front of
   * the output, so they run before any earlier converted text.
   */
  private String buildSaveValue(String str, byte type)
    {
      // Taken once, so every piece of this URL is saved under the same name before the counter
      // moves on.
      String  saveCounter  = String.valueOf(gSaveCounter);
      int     begin        = 0;
      int     end          = 0;
      // The first piece uses the default "value=" form; every later piece uses 2 ("append=") so
      // the pieces join into one saved value.
      int     save_type    = 6;
      StringBuffer save    = StringBufferFactory.acquire(200);
      String  splitStr     = str;

      //Check to see if the string contains curly braces, if not then we need 
      //the entire string as our save value
      while (splitStr.indexOf("{") > -1)
        {
          begin = splitStr.indexOf("{");
          if (begin > 0)
            //any string before the begin curly brace belongs to our 
            //our save value
            {
              save.append(buildNonDirectiveSave(splitStr.substring(0,begin),
                                                new StringBuffer().append("gen_save_").append(saveCounter).
                                                toString(), save_type));
              if (begin <= splitStr.length()-1)
                {
                  // The rest still begins with '{', so the next pass takes the else branch and
                  // handles that directive.
                  splitStr = splitStr.substring(begin, splitStr.length());
                }
              else
                splitStr = "";
            }
          else
            {
              // A '{' without a matching '}' after it gives -1 here and substring throws, which
              // surfaces as the generic conversion error.
              end = splitStr.indexOf("}");
              save.append(buildDirectiveSave(splitStr.substring(1,end),
                                             new StringBuffer().append("gen_save_").append(saveCounter)
                                             .toString(), save_type));
              // When the '}' is the last character, nothing remains and the loop ends.
              if ((end + 1) <= (splitStr.length()-1))
                {
                  splitStr = splitStr.substring(end + 1, splitStr.length());  
                }
              else
                splitStr = "";
            }
          //every later part is appended to the first one
          save_type = 2;
        }
      
      // Trailing text after the last directive is appended as plain text.
      if (splitStr.length() > 0)
        {
          save.append(buildNonDirectiveSave(splitStr,
                                            new StringBuffer().append("gen_save_").append(saveCounter).
                                            toString(), save_type));
        }

      //Insert the building of all the new saves at the top
      mJspStream.insert(0, StringBufferFactory.exchangeForString(save));
      // The counter makes each URL's save name unique within one conversion; it is never reset, so
      // a reused converter keeps counting up.
      gSaveCounter++;
      return new StringBuffer().append("$save(gen_save_").append(saveCounter).append(")").toString();
    }

  private String buildNonDirectiveSave(String saveStr, String name, int type)
    {
      String method = "value=";
      StringBuffer sbf = StringBufferFactory.acquire(100);

      // Maps the type to the attribute name; 6, like any other unknown type, gives the plain
      // "value=".
      switch (type)
        {
          case 1: method = "ref=";
          break;
         
            case 2: method = "append=";
          break;
         
            case 3: method = "appendRef=";
          break;
         
            case 4: method = "prepend=";
          break;
         
            case 5: method = "prependRef=";
          break;
         
            default: method = "value=";
          break;
        }

      // The text is placed inside the quotes as is, and each tag ends with a newline so the
      // inserted saves sit on separate lines.
      sbf.append("<pega:save name=\"").append(name).append("\" ").
        append(method).append("\"").append(saveStr).
        append("\"/>\n");

      return StringBufferFactory.exchangeForString(sbf);
    }

  private String buildDirectiveSave(String saveStr, String name, int type)
    {
      // Spaces inside the braces are dropped, so "{ .b }" is treated as ".b".
      saveStr = saveStr.trim();
      String method = "value=";
      StringBuffer sbf = StringBufferFactory.acquire(100);

      switch (type)
        {
          case 1: method = "ref=";
          break;
         
            case 2: method = "append=";
          break;
         
            case 3: method = "appendRef=";
          break;
         
            case 4: method = "prepend=";
          break;
         
            case 5: method = "prependRef=";
          break;
         
            default: method = "value=";
          break;
        }

      // Directive kind picks the save form: "%...%" becomes an inline <%= %> expression, ".prop"
      // and identifiers are references, and "$" names are references only for $stream. An empty
      // directive "{}" makes charAt throw.
      char firstChar = saveStr.charAt(0);

      // Drops the first and last characters, the enclosing '%' pair, e.g. "%x+1%" gives
      // "<%=x+1%>".
      if (firstChar == '%')
        saveStr = new StringBuffer().append("<%=").append(saveStr.substring(1, saveStr.length() - 1)).
          append("%>").toString();
      else if (firstChar == '.')
        {
          // In this file only 6 and 2 are passed, so '.' directives become ref= for the first
          // piece and appendRef= for later ones.
          if (type == 2)
            method = "appendRef=";
          else if (type == 4)
            method = "prependRef=";
          else 
            method = "ref=";
        }
      else if (firstChar == '$')
        {
          // Other '$' names keep the method chosen from the type; "$this" as the first piece is
          // saved with value=.
          if (saveStr.toLowerCase().indexOf("$stream") > -1)
            {
              if (type == 2)
                method = "appendRef=";
              else if (type == 4)
                method = "prependRef=";
              else
                method = "ref=";
            }
        }
      else
        {
          // Identifier directives are references too; type 2 appends, and every other type gives
          // ref=.
          if (Character.isJavaIdentifierPart(firstChar))
            {
              if (type == 2)
                method = "appendRef=";
              else
                method = "ref=";
            }
        }
      
      sbf.append("<pega:save name=\"").append(name).append("\" ").
        append(method).append("\"").append(saveStr).append("\"/>\n");
      
      return StringBufferFactory.exchangeForString(sbf);
    }

  private void with(Stream.With aItem)
    {
      String endTag = null;
      mJspStream.append("<pega:with");
      // The name is converted before the tag suffix is chosen; getParameter may produce an
      // expression or lookup text.
      String name = getParameter(aItem.mSpec.mParam);

      // The option picks both the tag variant and its matching end tag, so the two always agree
      // for these four codes.
      switch (aItem.mSpec.mOption)
        {
          case 34:
            mJspStream.append("Embedded name=\"");
          endTag = "</pega:withEmbedded>";
          break;

            case 33:
            mJspStream.append("Page name=\"");
          endTag = "</pega:withPage>";
          break;

            case 31:
            mJspStream.append("Reference name=\"");
          endTag = "</pega:withReference>";
          break;

            case 32:
            mJspStream.append("Target name=\"");
          endTag = "</pega:withTarget>";
          break;

            default:
          break;
        }

      mJspStream.append(name);
      mJspStream.append("\">");

      // The body is converted between the opening and closing tags using the same state.
      parse(aItem.mBody.iterator());

      mJspStream.append(endTag);
    }

  private String getConditional(Stream.Item aItem)
    {
      StringBuffer conditional = StringBufferFactory.acquire(200);

      // A Java item inside a condition becomes an inline JSP expression.
      if (aItem.mType == 14)
        {
          conditional.append("<%= ");
          String convertedJava =
            convertBuildStreamMethods(mHTMLSource.substring(((Stream.Java) aItem).mFirst,
                                                            ((Stream.Java) aItem).mAfter));
          conditional.append(convertedJava);
          conditional.append(" %>");
        }
      else
        {
          // Builds the condition text recursively: 25 is not, 26 equality, 27 and 28 join their
          // terms with && or ||, wrapped in parentheses only when there are at least two terms.
          Stream.Value cond = (Stream.Value) aItem;
          Iterator andConds, orConds;
          int orTerms = 0;
          int andTerms = 0;

          switch (cond.mOption)
            {
              // Negation wraps the converted inner condition, e.g. "!(a)".
              case 25:
                conditional.append("!(").
                  append(getConditional(((Stream.ValueParm) aItem).mParam)).
                  append(")");
                break;

              // With one as "$this-value" and two as the source text Y, the result is
              // `$this-value=="Y"`; a second operand of any other type is written without quotes.
              case 26:
                String one =
                  getParameter(((Stream.ValuePair) aItem).mOne);
                String two =
                  getParameter(((Stream.ValuePair) aItem).mTwo);

                conditional.append(one);
                conditional.append("==");
                //if the second argument is source text put quotes around it.
                if (((Stream.ValuePair) aItem).mTwo.mType == 0)
                  conditional.append("\"");
                conditional.append(two);
                if (((Stream.ValuePair) aItem).mTwo.mType == 0)
                  conditional.append("\"");
                break;

              case 27:
                andConds = ((Stream.ValueList) aItem).mList.iterator();

                // Three terms a, b and c build "a", then "(a && b", then "(a && b && c", and the
                // closing parenthesis follows the loop. A single term stays bare. The insert at 0
                // only touches this list's text, because this buffer holds nothing else.
                while (andConds.hasNext())
                  {
                    String andCondValue = getConditional((Stream.Item) andConds.next());
                    
                    switch (++andTerms)
                      {
                        case 1:
                          conditional.append(andCondValue);
                          break;

                        case 2:
                          // Intentional fall-through: the second term opens the parenthesis and
                          // then is appended by the default case.
                          conditional.insert(0, "(");

                        default:
                          conditional.append(" && ").append(andCondValue);
                      }
                  }

                //Surround the conditional with parens if necessary
                if (andTerms > 1)
                  conditional.append(")");

                break;

              case 28:
                orConds = ((Stream.ValueList) aItem).mList.iterator();

                while (orConds.hasNext())
                  {
                    String orCondValue = getConditional((Stream.Item) orConds.next());

                    switch (++orTerms)
                      {
                        case 1:
                          conditional.append(orCondValue);
                          break;

                        case 2:
                          // Same fall-through as the and list.
                          conditional.insert(0, "(");

                        default:
                          conditional.append(" || ").append(orCondValue);
                      }
                  }

                //Surround with parens if necessary
                if (orTerms > 1)
                  conditional.append(")");

                break;


              // These options have fixed or raw texts: 20 is a fixed mode test, 21 to 23 use the
              // whole item text, and 24 uses the parameter text. Unmatched options give an empty
              // condition.
              case 20:
                conditional.append("$mode-display");
                break;

              case 21:
              case 22:
              case 23:
                conditional.append(mHTMLSource.substring(aItem.mPos, aItem.mFinish));
                break;

              case 24:
                conditional.append(mHTMLSource.substring(((Stream.ValueParm) cond).mParam.mPos,
                                                         ((Stream.ValueParm) cond).mParam.mFinish));
                break;

              default:
                break;
            }
        }
      return StringBufferFactory.exchangeForString(conditional);
    }

  /**
   * A single clause needs no choose wrapper; the first item of each clause is its condition, or
   * null for the otherwise clause.
   */
  private void when(Stream.When aItem)
    {
      int clauses = aItem.mClauses.size();
      Iterator blockIter, clauseIter = aItem.mClauses.iterator();

      // With several clauses, when and otherwise tags go inside one choose block. A single clause,
      // even an otherwise-only one, is written without it.
      if (clauses > 1)
        mJspStream.append("<pega:choose>\n");

      while (clauseIter.hasNext())
        {
          blockIter = ((List) clauseIter.next()).iterator();
          // Each clause list must have at least one element; an empty one throws here.
          Stream.Item item = (Stream.Item) blockIter.next();
          
          if (item != null)
            {
              mJspStream.append("<pega:when ");
              // Java conditions go into a java attribute, option 24 names go into a name
              // attribute, and everything else is a test expression. All of these are
              // single-quoted.
              if (item.mType == 14)
                {
                  //Build a java option
                  mJspStream.append("java='").
                    append(getConditional(item)).
                    append("'>");
                }
              else
                {
                  Stream.Value cond = (Stream.Value) item;
                  
                  switch (cond.mOption)
                    {
                      case 24:
                        mJspStream.append("name='").
                          append(getConditional(item)).
                          append("'>");
                        break;

                      default:
                        mJspStream.append("test='").
                          append(getConditional(item)).
                          append("'>");
                        break;
                    }
                }
              
              // The iterator has already consumed the condition, so only the clause body is
              // converted.
              parse(blockIter);
              
              mJspStream.append("</pega:when>\n");
            }
          else
            {
              mJspStream.append("<pega:otherwise>");
              parse(blockIter);
              mJspStream.append("</pega:otherwise>\n");
            }
        }
      if (clauses > 1)
        mJspStream.append("</pega:choose>\n");
    }

  private void assertStream(Stream.Assert aItem)
    {
      // Unlike when, assert blocks always get the choose wrapper, even with one clause.
      mJspStream.append("<pega:choose>\n");
      Iterator clauseIter  = aItem.mClauses.iterator();
      Iterator nestedStream;
      
      while (clauseIter.hasNext())
        {
          nestedStream = ((List) clauseIter.next()).iterator();
          // A null spec marks the otherwise clause.
          Stream.ValueParm assertSpec = (Stream.ValueParm) nestedStream.next();

          if (assertSpec == null)
            {
              //This is an otherwise clause
              mJspStream.append("<pega:otherwise>");
              parse(nestedStream);
              mJspStream.append("</pega:otherwise>\n");
            }
          else
            {
              mJspStream.append("<pega:assert name=\"");
              // The assert name is the raw parameter text; it is not converted through
              // getParameter.
              mJspStream.append(mHTMLSource.substring(assertSpec.mParam.mPos, 
                                                      assertSpec.mParam.mFinish));
              mJspStream.append("\">");
              parse(nestedStream);
              mJspStream.append("</pega:assert>\n");
            }
        }
      mJspStream.append("</pega:choose>\n");
    }

  private void include(Stream.Include aItem)
    {
      String streamClass = null;
      // The stream name is converted through getParameter, so it may itself be a reference or an
      // expression.
      String streamName  = getParameter(aItem.mStreamName);
      String qualifier   = null;

      //the full stream name is
      //definition + "." + qualifier
      if (aItem.mQualifier != null)
        {
          // For example, the definition "Main" with the qualifier "Sub" gives "Main.Sub". The
          // reserved check below looks at this joined name.
          qualifier = getParameter(aItem.mQualifier);
          StringBuffer name = StringBufferFactory.acquire(100);
          name.append(streamName).append(".").append(qualifier);
          streamName = StringBufferFactory.exchangeForString(name);
        }

      if (aItem.mStreamClass != null)
        {
          streamClass = getParameter(aItem.mStreamClass);
        }
      // Names starting with '$' or "param." are passed as refs instead of literal names.
      if (isReserved(streamName))
        mJspStream.append("<pega:include ref=\"");
      else
        mJspStream.append("<pega:include name=\"");

      // Without a stream class the tag closes straight after the name.
      mJspStream.append(streamName);
      if (streamClass == null)
        mJspStream.append("\"/>");
      else
        {
          // The stream class "stream" is written as the type "standard", whatever its case.
          if (streamClass.equalsIgnoreCase("stream"))
            streamClass = "standard";
          mJspStream.append("\" type=\"").
            append(streamClass).
            append("\"/>");
        }
    }

  private void lookup(Stream.Lookup aItem)
    {
      doLookup(aItem, mJspStream);
    }

  /**
   * Params hold property at 0 and class name at 1, then name/value key pairs from index 2. Fewer
   * than two params makes get(1) throw; an odd trailing name with no value is ignored.
   */
  private void doLookup(Stream.Lookup aItem, StringBuffer aBuf)
    {
      String className = null;
      String property = null;
      int count = aItem.mParams.size();
      // Index 1 is read before index 0 so a list with fewer than two parameters fails here, before
      // any text is written.
      Stream.Item classNameItem = (Stream.Item) aItem.mParams.get(1);
      Stream.Item propertyItem = (Stream.Item) aItem.mParams.get(0);

      // A null item leaves its attribute as "null" in the output.
      if (classNameItem != null)
        className = mHTMLSource.substring(classNameItem.mPos, classNameItem.mFinish);
      if (propertyItem != null)
        property = mHTMLSource.substring(propertyItem.mPos, propertyItem.mFinish);

      aBuf.append("<pega:lookup className=\"");
      aBuf.append(className);
      aBuf.append("\" property=\"");
      aBuf.append(property);
      aBuf.append("\">");
      //handle the keys
      if (count > 2)
        {
          // Pairs are read as (2,3), (4,5) and so on. With count 5 only the pair (2,3) is written,
          // and index 4 is skipped.
          for (int i = 3; i < count; i = i + 2)
            {
              Stream.Item valueItem = (Stream.Item) aItem.mParams.get(i);
              Stream.Item nameItem  = (Stream.Item) aItem.mParams.get(i - 1);
            
              String name  = mHTMLSource.substring(nameItem.mPos, nameItem.mFinish);
              String value = mHTMLSource.substring(valueItem.mPos, valueItem.mFinish);

              aBuf.append("\n\t<pega:key name=\"");
              aBuf.append(name);

              //Keeps a nested lookup from wrapping the value in 
              //an unnecessary reference      
              boolean isReserved = isReserved(value);
              // "abc" is written as a value, "$this" as a ref as is, and "{.Key}" as a ref to
              // ".Key".
              if (! isReserved && ! isReference(value))
                {
                  aBuf.append("\" value=\"");
                  aBuf.append(value);
                }
              else
                {
                  aBuf.append("\" ref=\"");
                  // A "{x}" value is written as a ref to x without the braces.
                  if (isReserved)
                    aBuf.append(value);
                  else
                    aBuf.append(value.substring(1, value.length() - 1));
                }
              aBuf.append("\"/>\n");
            }
        }
      aBuf.append("</pega:lookup>");
    }

  /**
   * Case-insensitive match on "param.", so "PARAM.x" counts too. A null name throws.
   */
  private static boolean isReserved(String aName)
    {
      boolean isReserved = false;

      // Only a leading '$' counts; a '$' elsewhere in the name does not.
      if (aName.startsWith("$"))
        {
          isReserved = true;
        }
      else if (aName.regionMatches(true, 0, PARAM_NAME, 0, PARAM_NAME.length()))
        {
          isReserved = true;
        }
      return isReserved;
    }

  /**
   * True only for text of at least two characters wrapped in one pair of braces, e.g. "{a}"; "{}"
   * counts as well.
   */
  private static boolean isReference(String aName)
    {
      boolean isReference = false;

      // A single "{" or "}" is too short to be a reference.
      if (aName == null || aName.length() < 2)
        return isReference;
      else 
        {
          if (aName.startsWith("{") && aName.charAt(aName.length() - 1) == '}')
            isReference = true;
        }
      return isReference;
    }

  /**
   * Turns a parameter item into output text; unknown types are logged and give null, which callers
   * append as "null".
   */
  String getParameter(Stream.Item aItem)
    {
      String param = null;

      switch (aItem.mType)
        {
          // Java parameters are returned as a complete JSP expression, with legacy method names
          // rewritten.
          case 14:
            StringBuffer java = StringBufferFactory.acquire(1024);
            java.append("<%= ");
            String convertedJava =
              convertBuildStreamMethods(mHTMLSource.substring(((Stream.Java) aItem).mFirst,
                                                              ((Stream.Java) aItem).mAfter));

            java.append(convertedJava);
            java.append(" %>");
            param = StringBufferFactory.exchangeForString(java);
            break;

          case 0:
            // Plain source text is returned as written, without brace stripping.
            param = mHTMLSource.substring(aItem.mPos, aItem.mFinish);
            break;
          case 6:
            param = mHTMLSource.substring(((Stream.Literal) aItem).mFirst,
                                          ((Stream.Literal) aItem).mAfter);
            break;
          case 15:
            StringBuffer temp = StringBufferFactory.acquire(500);
            // A lookup inside a parameter is built into its own buffer, so its tag text can be
            // embedded in the caller's output.
            doLookup((Stream.Lookup) aItem, temp);
            param = StringBufferFactory.exchangeForString(temp);
            break;
          case 13:
            // getValue and getParameter call each other, so nested values are converted
            // recursively.
            param = getValue((Stream.Value) aItem);
            break;

          case 8:
            param = getValue(((Stream.Reference) aItem).mValue);
            break;
          default:
            oLog.error(new StringBuffer().append("JspStreamConverter-BadTypeInParameter\t").
                       append(aItem.mType).
                       toString());
        }
      return param;
    }

  /**
   * Unknown options are logged and give null.
   */
  String getValue(Stream.Value aItem)
    {
      String value = null;
      StringBuffer temp = null;

      switch (aItem.mOption)
        {
          case -39:
          case -31:
          case -30:
          case -24:
          case -23:
          case -22:
          case -21:
          case -20:
          case -14:
          case -13:
          case -12:
          case -11:
          case -10:
          case -3:
            // These named values use the whole item text with the braces and leading delimiters
            // removed.
            value = stripCurly(mHTMLSource.substring(aItem.mPos, aItem.mFinish));
            break;

          case -9:
            // With a source-text parameter the whole item text is stripped; otherwise the
            // parameter is converted, so it may be an expression or a lookup.
            if (((Stream.ValueParm) aItem).mParam.mType == 0)
              value = stripCurly(mHTMLSource.substring(aItem.mPos, aItem.mFinish));
            else
              value = getParameter(((Stream.ValueParm) aItem).mParam);
            break;

          case -2:
            value = stripCurly(mHTMLSource.substring(aItem.mPos, aItem.mFinish));
            break;

          case -1:
            value = getParameter(((Stream.ValueParm) aItem).mParam);
            break;

          // The parts of a list are joined with nothing between them; a part that converts to null
          // is written as "null".
          case 1:
            temp = StringBufferFactory.acquire(100);
            Iterator iter = ((Stream.ValueList) aItem).mList.iterator();
            while (iter.hasNext())
              {
                temp.append(getParameter((Stream.Item) iter.next()));
              }
            
            value = StringBufferFactory.exchangeForString(temp);
            break;

          default:
            oLog.error(new StringBuffer().append("StreamBuilderAssembler-BadOptionInValue\t").
                       append(aItem.mOption).
                       toString());
        }
      return value;
    }

  /**
   * Writes the text for an HTML insert. Option 16 writes nothing but sets gTarget, which later
   * option 15 inserts without their own parameter use as their name; 17 or a 16 with option 39
   * clears it.
   */
  void doHTMLInsert(Stream.HTMLInsert aItem)
    {
      String param = null;
      switch (aItem.mOption)
        {
          // Options -3 and 3 write nothing.
          case -3:
            //fall thru, no break
          case 3:
            param = null;
            break;
          case -2:
            //fall thru, no break
          case -1:
            //fall thru, no break
          case 1:
            //fall thru, no break
          case 2:
            // These options write their parameter text exactly as written.
            param = mHTMLSource.substring(aItem.mParam.mPos, aItem.mParam.mFinish);
            break;
          case 11:
            //fall thru, no break
          case 12:
            //fall thru, no break
          case 13:
            //fall thru, no break
          case 14:
            // Without a parameter the whole insert text is written.
            if (aItem.mParam != null) {
              param = mHTMLSource.substring(aItem.mParam.mPos, aItem.mParam.mFinish);
            } else {
              param = mHTMLSource.substring (aItem.mPos, aItem.mFinish);
            }
            break;
          // Option 15 writes a name attribute fragment, not a whole tag. For example, a parameter
          // "{param.Flag}" gives ` name="Flag"`.
          case 15:
            if (aItem.mParam != null)
              {
                // Option 39 suppresses the attribute, -9 converts the parameter, and anything else
                // is the brace-stripped parameter text.
                switch (((Stream.Value) aItem.mParam).mOption)
                  {
                    case 39:
                      param = null;
                      break;
                    case -9:
                      param = getParameter(aItem.mParam);
                      break;
                    default:
                      // if we have a literal we need to search for quotes.
                      // be ware the param can be a double and perhaps
                      // a boolean value coming in
                      param = stripCurly(mHTMLSource.substring(aItem.mParam.mPos,
                                                               aItem.mParam.mFinish));
                  }
              }
            else if (aItem.mPos != aItem.mFinish)
              {
              String tempParam = stripCurly(mHTMLSource.substring(aItem.mPos, aItem.mFinish));

                // use the current target, if one was set
                if (gTarget != null)
                  param = gTarget;
                else if (tempParam.indexOf('$') != -1)
                  {
                    //This is a Complex reference
                    StringBuffer temp = StringBufferFactory.acquire(200);
                    temp.append("<pega:reference name='");
                    temp.append(tempParam);
                    temp.append("'/>");
                    param = StringBufferFactory.exchangeForString(temp);
                  }
                else
                  param = null;
              }
            if (param != null)
              {
                // now strip off any param.
                if (param.regionMatches(true, 0, "param.", 0, 6))
                  param = param.substring(6);
                StringBuffer temp = StringBufferFactory.acquire(200);
                temp.append(" name=\"");
                temp.append(param);
                temp.append('\"');
                param = StringBufferFactory.exchangeForString(temp);
              }
            break;
          case 16:
            param = null;

            // Option 39 clears the target and -9 takes the converted parameter. Anything else
            // stores a whole reference tag built from the brace-stripped insert text.
            switch (((Stream.Value) aItem.mParam).mOption)
              {
                case 39:
                  gTarget = null;
                  break;
                case -9:
                  gTarget = getParameter(((Stream.ValueParm) aItem.mParam).mParam);
                  break;
                default:
                  StringBuffer temp = StringBufferFactory.acquire(200);
                  temp.append("<pega:reference name='");
                  temp.append(stripCurly(mHTMLSource.substring(aItem.mPos,
                                                               aItem.mFinish)));
                  temp.append("'/>");
                  gTarget = StringBufferFactory.exchangeForString(temp);
              }
            break;
          case 17:
            param = null;
            gTarget = null;
            break;
          case 18:
            // Option 18 writes its parameter text as written; unmatched options write nothing.
            param = mHTMLSource.substring(aItem.mParam.mPos, aItem.mParam.mFinish);
            break;
          default:
            break;
        }
      if (param != null)
        {
          mJspStream.append(param);
        }
    }

  // Returns the text between the first '{' and the first '}', then drops up to
  // two leading characters that cannot start a plain identifier (such as quotes).
  private String stripCurly(String aValue)
    {
      String strippedValue = null;
      int openBracket  = -1;
      int closeBracket = -1;

      // Only the first '{' and the first '}' are used, so "{a}{b}" gives "a".
      openBracket = aValue.indexOf("{");
      closeBracket = aValue.indexOf("}");

      if (openBracket != -1 && closeBracket != -1)
        {
          strippedValue = aValue.substring(openBracket+1, closeBracket);
        }
      else if (openBracket != -1 && closeBracket == -1)
        {
          // An opening brace with no closing one keeps everything after it; a lone closing brace
          // keeps everything before it, e.g. "a}b" gives "a".
          strippedValue = aValue.substring(openBracket+1);
        }
      else if (openBracket == -1 && closeBracket != -1)
        {
          strippedValue = aValue.substring(0, closeBracket);
        }
      else
        {
          strippedValue = aValue;
        }
      // A value of one character is never trimmed, so a lone quote survives.
      if (strippedValue.length() >= 2)
        {
          // check the first character in the string to see if it is a quote
          char delimTest = strippedValue.charAt(0);
          // if it is not a java identifier, then it must be a quote or something
          // and we should strip it off the string
          if ((! Character.isJavaIdentifierStart(delimTest) ||
               delimTest == '$' || delimTest == '_') &&
              delimTest != '.' && delimTest != '$')
            {
              strippedValue = strippedValue.substring(1);
              // The first trim leaves at least one character because the length was two or more.
              delimTest = strippedValue.charAt(0);
              // now check the next one
              if ((! Character.isJavaIdentifierStart(delimTest) ||
                   delimTest == '$' || delimTest == '_') &&
                  delimTest != '.' && delimTest != '$')
                {
                  strippedValue = strippedValue.substring(1);
                }
            }
        }
      return strippedValue;
    }

  /**
   * Rewrites legacy stream-builder calls in a Java fragment to their "tools." forms, warns on
   * names that have no replacement, then turns "this," arguments of qualified calls into "tools,".
   * Names are matched as plain substrings, so a name that contains another one in the table is
   * also hit by that entry.
   */
  private String convertBuildStreamMethods(String aJavaStream)
    {
      // The original text is scanned while the copy is edited. After each edit the scan text is
      // refreshed from the copy so that indexes still line up.
      StringBuffer newJavaStream =
        StringBufferFactory.acquire(aJavaStream.length() * 2);
      newJavaStream.append(aJavaStream);

      int numMethods = mBuildStreamMethods.length;

      //loop through each deprecated method name in the mBuildStreamMethods array
      for (int i = 0; i < numMethods; i++)
        {
          int position = 0;
          int methodIndex = 0;

          //Look for a deprecated method name in the java expression
          while ((methodIndex =
                  aJavaStream.indexOf(mBuildStreamMethods[i][0], position)) != -1)
            {
              // "tools." is six characters, so a qualified name starts six before the match; a
              // negative index means the match is too close to the start to be qualified.
              int toolsIndex = methodIndex - 6; //start of a possible "tools." qualifier.
              int firstParenIndex = aJavaStream.indexOf("(", methodIndex);
              String tools = null;
              boolean isToolsMethod = false;

              if (toolsIndex >= 0)
                {
                  //Check to see if this is a legit method
                  tools = aJavaStream.substring(toolsIndex, methodIndex);
                  if (tools.equals("tools."))
                    {
                      isToolsMethod = true;
                      // An already qualified call is left as is and the scan resumes at the first
                      // ')' after its '(' so the same call is not matched again.
                      position = aJavaStream.indexOf(")", firstParenIndex);
                    }
                }

              //Not qualified with "tools.", so replace it or warn about it.
              if (! isToolsMethod)
                {
                  //Replace the deprecated method name when there is a replacement.
                  if (mBuildStreamMethods[i][1] != null)
                    {
                      // Only the name up to the first '(' is swapped; the argument list is kept.
                      // If the expression has no '(' after the name, firstParenIndex is -1 and
                      // this replace throws.
                      newJavaStream.replace(methodIndex, firstParenIndex, mBuildStreamMethods[i][1]);
                      // Replacing shifts later text by the length difference, e.g. "thisValue"(9)
                      // to "tools.getActiveValue"(20) moves the '(' 11 characters right.
                      position = firstParenIndex +(mBuildStreamMethods[i][1].length() -
                                                   mBuildStreamMethods[i][0].length());
                    }
                  else
                    {
                      //Otherwise warn, naming the alternative when there is one.
                      if (mBuildStreamMethods[i][2] != null)
                        addWarnMessage(new StringBuffer("The ").
                                       append(mBuildStreamMethods[i][0]).
                                       append("() method is no longer supported.  Please use ").
                                       append(mBuildStreamMethods[i][2]).
                                       append(" instead").toString());
                      else
                        addWarnMessage(new StringBuffer("The ").
                                       append(mBuildStreamMethods[i][0]).
                                       append("() method is no longer supported.  Please update your" +
                                              " code to belvarex v4 standards.").toString());
                      // The text is left unchanged. The warning is recorded once per method name,
                      // however many calls use it.
                      position = aJavaStream.indexOf(")", firstParenIndex);
                    }

                  //refresh string so we can use the replaced string.
                  aJavaStream = newJavaStream.substring(0, newJavaStream.length());
                }

              //always move past the current match
              if (position <= methodIndex)
                position = methodIndex + 1;
            }
        }

      //Change "this," arguments of qualified method calls to "tools,"
      int thisIndex = 0;
      int openParenIndex = 0;
      int hasClassIndex = 0;
            
      // position the index at beginning of string
      int position = 0;
      // Only a "this," that is the first argument of a qualified call is changed.
      // "tools.appendURL(this, x)" becomes "tools.appendURL(tools, x)". In "new Foo(this, x)" the
      // search back from '(' meets a space before any '.', so the text is left alone.
      while ((thisIndex = aJavaStream.indexOf( "this,", position )) != -1)
      {
        // The '(' is searched from the current position, not from the match, so it is the first
        // '(' after the previous call.
        openParenIndex = aJavaStream.indexOf( "(", position );
            
        // default
        position=thisIndex;
            
        // check if part of a qualified method call
        if (openParenIndex > 0)
        {
          hasClassIndex = openParenIndex;
          // search for a '.' or whitespace
          while (--hasClassIndex > 1 && aJavaStream.charAt( hasClassIndex ) != ' ' && aJavaStream.charAt( hasClassIndex ) != '.');
          if ( aJavaStream.charAt( hasClassIndex ) == '.' ) // bypass but skip whitespace
          {
            do 
            {
              openParenIndex++;
            } while (openParenIndex < aJavaStream.length() && aJavaStream.charAt( openParenIndex )==' ');
            System.out.println("working on: '" + aJavaStream + "', thisIndex: " + thisIndex + ", openParenIndex: " + openParenIndex);
            
            // if next patch of text appeared up to a '(' bracket, then it's not a constructor
            // else, we have a constructor - so ignore
            if (openParenIndex == thisIndex)
            {
              // "this," is five characters, replaced by the six-character "tools,", which is why
              // position is bumped by one more.
              newJavaStream.replace( thisIndex, thisIndex+5, "tools," );
              System.out.println("changed: '" + newJavaStream.toString() + "'");
              position++;
            }
          }
        }                
        position += "this,".length();
        // Continues from the ')' that closes this argument list; -1 ends the scan below.
        position = aJavaStream.indexOf( ")", position );
        // refresh string so we can use the replaced string.
        aJavaStream = newJavaStream.substring( 0, newJavaStream.length() );
        // nothing left to scan
        if (position == -1)
          break;
      }
            
      return StringBufferFactory.exchangeForString(newJavaStream);
    }

  /**
   * The output buffer, created by execute. Writers append to its end, and buildSaveValue inserts
   * generated saves at its start.
   */
  StringBuffer mJspStream;
  /**
   * The full template source; every item position indexes into this text.
   */
  String mHTMLSource;
  /**
   * Starts at 1, so the first URL split into saves uses the name gen_save_1.
   */
  int gSaveCounter = 1;

}

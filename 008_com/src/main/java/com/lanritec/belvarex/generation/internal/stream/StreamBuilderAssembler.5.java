package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.StringExprImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.StringExpression;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator {

	/**
	 * The variable used to hold the logging instance.
	 */
  protected static final LogHelper  oLog				= new LogHelper(StreamBuilderAssembler.class);

  private								Context		mContext			= null;

  protected						String		mSource;

  private						byte 		mClassCode 			= -1;
  protected						boolean 	mOmitExtraSpace 	= false;

  private static class Context
  {
	public static final int gBufferAllocSize		= 32767;

	protected Context()
	{
	}

  	protected StringBuilder	mStream = new StringBuilder(gBufferAllocSize);
  	protected Object				mActive 			= null;
  	protected Object				mTarget 			= null;
  	protected boolean				mInShowInsert		= false;
  	protected ShowInsert			mShowMe				= null;
  	protected ShowInsert			mShowProperty		= null;
  	protected ShowInsert			mShowDeclarativeProperty = null;
  	protected ClipboardPage		mListBase			= null;
	protected boolean				mUseLegacy			= false;
  	protected boolean				mHintIncluded		= false;
  	Map<String,String> mRequiredPages      = null;
  	Set<String> mTagHandlerPoolNames     = null;
  	Set<String> mHTMLPropertyMethods     = null;
  }
  
  public void addText(String aText, int aStart, int aFinish)
  {
    if (mContext == null)
      mContext = new Context();

    // Whitespace collapsing: leading blanks are reduced to one space before the first visible
    // character, and each later run of spaces or control characters becomes a single space. For
    // example, "  a \n\t b  " yields " a b ". Leading control characters count as space only for
    // JSP output.
    if (mOmitExtraSpace)
    {
      boolean  haveSpace = false;

      int pos;

      for (pos = aStart ; pos < aFinish ; pos++)
      {
        char  thisChar = aText.charAt(pos);

        if (Character.isISOControl(thisChar)) {
        	if (isJSP()) haveSpace = true;
        }
        else if (!Character.isSpaceChar(thisChar))
        {
          if (haveSpace)
          {
            mContext.mStream.append(' ');
            haveSpace = false;
          }

          mContext.mStream.append(thisChar);
          // Leaving the scan at the first visible character hands the rest of the range to the
          // loop below; if no visible character is found, pos ends at aFinish and that loop does
          // not run.
          break;
        }
        else
          haveSpace = true;
      }

      boolean  haveControl = false;

      // The pre-increment skips the character the first loop has already appended.
      while ((++pos) < aFinish)
      {
        char  thisChar = aText.charAt(pos);

        if (Character.isISOControl(thisChar))
          haveControl = true;
        else if (Character.isSpaceChar(thisChar))
          haveSpace = true;
        else
        {
          if (haveSpace || haveControl)
          {
            mContext.mStream.append(' ');
            haveSpace = false;
            haveControl = false;
          }

          mContext.mStream.append(thisChar);
        }
      }

      // A trailing run of blanks or control characters is kept as one space so that text joined by
      // the next call stays separated.
      if (haveSpace || haveControl)
        mContext.mStream.append(' ');
    }
    else
      mContext.mStream.append(aText.substring(aStart, aFinish));
  }

  void flushStream(String aStream)
  {
    if (mContext == null)
      mContext = new Context();

    mContext.mStream.append(aStream);
    flushStream();
  }

  public void flushStream()
  {
    // An empty or never-created buffer emits nothing, so calling this repeatedly, or before any
    // text has been added, is harmless.
    if (mContext == null || mContext.mStream.length() <= 0)
      return;

    try
    {
      StringExprImpl.escapeSpecial(mContext.mStream);
      mContext.mStream.insert(0, "tools.appendString(\"").append("\");\n");
      addCode(mContext.mStream.toString());
      // Setting the length to 1 before 0 is needed here: after the insert and append the buffer's
      // first character is always the opening quote, so it stays behind before the buffer is
      // cleared for the next run of text.
      mContext.mStream.setLength(1);
      mContext.mStream.setLength(0);
    }
    catch (StringExprImpl.Segments aSegments)
    {
      StringBuilder  code = new StringBuilder("tools.appendString(\"");
      int  keep = code.length();

      while (aSegments.hasNext())
      {
        code.append(aSegments.nextSegment()).append("\");\n");
        addCode(code.toString());
        // Truncating back to the prefix length reuses the "tools.appendString(\"" opening for the
        // next segment without building it again.
        code.setLength(keep);
      }

      mContext.mStream.setLength(0);
    }
  }

  /**
   * Walks parsed stream items, buffering literal text and turning directives into generated Java.
   * Pending text must be flushed before any addCode call so the output keeps its source order.
   */
  void streamItems(Iterator aIter)
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Streaming items for stream " + getKeys());

    if (mContext == null)
      mContext = new Context();

    StringExpression  value;

    while (aIter.hasNext())
    {
      Stream.Item  item = (Stream.Item)aIter.next();

      if (oLog.isDebugEnabled())
        oLog.debug("Encountered item of type " + item.getType() + ":\t" + item.getSource(mSource));

      switch (item.mType)
      {
        case 1:
          doAssert((Stream.Assert)item);
          continue;

        case 2:
          flushStream();
          addCode("/*");
          addCode(mSource.substring(((Stream.Comment)item).mFirst, ((Stream.Comment)item).mAfter));
          addCode("*/\n");
          continue;

        case 3:
          doForEach((Stream.ForEach)item);
          continue;

        case 4:
          doInclude((Stream.Include)item);
          continue;

        // Inline Java marks the context as legacy and is wrapped in braces, so that locals it
        // declares do not clash with generated code around it.
        case 5:
          mContext.mUseLegacy = true;
          flushStream();
          addCode("{");
          addCode(mSource.substring(((Stream.Java)item).mFirst, ((Stream.Java)item).mAfter));
          addCode("}\n");
          continue;

        case 6:
          mContext.mStream.append(mSource.substring(((Stream.Literal)item).mFirst, ((Stream.Literal)item).mAfter));
          continue;

        case 7:
          doLookup((Stream.Lookup)item, null);
          continue;

        case 8:
          doReference((Stream.Reference)item);
          continue;

        case 9:
          flushStream();
          addCode("tools.putSaveValue(");
          getParameter(((Stream.Save)item).mName).addExpression(true, false);
          addCode(", ");
          getParameter(((Stream.Save)item).mValue).addExpression(true, false);
          addCode(");\n");
          continue;

        case 10:
          doURL((Stream.URL)item);
          continue;

        case 11:
          doWhen((Stream.When)item);
          continue;

        case 12:
          doWith((Stream.With)item);
          continue;

        case 13:
        case 14:
        case 15:
          value = getParameter(item);

          // Literal values are formatted now, at assembly time, into the text buffer; only
          // non-literal values generate an appendFormatted call at run time.
          if (value.isLiteral())
  			PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, value.toString(), (byte) 1);
          else
          {
            flushStream();
            addCode("tools.appendFormatted(");
            value.addExpression(true, false);
            addCode(", StreamBuilder.FMT_NORMAL);\n");
          }

          continue;

        case 16:
          mContext.mHintIncluded = (((Stream.Hint)item).mHint == 1);

          continue;

        case -2:
          doHTMLInsert((Stream.HTMLInsert)item);

          continue;

        case 0:
          addText(mSource, item.mPos, item.mFinish);
          continue;

        default:
          mContext.mStream.append(mSource.substring(item.mPos, item.mFinish));
          continue;
      }
    }
  }

  /**
   * Emits an if/else-if chain over the step page class. The step page class is narrowed for each
   * clause while it is assembled and is always restored in the finally block, even when a clause
   * returns early.
   */
  void doAssert(Stream.Assert aItem)
  {
    String  origClassName;
    boolean origIsExact;

    PageDescriptor step = getStepPage();
    if (step == null) return;

    origClassName = step.getClassName();
    origIsExact = step.isExactClass();

    ClassDefinition      defOrigClass = PREngineProvider.getData().getClass(origClassName);

    try
    {
      StringExpression  parm;
      String             assertClass;
      boolean            first = true;

      Iterator iterClauses = aItem.mClauses.iterator();

      while (iterClauses.hasNext())
      {
        Iterator  iterBlock = ((List)iterClauses.next()).iterator();
        Stream.ValueParm assertSpec = (Stream.ValueParm)iterBlock.next();

        // A null spec marks the default clause. If it comes first it is streamed unconditionally;
        // otherwise it closes the chain as an else branch, and later clauses are never reached.
        if (assertSpec == null)		// Default case
        {
          if (first)
          {
            streamItems(iterBlock);
            return;
          }

          flushStream();
          addCode("} else {\n");
          streamItems(iterBlock);
          flushStream();
          addCode("}\n");
          return;
        }

        switch (assertSpec.mOption)
        {
          case 11:
            parm = getParameter(assertSpec.mParam);

            // A class given as an expression cannot be checked at assembly time, so the clause is
            // skipped.
            if (parm.isExpression())	// Can't assert against an expression
            {
               break;
            }
            else
            {
              assertClass = parm.toString();

              // With an exact class, a match is decided entirely at assembly time, so the clause
              // body is inlined and no runtime test is generated.
              if (origIsExact)
              {
                if (assertClass.equals(origClassName))
                {
                  streamItems(iterBlock);
                  return;
                }
              }
              else
              {
                // Only a descendant of the original class (or any class, when the original is not
                // defined) becomes a runtime test, and only if the step page accepts the new
                // class.
                if ((defOrigClass == null || defOrigClass.isAncestorOf(assertClass)) && step.setClass(assertClass, true))
                {
                  flushStream();
                  if (first == false)
                    addCode("} else ");
                  else
                    first = false;
                  addCode("if (tools.getStepPage() != null && ")
                    .append("tools.getStepPage().getClassName().equals(");
                  parm.addExpression(true, false);
                  addCode(")) {\n");

                  streamItems(iterBlock);
                }
              }
            }
          break;
        }
      }

      // Closes the brace opened by the last if or else-if; when no clause emitted a test, no brace
      // is written.
      if (first == false)
      {
        flushStream();
        addCode("}\n");
      }
    }
    finally
    {
      step.setClass(origClassName, origIsExact);
    }
  }

  /**
   * Generates a loop that sets each element as the active property, and always restores the
   * previous active property in a generated finally block. mActive is likewise restored at
   * assembly time after the body is built.
   */
  void doForEach(Stream.ForEach aItem)
  {
    if (mContext == null)  mContext = new Context();
    Object prevActive = mContext.mActive;

    switch (aItem.mSpec.mOption)
    {
      case 15:		// iterate over the elements of a property
        try
        {
          Object aggregate = getReference((Stream.Value)aItem.mSpec.mParam);

          // A reference that resolves to null produces no loop at all.
          if (aggregate == null)  break;
          if (aggregate instanceof ClipboardProperty)
          {
          }
          String  prevID = getUniqueID("previous");
          String  iterID  = getUniqueID("forEach");

          flushStream();

          addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
          addCode("try {\n");
          addCode("\tjava.util.Iterator  ").append(iterID).append(" = ")
							.append(((Property)aggregate).getExpression()).append(".iterator();\n");
          addCode("\twhile (").append(iterID).append(".hasNext()) {\n");
          addCode("\t\ttools.putActive((ClipboardProperty)").append(iterID).append(".next());\n");

          mContext.mActive = Property.oActive;

          streamItems(aItem.mBody.iterator());
          flushStream();

          addCode("\t}\n");
          addCode("} finally {\n");
          addCode("\ttools.putActive(").append(prevID).append(");\n");
          addCode("\t").append(prevID).append(" = null;\n");
          addCode("}\n");
        }
        finally
        {
          mContext.mActive = prevActive;
        }

      break;

      case 16:		// iterate over the properties of a page
        try
        {
          boolean  defaultPage;

          // A missing parameter, or the option -20 value, means the step page itself is iterated
          // instead of a page looked up by name.
          defaultPage =
          (aItem.mSpec.mParam == null || (aItem.mSpec.mParam.mType == 13 && ((Stream.Value)aItem.mSpec.mParam).mOption == -20));

          if (defaultPage && mContext.mListBase != null)
          {
          }

          String  prevID = getUniqueID("previous");
          String  iterID  = getUniqueID("forEach");

          flushStream();

          addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
          addCode("try {\n");
          addCode("\tjava.util.Iterator  ").append(iterID);

          if (defaultPage)
          {
          	addCode(" = tools.getStepPage().values().iterator();\n");
          }
          else
          {
          	addCode(" = tools.getThread().getPage(");
            getParameter(aItem.mSpec.mParam).addExpression(true, false);
            addCode(").values().iterator();\n");
          }

          addCode("\twhile (").append(iterID).append(".hasNext()) {\n");
          addCode("\t\ttools.putActive((ClipboardProperty)").append(iterID).append(".next());\n");

          mContext.mActive = Property.oActive;

          streamItems(aItem.mBody.iterator());
          flushStream();

          addCode("\t}\n");
          addCode("} finally {\n");
          addCode("\ttools.putActive(").append(prevID).append(");\n");
          addCode("\t").append(prevID).append(" = null;\n");
          addCode("}\n");
        }
        finally
        {
          mContext.mActive = prevActive;
        }
      break;
  }
  }

  /**
   * Resolves the stream class of an include into its key values. Built-in class names are mapped
   * according to this assembler's own class code. An unknown class is reported and nothing is
   * generated for it.
   */
  void doInclude(Stream.Include aItem)
  {
    StringExpression streamClass = getParameter(aItem.mStreamClass);

    boolean  noInput = false;
    boolean  classInherit = false;
    byte     includeClass = -1;

    if (streamClass.isLiteral())
    {
      String       objClass = streamClass.toString();
      String       otherClass = null;

      // An empty class name selects the default stream class for this assembler's class code; only
      // code 6 also inherits from the list base class.
      if (objClass.length() == 0)
      {
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 3:
          case 8:
          case 9:
            includeClass = 1;
          break;

          case 2:
            includeClass = 2;
          break;

          case 4:
          case 5:
            includeClass = 5;
          break;

          case 6:
            includeClass = 6;
            classInherit = true;
          break;

          default:
            includeClass = -2;
          break;
        }
      }
      else if (objClass.equalsIgnoreCase("standard") || objClass.equalsIgnoreCase("stream") || objClass.equalsIgnoreCase("noinput"))
      {
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 8:
          case 9:
            includeClass = 0;
            // Only the "noinput" spelling starts with n, so it alone disables input around the
            // include.
            if (objClass.charAt(0) == 'n' || objClass.charAt(0) == 'N')
              noInput = true;
          break;

          case 4:
          case 5:
            includeClass = 4;
          break;

          case 6:
            includeClass = 6;
          break;

          default:
            includeClass = -2;
          break;
        }
        classInherit = true;
      }
      else if (objClass.equalsIgnoreCase("property"))
      {
        includeClass = 2;
      }
      else if (objClass.equalsIgnoreCase("fixedlist"))
      {
        includeClass = 3;
      }
      else if (objClass.equalsIgnoreCase("fragment"))
      {
        switch (mClassCode)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 8:
          case 9:
            includeClass = 1;
          break;

          case 4:
          case 5:
            includeClass = 5;
          break;

          default:
            includeClass = -2;
          break;
        }
      }
      else
      {
    	  EngineClassDefinition.I  theClass = PREngineProvider.getData().getClass(objClass);

        if (theClass == null)
        {
          includeClass = -2;
        }
        else
        {
          otherClass = objClass;
          includeClass = getClassCode(theClass);
          classInherit = theClass.usesInheritance();

          // A code of -1 means the class is not built in; the name is replaced by the one the
          // definition reports.
          if (includeClass == -1)
            objClass = theClass.getName();
        }
      }

      switch (includeClass)
      {
        case -2:					// Unknown class
          reportError(aItem.mStreamClass, "StreamBuilderAssembler-BadIncludeClass\t" + objClass);
          return;

        case -1:					// Not a built-in stream class -- use as written
          break;

        default:
          objClass = sStreamClass[includeClass];
      }

        // A class found through the dictionary is keyed by its name as written, not by the
        // built-in mapping.
        if (otherClass == null)
        streamClass = newStringExpression(objClass, true);
      else
        streamClass = newStringExpression(otherClass, true);
    }

    ExpressionMap keys = new ExpressionMap();

    keys.putExpression("pxObjClass", streamClass);
    keys.putExpression("pyStreamName", getParameter(aItem.mStreamName));

    if (mContext == null)
      mContext = new Context();

    PageDescriptor  pageDesc = null;
    String          temp     = null;

    // An inheriting include with a list base is resolved against the base page class; an empty
    // base class name falls back to "@baseclass".
    if (classInherit && mContext.mListBase != null)
    {
      temp = mContext.mListBase.getClassName();
      if (temp == null || temp.length() == 0)  temp = "@baseclass";
      keys.putExpression("pyClassName", newStringExpression(temp, true));
      pageDesc = createPageDescriptor(null, temp, false, false);
    }
    else
      pageDesc = getStepPage();

    switch (includeClass)
    {
      case 0:
      case 1:
      case 3:
      case 8:
      case 9:
        break;

      case 2:
        if (mContext.mActive == null)
          reportError(aItem.mStreamClass, "StreamBuilderAssembler-NoActiveIncludeProperty");
        break;

      case 4:
      case 5:
        if (aItem.mQualifier != null)
        {
          keys.putExpression("pyCorrType", getParameter(aItem.mQualifier));
          break;
        }

        // Without an explicit qualifier, the correspondence type falls back to this rule's own
        // key, when one is present.
        if ((temp = getKeys().getString("pyCorrType")) != null)
          keys.putExpression("pyCorrType", newStringExpression(temp, true));
      break;

      case 6:
        if (aItem.mQualifier != null)
        {
          keys.putExpression("pyXMLType", getParameter(aItem.mQualifier));
          break;
        }

        if ((temp = getKeys().getString("pyXMLType")) != null)
            keys.putExpression("pyXMLType", newStringExpression(temp, true));
      break;

      default:
        if (aItem.mQualifier != null)
          keys.putExpression("pzQualifier", getParameter(aItem.mQualifier));
      break;
    }

    flushStream();

    if (streamClass.isLiteral())
    {
      String  inputWasAllowed = null;

      if (noInput)
      {
        inputWasAllowed = getUniqueID("inputWasEnabled");
        addCode("boolean ").append(inputWasAllowed).append(" = tools.hasInputEnabled();\n");
        addCode("try {\n");
        addCode("\ttools.setInput(false);\n");
      }

      // The generated code saves the stream properties before the include and restores them in a
      // finally block. This brace structure is written even if the rule is not found, so the
      // generated code still compiles and the error is reported instead.
      try
      {
  		  // preserve the stream properties around the included stream
          String prevStreamPropertiesName = getUniqueID("prevStreamProperties");
          addCode("final java.util.Map ");
          addCode(prevStreamPropertiesName);
          addCode(" = pega.getStreamProperties();\n");
          addCode("try {\n");
          try {
            addCode(keys, "Stream", pageDesc);
          }
          catch (RuleNotFoundException aErr) {
            reportError(aItem, aErr.getMessage());
          }
          // restore map even in the event of error
          addCode("} finally {\n");  
          addCode("\tpega.setStreamProperties(");
          addCode(prevStreamPropertiesName);
          addCode(");");
          addCode("}\n");
      }
      catch (FirstUseAssemblerException aErr)
      {
        reportError(aItem, aErr.getMessage());
      }
      catch (RuleNotFoundException aErr)
      {
        reportError(aItem, aErr.getMessage());
      }

      // Closes the try that was opened for noinput, restoring the caller's input setting.
      if (noInput)
      {
        addCode("} finally {\n");
        addCode("\ttools.setInput(").append(inputWasAllowed).append(");\n");
        addCode("}\n");
      }
    }
    else
      methodCall(null, keys);
  }
  
}

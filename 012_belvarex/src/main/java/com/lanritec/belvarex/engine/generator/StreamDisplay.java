package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.List;

/**
 * Displays lists of generator output items.
 * <p>Prints formatted displays of the contents of a {@link Stream} to the
 * console. This is a debugging facility.
 */
public class StreamDisplay
{ 

  /**
   * Copyright string.
   */
  public static final String  COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  /**
   * Module version information for debugging.
   */
  public final static String VERSION = ModuleVersion.register("$Id: StreamDisplay.java,v 1.5 2006/04/26 21:10:22 devuser Exp $");

                                        
  /**
   * Facility for writing to the PRPC logs (internal only).
   */
  private final static LogHelper
    oLog=new LogHelper(StreamDisplay.class);

  // Instance Fields

  /**
   * The source definition.
   */
  private String                      mSource;

  /**
   * The parsed content. The output of the parser.
   */
  private List                        mParsed;

  /**
   * Indentation prefix for console output.
   */
  private StringBuffer                mPrefix;

  /**
   * Any diagnostics for the stream.
   */
  private Stream.Diagnostic[]         mDiagnostics;


  // Constructors

  /**
   * Standard Constructor. Creates a display for a given stream.
   * @param parStream The stream to be displayed.
   */

  public StreamDisplay(Stream parStream)
  {
    this.mSource=parStream.getSource();
    this.mParsed=parStream.getParsed();
    this.mPrefix=new StringBuffer();
    this.mDiagnostics=parStream.getDiagnostics();
  }

  // Biz methods.

  /**
   * Displays a stream to the console.
   * @param addSource Boolean flag to control display of source.
   */

  public void showParsed(boolean addSource)
  {
    
    // Resetting the prefix makes each display start at column zero, even if an earlier call
    // stopped mid-recursion through an exception.
    mPrefix.setLength(0);
    if (addSource)
    {
      System.out.println("\nSOURCE");
      System.out.println(this.mSource);
    }
    
    // Diagnostics must be a non-null array; an empty array skips the section entirely.
    if (this.mDiagnostics.length > 0)
    {
      System.out.println("\nDIAGNOSTICS "+this.mDiagnostics.length);
      for (int idx=0;idx<this.mDiagnostics.length;idx++)
      {
        System.out.println(this.mDiagnostics[idx].mRow      +","
                          +this.mDiagnostics[idx].mCol      +": "
                          +this.mDiagnostics[idx].mMsgDescr     );
      }
    }

    System.out.println("\nPARSED");
    // Items in the parsed list are displayed in parse order, each through the recursive showItem.
    Iterator iter=this.mParsed.iterator();
    while(iter.hasNext())
    {
      showItem((Stream.Item)iter.next());
    }
    System.out.println();
    
  }

  /**
   * Displays an item from the stream. This is the main item display routine,
   * handling all of the displayable item types.
   * @param aItem The item to be displayed.
   */

  public void showItem(Stream.Item aItem)
  {
    
    // A null child prints as "null" at the current indentation, so nested displays can pass absent
    // parts without checking them first.
    if (aItem == null)
    {
      System.out.print(this.mPrefix);
      System.out.println("null");
      return;
    }

    // Every nested display appends its indentation to mPrefix and truncates back to this length on
    // exit, so the shared buffer is restored for the caller's siblings.
    int start=this.mPrefix.length();

    switch (aItem.mType)
    {

    // Types 0, 6, 2, 5 and 14 print the position header and source text on one line, so the header
    // is printed without a trailing newline.
    case 0:
      itemHeader(aItem);
      System.out.print(" \t'");
      showSource(aItem.mPos,aItem.mFinish);
      System.out.println('\'');
      break;
    case 6:
      itemHeader(aItem);
      System.out.print("!'");
      showSource(((Stream.Literal)aItem).mFirst,((Stream.Literal)aItem).mAfter);
      System.out.println("'");
      break;
    case 2:
      itemHeader(aItem);
      System.out.print("/*");
      showSource(((Stream.Comment)aItem).mFirst,((Stream.Comment)aItem).mAfter);
      System.out.println("*/");
      break;
    case 13:
      showValue("VALUE",(Stream.Value)aItem);
      break;
    case 8:
      itemHeader("REFERENCE",aItem);
      showReference((Stream.Reference)aItem);
      break;
    case 10:
      itemHeader("URL",aItem);
      // The action is indented under the URL header, then the prefix is restored before the
      // options line so the options sit at the URL's own level.
      this.mPrefix.append("    ");
      showItem(((Stream.URL)aItem).mAction);
      this.mPrefix.setLength(start);
      if (((Stream.URL)aItem).mOptions != 0)
      {
        // Each set option bit prints on its own line; an mOptions of 3 prints both context and
        // transid.
        byte opts=((Stream.URL)aItem).mOptions;
        System.out.print(this.mPrefix);
        System.out.print("  options: ");
        if (0 != (opts & 1))
        {
          System.out.println(" context");
        }
        if (0 != (opts & 2))
        {
          System.out.println(" transid");
        }
        if (0 != (opts & 4))
        {
          System.out.println(" primary");
        }
        if (0 != (opts & 8))
        {
          System.out.println(" frame");
        }
        System.out.println();
      }
      break;
    case 1:
      {
        itemHeader("ASSERT",aItem);
        boolean first = true;
        // The prefix captured before indenting is used for the clause labels, so "elseAssert" and
        // "body" line up with the ASSERT header while clause contents are indented.
        String prefix = this.mPrefix.toString();
        Iterator clauseIter;
        Iterator blockIter;
        this.mPrefix.append("    ");
        clauseIter=((Stream.Assert)aItem).mClauses.iterator();
        while (clauseIter.hasNext())
        {
          blockIter=((List)clauseIter.next()).iterator();
          if (!first)
          {
            System.out.print(prefix);
            System.out.println("  elseAssert");
          }
          // Each clause list must hold at least its condition as its first element; the remaining
          // elements form the clause body. An empty clause list makes next() throw.
          Stream.Value assertSpec=(Stream.Value)blockIter.next();
          if (assertSpec==null)
          {
            System.out.print(this.mPrefix);
            System.out.println("null");
          }
          else
          {
            showValue("",assertSpec);
          }
          System.out.print(prefix);
          System.out.println("  body");
          while (blockIter.hasNext())
          {
            showItem((Stream.Item)blockIter.next());
          }
          first=false;
        }
        clauseIter=null;
        blockIter=null;
        this.mPrefix.setLength(start);
        System.out.print(this.mPrefix.toString());
        System.out.println("  endAssert");
      }
      break;
    case 7:
    // Types 7 and 15 share one layout and differ only in the title line.
    case 15:
      {
        itemHeader(aItem);
        if (aItem.mType == 7)
        {
          System.out.println("LOOKUP display");
        }
        else
        {
          System.out.println("LOOKUP value");
        }
        String prefix = this.mPrefix.toString();
        // The parameter list must hold a reference and a class, followed by key/value pairs. An
        // odd number of trailing entries makes the last next() throw.
        Iterator blockIter=((Stream.Lookup)aItem).mParams.iterator();
        this.mPrefix.append("    ");
        System.out.print(prefix);
        System.out.println("  reference");
        showItem((Stream.Item)blockIter.next());
        System.out.print(prefix);
        System.out.println("  in class");
        showItem((Stream.Item)blockIter.next());
        while(blockIter.hasNext())
        {
          System.out.print(prefix);
          System.out.println("  key property");
          showItem((Stream.Item)blockIter.next());
          System.out.print(prefix);
          System.out.println("  = value");
          showItem((Stream.Item)blockIter.next());
        }
        this.mPrefix.setLength(start);
      }
      break;
    case 3:
      {
        itemHeader("FOREACH",aItem);
        Iterator blockIter;
        String prefix = this.mPrefix.toString();
        this.mPrefix.append("    ");
        showValue("forEach",((Stream.ForEach)aItem).mSpec);
        System.out.print(prefix);
        System.out.println("  body");
        blockIter=((Stream.ForEach)aItem).mBody.iterator();
        while(blockIter.hasNext())
        {
          showItem((Stream.Item)blockIter.next());
        }
        blockIter=null;
        this.mPrefix.setLength(start);
        System.out.print(this.mPrefix.toString());
        System.out.println("  endForEach");
      }
      break;
    case 12:
      {
        itemHeader("WITH",aItem);
        Iterator blockIter;
        String prefix = this.mPrefix.toString();
        this.mPrefix.append("    ");
        showValue("with",((Stream.With)aItem).mSpec);
        System.out.print(prefix);
        System.out.println("  body");
        blockIter=((Stream.With)aItem).mBody.iterator();
        while(blockIter.hasNext())
        {
          showItem((Stream.Item)blockIter.next());
        }
        blockIter=null;
        this.mPrefix.setLength(start);
        System.out.print(this.mPrefix.toString());
        System.out.println("  endWith");
      }
      break;
    case 11:
      {
        itemHeader("WHEN",aItem);
        boolean first = true;
        String prefix = this.mPrefix.toString();
        Iterator clauseIter;
        Iterator blockIter;
        this.mPrefix.append("    ");
        clauseIter=((Stream.When)aItem).mClauses.iterator();
        while (clauseIter.hasNext())
        {
          blockIter=((List)clauseIter.next()).iterator();
          if (!first)
          {
            System.out.print(prefix);
            System.out.println("  elseWhen");
          }
          // A WHEN condition may be a value item (type 13), which needs the label-aware value
          // display, or any other item type.
          Stream.Item item=(Stream.Item)blockIter.next();
          if (item == null)
          {
            System.out.print(this.mPrefix);
            System.out.println("null");
          }
          else
          {
            if (item.mType == 13)
            {
              showValue("",(Stream.Value)item);
            }
            else
            {
              showItem(item);
            }
          }
          System.out.print(prefix);
          System.out.println("  body");
          while(blockIter.hasNext())
          {
            showItem((Stream.Item)blockIter.next());
          }
          first=false;
        }
        clauseIter=null;
        blockIter=null;
        this.mPrefix.setLength(start);
        System.out.print(this.mPrefix.toString());
        System.out.println("  endWhen");
      }
      break;
    case 4:
      {
        itemHeader("INCLUDE",aItem);
        String prefix = this.mPrefix.toString();
        this.mPrefix.append("    ");
        // The stream class and qualifier are optional and are skipped when null, but the stream
        // name is always displayed.
        if (((Stream.Include)aItem).mStreamClass != null)
        {
          System.out.print(prefix);
          System.out.println("  stream class");
          showItem(((Stream.Include)aItem).mStreamClass);
        }
        System.out.print(prefix);
        System.out.println("  stream name");
        showItem(((Stream.Include)aItem).mStreamName);
        if (((Stream.Include)aItem).mQualifier != null)
        {
          System.out.print(prefix);
          System.out.println("  qualifier");
          showItem(((Stream.Include)aItem).mQualifier);
        }
        this.mPrefix.setLength(start);
      }
      break;
    case 9:
      {
        itemHeader("SAVE",aItem);
        // The label is put into the prefix itself so it prints in front of the child's first line,
        // then it is removed before the value's label is added.
        this.mPrefix.append("  name: ");
        showItem(((Stream.Save)aItem).mName);
        this.mPrefix.setLength(start);
        this.mPrefix.append("  value: ");
        showItem(((Stream.Save)aItem).mValue);
        this.mPrefix.setLength(start);
      }
      break;
    case 5:
      itemHeader(aItem);
      System.out.print("{");
      showSource(((Stream.Java)aItem).mFirst,((Stream.Java)aItem).mAfter);
      System.out.println("}");
      break;
    case 14:
      itemHeader(aItem);
      System.out.print("=");
      showSource(((Stream.Java)aItem).mFirst,((Stream.Java)aItem).mAfter);
      System.out.println(";");
      break;
    case -2:
      // HTML inserts print no position header of their own here; showHTMLInsert prints it after
      // the extra indentation.
      this.mPrefix.append("    ");
      showHTMLInsert((Stream.HTMLInsert)aItem);
      this.mPrefix.setLength(start);
      break;
    default:
      // Unrecognised types print only their header with the numeric type, so new item kinds still
      // show up without stopping the display.
      itemHeader("<type:"+aItem.mType+">", aItem);
    }
    
  }

  /**
   * Displays a simple header description line showing the type of
   * the thing. This version shows both the position and a source description.
   * @param tag Label to show.
   * @param aItem {@link Item} containing position information.
   */
  public void itemHeader(String tag,Stream.Item aItem)
  {
    
    itemHeader(aItem);
    System.out.print(tag);
    // An empty or inverted span prints "*" in place of source text, so showSource never receives a
    // negative range.
    if (aItem.mPos < aItem.mFinish)
    {
      System.out.print(" \t|");
      // Dump a summary of the source definition
      showSource(aItem.mPos,aItem.mFinish);
      System.out.println('|');
    }
    else
    {
      System.out.println(" \t*");
    }
    
  }

  /**
   * Displays a simple Layout description line showing the line number of
   * the thing. This version displays the column offset relative to the
   * item's base position, followed by the absolute start and finish positions.
   * @param aItem {@link Item} containing line and source position information.
   */
  public void itemHeader(Stream.Item aItem)
  {
    
    int start=this.mPrefix.length();
    // The header reuses mPrefix as a scratch buffer and truncates back to start at once, so the
    // position text never leaks into the indentation of later lines. For mLine 3, mBase 100, mPos
    // 112 and mFinish 130 it prints "3,12 [112:130) ".
    this.mPrefix.append(aItem.mLine).
                 append(',').
                 append(aItem.mPos-aItem.mBase).
                 append(" [").
                 append(aItem.mPos).
                 append(':').
                 append(aItem.mFinish).
                 append(") ");
    System.out.print(this.mPrefix.toString());
    this.mPrefix.setLength(start);
    
  }

  /**
   * Displays a header line for a value item. This just shows the
   * standard information followed by a String describing the type
   * of value block followed by a colon.
   * @param aLabel The leading label.
   * @param aOption The descriptive String for the type.
   * @param aItem {@link Item} containing information on the value.
   */
  public void valueHeader(String aLabel,String aOption,Stream.Item aItem)
  {
    
    itemHeader(aLabel+": "+aOption,aItem);
    
  }

  /**
   * Displays source information. This is used to display information
   * from the original source text in the Stream.
   * @param aFrom Character position in the source.
   * @param aDone Ending position for the source.
   */
  public void showSource(int aFrom,int aDone)
  {
    
      // Be nice and protect against really long blocks
      if (aDone-aFrom < 55)
      {
        // Newlines and tabs become '|' so each item stays on a single console line.
        System.out.print(this.mSource.substring(aFrom,aDone).replace('\n','|').replace('\t','|'));
      }
      else
      {
        System.out.print(this.mSource.substring(aFrom,aFrom+25).replace('\n','|').replace('\t','|'));
        System.out.print("\\...\\");
        System.out.print(this.mSource.substring(aDone-25,aDone).replace('\n','|').replace('\t','|'));
      }
    
  }

  /**
   * Displays a value item. This is intended for general debugging of
   * much of the process, so the full spectrum of types is handled.
   * <p>Depending on the type, this method may call itself or {@link #showItem}
   * recursively.
   * @param aLabel The leading label.
   * @param aItem {@link Value} containing information about the value.
   */
  public void showValue(String aLabel, Stream.Value aItem)
  {
    
    if (aItem == null)
    {
      System.out.println(this.mPrefix + aLabel + ": null");
      return;
    }

    // Cases that call showValueParm, showValueList or read ValuePair fields rely on the item being
    // that subclass; any other subclass with the same option throws ClassCastException.
    switch(aItem.mOption)
    {
    case 0:
      valueHeader(aLabel,"<none>",aItem);
      break;
    case -9:
      valueHeader(aLabel,"param.",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -3:
      valueHeader(aLabel,"$this",aItem);
      break;
    case -11:
      valueHeader(aLabel,"$this-value",aItem);
      break;
    case -13:
      valueHeader(aLabel,"$this-definition()",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -30:
      valueHeader(aLabel,"$stream-definition()",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -14:
      valueHeader(aLabel,"$this-qualifier()",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -10:
      valueHeader(aLabel,"$this-name",aItem);
      break;
    case -12:
      valueHeader(aLabel,"$this-message",aItem);
      break;
    case -2:
      valueHeader(aLabel,"$this.",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 23:
      valueHeader(aLabel,"$this:",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -1:
      valueHeader(aLabel,"reference",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 29:
      valueHeader(aLabel,"$exception",aItem);
      break;
    case 20:
      valueHeader(aLabel,"$mode-display",aItem);
      break;
    case 21:
      valueHeader(aLabel,"$mode-input",aItem);
      break;
    case 22:
      valueHeader(aLabel,"$input-enabled",aItem);
      break;
    case -20:
      valueHeader(aLabel,"$page-name",aItem);
      break;
    case -24:
      valueHeader(aLabel,"$page-definition()",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case -21:
      valueHeader(aLabel,"$page-class",aItem);
      break;
    case -22:
      valueHeader(aLabel,"$page-message",aItem);
      break;
    case -23:
      valueHeader(aLabel,"$page-all-messages",aItem);
      break;
    case -31:
      valueHeader(aLabel,"$stream-handle",aItem);
      break;
    case -39:
      valueHeader(aLabel,"$save()",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 39:
      valueHeader(aLabel,"$none",aItem);
      break;

    // Tests

    case 26:
      valueHeader(aLabel,"equals",aItem);
      // Both operands are displayed at the current indentation, directly under the "equals"
      // header.
      showItem(((Stream.ValuePair)aItem).mOne);
      showItem(((Stream.ValuePair)aItem).mTwo);
      break;
    case 27:
      valueHeader(aLabel,"and",aItem);
      showValueList((Stream.ValueList)aItem,"&&");
      break;
    case 28:
      valueHeader(aLabel,"or",aItem);
      showValueList((Stream.ValueList)aItem,"||");
      break;
    case 25:
      valueHeader(aLabel,"not",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 24:
      valueHeader(aLabel,"evaluateWhen",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;

    // Property types

    case 15:
      valueHeader(aLabel,"IN",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 31:
      valueHeader(aLabel,"REFERENCE",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 11:
      valueHeader(aLabel,"CLASS",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 33:
      valueHeader(aLabel,"PAGE",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 34:
      valueHeader(aLabel,"EMBEDDEDPAGE",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 32:
      valueHeader(aLabel,"TARGET",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 16:
      valueHeader(aLabel,"INPAGE",aItem);
      showValueParm((Stream.ValueParm)aItem);
      break;
    case 1:
      valueHeader(aLabel,"concatenate",aItem);
      showValueList((Stream.ValueList)aItem,"+");
      break;
    default:
      // Unknown options still print, showing the raw option number in angle brackets.
      valueHeader(aLabel,"<"+aItem.mOption+'>',aItem);
    }
    
  }

  /**
   * Generic Value block with one parameter. Calls {@link #showItem}
   * to describe the parameter, indented.
   * @param aItem The value block holding the parameter.
   */

  void showValueParm(Stream.ValueParm aItem)
  {
    
    int start=this.mPrefix.length();
    this.mPrefix.append("    ");
    showItem(aItem.mParam);
    this.mPrefix.setLength(start);
    
  }

  /**
   * Generic Value list. Each value in the list is separated by an operator.
   * @param aItem The Value block containing the list.
   * @param aOperator The operator shown between each of the values in
   *   the list.
   */

  void showValueList(Stream.ValueList aItem, String aOperator)
  {
    
    Iterator iter;
    int start=this.mPrefix.length();
    this.mPrefix.append("    ");
    iter=aItem.mList.iterator();
    // The list must be non-empty; the first element is printed without a leading operator and each
    // later one is preceded by aOperator on its own line.
    showItem((Stream.Item)iter.next());
    while (iter.hasNext())
    {
      System.out.print(this.mPrefix);
      System.out.println(aOperator);
      showItem((Stream.Item)iter.next());
    }
    this.mPrefix.setLength(start);
    
  }

  /**
   * Display an actual reference. The reference itself is handled with a
   * sub-call to {@link #showValue} and the format code description is
   * appended before possibly calling {@link #showItem} to describe
   * the StreamName value block.
   * @param aItem The reference description.
   */

  void showReference(Stream.Reference aItem)
  {
    
    int start=this.mPrefix.length();
    // The value is displayed first, and the format label then continues on the same line as
    // whatever follows.
    showValue("value",aItem.mValue);
    System.out.print(this.mPrefix);
    System.out.print("  format \t");
    switch (aItem.mFormatCode)
    {
    case 1:
      System.out.print("normal");
      break;
    case 4:
      System.out.print("text");
      break;
    case 3:
      System.out.print("block");
      break;
    case 2:
      System.out.print("stream");
      break;
    case 0:
      System.out.print("literal");
      break;
    case -1:
      System.out.print("<default>");
      break;
    case -2:
      System.out.print("display");
      break;
    case -3:
      System.out.print("input");
      break;
    default:
      // Unknown format codes print as their raw number.
      System.out.print(aItem.mFormatCode);
    }
    // When a stream name is present, its indented display supplies the line break; otherwise the
    // format line is ended here.
    if (aItem.mStreamName != null)
    {
      mPrefix.append("    ");
      showItem(aItem.mStreamName);
      mPrefix.setLength(start);
    }
    else
    {
      System.out.println();
    }
    
  }

  /**
   * Display HTML handler. This displays HTML specific stream items. These
   * cover extra items that are added to the HTML input controls, etc.
   * @param aItem {@link Item} containing the HTML item definition.
   */

  void showHTMLInsert(Stream.HTMLInsert aItem)
  {
    
    String tag;
    switch(aItem.mOption)
    {
    case -3:
      tag="HTML: selected/default";
      break;
    case -2:
      tag="HTML: checked/default";
      break;
    case -1:
      tag="HTML: checkbox/default";
      break;
    case 1:
      tag="HTML: checkbox";
      break;
    case 2:
      tag="HTML: checked";
      break;
    case 3:
      tag="HTML: selected";
      break;
    case 16:
      tag="HTML: set target";
      break;
    case 17:
      tag="HTML: clear target";
      break;
    case 18:
      tag="HTML: when not ShowMe";
      break;
    case 12:
      tag="HTML: method=post";
      break;
    case 13:
      tag="HTML: target=_self";
      break;
    case 14:
      tag="HTML: <form> hidden inputs";
      break;
    case 11:
      tag="HTML: action=";
      break;      
    case 15:
      tag="HTML: name=";
      break;      
    default:
      // Unknown HTML options print their raw option number in angle brackets.
      tag="HTML: <" + aItem.mOption + '>';
    }
    itemHeader(tag,aItem);
    // The parameter is optional; without it only the header line is printed.
    if (aItem.mParam != null)
    {
      int start=this.mPrefix.length();
      this.mPrefix.append("    ");
      showItem(aItem.mParam);
      this.mPrefix.setLength(start);
    }
    
  }

}

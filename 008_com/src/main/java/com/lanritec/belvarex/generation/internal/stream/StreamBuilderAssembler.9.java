package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.CodeBuffer;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.assembly.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.generation.internal.assembly.StringExprImpl;
import com.lanritec.belvarex.generation.internal.stream.taghandler.AssertTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.BinaryFileTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.BundleTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ChooseTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ContentURLTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.FileTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ForEachTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.IncludeTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.KeyTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.LookupTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OnlyOnceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OptionTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.OtherwiseTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ParamTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.ReferenceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.SaveTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.StaticTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.UrlTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WhenTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithEmbeddedTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithPageTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.WithReferenceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.AcDataSourceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.AutoCompleteTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DataSourceTagHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DsFieldHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.DsFieldsHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.ListToListHandler;
import com.lanritec.belvarex.generation.internal.stream.taghandler.widget.ListViewAndChartTagHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator
{
  protected static final LogHelper oLog = new LogHelper(StreamBuilderAssembler.class);

  /**
   * <p>When true, the generated JSP for a stream is placed into a separate
   * private method, which is then called.  When false, the JSP is generated
   * inline.
   */
  private static final boolean bGenerateJSPinSeparateMethod;

  /**
   * <p>The context for generating a stream.  This context is kept in a class
   * to simplify pushing one stream on top of another without changing the
   * underlying structures for the wrapping stream.
   *
   */
  private static class Context
  {
    /**
     * Each context starts with a buffer of 32767 characters, which avoids repeated growth while
     * typical stream code is built.
     */
    public static final int gBufferAllocSize = 32767;

    protected Context() { }

    /**
     * <p>The code buffer into which the actual code for streams is built.
     */
    protected StringBuilder mStream          = new StringBuilder(gBufferAllocSize);

    /**
     * <p>The current 'active' rule parameter.  This represents the current
     * Active Page for discussions of Property References within the stream.
     */
    protected Object    mActive              = null;

    /**
     * <p>The active 'show' or 'show me' rule parameter.
     */
    protected Object    mTarget              = null;

    /**
     * <p>A flag indicating that we are processing within the scope of a
     * show insert.
     */
    protected boolean   mInShowInsert        = false;

    /**
     * <p>The show insert for the 'show me' case.
     */
    protected ShowInsert mShowMe             = null;

    /**
     * <p>The show insert for a property.
     */
    protected ShowInsert mShowProperty       = null;

    /**
     * <p>The show insert for a declarative property.
     */
    protected ShowInsert mShowDeclarativeProperty = null;

    /**
     * <p>The page holding the list currently being processed.
     */
    protected ClipboardPage   mListBase      = null;

    /**
     * <p>Tracks whether legacy display handling is in use.
     */
    protected boolean   mUseLegacy      = false;

    /**
     * <p>Tracks if we've included hint code.
     */
    protected boolean   mHintIncluded      = false;

    /**
     * <p>The map of pages required by the stream.
     */
    Map<String, String> mRequiredPages        = null;

    /**
     * <p>The set of tag handler pool names in use.
     */
    Set<String>         mTagHandlerPoolNames  = null;

    /**
     * <p>The set of HTML property methods in use.
     */
    Set<String>         mHTMLPropertyMethods  = null;
  }

  /**
   * Helper for managing property references, either relative to the active
   * page or not.
   */
  public static class Property
  {
    /**
     * This represents the active property (the reflective page context).
     */
    public static final Property oActive = new Property(
        null, true);

    /**
     * <p>The StringExpression holding the reference that was used.  For an
     * empty reference, this field will be null.  For relative references, this
     * will simply be the string expression holding the reference (In HTML,
     * something like <CODE>"parms.custFldName"</CODE>).  For anything else, we
     * will see the literal string holding the property reference (such as
     * <CODE>"pyTagLine"</CODE> or <CODE>".CategoryID"</CODE>).
     */
    StringExpression mReference;

    /**
     * <p>This flag tells whether the reference is relative to an active page.
     */
    boolean          mRelative;

    /**
     * <p>The constructor that captures the Reference to the field as a String
     * Expression.
     *
     * @param aReference The string expression that refers to the Property name
     * @param aRelative  The flag that indicates whether this is a relative
     *                   reference.
     */
    public Property(StringExpression aReference, boolean aRelative)
    {
      mReference = aReference;
      mRelative  = aRelative;
    }

    /**
     * <p>The method to obtain the Expression to use for invoking for the
     * property reference.
     *
     * @return String holding the Generated Code expression to use
     */
    String getExpression()
    {
      // An empty or missing reference means the active page itself, which is how oActive is
      // rendered.
      if (mReference == null || mReference.isEmpty())
      {
        return "tools.getActive()";
      }

      StringBuilder expr = StringBuilderFactory.acquire(1024);
      if (mRelative)
      {
        expr.append("tools.getActive().getProperty(");
      }
      else
      {
        expr.append("tools.getProperty(");
      }
      // The cast assumes every non-empty reference was built as a StringExprImpl; any other
      // StringExpression implementation fails here with a ClassCastException.
      expr.append(((StringExprImpl)mReference).getExpression()).append(')');
      // The text is copied out before the builder is released back to the factory, because the
      // builder may be reused once it has been released.
      String value = expr.substring(0,expr.length());
      StringBuilderFactory.release(expr);
      return value;
    }

    /**
     * The method to produce the rightmost name from a reference.  We produce
     * a String for this reference if it is a String Literal.
     *
     * @return String for the field name (or null if we can't understand the
     * current Expression)
     */
    String getRightmostName()
    {
      String theReference = null;
      // Unlike getPropertyCandidateList, this does not check for a null reference, so calling it
      // on oActive throws a NullPointerException.
      if (mReference.isLiteral())
      {
        theReference = mReference.toString();
      }
      else
      {
        String testReference = ((StringExprImpl)mReference).getExpression();
        // A non-literal expression counts only when it is one quoted Java string, such as
        // "\"pyLabel\""; the second quote must be the last character, so an expression like "\"a\"
        // + b" yields null. "\"\"" also yields null.
        if (testReference.indexOf("\"")==0)
        {
          int testLen = testReference.length()-1;
          if (testReference.indexOf("\"",1) == testLen)
          {
            theReference = testReference.substring(1,testLen);
            if (theReference.length() == 0)
            {
              theReference = null;
            }
          }
        }
      }
      if (theReference != null)
      {
        // Only the text after the last '.' is kept: ".Customer.Name" gives "Name", and "pyTagLine"
        // stays as it is.
        int idx = theReference.lastIndexOf('.');
        if (idx > -1)
        {
          theReference = theReference.substring(idx+1);
        }
      }
      return theReference;
    }

    /**
     * The method to obtain the candidate list for the property reference.
     *
     * @param aAssembler the assembler used to look up the candidates
     * @return A list holding the possible property matches, or null if the
     *         reference is empty, not a literal or cannot be resolved.
     */
    List getPropertyCandidateList(Assembler aAssembler)
    {
      List candidateList = null;
      try
      {
        if (mReference != null && !mReference.isEmpty())
        {
          String theReference = null;
          if (mReference.isLiteral())
          {
            theReference = mReference.toString();
          }
          else
          {
            String testReference = ((StringExprImpl)mReference).getExpression();
            if (testReference.indexOf("\"")==0)
            {
              int testLen = testReference.length()-1;
              if (testReference.indexOf("\"",1) == testLen)
              {
                theReference = testReference.substring(1,testLen);
                if (theReference.length() == 0)
                {
                  theReference = null;
                }
              }
            }
          }
          if (theReference != null)
          {
            // Relative references go to the unfiltered candidate lookup; other references use the
            // filtered lookup.
            if (mRelative)
            {
              candidateList = FUAPagesAndClassesHelper.getPropertyCandidates(
                  aAssembler,
                  PropertyReferencePool.get(theReference));
            }
            else
            {
              candidateList = FUAPagesAndClassesHelper.getPropertyCandidatesFiltered(
                  aAssembler,
                  PropertyReferencePool.get(theReference));
            }
          }
        }
      }
      catch (ExpressionException e)
      {
        oLog.debug("Error looking up expression", e);
        candidateList = null;
      }
      return candidateList;
    }
  }

  /**
   * <p>The current stream generation context.
   */
  private Context mContext;

  /**
   * <p>The text of the stream rule as originally described in the database.
   */
  protected String mSource;

  /**
   * <p>The assembly support wrapper.
   */
  private IAssemblyStreamSupport mSupportWrapper = null;

  /**
   * <p>The registered tag handlers, keyed by tag name.  The default handler
   * is stored under "$default".
   */
  Map<String,TagAssemblyHandler> mRegisteredTags = null;

  /**
   * <p> Adding required extension to the template name
   *
   * @param  filename the template name
   * @param  ext      the extension, with or without a leading '.'
   * @return the file name ending with the extension
   */
  private String addExtension(String filename, String ext)
  {
    // The extension must be non-empty; an empty string throws at charAt(0). "jsp" and ".jsp" are
    // treated alike.
    if (ext.charAt(0)!='.')
    {
      ext = StringUtils.concat(0,".",ext);
    }
    int elen = ext.length();
    int flen = filename.length();
    // The ending is compared without regard to case, so "Main.JSP" with ".jsp" is returned
    // unchanged, while "Main" becomes "Main.jsp".
    if (flen >= elen && filename.substring(flen-elen).equalsIgnoreCase(ext))
    {
      return filename;
    }
    return StringUtils.concat(0,filename,ext);
  }

  /**
   * <p>Return the other versions of the given Stream rule, in the ruleset list
   * of the rule, whose JSP setting differs from that of the given rule.
   *
   * @param aStreamRule The Stream rule for which versions should be checked.
   * @param aTools      The tool set providing access to the current context.
   *
   * @return            The conflicting versions as pages, or null if there
   *                    are none.
   */
  public static Collection getStreamVersionConflicts(ClipboardPage aStreamRule,
                                               PegaAPI aTools)
  {
    try
    {
      Collection conflicts = null;
      // Get the Ruleset List for the given rule
      PRThread thread = aTools.getThread();
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      IRulesetContext rulesetContext =
        PREngineProvider.getData().ctorRulesetContext(aStreamRule, db);
      RulesetList rulesetList = rulesetContext.getRulesetList();

      // Get the class name and instance name of the Stream rule
      String instanceName = aStreamRule.getString("pxInsName");
      String ruleClass = aStreamRule.getString("pxObjClass");
      // If the rule page has no stored instance name, one is derived from the page and its class
      // definition so that all versions can still be looked up.
      if (instanceName==null || instanceName.length()==0)
      {
        instanceName = db.getInstanceName(aStreamRule,
                                                db.getClassDef(ruleClass));
      }

      // Get all versions of the Stream rule in the ruleset list
      Collection<RuleCandidate> candidates = db.openAllVersions(
                                                            ruleClass,
                                                            instanceName,
                                                            rulesetList);

      StreamTools streamTools = PREngineProvider.getGen().getStreamTools();
      boolean isEditedVersionJSP = streamTools.isJSPRule(aStreamRule.getString("pyJavaGenerateAPIVersion"),
                                                         aStreamRule.getString("pxObjClass"));
      String editedHandle = db.getHandle(aStreamRule);
      // With a single version, no conflict is reported when both the edited
      // rule and that version are unqualified.
      if (candidates.size()==1)
      {
        RuleCandidate editedRule = PREngineProvider.getData().ctorPageRuleCandidate(aStreamRule);
        if (!editedRule.isQualified())
        {
          RuleCandidate other = (RuleCandidate)candidates.iterator().next();
          if (!other.isQualified())
          {
            return conflicts;
          }
        }
      }

      Iterator<RuleCandidate> candidateIter = candidates.iterator();
      while (candidateIter.hasNext())
      {
        RuleCandidate candidate = candidateIter.next();
        // Don't count the rule being edited nor the currently checked out version
        if (!candidate.getHandle().equals(editedHandle) &&
            !candidate.getHandle().equals(aStreamRule.getProperty("pxInstanceLockedKey").getStringValue()))
        {
          ClipboardPage candidatePage = candidate.getPage(db);
          boolean isCandidateJSP = streamTools.isJSPRule(candidatePage.getString("pyJavaGenerateAPIVersion"),
                                                         candidatePage.getString("pxObjClass"));
          // A conflict is any version whose JSP setting differs from the edited rule's, in either
          // direction; the list is created lazily, so null means no conflicts.
          if (isEditedVersionJSP)
          {
            if (!isCandidateJSP)
            {
              if (conflicts == null)
              {
                conflicts = new ArrayList();
              }
              conflicts.add(candidatePage);
            }
          }
          else if (isCandidateJSP)
          {
            if (conflicts == null)
            {
              conflicts = new ArrayList();
            }
            conflicts.add(candidatePage);
          }
        }
      }
      return conflicts;
    }

    catch (DatabaseException ex)
    {
      // Database failures are rethrown unchecked, so callers see a PRRuntimeException rather than
      // a null result.
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * <p>The generic method for appending a source line to a stream.  When
   * spaces are to be omitted, runs of white space outside of <% %> sections
   * are reduced to a single space.
   *
   * @param aTarget the buffer on which to append the new string
   * @param aInputLine   The input string to process
   * @param aOmitSpaces  tells whether to trim and reduce spaces
   */
  public static void appendLine(StringBuffer aTarget,
                                 String     aInputLine,
                                 boolean    aOmitSpaces)
  {
    if (aOmitSpaces)
    {
      // Passing the full length makes the whole line subject to space elimination; a null
      // aInputLine fails here or below with a NullPointerException.
      eliminateSpaces(aTarget, aInputLine,0,aInputLine.length());
    }
    else
    {
      aTarget.append(aInputLine);
    }
  }

  /**
   * For the specified string segment, append to the Target Buffer, using the
   * following rules:
   *  - Eliminate white space characters (anything <= ' ') following the first
   *    white space character, inserting a blank (whether that is a Space, Line
   *    Feed, etc)
   * @param aTarget - The buffer into which text is appended
   * @param aInput  - The source buffer (the text to eliminate extra whitespace)
   * @param aOffset - The offset for beginning the evaluation
   * @param aLength - The length to scan, following offset
   */
  private static void eliminateSpaces(StringBuffer aTarget,
                                      String     aInput,
                                      int        aOffset,
                                      int        aLength)
  {
    boolean bRemoveAllFrontSpace     = true;
    boolean bFoundFirstNonWhitespace = false;
    char    cLastAppened             = '\0';
    // When the buffer already ends in a non-space character, a line that starts with a space keeps
    // one leading space so the previous text and this line do not run together; an empty buffer or
    // one ending in ' ' drops all leading white space.
    if (aTarget.length() > 0)
    {
      if (aTarget.charAt(aTarget.length() - 1) != ' ')
      {
        bRemoveAllFrontSpace = false;
      }
    }
    boolean bOmitSpaces = true;
    for (int i = aOffset; i < (aOffset + aLength); i++)
    {
      // Any character at or below ' ' counts as white space here, so tabs, line feeds and control
      // characters all collapse the same way; inside a <% %> section bOmitSpaces is false and
      // every character is copied unchanged.
      if (bOmitSpaces && aInput.charAt(i) <= ' ') // if we are looking for html and find white space
      {
        // if nothing has been appended yet
        if (!bFoundFirstNonWhitespace)
        {
          //if we don't want to remove front spaces (target does not end with a space)
          //and the first char in the line is a space (not just white space)
          if (!bRemoveAllFrontSpace && aInput.charAt(i) == ' ')
          {
            // add a space to the buffer
            aTarget.append(' ');
            cLastAppened = ' ';
            bFoundFirstNonWhitespace = true;
          }
        }
        else if (cLastAppened != ' ')
        {
          //we found a non whitespace char already, replace white space characters with a single ' ' if the
          //last appended was not a space
          aTarget.append(' ');
          cLastAppened = ' ';
        }
      }
      else //found a non whitespace char
      {
        if (bOmitSpaces) //see if a <% section starts
        {
          // A scriptlet starts only when '<' was the last character appended and '%' is the
          // current one; a '<' followed by white space does not start one, because the white space
          // is collapsed before the '%' is seen.
          if (cLastAppened=='<' && aInput.charAt(i) == '%')
          {
            bOmitSpaces = false;
          }
        }
        else if (cLastAppened == '%' && aInput.charAt(i) == '>')
        {
          bOmitSpaces=true;
        }
        //append the character
        aTarget.append(aInput.charAt(i));
        cLastAppened = aInput.charAt(i);
        bFoundFirstNonWhitespace = true;
      }
    }
    //if we didn't have a space at the front or a non whitespace char, add a space at the end
    if (aInput.length() != 0 && !bRemoveAllFrontSpace &&
        !bFoundFirstNonWhitespace)
    {
      aTarget.append(' ');
    }
  }

  /**
   * <p>True when the rule API version is above 401.
   */
  private boolean isJSP()
  {
    // Rule API versions up to and including 401 are treated as non-JSP; 402 and above are treated
    // as JSP.
    return this.getRuleAPIVersion() > 401;
  }

  /**
   * @return returns the source of the stream as stored in the DB.
   */
  public String getSource()
  {
    return mSource;
  }

  /**
   * Returns the handler registered for the tag, or the default handler for
   * unknown tags and for prefixes other than "pega" and "p".
   */
  public TagAssemblyHandler getTagHandler(String aPrefix, String aTag)
  {
    // The context and the tag table are both created lazily, so this may be called before any
    // other setup.
    if (mContext==null)
    {
      mContext = new Context();
    }
    if (mRegisteredTags == null)
    {
      registerTagHandlers();
    }
    TagAssemblyHandler handler = null;
    // Only the "pega" and "p" prefixes are looked up by tag name; any other prefix, or a tag with
    // no registered handler, falls back to the "$default" handler.
    if (aPrefix.equals("pega") || aPrefix.equals("p"))
    {
      handler = mRegisteredTags.get(aTag);
    }
    if (handler == null)
    {
      handler = mRegisteredTags.get("$default");
    }
    return handler;
  }

  /**
   * <p>Registers the handlers for all supported tags.
   */
  private void registerTagHandlers()
  {
    if (mContext==null)
    {
      mContext = new Context();
    }

    // The table is rebuilt from scratch each time this runs. Handlers that share a tag name
    // overwrite one another, so the later registration in this list wins.
    mRegisteredTags = new HashMap();

    registerTagHandler(new AcDataSourceTagHandler(this));
    registerTagHandler(new AssertTagHandler(this));
    registerTagHandler(new AutoCompleteTagHandler(this));
    registerTagHandler(new BundleTagHandler(this));
    registerTagHandler(new ChooseTagHandler(this));
    registerTagHandler(new ContentURLTagHandler(this));
    registerTagHandler(new DataSourceTagHandler(this));
    registerTagHandler(new DefaultTagHandler(this));
    registerTagHandler(new DsFieldHandler(this));
    registerTagHandler(new DsFieldsHandler(this));
    registerTagHandler(new FileTagHandler(this));
    registerTagHandler(new BinaryFileTagHandler(this));

    registerTagHandler(new ForEachTagHandler(this));
    registerTagHandler(new IncludeTagHandler(this));
    registerTagHandler(new KeyTagHandler(this));
    registerTagHandler(new ListToListHandler(this));
    registerTagHandler(new ListViewAndChartTagHandler(this));
    registerTagHandler(new LookupTagHandler(this));
    registerTagHandler(new OnlyOnceTagHandler(this));
    registerTagHandler(new OtherwiseTagHandler(this));
    registerTagHandler(new OptionTagHandler(this));
    registerTagHandler(new ParamTagHandler(this));

    registerTagHandler(new ReferenceTagHandler(this));
    registerTagHandler(new SaveTagHandler(this));
    registerTagHandler(new StaticTagHandler(this));
    registerTagHandler(new UrlTagHandler(this));
    registerTagHandler(new WhenTagHandler(this));
    registerTagHandler(new WithEmbeddedTagHandler(this));
    registerTagHandler(new WithPageTagHandler(this));
    registerTagHandler(new WithReferenceTagHandler(this));
  }

  /**
   * <p>The method to register an individual TagHandler under each of its
   * tag names.  Handlers without tag names are stored under the special
   * key "$default".
   *
   * @param aHandler The handler that generates code for one or more tags.
   */
  private void registerTagHandler(TagAssemblyHandler aHandler)
  {
    String[] names = aHandler.getTagNames();
    if (names == null)
    {
      // A handler that returns no tag names becomes the default. If more than one does so, the
      // last one registered is kept.
      mRegisteredTags.put("$default",aHandler);
    }
    else
    {
      for (String name : names)
      {
        mRegisteredTags.put(name,aHandler);
      }
    }
  }

  /**
   * <p>The method to acquire the active rule parameter.  This represents
   * the current 'Active' page that will be used when property references
   * are discovered.
   */
  public Object getActive()
  {
    return (mContext == null ? null : mContext.mActive);
  }

  /**
   * <p>The method to update the active rule parameter.  This represents
   * the current 'Active' page that will be used when property references
   * are discovered.
   * return the previous value of the active rule parameter
   */
  public Object putActive(Object aActive)
  {
    if (mContext==null)
    {
      mContext = new Context();
    }
    // The previous value is returned so that callers can restore it after a nested scope, stacking
    // active pages without a separate stack.
    Object prevActive = mContext.mActive;
    mContext.mActive = aActive;

    return prevActive;
  }

  /**
   * <p>Acquire the code buffer for building stream content.</p>
   *
   */
  public CodeBuffer getCodeBuffer()
  {
    return getManager().getCodeBuffer();
  }

  /**
   * <p>Register trace information with the manager.
   */
  public void registerTraceInfoID(RuleTraceInfo aTraceInfo)
  {
    getManager().registerTraceInfoID(aTraceInfo);
  }

  /**
   * <p>Acquire the trace info identifier for an instance key.
   */
  public String getTraceInfoIDForKey(String aInsKey)
  {
    return getManager().getTraceInfoIDForKey(aInsKey);
  }

  /**
   * <p>Registers trace information for the given rule definition.
   *
   * @param aDefinition   the rule being added to the caller's trace list.
   */
  public void addTraceInfo(ClipboardPage aDefinition)
  {
    // Insert key of the rule definition.
    String sInsKey = aDefinition.getString("pzInsKey");
    //Get the key name for the definition
    String sKeyName = getKeyNameForDefinition(getThread(),aDefinition);

    RuleTraceInfo rtiNew =
      new RuleTraceInfo(sInsKey,                // ID - insKey
                        sKeyName,              // key - instance name
                        aDefinition.getString("pyRuleSet"),
                        aDefinition.getString("pyRuleSetVersion"),
                        aDefinition.getStringIfPresent("pxUpdateDateTime"));

    getManager().registerTraceInfoID(rtiNew);
  }

  /**
   * <p>Acquire the Assembler support wrapper.</p>
   *
   */
  public IAssemblyStreamSupport getAssemblySupport()
  {
    return mSupportWrapper;
  }

  /**
   * <p>Produce the SHA-1 hash for a stream.  This is built using the
   * Instance Key (pzInsKey), followed by the pxUpdateDateTime.  Falls back
   * to the string hash code if the digest cannot be computed.
   */
  private String generateUniqueHash()
  {
    // The key combines the instance key with the update time, so the hash changes when the rule is
    // saved again. A missing update time shows up as whatever getStringIfPresent returns,
    // concatenated into the key.
    String uniqName = getDefinition().getString("pzInsKey") + "_" +
                      getDefinition().getStringIfPresent("pxUpdateDateTime");
    String streamHash = "";
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.reset();
      digest.update(uniqName.getBytes("UTF8"));

      // The signum of 1 keeps the value non-negative. Leading zero bytes are lost, so the hex
      // string can be shorter than 40 characters.
      streamHash = new BigInteger(1,digest.digest()).toString(16);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Either failure falls back to the decimal String.hashCode, which can be negative and is far
      // more likely to collide than the digest.
      streamHash = String.valueOf(uniqName.hashCode());
    }
    catch (UnsupportedEncodingException e)
    {
      streamHash = String.valueOf(uniqName.hashCode());
    }
    return streamHash;
  }

  /**
   * <p>Generates the JSP code, wrapped in a separate private method that is
   * then called when bGenerateJSPinSeparateMethod is set.
   */
  private void generateMethodForJsp(boolean aIncludeThrows)
  {
    IGeneratedMethod mthd = null;
    if (bGenerateJSPinSeparateMethod)
    {
      // The method name is written after "private void " through insertMethodName, so the final
      // name is only known after close(). That returned name is used for the call emitted right
      // after the method body.
      mthd = createMethod("performStream",true);
      addCode("private void ");
      mthd.insertMethodName(mthd.put(""));
      if (aIncludeThrows)
      {
        // The throws clause is added only when requested, so that generated code whose body may
        // throw checked exceptions still compiles.
        addCode("() throws Throwable {\n");
      }
      else
      {
        addCode("() {\n");
      }
    }

    generateJSP();

    if (bGenerateJSPinSeparateMethod)
    {
      // The closing brace must be emitted before close() and before the call is added, so that the
      // call ends up outside the new method in the enclosing code.
      addCode("}\n");
      String mthdName = mthd.close();
      addCode("\n\t" + mthdName + "();\n\n");
    }
  }

}

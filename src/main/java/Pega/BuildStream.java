/*
 * Builds output text for an activity, either by appending to its own StringBuffer when no stream
 * toolkit is available or by forwarding every append to that toolkit. Text can be escaped for HTML
 * first, and nested streams can be requested through a map of rule keys. The class also tracks a
 * current base page, a current property and a target, either a name or a property. Changes to
 * these are undone through StreamStack frames: each push method returns a frame that holds the
 * state from before the push, and calling restore on it brings that state back. A nested
 * BuildStream built from another one shares the parent's saved-value table and inherits its page,
 * property, target and cached identifiers.
 */
package Pega;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Hashtable;

public abstract class BuildStream extends Activity
{
    /**
     * Logger for this class, created in the static block; GetStream and error write to it.
     */
    private static final LogHelper oLog;
    public static final String VERSION = ModuleVersion.register(
        "$Id: BuildStream.java,v 1.13 2006/09/11 17:24:38 jdoe Exp $");
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";
    /**
     * Null when the calling context's toolkit is not a StreamBuilderToolKit. Most methods branch
     * on it: null means work on the local fields and mStream, non-null means delegate. The push
     * methods and targetSet throw when it is set.
     */
    protected PegaStreamAPI tools;
    /**
     * Toolkit frame pushed by basePagePush; StreamStack.restore pops it and puts back the handle
     * that was saved in the frame.
     */
    protected PRStackFrame mPushedStackFrame = null;
    public static final byte FMT_LITERAL = 0;  // unformatted (no <, &, ...)
    public static final byte FMT_NORMAL = 1;   // escape <, &, >, quote
    public static final byte FMT_STREAM = 2;   // escape <, &, >, quote; \n and <BR> become spaces
    public static final byte FMT_BLOCK = 3;    // escape <, &, >, quote, \n
    public static final byte FMT_TEXT = 4;     // escape <, &, >, quote; <BR> becomes /n
    public static final byte FMT_HTML = 5;     // not implemented, emits a placeholder
    /**
     * Codes for getIdent; all except IDENT_PRIMARY are cached in the mIdent fields after the first
     * lookup.
     */
    public static final byte IDENT_CONNID = 0;
    public static final byte IDENT_REQURI = 1;
    public static final byte IDENT_CONTEXT = 2;
    public static final byte IDENT_TRANSID = 3;
    public static final byte IDENT_FRAME = 4;
    public static final byte IDENT_PRIMARY = 5;
    public static final byte IDENT_PERSIST = 6;
    /**
     * Stream type codes, used by appendStream to choose the rule class key and stored as
     * mTopLevelType. Without tools, inputEnabled is true only when the top level is HTML_STANDARD.
     */
    public static final byte HTML_STANDARD = 1;
    public static final byte HTML_NOINPUT = 2;
    public static final byte HTML_FRAGMENT = 3;
    public static final byte HTML_PROPERTY = 4;
    public static final byte HTML_FIXEDLIST = 5;
    public static final byte CORR_STANDARD = 6;
    public static final byte CORR_FRAGMENT = 7;
    public static final byte XML_STANDARD = 8;
    /**
     * Collects output only while tools is null; every instance built by the two-argument
     * constructor gets its own buffer.
     */
    public StringBuffer mStream;                // OUTPUT STREAM
    /**
     * Passed by reference to nested streams built from a BuildStream, so a value stored with
     * saveValueSet in one is visible to all of them.
     */
    private Hashtable mSavePage;                // SAVED VALUES
    /**
     * Shared with nested streams like mSavePage, except that the no-input downgrade in the
     * constructor gives the nested stream a fresh table.
     */
    private Hashtable mLocalCache;              // PAGE CACHE
    private byte mTopLevelType;                 // TOP-LEVEL STREAM TYPE
    private boolean mWantInput=false;

    /**
     * Resolves this class once through classForName and caches it in buildStreamClass before the
     * logger is built.
     */
    static
    {
        oLog=new LogHelper((BuildStream.buildStreamClass==null) ?
                (BuildStream.buildStreamClass=classForName("Pega.BuildStream")) :
                BuildStream.buildStreamClass);
    }

    /**
     * Returns "Stream not specified" when the name is missing under any of the four standard
     * types. It returns an error text, also logged, if building the key map throws, and an empty
     * string in every other case, including every other stream type.
     */
    static String GetStream(Activity aCaller,byte aStreamType,
      ClipboardPage aPrimaryPage,String aStreamName,String aQualifier)
    {
        switch(aStreamType)
        {
            case HTML_STANDARD:         // fall through
            case HTML_NOINPUT:          // fall through
            case CORR_STANDARD:         // fall through
            case XML_STANDARD:
            if ((aStreamName == null) || (aStreamName.length() == 0))
            {
                aStreamName = "Stream not specified";
                return aStreamName;
            }
            {
                String retVal="";
                try
                {
                    // keys of the stream rule; no call is made with them here
                    HashStringMap params = new HashStringMap();
                    params.putString("pxObjClass",
                                    "Rule-Obj-HTML");
                    params.putString("pyClassName","@baseclass");
                    params.putString("pyStreamName",aStreamName);
                }
                catch (Exception aError)
                {
                    retVal="BuildStream exception for "+
                        aStreamName+": "+aError.toString();
                    oLog.error(retVal,aError);
                }
                return retVal;
            }
        }
        return "";
    }

    protected StreamStack mCurrStack=null;  // CURRENT STREAM FRAME
    /**
     * Inner class, so its constructor reads the enclosing stream's current fields. Frames are
     * chained through mPrevStack, with the newest frame in mCurrStack.
     */
    public final class StreamStack
    {
        final StreamStack mPrevStack;   // PREVIOUS STREAM FRAME
        final Page mPrevPage;           // PREVIOUS BASE PAGE
        final ClipboardPage mPrevPageV3; // PREVIOUS BASE PAGE
        final Property mPrevProp;       // PREVIOUS THIS PROPERTY
        final Object mPrevTarget;       // PREVIOUS TARGET PROPERTY
        final PRStackFrame mPrevPushedFrame; // PREVIOUS PUSHED STACK FRAME

        /**
         * Takes the saved target from GetTarget. Once a frame exists, that is the current frame's
         * saved target rather than the live target fields.
         */
        public StreamStack()
        {
            this(GetTarget());
        }
        
        /**
         * Captures the current page, property, pushed frame and frame chain. The target is passed
         * in so the target push methods can record the new target instead of the old one.
         */
        StreamStack(Object aPrevTarget)
        {
            mPrevStack=mCurrStack;
            mPrevPage=mCurrPage;
            mPrevPageV3 = mCurrPageV3;
            mPrevProp=mCurrProp;
            mPrevTarget=aPrevTarget;
            mPrevPushedFrame=mPushedStackFrame;
        }
        public void restore()
        {
            // Pops the stack frame pushed by basePagePush only when the base page is actually
            // being changed back, and resets the handle to the one saved in this frame even if the
            // pop throws, so it is never popped twice.
            if (tools!=null)
            {
                if (mCurrPageV3 != mPrevPageV3 &&
                    mPushedStackFrame!=null)
                {
                    try
                    {
                        tools.popStackFrame(mPushedStackFrame,false);
                    }
                    finally
                    {
                        mPushedStackFrame=mPrevPushedFrame;
                    }
                }
            }
            // After restoring, this frame is current again. A push followed by restore on the
            // frame it returned therefore leaves mCurrStack and the fields as they were before the
            // push.
            mCurrStack=this;
            mCurrPage=mPrevPage;
            mCurrPageV3 = mPrevPageV3;
            // Cached name and value are cleared only when the property actually changes, so a
            // restore that keeps the same property keeps its cached value.
            if (mCurrProp!=mPrevProp)
            {
                mCurrProp=mPrevProp;
                mCurrName=null;
                mCurrValue=null;
            }
            // A saved target can be a String or a Property; a String is compared by reference, so
            // an equal but distinct string still resets the cached target value.
            if (mPrevTarget instanceof String)
            {
                if (mTargetName!=mPrevTarget)
                {
                    mTargetName=(String)mPrevTarget;
                    mTargetProp=null;
                    mTargetValue=null;
                }
            }
            else if (mTargetProp!=mPrevTarget)
            {
                mTargetProp=(Property)mPrevTarget;
                mTargetName=null;
                mTargetValue=null;
            }
        }
    }
    // References to current page and properties...
    protected Page mCurrPage;
    protected ClipboardPage mCurrPageV3;
    protected Property mCurrProp;
    /**
     * Lazy caches for the current property's name and value; null means not yet read, and
     * thisValue fills mCurrValue on first use.
     */
    protected String mCurrName = null;
    protected String mCurrValue = null;
    /**
     * The target is either mTargetProp or mTargetName, never both: every setter clears the other
     * one together with the cached mTargetValue.
     */
    protected Property mTargetProp = null;
    protected String mTargetName = null;
    protected String mTargetValue = null;
    /**
     * Filled lazily by getIdent. Null means not yet looked up, while an empty string means it was
     * looked up and the requestor or thread page had no value.
     */
    private String mIdentConnID = null;
    private String mIdentReqURI = null;
    private String mIdentContext = null;
    private String mIdentTransID = null;
    private String mIdentFrame = null;
    private String mIdentPersist = null;

    public final StreamBuilderToolKit getTools()
    {
        return tools;
    }
    /**
     * Binds the toolkit through cleanForReuse; none of the local-mode fields such as mStream,
     * mSavePage or mCurrStack are set here.
     */
    public BuildStream(PegaStreamAPI aTools)
    {
        super(aTools);
        cleanForReuse(aTools);
    }
    
    /**
     * Lets the superclass reset its own state first, then rebinds tools, so an instance can be
     * reused with another toolkit.
     */
    public void cleanForReuse(PegaStreamAPI aTools)
    {
        super.cleanForReuse(aTools);
        tools=aTools;
    }

    public BuildStream(Activity aContext,byte aStreamType)
    {
        super(aContext);
        // Takes the context's toolkit only if it is a StreamBuilderToolKit, and stores it cast to
        // PegaStreamAPI.
        if (aContext.mTools instanceof StreamBuilderToolKit)
        {
            tools=(PegaStreamAPI)aContext.mTools;
        }
        else
        {
            tools=null;
        }
        mStream= new StringBuffer();
        // A nested stream continues where its parent stands: it shares the parent's tables and
        // copies its page, property, target and identifier caches.
        if (aContext instanceof BuildStream)
        {
            mSavePage=((BuildStream) aContext).mSavePage;
            mLocalCache=((BuildStream) aContext).mLocalCache;
            mTopLevelType=((BuildStream) aContext).mTopLevelType;
            mCurrPage=((BuildStream) aContext).mCurrPage;
            // Recomputed from the inherited page rather than copied from the parent's mCurrPageV3.
            mCurrPageV3 = mCurrPage.getRefPage();
            mCurrProp=((BuildStream) aContext).mCurrProp;
            mCurrName=((BuildStream) aContext).mCurrName;
            mCurrValue=((BuildStream) aContext).mCurrValue;
            mTargetProp=((BuildStream) aContext).mTargetProp;
            mTargetName=((BuildStream) aContext).mTargetName;
            mTargetValue=((BuildStream) aContext).mTargetValue;
            mIdentConnID=((BuildStream) aContext).mIdentConnID;
            mIdentReqURI=((BuildStream) aContext).mIdentReqURI;
            mIdentContext=((BuildStream) aContext).mIdentContext;
            mIdentTransID=((BuildStream) aContext).mIdentTransID;
            mIdentFrame=((BuildStream) aContext).mIdentFrame;
            mIdentPersist=((BuildStream) aContext).mIdentPersist;
            // Under a standard HTML top level, a nested no-input, correspondence or XML stream
            // marks itself no-input, so inputEnabled is false for it without tools. It also gets a
            // separate cache.
            if (mTopLevelType==HTML_STANDARD)
            {
                switch (aStreamType)
                {
                    case HTML_NOINPUT:      // fall through
                    case CORR_STANDARD:     // fall through
                    case CORR_FRAGMENT:     // fall through
                    case XML_STANDARD:
                    mTopLevelType=HTML_NOINPUT;
                    mLocalCache= new Hashtable();
                    break;
                }
            }
        }
        else
        {
            // Top-level stream: new tables, and its own type becomes the top-level type.
            // mCurrPageV3 has not been assigned yet here, so the new Page wraps null.
            mSavePage= new Hashtable();
            mLocalCache= new Hashtable();
            mTopLevelType=aStreamType;
            mCurrPage= new Page(tools, mCurrPageV3);
        }
        // Initial frame recording the starting state. mCurrStack may still be null here, in which
        // case GetTarget falls back to the live target fields.
        mCurrStack= new StreamStack();
    }

    /**
     * Each format scans the source once. iAppend marks the start of a run of characters not yet
     * written, and each special character first flushes that run through appendString, then writes
     * its replacement.
     */
    public final void appendFormatted(String aSource,byte aFormat)
    {
        byte iCharsFound;
        int iAppend;
        switch (aFormat)
        {
            case FMT_NORMAL:
            // Scans for the four HTML-special characters; every other character is skipped and
            // copied later as part of a run, so a plain string ends up as one append after the
            // loop. Example: "a<b" appends "a", then "&lt;", then "b".
            for (int iSrce=iAppend=0; iSrce<aSource.length(); iSrce++)
            {
                switch (aSource.charAt(iSrce))
                {
                    case '<': iCharsFound=iChar_Lt; break;
                    case '>': iCharsFound=iChar_Gt; break;
                    case '&': iCharsFound=iChar_Amp; break;
                    case '"': iCharsFound=iChar_Quote; break;
                    default: continue;
                }
                if (iSrce>iAppend)
                {
                    appendString(aSource.substring(iAppend,iSrce));
                }
                appendString(sEntity[iCharsFound]);
                iAppend=iSrce+1;
            }
            if (aSource.length()>iAppend)
            {
                appendString(aSource.substring(iAppend));
            }
            break;

            // Like FMT_NORMAL, but each newline becomes a single space and each "<br>" tag, in any
            // letter case, also becomes a space. Example: "a\nb" gives "a b".
            case FMT_STREAM:
            for (int iSrce=iAppend=0; iSrce<aSource.length(); iSrce++)
            {
                switch (aSource.charAt(iSrce))
                {
                    case '\n': iCharsFound=iChar_Newline; break;
                    case '<':
                    // Matches "<br>" only when at least four characters remain, and in any letter
                    // case. Example: "x<BR>y" gives "x y"; a trailing "<br" with no '>' falls
                    // through and is escaped as "&lt;br".
                    if (iSrce+3<aSource.length() &&
                            aSource.substring(iSrce+1,iSrce+4).
                            equalsIgnoreCase("br>"))
                    {
                        if (iSrce>iAppend)
                        {
                            appendString(aSource.substring(iAppend,iSrce));
                        }
                        appendString(" ");
                        iAppend=iSrce+4;
                        iSrce+=3;   // SKIP 'br>' :-)
                        continue;
                    }
                    iCharsFound=iChar_Lt; break;
                    case '>': iCharsFound=iChar_Gt; break;
                    case '&': iCharsFound=iChar_Amp; break;
                    case '"': iCharsFound=iChar_Quote; break;
                    default: continue;
                }
                if (iSrce>iAppend)
                {
                    appendString(aSource.substring(iAppend,iSrce));
                }
                if (iCharsFound==iChar_Newline)
                {
                    appendString(" ");
                }
                else
                {
                    appendString(sEntity[iCharsFound]);
                }
                iAppend=iSrce+1;
            }
            if (aSource.length()>iAppend)
            {
                appendString(aSource.substring(iAppend));
            }
            break;

            // Newlines map to sEntity[iChar_Newline], the "<BR>" tag, so "x\ny" gives "x<BR>y";
            // the other four characters are escaped as in FMT_NORMAL.
            case FMT_BLOCK:
            for (int iSrce=iAppend=0; iSrce<aSource.length(); iSrce++)
            {
                switch (aSource.charAt(iSrce))
                {
                    case '\n': iCharsFound=iChar_Newline; break;
                    case '<': iCharsFound=iChar_Lt; break;
                    case '>': iCharsFound=iChar_Gt; break;
                    case '&': iCharsFound=iChar_Amp; break;
                    case '"': iCharsFound=iChar_Quote; break;
                    default: continue;
                }
                if (iSrce>iAppend)
                {
                    appendString(aSource.substring(iAppend,iSrce));
                }
                appendString(sEntity[iCharsFound]);
                iAppend=iSrce+1;
            }
            if (aSource.length()>iAppend)
            {
                appendString(aSource.substring(iAppend));
            }
            break;

            // "<br>" in any letter case is replaced by the two characters appended below, so
            // "a<br>b" gives "a/nb". Newline characters are not matched here and are copied
            // unchanged.
            case FMT_TEXT:
            for (int iSrce=iAppend=0; iSrce<aSource.length(); iSrce++)
            {
                switch (aSource.charAt(iSrce))
                {
                    case '<':
                    if (iSrce+3<aSource.length() &&
                            aSource.substring(iSrce+1,iSrce+4).
                            equalsIgnoreCase("br>"))
                    {
                        if (iSrce>iAppend)
                        {
                            appendString(aSource.substring(iAppend,iSrce));
                        }
                        appendString("/n");
                        iAppend=iSrce+4;
                        iSrce+=3;   // SKIP 'br>' :-)
                        continue;
                    }
                    iCharsFound=iChar_Lt; break;
                    case '>': iCharsFound=iChar_Gt; break;
                    case '&': iCharsFound=iChar_Amp; break;
                    case '"': iCharsFound=iChar_Quote; break;
                    default: continue;
                }
                if (iSrce>iAppend)
                {
                    appendString(aSource.substring(iAppend,iSrce));
                }
                appendString(sEntity[iCharsFound]);
                iAppend=iSrce+1;
            }
            if (aSource.length()>iAppend)
            {
                appendString(aSource.substring(iAppend));
            }
            break;

            case FMT_HTML:
            appendString("FIXME");
            break;

            // Literal and unknown format codes append the source untouched.
            case FMT_LITERAL: // fall through
            default:
                appendString(aSource);
            break;
        }
    }

    public final boolean appendLookup(String aReference,String aClassName,
            Page aKey)
    {
        String descriptor="FIXME";
        if (descriptor.length()==0)
        {
            return false;
        }
        return true;
    }

    /**
     * Does nothing without tools or when the property has no clipboard property, so in local mode
     * nothing reaches mStream.
     */
    public final void appendProperty(Property aProperty,String aStreamSpec,
            boolean aWantInput)
    {
        ClipboardProperty prop=aProperty.getClipboardProperty();
        if (tools==null || prop==null)
            return;
        tools.appendProperty(prop,aStreamSpec,aWantInput);
    }

    /**
     * Resolves the reference through the toolkit; an unresolved reference produces no output and
     * no status.
     */
    public final void appendProperty(String aReference,String aStreamSpec,
            boolean aWantInput)
    {
        if (tools==null)
            return;
        ClipboardProperty prop=tools.getProperty(aReference);
        if (prop==null)
            return;
        tools.appendProperty(prop,aStreamSpec,aWantInput);
    }

    /**
     * A null stream spec is passed on to the toolkit unchanged.
     */
    public final void appendProperty(Property aProperty,boolean aWantInput)
    {
        appendProperty(aProperty,null,aWantInput);
    }

    public final void appendProperty(String aReference,boolean aWantInput)
    {
        appendProperty(aReference,null,aWantInput);
    }

    public final void appendStream(byte aStreamType,String aStreamName)
    {
        appendStream(aStreamType,aStreamName,null);
    }
    
    /**
     * Builds the key map for a nested stream and hands it to the toolkit; there is no local
     * fallback, so tools must be set. Example: (CORR_STANDARD, "Letter", "Email") gives
     * pxObjClass=Rule-Obj-Corr, pyCorrType=Email, pyStreamName=Letter.
     */
    public final void appendStream(byte aStreamType,String aStreamName,
            String aQualifier)
    {
		StringMap keys = new HashStringMap();
		switch (aStreamType)
		{
			// HTML_NOINPUT adds the no-input key, then falls through to take the same class as
			// HTML_STANDARD.
			case HTML_NOINPUT:
				keys.putString("pzInput", "NoInput");
				// FALL THRU
			case HTML_STANDARD:
				keys.putString("pxObjClass", "Rule-Obj-HTML");
				break;

			case HTML_FRAGMENT:
				keys.putString("pxObjClass", "Rule-HTML-Fragment");
				break;

			case HTML_PROPERTY:
				keys.putString("pxObjClass", "Rule-HTML-Property");
				break;

			case HTML_FIXEDLIST:
				keys.putString("pxObjClass", "Rule-HTML-FixedList");
				break;

			case CORR_STANDARD:
				keys.putString("pxObjClass", "Rule-Obj-Corr");
				if (aQualifier != null)
					keys.putString("pyCorrType", aQualifier);
				break;

			case CORR_FRAGMENT:
				keys.putString("pxObjClass", "Rule-Corr-Fragment");
				if (aQualifier != null)
					keys.putString("pyCorrType", aQualifier);
				break;

        	case XML_STANDARD:
            	keys.putString("pxObjClass", "Rule-Obj-XML");
            	if (aQualifier != null)
                	keys.putString("pyXMLType", aQualifier); 
            	break;
				
			// The type is checked before the name: a bad type sets status -6 with the type code
			// after a tab, even when the name is also missing.
			default:
				setReturnStatus(-6,
						"Pega.BuildStream-appendStreamBadType" + "\t" + aStreamType);
				return;
		}
		// Trimming means a name made only of spaces is rejected like a null one, with status -3.
		if (aStreamName == null || aStreamName.trim().length() == 0)
		{
			setReturnStatus(-3,
					"Pega.BuildStream-appendStreamNoName");
			return;
		}
		keys.putString("pyStreamName", aStreamName);
		tools.appendStream(keys);		
    }


    /**
     * Single output point: appendFormatted, error and the stream text all go through here, so
     * switching between local and toolkit mode happens in one place.
     */
    public final void appendString(String aSource)
    {
        if (tools==null)
        {
            mStream.append(aSource);
        }
        else
        {
            tools.appendString(aSource);
        }
    }

    /**
     * The buffer is converted to a String before appending, so later changes to it do not affect
     * the output.
     */
    public final void appendString(StringBuffer aSource)
    {
        if (tools==null)
        {
            mStream.append(aSource.toString());
        }
        else
        {
            tools.appendString(aSource.toString());
        }
    }

    public final void appendURL(String aURL)
    {
        if (tools==null)
        {
			mStream.append(aURL);
        }
        else
        {
			tools.appendURL(aURL);
        }
    }

    /**
     * With tools, each call wraps the toolkit's step page in a new Page, so two results from
     * different calls are not the same object.
     */
    public final Page basePage()
    {
        if (tools!=null)
        {
            return new Page(tools, tools.getStepPage());
        }
        return mCurrPage;
    }

 	
    /**
     * A toolkit frame is pushed only when the new page is not already the step page, compared by
     * reference. The frame returned must later get restore, which pops that frame again.
     */
    public final StreamStack basePagePush(Page aNewPage)
    {
        if (mCurrStack==null)
        {
            mCurrStack= new StreamStack();
        }
        if (tools!=null && tools.getStepPage() != aNewPage.getRefPage())
        {
            mPushedStackFrame=tools.pushStackFrame("basePagePush",null,
                aNewPage.getRefPage(),false,false);
        }
        if (aNewPage instanceof Page)
        {
            mCurrPage=aNewPage;
            mCurrPageV3 = mCurrPage.getRefPage();
        }
        else
        {
            mCurrPageV3 = mCurrPage.getRefPage();
        }
        // The new frame records the state after the change; the frame returned is the earlier one,
        // which holds the state from before the push.
        mCurrStack= new StreamStack();
        return mCurrStack.mPrevStack;
    }

    /**
     * With no throwable, sets return status 2; otherwise it only logs the description, without the
     * throwable. In both cases the message text is written to the stream HTML-escaped, between
     * asterisks.
     */
    public void error(Throwable aThrown,String aMsgDescr)
    {
		if (aThrown == null)
		{
			setReturnStatus(2, aMsgDescr);
		}
		else
			oLog.error(aMsgDescr);
		appendFormatted("***** "+getMessageText(aMsgDescr)+" *****", FMT_NORMAL);
    }

    /**
     * Walks a list of page names separated by '|', resolving each through getPage.
     */
    public final PageEnumeration forEachPageInList(String aPageList)
    {
        return new jPageList(aPageList);
    }

    /**
     * Consumes mPageList from the front. The base page is captured at creation, so later changes
     * to the base page do not affect empty entries. Example: "A||B" yields page A, the base page,
     * then page B.
     */
    final class jPageList extends PageEnumeration
    {
        private String mPageList;  // REMAINING LIST
        private Page mBasePage;     // BASE PAGE FOR LIST!!

        jPageList(String aPageList)
        {
            mPageList=aPageList;
            mBasePage=mCurrPage;
        }

        /**
         * True until the last segment is taken; an empty string still yields one element, the base
         * page, and "A|" yields A and then the base page.
         */
        public boolean hasNext()
        {
            return mPageList!=null;
        }

        public Page nextPage()
        {
            if (mPageList==null)
            {
                return null;
            }
            String thisName;
            int pos=mPageList.indexOf('|');
            if (pos<0)
            {
                thisName=mPageList;
                mPageList=null;
            }
            else
            {
                thisName=mPageList.substring(0,pos);
                mPageList=mPageList.substring(pos+1);
            }
            if (thisName.length()==0)
            { // empty name means the base page
                return mBasePage;
            }
            else
            {
                return getPage(thisName);
            }
        }
    }

    /**
     * Without tools every code gives an empty string. With tools, each identifier except the
     * primary page name is read once and then served from its field; an unknown code returns a
     * marker text.
     */
    public final String getIdent(byte aIdent)
    {
        if (tools==null)
        {
			// No identifiers without tools
			return "";
        }
        switch (aIdent)
        {
			case IDENT_CONNID:
			if (mIdentConnID==null)
			{
				mIdentConnID=
					tools.getThread().getRequestorPage().
                            getString("pxClientConnection");
				if (mIdentConnID==null) mIdentConnID="";
				}
			return mIdentConnID;

			case IDENT_REQURI:
			if (mIdentReqURI==null)
			{
				mIdentReqURI=
					tools.getThread().getRequestorPage().getString("pxReqURI");
				if (mIdentReqURI==null) mIdentReqURI="";
			}
			return mIdentReqURI;

			case IDENT_CONTEXT:
			if (mIdentContext==null)
			{
				mIdentContext=
					tools.getThread().getThreadPage().getString("pyThreadUse");
				if (mIdentContext==null) mIdentContext="";
			}
			return mIdentContext;

			case IDENT_TRANSID:
			if (mIdentTransID==null)
			{
				mIdentTransID=
					tools.getThread().getRequestorPage().
                        getString("pxClientExchange");
				if (mIdentTransID==null) mIdentTransID="";
			}
			return mIdentTransID;

			case IDENT_FRAME:
			if (mIdentFrame==null)
			{
				mIdentFrame=
					tools.getThread().getThreadPage().getString("pyHTMLFrame");
				if (mIdentFrame==null) mIdentFrame="";
			}
			return mIdentFrame;

			case IDENT_PRIMARY:
			return tools.getPrimaryPage().getName();

			case IDENT_PERSIST:
			if (mIdentPersist==null)
			{
				// Produces a query-string fragment for the persistent-context flag, or an empty
				// string when the flag is off.
				if (ZeusRequestor.persistentContext())
					mIdentPersist="&pzPersistentContext=Y";
				else
					mIdentPersist="";
			}
			return mIdentPersist;

			default:
			return ("* unknown ident "+aIdent+" *");
        }
    }

    /**
     * Trims the value, then maps single-letter flags to their opposite in the same case, and exact
     * lowercase "true" and "false" to each other. An empty value gives "*" and anything else gives
     * " ". Examples: " Y " gives "N", "TRUE" gives " ". A null value throws at trim.
     */
    public String getOpposite(String aValue)
    {
        String oppoValue;
        switch ((aValue=aValue.trim()).length())
        {
            case 0: oppoValue="*"; break;
            case 1:
            switch (aValue.charAt(0))
            {
                case 't': oppoValue="f"; break;
                case 'T': oppoValue="F"; break;
                case 'y': oppoValue="n"; break;
                case 'Y': oppoValue="N"; break;
                case 'f': oppoValue="t"; break;
                case 'F': oppoValue="T"; break;
                case 'n': oppoValue="y"; break;
                case 'N': oppoValue="Y"; break;
                case '1': oppoValue="0"; break;
                case '0': oppoValue="1"; break;
                default: oppoValue=" "; break;
            }
            break;
            case 4:
            oppoValue=(aValue.equals("true")) ? "false" : " ";
            break;
            case 5:
            oppoValue=(aValue.equals("false")) ? "true" : " ";
            break;
            default:
            oppoValue=" ";
            break;
        }
        return oppoValue;
    }

    /**
     * Without tools, input is enabled only for a standard HTML top level, which the constructor
     * downgrades for nested no-input streams.
     */
    public final boolean inputEnabled()
    {
        if (tools!=null)
        {
            return tools.hasInputEnabled();
        }
        else
        {
            return mTopLevelType==HTML_STANDARD;
        }
    }

    public final boolean inputPermitted()
    {
        if (tools!=null)
        {
            throw new UnsupportedOperationException();
        }
        else if (mTopLevelType!=HTML_STANDARD)
        { // NO INPUT WITH NO INPUT!
            return false;
        }
        return false;
    }

    public final boolean inputWanted()
    {
        if (tools!=null)
        {
            return tools.useModeInput();
        }
        else if (!mWantInput)
        {
            return false;
        }
        return false;
    }

    /**
     * In local mode a missing name, or a non-String value, gives an empty string rather than null.
     */
    public final String saveValueGet(String aName)
    {
        if (tools==null)
        {
            Object value=mSavePage.get(aName);
            if (value instanceof String)
            {
                return (String)value;
            }
            else
            {
                return "";
            }
        }
        else
        {
            return tools.getSaveValue(aName);
        }
    }

    /**
     * Null removes the entry, since Hashtable does not accept null values.
     */
    public final void saveValueSet(String aName,String aValue)
    {
        if (tools==null)
        {
            if (aValue==null)
            {
                mSavePage.remove(aName);
            }
            else
            {
                mSavePage.put(aName,aValue);
            }
        }
        else
        {
            tools.putSaveValue(aName,aValue);
        }
    }

    /**
     * Without tools, falls back to the current property's name only when no target is set at all;
     * with a property target this returns mTargetName, which is null.
     */
    public final String targetName()
    {
        if(tools!=null)
        {
            return tools.getTargetName();
        }
        else if (mTargetName==null && mTargetProp==null)
        {
            return thisName();
        }
        return mTargetName;
    }

    /**
     * Local mode only. The new frame stores the new target as its saved target, so GetTarget and
     * later frames see it; the returned frame holds the previous target for restore.
     */
    public final StreamStack targetPush(Property aNewTarget)
    {
        if (tools!=null)
        {
            // no stack allowed with tools
            throw new UnsupportedOperationException();
        }
        if (aNewTarget!=mTargetProp)
        {
            mTargetProp=aNewTarget;
            mTargetName=null;
            mTargetValue=null;
        }
        mCurrStack= new StreamStack(aNewTarget);
        return mCurrStack.mPrevStack;
    }

    public final StreamStack targetPush(String aNewTarget)
    {
        if (tools!=null)
        {
            // no stack allowed with tools
            throw new UnsupportedOperationException();
        }
        // Compared with equals here, unlike restore's reference check; a null argument throws.
        if (!aNewTarget.equals(mTargetName))
        {
            mTargetName=aNewTarget;
            mTargetProp=null;
            mTargetValue=null;
        }
        mCurrStack= new StreamStack(aNewTarget);
        return mCurrStack.mPrevStack;
    }

    /**
     * Null means going back to the target saved in the current frame; if that is also null, the
     * target is cleared. Any type other than String or Property sets status 7 and leaves the
     * target unchanged.
     */
    public final void targetSet(Object aNewTarget)
    {
        if(tools!=null)
        {
            // no stack allowed with tools
            throw new UnsupportedOperationException();
        }
        if (aNewTarget==null)
        {
            aNewTarget=mCurrStack.mPrevTarget;
        }
        if (aNewTarget==null)
        {
            mTargetName=null;
            mTargetProp=null;
            mTargetValue=null;
        }
        else if (aNewTarget instanceof String)
        {
            if (!aNewTarget.equals(mTargetName))
            {
                mTargetName=(String)aNewTarget;
                mTargetProp=null;
                mTargetValue=null;
            }
        }
        else if (aNewTarget instanceof Property)
        {
            if (mTargetProp!=(Property)aNewTarget)
            {
                mTargetProp=(Property)aNewTarget;
                mTargetName=null;
                mTargetValue=null;
            }
        }
        else
        {  // ERROR - INVALID TYPE
           traceReturnStatus(7,
                "BuildStream.targetSet-BadArgument");
        }
    }

    /**
     * Without tools, a property target's value is read once and cached. With no target at all, the
     * current property's value is returned. A name-only target returns mTargetValue, which is
     * never filled here.
     */
    public final String targetValue()
    {
        if(tools!=null)
        {
            return tools.getTargetValue();
        }
        else if (mTargetValue==null)
        {
            if (mTargetProp!=null)
            {
                mTargetValue=mTargetProp.getValue();
            }
            else if (mTargetName==null)
            {
                return thisValue();
           }
        }
        return mTargetValue;
    }

    public final String thisName()
    {
        if (tools==null)
        {
            return mCurrName;
        }
        return tools.getActiveName();
    }

    /**
     * With tools, each call wraps the toolkit's active property in a new Property.
     */
    public final Property thisRef()
    {
        if (tools==null)
        {
            return mCurrProp;
        }
        return new Property(tools.getActive(),tools);
    }

    /**
     * A null argument keeps the current property but still clears its cached name and value, so
     * the next thisValue reads it again.
     */
    public final StreamStack thisRefPush(Property aNewProp)
    {
        if (tools!=null)
        {
            // no stack allowed with tools
            throw new UnsupportedOperationException();
        }
        if (aNewProp!=mCurrProp)
        {
            if (aNewProp!=null)
            {
                mCurrProp=aNewProp;
            }
            mCurrName=null;
            mCurrValue=null;
        }
        mCurrStack= new StreamStack();
        return mCurrStack.mPrevStack;
    }

    /**
     * Returns the text between the first '(' and the final ')'. Example: "Items(3)" gives "3". A
     * name that does not end in ')' gives an empty string.
     */
    public final String thisSubscript()
    {
        String name;
        if (tools==null)
        {
            name=mCurrProp.getPropertyName();
        }
        else
        {
            name=tools.getActive().getName();
        }
        if (name==null || !name.endsWith(")"))
        {
            return "";
        }
        else
        {
            return name.substring(name.indexOf('(')+1,name.length()-1);
        }
    }

    /**
     * In local mode the value is read from the property once, then served from mCurrValue until
     * the property changes.
     */
    public final String thisValue()
    {
        if (tools==null)
        {
            if (mCurrValue==null)
            {
                mCurrValue=mCurrProp.getValue();
            }
            return mCurrValue;
        }
        return tools.getActiveValue();
    }

    private static class Distinct extends Activity
    {
        /**
         * Activity whose perform does nothing.
         */
        Distinct(Activity aThread)
        {
            super(aThread);
        }

        public void perform()
        {
        }
    }

    /**
     * Prefers the current frame's saved target over the live fields; only when no frame exists yet
     * does it read mTargetProp, then mTargetName.
     */
    Object GetTarget()
    {
        if (mCurrStack!=null)
        {
            return mCurrStack.mPrevTarget;
        }
        else if (mTargetProp!=null)
        {
            return mTargetProp;
        }
        else if (mTargetName!=null)
        {
            return mTargetName;
        }
        else
        {
            return null;
        }
    }

    public static final void noteChange(Page aChangedInstance)
    {
    }

    public static final void showCache()
    {
    }

  
    /**
     * Stream whose perform writes a single error message. A null or blank description keeps the
     * default message key.
     */
    public static class CompileFailed extends BuildStream
    {
        public CompileFailed(Activity aContext,String aMsgDescr)
        {
            super(aContext,(byte)0);
            if (aMsgDescr!=null && aMsgDescr.trim().length()>0)
            {
                mMsgDescr=aMsgDescr;
            }
        }

        public void perform()
        {
            error(null,mMsgDescr);
        }
        private String mMsgDescr="Pega.BuildStream-CompileFailed";
    }
    private static Class buildStreamClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be called from
     * the static initializer.
     */
    static Class classForName(String aClassName) {
    try {
        return Class.forName(aClassName);
    } catch (ClassNotFoundException aError) {
        throw new NoClassDefFoundError(aError.getMessage());
    }
}

	/**
	 * Indexes into sEntity; their order must match the table below.
	 */
	private static final byte iChar_Amp = 0;
	private static final byte iChar_Gt = 1;
	private static final byte iChar_Lt = 2;
	private static final byte iChar_Quote = 3;
	private static final byte iChar_Newline = 4;

	/**
	 * Only FMT_BLOCK uses the newline entry; FMT_STREAM checks for iChar_Newline and writes a
	 * space instead.
	 */
	private static final String[] sEntity = {
					"&amp;",
					"&gt;",
					"&lt;",
					"&quot;", 
					"<BR>" };

}

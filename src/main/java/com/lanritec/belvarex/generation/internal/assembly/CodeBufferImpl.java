/*
 * Collects generated source text in layered buffers that track indentation. Each frame holds a
 * primary buffer that emit calls write to, a support buffer for side text, a stack of primaries
 * suspended by focusOnSupport, and an optional AS buffer that builds one concatenation expression
 * out of string literals and expressions. Before most primary writes, pending AS text is written
 * into the primary buffer as a tools.appendString(...); statement, so output order follows call
 * order. mark saves the frame and starts an empty one at the same indentation; acceptToMark merges
 * it back and rejectToMark drops it, which allows speculative emitting. Sync markers let a caller
 * unwind several focus levels and marked frames in one call.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.CodeBuffer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.LinkedList;

public final class CodeBufferImpl implements CodeBuffer
{
    private static final String VERSION = ModuleVersion.register("$Id: CodeBufferImpl.java 71043 2013-10-10 15:50:07Z jdoe $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
    /**
     * Logger used only to report a resync that did not end at the marker's frame and primary
     * buffer.
     */
    public static final LogHelper oLog = new LogHelper(CodeBufferImpl.class);


    /**
     * One text buffer plus the indent state that emit and newline consult: level, the string
     * repeated per level, and whether the next emit starts a line.
     */
    protected class IndentedBuffer
    {
        StringBuffer   mCode;
        String         mIndentContent = "\t";
        int            mIndent        = 0;
        boolean        mIsNewLine     = true;

        IndentedBuffer()
        {
            super();
            // Buffers come from StringBufferFactory with a 32*1024 initial size; getAndRelease*,
            // restoreFocus and the AS subclass hand buffers back to it.
            mCode = StringBufferFactory.acquire(32*1024);
        }

        /**
         * Appends another buffer's text and takes over its indent state, but only when that text
         * is non-empty, so merging an empty buffer leaves this buffer's level, indent string and
         * line-start flag unchanged.
         */
        void acceptToMark(IndentedBuffer aFrom)
        {
            if (aFrom.mCode.length() > 0)
            {
              mCode.append(aFrom.mCode);
              copyState(aFrom);
            }
        }

        /**
         * Copies indent state only, not text; CodeFrame's copy constructor relies on this so that
         * a new frame starts empty at the same indentation.
         */
        void copyState(IndentedBuffer aFrom)
        {
          mIndent = aFrom.mIndent;
          mIsNewLine = aFrom.mIsNewLine;
          mIndentContent = aFrom.mIndentContent;
        }
        
        /**
         * Raw append: does not indent or update mIsNewLine, so text added here neither starts nor
         * ends a line as far as indentation is concerned.
         */
        StringBuffer append(String aCode)
        {
          return mCode.append(aCode);
        }
        
        public void setIndentContent(String aContent)
        {
          mIndentContent = aContent;
        }

        public void setIndentLevel(int aLevel)
        {
            // Negative levels are clamped to 0.
            mIndent = (aLevel >= 0)?(aLevel):(0);
        }

        public void increaseIndent(int aLevels)
        {
            mIndent += aLevels;
            // Clamped at 0, e.g. level 2 decreased by 5 ends at 0, not -3.
            mIndent  = (mIndent > 0)?(mIndent):(0);
        }

        public void decreaseIndent(int aLevels)
        {
            mIndent -= aLevels;
            mIndent  = (mIndent > 0)?(mIndent):(0);
        }

        /**
         * Indentation is written lazily, at the first emit after a newline, as mIndent copies of
         * mIndentContent. At level 0 nothing is written and mIsNewLine stays true until non-empty
         * content arrives.
         */
        public IndentedBuffer indent()
        {
          if (mIsNewLine && mIndent > 0)
          {
            for (int idx=0; idx<mIndent; ++idx)
            {
              mCode.append(mIndentContent);
            }
            mIsNewLine = false;
          }
          return this;
        }
        public IndentedBuffer emit(String aContent)
        {
          indent();
          mCode.append(aContent);
          // Empty content does not mark the line as started, so at level 0 the next emit still
          // counts as the line's first.
          mIsNewLine = (aContent.length() > 0)?(false):(mIsNewLine);
          return this;
        }

         public IndentedBuffer newline()
        {
          mCode.append("\n");
          mIsNewLine = true;
          return this;

        }
        
        public int length()
        {
          return mCode.length();
        }
        
        /**
         * setLength(0) is how the AS buffer is emptied after its text has been flushed into the
         * primary buffer.
         */
        public void setLength(int newLength)
        {
          mCode.setLength(newLength);
        }
        
        public char charAt(int pos)
        {
          return mCode.charAt(pos);
        }
        
        public String toString()
        {
          return mCode.toString();
        }
    }

    /**
     * Builds a concatenation expression instead of plain text: emit adds expression pieces and
     * emitConst adds quoted literals, separated by " + ", while newlines and indentation are
     * themselves written as escaped literal content.
     */
    protected class IndentedBufferAS extends IndentedBuffer
    {
        IndentedBufferAS()
        {
            super();
            // The superclass constructor has already taken a 32K buffer; it is returned and
            // replaced with one of initial size 512.
            if (mCode != null)
            {
              StringBufferFactory.release(mCode);
            }
            mCode = StringBufferFactory.acquire(512);
            // Starting as false means no indentation literal precedes the first content;
            // indentation is added only after a newline.
            mIsNewLine = false;
        }
        
        public IndentedBuffer indent()
        {
          if (mIsNewLine && mIndent > 0)
          {
            // The flag must be cleared before the loop because emitConst calls indent() itself;
            // otherwise each call would re-enter this branch without end.
            mIsNewLine = false;
            for (int idx=0; idx<mIndent; ++idx)
            {
              emitConst(mIndentContent);
            }
          }
          return this;
        }
        
        /**
         * Each piece after the first is preceded by " + ", e.g. emit("a") then emit("b") gives a +
         * b.
         */
        public IndentedBuffer emit(String aContent)
        {
          indent();
          if (mCode.length() > 0)
          {
            mCode.append(" + ");
          }
          mCode.append(aContent);
          mIsNewLine = (aContent.length() > 0)?(false):(mIsNewLine);
          return this;
        }
        
        /**
         * Adjacent literals are merged: if the buffer ends in an unescaped closing quote, that
         * quote is removed and the new escaped text continues the same literal. Example: buffer
         * "ab" then emitConst("c") gives "abc" instead of "ab" + "c".
         */
        public IndentedBuffer emitConst(String aContent)
        {
          indent();
          boolean joinConstants = false;
          int pos = mCode.length();
          if (pos > 0)
          {
            if (pos > 1)
            {
              // A quote preceded by a backslash is not taken as a closing quote, so a new literal
              // is started after " + ".
              if (mCode.charAt(pos-1) == '"' && mCode.charAt(pos-2) != '\\')
              {
                joinConstants = true;
                mCode.setLength(pos-1);
              }
              else
              {
                mCode.append(" + ");
              }
            }
            else
            {
              // A one-character buffer cannot end in a complete literal, so the new literal is
              // always joined with " + ".
              mCode.append(" + ");
            }
          }
          if (!joinConstants)
          {
            mCode.append("\"");
          }
          // Content is escaped once, at depth 0, so it can sit inside the double quotes.
          mCode.append(CodeBufferImpl.this.escape(0, aContent)).append("\"");
          return this;
        }
        
        public IndentedBuffer newline()
        {
          // The line break becomes escaped literal text, so it merges into a preceding literal
          // when possible.
          emitConst("\n");
          mIsNewLine = true;
          return this;
        }
        
      
    }

    /**
     * One level of output state: what mark saves and what acceptToMark or rejectToMark resolve.
     */
    private final class CodeFrame
    {
        /**
         * The buffer emit writes to; focusOnSupport moves the support buffer into this slot.
         */
        IndentedBuffer           mPrimaryCode = new IndentedBuffer(); // primary
        IndentedBuffer           mSupportCode = new IndentedBuffer(); // support code
        /**
         * Primary buffers suspended by focusOnSupport, most recent last; created on first use.
         */
        LinkedList<IndentedBuffer> mCodeStack;
        /**
         * Null until an AS method or a frame copy first needs it.
         */
        IndentedBufferAS         mASbuffer    = null;
        
        CodeFrame()
        {
        }

        /**
         * The new frame gets fresh empty buffers but the source's indent state; mCodeStack is not
         * copied, so it starts with no focus levels.
         */
        CodeFrame(CodeFrame aFromFrame)
        {
            mPrimaryCode.copyState(aFromFrame.mPrimaryCode);
            mSupportCode.copyState(aFromFrame.mSupportCode);
            if (aFromFrame.mASbuffer != null)
            {
              // An AS buffer is created only when the source frame has one.
              if (mASbuffer == null) mASbuffer = new IndentedBufferAS();
              mASbuffer.copyState(aFromFrame.mASbuffer);
            }
        }

        /**
         * The AS buffer's indent string is set only through setIndentContentAS.
         */
        void setIndentContent(String aIndent)
        {
            mPrimaryCode.setIndentContent(aIndent);
            mSupportCode.setIndentContent(aIndent);
            // Note: Skip AS buffer.
        }

        void setIndentContentAS(String aIndent)
        {
            mASbuffer.setIndentContent(aIndent);
        }
    }

    /**
     * Frame that all calls act on; replaced by mark, acceptToMark, rejectToMark and
     * restoreFocusToSyncMark.
     */
    private CodeFrame                           mCurrentCodeFrame   = new CodeFrame();
    /**
     * Frames saved by mark, most recent last; created on the first mark.
     */
    private LinkedList<CodeFrame>               mCodeFrameStack     = null;
    /**
     * Set by a primary indent change that deferred flushing pending AS text; the next primary
     * indent change then flushes, and any AS emit clears it.
     */
    private boolean                             mDeferredASFlush    = false;

    
    CodeBufferImpl()
    {
    }

    @Override
    public StringBuffer addCode(String aCode)
    {
      // Pending AS text is flushed first so it lands before this code.
      handlePendingAppendString(true);
      return mCurrentCodeFrame.mPrimaryCode.append(aCode);
    }

    @Override
    public StringBuffer addToSupport(String aCode)
    {
      // Support writes do not flush pending AS text, which only ever goes to the primary buffer.
      return mCurrentCodeFrame.mSupportCode.append(aCode);
    }
    
    @Override
    public StringBuffer getPrimaryCode()
    {
        handlePendingAppendString(true);
        // Returns the live buffer; text appended to it directly bypasses indentation tracking.
        return mCurrentCodeFrame.mPrimaryCode.mCode;
    }

    @Override
    public String getAndReleaseCode()
    {
        handlePendingAppendString(true);
        String code = StringBufferFactory.exchangeForString(mCurrentCodeFrame.mPrimaryCode.mCode);
        // The primary slot is null afterwards, so no further primary call may be made on this
        // frame.
        mCurrentCodeFrame.mPrimaryCode = null;
        return code;
    }    
    
    @Override
    public String getAndReleaseSupport()
    {
        String code = StringBufferFactory.exchangeForString(mCurrentCodeFrame.mSupportCode.mCode);
        // The support slot is null afterwards, so no further support call may be made on this
        // frame.
        mCurrentCodeFrame.mSupportCode = null;
        return code;
    }    

    /**
     * Makes the support buffer the emit target and suspends the primary; each call adds one focus
     * level that restoreFocus removes.
     */
    @Override
    public void focusOnSupport()
    {
      handlePendingAppendString(true);
      if (mCurrentCodeFrame.mCodeStack == null)
      {
          mCurrentCodeFrame.mCodeStack = new LinkedList<CodeBufferImpl.IndentedBuffer>();
      }
      mCurrentCodeFrame.mCodeStack.add(mCurrentCodeFrame.mPrimaryCode);
      mCurrentCodeFrame.mPrimaryCode = mCurrentCodeFrame.mSupportCode;
      mCurrentCodeFrame.mSupportCode = new IndentedBuffer();
    }

    /**
     * The buffer being left becomes support again, with any text written to the nested support
     * placed in front. Example: support holds "S"; focusOnSupport, emit("x") gives "Sx",
     * addToSupport("y"), then restoreFocus leaves support "ySx".
     */
    @Override
    public void restoreFocus()
    {
      handlePendingAppendString(true);
      if (mCurrentCodeFrame.mCodeStack != null && mCurrentCodeFrame.mCodeStack.size() >= 1)
      {
        StringBuffer freeme = mCurrentCodeFrame.mSupportCode.mCode;
        if (mCurrentCodeFrame.mSupportCode != null && mCurrentCodeFrame.mSupportCode.mCode.length() != 0)
        {
          mCurrentCodeFrame.mSupportCode = mCurrentCodeFrame.mPrimaryCode;
          mCurrentCodeFrame.mSupportCode.mCode.insert(0, freeme);
        }
        else
        {
           mCurrentCodeFrame.mSupportCode = mCurrentCodeFrame.mPrimaryCode;
        }
        mCurrentCodeFrame.mPrimaryCode = mCurrentCodeFrame.mCodeStack.removeLast();
        // freeme's text was either copied by insert or empty, so the buffer is returned to the
        // factory in both cases.
        StringBufferFactory.release(freeme);
      }
      else
      {
          // Reached when restoreFocus is called more times than focusOnSupport.
          throw new PRRuntimeError("FUAManager-CodeStackUnderflow");
      }
    }

    
    /**
     * Each mark is popped again by one later acceptToMark or rejectToMark.
     */
    @Override
    public void mark()
    {
      // Flushing here keeps pending AS text in the saved frame, since the speculative frame gets a
      // fresh AS buffer.
      handlePendingAppendString(true);
      if (mCodeFrameStack == null)
      {
          mCodeFrameStack = new LinkedList<CodeBufferImpl.CodeFrame>();
      }
      mCodeFrameStack.add(mCurrentCodeFrame);
      mCurrentCodeFrame = new CodeFrame(mCurrentCodeFrame);
    }

    /**
     * Appends the speculative frame's support, primary and AS text to the marked frame, along with
     * its indent state when that buffer is non-empty. Its open support focus entries move over in
     * their original order as focus levels on the marked frame, so a later restoreFocus still
     * pops them correctly.
     */
    @Override
    public void acceptToMark()
    {
      handlePendingAppendString(true);
      CodeFrame codeFrameToRestore = mCodeFrameStack.removeLast();
      if (mCurrentCodeFrame.mCodeStack != null && mCurrentCodeFrame.mCodeStack.size() > 0)
      {
        if (codeFrameToRestore.mCodeStack == null)
        {
          codeFrameToRestore.mCodeStack = new LinkedList<CodeBufferImpl.IndentedBuffer>();
        }
        // Each pass appends one suspended buffer's text and then does what focusOnSupport does on
        // the marked frame, so the marked frame ends with as many focus levels as the speculative
        // one had.
        while (!mCurrentCodeFrame.mCodeStack.isEmpty())
        {
          codeFrameToRestore.mPrimaryCode.acceptToMark(mCurrentCodeFrame.mCodeStack.removeFirst());
          codeFrameToRestore.mCodeStack.add(codeFrameToRestore.mPrimaryCode);
          codeFrameToRestore.mPrimaryCode = codeFrameToRestore.mSupportCode;
          codeFrameToRestore.mSupportCode = new IndentedBuffer();
        }
      }
      // The speculative frame's current support and primary text go into the innermost level the
      // loop reached.
      codeFrameToRestore.mSupportCode.acceptToMark(mCurrentCodeFrame.mSupportCode);
      codeFrameToRestore.mPrimaryCode.acceptToMark(mCurrentCodeFrame.mPrimaryCode);
      if (mCurrentCodeFrame.mASbuffer != null)
      {
        if (codeFrameToRestore.mASbuffer == null)
        {
          codeFrameToRestore.mASbuffer = new IndentedBufferAS();
        }
        codeFrameToRestore.mASbuffer.acceptToMark(mCurrentCodeFrame.mASbuffer);
      }
      mCurrentCodeFrame = codeFrameToRestore;
    }
    
    /**
     * Drops all text written since the matching mark, including pending AS text, since no flush is
     * done, and resumes the saved frame.
     */
    @Override
    public void rejectToMark()
    {
      mCurrentCodeFrame = mCodeFrameStack.removeLast();
    }


    
    /**
     * The marker captures the frame and its primary buffer before the switch; it is meant only to
     * be passed back to restoreFocusToSyncMark.
     */
    public Object focusOnSupportAndMarkForSync()
    {
      Object marker = new Object[]{mCurrentCodeFrame, mCurrentCodeFrame.mPrimaryCode};
      focusOnSupport();
      return marker;
    }

    /**
     * Pops marked frames until the marker's frame is current, dropping them as rejectToMark would,
     * then undoes focus levels like restoreFocus until its primary buffer is current. Returns true
     * only when both match; a malformed or unknown marker changes nothing and returns false.
     */
    public boolean restoreFocusToSyncMark(Object aMarkerObj)
    {
      boolean isSynced = false;
      
      if (aMarkerObj instanceof Object[] && ((Object[])aMarkerObj).length == 2)
      {
        Object frame    = ((Object[])aMarkerObj)[0];
        Object primCode = ((Object[])aMarkerObj)[1];
        
        if (primCode instanceof IndentedBuffer && (frame == null || frame instanceof CodeFrame))
        {
          // Already at the marker: only the flush is needed.
          if (primCode == mCurrentCodeFrame.mPrimaryCode && frame == mCurrentCodeFrame)
          {
            handlePendingAppendString(true);
            isSynced = true;
          }
          else if (frame == mCurrentCodeFrame || (mCodeFrameStack != null && mCodeFrameStack.contains(frame)))
          {
            if (frame != mCurrentCodeFrame)
            {
              do
              {
                if (mCodeFrameStack.isEmpty()) break;
                mCurrentCodeFrame = mCodeFrameStack.removeLast();
              }
              while (frame != mCurrentCodeFrame);
            }
            if (primCode != mCurrentCodeFrame.mPrimaryCode)
            {
              boolean onlyOnce = true;
              do
              {
                if (mCurrentCodeFrame.mCodeStack == null || mCurrentCodeFrame.mCodeStack.size() <= 0) break;
                // Flushed once, before the first switch, so pending AS text goes into the buffer
                // being left, as in restoreFocus.
                if (onlyOnce)
                {
                  handlePendingAppendString(true);
                  onlyOnce = false;
                }
                StringBuffer freeme = mCurrentCodeFrame.mSupportCode.mCode;
                if (mCurrentCodeFrame.mSupportCode != null && mCurrentCodeFrame.mSupportCode.mCode.length() != 0)
                {
                  mCurrentCodeFrame.mSupportCode = mCurrentCodeFrame.mPrimaryCode;
                  mCurrentCodeFrame.mSupportCode.mCode.insert(0, freeme);
                }
                else
                {
                   mCurrentCodeFrame.mSupportCode = mCurrentCodeFrame.mPrimaryCode;
                }
                mCurrentCodeFrame.mPrimaryCode = mCurrentCodeFrame.mCodeStack.removeLast();
                StringBufferFactory.release(freeme);
              } while (primCode != mCurrentCodeFrame.mPrimaryCode);
              // only synced when the code stack was not exhausted first
              isSynced = (primCode == mCurrentCodeFrame.mPrimaryCode);
            }
            else
            {
              handlePendingAppendString(true);
              isSynced = true;
            }
          }
        }
        // Logged for an unknown marker and for a focus stack exhausted first, but not for a
        // malformed marker.
        if (mCurrentCodeFrame != frame ||
            mCurrentCodeFrame.mPrimaryCode != primCode)
        {
          oLog.error("Improper resync of code buffers...");
        }
      }
      return isSynced;
    }

    
    /**
     * Indent setters act only on the primary buffer and pass false. Example: with AS text pending
     * and no AS emit between, increaseIndent() sets the flag and a following decreaseIndent()
     * writes the appendString statement before changing the level.
     */
    @Override
    public CodeBuffer setIndentLevel(int aLevel)
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.mPrimaryCode.setIndentLevel(aLevel);
        return this;
    }

    @Override
    public CodeBuffer setIndentContent(String aIndentContent)
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.setIndentContent(aIndentContent);
        return this;
    }
    
    @Override
    public CodeBuffer increaseIndent()
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.mPrimaryCode.increaseIndent(1);
        return this;
    }

    @Override
    public CodeBuffer increaseIndent(int aLevels)
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.mPrimaryCode.increaseIndent(aLevels);
        return this;
    }

    @Override
    public CodeBuffer decreaseIndent()
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.mPrimaryCode.decreaseIndent(1);
        return this;
    }

    @Override
    public CodeBuffer decreaseIndent(int aLevels)
    {
        handlePendingAppendString(false);
        mCurrentCodeFrame.mPrimaryCode.decreaseIndent(aLevels);
        return this;
    }

    
    /**
     * Each emit variant flushes pending AS text first.
     */
    @Override
    public CodeBuffer emit(String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(aContent);
        return this;
    }
    
    @Override
    public CodeBuffer emitln(String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(aContent).newline();
        return this;
    }
    
    @Override
    public CodeBuffer emitEscaped(String aContent)
    {
        return emitEscaped(0, aContent);
    }
    
    /**
     * escape runs aDepth+1 times before the text is emitted.
     */
    @Override
    public CodeBuffer emitEscaped(int aDepth, String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(escape(aDepth, aContent));
        return this;
    }
    
    @Override
    public CodeBuffer emitEscapedln(String aContent)
    {
        return emitEscapedln(0, aContent);
    }
    
    @Override
    public CodeBuffer emitEscapedln(int aDepth, String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(escape(aDepth, aContent)).newline();
        return this;
    }


    /**
     * Text goes through StringUtils.crossScriptingFilter only, with no JSON escaping.
     */
    @Override
    public CodeBuffer emitCSF(String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(StringUtils.crossScriptingFilter(aContent));
        return this;
    }
    
    @Override
    public CodeBuffer emitCSFln(String aContent)
    {
        handlePendingAppendString(true);
        mCurrentCodeFrame.mPrimaryCode.emit(StringUtils.crossScriptingFilter(aContent)).newline();
        return this;
    }
    
    /**
     * AS setters create the AS buffer on first use and, unlike the primary ones, leave the flush
     * flag alone.
     */
    @Override
    public CodeBuffer setIndentLevelAS(int aLevel)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.setIndentLevel(aLevel);
        return this;
    }

    @Override
    public CodeBuffer setIndentContentAS(String aIndentContent)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.setIndentContentAS(aIndentContent);
        return this;
    }
    
    /**
     * Each AS indent change also emits a newline literal, so the new level applies to the
     * indentation literal of the next line.
     */
    @Override
    public CodeBuffer increaseIndentAS()
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.increaseIndent(1);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }

    @Override
    public CodeBuffer increaseIndentAS(int aLevels)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.increaseIndent(aLevels);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }

    @Override
    public CodeBuffer decreaseIndentAS()
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.decreaseIndent(1);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }

    @Override
    public CodeBuffer decreaseIndentAS(int aLevels)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.decreaseIndent(aLevels);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }
    
    /**
     * Content is escaped but not quoted, and is added as an expression piece joined with " + ",
     * never merged into a literal.
     */
    @Override
    public CodeBuffer emitAS(String aContent)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.emit(escape(0,aContent));
        // Any AS write cancels a deferred flush, so AS text keeps growing until a primary write or
        // a second primary indent change in a row.
        mDeferredASFlush = false;
        return this;
    }

    @Override
    public CodeBuffer emitASln(String aContent)
    {
        emitAS(aContent);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }

    @Override
    public CodeBuffer emitASraw(String aContent)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.emit(aContent);
        mDeferredASFlush = false;
        return this;
    }

    @Override
    public CodeBuffer emitASconst(String aContent)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.emitConst(aContent);
        mDeferredASFlush = false;
        return this;
    }

    @Override
    public CodeBuffer emitASconstln(String aContent)
    {
        emitASconst(aContent);
        mCurrentCodeFrame.mASbuffer.newline();
        return this;
    }

    /**
     * Wraps escaped content in a StringUtils.crossScriptingFilter(...) call inside the expression;
     * the argument and ")" go through raw appends, so only the opening text affects mIsNewLine.
     */
    @Override
    public CodeBuffer emitAScsf(String aContent)
    {
        insureBufferAsNotNull();
        mCurrentCodeFrame.mASbuffer.emit("StringUtils.crossScriptingFilter(").append(escape(0,aContent)).append(")");
        mDeferredASFlush = false;
        return this;
    }

    
    /**
     * true flushes now; false flushes only if a deferral is already pending, and otherwise records
     * one. Example: emitASconst("a") then emitAS("x") leave "a" + x, flushed as the line
     * tools.appendString("a" + x); while the AS buffer keeps its indent state.
     */
    private void handlePendingAppendString(boolean aImmediate)
    {
      if (aImmediate || mDeferredASFlush)
      {
        if (mCurrentCodeFrame.mASbuffer != null && mCurrentCodeFrame.mASbuffer.length() > 0)
        {
          mCurrentCodeFrame.mPrimaryCode.emit("tools.appendString(").emit(mCurrentCodeFrame.mASbuffer.toString()).emit(");").newline();
          mCurrentCodeFrame.mASbuffer.setLength(0);
        }
        mDeferredASFlush = false;
      }
      else
      {
        mDeferredASFlush = true;
      }
    }
   
    
    /**
     * The do-while body always runs at least once: depth 0 escapes once, depth 2 three times, and
     * a negative depth still once.
     */
    protected String escape(int aDepth, String aContent)
    {
        do
        {
            aContent = StringUtils.escapeIntoJSONString(aContent);
        }
        while(--aDepth >= 0);
        return aContent;
    }
    /**
     * Creates the current frame's AS buffer on demand; emitASln and emitASconstln reach it through
     * emitAS and emitASconst.
     */
    private void insureBufferAsNotNull()
    {
        if (mCurrentCodeFrame.mASbuffer  == null)
        {
          mCurrentCodeFrame.mASbuffer = new IndentedBufferAS();
        }
    }
  

}

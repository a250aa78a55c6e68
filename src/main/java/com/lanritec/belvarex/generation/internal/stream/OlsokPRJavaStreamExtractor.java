/*
 * Walks the parsed item tree of a stream depth first and passes each piece of Java to the
 * inherited handleJavaText, with a marker giving its line and column in the stream source. Nested
 * directives recurse through extract. Block-shaped ones go through extractBlock, so their bodies
 * sit between matching beginBlock and endBlock calls. Every marker is derived by marker from the
 * item's own line and offsets. execute is the entry point: it resets mCurrent to a fresh marker
 * and parses mStream before the walk starts.
 */
package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.exec.internal.util.pmd.OlsokPRJavaJSPExtractor;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.List;

/**
 * Extracts the Java of a stream written in the stream syntax (the one before JSP) for the PMD
 * analyzers, from the items the stream parser reads it into: the Java of a java directive or a
 * "%" abbreviation as code, Java in a directive's value as an expression, and the clauses of
 * when and assert directives and the bodies of foreach and with directives as blocks, labelled
 * and braced as the JSP extractor does with tags.
 */
public class OlsokPRJavaStreamExtractor extends OlsokPRJavaJSPExtractor
{
    public static final String VERSION = ModuleVersion.register("$Id: OlsokPRJavaStreamExtractor.java $");

    @Override
    public void execute()
    {
        // Starts the walk from a fresh marker rather than whatever mCurrent held from an earlier
        // call.
        mCurrent = new StreamMarker();
        extract(new Stream(mStream, false).getParsed());
    }

    /** Hands on the Java of an item, a list of items or a clause, in the order it stands. */
    private void extract(Object aItem)
    {
        // Anything that is not a list or one of the item types below, including null, falls
        // through every branch and contributes nothing; this is how an else clause's null
        // condition is skipped.
        if (aItem instanceof List) {
            for (Object item : (List) aItem) {
                extract(item);
            }
        } else if (aItem instanceof Stream.Java) {
            Stream.Java java = (Stream.Java) aItem;
            String text = mStream.substring(java.mFirst, java.mAfter);
            // Java in a value is passed as it stands, with the third argument true. All other Java
            // gets a newline appended, so consecutive pieces handed on never share a line.
            if (java.mType == Stream.TYPE_VALUE_JAVA) {
                handleJavaText(text, marker(java, java.mFirst), true, false);
            } else {
                handleJavaText(text + '\n', marker(java, java.mFirst), false, false);
            }
        } else if (aItem instanceof Stream.When || aItem instanceof Stream.Assert) {
            List clauses = aItem instanceof Stream.When ? ((Stream.When) aItem).mClauses : ((Stream.Assert) aItem).mClauses;
            // Each clause of a when or assert becomes its own block, labelled with the item's
            // type, so every branch is bracketed separately.
            for (Object clause : clauses) {
                // A clause's first item is its condition (null for an else), the rest its body.
                Iterator items = ((List) clause).iterator();
                // Assumes every clause list holds at least its condition entry; an empty one would
                // throw NoSuchElementException here.
                extract(items.next());
                extractBlock(((Stream.Item) aItem).getType(), items);
            }
        } else if (aItem instanceof Stream.ForEach) {
            extract(((Stream.ForEach) aItem).mSpec);
            extractBlock("ForEach", ((Stream.ForEach) aItem).mBody.iterator());
        } else if (aItem instanceof Stream.With) {
            extract(((Stream.With) aItem).mSpec);
            extractBlock("With", ((Stream.With) aItem).mBody.iterator());
        } else if (aItem instanceof Stream.Reference) {
            // Each part may be null, a list or an item, and goes through the same dispatch, in the
            // order written here.
            extract(((Stream.Reference) aItem).mValue);
            extract(((Stream.Reference) aItem).mStreamName);
        } else if (aItem instanceof Stream.Save) {
            extract(((Stream.Save) aItem).mName);
            extract(((Stream.Save) aItem).mValue);
        } else if (aItem instanceof Stream.Include) {
            extract(((Stream.Include) aItem).mStreamName);
            extract(((Stream.Include) aItem).mStreamClass);
            extract(((Stream.Include) aItem).mQualifier);
        } else if (aItem instanceof Stream.URL) {
            extract(((Stream.URL) aItem).mAction);
        } else if (aItem instanceof Stream.Lookup) {
            extract(((Stream.Lookup) aItem).mParams);
        } else if (aItem instanceof Stream.Hint) {
            extract(((Stream.Hint) aItem).mQualifier);
        } else if (aItem instanceof Stream.ValueParm) {
            extract(((Stream.ValueParm) aItem).mParam);
        } else if (aItem instanceof Stream.ValuePair) {
            extract(((Stream.ValuePair) aItem).mOne);
            extract(((Stream.ValuePair) aItem).mTwo);
        } else if (aItem instanceof Stream.ValueList) {
            extract(((Stream.ValueList) aItem).mList);
        }
    }

    /**
     * The begin and end calls are paired within one call, so nested blocks opened by the recursion
     * always close before their parent does.
     */
    private void extractBlock(String aType, Iterator aItems)
    {
        beginBlock(aType);
        while (aItems.hasNext()) {
            extract(aItems.next());
        }
        endBlock(aType);
    }

    /** The place of aPos in the stream, counted from the line on which aItem begins. */
    private StreamMarker marker(Stream.Item aItem, int aPos)
    {
        int line = aItem.mLine;
        int lineStart = aItem.mBase + 1;
        for (int idx = aItem.mPos; idx < aPos; idx++) {
            if (mStream.charAt(idx) == '\n') {
                line++;
                lineStart = idx + 1;
            }
        }
        // The column is zero-based, measured from the first character after the last newline seen.
        return new StreamMarker(aPos, line, aPos - lineStart);
    }
}

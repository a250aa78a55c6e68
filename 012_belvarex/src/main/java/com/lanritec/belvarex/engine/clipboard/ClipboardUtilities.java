/*
 * Static helpers for clipboard serialization: joining a list of message strings, testing whether a
 * class descends from Embed-Java-, and deciding whether a property value should be written to a
 * stream. The four shouldWritePropertyToStream overloads form a chain. The property variant
 * settles messages, non-string types and list elements; the page and lightweight-list variants
 * find the class of the top-level Code- page; the class-name variant makes the final call. Every
 * decision that reaches the class test reads the current thread from ThreadContainer and the
 * shared dictionary, so the same empty value can be written on one thread and dropped on another.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.util.Iterator;
import java.util.List;

public class ClipboardUtilities
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: ClipboardUtilities.java,v 1.10 2006/06/06 20:49:33 jsmith Exp $");

    // Convert aMessageList to a single string, separated by line-feed characters.
    // If rule messages are processed and a thread is available, the thread's
    // message evaluator builds the string instead.
    //
    static public String messageListToString(List aMessageList, boolean aProcessRuleMessage)
    {
        // A null or empty list yields "" before any thread lookup, so even in rule-message mode
        // the evaluator never sees an empty list.
        if (aMessageList == null || aMessageList.isEmpty() )
            return "";
        
        PRThreadImpl thread = null;
        if (aProcessRuleMessage)
        {
            // The cast assumes whatever ThreadContainer holds is a PRThreadImpl; with no thread,
            // rule-message mode falls back to plain joining instead of failing.
            thread = (PRThreadImpl)ThreadContainer.get();
            if (thread==null)
                aProcessRuleMessage = false;
        }
        
        // Return now if we are processing rule messages
        if (aProcessRuleMessage)
        {
            return thread.getMessageEvaluator().getRuleMessage(aMessageList);
        }
        
        // The buffer is borrowed from StringBufferFactory and given back by exchangeForString,
        // which also produces the result string.
        StringBuffer msgBuff = StringBufferFactory.acquire(256);
        Iterator iterator = aMessageList.iterator();
        boolean firstIteration = true;
        while(iterator.hasNext())
        {
            // The separator goes before every element except the first, so ["a", "b", "c"] becomes
            // "a\nb\nc" with no trailing line feed.
            if (firstIteration == false)
                msgBuff.append('\n');   // Append a line-break
                
            // Every element must be a String or the cast throws ClassCastException; a null element
            // is appended as the text "null".
            String msg = (String)iterator.next();
            
            msgBuff.append(msg);
            
            firstIteration = false;
        }
        return StringBufferFactory.exchangeForString(msgBuff);
    }

    // Same as above, but takes a string parameter (that is still in the format of aMessageList)
    public static String messageListToString(String aMessageList) 
    {
        // Always asks for rule-message processing, so the result comes from the thread's message
        // evaluator whenever the calling thread has one.
        List msgList = StorageStreamCommon.parseMessageString(aMessageList) ;
        return messageListToString(msgList, true);
    }

    
    static boolean extendsEmbedJava( Dictionary aDictionary, String aClassName )
    {
        boolean extendsEmbedJava = false;
        ClassInfoImpl embedJava = null;
        
        // If the dictionary knows the Embed-Java- class, ancestry follows the class hierarchy;
        // otherwise only the name prefix counts, so "Embed-Java-X" passes with no dictionary while
        // a subclass with another name does not.
        if ( aDictionary != null )
        {
            embedJava = (ClassInfoImpl)aDictionary.getClassInfo( "Embed-Java-" );
        }
        
        if ( aDictionary != null && embedJava != null )
        {
            extendsEmbedJava = embedJava.isAncestorOf( aClassName );
        }
        else
        {
            extendsEmbedJava = aClassName.startsWith( "Embed-Java-" );
        }
        
        return extendsEmbedJava;
    }    




    // Helper method that determines if a string property value should be written to the stream.
    // An empty value is skipped only if the class of its top-level Code- page has no pyApplet.
    //
     static boolean shouldWritePropertyToStream(ClipboardPage aParentPage, String aValue)
    {
        boolean answer = true ;
        
        // Non-empty values are always written; only null or empty ones go on to the class test,
        // and they are kept when no Code- top-level page is found.
        if (aValue == null || aValue.length() == 0)
        {
            // Find the top-level page and check its class.
            ClipboardPage topLevelPage = ((ClipboardPageAPI)aParentPage).getTopLevelPage("Code-");
            if(topLevelPage != null)
            {
                String topLevelClassName = topLevelPage.getClassName() ;
                answer = shouldWritePropertyToStream(topLevelClassName, aValue);
            }
        }
        return answer;
    }

    // Helper method that determines if a string property value should be written to the stream.
    // An empty value is skipped only if the top-level class has no pyApplet.
    //
     static boolean shouldWritePropertyToStream(String aTopLevelClassName, String aValue)
    {
        boolean answer = true;
        
        if (aValue == null || aValue.length() == 0)
        {
    
            // The value is always written in any of the following cases:
            // (1) There's no database attached the current thread
            // (2) The class is unknown, undefined or classless
    
            PRThread thread = ThreadContainer.get();
            // Without a thread or a database the class cannot be checked, so the value is kept.
            if (thread == null || thread.getDatabase() == null)
            {
                return true ;
            }
    
            ClassInfo classInfo = null;
            Dictionary dict = DictionaryImpl.getDictionary();
            if (dict != null)
            {
                classInfo = dict.getClassInfo(aTopLevelClassName);
            }
    
            if (classInfo == null || classInfo.isUndefined() || classInfo.isClassless())
            {
                return true;
            }
            
            // Example: with a database attached and a defined, non-classless class whose pyApplet
            // definition is "", an empty value returns false; the same class with any non-empty
            // pyApplet keeps it.
            String ruleForm = classInfo.fromDefinition("pyApplet");
            if (ruleForm.length() == 0)
            {
                answer = false;
            }
        } // if (aValue == null || aValue.length() == 0)
    
        return answer;
    }


    // Helper method that determines if a property should be written to the stream.
    //
    static boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
    {
        // If the property has messages, then we must write it to the stream
        ///////////////////////////
        if (((ClipboardPropertyAPI)aProperty).hasMessages())
        {
            return true;
        }
        
        // If the property is neither a string nor unknown, then we must write it to the stream
        // Otherwise, set stringValue 
        /////////////////////////////////////////////////
        String stringValue ;
        // Order matters: a property with messages is written even when empty, and any type other
        // than string or unknown returns true; an unknown property is treated as a null string so
        // that it reaches the empty test.
        if (((ClipboardPropertyAPI)aProperty).isString())
        {
            stringValue = aProperty.getStringValue();
        }
        else if (((ClipboardPropertyAPI)aProperty).isUnknown())
        {
            stringValue = null ;
        }
        else
        {
            return true;
        }
        
        // If the property is a list element, then we must write it to the stream
        ///////////////////////////
        if (aProperty.isListElement())
        {
            // List elements are always written, even when their value is empty.
            return true;
        }
        
        // Test if the string property should be written to the stream.
        ///////////////////////////////////
        ClipboardPage parentPage = aProperty.getParentPage();
        return shouldWritePropertyToStream(parentPage, stringValue);
    } 


    // Helper method that determines if a property in a light-weight list should be written to the stream.
    //
    static boolean shouldWritePropertyToStream(
    ClipboardProperty aLightweightListProperty, int aIndex, String aColumnName)
    {

        boolean answer = true;
        String value = aLightweightListProperty.getStringValue(aIndex, aColumnName);
        
        if (value == null || value.length() == 0)
        {
            // Find the top-level page and check its class.
            ClipboardPage topLevelPage = ((ClipboardPropertyAPI)aLightweightListProperty).getTopLevelPage("Code-");
            String topLevelClassName ;
            // Unlike the page variant, which keeps the value when no Code- page exists, this falls
            // back to the row's own pxObjClass column, so an empty row value can still be dropped
            // by its element class.
            if(topLevelPage != null)
            {
                topLevelClassName = topLevelPage.getClassName() ;
            }
            else
            {
                // Obtain the list element's class name
                topLevelClassName = aLightweightListProperty.getStringValue(aIndex, "pxObjClass");
            }
            answer = shouldWritePropertyToStream(topLevelClassName, value);
        }

        return answer;
    }




}

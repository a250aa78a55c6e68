package com.lanritec.belvarex.util;

import com.ibm.mq.MQMessage;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.services.mdconverters.javaproperty.BeanViewer;

import java.beans.IntrospectionException;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Private service utilities.
 */
public class PRServiceUtilsPriv implements ServiceUtilsPriv {
    /**
     * Version
     */
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRServiceUtilsPriv.java,v 1.3 2007/04/24 20:15:15 devthree Exp $");

    public final static String COPYRIGHT
            = "Copyright (c) 2007  Example Corp.";

    private static final String CLASS_MQMESSAGE  = "com.ibm.mq.MQMessage";
    private static final String METHOD_READSTRINGOFBYTES  = "readStringOfByteLength";

    private static final LogHelper oLog = new LogHelper( PRServiceUtilsPriv.class );
    private static PRServiceUtilsPriv theSingleton = new PRServiceUtilsPriv();
    private static boolean haveReadStringOfBytes = false;
    
    static {
        
        try {
            // Looks up the method by name with reflection, so the choice is made once at class
            // load for whichever MQ library is on the classpath.
            Class messageClass = Class.forName(CLASS_MQMESSAGE);
            Method[] methods = messageClass.getMethods();
            
            for (int indx = 0; indx < methods.length; indx++) {
                Method method = methods[indx];
                String methodName = method.getName();
                
                if (METHOD_READSTRINGOFBYTES.equals(methodName)) {
                    haveReadStringOfBytes = true;
                    break;
                }
            }
            
            // When the method is missing, readFullMessage falls back to reading one character at a
            // time.
            if (!haveReadStringOfBytes) {
                oLog.warnForced("This version of Websphere MQ does not contain the method com.ibm.mq.Message.readStringOfByteLength().");
            }
        } catch (ClassNotFoundException cnfe) {
            // When the MQ class itself is absent, the flag stays true and the warning is skipped.
            haveReadStringOfBytes = true;
        } 
    }
    
    private PRServiceUtilsPriv() {
    }

    /**
     * 
     * @return an instance of this class
     */
    public static PRServiceUtilsPriv getInstance() {
        return theSingleton;
    }
    
    public String getStringIndirect(ClipboardPage aPage, String aReference) {
        return ((ClipboardPageAPI)aPage).getStringIndirect(aReference);
    }

    public ClipboardPage buildBeanTreeDescriptionFromReference(String propertyReference) {
        try {
            BeanViewer viewer = new BeanViewer();
            viewer.buildTreeFromReference(propertyReference);
            return viewer.toCodePegaList("WBTreeDataPage");
        } catch (IntrospectionException ie) {
            throw new PRRuntimeException("Unexpected exception caught while collecting tree data.", ie);
        }
    }
    
    public ClipboardPage buildBeanTreeDescription(Object bean) {
        try {
            BeanViewer viewer = new BeanViewer();
            viewer.buildTree(bean);
            return viewer.toCodePegaList("WBTreeDataPage");
        } catch (IntrospectionException ie) {
            throw new PRRuntimeException("Unexpected exception caught while collecting tree data.", ie);
        }
    }

    /**
     * Helper method to read full msg from MQMessage.
     * Checks if the method readStringOfByteLength() is available. If so it is
     * used to read the message.(Preferred)
     * Otherwise the message is read one character at a time.
     * 
     * @param aMQMessage  The MQ Message
     * @return the full message as a string.
     * @throws IOException
     */
    public String readFullMessage(Object aMQMessage) throws IOException {
        
        MQMessage mqMessage = (MQMessage)aMQMessage;
        String returnVal = "";
        if (haveReadStringOfBytes) {
            // Reads the whole message in one call, sized by its total length.
            returnVal = mqMessage.readStringOfByteLength(mqMessage.getMessageLength());
        } else {
          
            // The data length is only the starting capacity; the loop ends at EOFException, not at
            // a count.
            StringBuffer stringBuf = new StringBuffer(mqMessage.getDataLength());
            try {
                while (true) {
                  // The loop has no exit condition, so end of message is detected only through the
                  // EOFException below.
                  stringBuf.append(mqMessage.readString(1));
                }
            } catch (EOFException eof) {

                oLog.info("EOF encountered.");
                returnVal = stringBuf.toString();
            }            
        }
        return returnVal;
    }
    
}

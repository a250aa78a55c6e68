/*
 * Wraps one clipboard page of class Data-Admin-Connect-MQServer and reads and writes its
 * properties by name. The constructor accepts only a non-null page of that class. Each getter and
 * setter is a single call on the wrapped page, so changes made here show on the caller's page.
 * Most getters use getString. The MQ channel, host name, password, port number and user ID getters
 * use getStringIndirect instead, while their setters store the given string with putString. A get
 * after a set on those five therefore goes through the indirect read rather than returning the
 * stored string directly. getInstance creates a page, sets the server name, opens it from the
 * database and wraps the result.
 */
package com.lanritec.belvarex.services.mq;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Wrapper class for a Data-Admin-Connect-MQServer clipboard page.
 */
public class PropertiesMQServer {
    public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
    public static final String VERSION = ModuleVersion
            .register("$Id: PropertiesMQServer.java,v 1.5 2007/03/08 13:08:56 rroe Exp $");

    /**
     * This name is checked by the constructor and used by getInstance to create the page before
     * opening it.
     */
    private static final String CLASS_NAME = "Data-Admin-Connect-MQServer";

    /**
     * Assigned only in the constructor, and never null after it.
     */
    private ClipboardPage page;

    /**
     * The checks reject null before calling getClassName, so no NullPointerException comes from a
     * missing page.
     */
    public PropertiesMQServer(ClipboardPage page) {
        if (page == null) {
            throw new PRRuntimeException(
                    "Must supply a clipboard page of class "
                            + CLASS_NAME + ".");
        } else if (!page.getClassName().equalsIgnoreCase(
                        CLASS_NAME)) {
            throw new PRRuntimeException("Expecting page of class "
                    + CLASS_NAME + " found " + page.getClassName() + ".");
        }
        this.page = page;
    }

    /**
     * Returns the wrapped page itself, so changes made through it are seen by this wrapper's
     * accessors.
     */
    public ClipboardPage getPage() {
        return this.page;
    }

    public String getDescription() {
        return page.getString("pyDescription");
    }

    public void setDescription(String value) {
        page.putString("pyDescription", value);
    }

    public String getLabel() {
        return page.getString("pyLabel");
    }

    public void setLabel(String value) {
        page.putString("pyLabel", value);
    }

    public String getMQChannel() {
        // The cast requires the page object to also implement ClipboardPageAPI; any other
        // ClipboardPage fails here with ClassCastException.
        return ((ClipboardPageAPI) page).getStringIndirect("pyMQChannel");
    }

    public void setMQChannel(String value) {
        // Stores the value as given; getMQChannel reads it back through getStringIndirect, not
        // getString.
        page.putString("pyMQChannel", value);
    }

    public String getMQHostName() {
        return ((ClipboardPageAPI) page).getStringIndirect("pyMQHostName");
    }

    public void setMQHostName(String value) {
        page.putString("pyMQHostName", value);
    }

    public String getMQPassword() {
        // The password is read through the same indirect call as the other four MQ connection
        // properties.
        return ((ClipboardPageAPI) page).getStringIndirect("pyMQPassword");
    }

    public void setMQPassword(String value) {
        page.putString("pyMQPassword", value);
    }

    public String getMQPortNumber() {
        return ((ClipboardPageAPI) page).getStringIndirect("pyMQPortNumber");
    }

    public void setMQPortNumber(String value) {
        page.putString("pyMQPortNumber", value);
    }

    public String getMQUserID() {
        return ((ClipboardPageAPI) page).getStringIndirect("pyMQUserID");
    }

    public void setMQUserID(String value) {
        page.putString("pyMQUserID", value);
    }

    public String getServerName() {
        return page.getString("pyServerName");
    }

    public void setServerName(String value) {
        page.putString("pyServerName", value);
    }

    public String getSystemName() {
        return page.getString("pySystemName");
    }

    public void setSystemName(String value) {
        page.putString("pySystemName", value);
    }

    public String getUsage() {
        return page.getString("pyUsage");
    }

    public void setUsage(String value) {
        page.putString("pyUsage", value);
    }

    /**
     * Date-times are handled as plain strings, stored and returned without parsing or format
     * checks.
     */
    public String getCreateDateTime() {
        return page.getString("pxCreateDateTime");
    }

    public void setCreateDateTime(String value) {
        page.putString("pxCreateDateTime", value);
    }

    public String getCreateOpName() {
        return page.getString("pxCreateOpName");
    }

    public void setCreateOpName(String value) {
        page.putString("pxCreateOpName", value);
    }

    public String getCreateOperator() {
        return page.getString("pxCreateOperator");
    }

    public void setCreateOperator(String value) {
        page.putString("pxCreateOperator", value);
    }

    public String getCreateSystemID() {
        return page.getString("pxCreateSystemID");
    }

    public void setCreateSystemID(String value) {
        page.putString("pxCreateSystemID", value);
    }

    public String getInsName() {
        return page.getString("pxInsName");
    }

    public void setInsName(String value) {
        page.putString("pxInsName", value);
    }

    public String getObjClass() {
        return page.getString("pxObjClass");
    }

    public void setObjClass(String value) {
        page.putString("pxObjClass", value);
    }

    public String getServerReqURI() {
        return page.getString("pxServerReqURI");
    }

    public void setServerReqURI(String value) {
        page.putString("pxServerReqURI", value);
    }

    public String getUpdateDateTime() {
        return page.getString("pxUpdateDateTime");
    }

    public void setUpdateDateTime(String value) {
        page.putString("pxUpdateDateTime", value);
    }

    public String getUpdateOpName() {
        return page.getString("pxUpdateOpName");
    }

    public void setUpdateOpName(String value) {
        page.putString("pxUpdateOpName", value);
    }

    public String getUpdateOperator() {
        return page.getString("pxUpdateOperator");
    }

    public void setUpdateOperator(String value) {
        page.putString("pxUpdateOperator", value);
    }

    public String getUpdateSystemID() {
        return page.getString("pxUpdateSystemID");
    }

    public void setUpdateSystemID(String value) {
        page.putString("pxUpdateSystemID", value);
    }

    public String getInsKey() {
        // Like every other property, this key is writable through its setter; nothing here guards
        // it.
        return page.getString("pzInsKey");
    }

    public void setInsKey(String value) {
        page.putString("pzInsKey", value);
    }

    public String getStatus() {
        return page.getString("pzStatus");
    }

    public void setStatus(String value) {
        page.putString("pzStatus", value);
    }

    /**
     * factory method to get an initialized PropertiesMQServer
     * 
     * @throws DatabaseException
     */
    public static PropertiesMQServer getInstance(
            PRThreadImpl prThreadImpl,
            String serverName)
            throws DatabaseException {
        // The page starts empty; the second argument is passed as null.
        ClipboardPage serverPage = prThreadImpl.createPage(
                CLASS_NAME, null);
        // The server name is the only property filled in before the database open.
        serverPage.putString(
                "pyServerName", serverName);
        // The local variable is replaced with whatever open returns; a DatabaseException thrown by
        // open propagates to the caller unchanged.
        serverPage = prThreadImpl.getDatabase().open(
                serverPage, false);
        // A null result becomes an unchecked error. For server name Q1, the message reads "Q1
        // instance of Data-Admin-Connect-MQServer not found."
        if (serverPage == null) {
            throw new PRRuntimeException(
                    serverName
                            + " instance of "
                            + CLASS_NAME
                            + " not found.");
        }
        // The constructor runs its checks again, so an opened page whose class name does not match
        // still throws.
        return new PropertiesMQServer(serverPage);
    }

}

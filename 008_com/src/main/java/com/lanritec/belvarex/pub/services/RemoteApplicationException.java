package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Thrown when an exception occurs while processing a request being
* sent from the remote system.
*/
public class RemoteApplicationException extends ConnectorException
{
// Version
private static final String VERSION = ModuleVersion.
register("$Id: RemoteApplicationException.java 3950 2010-03-18 10:55:34Z devuser2 $");

/**
* Serial version UID
*/
static final long serialVersionUID = 1605070119251920000L;

/**
* Constructs a default RemoteApplicationException instance.
*/
public RemoteApplicationException ()
{
// Delegates every constructor to ConnectorException, so only the class itself marks the failure as
// coming from the remote side.
super();
}

/**
* Constructs a RemoteApplicationException instance with a detail message.
*/
public RemoteApplicationException (String aMessage)
{
super(aMessage);
}

/**
* Constructs a RemoteApplicationException instance with a throwable.
*/
public RemoteApplicationException (Throwable aCause)
{
// The handler stays null on this path until setHandler is called.
super(aCause);
}

/**
* Constructs a RemoteApplicationException instance with a throwable and a detail message.
*/
public RemoteApplicationException (String aMessage, Throwable aCause)
{
super(aMessage, aCause);
}

/**
* Constructs a RemoteApplicationException instance with a detail message and the name of
* the handler that threw the exception.
*/
public RemoteApplicationException (String aMessage, String aHandler)
{
// The handler name is held by ConnectorException and read back through getHandler.
super(aMessage, aHandler);
}

/**
* Constructs a RemoteApplicationException instance with a detail message, the name of the
* handler that threw the exception, and a throwable.
*/
public RemoteApplicationException (
String aMessage, String aHandler,
Throwable aCause)
{
// Argument order matches the base constructor: message, handler, cause.
super(aMessage, aHandler, aCause);
}

}

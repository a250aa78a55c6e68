package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Thrown when an exception occurs while attempting to provision
* a resource for the ESB Request.
*/
public class ResourceUnavailableException extends ConnectorException
{
// Version
private static final String VERSION = ModuleVersion.
register("$Id: ResourceUnavailableException.java 3950 2010-03-18 10:55:34Z devuser2 $");

/**
* Serial version UID
*/
static final long serialVersionUID = 1605070119251920000L;

/**
* Constructs a default ResourceUnavailableException instance.
*/
public ResourceUnavailableException ()
{
// Every constructor passes through to ConnectorException unchanged; catching this type separately
// is what distinguishes provisioning failures.
super();
}

/**
* Constructs a ResourceUnavailableException instance with a detail message.
*/
public ResourceUnavailableException (String aMessage)
{
super(aMessage);
}

/**
* Constructs a ResourceUnavailableException instance with a throwable.
*/
public ResourceUnavailableException (Throwable aCause)
{
// No handler is recorded here, so getHandler returns null until setHandler is used.
super(aCause);
}

/**
* Constructs a ResourceUnavailableException instance with a throwable and a detail message.
*/
public ResourceUnavailableException (String aMessage, Throwable aCause)
{
super(aMessage, aCause);
}

/**
* Constructs a ResourceUnavailableException instance with a detail message and the name of
* the handler that threw the exception.
*/
public ResourceUnavailableException (String aMessage, String aHandler)
{
// The handler name is kept by the base class, not this subclass.
super(aMessage, aHandler);
}

/**
* Constructs a ResourceUnavailableException instance with a detail message, the name of the
* handler that threw the exception, and a throwable.
*/
public ResourceUnavailableException (
String aMessage, String aHandler,
Throwable aCause)
{
// Message, handler and cause are forwarded in the base constructor's order.
super(aMessage, aHandler, aCause);
}
}

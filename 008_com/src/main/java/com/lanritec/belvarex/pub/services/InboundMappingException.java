package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Thrown when an exception occurs while mapping a request received
* in the ESB Service.
*/
public class InboundMappingException extends ConnectorException
{
// Version
private static final String VERSION = ModuleVersion.
register("$Id: InboundMappingException.java 3950 2010-03-18 10:55:34Z devuser2 $");

/**
* Serial version UID
*/
static final long serialVersionUID = 1605070119251920000L;

/**
* Constructs a default InboundMappingException instance.
*/
public InboundMappingException ()
{
// Every constructor only delegates to ConnectorException, so the handler field and its accessors
// behave exactly as in the base class.
super();
}

/**
* Constructs an InboundMappingException instance with a detail message.
*/
public InboundMappingException (String aMessage)
{
super(aMessage);
}

/**
* Constructs an InboundMappingException instance with a throwable.
*/
public InboundMappingException (Throwable aCause)
{
// No handler is recorded through this path, so getHandler stays null until setHandler is called.
super(aCause);
}

/**
* Constructs an InboundMappingException instance with a throwable and a detail message.
*/
public InboundMappingException (String aMessage, Throwable aCause)
{
super(aMessage, aCause);
}

/**
* Constructs an InboundMappingException instance with a detail message and the name of
* the handler that threw the exception.
*/
public InboundMappingException (String aMessage, String aHandler)
{
// The handler name is kept by ConnectorException, not by this subclass.
super(aMessage, aHandler);
}

/**
* Constructs an InboundMappingException instance with a detail message, the name of the
* handler that threw the exception, and a throwable.
*/
public InboundMappingException (
String aMessage, String aHandler,
Throwable aCause)
{
// Passes message, handler and cause through unchanged in the same order the base constructor
// expects.
super(aMessage, aHandler, aCause);
}
}

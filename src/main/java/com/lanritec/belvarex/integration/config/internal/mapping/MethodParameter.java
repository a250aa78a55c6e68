/*
 * Holds the name of a message part, fixed at construction, plus type details that package code
 * fills in afterwards. parameterType and parameterNS start as empty strings and className as null,
 * so an unset namespace reads as "".
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

/**
 * A part of a SOAP operation's request or response message as the rule generator models it: a
 * built-in scalar ({@link ScalarParameter}), an element ({@link XMLElementDetails}) or a named
 * type ({@link XMLTypeDetails}).
 */
abstract class MethodParameter
{
    /** The part name. */
    final String parameterName;

    /** The local name of the part's schema type, where it is a simple one. */
    String parameterType = "";

    /** The namespace of the part's type. */
    String parameterNS = "";

    /** The class generated for the part, where it is complex. */
    String className;

    MethodParameter(String aParameterName)
    {
        parameterName = aParameterName;
    }

    /** The namespace of the part's node in the message. */
    String getNameSpaceURI()
    {
        return parameterNS;
    }
}

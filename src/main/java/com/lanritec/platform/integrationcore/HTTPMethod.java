/*
 * Lists the REST methods, each with whether it carries a request body, and looks a method up by
 * its name.
 */
package com.lanritec.platform.integrationcore;

/**
 * The HTTP methods a REST connector can call; each REST method page of a generation request
 * names one of them (pyMethodName), and the response of a method is mapped to the property
 * "response_" + method.
 */
public enum HTTPMethod
{
    GET(false),
    POST(true),
    PUT(true),
    PATCH(true),
    DELETE(false);

    private final boolean mHasBody;

    HTTPMethod(boolean aHasBody)
    {
        mHasBody = aHasBody;
    }

    /** True for the methods whose request carries a body (POST, PUT, PATCH). */
    public boolean hasBody()
    {
        return mHasBody;
    }

    /**
     * The method of the given name, case and surrounding blanks ignored; null when the name is
     * null or names no method of this list.
     */
    public static HTTPMethod getByValue(String aValue)
    {
        if (aValue == null)
        {
            return null;
        }
        // Blanks are trimmed and case is ignored, so " post " gives POST; an empty or blank value
        // matches no name and gives null.
        String name = aValue.trim();
        // A linear scan over the five constants that returns the first whose name matches.
        for (HTTPMethod method : values())
        {
            if (method.name().equalsIgnoreCase(name))
            {
                return method;
            }
        }
        return null;
    }
}

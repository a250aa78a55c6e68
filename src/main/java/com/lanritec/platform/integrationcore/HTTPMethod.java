package com.lanritec.platform.integrationcore;

/**
 * The HTTP methods a REST connector can call; each REST method page of a generation request
 * names one of them (pyMethodName), and the response of a method is mapped to the property
 * "response_" + method.
 */
public enum HTTPMethod
{
    GET,
    POST,
    PUT,
    PATCH,
    DELETE;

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
        String name = aValue.trim();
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

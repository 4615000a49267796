package com.lannomex.android.bormdm.app.location;

/**
 * Unchecked, so callers do not have to declare it.
 */
public class InvalidParameterException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message)
    {
        super(message);
    }
}

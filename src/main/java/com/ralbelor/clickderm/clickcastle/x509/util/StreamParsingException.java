package com.ralbelor.clickderm.clickcastle.x509.util;

/**
 * exception for parsing problems in streams
 */
public class StreamParsingException
    extends Exception
{
    Throwable      _e;

    public StreamParsingException(
        String msg,
        Throwable  e)
    {
        super(msg);

        this._e = e;
    }

    /**
     * Returns the exception passed to the constructor, because super(msg) records no cause of its
     * own.
     */
    @Override
    public Throwable getCause()
    {
        return _e;
    }
}

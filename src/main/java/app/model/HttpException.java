/*
 * IOException that carries an HTTP status and response body, with both also put into the message.
 */
package app.model;

import java.io.IOException;

public final class HttpException extends IOException
{
    public final int code;
    public final String body;

    public HttpException(int c, String b)
    {
        super("HTTP " + c + ": " + b);
        code = c;
        body = b;
    }
}

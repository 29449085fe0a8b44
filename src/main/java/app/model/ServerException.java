/*
 * IOException for an HTTP error status, whose text reads "HTTP <status>: <message>".
 */
package app.model;

import java.io.IOException;

public final class ServerException extends IOException{
    public ServerException(int status,String message,String details){
        super("HTTP "+status+": "+((message==null)?"server_error":message));
        // Unlike the super text, this field is trimmed and a blank value becomes server_error: "
        // busy " gives busy.
        this.message=((message!=null)&&(!message.trim().isEmpty())?message.trim():"server_error");
        this.details=(details==null)?"":details.trim();}

    public final String message;

    public final String details;
}

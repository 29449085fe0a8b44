package app.model;

import java.io.IOException;

public final class ServerException extends IOException{
    public ServerException(int errorsAsValues,String message,String message2FromServer){
        super("HTTP "+errorsAsValues+": "+((message==null)?"server_error":message));
        // The message is trimmed, and a null or blank one becomes server_error. details is never
        // null and is empty when the server sent none.
        this.message=((message!=null)&&(!message.trim().isEmpty())?message.trim():"server_error");
        this.details=(message2FromServer==null)?"":message2FromServer.trim();}

    public final String message;

    public final String details;
}

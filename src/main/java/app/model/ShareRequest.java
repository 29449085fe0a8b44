/*
 * Immutable description of one item to share or turn into a video: title, description, image path,
 * style and format. It is keyed by taskId, which BackgroundTask passes to downloadVideo.
 */
package app.model;

public final class ShareRequest{
    public ShareRequest(String taskId,String title,String description,String imagePath,String style,String format){
        this.taskId=taskId;
        this.title=title;
        this.description=description;
        this.imagePath=imagePath;
        this.style=style;
        this.format=format;}

    public final String title;
    public final String description;
    public final String imagePath;
    public final String style;
    public final String taskId;
    public final String format;
}

/*
 * Holds one news entry as an id and plain strings. NewsAdapter turns each T in date into a space
 * and hides the picture when imageUrl is null or empty; otherwise it treats imageUrl as a path on
 * the server.
 */
package alberio.game.models;

public class NewsItem {
    private long id;
    private String title;
    private String date;
    private String text;
    private String imageUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

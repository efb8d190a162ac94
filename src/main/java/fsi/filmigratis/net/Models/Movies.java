package fsi.filmigratis.net.Models;

/**
 * A film or a series in a row, a grid or the search results.
 */
public class Movies {
    private int id;
    private String title, image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}

/*
 * Plain holder for one category as CategoryAdapter shows it: a name, which a tap also sends as the
 * "Categorie" search argument, a description, and an image address that Glide loads.
 */
package fsi.filmigratis.net.Models;

public class Category {
    private String category, description, image;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}

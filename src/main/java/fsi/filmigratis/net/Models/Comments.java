/*
 * Plain holder for one comment: the name, comment text and data that CommentAdapter puts into the
 * user, comment and data views.
 */
package fsi.filmigratis.net.Models;

public class Comments {
    private String name, comment, data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

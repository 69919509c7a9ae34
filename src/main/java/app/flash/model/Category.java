package app.flash.model;

/**
 * One row of the "category" table: its name, its type (the category code) and whether the user
 * selected it (1) or not (0).
 */
public class Category {
    private String name;
    private String type;
    private int selected;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}

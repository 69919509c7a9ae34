package app.flash.model;

/**
 * Plain holder for a file's name, type, path, hash and label; every field stays null until its
 * setter runs.
 */
public class FileInfo {
    private String name;
    private String type;
    private String path;
    private String hash;
    private String label;

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }
}

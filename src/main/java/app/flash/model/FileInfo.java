package app.flash.model;

/**
 * Plain holder for a product's ID, PCB ID, customer code, revision and PCB ID byte; every field
 * stays null until its setter runs.
 */
public class FileInfo {
    private String productId;
    private String pcbId;
    private String customerCode;
    private String productRevision;
    private String pcbIdByte;

    public String getPcbIdByte() {
        return pcbIdByte;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getPcbId() {
        return pcbId;
    }

    public String getProductRevision() {
        return productRevision;
    }

    public String getProductId() {
        return productId;
    }

    public void setPcbIdByte(String pcbIdByte) {
        this.pcbIdByte = pcbIdByte;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setPcbId(String pcbId) {
        this.pcbId = pcbId;
    }

    public void setProductRevision(String productRevision) {
        this.productRevision = productRevision;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}

package app.flash.model;

/**
 * Plain holder for the version, product ID, PCB ID and customer code, with no checks on any value.
 */
public class ProductInfo {
    private int version;
    private String productId;
    private String pcbId;
    private String customerCode;

    /**
     * Leaves every string null and the version 0 until the setters fill them.
     */
    public ProductInfo(){}

    public ProductInfo(int appVersion, String appProductId, String appPcbId, String customerCode) {
        this.version = appVersion;
        this.productId = appProductId;
        this.pcbId = appPcbId;
        this.customerCode = customerCode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public int getVersion() {
        return version;
    }

    public String getProductId() {
        return productId;
    }

    public String getPcbId() {
        return pcbId;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPcbId(String pcbId) {
        this.pcbId = pcbId;
    }
}

package app.flash.model;

/**
 * Plain holder for a customer's ID, name, password hash and code, with no checks on any value.
 */
public class ProductInfo {
    private int customerId;
    private String customerName;
    private String customerPassword;
    private String customerCode;

    /**
     * Leaves every string null and the customer ID 0 until the setters fill them.
     */
    public ProductInfo(){}

    public ProductInfo(int customerId, String customerName, String customerPassword,
                       String customerCode) {
        this.customerId = customerId;
        this.customerName = customerName;
        this.customerPassword = customerPassword;
        this.customerCode = customerCode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPassword() {
        return customerPassword;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPassword(String customerPassword) {
        this.customerPassword = customerPassword;
    }
}

/*
 * Holds one file revision record (product ID, PCB ID, file type name, customer code and an integer
 * revision), with each field null or 0 until its setter runs; toString renders all but index.
 */
package app.flash.model;

public class Revision {
    private String productId;
    private String pcbId;
    private String filetypeName;
    private String customerCode;
    private int fileRevision;

    /**
     * Written only through setIndex, with no getter.
     */
    private int index;

    public int getFileRevision() {
        return fileRevision;
    }

    public String getFiletypeName() {
        return filetypeName;
    }

    public String getPcbId() {
        return pcbId;
    }

    public String getProductId() {
        return productId;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setFileRevision(int fileRevision) {
        this.fileRevision = fileRevision;
    }

    public void setFiletypeName(String filetypeName) {
        this.filetypeName = filetypeName;
    }

    public void setPcbId(String pcbId) {
        this.pcbId = pcbId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        // Labels add an "app" prefix the field names lack, and customerCode is unquoted, so a null
        // code prints as customerCode=null.
        return "Revision{" +
                "appProductId='" + productId + '\'' +
                ", appPcbId='" + pcbId + '\'' +
                ", appFiletypeName='" + filetypeName + '\'' +
                ", appFileRevision=" + fileRevision +
                ", customerCode=" + customerCode + '}';
    }
}

/*
 * Holds an ISV product's numbers, names and version; only isvNumber can be read back by a getter,
 * and the rest show only through toString.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

/** A product of an independent software vendor (entity lic_isvprod). */
public class ISVProdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields start null; no constructor sets them, so each must be filled through its setter.
     */
    private String prodNumber;
    private String prodName;
    private String isvNumber;
    private String isvName;
    private String version;

    public void setProdNumber(String prodNumber) {
        this.prodNumber = prodNumber;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public String getIsvNumber() {
        return isvNumber;
    }

    public void setIsvNumber(String isvNumber) {
        this.isvNumber = isvNumber;
    }

    public void setIsvName(String isvName) {
        this.isvName = isvName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Concatenation prints an unset field as the text null, for example
        // ISVProdInfo{prodNumber=null, ...} on a new object.
        return "ISVProdInfo{prodNumber=" + prodNumber + ", prodName=" + prodName + ", isvNumber=" + isvNumber
                + ", isvName=" + isvName + ", version=" + version + "}";
    }
}

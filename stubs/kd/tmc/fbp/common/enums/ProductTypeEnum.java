// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

/** The product types a fee is charged for: the id of the product type record and its number. */
public enum ProductTypeEnum {
    LC_OPEN("1001", "lc_open"),
    LC_ARRIVAL("1002", "lc_arrival"),
    LC_PRESENT("1003", "lc_present"),
    LC_FORFAIT("1004", "lc_forfait");

    private final String id;
    private final String value;

    ProductTypeEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Country with name, code and numeric phone code, all set by its one constructor.
 */
package company.shymap.model;

public class ModelCountry extends BaseModel {
    public String name;
    public String code;
    public int phonecode;

    public ModelCountry(String name, String code, int phonecode) {
        super();
        this.name = name;
        this.code = code;
        this.phonecode = phonecode;
    }
}

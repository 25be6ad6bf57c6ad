package uz.smartscreen.tv.Model;

/**
 * Immutable holder for the stored design. design is the raw design JSON and is not parsed here.
 */
public class DesignRecord {

    private final String guidId;
    private final String name;
    private final int version;
    private final String design;

    public DesignRecord(String guidId, String name, int version, String design) {
        this.guidId = guidId;
        this.name = name;
        this.version = version;
        this.design = design;
    }

    public String getGuidId() {
        return guidId;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getDesign() {
        return design;
    }
}

/*
 * Holds one domain record as plain mutable state: an identifier, the owning organization's
 * identifier, a name, a description and a mandatory-PIN flag. It is filled either by the
 * all-fields constructor or by the no-argument constructor followed by setters.
 */
package app.model;

public class Domain {

    private String uuid;
    private String organizationId;
    private String name;
    private String description;
    /**
     * Has a getter but no setter, so only the five-argument constructor can set it; the
     * no-argument constructor leaves it false.
     */
    private boolean mandatoryPin;

    public Domain() {
    }

    public Domain(String uuid, String organizationId, String name, String description, boolean mandatoryPin) {
        this.uuid = uuid;
        this.organizationId = organizationId;
        this.name = name;
        this.description = description;
        this.mandatoryPin = mandatoryPin;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMandatoryPin() {
        return mandatoryPin;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Prints every field, with a null field shown as the text null.
     */
    @Override
    public String toString() {
        return "Domain{" +
                "uuid='" + uuid + '\'' +
                ", organizationId='" + organizationId + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", mandatoryPin=" + mandatoryPin +
                '}';
    }
}

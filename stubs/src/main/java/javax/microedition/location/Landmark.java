package javax.microedition.location;

/**
 * Stands in for Landmark of the JSR-179 location API, which no registry serves: a named place with
 * a description, coordinates and address info, as kept by the stand-in LandmarkStore.
 */
public class Landmark {

    private String name;
    private String description;
    private QualifiedCoordinates coordinates;
    private AddressInfo addressInfo;
    /** The store that holds this landmark, or null while it is in none. */
    LandmarkStore owner;

    public Landmark(String name, String description, QualifiedCoordinates coordinates, AddressInfo addressInfo) {
        setName(name);
        this.description = description;
        this.coordinates = coordinates;
        this.addressInfo = addressInfo;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public AddressInfo getAddressInfo() {
        return addressInfo;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("landmark name");
        }
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQualifiedCoordinates(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setAddressInfo(AddressInfo addressInfo) {
        this.addressInfo = addressInfo;
    }
}

package unnamed;

/**
 * Marker subtype of ZoneTest that adds no members.
 */
public interface Hittable extends ZoneTest{
    
    
}

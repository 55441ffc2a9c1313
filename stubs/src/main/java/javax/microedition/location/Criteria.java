package javax.microedition.location;

/**
 * Stands in for Criteria of the JSR-179 location API, which no registry serves. The code asks for a
 * provider with the default criteria and sets none, so this holds nothing.
 */
public class Criteria {

    public Criteria() {
    }
}

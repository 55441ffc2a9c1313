/*
 * Tests whether a point (x, y) falls inside some screen area.
 */
package unnamed;

public interface ZoneTest {

    public boolean contains(int x, int y);
    
}

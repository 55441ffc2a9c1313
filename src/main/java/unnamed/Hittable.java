package unnamed;

/**
 * A screen area that can also take key presses: handleKey returns true when it used the key.
 */
public interface Hittable extends ZoneTest{
    
    public boolean handleKey(int keyCode, int gameAction);
}

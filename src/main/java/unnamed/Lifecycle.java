/*
 * Declares a start and a stop callback for an implementing object.
 */
package unnamed;

public abstract interface Lifecycle {
    public abstract void onStart();
    public abstract void onStop();
}

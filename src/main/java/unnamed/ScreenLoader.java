/*
 * Builds one ScreenManager page on its own thread. An empty slot gets the new page, then threads
 * waiting on the manager are woken.
 */
package unnamed;

public final class ScreenLoader extends Thread {

    private ScreenLoader(ScreenManager owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    public final void run()
    {
        if(owner.screens[index] == null){
            owner.screens[index] = owner.createPage(index);
            ScreenManager.wake(owner);
        }
    }

    private int index;
    private final ScreenManager owner;

    public ScreenLoader(ScreenManager owner, int index, Object unused)
    {
        this(owner, index);
    }
}

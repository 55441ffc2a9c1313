/*
 * Refreshes the page by having the screen controller load messages for pageId, then handing its
 * title and message to the subclass setters.
 */
package unnamed;

public abstract class DetailScreen extends BasePage {

    public final void update() {
        screenManager.loadMessages(pageId);
        setTitle(screenManager.title);
        setMessage(screenManager.message);
    }

    public abstract void setTitle(String title);

    public abstract void setMessage(String message);
}

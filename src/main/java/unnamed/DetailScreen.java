package unnamed;

public abstract class DetailScreen extends BasePage {

    public final void update() {
        // Messages for this page must load before title and message are read.
        navigator.loadMessages(pageId);
        setTitle(navigator.title);
        setMessage(navigator.message);
    }

    public abstract void setTitle(String s);

    public abstract void setMessage(String s);
}

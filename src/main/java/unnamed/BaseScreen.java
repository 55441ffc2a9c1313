package unnamed;

public abstract class BaseScreen extends BasePage {

    public BaseScreen() {
    }

    public final void select(NamedItem region) {
        // The region is stored in the shared settings before the page is shown again, so the
        // redisplay sees it.
        settings.setSelectedRegion(region);
        goBack();
    }
}

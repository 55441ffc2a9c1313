/*
 * Turns the user's text into a search. applyInput takes the default text when hasDefault is true,
 * else the typed text, and trims it. Only a non-empty result is stored in settings, after which
 * page 13 is shown.
 */
package unnamed;

public abstract class InputCommand extends BasePage {

	public final boolean canGoBack() {
		return true;
	}

	public final void applyInput() {
		String query = null;
		if (hasDefault()) {
			query = getDefaultText();
		} else {
			query = getInputText();
		}
		if (query == null || (query = query.trim()).length() <= 0) return;

		settings.searchText = query;
		settings.menuIndex = 13;
		screenManager.showPage(13, false);
	}

	public abstract String getInputText();

	public abstract String getDefaultText();

	public abstract boolean hasDefault();
}

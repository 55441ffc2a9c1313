package unnamed;

/**
 * Base controller that owns the page table and routes input either to a pending alert
 * (alertState 0 or 1) or to the current page.
 */
public abstract class ScreenController implements AlertListener {
	public volatile int pendingScreen;
	public Settings context;
	public IconLoader texts;
	public UserDataStore deviceInfo;
	public BasePage screens[];
	public volatile static int currentScreen = 0;
	public String title;
	public String message;
	public int alertState;
	public int previousState;
	public TextWrapper listener;

	public ScreenController() {
		pendingScreen = -1;
		alertState = -1;
		context = Settings.getInstance();
		texts = context.platform;
		deviceInfo = UserDataStore.getInstance();
		BasePage.init(context, texts, deviceInfo, this);
		context.screenController = this;
		// Page ids index this array directly, so every id passed to showPage must be below 34.
		screens = new BasePage[34];
	}

	public final void showError(String title, String message) {
		showAlert(title, message, 4);
	}

	/**
	 * Each branch resets alertState to -1 so the next key goes to the current page unless another
	 * alert is raised.
	 */
	public final void handleKey(int input) {
		if (alertState == 0) {
			alertState = -1;
			if (input == 0) {
				// Input 0 on the error alert opens page 25; any other input re-runs onPageShown
				// for the current page.
				showPage(25, true);
			} else {
				onPageShown(currentScreen);
			}
		} else if (alertState == 1) {
			alertState = -1;
			handleAction(input);
		} else {
			BasePage page = screens[currentScreen];
			// As in showPage, a page whose onEnter shows something else itself is not shown.
			if (page.handleInput(input) && page.onEnter()) {
				onPageShown(currentScreen);
			}
			alertState = -1;
		}
	}

	public final void showErrorMessage(String details) {
		// Only one error alert at a time; a second call while an alert is pending is dropped.
		if (alertState != -1) {
			return;
		}
		alertState = 0;
		StringBuffer message = new StringBuffer();
		message.append(texts.getString((short) 414));
		message.append(" ");
		message.append(details);
		message.append(". \n");
		message.append(texts.getString((short) 415));

		showAlert(
				texts.getString((short) 413),
				message.toString(),
				3);
	}

	public final void retryConnect() {
		// alertState is set first so the alert raised below routes its answer to handleAction.
		alertState = 1;
		PendingRequest request = context.userRights;
		if (request == null) {
			alertState = -1;
			showPage(0, false);
			return;
		}
		String url = request.popupMessage;
		if (url == null) {
			url = request.popupOnceMessage;
		}
		
		if (url == null) {
			alertState = -1;
			showPage(0, false);
			return;
		}
		
		int e = context.errorCode;
		// Non-4 codes count up and return to page 0 without an alert; only code 4 shows the alert
		// and resets the counter.
		if (e == 4) {
			context.errorCode = 0;
			if (context.userRights.popupUrl == null) {
				showAlert(null, url, 4);
			} else {
				showAlert(null, url, 3);
			}
		} else {
			context.errorCode = e + 1;
			alertState = -1;
			showPage(0, false);
		}
	}
	
	private void handleAction(int result) {
		if (result == 0 || result == 2) {
			if (context.userRights.popupUrl != null) {
				StringBuffer url = new StringBuffer(100);

				url.append(context.userRights.popupUrl);
				appendParams(url);
				// URL type 1 opens the URL and then closes the application; other
				// types go back to page 0 first.
				if (context.userRights.popupUrlType == 1) {
					openUrl(url.toString());
					exitApp();
				} else {
					showPage(0, false);
					openUrl(url.toString());
				}
			} else {
				showPage(0, false);
				return;
			}
		} else if (result == 1) {
			if (context.userRights.popupUrlType == 0) {
				showPage(0, false);
				return;
			}
			exitApp();
		}
	}

	// Appends the client parameters to the query string of the URL.
	private void appendParams(StringBuffer url) {
		int index = 0;
		// Finds the first '?' to decide whether parameters start a query string or extend one.
		while (index < url.length() && url.charAt(index) != '?') {
			index++;
		}
		if (index == url.length()) {
			url.append("?");
		} else {
			url.append("&");
		}
		String login = deviceInfo.login;
		String c = "jn-6-semcse";
		url.append("l=");
		url.append(context.locale.code);
		url.append("&u=");
		FileUtil.urlEncode(login, url);
		url.append("&s=");
		url.append(context.connector.getRegion());
		url.append("&c=");
		FileUtil.urlEncode(c, url);
		url.append("&v=");
		FileUtil.urlEncode("7.1.28", url);
	}

	public final boolean openExtension() {
		StringBuffer url = new StringBuffer(100);
		url.append("http://wap.navapp.example/extension.php");
		appendParams(url);
		return this.openUrl(url.toString());
	}
	
	public abstract boolean openUrl(String s);

	public final void callNumber(String number) {
		// Removes every space, so "12 34 5" becomes "12345" before dial runs; the index shifts
		// by one for each deleted space.
		int spaceIndex = number.indexOf(' ');
		if (spaceIndex != -1) {
			// Remove the spaces from the number
			StringBuffer sb = new StringBuffer(number);
			int len = 1;
			while ((spaceIndex + len - 1) != -1) {
				sb.deleteCharAt(spaceIndex);
				spaceIndex = number.indexOf(' ', spaceIndex + len);
				len++;
				spaceIndex -= len - 1;				
			}
			number = sb.toString();
		}
		if (!dial(number)) {
			showError(texts.getString((short) 74), texts.getString((short) 48));
		}
	}

	public final int getCurrentPage() {
		return currentScreen;
	}

	public final void showFailure() {
		showError(texts.getString((short) 248), texts.getString((short) 302));
	}

	public void showBusyAlert() {
	}

	public boolean retryPage(int i) {
		// Only the page whose creation failed in showPage can be retried.
		if (i != pendingScreen) {
			return false;
		}
		// pendingScreen is volatile and showPage may reset it, so it is read into the page once
		// and checked again.
		BasePage page = screens[pendingScreen];
		if (page == null) {
			return false;
		} else if (i != pendingScreen) {
			return false;
		}
		try {
			page.update();
		} catch (Exception e) {
		}
		return true;
	}

	public final void setListener(TextWrapper listener) {
		synchronized (this) {
			this.listener = listener;
		}
		repaintCurrent();
	}

	public void showPage(int id, boolean recordReturn) {
		pendingScreen = -1;
		BasePage oldPage = screens[currentScreen];
		
		previousState = 0;

		if (oldPage != null) {
			previousState = oldPage.pageId;
			if (oldPage.canGoBack()) {
				// A finished page is dropped so the next showPage for its id builds a new one.
				screens[currentScreen] = null;
			}
		}

		try {
		if (screens[id] == null) {
			screens[id] = createPage(id);
		}
		} catch (Exception e ) {
			// A failed createPage leaves the current page shown and records it for retryPage.
			screens[currentScreen] = oldPage;
			pendingScreen = currentScreen;
			return;
		}
		BasePage newPage = screens[id];
		
		if (recordReturn) {
			// Pages 13, 24 and 25 pass on the state saved by the page before them instead of their
			// own id.
			if (currentScreen != 13 && currentScreen != 24
					&& currentScreen != 25) {
				newPage.onRestore(currentScreen);
			} else if (id != previousState) {
				newPage.onRestore(previousState);
			}
		}

		// Set before onEnter and update so that callbacks see the new page as current.
		currentScreen = id;
		
		if (newPage.onEnter()) {
			onPageShown(id);
		}
		newPage.update();
	}

	public final void loadMessages(int pageId) {
		short a = -1;
		int messageId = -1;
		title = null;
		message = "";
		switch (pageId) {
			case 0:
				messageId = 396;
				break;
			case 1:
				messageId = 430;
				break;
			case 2:
				boolean active = StateScreen.isActiveState();
				a = 0;
				if (active) {
					messageId = 358;
				} else {
					messageId = 218;
				}
				break;
			case 3:
				messageId = 219;
				break;
			case 4:
				messageId = 94;
				break;
			case 12:
				int id = context.lastRequest.currentIndex;
				message = context.searchDescriptor.getName(id);
				break;
			case 5:
				messageId = 430;
				break;
			case 8:
				messageId = 32;
				break;
			case 27:
				messageId = 460;
				break;
			case 28:
				messageId = 473;
				break;
			case 20:
				messageId = 191;
				break;
			case 22:
				messageId = 358;
				break;
			case 33:
				messageId = 588;
				break;
			case 14:
				messageId = 46;
				break;
			default:
				break;
		}

		// The title comes from lookupTextId for every page; negative ids mean no title.
		short titleId = lookupTextId(pageId);
		if (titleId >= 0) {
			title = texts.getString(titleId);
		}
		if (messageId >= 0) {
			message = texts.getString((short) messageId);
		}
	}

	public abstract short lookupTextId(int pageId);
	public abstract boolean dial(String number);
	public abstract void showAlert(String title, String message, int type);
	public abstract void exitApp();
	public abstract void onPageShown(int i);
	public abstract BasePage createPage(int id);
	public abstract void repaintCurrent();
}

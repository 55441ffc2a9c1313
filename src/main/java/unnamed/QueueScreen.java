/*
 * Runs a Bluetooth search as a page driven by the state field, and lets the user pick a result to
 * become the source's entry. Results arrive through enqueue, and subclasses render them through
 * clearDisplay, appendLine and setBusy. The states are 0 before the intro alert, 1 after it is
 * raised, 2 when confirmed, 3 while searching, 4 after a pick, 5 after an empty search, and
 * Integer.MAX_VALUE once finished.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

public abstract class QueueScreen extends BasePage implements DeviceScanListener {

	private Bookmark bluetoothSource;
	/**
	 * Keys hold names and values hold URLs; the same index in a key and value pair gives one
	 * device.
	 */
	private Vector queuedKeys;
	private Vector queuedValues;
	private Vector urgentKeys;
	private Vector urgentValues;
	private GpsReceiver receiver;
	private int state;

	public QueueScreen() {
		receiver = settings.gpsReceiver;
		bluetoothSource = (Bookmark) receiver.findSource(2);
		state = 0;
	}

	/**
	 * Fresh lists drop results from an earlier attempt.
	 */
	private synchronized void startDiscovery() {
		queuedValues = new Vector();
		queuedKeys = new Vector();
		urgentValues = new Vector();
		urgentKeys = new Vector();
		setBusy(true);
		try {
			bluetoothSource.connect(this);
		} catch (BluetoothStateException e) {
			// No scan could start: reported as a scan that found nothing, once this page is shown.
			((AppScreen) screenManager).runLater(new Runnable() {
				public final void run() {
					scanFinished();
				}
			});
		}
	}

	public final boolean onEnter() {
		// Returning false stops the controller from treating the page as shown.
		// ScreenController.handleKey calls handleInput and then onEnter, so confirming with type 2
		// in state 1 leads straight into the search.
		if (state == 0) {
			state = 1;
			screenManager.showAlert(Icons.getString((short) 587), Icons.getString((short) 115), 4);
			return false;
		} if (state == 2) { 
			state = 3;
			startDiscovery();
		}
		return true;
	}

	public final boolean canGoBack() {
		// Only a finished page reports true, which lets ScreenController.showPage drop it from its
		// table.
		if (state == Integer.MAX_VALUE) {
			return true;
		}
		return false;
	}

	public final synchronized void enqueue(String name, String url, boolean pinned) {
		if (pinned) {
			urgentValues.addElement(url);
			urgentKeys.addElement(name);
		} else {
			queuedValues.addElement(url);
			queuedKeys.addElement(name);
		}
		onQueueChanged();
	}

	public final void scanFinished() {
		if (state == Integer.MAX_VALUE) {
			return;
		}
		// An empty result raises an alert and leaves the page busy; in state 5, handleInput
		// chooses between starting over and leaving.
		if (queuedValues.isEmpty() && urgentValues.isEmpty()) {
			String title = Icons.getString((short) 43);
			state = 5;
			screenManager.showAlert(title, Icons.getString((short) 45), 3);
			return;
		}
		setBusy(false);
	}

	public abstract void onQueueChanged();

	public final void showQueue() {
		clearDisplay();
		// Pinned names come first with a "* " prefix, matching the index order used by sendItem.
		Enumeration enumeration = urgentKeys.elements();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			appendLine(new StringBuffer().append("* ").append(key).toString());
		}
		enumeration = queuedKeys.elements();
		while (enumeration.hasMoreElements()) {
			appendLine((String) enumeration.nextElement());
		}
	}

	public abstract void clearDisplay();

	public abstract void appendLine(String line);

	public abstract void setBusy(boolean busy);

	public final synchronized void sendItem() {
		Vector valSrc, keySrc;
		int index = getSelectedIndex();
		// Pinned entries are counted first: with 2 of them, index 3 picks regular entry 1.
		if (index < urgentValues.size()) {
			valSrc = urgentValues;
			keySrc = urgentKeys;
		} else {
			index -= urgentValues.size();
			valSrc = queuedValues;
			keySrc = queuedKeys;
		}
		String url = (String) valSrc.elementAt(index);
		String name = (String) keySrc.elementAt(index);
		
		bluetoothSource.disconnect();
		
		bluetoothSource.setEntry(url, name);
		state = 4;
		
		screenManager.showAlert(Icons.getString((short) 42), Icons.getString((short) 41), 4);
	}
	
	public abstract int getSelectedIndex();

	public final void cancel() {
		// Marked finished first, so a later scanFinished call does nothing.
		state = Integer.MAX_VALUE;
		bluetoothSource.disconnect();
		receiver.activateSource();
		goBack();
	}

	public final boolean handleInput(int type) { 
		if (state == 1 && type == 2) {
			state = 2;
			return true;
		}
		if (state == 4 && type == 2) {
			state = Integer.MAX_VALUE;
			screenManager.showPage(0, false);
			return false;
		}
		if (state == 5) {
			// Input 0 goes back to state 0, so the next onEnter shows the intro alert again.
			if (type == 0) {
				state = 0;
				return true;
			} else {
				receiver.activateSource();
				screenManager.showPage(0, false);
				return false;
			}
		}
		return true;
	}
}

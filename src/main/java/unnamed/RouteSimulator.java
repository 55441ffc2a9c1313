/*
 * Simulates GPS fixes by walking a Route. The singleton schedules itself on onStart. Its run loop
 * waits until the route is loaded, then reads steps through a PathCursor and reports a position,
 * speed and heading to the GpsReceiver about once a second. Values for the current segment and the
 * next one are held in pairs, so that finishing a segment moves "next" into "current" and pulls
 * one more step from the cursor. The volatile running flag is set by onStart and onStop and read
 * by the loop.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

public final class RouteSimulator implements Runnable, Lifecycle {
	private static RouteSimulator instance;

	private Settings settings;
	private GpsReceiver receiver;

	private volatile boolean running;
	private int listenerId;
    private boolean needsInit = true;

	private Route simulatedRoute;
	private PathCursor cursor;

	private int curX;
	private int curY;
	private MiniMapLayer layer;
	private int speed;
	private int segmentLength;
	private MiniMapLayer nextLayer;
	private double heading;
	private short headingDeg;
	private int nextX;
	private int nextY;
	private int nextSpeed;

	public static final RouteSimulator getInstance() {
		if (instance == null) {
			instance = new RouteSimulator();
		}
		return instance;
	}

	private RouteSimulator() {
		settings = Settings.getInstance();
		receiver = GpsReceiver.getInstance();
		new Random();
	}

	/**
	 * Converts radians to whole degrees, truncated into a short: Math.PI / 2 gives 90.
	 */
	private void setHeading (final double theHeading) {
		heading = theHeading;
		headingDeg = (short)(heading * 180.0 / Math.PI);
	}

	/**
	 * Passing true drops the route, so the next onStart takes Settings.currentState again; passing
	 * false keeps the route and the position reached.
	 */
	public final void setReset (final boolean reset) {
		needsInit = reset;
		if (needsInit) {
			simulatedRoute = null;
		}
	}

	/**
	 * Reads the first cursor point as the current segment start and the second as the next one,
	 * together with the step length and heading. It then advances once more, so the cursor is
	 * always one step ahead of "next". Speeds are divided by 3.6, so 36 becomes 10.
	 */
	private void loadRoute (final Route route) throws IOException {
		PathCursor c;
		cursor = c = route.newCursor();
		curX = c.dx;
		curY = c.dy;
		speed = (int)(c.getSpeed() / 3.6f);
		layer = c.header;
		c.advance(false);
		nextX = c.dx;
		nextY = c.dy;
		nextSpeed = (int)(c.getSpeed() / 3.6f);
		nextLayer = c.header;
		segmentLength = c.stepMeters;
		setHeading(c.heading);
		c.advance(false);
	}

	/**
	 * needsCleanup stays true on any exception, so the finally block calls exitCpMode. An
	 * IOException is otherwise swallowed.
	 */
	public final void run() {
		boolean needsCleanup = true;
		try {
			Route route;
            if (!(route = simulatedRoute).loaded) {
                // Polls every 500 ms until the route reports loaded or the simulator is stopped. A
                // route that loads late forces loadRoute to start from its beginning.
                while (true) {
                	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					if (!running || route.loaded) {
						break;
					}
                }
                needsInit = true;
            }
            if (needsInit) {
				loadRoute(route);
				needsInit = false;
            }
            long timestamp;
			for (timestamp = System.currentTimeMillis();;) {
                receiver.setStatus(this, 2);
                final long diff = System.currentTimeMillis() - timestamp;
				// A zero speed is replaced by 36, so the position still moves along segments that
				// report no speed.
				if (speed == 0) {
					speed = 36;
				}
                int length;
				// length is the distance covered since timestamp. For example, speed 10 after 2500
				// ms gives 25. While this is below segmentLength, the fix is placed that far along
				// the heading, with sin for x and cos for y.
				if ((length = (int)(speed * diff / 1000)) < segmentLength) {
					final int newX = curX + (int)(length * Math.sin(heading));
					final int newY = curY + (int)(length * Math.cos(heading));
			        final int lon = layer.toScreenX(newX);
			        final int lat = layer.toScreenY(newY);
	                if (running) {
				        receiver.updateEncodedFix(this, lat, lon, (short)speed, headingDeg);
	    				try {
	    					Thread.sleep(1000);
	    				} catch (InterruptedException e) {}
	                }
				} else {
                    final PathCursor c = cursor;
					curX = nextX;
					curY = nextY;
					speed = nextSpeed;
					layer = nextLayer;
					nextX = c.dx;
					nextY = c.dy;
					nextSpeed = (int)(c.getSpeed() / 3.6f);
					nextLayer = c.header;
					segmentLength = c.stepMeters;
					setHeading(c.heading);
					c.advance(false);
					// At the end of the path the route is reloaded from its start, so the
					// simulation loops until it is stopped.
					if (!c.hasNext()) {
						loadRoute(route);
					}
					// The clock restarts for each segment, because length is measured from the
					// current segment's start.
					timestamp = System.currentTimeMillis();
				}
                if (!running) {
                	break;
                }
			}
			needsCleanup = false;
		} catch (IOException e) {
		} finally {
			if (needsCleanup) {
				receiver.exitCpMode();
			}
		}
	}

	/**
	 * The listener id is stored so onStop can remove the same listener. The route is replaced only
	 * when needsInit is set; otherwise a restart resumes the old route.
	 */
	public final void onStart() {
		listenerId = settings.worldView.addListener();
        if (needsInit) {
    		simulatedRoute = settings.currentState;
        }
        receiver.setStatus(this, 2);
		receiver.setAccuracy(this, (short)3);
		receiver.setDilution(this, (short)20);
		running = true;
		settings.scheduler.schedule(this, (byte)0);
	}

	public final void onStop() {
		running = false;
		receiver.setStatus(this, 0);
		settings.worldView.removeListener(listenerId);
	}
}

/*
 * Holds the live state of a followed route: the current and next hop, speeds, distances and timing
 * counters. startRouteFollower runs a RaceDriver on its own thread over this object and makes it
 * the GPS receiver's listener, so the driver and any readers share these public fields.
 */
package unnamed;

public final class RaceState {

	public int					currentHopIndex;
	public String 				currentHopName;
	public int					nextHopIndex;
	public int					nextHopDistance;
	public int					distanceRemaining;
	public int					roadSpeed;
	public int					speed;
	public String 				roadName;
	public boolean 				moving;
	public boolean 				expressZone;
	public boolean 				isRecalculating;
	public boolean 				regularZone;
	public Route 				currentRoute;
	public TileInfo 			currentHop;
	public TileInfo 			nextHop;
	public int 					routeLength;
	public int 					missCount;
	public int 					status;
	public long 				startTime;
	public int 					routeTime;
	public int 					peakDistance;
	public float 				averageSpeed;
	public int 					totalTime;
	public int 					version;
	public int 					accumulated;
	public int 					revision;
	public int 					bestSpeed;
	public int 					pendingBonus;
	public int 					totalDistance;

	public RaceState() {
		status = 0;
		startTime = 0L;
		routeTime = 0;
		peakDistance = 0;
		averageSpeed = 0.0F;
		version = 0;
		accumulated = 0;
		revision = 0;
		bestSpeed = 0;
		pendingBonus = 0;
		isRecalculating = false;
	}

	/**
	 * The thread starts before the listener is set, so the driver may run briefly before GPS
	 * callbacks reach it.
	 */
	public final RaceDriver startRouteFollower( GpsReceiver gps, Notifier notifier, Settings settings ) {
		RaceDriver follower = new RaceDriver( this, gps, notifier, settings );
		Thread thread = new Thread( follower, "RouteFollower" );
		thread.start();
		gps.listener = follower;
		return follower;
	}

	public final void setCurrentHop( TileInfo hop ) {
		currentHop = hop;
		currentHopIndex = hop.kind;
		currentHopName = hop.label;
	}

	/**
	 * A null hop means there is no further hop: the index becomes the fixed value 28 and the
	 * distance 0.
	 */
	public final void setNextHop( TileInfo hop ) {
		nextHop = hop;
		if ( hop != null ) {
			nextHopIndex = hop.kind;
			nextHopDistance = hop.length;
		} else {
			nextHopIndex = 28;
			nextHopDistance = 0;
		}
	}

	/**
	 * Keeps the largest distance seen; a smaller or equal value leaves peakDistance unchanged.
	 */
	public final void updateMaxDeviation( int distance ) {
		if ( distance > peakDistance ) {
			peakDistance = distance;
		}
	}

	public final int getDistance() {
		// Distance banked by earlier stages plus the distance covered on the current route.
		return accumulated + pendingBonus;
	}
}

package unnamed;

public final class RaceState {

	public int					currentHopIndex;
	public String 				currentHopName;
	public int					nextHopIndex;
	public int					nextHopDistance;
	public int					distanceRemaining;
	public int					speedLimit;
	public int					pendingStep;
	public String 				destinationName;
	public boolean 				hasDestination;
	public boolean 				hasWaypoint;
	public boolean 				isRecalculating;
	public boolean 				isNavigating;
	public Route 				currentRoute;
	public TileInfo 			currentHop;
	public TileInfo 			nextHop;
	public int 					offRouteCount;
	public int 					deviationCount;
	public int 					routeState;
	public long 				startTime;
	public long 				elapsedTime;
	public int 					maxDeviation;
	public float 				speed;
	public long 				lastUpdateTime;
	public int 					visitedCount;
	public int 					skippedCount;
	public int 					retryCount;
	public int 					failCount;
	public int 					doneCount;

	public RaceState() {
		routeState = 0;
		startTime = 0L;
		elapsedTime = 0L;
		maxDeviation = 0;
		speed = 0.0F;
		visitedCount = 0;
		skippedCount = 0;
		retryCount = 0;
		failCount = 0;
		doneCount = 0;
		isRecalculating = false;
	}

	public final RaceDriver startRouteFollower( GpsReceiver gps, Notifier notifier, Settings settings ) {
		RaceDriver follower = new RaceDriver( this, gps, notifier, settings );
		// The follower thread starts before it becomes the GPS listener, so it can run briefly
		// without callbacks.
		Thread thread = new Thread( follower, "RouteFollower" );
		thread.start();
		gps.listener = follower;
		return follower;
	}

	public final void setCurrentHop( TileInfo hop ) {
		// hop must not be null. Unlike setNextHop, there is no null branch here.
		currentHop = hop;
		currentHopIndex = hop.kind;
		currentHopName = hop.label;
	}

	public final void setNextHop( TileInfo hop ) {
		nextHop = hop;
		if ( hop != null ) {
			nextHopIndex = hop.kind;
			nextHopDistance = hop.distance;
		} else {
			// A missing next hop stores kind 28 and distance 0.
			nextHopIndex = 28;
			nextHopDistance = 0;
		}
	}

	public final void updateMaxDeviation( int distance ) {
		// This method only ever raises the stored maximum.
		if ( distance > maxDeviation ) {
			maxDeviation = distance;
		}
	}

	public final int getRemainingCount() {
		// For example, 5 visited plus 2 skipped minus 4 done gives 3.
		return visitedCount + skippedCount - doneCount;
	}
}

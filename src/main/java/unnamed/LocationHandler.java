/*
 * Turns location API callbacks into GpsReceiver updates, passing source with each call. Subclasses
 * supply the provider start and stop hooks and the Runnable body. A valid fix sets status,
 * dilution, position with speed and heading, then altitude, in that order. encodeCourse keeps the
 * previous coordinates between calls.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public abstract class LocationHandler implements Runnable {
	/**
	 * Coordinates of the previous valid fix, used to derive a course when none is reported.
	 */
	private QualifiedCoordinates lastCoordinates;
	public GpsReceiver receiver;
	public Game source;
	
	public LocationHandler(GpsReceiver receiver, Game source) {
		this.receiver = receiver;
		this.source = source;
	}

	public abstract void onProviderReady(LocationProvider provider);

	public abstract void onProviderStopped(LocationProvider provider);

	public final void onLocationUpdate(Location location, int event) {
		if (location != null && location.isValid()) {
			receiver.setStatus(source, 2);
			QualifiedCoordinates coords = location.getQualifiedCoordinates();
			float horizAccuracy = coords.getHorizontalAccuracy();
			if (isValidNumber(horizAccuracy)) {
				// Accuracy is scaled by ten, e.g. 3.5 becomes 35; NaN or infinite gives 50.
				receiver.setDilution(source, (short) (horizAccuracy * 10));
			} else {
				receiver.setDilution(source, (short) 50);
			}

			double latitude = coords.getLatitude();
			int latitudeUnits = UnitFormatter.radiansToFixed(latitude);
			int latDir;
			// The sign becomes a separate direction code, so the divisions below see a
			// non-negative value.
			if (latitudeUnits < 0) {
				latDir = 83;
				latitudeUnits = -latitudeUnits;
			} else {
				latDir = 78;
			}
			// Splits the magnitude by two divisors, the second one sixtieth of the first; each
			// compound subtraction casts back to int. E.g. 25000000 gives 2, then 5, leaving about
			// 144864, which the next step scales to 7285.
			int latD = (int) (latitudeUnits / 11930465.0f);
			latitudeUnits -= latD * 11930465.0f;
			int latM = (int) (latitudeUnits / 198841.08f);
			latitudeUnits -= latM * 198841.08f;
			int latS = (int) ((latitudeUnits / 60 / 3314.018f) * 10000);
			// The modulo keeps the value below 10000 if rounding reaches a full step.
			latS = latS % 10000;

			double longitude = coords.getLongitude();
			int longitudeUnits = UnitFormatter.radiansToFixed(longitude);
			int longDir;
			if (longitudeUnits < 0) {
				longDir = 87;
				longitudeUnits = -longitudeUnits;
			} else {
				longDir = 69;
			}
			// Same split as for latitude.
			int longD = (int) (longitudeUnits / 11930465.0f);
			longitudeUnits -= longD * 11930465.0f;
			int longM = (int) (longitudeUnits / 198841.08f);
			longitudeUnits -= longM * 198841.08f;
			int longS = (int) (((longitudeUnits / 60) / 3314.018f) * 10000);
			longS = longS % 10000;

			short speed = encodeSpeed(location.getSpeed());
			short heading = encodeCourse(location.getCourse(), coords);

			receiver.updatePosition(source,
					latD, latM, latS, (char) latDir,
					longD, longM, longS, (char) longDir,
					speed, heading);

			// With an altitude, accuracy becomes 3 and the altitude is stored; otherwise accuracy
			// is 2 and the old altitude stays.
			float elevation = coords.getAltitude();
			if (isValidNumber(elevation)) {
				receiver.setAccuracy(source, (short) 3);
				receiver.altitude = (short) elevation;
			} else {
				receiver.setAccuracy(source, (short) 2);
			}
		} else {
			// For a missing or invalid fix, only event 1 changes the status.
			if (event == 1) {
				receiver.setStatus(source, 10);
			}
		}
	}

	/**
	 * Missing, NaN, infinite, zero or negative speeds give 0; positive ones go through
	 * UnitFormatter.mpsToKnots.
	 */
	private short encodeSpeed(float speedMps) {
		short speed = 0;
		if (isValidNumber(speedMps)) {
			if (speedMps > 0) {
				speed = UnitFormatter.mpsToKnots(speedMps);
			} else {
				speed = 0;
			}
		} else {
			speed = 0;
		}
		return speed;
	}

	/**
	 * Uses the reported course truncated to whole units, else the azimuth from the previous fix,
	 * else 0 for the first fix. The current coordinates are stored in every case.
	 */
	private short encodeCourse(float heading, QualifiedCoordinates current) {
		short course;
		if (isValidNumber(heading)) {
			course = (short) heading;
		} else if (lastCoordinates != null) {
			float azimuth = lastCoordinates.azimuthTo(current);
			course = (short) azimuth;
		} else {
			course = 0;
		}
		lastCoordinates = current;
		return course;
	}

	public final void onStatusChange(int status) {
		// Statuses other than these three constants change nothing.
		switch (status) {
			case LocationProvider.AVAILABLE:
				receiver.setStatus(source, 2);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				receiver.setStatus(source, 1);
				break;
			case LocationProvider.OUT_OF_SERVICE:
				receiver.setStatus(source, 5);
				break;
		}
	}

	private boolean isValidNumber(float f) {
		if (Float.isInfinite(f)) {
				return false;
		}
		if (Float.isNaN(f)) {
				return false;
		}
		return true;
	}

	/**
	 * 32 slots: names at indexes 0 to 5 and 16 to 19, null elsewhere, so a lookup must handle
	 * null.
	 */
	private static final String[] CRITERIA_NAMES = {
		"MTE_SATELLITE",
		"MTE_TIMEDIFFERENCE",
		"MTE_TIMEOFARRIVAL",
		"MTE_CELLID",
		"MTE_SHORTRANGE",
		"MTE_ANGLEOFARRIVAL",
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		"MTY_TERMINALBASED",
		"MTY_NETWORKBASED",
		"MTA_ASSISTED",
		"MTA_UNASSISTED",
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};
}

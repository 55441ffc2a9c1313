/*
 * Holds the one application-wide state object for map position, routing choices, locale, regions,
 * contact details and navigation objects. create builds it once from the platform, connector, boot
 * object and scheduler, and lets the user data store load saved values into it. The constructor
 * then picks a locale and fills in defaults that loading left unset. readField and writeField
 * convert each setting by a numeric field code, and fieldCodes lists those codes in a fixed order.
 * Routing moves from setFromPoint and setToPoint through buildRouteState into pendingState, and
 * acceptRoute promotes that to currentState for the navigator and map view.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;

import wmmg.MIDletBoot;

public final class Settings {
	/**
	 * Set by the first create call and returned by getInstance; it is null until create has run.
	 */
	private static Settings instance;
    
	/**
	 * Makes an unforced sendSettings queue its requests only on the first call.
	 */
	private boolean sentOnce;
	
	
    private String accountName;
    
    /**
     * Becomes true once setAccountName has run. From then on sendSettings sends neither the
     * account name nor the device info.
     */
    private boolean accountNameSet;
    
    public final TaskQueue messageQueue;
    
    public boolean useFallback;
    
    public Entry profile;
    
    /**
     * The profile seen by the last currentRevision call; a different object raises
     * profileRevision.
     */
    private Entry revisionProfile;
    
    private int profileRevision;
    
    public RingBuffer recentRegions;
    
    /**
     * Region ids read from field 28, held until restoreRecentRegions can match them against
     * regions.
     */
    private int[] pendingRegionIds;
    
    public NamedItem selectedRegion;
    
    public Inventory lastRequest;
    
    public String startAddress = "";
    
    public String destAddress = "";
    
    public boolean useCurrentLocation;
    
    /**
     * A mode name read from field 21, turned into an object by the next getSelectedMode call.
     */
    private String pendingModeName;
    
    public SortableName selectedMode;
    
    public SearchItem currentPlace;
    
    public Bounds fromPoint;
    
    public Bounds toPoint;
    
    public Route currentState;
    
    /**
     * Holds a route built by buildRouteState but not yet accepted. It is volatile so other threads
     * see the latest value, and acceptRoute only promotes the instance still stored here.
     */
    public volatile Route pendingState;
    
    /**
     * setFromPoint and setToPoint set this to false when the new point equals the one already
     * stored.
     */
    public boolean changed;
    
    public int zoomLevel;
    
    /**
     * Reset to 0 whenever either endpoint is set.
     */
    public int stepCounter;
    
    public final IconLoader platform;
    
    public ScreenController screenController;
    
    public final ServerConnector connector;
    
    public int cursorX;
    
    public int cursorY;
    
    public double mapScale;
    
    public int routeMode;
    
    public WorldView worldView;
    
    public boolean autoScroll;
    
    public int menuIndex;
    
    public int pageSize;
    
    public Bounds homePoint;
    
    public String searchText;
    
    public String lastSearch;
    
    public PendingRequest userRights;
    
    public String contactName;
    
    public String contactPhone;
    
    public String contactEmail;
    
    public String contactAddress;
    
    public boolean contactVerified;
    
    public int errorCode;
    
    public int localeIndex;
    
    /**
     * The fallback used by selectLocale, and also the first entry of availableLocales.
     */
    private static final Language defaultLocale = new Language(Language.ENGLISH, 
    																 "EN_midp");
    private static final Language[] availableLocales;
    /**
     * The entries of availableLocales for which the platform has strings, in the same order.
     * getLocaleIndex returns positions in this array.
     */
    public final Language[] locales;
    public Language locale;
    
    public GpsReceiver gpsReceiver;
    
    public int gpsMode;
    
    public int vehicleIndex;
    /**
     * Indexed by vehicleIndex, so only 0 and 1 are valid.
     */
    private String[] vehicleTypes;
    
    public int costIndex;
    /**
     * Indexed by costIndex; the default of 2 selects "route_costC".
     */
    private String[] costNames;
    
    public int avoidFerries;
    
    private int detailLevel;
    
    public int avoidHighways;
    
    public RaceState routeSession;
    public Notifier routeCalc;
    public RaceDriver navigator;
    
    public boolean allowAutoRoute;
    
    private static boolean debugMode;
    
    public int layerMask;
    
    public boolean showTraffic;
    
    public boolean showSpeedCams;
    
    public NamedItem[] regions;
    
    public String routeLabel;
    
    private int preferredRegionId;
    
    public Bounds originPoint;
    
    public int maxAlternatives;
    
    public boolean voiceEnabled;
    
    public int routeCost;
    public int lastCost;
    public int prevCost;
    
    /**
     * Lists the field codes that readField and writeField handle. Codes 12 and 13 are accepted by
     * readField but are not in this list, and writeField never writes them.
     */
    public static final int[] fieldCodes;
    
    
    
    public Contact[] contacts;
    
    /**
     * The values used for travelMode; they are static but not final.
     */
    public static byte MODE_FAST = 1;
    public static byte MODE_SHORT = 2;
    public static byte MODE_ECO = 3;
    
    public byte travelMode;
    
    public Contact[] favoriteContacts;
    
    private String deviceId;
    
    public ItemTable searchDescriptor;
    public SamplingTask tripHistory;
    private MIDletBoot midlet;
    public WorkScheduler scheduler;
    
    public static final Settings getInstance() {
		return instance;
	}
    
    /**
     * Only the first call constructs the object. Later calls ignore their arguments and return the
     * existing instance.
     */
    public static final Settings create(IconLoader platform, ServerConnector connector, MIDletBoot midlet, WorkScheduler scheduler, UserDataStore userData) {
    	if (instance == null) {
    		instance = new Settings(platform, connector, midlet, scheduler, userData);
    	}
    	return instance;
    }
    
    /**
     * Order matters here: locales and worldView must exist before loading, because restoring field
     * 4 searches locales and calls worldView.setLanguage through applyLocale. gpsReceiver must
     * exist before fields 44, 45 and 47 are handed to it.
     */
    private Settings(IconLoader platform, ServerConnector connector, MIDletBoot midlet, WorkScheduler scheduler, UserDataStore userData) {
    	sentOnce = false;
    	
    	useFallback = false;
    	
    	recentRegions = new RingBuffer(5);
    	
    	changed = false;
    	
    	zoomLevel = 0;
    	
    	stepCounter = 0;
    	
    	// Default map cursor, replaced by field 0 when saved values are loaded.
    	cursorX = 591549634;
    	cursorY = 106235265;
    	
    	mapScale = 24000;
    	
    	routeMode = 1;
    	
    	autoScroll = true;
    	
    	menuIndex = 0;
    	
    	pageSize = 15;
    	
    	searchText = "";
    	lastSearch = "";
    	
    	contactVerified = false;
    	
    	// -1 means field 3 was not loaded; the value is then derived from the locale further down.
    	localeIndex = -1;
    	
    	gpsMode = 0;
    	
    	vehicleTypes = new String[] { "passengercar", "pedestrian" };
    	
    	costIndex = 2;
    	costNames = new String[] { "route_costB", "route_costA", "route_costC" };
    	
    	avoidFerries = 0;
    	
    	detailLevel = 1;
    	
    	avoidHighways = 0;
    	
    	allowAutoRoute = true;
    	
    	layerMask = 63;
    	
    	showTraffic = true;
    	showSpeedCams = true;
    	
    	routeLabel = "";
    	preferredRegionId = -1;
    	
    	maxAlternatives = 2;
    	voiceEnabled = true;
    	
    	routeCost = 1;
    	lastCost = 6;
    	prevCost = 1;
    	travelMode = MODE_FAST;
    	
    	deviceId = null;
    	
    	this.platform = platform;
    	this.connector = connector;
    	this.midlet = midlet;
    	this.scheduler = scheduler;
    	
    	locales = loadAvailableLocales();
    	
    	worldView = new WorldView(this.platform, this);
    	gpsReceiver = new GpsReceiver(this, this.platform);
    	userData.loadSettings(this);
    	
    	// A locale restored from field 4 is kept; only without one is the locale chosen here.
    	if (locale == null) {
    		this.selectLocale(midlet);
    	}
    	
    	// Example: a locale code "EN_midp" gives 1, a code starting with "US" gives 2, and any
    	// other code such as "DE_midp" gives 0.
    	if (localeIndex == -1) {
    		if (locale.code.startsWith("EN")) {
    			localeIndex = 1;
    		} else if(locale.code.startsWith("US")) {
    			localeIndex = 2;
    		} else {
    			localeIndex = 0;
    		}
    	}
    	// -1 means field 27 supplied no region, so the locale's id is used in its place.
    	if(preferredRegionId == -1) {
    		preferredRegionId = locale.id;
    	}
    	
    	messageQueue = new TaskQueue();
    }
    
    /**
     * Each step stops at the first code in locales that matches, ignoring case.
     */
    private void selectLocale(MIDletBoot boot) {
        // configured language first, then the device locale, then English
		if(this.selectLocaleByName(boot.getLanguage())) {
			return;
		}
		if(this.matchLocale(boot, "_midp")) {
			return;
		}
		this.applyLocale(defaultLocale);
    }
    
    /**
     * Tries the normalized device locale plus the suffix, then the first two characters of the raw
     * locale plus the suffix. Example: a device locale "de-AT" falls back to "de_midp", which
     * matches "DE_midp" ignoring case. It returns false when the boot object reports no locale.
     */
    private boolean matchLocale(MIDletBoot boot, String suffix) {
		String locale = boot.getLocale();
		if (locale == null) {
			return false;
		}
		String strippedLocale = Language.normalizeLocale(locale);
		if (this.selectLocaleByName(strippedLocale + suffix)) {
			return true;
		}
		StringBuffer buf = new StringBuffer(10);
		buf.append(locale);
		buf.setLength(2);
		buf.append(suffix);
		return this.selectLocaleByName(buf.toString());
	}
	

	
	/**
	 * Queues requests of types 2 and 4, then either type 11 with the account name or a device-info
	 * request, then type 8 with the search descriptor. Each request carries string 367 as its
	 * error text and the value 10. Without force, only the first call queues anything.
	 */
	public final void sendSettings(boolean force) {
		if (!force && this.sentOnce) {
			return;
		}
		this.sentOnce = true;
		String localizedError = this.platform.getString((short) 367);
		messageQueue.enqueue(new RequestTask(2, this.routeLabel, 10, localizedError));
		messageQueue.enqueue(new RequestTask(4, null, 10, localizedError));
		// Skipped once setAccountName has run. A stored account name that is null or empty falls
		// back to sending device info.
		if (!this.accountNameSet) {
			if (this.accountName != null && this.accountName.length() != 0) {
				messageQueue.enqueue(new RequestTask(11, this.accountName, 10, localizedError));
			} else {
				this.sendDeviceInfo();
			}
		}
		messageQueue.enqueue(new RequestTask(8, this.searchDescriptor, 10, localizedError));
	}

	/**
	 * Forces a full resend while any of these is missing: the route label (or it is empty), user
	 * rights, the account name, or the search descriptor.
	 */
	public final void ensureSettingsSent() {
		if (this.routeLabel == null || "".equals(this.routeLabel) 
		|| this.userRights == null || this.accountName == null || this.searchDescriptor == null) {
			this.sendSettings(true);
		}
	}
	
	public final void setAccountName(String name) {
		this.accountName = name;
		this.accountNameSet = true;
	}

	/**
	 * This leaves accountNameSet unchanged, so a name set earlier by setAccountName is still not
	 * resent. Field 23 then writes an empty string.
	 */
	public final void clearAccountName() {
		this.accountName = "";
	}

	/**
	 * Queues a request of type 3 carrying the shared record list, with string 306 as its error
	 * text.
	 */
	public final void sendDeviceInfo() {
		messageQueue.enqueue(new RequestTask(3, RecordList.getInstance(), 10, this.platform.getString((short) 306)));
	}

	/**
	 * Falls back to Entry.getDefault while no profile is set.
	 */
	public final Entry getProfile() {
		if (this.profile == null) {
			return Entry.getDefault();
		}
		return this.profile;
	}

	/**
	 * Changes each time another collection of places is in use, so a list built from the previous
	 * one knows to rebuild.
	 */
	public final int currentRevision() {
		final Entry current = this.getProfile();
		// Compared by reference. Example: the first call after the profile changes to a newly
		// loaded Entry raises the revision from 0 to 1, and later calls with that same object keep
		// returning 1.
		if (current != this.revisionProfile) {
			this.revisionProfile = current;
			++this.profileRevision;
		}
		return this.profileRevision;
	}

	/**
	 * Does a linear search by index and returns null when nothing matches. regions must already be
	 * set, or the length read throws.
	 */
	public final NamedItem findRegionById(int id) {
		NamedItem[] regions = this.regions;
		for (int i = 0; i < regions.length; ++i) {
			if (regions[i].index == id) {
				return regions[i];
			}
		}
		return null;
	}

	/**
	 * Keeps at most five distinct recent regions, newest first. When the list is full the oldest is
	 * dropped before the insert. Returns false for a duplicate.
	 */
	public final boolean addRecentRegion(NamedItem region) {
		if (this.recentRegions.contains(region)) {
			return false;
		}
		// Example: with five entries A, B, C, D, E, adding F removes E and leaves F, A, B, C, D.
		if (this.recentRegions.count == 5) {
			this.recentRegions.removeAt(this.recentRegions.count - 1);
			this.recentRegions.insertAt(0, region);
			return true;
		}
		if (this.recentRegions.count == 0) {
			this.recentRegions.add(region);
			return true;
		}
		this.recentRegions.insertAt(0, region);
		return true;
	}

	/**
	 * Turns the ids read from field 28 into region objects. An id of -1 ends the list. Ids with no
	 * matching region are marked -1 and skipped.
	 */
	public final void restoreRecentRegions() {
		if (this.pendingRegionIds == null) {
			return;
		}
		this.recentRegions.clear();
		int count = this.pendingRegionIds.length;
		for (int i = 0; i < count; ++i) {
			if (this.pendingRegionIds[i] == -1) {
				// When an id of -1 ends the loop early, pendingRegionIds is kept, so the next call
				// rebuilds the list again.
				return;
			}
			NamedItem region;
			if ((region = this.findRegionById(this.pendingRegionIds[i])) == null) {
				this.pendingRegionIds[i] = -1;
			} else {
				this.recentRegions.add(region);
			}
		}
		this.pendingRegionIds = null;
	}

	/**
	 * Removes recent entries whose id no longer matches a known region, and swaps the rest for the
	 * current objects. The index advances only when nothing was removed.
	 */
	public final void pruneRecentRegions() {
		if (this.recentRegions.count == 0) {
			return;
		}
		int count = this.recentRegions.count;
		int index = 0;
		while (index < count) {
			NamedItem region;
			if ((region = this.findRegionById(((NamedItem)this.recentRegions.get(index)).index)) == null) {
				this.recentRegions.removeAt(index);
				--count;
			} else {
				// Replacing the entry with the object from regions keeps entries identical to
				// those in the current array, so reference comparisons against regions hold.
				this.recentRegions.set(index, region);
				++index;
			}
		}
	}

	/**
	 * On the first call after field 21 is loaded, resolves the stored name against
	 * platform.places; an unknown name selects the first place. Later calls return the stored
	 * choice.
	 */
	public final SortableName getSelectedMode() {
		if (this.pendingModeName != null) {
			int i = 0;
			final SortableName[] modes;
			// An empty mode table would make modes[0] throw here.
			for (modes = this.platform.places, i = 0; i < modes.length && !modes[i].name.equals(this.pendingModeName); ++i) {}
			if (i == modes.length) {
				i = 0;
			}
			this.selectedMode = modes[i];
			this.pendingModeName = null;
		}
		return this.selectedMode;
	}

	public final void setSelectedRegion(final NamedItem selectedRegion) {
		if (selectedRegion == null) {
			throw new IllegalArgumentException();
		}
		this.selectedRegion = selectedRegion;
	}

	/**
	 * Needs a search descriptor plus at least one of: a start address, a destination address, or
	 * use of the current location.
	 */
	private boolean hasDestination() {
		if (this.searchDescriptor == null) {
			return false;
		}
		if (this.startAddress != null && this.startAddress.length() != 0) {
			return true;
		}
		if (this.destAddress != null && this.destAddress.length() != 0) {
			return true;
		}
		return this.useCurrentLocation;
	}

	/**
	 * With a selected mode, that mode's name replaces the start address as the point label and
	 * byCategory is true. When hasDestination fails, it returns null and leaves lastRequest
	 * unchanged.
	 */
	public final synchronized Inventory createRequest() {
		if (this.hasDestination()) {
			String pointLabel;
			boolean byCategory;
			if (this.selectedMode != null) {
				pointLabel = this.selectedMode.name;
				byCategory = true;
			} else {
				pointLabel = this.startAddress;
				byCategory = false;
			}
			this.lastRequest = new Inventory(pointLabel, this.destAddress, 
											 this.useCurrentLocation, byCategory, this.selectedRegion);
			return this.lastRequest;
		}
		return null;
	}

	/**
	 * A null point clears the start and leaves changed true. An equal point sets changed to false
	 * without redrawing. A new point is drawn with place icon 0 and index 0. The step counter is
	 * reset in every case.
	 */
	public final void setFromPoint(final Bounds fromPoint) {
		this.changed = true;
		if (fromPoint != null) {
			if (fromPoint.equals(this.fromPoint)) {
				this.changed = false;
			} else {
				this.worldView.drawWaypoint(new Point(fromPoint.getLatitude(), fromPoint.getLongitude()), 
										   this.platform.getPlaceIcon(0), false, 0);
			}
		}
		this.fromPoint = fromPoint;
		this.stepCounter = 0;
	}

	/**
	 * Works like setFromPoint but with icon and index 1, except that a null point leaves changed
	 * as it was.
	 */
	public final void setToPoint(final Bounds toPoint) {
		if (toPoint != null) {
			if (toPoint.equals(this.toPoint)) {
				this.changed = false;
			} else {
				this.changed = true;
				this.worldView.drawWaypoint(new Point(toPoint.getLatitude(), toPoint.getLongitude()), 
										   this.platform.getPlaceIcon(1), false, 1);
			}
		}
		this.toPoint = toPoint;
		this.stepCounter = 0;
	}

	/**
	 * Creates a route from the current endpoints as the pending state and stops the navigator;
	 * acceptRoute later takes this exact instance.
	 */
	public final synchronized Route buildRouteState() {
		this.pendingState = new Route(this.fromPoint, this.toPoint);
		if (this.navigator != null) {
			this.navigator.stop();
		}
		return this.pendingState;
	}

	/**
	 * True only when neither the pending route nor the current route holds exactly these endpoint
	 * objects. The comparison is by reference, so an equal but separate Bounds counts as
	 * different. Example: right after buildRouteState with unchanged points, it returns false.
	 */
	public final boolean needsNewRoute() {
		return (this.pendingState == null 
				|| this.pendingState.start != this.fromPoint
				|| this.pendingState.end != this.toPoint) 
		  && (this.currentState == null
				||this.currentState.start != this.fromPoint
				|| this.currentState.end != this.toPoint);
	}

	/**
	 * Map and GPS cleanup runs only when a current route exists. Both endpoints and both route
	 * states are cleared every time.
	 */
	public final void clearRoute() {
		if (this.currentState != null) {
			if (this.gpsReceiver.isCpActive()) {
				this.gpsReceiver.exitCpMode();
			}
			if (this.navigator != null) {
				this.navigator.stop();
			}
			this.worldView.clearMarker(0);
			this.worldView.clearMarker(1);
			this.worldView.setRoute(null);
		}
		this.fromPoint = (this.toPoint = null);
		this.pendingState = (this.currentState = null);
	}

	/**
	 * A route that is not the latest one from buildRouteState is ignored. This needs navigator,
	 * which initNavigation sets.
	 */
	public final void acceptRoute(final Route pendingState) {
		if (pendingState == this.pendingState) {
			this.currentState = pendingState;
			this.pendingState = null;
			this.navigator.startStage(this.currentState);
			this.worldView.setRoute(this.currentState);
			// Copies the route's endpoints back so that needsNewRoute compares against the same
			// objects.
			this.syncPointsFromRoute();
		}
	}

	public final void syncPointsFromRoute() {
		if (this.currentState != null) {
			this.fromPoint = this.currentState.start;
			this.toPoint = this.currentState.end;
		}
	}

	/**
	 * Also sets menuIndex to 22 on every call.
	 */
	public final void setAutoScroll(boolean autoScroll) {
		this.menuIndex = 22;
		this.autoScroll = autoScroll;
	}

	public final void setUserRights(final PendingRequest userRights) {
		// The mode is reapplied only when user rights exist and report a locator service.
		if ((this.userRights = userRights) != null && this.userRights.available) {
			this.setGpsMode(this.gpsMode);
		}
	}

	public final void setContactInfo(final String name, final String phone, 
									 final String email, final String address, 
									 final boolean verified) {
		this.contactName = name;
		this.contactPhone = phone;
		this.contactEmail = email;
		this.contactAddress = address;
		this.contactVerified = verified;
	}

	/**
	 * Returns false only for null; any other language is applied as given.
	 */
	public final boolean setLocale(final Language language) {
		if (language == null) {
			return false;
		}
		this.applyLocale(language);
		return true;
	}

	/**
	 * Searches locales ignoring case and applies the first match. It returns false for null or
	 * when nothing matches, and leaves the locale unchanged in that case.
	 */
	private boolean selectLocaleByName(final String name) {
		if (name == null) {
			return false;
		}
		int i;
		for (i = 0; i < this.locales.length && !this.locales[i].code.equalsIgnoreCase(name); ++i) {}
		if (i == this.locales.length) {
			return false;
		}
		this.applyLocale(this.locales[i]);
		return true;
	}

	/**
	 * Compares by reference and returns locales.length when the current locale is not in the
	 * array.
	 */
	public final int getLocaleIndex() {
		int i;
		for (i = 0; i < this.locales.length && this.locales[i] != this.locale; ++i) {}
		return i;
	}

	/**
	 * Keeps the map view's language in step with the stored locale.
	 */
	private void applyLocale(final Language locale) {
		this.locale = locale;
		this.worldView.setLanguage(locale);
	}

	/**
	 * Keeps only the languages the platform has strings for, in their original order. The result
	 * may be empty, in which case selectLocale falls back to defaultLocale.
	 */
	private Language[] loadAvailableLocales() {
		final Vector vector = new Vector(Settings.availableLocales.length);
		for (int i = 0; i < Settings.availableLocales.length; ++i) {
			final Language language = Settings.availableLocales[i];
			int n = 0;
			if (this.platform.hasStrings(language)) {
				n = 1;
			}
			if (n != 0) {
				vector.addElement(language);
			}
		}
		final Language[] result = new Language[vector.size()];
		int count = 0;
		for (final Enumeration elements = vector.elements(); elements.hasMoreElements();) {
			result[count++] = (Language) elements.nextElement();
		}
		return result;
	}

	/**
	 * Always stores the mode, but does nothing else while user rights are missing. Rights that
	 * report a service but are not configurable force the mode to 5. An unavailable service shows
	 * 0 in the panel while gpsMode keeps the requested value.
	 */
	public final void setGpsMode(final int gpsMode) {
		this.gpsMode = gpsMode;
		if (this.userRights == null) {
			return;
		} else if (this.userRights.available) {
			if (!this.userRights.configurable) {
				this.gpsMode = 5;
			}
			GpsSettingsPanel.setModes(this.gpsMode);
		} else {
			GpsSettingsPanel.setModes(0);
		}
	}

	/**
	 * vehicleIndex must be 0 or 1; readField maps a stored 2 to 0.
	 */
	public final String getVehicleType() {
		return this.vehicleTypes[this.vehicleIndex];
	}

	/**
	 * costIndex must be between 0 and 2, matching the three entries of costNames.
	 */
	public final String getCostName() {
		return this.costNames[this.costIndex];
	}

	public final boolean allowsFerries() {
		return this.avoidFerries == 0;
	}

	public final boolean allowsHighways() {
		return this.avoidHighways == 0;
	}

	/**
	 * Must run before acceptRoute, which calls navigator. The notifier is built from the session
	 * and the GPS receiver, and the follower is then built from the session, receiver and
	 * notifier.
	 */
	public final synchronized void initNavigation() {
		this.routeSession = new RaceState();
		this.routeCalc = Notifier.create(this.routeSession, this.gpsReceiver, this);
		this.navigator = this.routeSession.startRouteFollower(this.gpsReceiver, this.routeCalc, this);
	}

	public final boolean isAutoRouteDisabled() {
		return !this.allowAutoRoute;
	}

	/**
	 * The preferred region is used when routeLabel is not null, otherwise the first region. This
	 * fails on an empty region array.
	 */
	public final void setRegions(final NamedItem[] regions) {
		this.regions = regions;
		if (this.routeLabel != null) {
			int i;
			// Example: with preferredRegionId 7 and regions with indexes 3 and 7, the second
			// region is selected; with no match, the first is selected.
			for (i = 0; i < this.regions.length && this.preferredRegionId != this.regions[i].index; ++i) {}
			if (i == this.regions.length) {
				i = 0;
			}
			this.selectedRegion = this.regions[i];
		}
	}

	public final synchronized boolean isDebugMode() {
		return Settings.debugMode;
	}

	/**
	 * debugMode is static and so shared by the whole class. It also switches routeCalc when
	 * navigation has been set up.
	 */
	public final synchronized void setDebugMode(final boolean debugMode) {
		Settings.debugMode = debugMode;
		if (this.routeCalc != null) {
			this.routeCalc.enabled = debugMode;
		}
	}

	/**
	 * Sets the current cost, last cost and previous cost to the same value.
	 */
	public final void setCost(final int cost) {
		this.prevCost = (this.lastCost = (this.routeCost = cost));
	}

	/**
	 * Reads one setting by its field code. Unknown codes consume no input. Codes 12 and 13 are int
	 * forms of fields 10 and 11.
	 */
	public final void readField(int type, DataInput in) throws IOException {
		switch (type) {
			case 0: {
				this.cursorX = in.readInt();
				this.cursorY = in.readInt();
				return;
			}
			case 1: {
				this.mapScale = in.readDouble();
				return;
			}
			case 3: {
				this.localeIndex = in.readInt();
				return;
			}
			case 4: {
				this.selectLocaleByName(in.readUTF());
				return;
			}
			case 5: {
				this.vehicleIndex = in.readInt();
				// A stored 2 maps back to 0, keeping vehicleIndex inside the two-entry
				// vehicleTypes.
				if (this.vehicleIndex == 2) {
					this.vehicleIndex = 0;
					return;
				}
				return;
			}
			case 6: {
				this.costIndex = in.readInt();
				return;
			}
			case 7: {
				this.avoidFerries = in.readInt();
				return;
			}
			case 8: {
				this.avoidHighways = in.readInt();
				return;
			}
			case 9: {
				this.maxAlternatives = in.readInt();
				return;
			}
			case 10: {
				this.allowAutoRoute = in.readBoolean();
				return;
			}
			case 11: {
				Settings.debugMode = in.readBoolean();
				return;
			}
			case 12: {
				// Int form of field 10: the value 0 means auto routing is allowed.
				this.allowAutoRoute = in.readInt() == 0;
				return;
			}
			case 13: {
				// Int form of field 11: the value 0 turns debug mode on.
				Settings.debugMode = in.readInt() == 0;
				return;
			}
			case 14: {
				this.showTraffic = in.readBoolean();
				this.showSpeedCams = in.readBoolean();
				return;
			}
			case 16: {
				this.layerMask = in.readInt();
				return;
			}
			case 19: {
				this.startAddress = in.readUTF();
				return;
			}
			case 20: {
				this.destAddress = in.readUTF();
				return;
			}
			case 21: {
				this.pendingModeName = in.readUTF();
				return;
			}
			case 22: {
				this.detailLevel = in.readInt();
				return;
			}
			case 23: {
				this.accountName = in.readUTF();
				return;
			}
			case 24: {
				this.useCurrentLocation = in.readBoolean();
				return;
			}
			case 27: {
				this.preferredRegionId = in.readInt();
				return;
			}
			case 28: {
				final int count = in.readInt();
				// A negative count makes the array creation throw NegativeArraySizeException. A
				// count of 0 gives an empty array, and restoreRecentRegions then just clears the
				// list.
				this.pendingRegionIds = new int[count];
				for (int i = 0; i < count; ++i) {
					this.pendingRegionIds[i] = in.readInt();
				}
				return;
			}
			case 29: {
				this.voiceEnabled = in.readBoolean();
				return;
			}
			case 30: {
				this.routeCost = in.readInt();
				// prevCost follows routeCost, while lastCost keeps its value.
				this.prevCost = this.routeCost;
				return;
			}
			case 31: {
				this.routeMode = in.readInt();
				return;
			}
			case 32: {
				this.deviceId = in.readUTF();
				return;
			}
			case 47:
			case 44:
			case 45: {
				// These GPS fields are read and written by the receiver itself.
				this.gpsReceiver.readState(type, in);
				return;
			}
			case 48: {
				this.errorCode = in.readInt();
				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Writes what readField reads for the same code, with some exceptions. Fields 21, 23, 27, 28
	 * and 32 write nothing when their value is null or empty, and fields 19 and 20 go through
	 * FileUtil.writeNonEmptyUTF.
	 */
	public final void writeField(final int type, final DataOutput dataOutput) throws IOException {
		switch (type) {
			case 0: {
				// Cursor and scale are taken from the view's current position, not from cursorX,
				// cursorY and mapScale.
				dataOutput.writeInt(this.worldView.getCursorX());
				dataOutput.writeInt(this.worldView.getCursorY());
				return;
			}
			case 1: {
				dataOutput.writeDouble(this.worldView.getScale());
				return;
			}
			case 3: {
				dataOutput.writeInt(this.localeIndex);
				return;
			}
			case 4: {
				dataOutput.writeUTF(this.locale.code);
				return;
			}
			case 5: {
				dataOutput.writeInt(this.vehicleIndex);
				return;
			}
			case 6: {
				dataOutput.writeInt(this.costIndex);
				return;
			}
			case 7: {
				dataOutput.writeInt(this.avoidFerries);
				return;
			}
			case 8: {
				dataOutput.writeInt(this.avoidHighways);
				return;
			}
			case 9: {
				dataOutput.writeInt(this.maxAlternatives);
				return;
			}
			case 10: {
				dataOutput.writeBoolean(this.allowAutoRoute);
				return;
			}
			case 11: {
				dataOutput.writeBoolean(Settings.debugMode);
				return;
			}
			case 14: {
				dataOutput.writeBoolean(this.showTraffic);
				dataOutput.writeBoolean(this.showSpeedCams);
				return;
			}
			case 16: {
				dataOutput.writeInt(this.layerMask);
				return;
			}
			case 19: {
				FileUtil.writeNonEmptyUTF(this.startAddress, dataOutput);
				return;
			}
			case 20: {
				FileUtil.writeNonEmptyUTF(this.destAddress, dataOutput);
				return;
			}
			case 21: {
				if (this.selectedMode != null) {
					dataOutput.writeUTF(this.selectedMode.name);
					return;
				}
				return;
			}
			case 22: {
				dataOutput.writeInt(this.detailLevel);
				return;
			}
			case 23: {
				if (this.accountName != null) {
					dataOutput.writeUTF(this.accountName);
					return;
				}
				return;
			}
			case 24: {
				dataOutput.writeBoolean(this.useCurrentLocation);
				return;
			}
			case 27: {
				if (this.selectedRegion != null) {
					// Saved as the region id so that reading field 27 restores it into
					// preferredRegionId.
					dataOutput.writeInt(this.selectedRegion.index);
					return;
				}
				return;
			}
			case 28: {
				if (this.recentRegions != null && this.recentRegions.count > 0) {
					// Writes the count, then the ids, which is the layout field 28 reads back.
					dataOutput.writeInt(this.recentRegions.count);
					for (int i = 0; i < this.recentRegions.count; ++i) {
						dataOutput.writeInt(((NamedItem)this.recentRegions.get(i)).index);
					}
					return;
				}
				return;
			}
			case 29: {
				dataOutput.writeBoolean(this.voiceEnabled);
				return;
			}
			case 30: {
				dataOutput.writeInt(this.routeCost);
				return;
			}
			case 31: {
				// Field 31 is written from the view's route mode and read back into routeMode.
				dataOutput.writeInt(this.worldView.getRouteMode());
				return;
			}
			case 32: {
				if (this.deviceId != null) {
					dataOutput.writeUTF(this.deviceId);
					return;
				}
				return;
			}
			case 47:
			case 44:
			case 45: {
				this.gpsReceiver.writeState(type, dataOutput);
				return;
			}
			case 48: {
				dataOutput.writeInt(this.errorCode);
				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Reads a fixed sequence of fields from one stream, so the stream's layout must follow this
	 * order exactly.
	 */
	public final void readSettings(final DataInputStream dataInputStream) throws IOException {
		readField(0, dataInputStream);
		readField(1, dataInputStream);
		// Field 27 is read before the locale fields. The constructor replaces the preferred region
		// id with the locale id only when it is still -1 after loading.
		readField(27, dataInputStream);
		readField(3, dataInputStream);
		readField(4, dataInputStream);
		readField(5, dataInputStream);
		readField(6, dataInputStream);
		readField(7, dataInputStream);
		readField(8, dataInputStream);
		// Four bytes between fields 8 and 9 are skipped without being read.
		dataInputStream.skipBytes(4);
		readField(9, dataInputStream);
		readField(10, dataInputStream);
		readField(11, dataInputStream);
	}

	/**
	 * Keeps the old value when the boot object reports no IMEI or an empty one.
	 */
	public final void saveDeviceId() {
		final String value;
		if ((value = this.midlet.getImei()) != null && value.length() > 0) {
			this.deviceId = value;
		}
	}

	/**
	 * True when no IMEI is reported or when it matches the saved one. A saved null with a reported
	 * IMEI gives false.
	 */
	public final boolean isDeviceIdUnchanged() {
		final String value;
		return (value = this.midlet.getImei()) == null || value.length() == 0 || value.equals(this.deviceId);
	}

	/**
	 * Returns "IMEI " plus the value only when the key is "imei"; otherwise null.
	 */
	public final String getDeviceLabel() {
		return this.midlet.getImeiKey().equals("imei") ? ("IMEI " + this.midlet.getImei()) : null;
	}

	public final MIDletBoot getMidlet() {
		return this.midlet.getMidletInstance();
	}

	static {
		// English comes first, and loadAvailableLocales keeps this order.
		availableLocales = new Language[] { defaultLocale, 
				new Language(Language.CZECH, "CS_midp"), 
				new Language(Language.DANISH, "DA_midp"),
				new Language(Language.GERMAN,  "DE_midp"), 
				new Language(Language.SPANISH,  "ES_midp"), 
				new Language(Language.FINNISH,  "FI_midp"), 
				new Language(Language.FRENCH,  "FR_midp"), 
				new Language(Language.ITALIAN,  "IT_midp"), 
				new Language(Language.HUNGARIAN,  "HU_midp"), 
				new Language(Language.DUTCH,  "NL_midp"), 
				new Language(Language.NORWEGIAN,  "NO_midp"), 
				new Language(Language.POLISH,  "PL_midp"), 
				new Language(Language.PORTUGUESE,  "PT_midp"), 
				new Language(Language.RUSSIAN,  "RU_midp"), 
				new Language(Language.SLOVENIAN,  "SL_midp"), 
				new Language(Language.SWEDISH,  "SV_midp"),
				Language.variant(Language.ZH_YUE_HANS, "_midp"),
				Language.variant(Language.ZH_YUE_HANT, "_midp"),
				Language.variant(Language.ZH_CMN_HANS, "_midp"),
				Language.variant(Language.ZH_CMN_HANT, "_midp")};
		fieldCodes = new int[] { 32, 9, 10, 11, 14, 16, 29, 30, 31, 0, 1, 27, 3, 4, 5, 
				6, 7, 8, 19, 20, 21, 22, 23, 24, 28, 47, 44, 45, 48 };
	}

}

/*
 * Reads an element tree from the stream with a MarkupTokenizer cursor that only moves forward:
 * enterChild descends, nextSibling advances, and getText and getAttribute read the current
 * element. Most public read methods first call readHeader, which descends to the body and handles
 * a server status reply; the matching parse method then reads the body and passes the values to
 * the given Route, RecordList, Waypoint, Inventory or user store. A missing required attribute,
 * text or child block raises ProtocolException, while server and local failures are reported
 * through resultCode and statusCode. readTopRegions, readUserCaps, readSearchHits,
 * readSearchHeadings and the skip methods read from wherever the cursor stands, so it must already
 * be on their element.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Reads one server response through a MarkupTokenizer cursor; resultCode is 0 on success, 1 after a
 * status_code element, 2 when a local store rejects the data, 3 when the response holds no
 * envelope and 4 when the server list must be refreshed.
 */
public final class ApiResponseParser {
	/**
	 * Cursor shared by every method; each method leaves it where the next read expects to start,
	 * so calls must follow the element order of the response.
	 */
	private MarkupTokenizer parser;
	private Settings session;

	public int resultCode;
	/**
	 * Set from the status_code element by handleStatusCode and stays -1 when none was read;
	 * readHeader compares it with -210 and -211.
	 */
	public int statusCode;
	/**
	 * Filled only by readHeader, from an auth_token sibling that follows a status_code element.
	 */
	public String authToken;
	public short refreshRequired;

	public ApiResponseParser(InputStream in, String encoding) throws IOException {
		this.session = Settings.getInstance();
		this.resultCode = 0;
		this.statusCode = -1;
		// The two tables give the tag and attribute names the tokenizer knows; every tag check in
		// this class uses ==, which matches only when getTagName returns the same String object as
		// the literal.
		this.parser = new MarkupTokenizer(
			ProtocolTables.tagNames,
			ProtocolTables.attributeNames
		);
		this.parser.open(in, encoding);
	}

	/**
	 * parseRoute runs only when readHeader found a body; otherwise the route is left untouched and
	 * resultCode tells why.
	 */
	public final void readRoute(Route route) throws ProtocolException, IOException {
		if (this.readHeader(false) == 0) {
			this.parseRoute(route);
		}
	}

	/**
	 * Under the route element the first child is either status_code or an info block, followed by
	 * a start entry and an end entry, each wrapping one search item; route.setInfo is called only
	 * after all three are read.
	 */
	public final void parseRoute(Route route) throws ProtocolException, IOException {
		String routeId = this.parser.getAttribute("route_id");
		this.expectBlock();
		if (this.handleStatusCode()) {
			this.parser.nextSibling();
			return;
		}
		String averageSpeedNbr = null;
		String totalTime = null;
		String routingVehicle = null;
		BoundingBox boundingBox = null;
		this.expectBlock();
		// Unknown tags in the info block are passed over, and any of the four values that are
		// absent stay null.
		do {
			String name = this.parser.getTagName();
			if (name == "average_speed_nbr") {
				averageSpeedNbr = this.parser.getText();
			} else if (name == "boundingbox") {
				boundingBox = this.readBoundingBox();
			} else if (name == "routing_vehicle") {
				routingVehicle = this.parser.getText();
			} else if (name == "total_time") {
				totalTime = this.parser.getText();
			}
		} while (this.parser.nextSibling());
		this.parser.nextSibling();
		this.expectBlock();
		SearchItem startItem = this.readSearchItem();
		// The empty loop skips whatever siblings remain at this level, and the following
		// nextSibling moves on at the enclosing level to the next entry.
		do {
		} while (this.parser.nextSibling());
		this.parser.nextSibling();
		this.expectBlock();
		SearchItem endItem = this.readSearchItem();
		do {
		} while (this.parser.nextSibling());
		this.parser.nextSibling();
		route.setInfo(routeId, totalTime, averageSpeedNbr, routingVehicle, startItem, endItem, boundingBox);
		this.parser.nextSibling();
	}

	/**
	 * Only the status part is read: a body whose first child is status_code sets statusCode and
	 * resultCode 1, and any other body is ignored.
	 */
	public final void parseStatus() throws ProtocolException, IOException {
		if (this.readHeader(false) != 0) {
			return;
		}
		this.expectBlock();
		this.handleStatusCode();
	}

	/**
	 * Passing true to readHeader clears the stored login when the server answers with a status
	 * code.
	 */
	public final boolean readLogin() throws ProtocolException, IOException, RecordStoreException {
		if (this.readHeader(true) == 0) {
			return this.parseLogin();
		}
		return false;
	}

	/**
	 * Returns true only when saveLogin returns 1; a result of -1 sets resultCode 2, and any other
	 * value gives false without changing resultCode.
	 */
	public final boolean parseLogin() throws ProtocolException, IOException, RecordStoreException {
		int transactionId = this.readTransactionId();
		String uin = this.parser.getAttribute("uin");
		if (!this.parser.enterChild()) {
			return false;
		}
		if (this.handleStatusCode()) {
			this.parser.nextSibling();
			return false;
		}
		String authToken = null;
		do {
			String name = this.parser.getTagName();
			if (name == "auth_token") {
				authToken = this.parser.getText();
			}
		} while (this.parser.nextSibling());
		// A missing auth_token, or one shorter than two characters, throws instead of returning
		// false.
		if (authToken == null || authToken.length() < 2) {
			throw new ProtocolException();
		}
		int result;
		if ((result = UserDataStore.getInstance().saveLogin(transactionId, uin, authToken)) == -1) {
			this.resultCode = 2;
			return false;
		} else if (result == 1) {
			return true;
		}
		return false;
	}

	public final String readCrcResult(
		RecordList records) throws ProtocolException, IOException {
		if (this.readHeader(false) == 0) {
			return this.parseCrcResult(records);
		}
		return null;
	}

	/**
	 * The crc attribute is returned for a status reply, for a transaction without a child block
	 * and after the changes are applied; null means clearTemporary failed and resultCode is 2.
	 */
	public final String parseCrcResult(
		RecordList records) throws ProtocolException, IOException {
		int transactionId = this.readTransactionId();
		String crc = this.parser.getAttribute("crc");
		boolean hasBlock = this.parser.enterChild();
		if (hasBlock && this.handleStatusCode()) {
			this.parser.nextSibling();
			return crc;
		}
		// clearTemporary must succeed before any add or delete below is applied; on failure the
		// remaining children are skipped unread.
		if (!records.clearTemporary(transactionId)) {
			this.resultCode = 2;
			if (hasBlock) {
				do {
				} while (this.parser.nextSibling());
			}
			return null;
		}
		if (!hasBlock) {
			return crc;
		}
		do {
			String name = this.parser.getTagName();
			// add_favorite_list holds one favourite element per child, delete_favorite_id_list
			// holds one numeric id per child, and other tags are ignored.
			if (name == "add_favorite_list") {
				this.expectBlock();
				do {
					this.readFavorite(transactionId, records);
				} while (this.parser.nextSibling());
			} else if (name == "delete_favorite_id_list") {
				this.expectBlock();
				do {
					CharBuffer idBuffer = this.parser.getTextBuffer();
					int id = ProtocolTables.parseNumber(idBuffer);
					records.removeById(transactionId, id);
				} while (this.parser.nextSibling());
			}
		} while (this.parser.nextSibling());
		return crc;
	}

	/**
	 * Three-way result: null when the current element has no crc_match attribute, otherwise a
	 * Boolean built from isTrue on its value.
	 */
	public final Boolean getCrcMatch() throws ProtocolException, IOException {
		Boolean crcMatch = null;
		CharBuffer value;
		if ((value = this.parser.getAttributeBuffer("crc_match")) != null) {
			crcMatch = new Boolean(value.isTrue());
		}
		return crcMatch;
	}

	/**
	 * Expected body: a numberfields attribute, category and name as the first two children, then
	 * info_field children, each with an info_type attribute and two text children.
	 */
	public final void readInfoFields(Waypoint wp) throws ProtocolException, IOException {
		if (this.readHeader(false) != 0) {
			return;
		}
		if (!this.parser.enterChild()) {
			return;
		}
		if (this.handleStatusCode()) {
			return;
		}

		int numberFields = this.readIntField("numberfields");
		this.expectBlock();
		String category = this.parser.getText();
		this.parser.nextSibling();
		String name = this.parser.getText();

		// A zero or negative count skips the info_field rows entirely and passes null labels.
		if (numberFields <= 0) {
			wp.setTranslations(category, name, null);
			return;
		}

		Vector rows = new Vector();
		int index = 0;
		// index counts info_field rows only, so sortIndex is the position among those rows; other
		// tags do not advance it.
		while (this.parser.nextSibling()) {
			String tag = this.parser.getTagName();
			if (tag == "info_field") {
				CharBuffer infoTypeBuffer = this.parser.getAttributeBuffer("info_type");
				String infoType = infoTypeBuffer.toString();
				int infoTypeCode = ProtocolTables.lookupCode(2, this.parser.getAttributeBuffer("info_type"));
				this.expectBlock();
				String[] row = new String[3];
				row[0] = this.parser.getText();
				this.parser.nextSibling();
				row[1] = this.parser.getText();
				row[2] = infoType;
				// Codes 0 and 1 reduce the value with digitsOnly and store it in wp.note, also
				// replacing the row text; code 2 records the row position in sortIndex. When
				// several rows match, the last one wins.
				switch (infoTypeCode) {
					case 0:
					case 1:
						String note = digitsOnly(row[1]);
						wp.note = note;
						row[1] = note;
						break;
					case 2:
						wp.sortIndex = index;
						break;
				}
				rows.addElement(row);
				index++;
				this.parser.nextSibling();
			}
		}

		String[][] labels = new String[rows.size()][];
		rows.copyInto(labels);
		wp.setTranslations(category, name, labels);
	}

	/**
	 * Returns null on a status code or top_region_crc_ok; otherwise a two-slot array with the
	 * NamedItem regions in [0] (left null when no list follows) and the top_region_crc attribute
	 * in [1].
	 */
	public final Object readTopRegions() throws ProtocolException, IOException {
		String crc = this.parser.getAttribute("top_region_crc");
		this.expectBlock();
		if (this.handleStatusCode() || this.parser.getTagName() == "top_region_crc_ok") {
			this.parser.nextSibling();
			return null;
		}
		// numberitems must be present, or ProtocolException is thrown, but its value is unused;
		// the array size comes from the children actually read.
		this.readIntField("numberitems");
		Object[] results = new Object[2];
		results[1] = crc;
		if (!this.parser.enterChild()) {
			this.parser.nextSibling();
			return results;
		}
		Vector regionList = new Vector();
		do {
			this.expectBlock();
			// Each region starts with id 0 and a null name, so missing children keep those
			// defaults.
			int regionId = 0;
			String name = null;
			do {
				String tag = this.parser.getTagName();
				if (tag == "top_region_id") {
					CharBuffer buf = this.parser.getTextBuffer();
					regionId = buf.parseInt();
				} else if (tag == "name_node") {
					name = this.parser.getText();
				}
			} while (this.parser.nextSibling());
			regionList.addElement(new NamedItem(0, regionId, name));
		} while (this.parser.nextSibling());
		NamedItem[] regions = new NamedItem[regionList.size()];
		regionList.copyInto(regions);
		results[0] = regions;
		this.parser.nextSibling();
		return results;
	}

	/**
	 * Both skip methods require a transaction_id and a child block, or they throw
	 * ProtocolException; a status_code child is still recorded in statusCode and resultCode.
	 */
	public final void skipTransaction() throws ProtocolException, IOException {
		this.readTransactionId();
		this.expectBlock();
		this.handleStatusCode();
		this.parser.nextSibling();
	}

	public final Object skipResult() throws ProtocolException, IOException {
		this.readTransactionId();
		this.expectBlock();
		this.handleStatusCode();
		this.parser.nextSibling();
		return null;
	}

	/**
	 * Collects user data from the children of the current element into a new PendingRequest; cap
	 * names are matched by their index in serviceNames, where index 1 only marks available and
	 * index 3 also enables the capability.
	 */
	public final PendingRequest readUserCaps() throws ProtocolException, IOException {
		this.expectBlock();
		PendingRequest config = new PendingRequest();
		do {
			String tag = this.parser.getTagName();
			if (tag == "user_id") {
				config.userId = this.parser.getText();
			} else if (tag == "cap") {
				CharBuffer buf = this.parser.getAttributeBuffer("name");
				switch (buf.indexOfAny(ProtocolTables.serviceNames)) {
					case 1:
						break;
					case 3:
						config.enableCapability();
						break;
					// In a switch nested inside a loop, continue goes to the loop condition, so
					// unknown capability names leave available unchanged.
					default:
						continue;
				}
				config.available = true;
			} else if (tag == "pin") {
				// The pin id comes from the id attribute and the pin text from the PIN attribute
				// of the same element.
				CharBuffer buf = this.parser.getAttributeBuffer("id");
				int pinId = ProtocolTables.parseNumber(buf);
				config.setPin(pinId, this.parser.getAttribute("PIN"));
			} else if (tag == "popup") {
				this.expectBlock();

				do {
					String innerTag = this.parser.getTagName();
					if (innerTag == "popup_message") {
						config.popupMessage = this.parser.getText();
					} else if (innerTag == "popup_once") {
						config.popupOnceMessage = this.parser.getText();
					} else if (innerTag == "popup_url") {
						// popupUrlType stores the position of url_type within urlTypes, as
						// returned by indexOfAny.
						CharBuffer buf = this.parser.getAttributeBuffer("url_type");
						config.popupUrlType = buf.indexOfAny(ProtocolTables.urlTypes);
						config.popupUrl = this.parser.getText();
					}
				} while (this.parser.nextSibling());
			}
		} while (this.parser.nextSibling());
		return config;
	}

	/**
	 * Keeps '+' and the digits 0 to 9 in their order, so "+1 (555) 010" becomes "+1555010"; an
	 * empty input gives an empty string.
	 */
	private static String digitsOnly(String s) {
		char[] filtered = new char[s.length()];
		int pos = 0;
		for (int i = 0; i != filtered.length; i++) {
			char c = s.charAt(i);
			if (c == '+' || (c >= '0' && c <= '9')) {
				filtered[pos++] = c;
			}
		}
		return new String(filtered, 0, pos);
	}

	/**
	 * numberitems is parsed but discarded, and the group count comes from the children; each child
	 * is read as one switch group, and the array goes to the connector together with the crc.
	 */
	private void readServerList() throws ProtocolException, IOException {
		CharBuffer buf = this.parser.getAttributeBuffer("numberitems");
		ProtocolTables.parseNumber(buf);
		String crc = this.parser.getAttribute("crc");
		Vector groupList = new Vector();
		this.expectBlock();
		do {
			ServerEntry group = this.readSwitchGroup();
			groupList.addElement(group);
		} while (this.parser.nextSibling());
		ServerEntry[] groups = new ServerEntry[groupList.size()];
		groupList.copyInto(groups);
		this.session.connector.setServers(crc, groups);
	}

	/**
	 * type is mapped through lookupCode table 4 and threshold is parsed from
	 * switch_group_threshold; the text of each child becomes one server string.
	 */
	private ServerEntry readSwitchGroup() throws ProtocolException, IOException {
		CharBuffer buf = this.parser.getAttributeBuffer("type");
		int type = ProtocolTables.lookupCode(4, buf);
		buf = this.parser.getAttributeBuffer("switch_group_threshold");
		int threshold = ProtocolTables.parseNumber(buf);
		buf = this.parser.getAttributeBuffer("numberitems");
		ProtocolTables.parseNumber(buf);
		Vector itemList = new Vector();
		this.expectBlock();
		do {
			itemList.addElement(this.parser.getText());
		} while (this.parser.nextSibling());
		String[] items = new String[itemList.size()];
		itemList.copyInto(items);
		return new ServerEntry(type, threshold, items);
	}

	private void readServerAuth() throws IOException {
		String crc = this.parser.getAttribute("crc");
		String token = this.parser.getText();
		this.session.connector.setServerAuth(crc, token);
	}

	/**
	 * On a status_code element, reads its number ("inf" gives -1), then steps to the next sibling
	 * to read the message, leaving the cursor there; callers stop reading the body when this
	 * returns true.
	 */
	private boolean handleStatusCode() throws ProtocolException, IOException {
		if (this.parser.getTagName() == "status_code") {
			this.statusCode = this.readIntValue();
			this.parser.nextSibling();
			String errorMsg = this.parser.getText();
			this.resultCode = 1;
			return true;
		}
		return false;
	}

	/**
	 * All four attributes are required on the current element, and a missing one throws
	 * ProtocolException; the cursor does not move.
	 */
	private BoundingBox readBoundingBox() throws ProtocolException, IOException {
		int northLat = this.readIntField("north_lat");
		int southLat = this.readIntField("south_lat");
		int eastLon = this.readIntField("east_lon");
		int westLon = this.readIntField("west_lon");
		return new BoundingBox(northLat, southLat, eastLon, westLon);
	}

	/**
	 * Favourite layout: id, name and description attributes; a first child whose own children are
	 * lat then lon; then sibling elements whose value, key and type attributes become the info
	 * rows added with the record.
	 */
	private void readFavorite(
		int transactionId, RecordList records) throws ProtocolException, IOException {
		int id = this.readIntField("id");
		String name = this.parser.getAttribute("name");
		String description = this.parser.getAttribute("description");
		this.expectBlock();
		this.expectBlock();
		int lat = this.readIntValue();
		this.parser.nextSibling();
		int lon = this.readIntValue();
		do {
		} while (this.parser.nextSibling());

		int count = 0;
		RingBuffer infoValues = new RingBuffer();
		// Each remaining sibling adds three strings (value, key, type), so row i begins at
		// infoValues index i*3; for example row 2 uses indices 6, 7 and 8.
		while (this.parser.nextSibling()) {
			String value = this.parser.getAttribute("value");
			infoValues.add(value);

			value = this.parser.getAttribute("key");
			infoValues.add(value);

			value = this.parser.getAttribute("type");
			infoValues.add(value);
			
			count++;
		}

		// When there are no info elements, infoFields stays null rather than becoming an empty
		// array.
		String[][] infoFields = null;
		if (count != 0) {
			infoFields = new String[count][3];
			int pos = 0;
			for (int i = 0; i < count; i = i + 1) {
				pos = i * 3;
				infoFields[i][0] = (String) infoValues.get(pos);
				infoFields[i][1] = (String) infoValues.get(pos + 1);
				infoFields[i][2] = (String) infoValues.get(pos + 2);
			}
		}

		records.addRecord(transactionId, id, name, description, lat, lon, infoFields);
	}

	/**
	 * Area name and id come from the first two children, and location_name is read only from the
	 * third; the type comes from lookupCode table 0. LabelPair receives the id before the name.
	 */
	private LabelPair readSearchArea() throws ProtocolException, IOException {
		CharBuffer buf = this.parser.getAttributeBuffer("search_area_type");
		int type = ProtocolTables.lookupCode(0, buf);
		this.expectBlock();
		String areaName = this.parser.getText();
		this.parser.nextSibling();
		String areaId = this.parser.getText();
		String label = null;
		if (this.parser.nextSibling()) {
			String innerTag = this.parser.getTagName();
			if (innerTag == "location_name") {
				label = this.parser.getText();
			}
			do {
			} while (this.parser.nextSibling());
		}
		return new LabelPair(type, areaId, areaName, label);
	}

	/**
	 * The first two children are always name then id; later children may give location_name, lat
	 * and lon in any order, with lat and lon 0 when absent and -1 for "inf". lookupCode table 1
	 * picks the class, and 3 and 4 both build a PlaceItem with first argument 0 or 1.
	 */
	private SearchItem readSearchItem() throws ProtocolException, IOException {
		String itemName = null;
		String itemId = null;
		String locationName = null;
		int latitude = 0;
		int longitude = 0;
		CharBuffer buf = this.parser.getAttributeBuffer("search_item_type");
		int type = ProtocolTables.lookupCode(1, buf);
		String icon = this.parser.getAttribute("image");
		this.expectBlock();
		itemName = this.parser.getText();
		this.parser.nextSibling();
		itemId = this.parser.getText();
		while (this.parser.nextSibling()) {
			String tag = this.parser.getTagName();
			if (tag == "location_name") {
				locationName = this.parser.getText();
			} else if (tag == "lat") {
				latitude = this.readIntValue();
			} else if (tag == "lon") {
				longitude = this.readIntValue();
			}
		}
		SearchItem item = null;
		switch (type) {
			case 0:
				item = new TitledEntry(itemId, itemName, locationName, latitude, longitude);
				break;
			case 1:
				item = new Waypoint(itemId, itemName, locationName, latitude, longitude);
				break;
			case 2:
				item = new LabeledWaypoint(itemId, itemName, locationName, latitude, longitude);
				break;
			case 3:
				item = new PlaceItem(0, itemId, itemName, locationName, latitude, longitude);
				break;
			case 4:
				item = new PlaceItem(1, itemId, itemName, locationName, latitude, longitude);
				break;
		}
		// The image attribute, when present, is stored in displayName.
		if (icon != null) {
			item.displayName = icon;
		}
		return item;
	}

	// "inf" stands for an unbounded value and is read as -1
	private int readIntValue() throws ProtocolException, IOException {
		CharBuffer value;
		if ((value = this.parser.getTextBuffer()) == null) {
			throw new ProtocolException();
		}
		if (value.matches("inf")) {
			return -1;
		}
		return ProtocolTables.parseNumber(value);
	}

	/**
	 * Unlike readIntValue, there is no "inf" check: the attribute must be present and is parsed as
	 * a plain number.
	 */
	private int readIntField(
		String name) throws ProtocolException, IOException {
		CharBuffer value;
		if ((value = this.parser.getAttributeBuffer(name)) == null) {
			throw new ProtocolException();
		}
		return ProtocolTables.parseNumber(value);
	}

	/**
	 * The value is advanced by skip(2) before parsing, so its first two positions are not part of
	 * the id; a missing attribute throws ProtocolException.
	 */
	public final int readTransactionId() throws ProtocolException, IOException {
		CharBuffer value;
		if ((value = this.parser.getAttributeBuffer("transaction_id")) == null) {
			throw new ProtocolException();
		}
		return ProtocolTables.parseNumber(value.skip(2));
	}

	/**
	 * Used where a child block is required; the plain enterChild calls elsewhere handle blocks
	 * that may be absent.
	 */
	private void expectBlock() throws ProtocolException, IOException {
		if (!this.parser.enterChild()) {
			throw new ProtocolException();
		}
	}

	/**
	 * The transaction must be known to the inventory, or resultCode becomes 2 and nothing is read.
	 * Each search_hit_list is matched to a slot by the heading's position in searchDescriptor;
	 * unknown headings are skipped, and a total of 0 clears the slot.
	 */
	public final void readSearchHits(
		Inventory inventory) throws ProtocolException, IOException {
		int transactionId = this.readTransactionId();
		if (!inventory.hasTransactionId(transactionId)) {
			this.resultCode = 2;
			return;
		}

		if (!this.parser.enterChild()) {
			return;
		}
		if (this.handleStatusCode()) {
			this.parser.nextSibling();
			return;
		}
		do {
			String tag = this.parser.getTagName();
			if (tag == "search_hit_list") {
				int hits = this.readIntField("numberitems");
				int totalhits = this.readIntField("total_numberitems");

				int heading = this.readIntField("heading");
				ItemTable headings = this.session.searchDescriptor;
				int seq = headings.indexOfId(heading);
				// continue in this do-while jumps to the nextSibling condition and moves on to the
				// next list.
				if (seq == -1) {
					continue;
				}
				if (totalhits == 0) {
					inventory.clearAt(seq);
					continue;
				}

				Vector results = new Vector();
				if (this.parser.enterChild()) {
					do {
						String innerTag = this.parser.getTagName();

						// Any child not named search_item is read as a search area.
						if (innerTag == "search_item") {
							SearchItem item = this.readSearchItem();
							results.addElement(item);
						} else {
							LabelPair result = this.readSearchArea();
							results.addElement(result);
						}
					} while (this.parser.nextSibling());
				} else {
					inventory.addEntries(seq, 0, 0, results);
				}

				inventory.addEntries(seq, hits, totalhits, results);
			}
		} while (this.parser.nextSibling());
	}

	/**
	 * Returns null on a status code or crc_ok; otherwise builds an ItemTable sized by the optional
	 * length attribute (0 when absent) and fills one row per round element, in order.
	 */
	public final ItemTable readSearchHeadings() throws ProtocolException, IOException {
		this.readTransactionId();
		String crc = this.parser.getAttribute("crc");
		CharBuffer lengthBuffer = this.parser.getAttributeBuffer("length");
		int length = 0;
		if (lengthBuffer != null) {
			length = ProtocolTables.parseNumber(lengthBuffer);
		}
		this.expectBlock();
		if (this.handleStatusCode() || this.parser.getTagName() == "crc_ok") {
			this.parser.nextSibling();
			return null;
		}

		int index = 0;
		ItemTable headings = new ItemTable(crc, length);
		do {
			int round = 0;
			int heading = 0;

			CharBuffer roundBuffer = this.parser.getAttributeBuffer("round");
			if (roundBuffer == null) {
				throw new ProtocolException();
			}
			round = roundBuffer.parseInt();

			CharBuffer headingBuffer = this.parser.getAttributeBuffer("heading");
			if (headingBuffer == null) {
				throw new ProtocolException();
			}
			heading = headingBuffer.parseInt();

			// The result of enterChild is not checked; the first child's text is the description,
			// and later children may give top_region_id (default -1) and image_name (default
			// empty).
			this.parser.enterChild();

			String description = this.parser.getText();

			int regionId = -1;
			String icon = "";
			while (this.parser.nextSibling()) {
				String tag = this.parser.getTagName();
				if (tag == "top_region_id") {
					regionId = this.parser.getTextBuffer().parseInt();
				} else if (tag == "image_name") {
					icon = this.parser.getText();
				}
			}

			headings.set(index++, round, heading, description, regionId, icon);
			// The heading loop ends when no more round siblings remain.
			if (!this.parser.nextSibling()) {
				break;
			}
		} while (true);
		return headings;
	}

	/**
	 * Moves to the next sibling and reads its transaction_id, returning 0 when there is no further
	 * sibling.
	 */
	public final int readOptionalTransactionId() throws ProtocolException, IOException {
		if (this.parser.nextSibling()) {
			return this.readTransactionId();
		}
		return 0;
	}

	// Returns 0 when the response carries a body to read, -1 otherwise
	public final int readHeader(
		boolean reloginOnError) throws ProtocolException, IOException {
		System.gc();
		// Two levels must be entered to reach the first body element; if either is missing, the
		// response has no envelope and resultCode becomes 3.
		if (!this.parser.enterChild() || !this.parser.enterChild()) {
			this.resultCode = 3;
			return -1;
		}
		// A first element other than status_code is a normal body, so 0 is returned with the
		// cursor on it; a status reply always returns -1 after its remaining siblings are scanned.
		if (this.handleStatusCode()) {
			if (reloginOnError) {
				UserDataStore.getInstance().setLogin("");
			}
		} else {
			return 0;
		}
		boolean hasServerList = false;
		boolean hasServerAuth = false;
		while (this.parser.nextSibling()) {

			String tag = this.parser.getTagName();
			if (tag == "status_uri") {
				this.parser.getAttribute("href");
			} else if (tag == "auth_token") {
				this.authToken = this.parser.getText();
			} else if (tag == "server_list") {
				this.readServerList();
				hasServerList = true;
			} else if (tag == "server_auth_bob") {
				this.readServerAuth();
				hasServerAuth = true;
			}
		}
		// Status -210 with neither server_list nor server_auth_bob, or -211 without server_list,
		// sets resultCode 4 and refreshRequired 1; any other status keeps resultCode 1.
		if (this.statusCode == -210 && !hasServerList && !hasServerAuth) {
			this.refreshRequired = 1;
			this.resultCode = 4;
			return -1;
		} else if (this.statusCode == -211 && !hasServerList) {
			this.refreshRequired = 1;
			this.resultCode = 4;
			return -1;
		}
		return -1;
	}
}

/*
 * Converts protocol text to numbers and codes, and back again. parseNumber reads an int and
 * reports any bad input as ProtocolException. lookupCode and codeToName translate between category
 * names and codes through two private tables, categoryValues and categoryCodes. The rows of these
 * two tables share a table index and are read position by position, so a name's position in its
 * row selects its code. The public string arrays list the service, URL-type, tag and attribute
 * names.
 */
package unnamed;

public final class ProtocolTables {

    /**
     * Null text and a NumberFormatException from parseInt both end as the same ProtocolException,
     * so callers catch one type.
     */
    public static final int parseNumber (final CharBuffer text) throws ProtocolException {
		if (text == null) {
			throw new ProtocolException();
		}
		try {
			return text.parseInt();
		} catch (NumberFormatException e) {
			throw new ProtocolException();
		}
    	
    }

	/**
	 * Returns -1 only for a null name; an unknown name is never rejected.
	 */
	public static final int lookupCode (final int table, final CharBuffer name) {
		if (name == null) {
			return -1;
		}
		final int found;
		if ((found = name.indexOfAny(categoryValues[table])) != -1) {
			return categoryCodes[table][found];
		}
		return categoryCodes[table][categoryCodes[table].length - 1];
	}

    /**
     * Scans from the end of the name row backwards, comparing codes at the same positions. Only
     * the first names.length codes are checked, so table 4's fallback -2 is never matched and
     * throws IllegalArgumentException. Example: table 1, code 2 returns "person".
     */
    public static final String codeToName (final int table, final int code) {
    	final String[] names;
    	int size;
    	for (size = (names = categoryValues[table]).length; size != 0;) {
			if (code == categoryCodes[table][--size]) {
				return names[size];
			}
    	}
		throw new IllegalArgumentException();
    }

    // Codes for the names in categoryValues; the last code of a row is used when no name matches.
    private static final int[][] categoryCodes = new int[][] {
        {0, 1, 2, 3},
        {0, 1, 2, 3, 4},
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 2, 3, -2},
    };
    
    public static final String[] serviceNames = { "gps", "locator", "route", "fleet", "traffic" };
    public static final String[] urlTypes = { "yes_no", "goto_or_exit" };

    public static final String[] tagNames = {
        "user_id",
        "user_track_add_reply",
        "pin",
        "cap",
        "fav_info",
        "server_list",
        "server_auth_bob",
        "popup",
        "popup_message",
        "popup_once",
        "popup_url",
        "average_speed_nbr",
        "routing_vehicle",
        "total_time",
        "status_code",
        "description",
        "boundingbox",
        "location_name",
        "info_field",
        "auth_token",
        "search_item",
        "name",
        "add_favorite_list",
        "delete_favorite_id_list",
        "search_area",
        "lat",
        "lon",
        "position_item",
        "top_region_id",
        "name_node",
        "ext_services_crc_ok",
        "top_region_crc_ok",
        "header",
        "body",
        "compact_search_reply",
        "search_hit_list",
        "crc_ok",
        "image_name",
        "status_uri",
    };

    public static final String[] attributeNames = {
        "PIN",
        "key",
        "value",
        "url_type",
        "crc",
        "uin",
        "id",
        "name",
        "route_id",
        "north_lat",
        "south_lat",
        "east_lon",
        "west_lon",
        "search_area_type",
        "search_item_type",
        "transaction_id",
        "numberfields",
        "info_type",
        "description",
        "numberitems",
        "total_numberitems",
        "type",
        "top_region_crc",
        "switch_group_threshold",
        "status_line",
        "heading",
        "round",
        "length",
        "crc_match",
        "image",
        "href",
    };

    /**
     * Row i pairs with categoryCodes row i. Where a code row is longer, such as rows 2, 3 and 4,
     * its extra trailing codes have no name and are reached only through the lookupCode fallback.
     */
    private static final String[][] categoryValues = new String[][] {
        {"municipal", "city", "citypart", "other"},
        {"street", "pointofinterest", "person", "misc", "other"},
        {"phone_number", "mobile_phone", "image_url"},
        {"string", "number", "choice"},
        {"server", "backup", "config", "map"},
    };
}

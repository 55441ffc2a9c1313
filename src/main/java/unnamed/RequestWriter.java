/*
 * Writes XML request documents to the stream through one XmlWriter. A full request opens with
 * writeAuthHeader, which starts the document, leaves the root element open and writes an auth
 * element. Next comes one transaction element started by beginTransaction, and endAll or
 * endRequest then closes every open tag. Some methods write a whole document: writeRouteRequest,
 * writeMapRequest, writeRouteMessage, writeFavoritesSync, writeRegistration, writeUserAuth and
 * writePoiInfo. The others write only one transaction element with a caller-supplied id, so the
 * caller must write the header before them and close the document after. Every attribute of an
 * element is written before any of its child elements.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import wmmg.MIDletBoot;

public final class RequestWriter {
    private XmlWriter writer;
    private UserDataStore userData;
    /**
     * The locale code of the settings, sent as both the client language and the language elements.
     */
    public final String language;
    private Settings settings;
    /**
     * The stored login; it is sent as the uin attribute or element, and some methods leave it out
     * when it is empty.
     */
    public String uin;
    /**
     * The transaction id for methods that do not take one.
     */
    public int requestId;

    /**
     * Only binds the stream and encoding; nothing is written until a write method runs.
     */
    public RequestWriter(OutputStream stream, String encoding,
            int requestId)
            throws IOException {
        this.userData = UserDataStore.getInstance();
        this.settings = Settings.getInstance();
        this.language = this.settings.locale.code;
        this.uin = this.userData.login;
        this.writer = new XmlWriter();
        this.writer.setOutput(stream, encoding);
        this.requestId = requestId;
    }

    /**
     * max_hits is always 20, and heading is left out when it is -1.
     */
    public final void writeSearchRequest(Inventory query,
            int transactionId, int startIndex, int endIndex, int round, int heading)
            throws IOException {
        this.beginTransaction("compact_search_request", transactionId);
        this.writer.attribute("start_index", startIndex);
        this.writer.attribute("end_index", endIndex);
        this.writer.attribute("max_hits", 20);
        this.writer.attribute("language", this.language);
        this.writer.attribute("round", round);
        String queryText;
        if (heading != -1) {
            this.writer.attribute("heading", heading);
        }

        if ((queryText = query.title) == null) {
            queryText = "";
        }

        // When enabled is set, the title goes out as the category name with an empty item query;
        // otherwise it is the item query itself.
        if (query.enabled) {
            this.writeNamedString("search_item_query", "");
            this.writeNamedString("category_name", queryText);
        } else {
            this.writeNamedString("search_item_query", queryText);
        }

        if ((queryText = query.name) == null) {
            queryText = "";
        }

        // The area is chosen in this order: the selected entry when selectedItem is not -1, then,
        // if not locked, the name as free text together with the owner's index as top_region_id,
        // and otherwise the receiver's current encoded position.
        if (query.selectedItem != -1) {
            this.writeSearchArea(query.getSelectedEntry());
        } else if (!query.locked) {
            this.writer.startTag("search_area_query");
            this.writer.text(queryText);
            this.writer.endTag("search_area_query");
            this.writer.startTag("top_region_id");
            this.writer.text(query.owner.index);
            this.writer.endTag("top_region_id");
        } else {
            this.writePosition(GpsReceiver
                    .getInstance().encodedLat, GpsReceiver
                    .getInstance().encodedLon);
        }

        this.writer.endTag("compact_search_request");
    }

    /**
     * Writes a complete document, using requestId as the transaction id.
     */
    public final void writeRouteRequest(Route route)
            throws IOException {
        this.writeAuthHeader(false);
        this.writeRouteBody(route, this.requestId);
        this.writer.endAll();
    }

    public final void writeRouteBody(Route route, int transactionId)
            throws IOException {
        this.beginTransaction("route_request", transactionId);
        this.writer.startTag("route_request_header");
        // previous_route_id and reroute_reason are written only when the route reports an end
        // name; they come from endName and startName.
        if (route.hasEndName()) {
            this.writer
                    .attribute("previous_route_id", route.endName);

            this.writer.attribute("reroute_reason",
                    route.startName);

        }

        this.writer.startTag("route_preferences");
        this.writer.attribute("route_description_type",
                "normal");

        this.writer.attribute("route_items", false);
        this.writer.startTag("route_settings");
        this.writer.attribute("route_vehicle", this.settings
                .getVehicleType());

        // Both avoid flags are written as the negation of the settings' allow queries.
        this.writer.attribute("avoid_toll_road", !this.settings
                .allowsFerries());

        this.writer.attribute("avoid_highway", !this.settings
                .allowsHighways());

        // The cost element's tag name comes from the settings and always holds the value 1.
        this.writeNamedInt(this.settings.getCostName(), 1);
        this.writeNamedString("language", this.language);
        this.writer.endTag("route_settings");
        this.writer.endTag("route_preferences");
        this.writer.endTag("route_request_header");
        // Start and end each go in their own routeable_item_list, with the start first.
        this.writer.startTag("routeable_item_list");
        this.writeLocation(route.start);
        this.writer.endTag("routeable_item_list");
        this.writer.startTag("routeable_item_list");
        this.writeLocation(route.end);
        this.writer.endTag("routeable_item_list");
        this.writer.endTag("route_request");
    }

    public final void writeMapRequest(int lat, int lon,
            String name, String emailAddress, String signature)
            throws IOException {
        this.writeEmailRequest(emailAddress, "Map");
        this.writer.startTag("local_map_data");
        this.writeNamedString("language", this.language);
        this.writeNamedString("signature", signature);
        // Spans 100000 units on each side of the point; for example, lat 500000 and lon 200000
        // give north 600000, west 100000, south 400000 and east 300000.
        this.writeBoundingBox(100000 + lat, lon - 100000,
                lat - 100000, 100000 + lon);

        this.writeNamedString("local_map_string", name);
        this.writer.startTag("map_symbol_list");
        this.writer.startTag("map_symbol_item");
        this.writer.attribute("href", "");
        this.writePosition(lat, lon);
        this.writeNamedString("name", name);
        // Closes the open symbol item and list, the map data, the email request and the root in
        // one call.
        this.writer.endAll();
    }

    public final void writeRouteMessage(Route route,
            String emailAddress, String signature)
            throws IOException {
        this.writeEmailRequest(emailAddress, "Route");
        this.writer.startTag("route_message_data");
        this.writer.attribute("route_id", route.name);
        this.writeNamedString("language", this.language);
        this.writeNamedString("signature", signature);
        this.writeNamedString("originString", route.startItem
                .getDescription());

        // Both location strings are sent as a single space.
        this.writeNamedString("originLocationString", " ");
        this.writeNamedString("destinationString", route.endItem
                .getDescription());

        this.writeNamedString("destinationLocationString",
                " ");

        this.writer.endAll();
    }

    /**
     * Passes on the result of writeFavoritesRequest. The document is closed even when that result
     * is the failure code, though then only the header is inside it.
     */
    public final int writeFavoritesSync(RecordList favorites)
            throws IOException {
        this.writeAuthHeader(false);
        int result = this.writeFavoritesRequest(favorites,
                this.requestId);

        this.endRequest();
        return result;
    }

    /**
     * loadAll fills three buffers: ids to delete, ContactItems to add, and known ids. If it
     * returns false, the method returns 131072 and writes nothing; otherwise it returns 0. Each
     * list element is written only when its buffer is not empty.
     */
    public final int writeFavoritesRequest(
            RecordList favorites, int transactionId)
            throws IOException {
        RingBuffer deleted = new RingBuffer(10);
        RingBuffer added = new RingBuffer(10);
        RingBuffer known = new RingBuffer(20);
        if (!favorites.loadAll(transactionId, deleted, added, known)) {
            return 131072;
        } else {
            this.beginTransaction("user_favorites_request", transactionId);
            this.writer.attribute("sync_favorites", true);
            this.writer.attribute("position_system", "MC2");
            this.writer.attribute("fav_info_in_desc", false);
            if (known.count > 0) {
                this.writer.startTag("favorite_id_list");

                for (int index = 0, count = known.count; index < count; ++index) {
                    this.writeNamedString("favorite_id",
                            (String) known.get(index));
                }

                this.writer.endTag();
            }

            if (deleted.count > 0) {
                this.writer.startTag("delete_favorite_id_list");

                for (int index = 0, count = deleted.count; index < count; ++index) {
                    this.writeNamedString("favorite_id",
                            (String) deleted.get(index));
                }

                this.writer.endTag("delete_favorite_id_list");
            }

            if (added.count > 0) {
                this.writer.startTag("add_favorite_list");

                for (int index = 0, count = added.count; index < count; ++index) {
                    ContactItem item = (ContactItem) added
                            .get(index);
                    this.writer.startTag("favorite");
                    // New favorites are sent with id 0 and with an empty short name, category and
                    // icon name.
                    this.writer.attribute("id", 0);
                    this.writer.attribute("name", item.name);
                    this.writer.attribute("short_name", "");
                    this.writer.attribute("description", item.description);
                    this.writer.attribute("category", "");
                    this.writer.attribute("map_icon_name", "");
                    this.writeRoutePosition(item);
                    // A null extras array writes no fav_info elements.
                    String[][] extras = item.extras;
                    if (extras != null) {
                        // each row holds value, key and type
                        for (int row = 0; row < extras.length; ++row) {
                            this.writer.startTag("fav_info");
                            this.writer.attribute("type", extras[row][2]);
                            this.writer.attribute("key", extras[row][1]);
                            this.writer.attribute("value", extras[row][0]);
                            this.writer.endTag("fav_info");
                        }
                    }

                    this.writer.endTag("favorite");
                }

                this.writer.endTag("add_favorite_list");
            }

            this.writer.endTag("user_favorites_request");
            return 0;
        }
    }

    public final void writeFavoritesCrc(String crc, int transactionId)
            throws IOException {
        this.beginTransaction("user_favorites_crc_request", transactionId);
        this.writer.attribute("crc", crc);
        this.writer.endTag("user_favorites_crc_request");
    }

    /**
     * Every part is optional: the activation code when it is non-null, uin when it is not empty,
     * may_use only when false, the phone, name and email when non-null, and the opt_in element
     * when optIn is set. The hardware id goes last.
     */
    public final void writeRegistration(String activationCode,
            boolean mayUse, String phoneNumber, String name,
            String email, boolean optIn)
            throws IOException {
        this.beginActivation();
        if (activationCode != null) {
            this.writer.attribute("activation_code", activationCode);
        }

        if (this.uin.length() != 0) {
            this.writer.attribute("uin", this.uin);
        }

        if (!mayUse) {
            this.writer.attribute("may_use", mayUse);
        }

        if (phoneNumber != null) {
            this.writeNamedString("phone_number", phoneNumber);
        }

        if (name != null) {
            this.writeNamedString("name", name);
        }

        if (email != null) {
            this.writeNamedString("email", email);
        }

        if (optIn) {
            this.writer.startTag("opt_in");
            this.writer.attribute("name", "prod-info");
            this.writer.endTag();
        }

        this.writeHardwareId();
        this.writer.endAll();
    }

    /**
     * The activation code is sent empty; crc is an attribute and authData is the text of the same
     * element.
     */
    public final void writeActivation(String crc,
            String authData, int transactionId)
            throws IOException {
        this.beginTransaction("activate_request", transactionId);
        this.writer.attribute("activation_code", "");
        this.writer.startTag("server_auth_bob");
        this.writer.attribute("crc", crc);
        this.writer.text(authData);
        this.writer.endTag("server_auth_bob");
        this.writer.endTag("activate_request");
    }

    public final void writeUserAuth()
            throws IOException {
        this.beginActivation();
        if (this.uin.length() != 0) {
            this.writer.attribute("uin", this.uin);
        }

        this.writeHardwareId();
        this.writer.endAll();
    }

    public final void writePoiInfo(Waypoint poi)
            throws IOException {
        this.beginAuthRequest("poi_info_request");
        this.writeSearchItem(poi);
        this.writeNamedString("language", this.language);
        this.writer.endAll();
    }

    /**
     * Time is sent in whole seconds, for example 1500 ms becomes 1; each record's position can
     * include an angle taken from its flags.
     */
    public final void writeTrackAdd(StoredRecord[] records,
            int transactionId)
            throws IOException {
        this.beginTransaction("user_track_add_request", transactionId);
        this.writeNamedString("uin", this.uin);

        for (int index = 0; index < records.length; ++index) {
            this.writer.startTag("user_track_item");
            this.writer.attribute("time",
                    (int) (records[index].timestamp / 1000L));

            this.writer.attribute("source", "");
            this.writeRoutePosition(records[index]);
            this.writer.endTag("user_track_item");
        }

        this.writer.endTag("user_track_add_request");
    }

    public final void writeUserRequest(PendingRequest request,
            int transactionId)
            throws IOException {
        this.beginTransaction("user_request", transactionId);
        this.writer.startTag("user");
        this.writer.attribute("uin", this.uin);
        String newPassword;
        // The id field of the request is sent as the new password when it is not null.
        if ((newPassword = request.id) != null) {
            this.writeNamedString("new_password", newPassword);
        }

        String pin;
        int pinId;
        // A pin element is written only when the request carries a pin.
        if ((pin = request.pin) != null) {
            pinId = request.pinId;
            this.writer.startTag("pin");
            this.writer.attribute("id", pinId);
            // an empty PIN removes the stored one
            if (pin.length() == 0) {
                this.writer.startTag("delete");
                this.writer.endTag();
            } else {
                this.writer.attribute("PIN", pin);
                this.writer.attribute("comment",
                        "set by RoamlyNav");

            }

            this.writer.endTag();
        }

        this.writer.endTag("user");
        this.writer.endTag("user_request");
    }

    public final void writeUserCapabilities(int transactionId)
            throws IOException {
        this.beginTransaction("user_cap_request", transactionId);
        this.writer.endTag("user_cap_request");
    }

    public final void writeTopRegion(String crc, int transactionId)
            throws IOException {
        this.beginTransaction("top_region_request", transactionId);
        this.writer.attribute("top_region_crc", crc);
        this.writer.startTag("top_region_request_header");
        this.writer.attribute("position_system", "MC2");
        this.writeNamedString("language", this.language);
        this.writer.endTag("top_region_request_header");
        this.writer.endTag("top_region_request");
    }

    /**
     * The auth header always uses the current requestId as the transaction id.
     */
    private void beginAuthRequest(String tagName)
            throws IOException {
        this.writeAuthHeader(false);
        this.beginTransaction(tagName, this.requestId);
    }

    /**
     * Opens the header in activation form, with no uin or token, and then the activate_request
     * element that the callers complete.
     */
    private void beginActivation()
            throws IOException {
        this.writeAuthHeader(true);
        this.beginTransaction("activate_request",
                this.requestId);

    }

    private void writeBoundingBox(int northLat, int westLon,
            int southLat, int eastLon)
            throws IOException {
        this.writer.startTag("boundingbox");
        this.writer.attribute("north_lat", northLat);
        this.writer.attribute("west_lon", westLon);
        this.writer.attribute("south_lat", southLat);
        this.writer.attribute("east_lon", eastLon);
        this.writer.attribute("position_sytem", "MC2");
        this.writer.endTag("boundingbox");
    }

    private void writeEmailRequest(String emailAddress, String subject)
            throws IOException {
        this.beginAuthRequest("email_request");
        this.writer.startTag("email_request_header");
        this.writer.attribute("image_format", "gif");
        this.writer.attribute("message_type", "html");
        this.writeNamedString("email_address", emailAddress);
        this.writeNamedString("subject", new StringBuffer()
                .append(subject).append(" from Roamly").toString());

        this.writeNamedString("return_email_address",
                "noreply@roamly.example");

        this.writer.endTag("email_request_header");
    }

    /**
     * A SearchItem is sent by its itemId alone; any other Bounds is sent as coordinates.
     */
    private void writeLocation(Bounds location)
            throws IOException {
        if (location instanceof SearchItem) {
            this.writeSearchItem((SearchItem) location);
        } else {
            this.writeRoutePosition(location);
        }

    }

    private void writeSearchArea(LabelPair area)
            throws IOException {
        this.writer.startTag("search_area");
        // The type attribute is the name that ProtocolTables gives for table 0 and the area's
        // index; the name element comes from primary and areaid from name.
        this.writer.attribute("search_area_type",
                ProtocolTables.codeToName(0, area.index));

        this.writeNamedString("name", area.primary);
        this.writeNamedString("areaid", area.name);
        this.writer.endTag("search_area");
    }

    private void writeSearchItem(SearchItem item)
            throws IOException {
        this.writer.startTag("search_item");
        // The type is always "street" and the name element is always empty; only itemId identifies
        // the item.
        this.writer.attribute("search_item_type", "street");
        this.writeNamedString("name", "");
        this.writeNamedString("itemid", item.itemId);
        this.writer.endTag("search_item");
    }

    private void writePosition(int lat, int lon)
            throws IOException {
        this.writer.startTag("position_item");
        this.writer.attribute("position_system", "MC2");
        this.writeNamedInt("lat", lat);
        this.writeNamedInt("lon", lon);
        this.writer.endTag("position_item");
    }

    private void writeRoutePosition(Bounds position)
            throws IOException {
        this.writer.startTag("position_item");
        this.writer.attribute("position_system", "MC2");
        this.writeNamedInt("lat", position.getLatitude());
        this.writeNamedInt("lon", position.getLongitude());
        // An angle is written only for a StoredRecord whose flags are not -1.
        short angle = -1;
        if (position instanceof StoredRecord) {
            angle = ((StoredRecord) position).flags;
            if (angle != -1) {
                this.writeNamedInt("angle", angle);
            }
        }

        this.writer.endTag("position_item");
    }

    /**
     * Writes a complete element containing only the text; writeNamedInt below does the same for an
     * int.
     */
    private void writeNamedString(String tagName, String value)
            throws IOException {
        this.writer.startTag(tagName);
        this.writer.text(value);
        this.writer.endTag();
    }

    private void writeNamedInt(String tagName, int value)
            throws IOException {
        this.writer.startTag(tagName);
        this.writer.text(value);
        this.writer.endTag();
    }

    public final void writeSearchDescription(ItemTable table,
            int transactionId)
            throws IOException {
        this.beginTransaction("search_desc_request",
                transactionId);

        // An empty crc is sent when there is no table or the table has no crc.
        if (table != null && table.crc != null) {
            this.writer.attribute("crc", table.crc);
        } else {
            this.writer.attribute("crc", "");
        }

        this.writer.attribute("language", this.language);
        this.writer.endTag("search_desc_request");
    }

    private void writeHardwareId()
            throws IOException {
        MIDletBoot midlet = this.settings.getMidlet();
        String hardwareId;
        // The hardware_id element is left out when getImei gives null or an empty string.
        if ((hardwareId = midlet.getImei()) != null && hardwareId.length() != 0) {
            this.writer.startTag("hardware_id");
            this.writer.attribute("type", midlet.getImeiKey());
            this.writer.text(hardwareId);
            this.writer.endTag();
        }

    }

    /**
     * Starts the document, so it is called once per writer, before any transaction element. The
     * root element stays open for the transaction that follows. In activation form the auth
     * element holds only an empty auth_activate_request; otherwise it holds uin and the stored
     * password as auth_token.
     */
    public final void writeAuthHeader(boolean activation)
            throws IOException {
        this.writer.startDocument(null, null);
        this.writer.writeDoctype("isab-mc2");
        this.writer.startTag("isab-mc2");
        this.writer.startTag("auth");
        this.writer.attribute("indentingandlinebreaks", false);
        this.writer.attribute("client_type", "jn-6-semcse");
        this.writer.attribute("client_lang", this.language);
        this.writer.attribute("server_list_crc",
                this.settings.connector.serverKey);

        this.writer.attribute("server_auth_bob_crc",
                this.settings.connector.authCrc);

        if (activation) {
            this.writer.startTag("auth_activate_request");
            this.writer.endTag("auth_activate_request");
        } else {
            this.writeNamedString("uin", this.uin);
            this.writeNamedString("auth_token", this.userData.password);
        }

        this.writer.endTag("auth");
    }

    public final void endRequest()
            throws IOException {
        this.writer.endAll();
    }

    /**
     * Leaves the element open so the caller can add attributes and children; the id is "ID"
     * followed by the number, so 42 becomes "ID42".
     */
    private void beginTransaction(String tagName, int transactionId)
            throws IOException {
        this.writer.startTag(tagName);
        StringBuffer idBuffer;
        (idBuffer = new StringBuffer(12)).append("ID");
        idBuffer.append(transactionId);
        this.writer.attribute("transaction_id", idBuffer.toString());
    }
}

/*
 * Runs one background server or SMS request, chosen by the shared Settings menuIndex, and reports
 * its integer result or any exception to a ResultCallback. The constructor captures the Settings
 * singleton and its connector. run waits 200 ms, then dispatches on menuIndex, reading the
 * request's inputs from Settings fields such as lastRequest, homePoint, currentPlace and
 * lastSearch. cancel only sets a flag, so a task cancelled before the wait ends sends nothing, and
 * one cancelled later still makes its request but skips the callback if the flag is seen first. A
 * menuIndex with no case reports 0.
 */
package unnamed;

public final class AsyncTask implements Runnable {
    private ServerConnector connector;
    private Settings state;
    private ResultCallback callback;
    /**
     * Set by cancel, possibly from another thread, and checked after the pause and again before
     * each callback.
     */
    private boolean cancelled;

    public AsyncTask(ResultCallback callback) {
        state = Settings.getInstance();
        cancelled = false;
        this.callback = callback;
        connector = state.connector;
    }

    public final void run() {
        try {
            // A cancel during this 200 ms pause stops the task before any request is made. An
            // interrupt lands in the catch and reaches onError unless the task was cancelled.
            Thread.sleep(200L);
            if (cancelled)
                return;
            int result = 0;
            // Cases 0, 1 and 10 make the same page request for lastRequest. Cases 9 and 19 both
            // cast currentPlace to Waypoint, so any other kind of place throws ClassCastException,
            // which is reported through onError.
            switch (state.menuIndex) {
                case 0:
                case 1:
                case 10:
                    result = connector.fetchPage(state.lastRequest);
                    break;

                case 2:
                    result = connector.fetchWindow(state.lastRequest, state.pageSize);
                    break;

                case 3: {
                    Route route = state.pendingState;
                    // The route is read from pendingState once, so acceptRoute gets the same
                    // object that was fetched. Only results 0 and 0x80000 lead to acceptRoute; any
                    // other code leaves it untaken.
                    result = connector.fetchRoute(route);
                    // A fetched route is taken up, unless a newer request has replaced it meanwhile.
                    if (result == 0 || result == 0x80000) {
                        state.acceptRoute(route);
                    }
                    break;
                }

                case 4: {
                    Bounds bounds = state.homePoint;
                    // With useFallback set, the place goes out by SMS as name and description
                    // instead of by email with coordinates. Case 5 makes the same choice for
                    // currentPlace.
                    if (state.useFallback) {
                        result = SmsSender.getInstance().sendFormatted(bounds.getName(), bounds.getDescription(),
                                state.lastSearch);
                        break;
                    }
                    result = connector.emailMap(bounds.getLatitude(), bounds.getLongitude(), bounds.getName(),
                            state.searchText, state.lastSearch);
                    break;
                }

                case 5: {
                    SearchItem searchitem = state.currentPlace;
                    if (state.useFallback) {
                        result = SmsSender.getInstance().sendFormatted(searchitem.getName(),
                                searchitem.getDescription(), state.lastSearch);
                        break;
                    }
                    result = connector.emailMap(searchitem.latitude, searchitem.longitude,
                            searchitem.getName(), state.searchText, state.lastSearch);
                    break;
                }

                case 6:
                    result = connector.emailRoute(state.currentState, state.searchText, state.lastSearch);
                    break;

                case 8:
                    result = connector.syncFavorites(RecordList.getInstance());
                    break;

                case 9:
                case 19:
                    result = connector.fetchPoiInfo((Waypoint) state.currentPlace);
                    break;

                case 13:
                    result = SmsSender.getInstance().sendSiteLink();
                    break;

                case 15: {
                    Bounds bounds = state.homePoint;
                    int[] coords = new int[2];
                    coords[0] = bounds.getLatitude();
                    coords[1] = bounds.getLongitude();
                    // The 'F' packet has six fields, with 1, 3 and 4 empty. Example: a
                    // 30-character name and a 90-character description sum to 120, so the first 70
                    // description characters plus "..." are sent. A 40 plus 60 split sums to
                    // exactly 100, which still triggers the cut: the whole description is sent
                    // with "..." added.
                    String[] fields = new String[6];
                    fields[0] = bounds.getName();
                    fields[1] = "";
                    // the description is cut to what the name leaves of 100 characters (nothing when the
                    // name alone is longer) and marked with an ellipsis
                    fields[2] = bounds.getName().length() + bounds.getDescription().length() >= 100
                            ? bounds.getDescription().substring(0,
                                    Math.max(0, Math.min(bounds.getDescription().length(), 100 - bounds.getName().length())))
                                    + "..."
                            : bounds.getDescription();
                    fields[3] = "";
                    fields[4] = "";
                    fields[5] = state.lastSearch;
                    result = SmsSender.getInstance().sendPacket(coords, fields, 'F');
                    break;
                }

                case 16: {
                    // The 'D' packet carries only the name and lastSearch beside the coordinates.
                    Bounds bounds = state.homePoint;
                    int[] coords = new int[2];
                    coords[0] = bounds.getLatitude();
                    coords[1] = bounds.getLongitude();
                    String[] fields = new String[2];
                    fields[0] = bounds.getName();
                    fields[1] = state.lastSearch;
                    result = SmsSender.getInstance().sendPacket(coords, fields, 'D');
                    break;
                }

                case 17: {
                    Bounds bounds = state.homePoint;
                    // Unlike case 4, this case emails homePoint without checking useFallback.
                    result = connector.emailMap(bounds.getLatitude(), bounds.getLongitude(), bounds.getName(),
                            state.searchText, state.lastSearch);
                    break;
                }

                case 20:
                    result = connector.fetchImage((ImageItem2) state.homePoint);
                    break;

                case 21:
                    result = connector.login(state.contactName, state.contactPhone, state.contactEmail, state.contactAddress, state.contactVerified);
                    break;

                case 22:
                    result = connector.register(state.contactName, state.autoScroll);
                    break;

                case 23:
                    result = SmsSender.getInstance().sendStatus();
                    break;

                default:
                    break;
            }
            // The result can be 0 when menuIndex matched no case.
            if (!cancelled)
                callback.onResult(result);
        } catch (Exception ex) {
            if (!cancelled)
                callback.onError(ex);
        }
    }

    /**
     * A request already under way is not interrupted; its outcome is only dropped by the checks in
     * run.
     */
    public final void cancel() {
        cancelled = true;
    }
}

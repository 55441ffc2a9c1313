/*
 * Edits the name and description of the point held in settings.originPoint. onEnter loads the name
 * and description, takes extra rows from a Waypoint's translations or a ContactItem's extras, and
 * copies the coordinates. trySave refuses while RecordList is loading or when either text is
 * empty. Otherwise it removes an edited contact's old record, creates a new record with the same
 * coordinates and rows, and points originPoint (and, for contacts, homePoint) at it. handleInput
 * decides from the outcome whether to leave the page.
 */
package unnamed;

public abstract class EntryEditorScreen extends BasePage {
    private int latitude;
    private int longitude;
    
    /**
     * Each row is read as key, value and a visibility flag. The whole array, hidden rows included,
     * is passed back into createRecord.
     */
    private String[][] rows;
    /**
     * Set only by a successful trySave and cleared by submit. handleInput id 2 uses it to decide
     * whether to leave.
     */
    private boolean saved;
    
    public abstract void setName(String name);
    public abstract String getName(); 
    public abstract void setValue(String value);
    public abstract String getValue(); 
    public abstract void addRow(String key, String value);
    
    /**
     * Page 5 is the back target until a page opens this one.
     */
    public EntryEditorScreen() {
        pageId = 5;
    }
    
    public final boolean onEnter() {
        Bounds target = settings.originPoint;
        
        // Cleared first so that a target that is neither a Waypoint nor a ContactItem does not
        // keep the previous target's rows.
        rows = null;
        
        if (target instanceof Waypoint) {
            rows = ((Waypoint) target).translations;
        } else if (target instanceof ContactItem) {
            rows = ((ContactItem) target).extras;
        }
        
        setName(target.getName());
        setValue(target.getDescription());
        
        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                // The third entry is compared with equals, so every row needs at least three
                // entries and a non-null third one.
                if (!rows[i][2].equals("dont_show")) {
                    addRow(rows[i][0], rows[i][1]);
                }
            }
        }
            
        // The coordinates are copied now so trySave can recreate the record with them unchanged.
        latitude = target.getLatitude();
        longitude = target.getLongitude();
        return true;
    }
    
    public final void submit() {
        saved = false;
        trySave();
    }
    
    public final void saveOrConfirm() {
        // Only the name and description are compared, because rows and coordinates cannot be
        // edited here. Any difference raises alert code 3 instead of leaving.
        if (isModified()) {
            screenManager.showAlert(Icons.getString((short) 18), Icons.getString((short) 19), 3);
        } else {
            super.goBack();
        }
    }
    
    private boolean isModified() {
        Bounds target = settings.originPoint;
        
        if (getName().equals(target.getName()) && getValue().equals(target.getDescription())) {
            return false;
        }
        
        return true;
    }
    
    private boolean trySave() {
        // Saving is refused while RecordList is still loading, before any input is checked.
        if (RecordList.getInstance().loading) {
            screenManager.showAlert(Icons.getString((short) 69), Icons.getString((short) 306), 4);
            return false;
        }
        
        String name = getName();
        String value = getValue();
        
        if (!isNotEmpty(name) || !isNotEmpty(value)) {
            screenManager.showAlert(Icons.getString((short) 20), Icons.getString((short) 22), 4);
            return false;
        }
        
        Bounds target = settings.originPoint;
        
        // An edited contact is removed before its replacement is created, and a failed removal
        // creates nothing. A Waypoint target is left in place and gains a new contact record.
        if (target instanceof ContactItem && !RecordList.getInstance().removeRecord((ContactItem) target)) {
            screenManager.showAlert(Icons.getString((short) 20), Icons.getString((short) 311), 4);
            return false;
        }
        
        ContactItem item = RecordList.getInstance().createRecord(name, value, latitude, longitude, rows);
        
        // When an existing contact was edited, homePoint points at the new record so later
        // navigation finds it.
        if (target instanceof ContactItem) {
            settings.homePoint = item;
        }
        
        saved = true;
        settings.originPoint = item;
        
        screenManager.showError(Icons.getString((short) 17), Icons.getString((short) 517));
        
        return true;
    }
    
    private static boolean isNotEmpty(String string) {
        return string != null && string.length() != 0;
    }
    
    /**
     * Id 0 saves and leaves only on success, and id 1 leaves without saving. Id 2 leaves only if
     * the last save succeeded. Ids 0 and 1 return false, and all other ids return true.
     */
    public final boolean handleInput(int id) {
        if (id == 0) {
            if (trySave()) {
                super.goBack();
            }
            
            return false;
        } else if (id == 1) {
            super.goBack();
            return false;
        } else if (id == 2) {
            if (saved) {
                super.goBack();
            }
            
            return true;
        } else {
            return true;
        }
    }
}

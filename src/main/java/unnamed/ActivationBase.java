/*
 * Activation page logic. Subclasses supply the entered user name and password, and submit checks
 * them, stores them through settings.setContactInfo and opens page 13. When Licence.isPaid is
 * false, the password may be null and its length is not checked. beginEntry puts the page in state
 * 1 and calls showFailure, and a later handleInput with id 2 leaves that state and opens the
 * extension.
 */
package unnamed;

public abstract class ActivationBase extends BasePage {
    public abstract String getUserName();
    public abstract String getPassword();
    public abstract void applyPassword(String password);
    
    private int state;
    private static String lastPassword;
    
    /**
     * Activation is required exactly when Licence.isPaid returns false.
     */
    public final boolean isActivationRequired() {
        if (Licence.isPaid()) {
            return false;
        }
        return true;
    }
    
    public final void submit() {
        String userName;
        String password;
        
        userName = getUserName();
        // The password is kept statically so onEnter can put it back when the page is shown again.
        lastPassword = password = getPassword();
        // A null user name, or a null password on a paid licence, ends submit with no message.
        if (userName != null && (!Licence.isPaid() || password != null)) {
             // This exact user name clears the stored user data instead of activating, and nothing
             // is saved.
             if (userName.equals("rednifyaw")) {
                UserDataStore.getInstance().clearUserData();
                screenManager.showError("Success", "Activation data reset");
                return;
            }
            
            // A paid licence needs a password of at least 5 characters, so "abcd" is rejected and
            // "abcde" passes. An empty user name is rejected in either case.
            if (userName.length() == 0 || (Licence.isPaid() && password.length() < 5)) {
                screenManager.showError(Icons.getString((short) 10), Icons.getString((short) 11));
                return;
            }
        } else {
            return;
        }
        
        settings.setContactInfo(userName, password, null, null, false); 
        
        // A paid licence sets menu index 21 before page 13 opens; otherwise auto scroll is
        // switched on instead.
        if (!isActivationRequired()) {
            settings.menuIndex = 21;
        } else {
            settings.setAutoScroll(true);
        }
        
        screenManager.showPage(13, true);
    }
    
    public final boolean onEnter() {
        if (lastPassword != null) {
            applyPassword(lastPassword);
        }
        return true;
    }

    public final void exitScreen() {
        screenManager.exitApp();
    }
    
    public final void showInfo() {
        screenManager.showPage(0, false);
    }
    
    public final void beginEntry() {
        state = 1;
        screenManager.showFailure();
    }
    
    /**
     * Only command 2 in state 1 is handled here; it resets the state to 0 and returns what
     * screenManager.openExtension gives.
     */
    public final boolean handleInput(int id) {
        if (id == 2) {
            switch (state) {
                case 1:
                    state = 0;
                    return screenManager.openExtension();
            }
        }
        return true;
    }
}

/*
 * Runs the application's MIDP lifecycle and answers device and configuration queries from the boot
 * engine. On the first start it probes network permission, builds a startup screen and a
 * BootSequence, and passes itself to runBoot. Later starts resume that same engine. Pausing and
 * destroying forward to the engine, and the paused flag records which startApp path to take.
 */
package wmmg;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BootSequence;
import unnamed.ScreenManager;
import unnamed.Screen;
import unnamed.ServerConnector;
import unnamed.ScreenController;
import unnamed.StartupScreen;

/* Main MIDlet */
public class MIDletBoot extends MIDlet {
  //<editor-fold defaultstate="collapsed" desc=" Global Variables ">
  private BootSequence engine;
  /**
   * Set by pauseApp and cleared at the end of startApp, so startApp can tell a resume from a first
   * start.
   */
  private boolean paused = false;

  private Display display;
  /**
   * Assigned only by createNavigator, so the resume path needs that call to have happened during
   * boot.
   */
  private ScreenController navigator;
  private StartupScreen mainScreen;
  //</editor-fold>

  /**
   * The boot sequence startup code.
   * 
   * @throws MIDletStateChangeException
   */
  public final void startApp() throws MIDletStateChangeException {
    this.display = Display.getDisplay(this);

    if (!paused) {
      // Probe network permission; a security refusal closes the app
      try {
        // Only a SecurityException matters here; any other failure, such as nothing listening on
        // the local port, is swallowed and boot continues.
        HttpConnection con = (HttpConnection) Connector
                .open("http://127.0.0.1:80");
        con.close();
      } catch (SecurityException e) {
        // A refusal closes the app before anything is built.
        exitApp();
        return;
      } catch (Exception e) {
      }

      // Built before runBoot so that boot can reach it through getMainScreen or showMainScreen
      // while it runs.
      this.mainScreen = new StartupScreen(this);
      this.engine = new BootSequence();
      this.engine.runBoot(this);
      this.mainScreen = null;
    } else {
      this.engine.resume();

      // If nothing is on screen after resuming, page 0 is shown again through the navigator.
      if (this.display.getCurrent() == null)
        this.navigator.showPage(0, false);
    }

    this.paused = false;
  }

  /** Called when the app is paused. */
  public final void pauseApp() {
    this.engine.pause();
    this.paused = true;
  }

  /** Closes the app. */
  public final void exitApp() {
    destroyApp(false);
    notifyDestroyed();
  }

  //<editor-fold defaultstate="collapsed" desc=" Abstraction Methods ">
  public final void destroyApp(boolean unconditional) {
    // Guarded because exitApp can reach here from the probe refusal before any engine exists.
    if (this.engine != null)
      this.engine.destroy();
  }

  public final Screen getMainScreen() {
    this.showMainScreen();
    return this.mainScreen;
  }

  public final boolean isRestrictedSonyEricsson() {
    String platform;
    // The versions are compared as strings, so "JP-8" counts as at least "JP-7.3". The result is
    // restricted only when that property is also absent.
    if ((platform = System.getProperty("com.sonyericsson.java.platform")) != null 
            && platform.compareTo("JP-7.3") >= 0)
      if (System.getProperty("com.sonyericsson.net.rat") == null)
        return true;

    return false;
  }

  public final void showMainScreen() {
    this.display.setCurrent(this.mainScreen.canvas);
  }

  public final String getProperty(String key) {
    return this.getAppProperty(key);
  }

  public final ScreenController createNavigator() {
    return this.navigator = new ScreenManager(this);
  }

  public final ServerConnector createConnector() {
    return new ServerConnector();
  }

  public final String getLocale() {
    return System.getProperty("microedition.locale");
  }

  public final String getLanguage() {
    return this.getAppProperty("WF-Language");
  }

  public final String getImei() {
    String value;

    // Strips a leading "IMEI " prefix, so "IMEI 35..." becomes "35...". Returns null when the
    // property is missing.
    if ((value = System.getProperty("com.sonyericsson.imei")) != null 
            && value.startsWith("IMEI "))
      value = value.substring(5);

    return value;
  }

  public final String getImeiKey() {
    return "imei";
  }

  public final void turnOnBacklight() {
    // Turns on light 0 at level 100.
    DeviceControl.setLights(0, 100);
  }

  public final MIDletBoot getMidletInstance() {
    return this;
  }

  public final byte resolvePermission(short permission) {
    String id = null;

    // Codes 0 to 5 map to MIDP permission names. Codes 100 to 104 are always granted without a
    // check, and any other code throws.
    switch (permission) {
      case 0:
        id = "javax.microedition.location.LandmarkStore.read";
        break;

      case 1:
        id = "javax.microedition.location.LandmarkStore.write";
        break;

      case 2:
        id = "javax.microedition.location.LandmarkStore.management";
        break;

      case 3:
        id = "javax.microedition.location.Location";
        break;

      case 4:
        id = "javax.microedition.io.Connector.file.write";
        break;

      case 5:
        id = "javax.microedition.io.Connector.file.read";
        break;

      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
        return 1;

      default:
        throw new IllegalArgumentException(
                "MIDletBoot.checkPermission was called with an incorrect parameter");
    }

    // MIDP's checkPermission gives 1 for allowed, 0 for denied and -1 when the answer is unknown
    // until the user is asked; everything other than 0 or 1 is folded into -1.
    switch (this.checkPermission(id)) {
      case 0:
        return 0;
        
      case 1:
        return 1;
        
      default:
        return -1;
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc=" Configuration Getters ">

  public final boolean isRotationLocked() {
    return false;
  }

  public final boolean isSecureMode() {
    return false;
  }

  public final int getMaxRetries() {
    return 50;
  }

  public final int getRetryCount() {
    return 5;
  }
  //</editor-fold>

  public final boolean hasPermission(short permission) {
    // Only a definite 1 counts, so an unknown result (-1) is treated as no permission.
    if (this.resolvePermission(permission) == 1)
      return true;

    return false;
  }

}

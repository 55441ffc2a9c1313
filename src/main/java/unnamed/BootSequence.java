/*
 * Runs application start-up in one pass and handles the matching pause, resume and shutdown.
 * runBoot builds the shared objects in dependency order: connector, user data store, image bank,
 * scheduler, then Settings from all of them. It then loads strings, map, records, navigator and
 * stored user data, opens SMS and starts positioning, raising the screen's progress value from 5
 * to 100. checkState then picks the first page, and only after that is the started flag set.
 * destroy checks that flag, so data is saved only when start-up got through every step.
 */
package unnamed;

import java.io.IOException;

import wmmg.MIDletBoot;

public final class BootSequence
{
    /**
     * Becomes true only after the last step of runBoot, including checkState, has run without
     * throwing.
     */
    private boolean started;

    public final void runBoot(MIDletBoot midlet)
    {
        // Taken before the try block so every catch handler can show its message on the same
        // screen.
        Screen screen = midlet.getMainScreen();

        try
        {
            ServerConnector connector = midlet.createConnector();
            screen.setProgress(5);

            UserDataStore userData = UserDataStore.create(connector);
            screen.setProgress(10);

            screen.setProgress(15);
            IconLoader imageBank = new ImageBank();

            screen.setProgress(20);

            // The scheduler gets its retry count and retry limit from the midlet.
            WorkScheduler scheduler = new WorkScheduler(midlet.getRetryCount(), midlet.getMaxRetries());
            screen.setProgress(23);

            Settings settings = Settings.create(imageBank, connector, midlet, scheduler, userData);

            screen.setProgress(25);
            settings.initNavigation();

            screen.setProgress(30);
            // An empty WF-Activation value is turned into null just below, so an empty property
            // and a missing one behave the same.
            settings.contactName = midlet.getProperty("WF-Activation");

            if (settings.contactName != null && settings.contactName.length() == 0)
            {
                settings.contactName = null;
            }

            // When an activation value is present, the login is taken from the WF-Uin property and
            // any stored contact phone is dropped.
            if (settings.contactName != null)
            {
                userData.setLogin(midlet.getProperty("WF-Uin"));
                settings.contactPhone = null;
            }

            screen.setProgress(35);
            System.gc();

            // Strings must be loaded before the device check below, because its message is read
            // through imageBank.getString.
            imageBank.loadStrings();
            screen.setProgress(40);

            // Start-up stops here, leaving started false, so destroy() later does nothing.
            if (midlet.isRestrictedSonyEricsson())
            {
                screen.showMessage(imageBank.getString((short) 653), true);
                return;
            }

            settings.worldView.init();
            screen.setProgress(45);

            RecordList recordList = RecordList.getInstance();
            screen.setProgress(50);

            Entry.refresh();
            Entry.setDefault(recordList);

            screen.setProgress(55);

            screen.setProgress(60);
            midlet.createNavigator();

            screen.setProgress(65);

            screen.setProgress(70);
            userData.loadTopRegions();

            screen.setProgress(75);
            settings.searchDescriptor = userData.loadSearchDescriptor();

            screen.setProgress(80);
            userData.loadLocator();

            screen.setProgress(85);
            settings.setUserRights(userData.loadUserRights());

            screen.setProgress(90);
            settings.tripHistory = userData.loadLocatorInfo();

            screen.setProgress(95);

            // A SecurityException here does not stop start-up: the sender is shut down and boot
            // goes on without SMS.
            try
            {
                SmsSender.getInstance().open();
            }
            catch (SecurityException exception)
            {
                SmsSender.getInstance().shutdown();
            }

            screen.setProgress(97);
            // Settings are sent only when the user data store holds credentials.
            if (!userData.hasNoCredentials())
            {
                settings.ensureSettingsSent();
            }

            screen.setProgress(98);

            GpsReceiver gpsReceiver = settings.gpsReceiver;
            // Positioning starts only if the GPS receiver is not paused.
            boolean shouldStartTracking = !gpsReceiver.isPaused();

            if (shouldStartTracking)
            {
                System.out.println("BootSequence: starting positioning");
                gpsReceiver.activateSource();
            }

            screen.setProgress(100);
            // If checkState throws, started stays false and a catch handler below shows the error.
            checkState();
            started = true;

        }
        catch (IOException exception)
        {
            screen.showMessage(new StringBuffer().append("The application could not finish the install!\n\nDuring this step the application needs to access the internet in order to retrieve resources.\n\nPlease check your internet access point Message: ").append(exception.getMessage()).toString(), false);
        }
        catch (SecurityException exception)
        {
            // The main screen is shown first so the message below appears on it.
            midlet.showMainScreen();
            screen.showMessage("This application requires an internet connection to be able to work. Please press 'Quit' to exit the application", false);
        }
        catch (OutOfMemoryError error)
        {
            // OutOfMemoryError is a kind of VirtualMachineError, so this handler has to stay above
            // the next one or it could never be reached.
            screen.showMessage("Could not start the application\n\nYour device does not have enough memory to run this application.", false);
        }
        catch (VirtualMachineError error)
        {
            screen.showMessage("Could not start the application\n\nA VirtualMachineError has occured while trying to startthe application. This indicates that the Java environment on your device is broken\n\nPlease contact your phone's vendor for more information", false);
        }
        catch (Throwable throwable)
        {
            // Any other failure ends here, with its text appended to the message and the stack
            // trace printed.
            screen.showMessage(new StringBuffer().append("An unexpected error has occured!\n\nA serious problem has occurred which hinders this application from starting properly.\nPlease visit the FAQ section at nav-help.example with the following information: \n\n").append(throwable.toString()).toString(), false);
            throwable.printStackTrace();
        }
    }

    /**
     * Chooses the first page by priority: secure mode gives page 32, then missing credentials
     * gives page 17, then a changed device id clears contact info, sets menuIndex 21 and gives
     * page 13; otherwise it retries the connection unless rotation is locked. It reads the
     * Settings and UserDataStore singletons, so both must already exist.
     */
    public static final void checkState()
    {
        Settings settings = Settings.getInstance();
        ScreenController screenController = settings.screenController;
        UserDataStore userDataStore = UserDataStore.getInstance();

        MIDletBoot midlet = settings.getMidlet();

        if (midlet.isSecureMode())
        {
            screenController.showPage(32, false);
        }
        else if (userDataStore.hasNoCredentials())
        {
            screenController.showPage(17, false);
        }
        else if (!settings.isDeviceIdUnchanged())
        {
            settings.setContactInfo(null, null, null, null, false);
            settings.menuIndex = 21;
            screenController.showPage(13, false);
        }
        else
        {
            if (!midlet.isRotationLocked())
            {
                screenController.retryConnect();
            }
        }
    }

    public final void pause()
    {
        // Paired with resume, which reopens the sender.
        SmsSender.getInstance().close();
    }

    public final void resume()
    {
        try
        {
            // A SecurityException on reopening is ignored, leaving SMS closed.
            SmsSender.getInstance().open();
        }
        catch (SecurityException exception)
        {

        }
    }

    /**
     * Stops SMS, disconnects GPS, shuts the scheduler down and saves user data; it does nothing
     * unless boot completed.
     */
    public final void destroy()
    {
        if (!started)
        {
            return;
        }

        Settings settings = Settings.getInstance();
        SmsSender smsSender = SmsSender.getInstance();
        // SMS is stopped before the null check on settings, so it happens on every shutdown after
        // a completed boot.
        smsSender.stop(true);

        if (settings != null)
        {
            GpsReceiver gpsReceiver = settings.gpsReceiver;

            if (gpsReceiver != null)
            {
                gpsReceiver.disconnect();
            }

            WorkScheduler scheduler = settings.scheduler;

            if (scheduler != null)
            {
                scheduler.shutdown();
            }

            UserDataStore userDataStore = UserDataStore.getInstance();

            if (userDataStore != null)
            {
                userDataStore.saveSettings(settings);
                userDataStore.saveLocator();
                userDataStore.saveLocatorInfo();

                // The server list is written only when the connector marks it dirty.
                if (settings.connector.dirty)
                {
                    userDataStore.saveServerList(settings.connector);
                }
            }

            settings.worldView.update();
        }
    }
}

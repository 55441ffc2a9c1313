package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import wmmg.MIDletBoot;

/**
 * Screen-level facade over the map view, the header canvas and the player state; most calls
 * forward to activeView or mapView, which exist only after init().
 */
public final class WorldView{
    private final IconLoader iconLoader;
    public PlayerState playerState;
    private final Settings settings;
    /** The map page's route playback; it also shows the navigation status while following. */
    public PlaybackController playback;
    private Walker walker;
    private BaseCanvas header;
    public BaseCanvas canvas;
    public MapCanvas activeView;
    private MapCanvas mapView;
    /** The frame loop; it runs while the header canvas is shown. */
    public MapUpdater updater;
    public int viewOffset;
    public Hittable hittable;
    private int height = 320;
    private int width = 240;
    private boolean nightMode;
    /** Id of the simulator registered by addListener, 0 when none. */
    private int listenerId;
    private int lastListenerId;

    public WorldView(IconLoader iconLoader, Settings settings){
        this.iconLoader = iconLoader;
        this.settings = settings;
    }

    public final void update(){
        this.mapView.resetWorld();
    }

    public final void handleKey(int key){
        // The 9 key hides the HUD instead of reaching the view, but only while the player state
        // is not idle.
        if (key == Canvas.KEY_NUM9 && !this.playerState.isIdle()){
            this.setHudVisible(false);
            return;
        }
        this.activeView.pressKey(key);
    }

    public final void keyReleased(int key){
        this.activeView.releaseKey(key);
    }

    public final boolean isPaused(){
        // Only the map view can report a pause; any other active view counts as running.
        if (this.activeView == this.mapView){
            return !this.mapView.active;
        }
        return false;
    }

    @SuppressWarnings("UnusedReturnValue")
    public final Image getImage(String iconName){
        Image image;
        // Falls back to the bundled default icon when the named one cannot be loaded locally or
        // from the map view.
        if ((image = this.loadImage(iconName)) == null){
            image = this.getDefaultImage();
        }
        return image;
    }

    public final Image loadImage(String iconName){
        Image img = null;
        if (iconName != null){
            // Icon resources carry a "b" prefix, so "tat" and "btat" name the same file.
            if (!iconName.startsWith("b")){
                iconName = "b" + iconName;
            }
            img = IconLoader.loadImageFile("/" + iconName);
            final String name = iconName + ".png";
            // A file named by the bare resource path is tried first, then the map view's copy
            // under the ".png" name.
            if (img == null){
                img = this.mapView.world.getImage(name);
            }
            if (img == null){
                // Still missing: the map view is asked to fetch it, and this call returns null, so
                // a later call may succeed.
                this.mapView.world.requestFile(name);
            }
        }
        return this.scaleImage(img);
    }

    public final Image getDefaultImage(){
        return this.scaleImage(IconLoader.loadImageFile("/btat_default"));
    }

    private Image scaleImage(Image image){
        // Images 40 pixels wide hold two 20x20 icons side by side; only the right half, starting
        // at x = 20, is kept.
        if (image != null && image.getWidth() == 40){
            image = Image.createImage(image, 20, 0, 20, 20, Sprite.TRANS_NONE);
        }
        return image;
    }

    public final void paint(Graphics graphics){
        this.activeView.updateFrame();
        this.canvas.render();
    }

    public final void layout(int x, int y, int w, int h){
        // Width w is passed on but h is not; heading is refreshed from the player state before
        // each layout.
        this.mapView.setHeading(this.playerState.getHeading());
        this.activeView.setViewport(x, y, w);
    }

    public final void moveCursor(int dx, int dy){
        this.activeView.moveTo(dx, dy);
    }

    public final void setRoute(Route route){
        // A null route only clears the shown route name and is safe before init(), since
        // activeView may still be null.
        if (route != null){
            this.activeView.world.setMapName(route.name);
            this.activeView.cursorVisible = true;
            // The view is centred on the first segment's priority and layer values, which Route
            // treats as coordinates, and the position arrow is placed there.
            this.activeView.moveTo(route.getLatitude(), route.getLongitude());
            this.activeView.setTarget(route.getLatitude(), route.getLongitude());
            this.mapView.selectionHandler.setRoute(route);
        } else if (this.activeView != null){
            this.activeView.world.setMapName(null);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public final void drawWaypoint(Point point, Image icon, boolean centreOnPoint, int mode){
        // Mode 2 also zooms the map to level 2; modes 0 and 1 add no marker.
        if (mode == 2){
            this.mapView.zoomLevel = 2;
        }
        if (mode != 0 && mode != 1){
            this.mapView.renderer.addMarker(new int[]{point.x, point.y}, icon, mode);
        }
        // A true flag centres the view on the point at scale 4.
        if (centreOnPoint){
            this.activeView.setScale(4.0f);
            this.activeView.moveTo(point.x, point.y);
        }
    }

    public final void clearMarker(int mode){
        this.mapView.renderer.removeMarker(mode);
    }

    public final void setPosition(int lat, int lon, int heading, int speed){
        // The course comes in degrees clockwise from north; the map view takes radians with a
        // quarter turn added (north-up is pi/2), as rotateView does.
        float rad = (float)Math.toRadians(heading) + 1.5707964f;
        if (rad >= 6.2831855f){
            rad -= 6.2831855f;
        }
        this.mapView.setTarget(lat, lon);
        this.mapView.setHeading(rad);
    }

    public final void setZoom(int zoom){
        this.mapView.zoomLevel = zoom;
    }

    public final StoredRecord getSelectedPoint(){
        final int cursorX = this.activeView.getSelectedTile()[0];
        final int cursorY = this.activeView.getSelectedTile()[1];
        // Both name fields use the same string resource; -1 is passed as the record id.
        return new StoredRecord(this.iconLoader.getString((short)186), this.iconLoader.getString((short)186), cursorX, cursorY, (short)-1);
    }

    public final void setTracking(boolean autoFollow){
        this.activeView.setFollowMode(autoFollow);
        this.playback.setActive(autoFollow);
    }

    /**
     * Registers a position simulator: until removeListener is called with the returned id, the
     * route plays on the map in the drive view, following the simulated position.
     */
    public final int addListener(){
        this.listenerId = ++this.lastListenerId;
        if (this.activeView != null){
            this.setTracking(true);
            this.playback.start();
        }
        return this.listenerId;
    }

    /** Ends the playback a simulator started; an id that a later registration replaced is ignored. */
    public final void removeListener(int id){
        if (id == this.listenerId){
            this.listenerId = 0;
            if (this.activeView != null){
                this.playback.stop();
            }
        }
    }

    public final void setNightMode(boolean night){
        // Reloads theme images only when the mode actually changes.
        if (night != this.nightMode){
            this.nightMode = night;
            String skyPath;
            String fogPath;
            if (!this.nightMode){
                skyPath = "/sky2.png";
                fogPath = "/fog2.png";
            } else{
                skyPath = "/sky2Night.png";
                fogPath = "/fog2Night.png";
            }
            Image skyImage = null;
            try{
                skyImage = Image.createImage(skyPath);
            } catch (Exception e){
                // no need to process error
            }
            Image fogImage = null;
            try{
                fogImage = Image.createImage(fogPath);
            } catch (Exception e){
                // no need to process error
            }
            // If either image fails to load the map keeps its current theme, although nightMode
            // has already flipped.
            if (skyImage != null && fogImage != null){
                this.mapView.setTheme(night, skyImage, fogImage);
            }
        }
    }

    public final boolean toggleHud(){
        // The HUD becomes visible exactly when the map is not following the position.
        boolean hudVisible = !this.mapView.followMode;
        this.setHudVisible(hudVisible);
        return hudVisible;
    }

    public final void setHudVisible(boolean visible){
        this.activeView.cursorVisible = visible;
        if (!visible){
            // Hiding also turns the map north-up; showing does not restore the rotation.
            this.mapView.rotateView(0.0f);
        }
    }

    private boolean hasRequiredPermissions(){
        final MIDletBoot midlet;
        // Both permission codes 5 and 4 are required.
        if ((midlet = this.settings.getMidlet()).hasPermission((short)5) && midlet.hasPermission((short)4)){
            return true;
        }
        return false;
    }

    public final void setLocked(boolean locked){
        this.activeView.active = !locked;
    }

    public final int getSpeed(){
        return this.playerState.speed;
    }

    public final void setSpeed(int speed){
        this.playerState.speed = speed;
    }

    public final int getCursorX(){
        return this.activeView.getSelectedTile()[0];
    }

    public final void setScale(double scale){
        this.activeView.setScale((float)scale);
    }

    public final double getScale(){
        return this.activeView.view.savedZoom;
    }

    public final boolean isFollowing(){
        return this.mapView.followMode;
    }

    public final int getRouteMode(){
        // Returns the canvas mode field.
        return this.canvas.mode;
    }

    public final void setServerUrl(String url){
        // Before init the map view does not exist yet; init hands it the active URL itself.
        if (this.mapView != null){
            this.mapView.world.setBaseUrl(url, "TMap", true);
        }
    }

    private void loadWaypoints(){
        final MIDletBoot midlet;
        // Waypoint files are listed only with permission 5; a null listing loads nothing.
        if ((midlet = this.settings.getMidlet()).hasPermission((short)5)){
            final String[] fileList = FileUtil.listFiles(".wfd");
            if (fileList != null){
                for (int i = 0; i < fileList.length; ++i){
                    this.mapView.world.requestHttp(fileList[i]);
                }
            }
        }
    }

    public final void setLanguage(Language language){
        if (this.mapView != null){
            this.mapView.world.setLanguage(language.sortIndex);
        }
    }

    public final int getCursorY(){
        return this.activeView.getSelectedTile()[1];
    }

    /**
     * Must run before any other method. Order matters: header before mapView, since mapView draws
     * into header.graphics, and mapView before loadWaypoints.
     */
    public final void init(){
        final ServerConnector data = this.settings.connector;
        this.playerState = new PlayerState(this);
        this.walker = new Walker(this.iconLoader);
        this.header = new HeaderOverlay(this.playerState, this.iconLoader, this.walker);
        this.canvas = this.header;
        this.viewOffset = 0;
        this.playback = new PlaybackController(this);
        this.playback.setActive(false);
        // A missing sky or fog image is passed on as null rather than aborting startup.
        Image sky2 = null;
        try{
            sky2 = Image.createImage("/sky2.png");
        } catch (Exception e){
            // no need to process error
        }
        Image fog2 = null;
        try{
            fog2 = Image.createImage("/fog2.png");
        } catch (Exception e){
            // no need to process error
        }
        final boolean hasRequiredPermissions = this.hasRequiredPermissions();

        // Map height excludes viewOffset, which was just reset to 0.
        this.mapView = new MapCanvas(this.header.graphics, sky2, fog2, this.iconLoader.getPlaceIcon(8),
                this.iconLoader.getPlaceIcon(14), this.width, this.height - this.viewOffset, this.walker,
                data.getActiveUrl(), "TMap", this.settings.locale.sortIndex,
                new int[]{this.settings.cursorX, this.settings.cursorY}, (float)this.settings.mapScale,
                hasRequiredPermissions, this.settings.localeIndex);
        this.activeView = this.mapView;
        this.canvas.setMode(this.settings.routeMode);
        this.header.start(this);
        this.updater = new MapUpdater(this);
        this.playerState.start();
        this.loadWaypoints();
    }
}

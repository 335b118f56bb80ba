import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable gives the playback, image-measuring and game threads a body; CommandListener receives
 * the back command of the form that holds video when Settings.videoInForm is set; PlayerListener
 * tracks volume changes and the end of media.
 */
public final class MediaScreen extends Canvas implements Runnable, CommandListener, PlayerListener
{
    public static String currentUrl;
    public static int playMode;
    /**
     * Shared by all instances. While set, keyPressed ignores every key in player mode, a new file
     * player starts with playing false, and run neither brings up the main screen nor repaints it.
     * Leaving the audio player with the -6 action sets it; leaving with -7 clears it.
     */
    public static boolean kioskMode;
    /**
     * Set by both exit branches of keyPressed and cleared by the url constructor; run ends at once
     * (dropping the playlist) when it is already set, and a set flag also stops run from advancing
     * to the next playlist entry.
     */
    public static boolean stopRequested;
    /**
     * Non-null only while a playlist is active; paintPlayerBar then shows the position and run may
     * advance when a track ends.
     */
    public static String[] playlist;
    public static String pendingPath;
    /**
     * Zero-based; paintPlayerBar adds one, so index 2 of a ten-entry list shows as "3/10".
     */
    public static int playlistIndex;
    /**
     * Raised and cleared only by the instance that is JobQueue.notifier, but every run waits in
     * 100 ms steps while it is set, so a new load does not start while that notification player is
     * loading.
     */
    private static volatile boolean loadingInProgress;
    /**
     * Shared volume, 0 to 100 in steps of 20, starting at 20. Keys move it by 20, taps on the
     * volume bar set it to 20 times the step, and a volumeChanged event copies the control's level
     * back, so the next player starts at the last level used.
     */
    private static int defaultVolume = 20;
    /**
     * loadImage waits on this lock in 50 ms slices while the image thread runs.
     */
    private static final Object pauseLock = new Object();
    /**
     * Copied from the constructor's startPlaying: true for a foreground file player, false for a
     * notification sound. It decides the volume source, whether video and the overlay bar are
     * shown, and which cleanup run uses.
     */
    public boolean autoStart;
    public boolean playing;
    /**
     * Set by hideVideo; the next video-mode paint draws the player bar once and clears it.
     */
    private boolean repaintPending;
    /**
     * Time the player bar was last drawn over video, or -1 while none is waiting; run makes the
     * video visible again once more than 1000 ms have passed.
     */
    private long lastInteractionTime;
    public boolean finished;
    /**
     * The three soft-key label codes handed to setSoftKeys and paintSoftKeys; each mode sets its
     * own set and some handlers swap them as state changes.
     */
    private int leftKeyCode;
    private int rightKeyCode;
    private int middleKeyCode;
    private String mediaUrl;
    private String fileName;
    private boolean muted;
    private Player player;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    /**
     * Wall-clock start of playback, shifted forward on resume so that now minus playStartTime is
     * the time spent playing with pauses left out.
     */
    private long playStartTime;
    private long pauseStartTime;
    private boolean waitingForImage;
    /**
     * Media time captured at pause, or -1 when not paused; togglePause resumes only while it is 0
     * or more.
     */
    private long pausePosition;
    private boolean paused;
    /**
     * Play time reached when pausing. Example: started at 10000 ms, paused at 15000 gives 5000;
     * resuming at 20000 sets playStartTime to 15000, so at 22000 the bar shows 7000 ms.
     */
    private long elapsedBeforePause;
    /**
     * Taps counted within the 300 ms window opened by the first tap; a second tap inside it counts
     * as a double tap.
     */
    public byte tapCount;
    private int viewWidth;
    private int viewHeight;
    /**
     * Screen position of the image centre, since the viewer draws with a centred anchor;
     * updateLayout resets both to the middle of the view.
     */
    private int offsetX;
    private int offsetY;
    private boolean fitToView;
    private boolean showOverlay;
    /**
     * Pending timer Job that hides the overlay after 1500 ms; null when none is scheduled.
     */
    private Job hideTimer;
    /**
     * Pan step per key press, one sixth of the view size, set by updateLayout.
     */
    private int stepX;
    private int stepY;
    private Image image;
    private int imageWidth;
    /**
     * Half sizes cached by updateImageSize for the pan clamps, which compare the image edges with
     * the view edges.
     */
    private int halfImageWidth;
    private int imageHeight;
    private int halfImageHeight;
    /**
     * Set when full screen must wait for the first paint; paint then switches, lays out again and
     * repaints.
     */
    private boolean fullscreenPending;
    private boolean sizeInitialized;
    private boolean inListMode;
    private boolean menuMode;
    private boolean fromFile;
    private boolean videoMode;
    private boolean keyTestMode;
    private boolean eggMode;
    /**
     * Six {x, y, width, height} rectangles written by paintPlayerBar: slot 0 is the play time
     * text, a tap on which toggles pause, and slots 1 to 5 are the volume steps. Only the url
     * constructor allocates them.
     */
    private final Object[] volumeButtons = new Object[6];
    private boolean dragging;
    private int dragStartX;
    private int dragStartY;
    private int pressX;
    private int pressY;
    private int pointerX;
    private int pointerY;
    /**
     * Text row height used for every vertical step of the color picker layout.
     */
    public int rowHeight;
    public String[] lines;
    /**
     * Width of the widest hex digit plus a 2 pixel gap; each digit of the color code is placed in
     * a cell this wide.
     */
    private int digitWidth;
    /**
     * Starting color, shown on the left swatch so the edit can be compared with it.
     */
    private int initialColor;
    private int color;
    /**
     * Index 0 to 7 of the selected digit in the eight-digit ARGB hex code: digit 2c is the high
     * nibble of channel c and 2c+1 its low nibble. Without alpha it stays within 2 to 7.
     */
    private int selectedChannel;
    /**
     * Each channel byte times 100 (0 to 25500), in ARGB order, so the slider arithmetic keeps
     * hundredths before dividing back.
     */
    private int[] channelValues;
    /**
     * Channel whose slider the pointer grabbed, or -1; while set, dragging keeps adjusting only
     * that slider.
     */
    private int activeSlider = -1;
    /**
     * Channel whose minus or plus button is held, or -1; paintSlider outlines that button.
     */
    private int minusSlot = -1;
    private int plusSlot = -1;
    /**
     * Button steps since the pointer was last released; repeatStep switches to coarse steps once
     * it passes 8.
     */
    private int repeatCount;
    /**
     * Per channel {x, y, width, height} rectangles stored by paintSlider and hit-tested by
     * pointerPressed; entries stay null until painted.
     */
    private Object[] sliderBounds;
    private Object[] minusBounds;
    private Object[] plusBounds;
    /**
     * Region and action the picker is drawn into; its x, y and width position every element, and
     * its action query receives the chosen color.
     */
    private Session colorLayout;
    private boolean allowAlpha;
    private SlotGame game;
    /**
     * Reused by paintPlayerBar to build the playlist position text without new buffers.
     */
    private StringBuffer textBuffer;
    /**
     * Hides the key details until the first key or pointer event, so the test page starts with
     * only its instructions.
     */
    private boolean keyInfoHidden;
    private String lastEvent;
    private String lastLabel;
    private int lastKeyCode;
    private int lastGameAction;

    public final boolean isMenuMode()
    {
        return MediaScreen.this.menuMode;
    }

    /**
     * Color picker mode. Both color fields start at startColor, channelValues are filled from it,
     * and the prompt text is wrapped to maxWidth - 6 pixels for paintColorPicker. Without alpha
     * the selection starts on digit 2, the high red digit, because digits 0 and 1 are the alpha
     * byte.
     */
    public MediaScreen(int startColor, String text, Session layout, int maxWidth, boolean withAlpha)
    {
        MediaScreen.this.initialColor = startColor;
        MediaScreen.this.color = startColor;
        MediaScreen.this.allowAlpha = withAlpha;

        if(!MediaScreen.this.allowAlpha)
            MediaScreen.this.selectedChannel = 2;

        MediaScreen.this.colorLayout = layout;
        MediaScreen.this.inListMode = true;
        MediaScreen.this.menuMode = false;
        MediaScreen.this.videoMode = false;
        MediaScreen.this.fromFile = false;
        MediaScreen.this.keyTestMode = false;
        MediaScreen.this.sliderBounds = new Object[4];
        MediaScreen.this.minusBounds = new Object[4];
        MediaScreen.this.plusBounds = new Object[4];
        MediaScreen.this.channelValues = new int[4];
        MediaScreen.this.updateChannels();
        MediaScreen.this.rowHeight = Settings.getCharHeight(0, 0);
        MediaScreen.this.digitWidth = 0;

        // widest hex digit, used to lay out the color code
        for(int index = 0; index < 16; index++)
            MediaScreen.this.digitWidth = Settings.maxInt(Settings.getCharAdvance(0, "0123456789ABCDEF".charAt(index), 0), MediaScreen.this.digitWidth);

        // The extra 2 pixels separate the digits; the underline of the selected digit is
        // digitWidth - 2 wide, which covers the glyph without the gap.
        MediaScreen.this.digitWidth += 2;
        MediaScreen.this.lines = TextUtils.wrapText(0, text, maxWidth - 6);
    }

    public MediaScreen(int slot0, int slot1, int slot3, int slot10, boolean forceNew)
    {
        // Slot game mode: run drives game.runLoop on the thread started below, and paint and the
        // input handlers forward to the game.
        MediaScreen.this.eggMode = true;

        if(MediaScreen.this.game == null)
        {
            MediaScreen.this.leftKeyCode = 62;
            MediaScreen.this.rightKeyCode = 28;
            MediaScreen.this.middleKeyCode = 14;
            // the game draws its own soft keys, and a full screen canvas gets their key codes
            MediaScreen.this.setFullScreenMode(true);
            // Must run after the switch to full screen, because the game's area is computed from
            // viewWidth and viewHeight measured here.
            MediaScreen.this.updateLayout();
            Object[] state = null;

            // a saved game is only restored when no explicit start values are given
            if(!forceNew && slot0 == 0 && slot1 == 0 && slot3 == 0 && slot10 == 0)
                state = SlotGame.restore(Settings.readRecord("egg"));

            // Fresh game state of eleven slots with the start values placed at slots 0, 1, 3 and
            // 10 and the rest left null for SlotGame.
            if(state == null)
            {
                state = new Object[11];
                state[0] = new Integer(slot0);
                state[1] = new Integer(slot1);
                state[2] = null;
                state[3] = new Integer(slot3);
                state[4] = null;
                state[5] = null;
                state[6] = null;
                state[7] = null;
                state[8] = null;
                state[9] = null;
                state[10] = new Integer(slot10);
            }

            // The game area is the view minus the banner above and the soft-key bar below, and the
            // banner height is passed as the game's top offset.
            MediaScreen.this.game = new SlotGame(state, MediaScreen.this.viewWidth, (MediaScreen.this.viewHeight - MediaScreen.getBannerHeight() - MediaScreen.getSoftKeyHeight()), MediaScreen.getBannerHeight(), this, this);
            AppCanvas.instance.setSoftKeys(null, MediaScreen.this.leftKeyCode, MediaScreen.this.rightKeyCode, MediaScreen.this.middleKeyCode);
            // Starts run, whose egg branch blocks in the game loop for the life of the game.
            Settings.startThread(this);
        }
        else
        {
            MediaScreen.this.game.wake();
        }
    }

    public MediaScreen(boolean keyTest)
    {
        super();
        // Key test mode: keys and pointer events are only recorded and drawn, except key 0 or a
        // double tap, which return to the main screen.
        MediaScreen.this.keyInfoHidden = true;
        MediaScreen.this.keyTestMode = true;
        MediaScreen.this.lastEvent = "";
        MediaScreen.this.lastLabel = "";
        MediaScreen.this.lastKeyCode = 0;
        MediaScreen.this.lastGameAction = 0;
        MediaScreen.this.videoMode = false;
        MediaScreen.this.fromFile = false;
        MediaScreen.this.inListMode = false;
        MediaScreen.this.menuMode = false;
        return;
    }

    public MediaScreen()
    {
        super();
        // Image viewer mode; loadImage is called afterwards to supply the picture.
        Settings.collectGarbage();
        MediaScreen.this.menuMode = true;
        MediaScreen.this.inListMode = false;
        MediaScreen.this.videoMode = false;
        MediaScreen.this.fromFile = false;
        MediaScreen.this.keyTestMode = false;
        AppCanvas.instance.setMenu(false, AppCanvas.instance.menu);
        // Full screen is deferred to the first paint when Settings.delayFullScreen is set or the
        // screen mode is 2; otherwise it is switched on now.
        MediaScreen.this.fullscreenPending = Settings.delayFullScreen || Settings.screenMode == 2;

        if(!MediaScreen.this.fullscreenPending)
            MediaScreen.this.setFullScreenMode(true);

        MediaScreen.this.leftKeyCode = 27;
        MediaScreen.this.rightKeyCode = 81;
        MediaScreen.this.middleKeyCode = 4;
        AppCanvas.instance.setSoftKeys(null, MediaScreen.this.leftKeyCode, MediaScreen.this.rightKeyCode, MediaScreen.this.middleKeyCode);
        return;
    }

    public MediaScreen(String url, boolean startPlaying)
    {
        MediaScreen.this.finished = false;

        // A url shorter than four characters sets no mode and starts no thread, leaving an inert
        // object.
        if(url != null && url.length() >= 4)
        {
            MediaScreen.this.mediaUrl = url;
            MediaScreen.this.fileName = url.substring(url.lastIndexOf(47) + 1);
            MediaScreen.this.fromFile = true;
            MediaScreen.this.videoMode = DataStore.isVideoFile(MediaScreen.this.fileName);
            MediaScreen.this.inListMode = false;
            MediaScreen.this.menuMode = false;
            MediaScreen.this.keyTestMode = false;
            MediaScreen.this.player = null;
            MediaScreen.this.playing = startPlaying;
            MediaScreen.this.autoStart = startPlaying;

            // In kiosk mode the player starts without the playing flag, so run neither shows the
            // main screen with the player bar nor repaints it.
            if(MediaScreen.kioskMode)
                MediaScreen.this.playing = false;

            MediaScreen.this.leftKeyCode = 61;
            MediaScreen.this.rightKeyCode = 62;
            MediaScreen.this.middleKeyCode = 3;

            // Only a foreground player registers as DataStore.player and takes the soft keys; a
            // notification sound, which playConfigured creates with false, leaves the current
            // player and its bar alone.
            if(startPlaying)
            {
                DataStore.player = this;
                MediaScreen.this.updateLayout();
                AppCanvas.instance.setSoftKeys(null, MediaScreen.this.leftKeyCode, MediaScreen.this.rightKeyCode, MediaScreen.this.middleKeyCode);
            }

            // Clears a stop left by the previous player so this one's run does not end at once.
            MediaScreen.stopRequested = false;

            // The rectangles must exist before paintPlayerBar writes into them and pointerPressed
            // reads them.
            for(int index = 0; index < 6; index++)
                MediaScreen.this.volumeButtons[index] = new int[4];

            MediaScreen.this.textBuffer = new StringBuffer();
            // Playback happens in run on this new thread, so the constructor returns while the
            // media is still loading.
            Settings.startThread(this);
        }

        return;
    }

    /**
     * Shows a placeholder icon, starts run on a new thread (its menu-mode branch measures and
     * repaints), then blocks the caller in 50 ms waits while waitingForImage is set, loads the
     * picture from url and starts the overlay hide timer. Returns the image shown, which on
     * failure is a text message.
     */
    public final Image loadImage(String url)
    {
        MediaScreen.this.mediaUrl = url;
        MediaScreen.this.image = AppCanvas.icons[58];
        Settings.startThread(this);

        do
        {
            try
            {
                synchronized(MediaScreen.pauseLock)
                {
                    MediaScreen.pauseLock.wait(50L);
                }
            }
            catch(Exception e)
            {
            }
        }
        while(MediaScreen.this.waitingForImage);

        // The placeholder is replaced even if the measuring thread has not finished, since the do
        // loop stops as soon as waitingForImage reads false.
        MediaScreen.this.image = UiPainter.loadImage(url, null);

        // When the file cannot be loaded, a picture of a localized message sized to the text is
        // built, so the viewer still has an image to show, centre and fit.
        if(MediaScreen.this.image == null)
        {
            String message = Settings.getLangString(549);
            MediaScreen.this.image = Image.createImage(Settings.measureString(0, message, 0), Settings.getCharHeight(0, 0));
            Graphics imageGraphics = MediaScreen.this.image.getGraphics();
            imageGraphics.setColor(Settings.darkTheme ? UiPainter.palette[109] : UiPainter.palette[73]);
            imageGraphics.fillRect(0, 0, MediaScreen.this.image.getWidth(), MediaScreen.this.image.getHeight());
            imageGraphics.setColor(Settings.darkTheme ? UiPainter.palette[110] : 0);
            UiPainter.drawText(imageGraphics, 0, message, 0, 0, 20, 0);
        }

        // The overlay is shown with the new image and the timer hides it again 1500 ms later
        // unless a key or tap cancels it.
        MediaScreen.this.showOverlay = true;
        MediaScreen.this.updateImageSize();
        MediaScreen.this.repaint();
        MediaScreen.this.startHideTimer();
        return MediaScreen.this.image;
    }

    /**
     * Schedules a new Job on the shared AppCanvas timer to fire 1500 ms from now, with this screen
     * as its target.
     */
    private void startHideTimer()
    {
        MediaScreen.this.hideTimer = new Job(54);
        MediaScreen.this.hideTimer.target = this;
        MediaScreen.this.hideTimer.cancelled = false;
        AppCanvas.instance.timer.schedule(MediaScreen.this.hideTimer, 1500L);
        return;
    }

    /**
     * Marks the pending Job cancelled and drops its target before cancelling it, then forgets it;
     * with no timer pending only cancelTask is called, with null.
     */
    private void cancelHideTimer()
    {
        if(MediaScreen.this.hideTimer != null)
        {
            MediaScreen.this.hideTimer.cancelled = true;
            MediaScreen.this.hideTimer.target = null;
        }

        Settings.cancelTask(MediaScreen.this.hideTimer);
        MediaScreen.this.hideTimer = null;
        return;
    }

    /**
     * Hides the overlay only in viewer or video mode, and repaints only when it was showing.
     */
    public final void hideOverlay()
    {
        if((MediaScreen.this.menuMode || MediaScreen.this.videoMode) && MediaScreen.this.showOverlay)
        {
            MediaScreen.this.showOverlay = false;
            MediaScreen.this.repaint();
        }

        return;
    }

    /**
     * Refreshes the cached sizes after each image change; does nothing when no image is loaded.
     */
    private void updateImageSize()
    {
        if(MediaScreen.this.image != null)
        {
            MediaScreen.this.imageWidth = MediaScreen.this.image.getWidth();
            MediaScreen.this.halfImageWidth = MediaScreen.this.imageWidth >> 1;
            MediaScreen.this.imageHeight = MediaScreen.this.image.getHeight();
            MediaScreen.this.halfImageHeight = MediaScreen.this.imageHeight >> 1;
        }

        return;
    }

    /**
     * Moves the image centre by delta and clamps it so no gap opens at the edge being uncovered.
     * Example: view 240 wide, image 400 (half 200): moving right stops at offsetX 200, where the
     * left edge reaches 0; moving left stops at 40, where the right edge reaches 240. Callers pan
     * only when the image is wider than the view.
     */
    private void panHorizontal(int delta)
    {
        MediaScreen.this.offsetX = MediaScreen.this.offsetX + delta;

        if(delta > 0)
        {
            if(MediaScreen.this.offsetX - MediaScreen.this.halfImageWidth > 0)
                MediaScreen.this.offsetX = MediaScreen.this.halfImageWidth;
        }
        else if(MediaScreen.this.offsetX + MediaScreen.this.halfImageWidth < MediaScreen.this.viewWidth)
        {
            MediaScreen.this.offsetX = MediaScreen.this.viewWidth - MediaScreen.this.halfImageWidth;
        }

        return;
    }

    /**
     * Vertical twin of panHorizontal: a positive delta stops when the top edge reaches 0, a
     * negative one when the bottom edge reaches viewHeight.
     */
    private void panVertical(int delta)
    {
        MediaScreen.this.offsetY = MediaScreen.this.offsetY + delta;

        if(delta > 0)
        {
            if(MediaScreen.this.offsetY - MediaScreen.this.halfImageHeight > 0)
                MediaScreen.this.offsetY = MediaScreen.this.halfImageHeight;
        }
        else if(MediaScreen.this.offsetY + MediaScreen.this.halfImageHeight < MediaScreen.this.viewHeight)
        {
            MediaScreen.this.offsetY = MediaScreen.this.viewHeight - MediaScreen.this.halfImageHeight;
        }

        return;
    }

    /**
     * Viewer keys. getGameAction returns the game action, or the raw code when there is none, so
     * the cases mix standard Canvas actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) with raw codes
     * such as -7, -6, -5 and the star key 42.
     */
    private void handleKey(int key)
    {
        int keyCode = 0;
        keyCode = MediaScreen.this.getGameAction(key);
        switch(keyCode)
        {
            case -7:
            {
                // Closing the viewer releases it in DataStore and drops the image before returning
                // to the main canvas.
                DataStore.releaseViewer();
                MediaScreen.this.image = null;
                Settings.showScreen(AppCanvas.instance);
                break;
            }
            case -6:
            {
                // Resets offsets and steps so the fitted or reloaded image starts centred.
                MediaScreen.this.updateLayout();

                if(!MediaScreen.this.fitToView)
                {
                    // scale the image to fit the screen, keeping its aspect ratio
                    try
                    {
                        // Aspect ratios are kept in thousandths of integers. Example: an 800x600
                        // picture on a 240x320 screen takes the landscape branch: width 240, ratio
                        // 800000/600 = 1333, height 240000/1333 = 180, which fits, so it becomes
                        // 240x180. A square picture also takes that branch.
                        long sourceHeight = MediaScreen.this.image.getHeight();
                        long sourceWidth = MediaScreen.this.image.getWidth();
                        long targetWidth = 0;
                        long targetHeight = 0;

                        if(sourceHeight > sourceWidth)
                        {
                            targetHeight = MediaScreen.this.getHeight();
                            targetWidth = targetHeight * 1000 / (sourceHeight * 1000 / sourceWidth);

                            // A portrait picture scaled to full height can still be too wide; it
                            // is then scaled to full width instead.
                            if(targetWidth > MediaScreen.this.getWidth())
                            {
                                targetWidth = MediaScreen.this.getWidth();
                                targetHeight = targetWidth * 1000 / (sourceWidth * 1000 / sourceHeight);
                            }
                        }
                        else
                        {
                            targetWidth = MediaScreen.this.getWidth();
                            targetHeight = targetWidth * 1000 / (sourceWidth * 1000 / sourceHeight);

                            if(targetHeight > MediaScreen.this.getHeight())
                            {
                                targetHeight = MediaScreen.this.getHeight();
                                targetWidth = targetHeight * 1000 / (sourceHeight * 1000 / sourceWidth);
                            }
                        }

                        MediaScreen.this.image = UiPainter.resizeImage(MediaScreen.this.image, (int)targetWidth, (int)targetHeight, true, false);
                        MediaScreen.this.fitToView = true;
                        MediaScreen.this.updateImageSize();
                    }
                    catch(Throwable error)
                    {
                        Settings.collectGarbage();
                    }

                    break;
                }

                // Pressing the same key on a fitted image reloads the full-size original through
                // loadImage.
                MediaScreen.this.fitToView = false;
                MediaScreen.this.loadImage(MediaScreen.this.mediaUrl);
                break;
            }
            case -5:
            case 8:
            {
                // FIRE or -5 recentres the image.
                MediaScreen.this.offsetX = MediaScreen.this.viewWidth >> 1;
                MediaScreen.this.offsetY = MediaScreen.this.viewHeight >> 1;
                break;
            }
            case 6:
            {
                // DOWN moves the image up to show its lower part, and only when it is taller than
                // the view.
                if(MediaScreen.this.viewHeight < MediaScreen.this.imageHeight)
                    MediaScreen.this.panVertical(-MediaScreen.this.stepY);

                break;
            }
            case 42:
            {
                // The star key toggles the soft keys and banner drawn over the image.
                MediaScreen.this.showOverlay = !MediaScreen.this.showOverlay;
                MediaScreen.this.repaint();
                break;
            }
            case 1:
            {
                if(MediaScreen.this.viewHeight < MediaScreen.this.imageHeight)
                    MediaScreen.this.panVertical(MediaScreen.this.stepY);

                break;
            }
            case 2:
            {
                // LEFT pans a wide image; when the image fits the width it shows the previous file
                // instead and returns, skipping the repaint below.
                if(MediaScreen.this.viewWidth < MediaScreen.this.imageWidth)
                {
                    MediaScreen.this.panHorizontal(MediaScreen.this.stepX);
                    break;
                }

                Settings.getFileBrowser().showPrevious();
                return;
            }
            case 5:
            {
                if(MediaScreen.this.viewWidth < MediaScreen.this.imageWidth)
                {
                    MediaScreen.this.panHorizontal(-MediaScreen.this.stepX);
                    break;
                }

                Settings.getFileBrowser().showNext();
                return;
            }
            default:
            {
                break;
            }
        }

        // Every other key, including unrecognised ones, ends with a repaint.
        MediaScreen.this.repaint();
        return;
    }

    /**
     * Thread body for every mode: egg mode runs the game loop, viewer mode measures the loaded
     * image, and player mode loads, plays and waits for the media.
     */
    public final void run()
    {
        if(MediaScreen.this.eggMode)
        {
            MediaScreen.this.game.runLoop();
            return;
        }
        else if(MediaScreen.this.menuMode)
        {
            // waitingForImage stays set while the image is measured and repainted, which keeps
            // loadImage waiting.
            MediaScreen.this.waitingForImage = true;
            MediaScreen.this.updateImageSize();
            MediaScreen.this.repaint();
            MediaScreen.this.waitingForImage = false;

            try
            {
                // Wakes a waiting loadImage; any exception from notify is dropped, and loadImage
                // rechecks the flag every 50 ms anyway.
                MediaScreen.pauseLock.notify();
            }
            catch(Exception e)
            {
            }

            return;
        }
        else if(MediaScreen.stopRequested)
        {
            // A stop requested before this run began ends it at once and drops the playlist.
            MediaScreen.playlist = null;
            return;
        }
        else
        {
            FileHandle file = null;
            InputStream stream = null;
            String contentType = null;

            try
            {
                // Waits in 100 ms steps while the notification player is loading, so two loads do
                // not overlap.
                while(MediaScreen.loadingInProgress)
                    Settings.waitOn(this, 100);

                try
                {
                    if(this == JobQueue.notifier)
                        MediaScreen.loadingInProgress = true;

                    // Releases any player this object still holds before making a new one.
                    MediaScreen.this.stopPlayer();

                    // On platform type 4 the direct locator is skipped and the stream fallback
                    // below is used.
                    if(Settings.platformType == 4)
                        throw new Exception();

                    MediaScreen.this.player = Manager.createPlayer(MediaScreen.this.mediaUrl);

                    if(MediaScreen.this.player == null)
                        throw new Exception();

                }
                catch(Exception e)
                {
                    // fall back to streaming the file with a type guessed from its extension
                    if(MediaScreen.this.mediaUrl.startsWith("seq://"))
                    {
                        contentType = "audio/x-tone-seq";
                    }
                    else
                    {
                        e.toString();
                        // The content type comes from the lowercased extension, for example
                        // "Song.MP3" becomes "song.mp3" and so audio/mpeg. An extension not listed
                        // returns from run through the finally block, with no error shown and no
                        // move to the next playlist entry.
                        String name = TextUtils.toLowerCase(MediaScreen.this.fileName);

                        if(!name.endsWith(".wav") && !name.endsWith(".wave"))
                        {
                            if(name.endsWith(".mp3"))
                            {
                                contentType = "audio/mpeg";
                            }
                            else if(!name.endsWith(".mid") && !name.endsWith(".midi") && !name.endsWith(".kar"))
                            {
                                if(name.endsWith(".amr"))
                                {
                                    contentType = "audio/amr";
                                }
                                else if(name.endsWith(".mmf"))
                                {
                                    contentType = "audio/mmf";
                                }
                                else if(name.endsWith(".imy"))
                                {
                                    contentType = "audio/imy";
                                }
                                else if(name.endsWith(".bas"))
                                {
                                    contentType = "audio/bas";
                                }
                                else if(name.endsWith(".m4a"))
                                {
                                    contentType = "audio/x-m4a";
                                }
                                else if(name.endsWith(".aac"))
                                {
                                    contentType = "audio/x-aac";
                                }
                                else if(name.endsWith(".jts"))
                                {
                                    contentType = "audio/x-tone-seq";
                                }
                                else if(name.endsWith(".wma"))
                                {
                                    contentType = "audio/wma";
                                }
                                else if(name.endsWith(".3gp"))
                                {
                                    contentType = "video/3gpp";
                                }
                                else if(name.endsWith(".mpg") || name.endsWith(".mpeg"))
                                {
                                    contentType = "video/mpeg";
                                }
                                else if(name.endsWith(".mp4"))
                                {
                                    contentType = "video/mp4";
                                }
                                else
                                {
                                    if(!name.endsWith(".wmv"))
                                        return;

                                    contentType = "video/wmv";
                                }
                            }
                            else
                            {
                                contentType = "audio/midi";
                            }
                        }
                        else
                        {
                            contentType = "audio/x-wav";
                        }

                        MediaScreen.this.stopPlayer();
                        Settings.getFileBrowser().setCurrentPath(MediaScreen.this.mediaUrl.substring(8));
                    }

                    if("audio/x-tone-seq".equals(contentType))
                    {
                        // Tone sequences need the tone device player; the sequence itself is set
                        // after realize.
                        MediaScreen.this.player = Manager.createPlayer("device://tone");
                    }
                    else
                    {
                        // The file is opened from the browser's current path and handed to the
                        // Player as a stream with the guessed type.
                        file = (FileHandle)FileFactory.openFile(null, Settings.getFileBrowser().getCurrentPath(), Connector.READ);
                        stream = file.openInputStream();
                        MediaScreen.this.player = Manager.createPlayer(stream, contentType);
                    }
                }

                // The message contains "unsupported", which the catch below turns into a localized
                // explanation.
                if(MediaScreen.this.player == null)
                    throw new MediaException("unsupported");

                // The player must be realized before its controls are fetched, and a ToneControl
                // sequence must be set before the player is prefetched.
                MediaScreen.this.player.realize();
                MediaScreen.this.player.addPlayerListener(this);

                if("audio/x-tone-seq".equals(contentType))
                {
                    ToneControl toneControl = (ToneControl)MediaScreen.this.player.getControl("ToneControl");

                    if(MediaScreen.this.mediaUrl.startsWith("seq://"))
                        toneControl.setSequence(TextUtils.hexToBytes(MediaScreen.this.mediaUrl.substring(6)));
                    else
                        toneControl.setSequence(DataStore.readFile(Settings.getFileBrowser().getCurrentPath()));
                }

                MediaScreen.this.playing = true;
                MediaScreen.this.videoControl = null;

                // Only a foreground video player shows its picture; a video file played as a
                // notification sound stays hidden.
                if(MediaScreen.this.autoStart && MediaScreen.this.videoMode)
                {
                    MediaScreen.this.videoControl = (VideoControl)MediaScreen.this.player.getControl("VideoControl");

                    if(MediaScreen.this.videoControl != null)
                    {
                        if(!Settings.videoInForm)
                        {
                            // Direct video is drawn on this canvas in full screen; a failure to go
                            // full screen is ignored and playback continues.
                            MediaScreen.this.videoControl.initDisplayMode(1, this);

                            try
                            {
                                this.setFullScreenMode(true);
                                MediaScreen.this.videoControl.setDisplayFullScreen(true);
                            }
                            catch(MediaException e)
                            {
                            }
                        }
                        else
                        {
                            // With Settings.videoInForm the video is a centred item in a Form
                            // titled with the file name, with a Back command that commandAction
                            // turns into the -6 key; playing is cleared so run does not repaint
                            // this canvas.
                            Form form = new Form(MediaScreen.this.fileName);
                            Item item = (Item)MediaScreen.this.videoControl.initDisplayMode(0, null);
                            item.setLayout(3);
                            form.append(item);
                            form.addCommand(new Command(Settings.getLangString(4), 2, 2));
                            form.setCommandListener(this);
                            Settings.showScreen(form);
                            MediaScreen.this.playing = false;
                        }
                    }
                }

                MediaScreen.this.volumeControl = (VolumeControl)MediaScreen.this.player.getControl("VolumeControl");

                if(MediaScreen.this.volumeControl != null)
                {
                    // A notification sound plays at the level in JobQueue.retryCount2, the same
                    // value used as tone volume by playConfigured; a file player uses the shared
                    // defaultVolume.
                    if(!MediaScreen.this.autoStart)
                        MediaScreen.this.volumeControl.setLevel(JobQueue.retryCount2);
                    else
                        MediaScreen.this.volumeControl.setLevel(MediaScreen.defaultVolume);
                }

                // Elapsed time shown in the player bar is measured from here, shifted by
                // togglePause on resume.
                MediaScreen.this.playStartTime = System.currentTimeMillis();

                // A foreground audio player returns to the main screen with the player bar drawn
                // over it; kiosk mode and video skip this.
                if(MediaScreen.this.autoStart && MediaScreen.this.playing && !MediaScreen.kioskMode && !MediaScreen.this.videoMode)
                {
                    AppCanvas.playerOverlay = true;
                    Settings.showScreen(AppCanvas.instance);
                }

                try
                {
                    // Prefetch failures are ignored because start prefetches by itself when
                    // needed.
                    MediaScreen.this.player.prefetch();
                }
                catch(Exception e)
                {
                }

                MediaScreen.this.player.start();

                // Direct video is made visible and this canvas brought forward; -1 means no player
                // bar is waiting to be hidden.
                if(MediaScreen.this.videoMode && !Settings.videoInForm)
                {
                    if(MediaScreen.this.videoControl != null)
                        MediaScreen.this.videoControl.setVisible(true);

                    MediaScreen.this.lastInteractionTime = -1L;
                    AppCanvas.display.setCurrent(this);
                }

                while(true)
                {
                    if(MediaScreen.this.videoMode)
                    {
                        // One second after the bar was drawn over the video, the video is shown
                        // again; setting playing makes the next paint clear the background first.
                        if(MediaScreen.this.lastInteractionTime != -1L && System.currentTimeMillis() - MediaScreen.this.lastInteractionTime > 1000L)
                        {
                            if(MediaScreen.this.videoControl != null)
                                MediaScreen.this.videoControl.setVisible(true);

                            MediaScreen.this.playing = true;
                            MediaScreen.this.lastInteractionTime = -1L;
                        }

                        if(MediaScreen.this.autoStart && MediaScreen.this.playing)
                            MediaScreen.this.repaint();
                    }
                    else if(MediaScreen.this.autoStart && MediaScreen.this.playing && !MediaScreen.kioskMode)
                    {
                        // Repaints the main canvas so the time in its player bar keeps moving.
                        AppCanvas.instance.repaint();
                    }

                    MediaScreen.this.finished = true;

                    // Keeps polling while the player is STARTED (400), PREFETCHED (300) while the
                    // user has paused it, or CLOSED (0) on a device where
                    // Settings.stoppedMeansPlaying says that still means playing; a null player,
                    // as left by stopPlayer at end of media, ends the loop.
                    if(MediaScreen.this.player == null || MediaScreen.this.player.getState() != 400 && (MediaScreen.this.player.getState() != 300 || !MediaScreen.this.paused) && (MediaScreen.this.player.getState() != 0 || !Settings.stoppedMeansPlaying))
                        break;

                    Settings.waitOn(this, 250);
                }
            }
            catch(Throwable error)
            {
                String message = error.toString();

                // Unsupported-format errors get two localized lines placed before the raw message.
                if(message.toLowerCase().indexOf("unsupported") != -1)
                    message = TextUtils.concat5(Settings.getLangString(743), "\n", Settings.getLangString(745), "\n", message);

                AppCanvas.showError(message);
            }
            finally
            {
                // Runs after normal end, errors and the early return for unknown extensions alike.
                MediaScreen.this.finished = true;
                MediaScreen.this.playing = false;
                // a player the folder view replaced leaves the bar to the one playing now
                if(DataStore.player == this)
                    AppCanvas.playerOverlay = false;
                // Stream and file were opened only on the fallback path; on other paths these
                // calls receive null.
                Settings.closeQuietly(stream);
                Settings.closeQuietly(file);

                // A foreground player hands the end of playback to DataStore; a notification sound
                // only releases its own player.
                if(MediaScreen.this.autoStart)
                    DataStore.finishPlayback(false);
                else
                    MediaScreen.this.stopPlayer();

                // Lets other runs waiting on the loading flag continue.
                if(this == JobQueue.notifier)
                    MediaScreen.loadingInProgress = false;
            }

            // Moves on to the next playlist entry only when a playlist is active, no stop was
            // requested, auto-play-next is enabled and no other file replaced this one.
            if(MediaScreen.playlist != null && !MediaScreen.stopRequested && MediaScreen.this.autoStart && Settings.autoPlayNext && DataStore.player == this)
            {
                // The player view is reset before the browser is asked to play the next entry.
                AppCanvas.instance.resetPlayerView();
                Settings.getFileBrowser().playNext();
            }

            return;
        }
    }

    /**
     * Height kept free for the soft-key bar below the game: 3 pixels in compact mode.
     */
    private static int getSoftKeyHeight()
    {
        return Settings.compactSoftKeys() ? 3 : Settings.softKeyHeight;
    }

    /**
     * Zero when no banner is shown, so the game gets the full height.
     */
    private static int getBannerHeight()
    {
        return Settings.bannerEnabled() ? AppCanvas.bannerHeight() : 0;
    }

    /**
     * Walks the player down the Mobile Media API states, rereading the state after each step, so a
     * started player goes stop, deallocate, close in one call: STARTED (400) to PREFETCHED (300)
     * to REALIZED (200) to CLOSED (0). With Settings.stoppedMeansPlaying a player reporting CLOSED
     * is also sent stop, deallocate and close. Any exception ends the sequence, but the fields are
     * reset regardless.
     */
    public final synchronized void stopPlayer()
    {
        try
        {
            if(MediaScreen.this.player != null)
            {
                if(MediaScreen.this.player.getState() == 400)
                    MediaScreen.this.player.stop();

                if(MediaScreen.this.player.getState() == 300)
                    MediaScreen.this.player.deallocate();

                if(MediaScreen.this.player.getState() == 200 || MediaScreen.this.player.getState() == 100)
                    MediaScreen.this.player.close();

                if(MediaScreen.this.player.getState() == 0 && Settings.stoppedMeansPlaying)
                {
                    MediaScreen.this.player.stop();
                    MediaScreen.this.player.deallocate();
                    MediaScreen.this.player.close();
                }
            }
        }
        catch(Exception e)
        {
        }

        // The notification player releases the loading flag here too, so runs waiting on it
        // continue.
        if(this == JobQueue.notifier)
            MediaScreen.loadingInProgress = false;

        // Dropping the player and the pause state makes run's loop end on its next poll and stops
        // togglePause from resuming a released player.
        MediaScreen.this.player = null;
        MediaScreen.this.playing = false;
        // a notification tone leaves the bar of the file playing
        if(DataStore.player == this)
            AppCanvas.playerOverlay = false;
        MediaScreen.this.pausePosition = -1L;
        MediaScreen.this.paused = false;
        return;
    }

    public final boolean isPaused()
    {
        return MediaScreen.this.paused;
    }

    /**
     * Pauses a STARTED player or resumes a PREFETCHED one that this method paused, keeping
     * playStartTime so the shown time leaves the pause out. A failed stop or start sets
     * pausePosition back to -1 and returns false. In any other state nothing changes and it still
     * returns true.
     */
    private boolean togglePause()
    {
        if(!MediaScreen.this.paused && MediaScreen.this.player != null && MediaScreen.this.player.getState() == 400)
        {
            MediaScreen.this.pausePosition = MediaScreen.this.player.getMediaTime();

            try
            {
                MediaScreen.this.player.stop();
                MediaScreen.this.pauseStartTime = System.currentTimeMillis();
                MediaScreen.this.elapsedBeforePause = MediaScreen.this.pauseStartTime - MediaScreen.this.playStartTime;
            }
            catch(Throwable error)
            {
                MediaScreen.this.pausePosition = -1L;
                return false;
            }

            MediaScreen.this.paused = true;
        }
        else if(MediaScreen.this.paused && MediaScreen.this.player != null && MediaScreen.this.player.getState() == 300 && MediaScreen.this.pausePosition >= 0L)
        {
            MediaScreen.this.paused = false;

            try
            {
                // Shifting the start time by the play time reached so far keeps the displayed
                // elapsed time continuous across the pause.
                MediaScreen.this.playStartTime = System.currentTimeMillis() - MediaScreen.this.elapsedBeforePause;
                MediaScreen.this.player.start();
            }
            catch(Throwable error)
            {
                MediaScreen.this.pausePosition = -1L;
                return false;
            }

            MediaScreen.this.pausePosition = -1L;
        }

        // In video mode the change is confirmed by showing the player bar over the video.
        if(MediaScreen.this.videoMode)
            MediaScreen.this.hideVideo();

        return true;
    }

    /**
     * Hides the video and arms the next paint: playing makes it clear the background,
     * repaintPending makes it draw the player bar, and run shows the video again one second later.
     */
    private void hideVideo()
    {
        MediaScreen.this.playing = true;
        MediaScreen.this.repaintPending = true;

        if(MediaScreen.this.videoControl != null)
            MediaScreen.this.videoControl.setVisible(false);

        MediaScreen.this.showOverlay = true;
        return;
    }

    /**
     * Volume changes are copied into the shared defaultVolume so the next player starts at that
     * level; end of media releases the player, which ends run's polling loop.
     */
    public final void playerUpdate(Player source, String event, Object eventData)
    {
        if(event.equals("volumeChanged") && source != null && MediaScreen.this.volumeControl != null)
            MediaScreen.defaultVolume = MediaScreen.this.volumeControl.getLevel();

        if(event.equals("endOfMedia"))
            MediaScreen.this.stopPlayer();

        return;
    }

    /**
     * Returns, in their original order, the names that are audio files when audio is true or video
     * files otherwise; an empty list gives an empty array.
     */
    public static String[] filterPlaylist(String[] names, boolean audio)
    {
        Vector matches = new Vector(names.length);
        int index = 0;

        while(index < names.length)
        {
            if(audio && DataStore.isAudioFile(names[index]) || !audio && DataStore.isVideoFile(names[index]))
                matches.addElement(names[index]);

            index++;
        }

        String[] result = new String[matches.size()];
        matches.copyInto(result);
        return result;
    }

    /**
     * Plays the configured notification: the default or alternate setting is chosen by useDefault,
     * and any previous notification player is stopped first. A tone, file or tone-sequence player
     * is made according to JobQueue.notifyMode; other modes play nothing.
     */
    public static void playConfigured(boolean useDefault)
    {
        if(JobQueue.notifier != null)
            JobQueue.notifier.stopPlayer();

        try
        {
            switch(JobQueue.notifyMode)
            {
                case 1:
                {
                    // The tone setting is "note,duration"; for example "72,300" plays note 72 for
                    // 300 ms, and unparsable parts fall back to 90 and 500. A value without a
                    // comma throws in substring and is absorbed, so nothing plays.
                    String tone = useDefault ? JobQueue.rangeDefault : JobQueue.rangeAlt;
                    int comma = tone.indexOf(44);
                    int note = TextUtils.parseIntOrDefault(tone.substring(0, comma), 90);
                    int duration = TextUtils.parseIntOrDefault(tone.substring(comma + 1), 500);
                    Manager.playTone(note, duration, JobQueue.retryCount2);
                    break;
                }
                case 4:
                {
                    String path = useDefault ? JobQueue.lastUrl : JobQueue.lastTitle;
                    JobQueue.notifier = new MediaScreen(path.startsWith("file:///") ? path : TextUtils.concat2("file:///", path), false);
                    return;
                }
                case 2:
                {
                    String sequence = useDefault ? JobQueue.hexTableA : JobQueue.hexTableB;
                    JobQueue.notifier = new MediaScreen(TextUtils.concat2("seq://", sequence), false);
                    break;
                }
                default:
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
        }

        return;
    }

    /**
     * Draws the player panel: file name, elapsed time, a five-step volume bar and the playlist
     * position. It also records the tap rectangles in volumeButtons, so pointerPressed can only
     * match them after a paint.
     */
    public final void paintPlayerBar(Graphics graphics, boolean fullScreen)
    {
        Settings.prepareGraphics(graphics, fullScreen);
        int lineHeight = Settings.getCharHeight(0, 0);
        // The panel starts a quarter of the way down the space left after the title bar (not in
        // full screen) and, for video, the soft-key bar; it is eight text lines tall.
        int top = (AppCanvas.contentHeight - (fullScreen ? 0 : Settings.titleHeight) - (MediaScreen.this.videoMode ? Settings.softKeyHeight : 0)) >> 2;
        int panelWidth = AppCanvas.contentWidth - 10;
        int panelHeight = lineHeight << 3;
        UiPainter.drawPanel(graphics, 4, top - 1, panelWidth + 2, panelHeight + 2, UiPainter.palette[46], true);
        UiPainter.fillPanel(graphics, 5, top, panelWidth, panelHeight, true);
        int y = top + (lineHeight >> 1);
        graphics.setColor(UiPainter.palette[46]);
        UiPainter.drawText(graphics, 0, TextUtils.truncateWithEllipsis(0, MediaScreen.this.fileName, AppCanvas.width - 14, null, 0), AppCanvas.width >> 1, y, 17, 0);
        y = y + (lineHeight + (lineHeight >> 1));
        graphics.setColor(UiPainter.palette[96]);
        graphics.drawLine(7, y, panelWidth + 2, y);
        y = y + (lineHeight >> 1);
        String timeText = null;
        int timeColor = 46;

        // Running means STARTED, or CLOSED on a stoppedMeansPlaying device while not paused; it
        // shows the live time. A paused PREFETCHED player shows "|| " and the time frozen at the
        // pause, and anything else shows dashes in the dimmer color.
        if(MediaScreen.this.player == null || MediaScreen.this.player.getState() != 400 && (MediaScreen.this.paused || MediaScreen.this.player.getState() != 0 || !Settings.stoppedMeansPlaying))
        {
            if(MediaScreen.this.player == null || MediaScreen.this.player.getState() != 300 || !MediaScreen.this.paused)
            {
                timeText = "--.--.--";
                timeColor = 47;
            }
            else
            {
                timeText = TextUtils.concat2("|| ", TextUtils.formatDuration(MediaScreen.this.pauseStartTime - MediaScreen.this.playStartTime, true));
                timeColor = 47;
            }
        }
        else
        {
            timeText = TextUtils.formatDuration(System.currentTimeMillis() - MediaScreen.this.playStartTime, true);
            timeColor = 46;
        }

        int timeWidth = Settings.measureString(1, timeText, 0);
        graphics.setColor(UiPainter.palette[timeColor]);
        UiPainter.drawText(graphics, 1, timeText, AppCanvas.width >> 1, y = y + lineHeight, 17, 0);
        // tapping the time toggles pause
        int[] timeBounds = (int[])MediaScreen.this.volumeButtons[0];
        // The rectangle is centred on the time text so pointerPressed can turn a tap on it into a
        // pause toggle.
        timeBounds[0] = (AppCanvas.width >> 1) - (timeWidth >> 1);
        timeBounds[1] = y;
        timeBounds[2] = timeWidth;
        timeBounds[3] = Settings.getCharHeight(1, 0);
        y = y + (lineHeight << 2);
        int barWidth = panelWidth >> 3;
        // The fill is defaultVolume / 20 lines tall from the bar's bottom, for example 3 lines at
        // volume 60 and none when muted.
        UiPainter.fillGradientRows(graphics, null, 11, y - (MediaScreen.defaultVolume / 20) * lineHeight + 1, barWidth, (MediaScreen.defaultVolume / 20) * lineHeight, UiPainter.palette[16], UiPainter.palette[17], 0);
        graphics.setColor(UiPainter.palette[96]);
        int step = 1;

        while(step < 6)
        {
            // Five outlines share the same bottom, step n being n lines tall, so a tap on the k-th
            // line from the bottom lies inside steps k to 5 and pointerPressed, which tries step 1
            // first, picks step k.
            graphics.drawRect(10, y - step * lineHeight, barWidth, step * lineHeight);
            int[] stepBounds = (int[])MediaScreen.this.volumeButtons[step];
            stepBounds[0] = 10;
            stepBounds[1] = y - step * lineHeight;
            stepBounds[2] = barWidth;
            stepBounds[3] = step * lineHeight;
            step = step + 1;
        }

        if(MediaScreen.playlist != null)
        {
            MediaScreen.this.textBuffer.setLength(0);
            String position = MediaScreen.this.textBuffer.append(MediaScreen.playlistIndex + 1).append('/').append(MediaScreen.playlist.length).toString();
            int positionWidth = Settings.measureChars(1, position.toCharArray(), 0);
            // The position is right-aligned but never placed left of x = 25.
            UiPainter.drawText(graphics, 0, position, Settings.maxInt(AppCanvas.width - 10 - positionWidth, 25), y - lineHeight, 20, 0);
            MediaScreen.this.textBuffer.setLength(0);
        }

        // Over video the soft keys are drawn only while the overlay is shown, with just the middle
        // label.
        if(MediaScreen.this.videoMode && MediaScreen.this.showOverlay)
            AppCanvas.instance.paintSoftKeys(graphics, (-1), (-1), MediaScreen.this.middleKeyCode);

        return;
    }

    /**
     * Splits color into ARGB bytes times 100; the unsigned shift keeps alpha positive. Example:
     * 0xFF336699 gives 25500, 5100, 10200 and 15300.
     */
    private void updateChannels()
    {
        MediaScreen.this.channelValues[0] = (MediaScreen.this.color >>> 24) * 100;
        MediaScreen.this.channelValues[1] = (MediaScreen.this.color >> 16 & 255) * 100;
        MediaScreen.this.channelValues[2] = (MediaScreen.this.color >> 8 & 255) * 100;
        MediaScreen.this.channelValues[3] = (MediaScreen.this.color & 255) * 100;
        return;
    }

    /**
     * Rewrites the layout action query to keep its n parameter and carry the color in signed
     * decimal, for example "n=5&c=16711680" for 0x00FF0000; a color with alpha 0x80 or more comes
     * out negative.
     */
    private void sendColorUrl()
    {
        if(MediaScreen.this.colorLayout.action != null)
            MediaScreen.this.colorLayout.action.query = TextUtils.concat4("n=", Settings.extractParam(MediaScreen.this.colorLayout.action.query, "n"), "&c=", Integer.toString(MediaScreen.this.color));

        return;
    }

    /**
     * The player takes its size from the main canvas because it draws there; other modes use this
     * canvas. Steps are one sixth of the view and the image is recentred.
     */
    private void updateLayout()
    {
        MediaScreen.this.viewWidth = MediaScreen.this.fromFile ? (AppCanvas.width) : (MediaScreen.this.getWidth());
        MediaScreen.this.viewHeight = MediaScreen.this.fromFile ? (AppCanvas.height) : (MediaScreen.this.getHeight());
        MediaScreen.this.stepX = MediaScreen.this.viewWidth / 6;
        MediaScreen.this.stepY = MediaScreen.this.viewHeight / 6;
        MediaScreen.this.offsetX = MediaScreen.this.viewWidth >> 1;
        MediaScreen.this.offsetY = MediaScreen.this.viewHeight >> 1;
        return;
    }

    /**
     * Returns the game action for keyCode, or keyCode itself when it has none or is rejected, so
     * callers can switch on actions and raw key codes together.
     */
    public final int getGameAction(int keyCode)
    {
        int action = 0;

        try
        {
            action = super.getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
        }

        return action != 0 ? (action) : (keyCode);
    }

    /**
     * Keys the platform does not know get "<unknown>" instead of an exception.
     */
    public final String getKeyName(int keyCode)
    {
        try
        {
            return super.getKeyName(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            return "<unknown>";
        }
    }

    /**
     * Stores the code, its action and label for the key test page and shows the details.
     */
    private void recordKey(int keyCode)
    {
        MediaScreen.this.keyInfoHidden = false;
        MediaScreen.this.lastKeyCode = keyCode;
        MediaScreen.this.lastGameAction = MediaScreen.this.getGameAction(keyCode);
        MediaScreen.this.lastLabel = AppCanvas.instance.getKeyLabel(keyCode);
        return;
    }

    /**
     * Routes a key to the current mode after mapping it through AppCanvas; each press first
     * cancels the overlay hide timer and the key repeat time.
     */
    public final void keyPressed(int key)
    {
        Settings.markActivity(false);
        MediaScreen.this.cancelHideTimer();
        int action = 0;
        int keyCode = 0;
        if(MediaScreen.this.fromFile || MediaScreen.this.videoMode)
        {
            if(MediaScreen.kioskMode)
                return;
        }

        keyCode = AppCanvas.instance.mapKey(key);
        action = MediaScreen.this.getGameAction(keyCode);
        AppCanvas.instance.keyRepeatTime = -1L;

        if(MediaScreen.this.eggMode)
        {
            if(MediaScreen.this.game != null)
            {
                // The -6 key restarts a finished game or toggles pause, swapping the soft-key
                // labels to match, then wakes the game loop.
                if(keyCode == -6)
                {
                    if(MediaScreen.this.game.finished)
                    {
                        MediaScreen.this.game.restart();
                        MediaScreen.this.leftKeyCode = 62;
                    }
                    else
                    {
                        MediaScreen.this.game.togglePause();

                        if(MediaScreen.this.game.paused)
                        {
                            MediaScreen.this.leftKeyCode = 91;
                            MediaScreen.this.middleKeyCode = 61;
                        }
                        else
                        {
                            MediaScreen.this.leftKeyCode = 62;
                            MediaScreen.this.middleKeyCode = 14;
                        }
                    }

                    MediaScreen.this.game.wake();
                }
                else if(keyCode == -7)
                {
                    // a paused game is saved, any other one is discarded
                    if(MediaScreen.this.game.paused)
                    {
                        // The saved record is what the game constructor restores when it is given
                        // all-zero start values.
                        Settings.writeRecord(-1, MediaScreen.this.game.exportState(), "egg", true);
                    }
                    else
                    {
                        MediaScreen.this.game.paused = true;
                        MediaScreen.this.game.finished = true;
                        MediaScreen.this.game = null;
                        AppCanvas.eggGame = null;
                        Settings.deleteStore("egg");
                    }

                    // When the main canvas cannot take over, the game screen stays up.
                    if(AppCanvas.canReturn())
                    {
                        Settings.showScreen(AppCanvas.instance);
                        AppCanvas.instance.repaint();
                        return;
                    }
                }
                else
                {
                    MediaScreen.this.game.handleAction(keyCode);
                }
            }

            return;
        }
        else if(MediaScreen.this.menuMode)
        {
            // handleKey applies getGameAction itself, so the mapped code is passed unchanged.
            MediaScreen.this.handleKey(keyCode);
            return;
        }
        else if(MediaScreen.this.fromFile || MediaScreen.this.videoMode)
        {
            // Player keys are handled when a player exists or the key is -6 or -7, and the
            // transport keys only while the player is running or paused.
            if(MediaScreen.this.player != null || action == -6 || action == -7)
            {
                if(MediaScreen.this.player != null && (MediaScreen.this.player.getState() == 400 || MediaScreen.this.player.getState() == 300 && MediaScreen.this.paused || MediaScreen.this.player.getState() == 0 && Settings.stoppedMeansPlaying))
                {
                    if(action == 1 && MediaScreen.this.volumeControl != null)
                    {
                        MediaScreen.this.muted = false;
                        MediaScreen.this.volumeControl.setMute(false);

                        // Unmutes and raises the volume by 20 up to 100; from 80 it reaches 100,
                        // at 100 it stays.
                        if(MediaScreen.defaultVolume <= 80)
                        {
                            MediaScreen.defaultVolume = MediaScreen.defaultVolume + 20;
                            MediaScreen.this.volumeControl.setLevel(MediaScreen.defaultVolume);
                        }

                        if(MediaScreen.this.videoMode)
                            MediaScreen.this.hideVideo();
                    }
                    else if(action == 6 && MediaScreen.this.volumeControl != null)
                    {
                        MediaScreen.this.muted = false;
                        MediaScreen.this.volumeControl.setMute(false);

                        // Lowers by 20 down to 0; at 0 nothing changes.
                        if(MediaScreen.defaultVolume >= 20)
                        {
                            MediaScreen.defaultVolume = MediaScreen.defaultVolume - 20;
                            MediaScreen.this.volumeControl.setLevel(MediaScreen.defaultVolume);
                        }

                        if(MediaScreen.this.videoMode)
                            MediaScreen.this.hideVideo();
                    }
                    else if(action == 8 || action == -5)
                    {
                        MediaScreen.this.togglePause();
                        // The right soft-key label follows the new pause state.
                        MediaScreen.this.rightKeyCode = MediaScreen.this.paused ? 91 : 62;
                    }
                    else if(action == 2)
                    {
                        Settings.getFileBrowser().playPrevious();
                    }
                    else if(action == 5)
                    {
                        Settings.getFileBrowser().playNext();
                    }

                    AppCanvas.refresh();
                }

                if(action == -6 || action == -7)
                {
                    // Leaving the audio player hides its bar and returns to the main screen. -7
                    // also stops playback and drops the playlist, while -6 keeps the music playing
                    // and sets kioskMode.
                    if(!MediaScreen.this.videoMode)
                    {
                        AppCanvas.playerOverlay = false;

                        if(AppCanvas.canReturn())
                        {
                            Settings.showScreen(AppCanvas.instance);
                            AppCanvas.instance.repaint();
                        }

                        if(action == -7)
                        {
                            MediaScreen.stopRequested = true;
                            MediaScreen.playlist = null;
                            MediaScreen.this.stopPlayer();
                        }

                        AppCanvas.instance.restoreView();
                        MediaScreen.this.playing = false;
                        MediaScreen.kioskMode = action == -6;
                        Settings.collectGarbage();
                        return;
                    }
                    else
                    {
                        // Leaving video with either key stops playback and drops the playlist.
                        MediaScreen.stopRequested = true;
                        MediaScreen.playlist = null;
                        MediaScreen.this.stopPlayer();

                        if(AppCanvas.canReturn())
                        {
                            Settings.showScreen(AppCanvas.instance);
                            AppCanvas.instance.repaint();
                        }

                        return;
                    }
                }
            }

            return;
        }

        if(!MediaScreen.this.keyTestMode)
        {
            return;
        }
        else if(key == 48)
        {
            Settings.showScreen(AppCanvas.instance);
            return;
        }
        else
        {
            MediaScreen.this.lastEvent = "pressed";
            MediaScreen.this.recordKey(key);
            MediaScreen.this.repaint();
        }

        return;
    }

    /**
     * Keyboard editing of the picker. LEFT and RIGHT move the selected digit around the eight
     * digits, and without alpha a move onto digit 0 or 1 lands on 7, so LEFT from 2 goes to 7. UP
     * and DOWN change the selected digit by one, wrapping inside it without carrying. The new
     * color is then sent to the layout action.
     */
    public final void colorKeyPressed(int action)
    {
        if(action != 2 && action != 5)
        {
            if(action == 1 || action == 6)
            {
                // each hex digit of the color is one nibble
                int step = 268435456 >> (MediaScreen.this.selectedChannel << 2);
                // The digit wraps within its nibble. Example: digit 3 (low red) of 0xFF3F0000 uses
                // step 0x00010000 and mask 0x000F0000; the sum's masked nibble is 0, giving
                // 0xFF300000.
                int mask = -268435456 >>> (MediaScreen.this.selectedChannel << 2);
                int alpha = MediaScreen.this.color >>> 24;
                MediaScreen.this.color = MediaScreen.this.color & ~mask | MediaScreen.this.color + (action != 1 ? -step : step) & mask;

                if(MediaScreen.this.selectedChannel > 1)
                    MediaScreen.this.color = MediaScreen.this.color & 16777215 | alpha << 24;
            }
        }
        else
        {
            MediaScreen.this.selectedChannel = (MediaScreen.this.selectedChannel + (action == 2 ? (-1) : (1)) + 8) % 8;

            if(!MediaScreen.this.allowAlpha && MediaScreen.this.selectedChannel < 2)
                MediaScreen.this.selectedChannel = 7;
        }

        MediaScreen.this.sendColorUrl();
        AppCanvas.refresh();
        return;
    }

    /**
     * Key test pages record the release; elsewhere, on pointer devices with
     * Settings.qwertySoftKeys, releasing key 112 or 113 acts as a -6 press.
     */
    public final void keyReleased(int key)
    {
        Settings.markActivity(false);

        if(MediaScreen.this.keyTestMode)
        {
            MediaScreen.this.lastEvent = "released";
            MediaScreen.this.recordKey(key);
            MediaScreen.this.repaint();
            return;
        }

        AppCanvas.instance.keyRepeatTime = -1L;

        if(Settings.qwertySoftKeys && MediaScreen.this.hasPointerEvents() && (key == 112 || key == 113))
            MediaScreen.this.keyPressed(-6);

        return;
    }

    /**
     * Repeats are recorded on the key test page and passed to the game as presses, except the -6
     * and -7 keys, which would otherwise pause or leave again while held; other modes ignore
     * repeats.
     */
    public final void keyRepeated(int key)
    {
        Settings.markActivity(false);

        if(MediaScreen.this.keyTestMode)
        {
            MediaScreen.this.lastEvent = "repeated";
            MediaScreen.this.recordKey(key);
            MediaScreen.this.repaint();
            return;
        }

        if(MediaScreen.this.eggMode)
        {
            int keyCode = AppCanvas.instance.mapKey(key);

            if(keyCode == -6 || keyCode == -7)
                return;
            else
                MediaScreen.this.keyPressed(key);
        }

        return;
    }

    /**
     * Handles a press: player coordinates are mapped into the main canvas, soft-key presses are
     * held until release, video taps show the bar, the picker adjusts a channel, and the player
     * bar takes pause and volume taps. Remaining presses in viewer, key test or game mode begin a
     * drag and count taps.
     */
    public final void pointerPressed(int x, int y)
    {
        Settings.markActivity(false);
        MediaScreen.this.cancelHideTimer();
        MediaScreen.this.showOverlay = true;
        int canvasX = MediaScreen.this.fromFile ? (AppCanvas.toCanvasX(x, y)) : (x);
        int canvasY = MediaScreen.this.fromFile ? (AppCanvas.toCanvasY(x, y)) : (y);

        if(MediaScreen.this.menuMode || MediaScreen.this.fromFile || MediaScreen.this.videoMode || MediaScreen.this.eggMode)
        {
            AppCanvas.instance.pressedItem = AppCanvas.instance.itemAt(canvasX, canvasY, null);

            // A press on a soft-key command is only remembered; pointerReleased fires it if the
            // release lands on the same command.
            if(AppCanvas.instance.pressedItem instanceof Command)
            {
                MediaScreen.this.repaint();
                return;
            }

            AppCanvas.instance.pressedItem = null;

            if(MediaScreen.this.videoMode)
            {
                MediaScreen.this.hideVideo();
                return;
            }
        }

        MediaScreen.this.pressX = canvasX;
        MediaScreen.this.pressY = canvasY;
        MediaScreen.this.pointerX = canvasX;
        MediaScreen.this.pointerY = canvasY;

        if(MediaScreen.this.keyTestMode)
        {
            MediaScreen.this.keyInfoHidden = false;
            MediaScreen.this.repaint();
        }

        if(MediaScreen.this.inListMode)
        {
            int channel = 0;

            while(channel <= 3)
            {
                // A slider tap sets the channel from the tap position: (x - barX) * 25500 /
                // barWidth, so a tap 100 pixels into a 200-pixel bar gives 12750, byte 127. Only
                // the slider grabbed first follows the pointer, and the low digit is selected.
                if(Settings.inRect(canvasX, canvasY, (int[])MediaScreen.this.sliderBounds[channel]))
                {
                    if(MediaScreen.this.activeSlider == -1 || MediaScreen.this.activeSlider == channel)
                    {
                        int[] bounds = (int[])MediaScreen.this.sliderBounds[channel];
                        MediaScreen.this.activeSlider = channel;
                        MediaScreen.this.channelValues[channel] = (canvasX - bounds[0]) * 255 * 100 / bounds[2];
                        MediaScreen.this.selectedChannel = (channel << 1) + 1;
                    }
                }
                else if(Settings.inRect(canvasX, canvasY, (int[])MediaScreen.this.minusBounds[channel]))
                {
                    MediaScreen.this.minusSlot = channel;
                    // repeatStep is called again for the selection, and each call counts, so the
                    // selection moves to the high digit once steps grow to 16 units, one step of
                    // that digit.
                    MediaScreen.this.channelValues[channel] = Settings.maxInt(0, MediaScreen.this.channelValues[channel] - MediaScreen.this.repeatStep());
                    MediaScreen.this.selectedChannel = (channel << 1) + (MediaScreen.this.repeatStep() == 100 ? (1) : (0));
                }
                else
                {
                    if(!Settings.inRect(canvasX, canvasY, (int[])MediaScreen.this.plusBounds[channel]))
                    {
                        channel = channel + 1;
                        continue;
                    }

                    MediaScreen.this.plusSlot = channel;
                    // Clamped at 25500, byte 255.
                    MediaScreen.this.channelValues[channel] = Settings.minInt(25500, MediaScreen.this.channelValues[channel] + MediaScreen.this.repeatStep());
                    MediaScreen.this.selectedChannel = (channel << 1) + (MediaScreen.this.repeatStep() == 100 ? (1) : (0));
                }

                // Rebuilt from the hundredths; the first matching channel ends the scan, and a tap
                // on none changes nothing.
                MediaScreen.this.color = (MediaScreen.this.channelValues[0] / 100 << 24) | (MediaScreen.this.channelValues[1] / 100 << 16) | (MediaScreen.this.channelValues[2] / 100 << 8) | (MediaScreen.this.channelValues[3] / 100);
                MediaScreen.this.sendColorUrl();
                AppCanvas.refresh();
                return;
            }

            return;
        }
        else
        {
            if(MediaScreen.this.fromFile || MediaScreen.this.videoMode)
            {
                // A tap on the time text toggles pause through the FIRE key path.
                if(Settings.inRect(canvasX, canvasY, (int[])MediaScreen.this.volumeButtons[0]))
                {
                    MediaScreen.this.keyPressed(8);
                    return;
                }

                for(int step = 1; MediaScreen.this.volumeControl != null && step < 6; step++)
                {
                    if(Settings.inRect(canvasX, canvasY, (int[])MediaScreen.this.volumeButtons[step]))
                    {
                        // Volume taps work only when a VolumeControl exists; step k sets level
                        // 20k.
                        int level = step * 20;

                        // tapping the lowest step twice mutes
                        if(MediaScreen.defaultVolume == level && level == 20)
                        {
                            MediaScreen.defaultVolume = 0;
                            MediaScreen.this.volumeControl.setLevel(MediaScreen.defaultVolume);
                            return;
                        }

                        MediaScreen.defaultVolume = level;
                        MediaScreen.this.volumeControl.setLevel(MediaScreen.defaultVolume);
                        return;
                    }
                }
            }

            if(!MediaScreen.this.menuMode && !MediaScreen.this.keyTestMode && !MediaScreen.this.eggMode)
            {
                return;
            }
            else
            {
                if(!MediaScreen.this.dragging)
                {
                    MediaScreen.this.dragStartX = canvasX;
                    MediaScreen.this.dragStartY = canvasY;
                    MediaScreen.this.dragging = true;
                }

                if(MediaScreen.this.eggMode)
                {
                    return;
                }
                else
                {
                    // The first tap opens a 300 ms window on the shared timer; a second tap inside
                    // it leaves the key test page or closes the viewer, and resets the count.
                    MediaScreen.this.tapCount = (byte)(MediaScreen.this.tapCount + 1);

                    if(MediaScreen.this.tapCount == 1)
                    {
                        AppCanvas.instance.tapTimer = new Job(AppCanvas.instance, 46, 0, null);
                        AppCanvas.instance.tapTimer.target = this;
                        AppCanvas.instance.timer.schedule(AppCanvas.instance.tapTimer, 300L);
                    }
                    else if(MediaScreen.this.tapCount == 2)
                    {
                        if(MediaScreen.this.keyTestMode)
                            Settings.showScreen(AppCanvas.instance);
                        else
                            MediaScreen.this.handleKey((-7));

                        MediaScreen.this.tapCount = 0;
                        AppCanvas.instance.cancelTapTimer();
                    }
                }
            }
        }

        return;
    }

    /**
     * Returns 100 (one unit in hundredths) for the first nine calls after a release and 1600
     * (sixteen units) after that, so holding a button speeds up.
     */
    private int repeatStep()
    {
        if(MediaScreen.this.repeatCount > 8)
        {
            return 1600;
        }
        else
        {
            MediaScreen.this.repeatCount = MediaScreen.this.repeatCount + 1;
            return 100;
        }
    }

    /**
     * True while a minus or plus button of the picker is held.
     */
    public final boolean isSliderDragging()
    {
        return MediaScreen.this.minusSlot != -1 || MediaScreen.this.plusSlot != -1;
    }

    /**
     * Ends any slider grab and button hold, fires a pressed soft key when released on the same
     * command (left as -6, centre as FIRE, right as -7), and restarts the overlay hide timer in
     * viewer or video mode.
     */
    public final void pointerReleased(int x, int y)
    {
        Settings.markActivity(false);
        int canvasX = MediaScreen.this.fromFile ? (AppCanvas.toCanvasX(x, y)) : (x);
        int canvasY = MediaScreen.this.fromFile ? (AppCanvas.toCanvasY(x, y)) : (y);
        MediaScreen.this.activeSlider = -1;
        MediaScreen.this.minusSlot = -1;
        MediaScreen.this.plusSlot = -1;

        // The repeat count survives while AppCanvas is still repeating, so a held button keeps its
        // coarse step.
        if(!AppCanvas.instance.isKeyRepeating())
            MediaScreen.this.repeatCount = 0;

        MediaScreen.this.dragging = false;
        MediaScreen.this.pointerX = canvasX;
        MediaScreen.this.pointerY = canvasY;

        if(MediaScreen.this.menuMode || MediaScreen.this.fromFile || MediaScreen.this.videoMode || MediaScreen.this.eggMode)
        {
            if(AppCanvas.instance.pressedItem instanceof Command && AppCanvas.instance.pressedItem == AppCanvas.instance.itemAt(canvasX, canvasY, null))
            {
                if(AppCanvas.instance.pressedItem == AppCanvas.commands[AppCanvas.leftCommandIndex])
                    MediaScreen.this.keyPressed((-6));
                else if(AppCanvas.instance.pressedItem == AppCanvas.commands[AppCanvas.centerCommandIndex])
                    MediaScreen.this.keyPressed(8);
                else if(AppCanvas.instance.pressedItem == AppCanvas.commands[AppCanvas.rightCommandIndex])
                    MediaScreen.this.keyPressed((-7));
            }

            AppCanvas.instance.pressedItem = null;
            MediaScreen.this.repaint();
        }

        if(MediaScreen.this.keyTestMode)
            MediaScreen.this.repaint();

        if((MediaScreen.this.menuMode || MediaScreen.this.videoMode) && MediaScreen.this.showOverlay)
            MediaScreen.this.startHideTimer();

        return;
    }

    /**
     * Handles drags: swipes drive the game, the key test page shows coordinates, the picker
     * follows the grabbed slider, and the viewer pans or flips pictures.
     */
    public final void pointerDragged(int x, int y)
    {
        Settings.markActivity(false);
        int canvasX = MediaScreen.this.fromFile ? (AppCanvas.toCanvasX(x, y)) : (x);
        int canvasY = MediaScreen.this.fromFile ? (AppCanvas.toCanvasY(x, y)) : (y);
        MediaScreen.this.pointerX = canvasX;
        MediaScreen.this.pointerY = canvasY;

        if(MediaScreen.this.eggMode)
        {
            if(MediaScreen.this.dragging && MediaScreen.this.game != null)
            {
                // Deltas are press minus current, so a positive X means the finger moved left and
                // sends LEFT; each swipe of SlotGame.swipeDistance fires once and moves the
                // origin, so long swipes fire repeatedly.
                int deltaX = MediaScreen.this.pressX - MediaScreen.this.pointerX;
                int deltaY = MediaScreen.this.pressY - MediaScreen.this.pointerY;

                if(Settings.absInt(deltaX) >= SlotGame.swipeDistance)
                {
                    MediaScreen.this.game.handleAction(deltaX > 0 ? 2 : 5);
                    MediaScreen.this.pressX = MediaScreen.this.pointerX;
                    MediaScreen.this.pressY = MediaScreen.this.pointerY;
                }

                if(Settings.absInt(deltaY) >= SlotGame.swipeDistance)
                {
                    // An upward swipe sends UP and ends the gesture through pointerReleased, so it
                    // fires once; downward swipes keep firing.
                    MediaScreen.this.game.handleAction(deltaY > 0 ? 1 : 6);

                    if(deltaY > 0)
                    {
                        MediaScreen.this.pointerReleased(x, y);
                        return;
                    }
                    else
                    {
                        MediaScreen.this.pressX = MediaScreen.this.pointerX;
                        MediaScreen.this.pressY = MediaScreen.this.pointerY;
                    }
                }
            }

            return;
        }
        else if(MediaScreen.this.keyTestMode)
        {
            MediaScreen.this.repaint();
            return;
        }
        else if(MediaScreen.this.inListMode)
        {
            if(MediaScreen.this.activeSlider != -1)
                MediaScreen.this.pointerPressed(canvasX, canvasY);

            return;
        }
        else
        {
            if(MediaScreen.this.dragging)
            {
                // Distance is measured from where the pointer went down, while panning uses the
                // movement since the last drag event.
                int distance = Settings.absInt(MediaScreen.this.pressX - MediaScreen.this.pointerX);

                if(MediaScreen.this.dragStartX > canvasX)
                {
                    // When the image fits the width, a drag longer than a tenth of the screen
                    // width flips to the next picture (leftward) or the previous one (rightward)
                    // instead of panning.
                    if(MediaScreen.this.viewWidth >= MediaScreen.this.imageWidth)
                    {
                        if(distance > MediaScreen.this.getWidth() / 10)
                        {
                            MediaScreen.this.pointerReleased(canvasX, canvasY);
                            Settings.getFileBrowser().showNext();
                        }

                        return;
                    }
                    else
                    {
                        MediaScreen.this.panHorizontal(-(MediaScreen.this.dragStartX - canvasX));
                    }
                }
                else if(canvasX > MediaScreen.this.dragStartX)
                {
                    if(MediaScreen.this.viewWidth >= MediaScreen.this.imageWidth)
                    {
                        if(distance > MediaScreen.this.getWidth() / 10)
                        {
                            MediaScreen.this.pointerReleased(canvasX, canvasY);
                            Settings.getFileBrowser().showPrevious();
                        }

                        return;
                    }
                    else
                    {
                        MediaScreen.this.panHorizontal(canvasX - MediaScreen.this.dragStartX);
                    }
                }

                if(MediaScreen.this.dragStartY > canvasY && MediaScreen.this.viewHeight < MediaScreen.this.imageHeight)
                    MediaScreen.this.panVertical(-(MediaScreen.this.dragStartY - canvasY));
                else if(canvasY > MediaScreen.this.dragStartY && MediaScreen.this.viewHeight < MediaScreen.this.imageHeight)
                    MediaScreen.this.panVertical(canvasY - MediaScreen.this.dragStartY);

                // Moving the drag origin makes each event pan only by the new movement.
                MediaScreen.this.dragStartX = canvasX;
                MediaScreen.this.dragStartY = canvasY;
                MediaScreen.this.repaint();
            }

            return;
        }
    }

    /**
     * Shares this canvas's monitor with stopPlayer. Forwards the new size to the main canvas, lays
     * out again and resizes the game area by the same banner and soft-key rule as the game
     * constructor.
     */
    public final synchronized void sizeChanged(int width, int height)
    {
        AppCanvas.instance.sizeChanged(width, height);
        MediaScreen.this.updateLayout();

        if(MediaScreen.this.eggMode && MediaScreen.this.game != null)
            MediaScreen.this.game.resize(width, (height - MediaScreen.getBannerHeight() - MediaScreen.getSoftKeyHeight()), MediaScreen.getBannerHeight());

        MediaScreen.this.repaint();
        return;
    }

    protected final void hideNotify()
    {
        // The game is suspended whenever this canvas is hidden and woken again by showNotify.
        if(MediaScreen.this.game != null)
            MediaScreen.this.game.suspend();

        return;
    }

    protected final void showNotify()
    {
        Settings.markActivity(false);

        if(MediaScreen.this.eggMode)
        {
            if(MediaScreen.this.game != null)
                MediaScreen.this.game.wake();
        }
        else
        {
            MediaScreen.this.repaint();
        }

        return;
    }

    /**
     * Paints the current mode. Painting errors are absorbed so the canvas keeps working.
     */
    public final void paint(Graphics graphics)
    {
        if(MediaScreen.this.fullscreenPending && (MediaScreen.this.menuMode || MediaScreen.this.videoMode))
        {
            // Deferred full screen is switched on at the first paint; the block at the end then
            // lays out and repaints for the new size.
            MediaScreen.this.setFullScreenMode(true);
        }

        try
        {
            if(MediaScreen.this.eggMode)
            {
                if(MediaScreen.this.game != null)
                {
                    MediaScreen.this.game.paint(graphics);

                    // A finished game shows a different left soft-key label; a paused one is
                    // dimmed when translucent overlays are enabled.
                    if(MediaScreen.this.game.finished)
                        MediaScreen.this.leftKeyCode = 91;
                    else if(MediaScreen.this.game.paused && Settings.fancyGraphics && Settings.translucentOverlay)
                        UiPainter.drawTranslucentPanel(graphics, 0, 0, graphics.getClipWidth(), graphics.getClipHeight(), UiPainter.palette[112], 0, true);

                    AppCanvas.instance.paintSoftKeys(graphics, MediaScreen.this.leftKeyCode, MediaScreen.this.rightKeyCode, MediaScreen.this.middleKeyCode);

                    if(Settings.bannerEnabled())
                        AppCanvas.instance.paintBanner(graphics);
                }
            }
            else if(MediaScreen.this.menuMode)
            {
                // The first viewer paint takes the layout, since the canvas size is only known
                // once it is shown.
                if(!MediaScreen.this.sizeInitialized)
                {
                    MediaScreen.this.updateLayout();
                    MediaScreen.this.sizeInitialized = true;
                }

                if(MediaScreen.this.image != null)
                {
                    graphics.setColor(Settings.darkTheme ? UiPainter.palette[109] : 15658734);
                    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                    graphics.drawImage(MediaScreen.this.image, MediaScreen.this.offsetX, MediaScreen.this.offsetY, 3);
                    // Text color is chosen to contrast with the background for the soft keys and
                    // banner.
                    graphics.setColor(Settings.pickTextColor(graphics.getColor()));

                    if(MediaScreen.this.showOverlay)
                    {
                        AppCanvas.instance.paintSoftKeys(graphics, MediaScreen.this.leftKeyCode, MediaScreen.this.rightKeyCode, MediaScreen.this.middleKeyCode);

                        if(Settings.bannerEnabled())
                            AppCanvas.instance.paintBanner(graphics);
                    }
                }
            }
            else if(MediaScreen.this.fromFile && !MediaScreen.this.videoMode)
            {
                // An audio player draws nothing here: while playing it refreshes the main canvas,
                // which shows the bar, and otherwise returns to the main screen.
                if(MediaScreen.this.playing)
                    AppCanvas.refresh();
                else
                {
                    AppCanvas.playerOverlay = false;
                    Settings.collectGarbage();
                    Settings.showScreen(AppCanvas.instance);
                }
            }
            else if(MediaScreen.this.videoMode)
            {
                // playing requests one background clear, and repaintPending one player bar whose
                // drawing time run uses to bring the video back after a second.
                if(MediaScreen.this.playing)
                {
                    MediaScreen.this.fillBackground(graphics);
                    MediaScreen.this.playing = false;
                }

                if(MediaScreen.this.repaintPending)
                {
                    if(MediaScreen.this.videoControl != null)
                        MediaScreen.this.videoControl.setVisible(false);

                    MediaScreen.this.fillBackground(graphics);
                    MediaScreen.this.paintPlayerBar(graphics, true);
                    MediaScreen.this.lastInteractionTime = System.currentTimeMillis();
                    MediaScreen.this.repaintPending = false;
                }
            }
            else if(MediaScreen.this.keyTestMode)
            {
                graphics.setColor(Settings.darkTheme ? UiPainter.palette[109] : 15658734);
                graphics.fillRect(0, 0, MediaScreen.this.getWidth(), MediaScreen.this.getHeight());
                graphics.setColor(Settings.darkTheme ? UiPainter.palette[110] : 0);
                int y = 5;
                int lineHeight = Settings.getCharHeight(0, 0);
                UiPainter.drawText(graphics, 0, TextUtils.concat3("Press any key ", MediaScreen.this.hasPointerEvents() ? "or tap on screen" : "", "..."), 5, y, 20, 0);
                y = y + (lineHeight + 5);

                if(!MediaScreen.this.keyInfoHidden)
                {
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Keycode: ", String.valueOf(MediaScreen.this.lastKeyCode)), 5, y, 20, 0);
                    y = y + lineHeight;
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Label: ", MediaScreen.this.lastLabel), 5, y, 20, 0);
                    y = y + lineHeight;
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Action: ", String.valueOf(MediaScreen.this.lastGameAction)), 5, y, 20, 0);
                    y = y + (lineHeight + 5);
                    UiPainter.drawText(graphics, 0, TextUtils.concat2("Event: ", MediaScreen.this.lastEvent), 5, y, 20, 0);
                    y = y + (lineHeight + 10);

                    if(MediaScreen.this.hasPointerEvents())
                        UiPainter.drawText(graphics, 0, TextUtils.concat7(String.valueOf(MediaScreen.this.pressX), ";", String.valueOf(MediaScreen.this.pressY), " : ", String.valueOf(MediaScreen.this.pointerX), ";", String.valueOf(MediaScreen.this.pointerY)), 5, y, 20, 0);
                    else
                        UiPainter.drawText(graphics, 0, "-no pointer events...", 5, y, 20, 0);
                }

                UiPainter.drawText(graphics, 0, TextUtils.concat3("Press 0 ", MediaScreen.this.hasPointerEvents() ? "or double tap " : "", "to quit."), 5, y + (lineHeight + 5), 20, 0);
            }

            if(MediaScreen.this.fullscreenPending)
            {
                MediaScreen.this.fullscreenPending = false;
                MediaScreen.this.updateLayout();
                MediaScreen.this.repaint();
            }
        }
        catch(Throwable error)
        {
        }

        return;
    }

    /**
     * Clears only the view area, in the theme background color.
     */
    private void fillBackground(Graphics graphics)
    {
        graphics.setColor(Settings.darkTheme ? UiPainter.palette[109] : 15658734);
        graphics.fillRect(0, 0, MediaScreen.this.viewWidth, MediaScreen.this.viewHeight);
        return;
    }

    /**
     * Draws the picker into colorLayout: the prompt (centred when it is one line), the old and new
     * color swatches, one slider per channel (alpha only when allowed) and the hex code with the
     * selected digit underlined above and below. Slider bounds recorded here are what
     * pointerPressed tests.
     */
    public final void paintColorPicker(Graphics graphics)
    {
        int buttonHeight = MediaScreen.this.rowHeight * 3;
        int buttonWidth = MediaScreen.this.colorLayout.width / 2 - 8;
        int textX = MediaScreen.this.colorLayout.x + 2;
        int y = MediaScreen.this.colorLayout.y + 2;
        graphics.setColor(UiPainter.palette[46]);

        if(MediaScreen.this.lines.length == 1)
            textX = (MediaScreen.this.colorLayout.width >> 1) + textX - (Settings.measureString(0, MediaScreen.this.lines[0], 0) >> 1) - 2;

        for(int index = 0; index < MediaScreen.this.lines.length; index++)
        {
            UiPainter.drawText(graphics, 0, MediaScreen.this.lines[index], textX + 2, y, 20, 0);
            y = y + MediaScreen.this.rowHeight;
        }

        int left = MediaScreen.this.colorLayout.x + 2;
        int buttonsY = y + (MediaScreen.this.rowHeight >> 1);
        int oldButtonX = left + 2;
        int newButtonX = left + MediaScreen.this.colorLayout.width - 6 - buttonWidth;
        int digits = MediaScreen.this.allowAlpha ? 8 : 6;
        MediaScreen.paintButton(graphics, MediaScreen.this.initialColor, oldButtonX, buttonsY, buttonWidth, buttonHeight, digits);
        MediaScreen.paintButton(graphics, MediaScreen.this.color, newButtonX, buttonsY, buttonWidth, buttonHeight, digits);
        int sliderY = buttonsY + buttonHeight + MediaScreen.this.rowHeight;
        // channelValues are rebuilt from color on each paint, so slider positions always match the
        // color.
        MediaScreen.this.updateChannels();
        int sliderX = left + 2;
        int right = newButtonX + buttonWidth;
        int arrowSize = MediaScreen.this.rowHeight - 2;
        int sliderWidth = right - sliderX;
        int gap = sliderX - MediaScreen.this.colorLayout.x;

        if(MediaScreen.this.allowAlpha)
            sliderY = MediaScreen.this.paintSlider(graphics, 0, sliderX, sliderY, sliderWidth, arrowSize, gap);

        sliderY = MediaScreen.this.paintSlider(graphics, 1, sliderX, sliderY, sliderWidth, arrowSize, gap);
        sliderY = MediaScreen.this.paintSlider(graphics, 2, sliderX, sliderY, sliderWidth, arrowSize, gap);
        sliderY = MediaScreen.this.paintSlider(graphics, 3, sliderX, sliderY, sliderWidth, arrowSize, gap);
        String hex = Settings.toHexPadded(MediaScreen.this.color, 8);
        int hexX = (MediaScreen.this.colorLayout.x + MediaScreen.this.colorLayout.width - (MediaScreen.this.allowAlpha ? 6 : 8) * MediaScreen.this.digitWidth) >> 1;
        int position = hex.length();

        while(true)
        {
            position--;

            // Digits are drawn from last to first, stopping before the alpha digits when alpha is
            // off; each takes the color of its channel, position / 2.
            if(position < (MediaScreen.this.allowAlpha ? 0 : 2))
                return;

            int digitColor = MediaScreen.getChannelColor(position >> 1);
            graphics.setColor(digitColor);
            UiPainter.drawText(graphics, 0, hex.substring(position, position + 1), hexX + position * MediaScreen.this.digitWidth, sliderY + 4, 20, 0);

            if(position == MediaScreen.this.selectedChannel)
            {
                graphics.setColor(digitColor);
                graphics.fillRect(hexX + position * MediaScreen.this.digitWidth, sliderY + 1, MediaScreen.this.digitWidth - 2, 2);
                graphics.fillRect(hexX + position * MediaScreen.this.digitWidth, sliderY + MediaScreen.this.rowHeight + (MediaScreen.this.rowHeight >> 1), MediaScreen.this.digitWidth - 2, 2);
            }
        }
    }

    /**
     * Draws a framed swatch filled with fillColor, with its hex code in a contrasting color
     * centred on it; digits is 6 or 8.
     */
    private static void paintButton(Graphics graphics, int fillColor, int x, int y, int width, int height, int digits)
    {
        graphics.setColor(UiPainter.palette[46]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(UiPainter.palette[47]);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(Settings.pickTextColor(fillColor));
        String label = Settings.toHexPadded(fillColor, digits);
        int labelWidth = Settings.measureString(0, label, 0);
        UiPainter.drawText(graphics, 0, label, x + (Settings.absInt(width - labelWidth) >> 1) + (labelWidth >> 1), y + ((height >> 1) - (Settings.getCharHeight(0, 0) >> 1)), 17, 0);
        return;
    }

    /**
     * Draws one channel row: minus arrow, value bar and plus arrow, outlining a held button, and
     * records the three hit rectangles. The fill is value / 255 * (barWidth - 1) / 100; for 12750
     * on a 200-wide bar that is 50 * 199 / 100 = 99 pixels. Returns the y of the next row, 1.5
     * rows below.
     */
    private int paintSlider(Graphics graphics, int channel, int x, int y, int width, int size, int gap)
    {
        int barX = x + size + gap * 2;
        int barWidth = width - gap * 4 - size * 2;

        if(MediaScreen.this.minusSlot == channel)
        {
            graphics.setColor(UiPainter.palette[47]);
            graphics.drawRect(x, y, size, size);
        }

        graphics.setColor(MediaScreen.getChannelColor(channel));
        MediaScreen.paintBarTicks(graphics, x + (size >> 2), y, size, (-1));
        MediaScreen.this.minusBounds[channel] = new int[] {x, y, size, size};

        if(MediaScreen.this.plusSlot == channel)
        {
            graphics.setColor(UiPainter.palette[47]);
            graphics.drawRect(barX + barWidth + gap, y, size, size);
        }

        graphics.setColor(MediaScreen.getChannelColor(channel));
        MediaScreen.paintBarTicks(graphics, barX + barWidth + gap * 2 + (size >> 2) + (size >> 1), y, size, 1);
        MediaScreen.this.plusBounds[channel] = new int[] {barX + barWidth + gap, y, size, size};
        graphics.fillRect(barX + 1, y, MediaScreen.this.channelValues[channel] / 255 * (barWidth - 1) / 100, size);
        graphics.setColor(UiPainter.palette[46]);
        graphics.drawRect(barX, y, barWidth, size);
        graphics.setColor(UiPainter.palette[47]);
        graphics.drawLine(barX + 1, y + size + 1, barX + barWidth + 1, y + size + 1);
        graphics.drawLine(barX + barWidth + 1, y + size + 1, barX + barWidth + 1, y + 1);
        MediaScreen.this.sliderBounds[channel] = new int[] {barX, y, barWidth, size};
        return y + MediaScreen.this.rowHeight + (MediaScreen.this.rowHeight >> 1);
    }

    /**
     * Channels 1, 2 and 3 are drawn in pure red, green and blue; alpha uses the normal text color.
     */
    private static int getChannelColor(int channel)
    {
        return channel != 1 ? (channel != 2 ? (channel != 3 ? (UiPainter.palette[46]) : (255)) : (65280)) : (16711680);
    }

    /**
     * Draws an arrowhead from 1 pixel wide vertical strokes growing by 2 pixels, centred on the
     * row; direction -1 builds it rightwards, so it points left (minus), 1 builds it leftwards,
     * pointing right (plus). A size of 12 gives 5 strokes.
     */
    private static void paintBarTicks(Graphics graphics, int x, int y, int size, int direction)
    {
        int step = 1;

        while(step < size / 2)
        {
            graphics.drawRect(x - step * direction, y + (size >> 1) - step + 1, 1, (step << 1) - 1);
            step = step + 1;
        }

        return;
    }

    /**
     * Only the video form adds a command, and its Back is handled as the -6 key, which stops video
     * and returns to the main screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(MediaScreen.this.videoMode)
            MediaScreen.this.keyPressed((-6));

        return;
    }
}

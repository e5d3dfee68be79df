/*
 * Runs the opening screen of the coloring app and holds the ad state that the other screens share.
 * onCreate sets up a full-screen portrait window, starts the LevelPlay SDK, sizes the two menu
 * buttons and the help button from the screen metrics, and fills GamesData's id lists from
 * numbered resources. The interstitial and the banner live in static fields. Once the create
 * methods have built them, any screen can call showInterstitial, loadBanner or
 * connectBannerAd2Layout. showInterstitial also needs setContext to have stored the activity on
 * the calling thread. Tapping a menu button clears the button backgrounds, records the game type
 * and starts the matching screen.
 */
package bradezo.coloring.christmas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Start extends Activity implements View.OnClickListener, ActivityListener {
    /**
     * Holds the activity that showInterstitial passes to showAd. Because it is thread-local, it is
     * only set on the thread that called setContext, so showInterstitial must run on that thread.
     */
    public static final ThreadLocal<Activity> activityThreadLocal = new ThreadLocal<Activity>();
    public static final String TAG = "IRON_SOURCE";

    public static final String APP_KEY = "YOUR_LEVELPLAY_APP_KEY";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Shared by all instances and null until createInterstitialAd runs; before that,
     * loadInterstitial and showInterstitial only check it and return.
     */
    private static LevelPlayInterstitialAd interstitialAd;
    public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static LevelPlayBannerAdView bannerAd;
    /**
     * The layout the banner is currently added to, or null. setBannerViewVisibility hides this
     * whole layout, not just the banner.
     */
    public static FrameLayout activeBannerParentLayout;

    //time management for interstitial ads and banners
    public static long mLastInterstitialTime = 0;
    /**
     * Two minutes in milliseconds: the shortest gap between interstitials, unless the show counter
     * reaches zero first.
     */
    public static long InterstitialShowPeriod = 120 * 1000L;
    /**
     * Starts at 0 and is reset to 3 after each show, so every third call that finds an ad ready
     * shows it, even inside the time gap.
     */
    public static int CountToNextInterstitialShow;
    public static Date currentTime;

    public static long NoAdsTime = 0;
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in the int product before it
     * widens to long.
     */
    public static long NO_AD_TIME = 24 * 60 * 60 * 1000;
    public static boolean isShowAds = true;

    public void setContext(Activity x) {
        activityThreadLocal.set(x);
    }

    /**
     * Replaces the shared interstitial with a new one and attaches the listener before starting
     * the load, so the callbacks of that first load reach the listener.
     */
    public void createInterstitialAd() {
        interstitialAd = new LevelPlayInterstitialAd(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setListener(new InterstitialAdListener(this));
        loadInterstitial();
    }

    public static void loadInterstitial() {
        if (interstitialAd != null) {
            log("loadAd for interstitial");
            interstitialAd.loadAd();
        }
    }

    /**
     * Shows the ready interstitial when the counter or the clock allows it; otherwise it only asks
     * for an ad to load.
     */
    public static void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            currentTime = Calendar.getInstance().getTime();
            long timeInSeconds = currentTime.getTime(); // в милисекунды

            // Trace: after a show at 0 s the count is 3. Calls at 10 s and 20 s drop it to 2 and 1
            // and return, since less than 120 s has passed. A call at 30 s drops it to 0 and
            // shows. Before the first show the count goes negative and does not come back to 0, so
            // only the time gap applies there.
            if ((--CountToNextInterstitialShow) != 0) {
                if (SystemClock.elapsedRealtime() - mLastInterstitialTime < InterstitialShowPeriod)
                    return;
            }
            // Restarting both the clock and the count here means the next show needs either 120 s
            // or three more ready calls.
            mLastInterstitialTime = SystemClock.elapsedRealtime();
            CountToNextInterstitialShow = 3;
            log("showAd for interstitial");
            interstitialAd.showAd(activityThreadLocal.get());
            // Requests the next ad straight after showing, so one may be ready for the next call.
            loadInterstitial();
        } else {
            loadInterstitial();
        }
    }

    public void createBannerAd() {
        // The adaptive size is worked out from this activity. When it is null no new banner is
        // built, and loadBanner then only reloads a banner left from an earlier call, if there is
        // one.
        LevelPlayAdSize adSize = LevelPlayAdSize.createAdaptiveAdSize(this);
        if (adSize != null) {
                LevelPlayBannerAdView.Config bannerViewConfig =
                        new LevelPlayBannerAdView.Config.Builder()
                                .setAdSize(adSize).build();
            bannerAd = new LevelPlayBannerAdView(this, BANNER_AD_UNIT_ID, bannerViewConfig);
            bannerAd.setBannerListener(new BannerAdListener(this));
        } else {
            log("Failed to create banner ad");
        }
        loadBanner();
    }

    /**
     * Adds the banner at index 0, under the layout's other children, filling the layout, and
     * remembers the layout for the disconnect and visibility calls. bannerAd must already exist. A
     * view can have only one parent, so disconnectBannerAdFromLayout must run before the banner is
     * attached somewhere else.
     */
    public static void connectBannerAd2Layout(FrameLayout fl) {
        FrameLayout.LayoutParams adViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl.addView(bannerAd, 0, adViewParam);
        activeBannerParentLayout = fl;
    }

    public static void disconnectBannerAdFromLayout() {
        if (activeBannerParentLayout != null && bannerAd != null) {
            // Clearing the field afterwards turns a second disconnect into a logged no-op.
            activeBannerParentLayout.removeView(bannerAd);
            activeBannerParentLayout = null;

            log("Banner ad disconnected from layout.");
        } else {
            log("No active banner layout or banner ad to disconnect.");
        }
    }

    public static void loadBanner() {
        if (bannerAd != null) {
            log("loadAd for banner");
            bannerAd.loadAd();
        }
    }

    @Override
    public void setBannerViewVisibility(int v) {
        // Needs a layout set by connectBannerAd2Layout; v is a View visibility constant such as
        // View.GONE.
        activeBannerParentLayout.setVisibility(v);
    }

    //handle the app exit by the Back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the whole app as exiting and finishes this screen, then still passes the key
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyFinish();
        }
        return super.onKeyDown(keyCode, event);
    }
    private Configuration PortraitConfig;
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the window setup
        // comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        System.gc();
        // Captured after the portrait request.
        PortraitConfig = getResources().getConfiguration();
        setContentView(R.layout.open);
        setupLevelPlaySdk();

        // Stores this activity for showInterstitial on the UI thread, which is the thread that
        // runs onCreate.
        setContext(Start.this);
        GamesData.SoundIsOn = GamesData.settings.getBoolean("SoundIsOn", true);

        playColoringPage = findViewById(R.id.ColoringPage);
        playBlank = findViewById(R.id.Blank);

        playColoringPage.setOnClickListener(this);
        playBlank.setOnClickListener(this);

        android.view.ViewGroup.LayoutParams playLogoParams = playColoringPage.getLayoutParams();
        // On a 1080 x 1920 screen the picture button is 540 * 1.5 = 810 px wide and 480 px high.
        // The title and the blank button get the same height, and the blank button copies the
        // width. The params are changed before the first layout pass, so they apply without a new
        // layout request.
        final int elementImagesWidth = GetScreenResolution.GetDispMetrics(getWindowManager()).widthPixels / 2;
        final int elementImagesHeight = GetScreenResolution.GetDispMetrics(getWindowManager()).heightPixels / 4;
        playLogoParams.width = (int) (elementImagesWidth * 1.5);
        playLogoParams.height = elementImagesHeight;

        android.view.ViewGroup.LayoutParams TitleTextParams = findViewById(R.id.TitleText).getLayoutParams();
        TitleTextParams.height = elementImagesHeight;

        android.view.ViewGroup.LayoutParams BlankLogoParams = playBlank.getLayoutParams();
        BlankLogoParams.width = playLogoParams.width;
        BlankLogoParams.height = elementImagesHeight;

        Button help =(Button) findViewById(R.id.help);
        help.setBackgroundResource(GamesData.button_help_draw_id);

        help.setOnClickListener(view -> {
            Intent i = new Intent(this, MainHelp.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });

        ViewGroup.LayoutParams lp = help.getLayoutParams();
        // A square help button a fifth of the screen width: 216 px on a 1080 px wide screen.
        lp.height = lp.width = GetScreenResolution.GetDispMetrics(getWindowManager()).widthPixels / 5;

        // The lists are made fresh on each create, so a recreated activity does not add the same
        // ids twice.
        GamesData.Pictures = new ArrayList<Integer>();
        loadResource("p", "raw", GamesData.Pictures);

        GamesData.PicturesPreview = new ArrayList<Integer>();
        loadResource("p", "drawable", GamesData.PicturesPreview);

        GamesData.Shaders = new ArrayList<Integer>();
        loadResource("shader", "drawable", GamesData.Shaders);

        GamesData.Patterns = new ArrayList<Integer>();
        loadResource("pattern", "drawable", GamesData.Patterns);

        if (
                GamesData.Pictures == null
                        || GamesData.PicturesPreview == null
                        || GamesData.Patterns == null
                        || GamesData.Shaders == null
        )
            finish();
    }

    public void loadResource(String picFirstPart, String folder, ArrayList<Integer> target) {
        //in Android file names should not begin from digit
        for (int i = 1; ; i++) {
            // getIdentifier returns 0 for a name that does not exist. With p1, p2 and p3 present
            // and no p4, the loop collects three ids and stops. Anything after the first gap, such
            // as p5, is never reached.
            int picturesId = getResources().getIdentifier(picFirstPart + i, folder, getPackageName());
            if (picturesId != 0) {
                target.add(picturesId);
            } else {
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts back the backgrounds that UnloadBitmaps cleared before the last screen change.
        playColoringPage.setBackgroundResource(GamesData.button_coloring_pages);
        playBlank.setBackgroundResource(GamesData.button_blank);
    }

    public void MyFinish() {
        AppData.isExit = true;
        finish();
    }

    View playColoringPage;
    View playBlank;
    private long mLastClickTime = 0;

    /**
     * Drops the button backgrounds before another screen opens so their bitmaps can be freed;
     * onResume sets them again.
     */
    private void UnloadBitmaps() {
        playColoringPage.setBackgroundResource(0);
        playBlank.setBackgroundResource(0);
    }

    @Override
    public void onClick(View view) {
        System.gc();
        // Ignores taps within one second of the last accepted tap. Taps at 0 ms and 600 ms start
        // one screen; a tap at 1000 ms starts another.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return;
        mLastClickTime = SystemClock.elapsedRealtime();
        if (R.id.ColoringPage == view.getId()) {
            // The game type is stored in GamesData before startActivity runs.
            GamesData.curGameType = GamesData.GAME_TYPE.PICTURE_GAME;
            Intent i = new Intent(this, Main.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnloadBitmaps();
            startActivity(i);
        } else if (R.id.Blank == view.getId()) {
            GamesData.curGameType = GamesData.GAME_TYPE.BLANK_GAME;

            Intent i = new Intent(this, BlankMain.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnloadBitmaps();
            startActivity(i);
        }
    }

    private static void log(String message) {
        Log.d(TAG, message);
    }

    // logs the name of the calling callback together with its parameters
    protected static void logCallbackName(String sdkName, String message, Object... parameters) {
        // The format gets two arguments: the caller's name for the leading %s, and the parameter
        // list for one %s inside message. With message "%s" and parameters 1 and "x", the line
        // reads "name [1, x]". The message should carry no other format specifier.
        Log.d(sdkName, String.format("%s " + message, getMethodName(), Arrays.toString(parameters)));
    }

    private static String getMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // On Android the first two frames belong to the stack-trace call itself, so index 4 is the
        // method that called logCallbackName. A stack shorter than five frames gives an empty
        // name.
        if (stackTraceElements.length >= 5) {
            return stackTraceElements[4].getMethodName();
        }
        return "";
    }
    private void setupLevelPlaySdk() {
        // The metadata and the impression listener are set before init, so they are in place when
        // init runs.
        LevelPlay.setMetaData("UnityAds_coppa", "enable");
        LevelPlay.addImpressionDataListener(new ImpressionDataListener());
        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(APP_KEY)
                .build();
        // init the Iron Source SDK
        log("init levelPlay SDK with appKey: " + APP_KEY);
        // The outcome is reported to InitializationListener, which is given this activity.
        LevelPlay.init(this, initRequest, new InitializationListener(this));
    }

    @Override
    public void onDestroy() {
        if (null != bannerAd) {
            bannerAd.destroy();
        }
        // commit writes the sound flag synchronously, before the activity is torn down.
        GamesData.editor.putBoolean("SoundIsOn", GamesData.SoundIsOn);
        GamesData.editor.commit();
        super.onDestroy();
    }
}

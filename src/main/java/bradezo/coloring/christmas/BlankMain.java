/*
 * Runs the coloring screen: it lays out a banner area and a row of square tool buttons around a
 * BlankView canvas, and turns button taps into changes of the canvas paint and of the static
 * drawing state kept in this class and in GamesData. The paint can hold a solid palette color, a
 * tiled shader bitmap or opaque white for erasing. onCreate must set the content view before any
 * findViewById. It then sizes and wires every control, prepares the picture, and finally clicks
 * the first color slot, which selects a palette color and arms the floating repeat button. That
 * button replays whatever CurAction the last tool tap recorded. Saving writes the canvas to the
 * media store or to a folder on external storage, and both sharing and the "yes" answer of the
 * exit dialog go through that save.
 */
package bradezo.coloring.christmas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements View.OnClickListener only for the share and magic buttons, which onClick tells apart
 * by view id; every other control gets its own listener in onCreate.
 */
public class BlankMain extends Activity implements View.OnClickListener,ActivityListener {
    public static final String TAG = "BlankMain";
    public Button c1Button;
    public Button c2Button;
    public Button c3Button;
    public Button rainButton;
    public Button transparentButton;
    public Button bShare;

    private Button patternButton;
    private Button modeButton;
    private Button eraserButton;
    private Button undoButton;
    private Button blankButton;
    private Button magicButton;
    private FrameLayout bannerParentLayout;


    /**
     * The pattern bitmap most recently loaded, shared statically. Its side follows Mode: 64, 128
     * or 256 px from the pattern tap, and twice that in SetFillBMP. The rain handlers also store
     * their decoded shader image here.
     */
    public static Bitmap fillBMP;
    /**
     * Scratch copy of the canvas made by PrepareSavePicture and compressed by StoreByteImage.
     */
    static Bitmap toFile;
    BitmapShader fillBMPshader;
    BlankView blankView;

    /**
     * Brush modes cycled by the mode button: 2 gives a 5-pixel stroke, 3 a 20-pixel stroke and 4 a
     * 40-pixel stroke.
     */
    public static final int PEN_DRAW1 = 2;
    public static final int PEN_DRAW2 = 3;
    public static final int PEN_DRAW3 = 4;
    /**
     * True while the eraser paints white; every color or rain selection sets it back to false.
     */
    static public   boolean   isErase = false;
    /**
     * What the floating button repeats when tapped. ERASER has no case there, and the eraser hides
     * the button instead.
     */
    public enum ACTIONS {
        CHOOSE_COLOR,
        CHOOSE_SHADER,
        CHOOSE_PATTERN,
        ERASER
    };
    public static  ACTIONS CurAction;
    /**
     * Palette index, 0 to 2, remembered with CHOOSE_COLOR and copied to ActiveColorInd when the
     * floating button is tapped.
     */
    public  static int   CurActionParam;
    public static FloatingActionButton curActionButton;
    /**
     * Index into GamesData.DrawColor of the selected palette slot; the handlers below only ever
     * set 0, 1 or 2.
     */
    public  static int   ActiveColorInd;
    /**
     * Holds one of the PEN_DRAW values; the default branches treat any other value like PEN_DRAW1.
     */
    public  static int   Mode;
    /**
     * True when the tiled shader is the active fill; DrawColors uses it to decide which buttons
     * look selected.
     */
    static boolean   isRain = false;
    static Random rand;
    /**
     * Shake animation loaded in onCreate; StartAnimation plays it on the tapped tool.
     */
    Animation animShake;
    Configuration PortraitConfig;
    /**
     * Path of the last PNG written before Android 10; DoShare turns it into a FileProvider URI,
     * and a failed save clears it.
     */
    public static String LastSavedFile;
    /**
     * Set by DrawColors: true after a rain-mode repaint of the palette, false after a color-mode
     * one.
     */
    public  static boolean                   withShader = false;
    /**
     * Banner strip height in pixels, computed in SetContentViewAD and reused as the top margin of
     * the drawing area.
     */
    public static int adparams_height;
    /**
     * Content URI of the last media-store insert on Android 10 and later; DoShare sends it, and a
     * failed save resets it to null.
     */
    Uri uri = null;
    /**
     * Layout params of the toolbar scroll view. The height set on them in onCreate is the side of
     * every square toolbar button and icon bitmap.
     */
    ViewGroup.LayoutParams param;
    LinearLayout color1, color2, color3;
    /**
     * Thread-local handles let static code such as SetFillBMP reach the canvas. A value is only
     * seen by the thread that stored it, here the one running onCreate.
     */
    public static final ThreadLocal<BlankView> blankViewThreadLocal = new ThreadLocal<>();
    public static final ThreadLocal<Button> buttonC1 = new ThreadLocal<>();

    public void setContext(BlankView bv) {
        blankViewThreadLocal.set(bv);
    }
    public void setContext(Button bv) {
        buttonC1.set(bv);
    }
    /**
     * This overload stores the activity in a thread-local kept by Start, not in this class.
     */
    public void setContext(Activity activity) {
        Start.activityThreadLocal.set(activity);
    }
    private static void log(String msg)
    {
        Log.d(TAG, msg);
    }
    /**
     * Builds one log line: the method name picked by getMethodName, then format, with all args
     * rendered as a single bracketed list filling the first placeholder in format. For example, if
     * getMethodName returns onLoaded, format "got %s" with args 3 and "a" logs "onLoaded got [3,
     * a]".
     */
    protected static void logCallbackName(String TAG,String format, Object... args)
    {
        String LogTag = TAG;
        Object[] args2 = new Object[args.length];
        System.arraycopy(args, 0, args2, 0, args.length);
        String message = String.format("%s " + format, getMethodName(),
                Arrays.toString(args2));
        Log.d(LogTag, message);
    }
    /**
     * Picks the frame at index 4 of the current thread's stack, a fixed number of calls above this
     * helper. A stack shorter than five frames gives an empty name.
     */
    private static String getMethodName() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        if (ste.length >= 5) {
            return ste[4].getMethodName();
        } else {
            return "";
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
    /**
     * Stops any shake on the three color buttons, the rain button and the eraser before shaking
     * the tapped view, so the tapped view is the one of those still moving.
     */
    void StartAnimation(View view) {
        if (c1Button != null) c1Button.clearAnimation();
        if (c2Button != null) c2Button.clearAnimation();
        if (c3Button != null) c3Button.clearAnimation();
        if (rainButton != null) rainButton.clearAnimation();
        if (eraserButton != null) eraserButton.clearAnimation();
        view.startAnimation(animShake);
    }
    /**
     * Reapplies immersive fullscreen each time the window regains focus, for example after a
     * dialog or another screen was in front.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
    /**
     * Builds a banner sized to fit this activity and installs it as Start's shared banner, with a
     * listener bound to this activity. If no adaptive size can be computed, no new view is made,
     * and loadBanner is still called for whatever Start holds.
     */
    @Override
    public void createBannerAd()
    {
        LevelPlayAdSize adSize = LevelPlayAdSize.createAdaptiveAdSize(this);
        if (adSize != null) {
            LevelPlayBannerAdView.Config config = new LevelPlayBannerAdView.Config.Builder()
                    .setAdSize(adSize)
                    .build();
            Start.bannerAd = new LevelPlayBannerAdView(this, "YOUR_BANNER_AD_UNIT_ID", config);
            Start.bannerAd.setBannerListener(new BannerAdListener(this));
        }
        Start.loadBanner();
    }
    @Override
    public void createInterstitialAd()
    {
    }
    /**
     * Order matters here: window features and flags go in before SetContentViewAD calls
     * setContentView, every findViewById comes after it, and the layout margins use the banner
     * height that SetContentViewAD computes.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createBannerAd();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestWindowFeature must run before setContentView or the platform throws, which is why
        // it precedes SetContentViewAD.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        // Re-hides the bars whenever the platform reports them shown, checking only the fullscreen
        // bit of the new visibility.
        decorView.setOnSystemUiVisibilityChangeListener(
                visibility -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // The system bars became visible again, hide them
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                });
        rand = new Random();
        Start.currentTime = Calendar.getInstance().getTime();
        long nowTime = Start.currentTime.getTime();
        Start.NoAdsTime = GamesData.settings.getLong("LastRewardedTime", 0);
        // Milliseconds between now and the last reward. For example, if NO_AD_TIME were 3600000
        // and the reward were 600000 ms old, the gap is below the limit and ads are turned off.
        // With no stored value the default 0 makes the gap huge, so isShowAds is left as it was;
        // Math.abs also counts a stored time that lies ahead.
        long diffTime = Math.abs(nowTime - Start.NoAdsTime);
        if (diffTime < Start.NO_AD_TIME)
            Start.isShowAds = false;
        Start.CountToNextInterstitialShow = 3;
        // Backdates the last interstitial by 60000 ms, one minute, before this screen starts; the
        // counter is reset to 3.
        Start.mLastInterstitialTime = SystemClock.elapsedRealtime()-60000;
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        PortraitConfig = getResources().getConfiguration();
        System.gc();
        GetScreenResolution.GetDispMetrics(getWindowManager());
        GetScreenResolution.GetScreenResolution(getWindowManager());
        // No shader or pattern is active when the screen opens.
        GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
        SetContentViewAD();
        animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        PortraitConfig = getResources().getConfiguration();
        System.gc();
        // Resets the static drawing state so each new screen starts with a 5-pixel pen, palette
        // slot 0, no eraser and the first pattern and shader.
        GamesData.brushSize = 5;
        ActiveColorInd = 0;
        Mode = PEN_DRAW1;
        isErase = false;
        GamesData.PatternResourceInd = 0;
        GamesData.ShaderResourceInd = 0;
        // Needs the layout set by SetContentViewAD; the view is also stored thread-locally for
        // static helpers.
        blankView = findViewById(R.id.puzzle);
        setContext(blankView);
        HorizontalScrollView dressView = findViewById(R.id.horizontalScrollView1);
        c1Button = (findViewById(R.id.col1));
        setContext(c1Button);
        c2Button = (findViewById(R.id.col2));
        c3Button = (findViewById(R.id.col3));
        rainButton = (findViewById(R.id.rain));
        transparentButton = (findViewById(R.id.transpar_button));
        undoButton = (findViewById(R.id.undo));
        magicButton = (findViewById(R.id.magic));
        bShare = findViewById(R.id.share);
        modeButton = findViewById(R.id.mode);
        patternButton = findViewById(R.id.pattern);
        eraserButton = findViewById(R.id.eraser);
        blankButton = findViewById(R.id.blank);
        curActionButton = findViewById(R.id.curr_action);
        color1 = (findViewById(R.id.color1));
        color2 = (findViewById(R.id.color2));
        color3 = (findViewById(R.id.color3));
        param = dressView.getLayoutParams();
        // If AdProvider.canFit accepts 728 the toolbar is 60 dp tall, otherwise 50 dp. For
        // example, 50 dp at density 2.0 is 100 px, the size every toolbar button and icon gets
        // below.
        if (AdProvider.canFit(728,getResources()))
            param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        else
            param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        LinearLayout dress_layout = findViewById(R.id.dress_view);
        // Keeps the drawing area clear of the banner above, by adparams_height, and of the toolbar
        // below, by param.height.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) dress_layout.getLayoutParams();
        marginLayoutParams.setMargins(0, adparams_height, 0, param.height);
        // Each toolbar button becomes a square as tall as the toolbar.
        ViewGroup.LayoutParams paramButton = c1Button.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = c2Button.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = c3Button.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = rainButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = transparentButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = undoButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = magicButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = bShare.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = modeButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = patternButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = eraserButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        paramButton = blankButton.getLayoutParams();
        paramButton.height = paramButton.width = param.height;
        // Paints the palette with slot 0 shown as selected, before any listener exists.
        DrawColors(c1Button, c2Button, c3Button, color1, color2, color3,
                GamesData.DrawColor[0], GamesData.DrawColor[1], GamesData.DrawColor[2],isRain);
        // Icons are decoded through BitmapLoad with the button size and then scaled to exactly
        // that square; pencil1 marks the 5-pixel mode.
        BitmapDrawable bmd = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(
                        BitmapLoad.decodeSampledBitmapFromResource(getResources(),
                                R.drawable.pencil1, param.height, param.height),param.height, param.height, true));
        modeButton.setBackground(bmd);
        // Slot 0: a single tap selects the color and arms the floating button, and a double tap
        // opens the color picker. DoubleClickListener fires onSingleClick for the first tap, so a
        // double tap runs both handlers.
        DoubleClickListener DoubleClickListener_C1 = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                try {
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 0;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    changeDrawColor();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSingleClick(View v) {
                try {
                    StartAnimation(v);
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 0;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    // Slot 0's button and swatch go first, and DrawColors shows the first pair as
                    // selected.
                    DrawColors(c1Button, c2Button, c3Button, color1, color2, color3, GamesData.DrawColor[0],
                            GamesData.DrawColor[1], GamesData.DrawColor[2],isRain);
                    blankView.invalidate();
                    // The floating button now repeats the color pick for slot 0; tapping it
                    // reopens the picker for that slot.
                    curActionButton.setImageResource(R.drawable.mc);
                    curActionButton.show();
                    CurActionParam = 0;
                    CurAction = ACTIONS.CHOOSE_COLOR;
                } catch (NullPointerException e) {
                        e.printStackTrace();
                }
            }
        };
        c1Button.setOnClickListener(DoubleClickListener_C1);

        // A long press opens the picker directly. Returning false leaves the press unconsumed, so
        // the framework can still deliver the ordinary click, and with it the single-tap
        // selection, when the finger lifts.
        c1Button.setOnLongClickListener(view -> {
            try {
                isErase = false;
                isRain = false;
                ActiveColorInd = 0;
                GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                blankView.mPaint.setShader(null);
                blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                changeDrawColor();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        });
        // Same behavior as slot 0, for slot 1.
        DoubleClickListener DoubleClickListener_C2 = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                try {
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 1;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    changeDrawColor();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSingleClick(View v) {
                try {
                    StartAnimation(v);
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 1;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    // Slot 1 goes first so it is drawn as selected. The swatch layouts follow the
                    // same order, so each one still shows its own color.
                    DrawColors(c2Button, c1Button, c3Button, color2, color1, color3, GamesData.DrawColor[1],
                            GamesData.DrawColor[0], GamesData.DrawColor[2],isRain);
                    blankView.invalidate();
                    curActionButton.setImageResource(R.drawable.mc);
                    curActionButton.show();
                    CurActionParam = 1;
                    CurAction = ACTIONS.CHOOSE_COLOR;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        c2Button.setOnClickListener(DoubleClickListener_C2);
        c2Button.setOnLongClickListener(view -> {
            try {
                isErase = false;
                isRain = false;
                ActiveColorInd = 1;
                GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                blankView.mPaint.setShader(null);
                blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                changeDrawColor();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        });
        // Same behavior as slot 0, for slot 2.
        DoubleClickListener DoubleClickListener_C3 = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                try {
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 2;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    changeDrawColor();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSingleClick(View v) {
                try {
                    StartAnimation(v);
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = 2;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    // Slot 2 goes first. Both other buttons get the small background, so their
                    // order changes nothing in the look.
                    DrawColors(c3Button, c2Button, c1Button, color3, color2, color1, GamesData.DrawColor[2],
                            GamesData.DrawColor[1], GamesData.DrawColor[0],isRain);
                    blankView.invalidate();
                    curActionButton.setImageResource(R.drawable.mc);
                    curActionButton.show();
                    CurActionParam = 2;
                    CurAction = ACTIONS.CHOOSE_COLOR;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        c3Button.setOnClickListener(DoubleClickListener_C3);
        c3Button.setOnLongClickListener(view -> {
            isErase = false;
            isRain = false;
            ActiveColorInd = 2;
            GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
            blankView.mPaint.setShader(null);
            blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
            changeDrawColor();
            return false;
        });
        // Rain button: a single tap switches the paint to a tiled bitmap from GamesData.Shaders at
        // ShaderResourceInd. A double tap does the same and also opens the shader chooser screen.
        DoubleClickListener rainDoubleClickListener = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                try {
                    isErase = false;
                    isRain = true;
                    // The chosen shader image is wrapped in a shader that repeats in both
                    // directions, so it tiles across strokes of any length.
                    fillBMP = BitmapFactory.decodeResource(
                            v.getContext().getResources(), GamesData.Shaders.get(GamesData.ShaderResourceInd));
                    fillBMPshader = new BitmapShader(fillBMP,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    blankView.mPaint.setShader(fillBMPshader);
                    // With isRain true, DrawColors gives all three color buttons the small
                    // background and the rain button the big one. The argument order only decides
                    // which swatch gets which color, and here each gets its own.
                    DrawColors(c3Button, c2Button, c1Button, color3, color2, color1,
                            GamesData.DrawColor[2], GamesData.DrawColor[1], GamesData.DrawColor[0],isRain);
                    blankView.invalidate();
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.shader;
                    Intent shaderIntent = new Intent(v.getContext(), shader_choose.class);
                    shaderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shaderIntent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onSingleClick(View v) {
                try {
                    StartAnimation(v);
                    isErase = false;
                    isRain = true;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.shader;
                    fillBMP = BitmapFactory.decodeResource(
                            v.getContext().getResources(), GamesData.Shaders.get(GamesData.ShaderResourceInd));
                    fillBMPshader = new BitmapShader(fillBMP,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    blankView.mPaint.setShader(fillBMPshader);
                    DrawColors(c3Button, c2Button, c1Button, color3, color2, color1, GamesData.DrawColor[2],
                            GamesData.DrawColor[1], GamesData.DrawColor[0],isRain);
                    // The floating button switches to the settings icon and will reopen the shader
                    // chooser.
                    curActionButton.setImageResource(R.drawable.setting);
                    curActionButton.show();
                    CurAction = ACTIONS.CHOOSE_SHADER;
                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        rainButton.setOnClickListener(rainDoubleClickListener);
        // A long press acts like the double tap: it applies the shader and opens the chooser.
        rainButton.setOnLongClickListener(view -> {
            try {
                isErase = false;
                isRain = true;
                fillBMP = BitmapFactory.decodeResource(
                        view.getContext().getResources(), GamesData.Shaders.get(GamesData.ShaderResourceInd));
                fillBMPshader = new BitmapShader(fillBMP,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                blankView.mPaint.setShader(fillBMPshader);
                DrawColors(c3Button, c2Button, c1Button, color3, color2, color1, GamesData.DrawColor[2],
                        GamesData.DrawColor[1], GamesData.DrawColor[0],isRain);
                blankView.invalidate();
                GamesData.ActiveType = GamesData.RESOURCE_TYPE.shader;
                Intent shaderIntent = new Intent(view.getContext(), shader_choose.class);
                shaderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shaderIntent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        });
        // Opens the TransparencyMain screen; no drawing state changes here.
        transparentButton.setOnClickListener(view -> {
            try {
                Intent transIntent = new Intent(view.getContext(), TransparencyMain.class);
                transIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(transIntent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        // Undo is skipped once quit has released the canvas and set blankView to null.
        undoButton.setOnClickListener(view -> {
            if (blankView != null)
                blankView.UnDo();
        });
        // A single tap loads the current pattern at a size set by the brush mode and arms the
        // floating button; a double tap opens the pattern chooser. The pattern is not put on the
        // paint here; it is left in the static fillBMP.
        DoubleClickListener patternDoubleClickListener = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                StartAnimation(v);
                GamesData.ActiveType = GamesData.RESOURCE_TYPE.pattern;
                Intent patternIntent = new Intent(v.getContext(), pattern_choose.class);
                patternIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(patternIntent);
            }
            @Override
            public void onSingleClick(View v) {
                try {
                    // Tile size follows the brush mode: PEN_DRAW1 or any unknown mode gives 64 px,
                    // PEN_DRAW2 128 px and PEN_DRAW3 256 px. For example, after one tap of the
                    // mode button Mode is PEN_DRAW2 and the pattern is 128 by 128.
                    switch (Mode) {
                        case PEN_DRAW1:
                        default: {
                            fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                    getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 64, 64), 64, 64, true);
                            break;
                        }
                        case PEN_DRAW2: {
                            fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                    getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 128, 128), 128, 128, true);
                            break;
                        }
                        case PEN_DRAW3: {
                            fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                    getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 256, 256), 256, 256, true);
                            break;
                        }
                    }
                    StartAnimation(v);
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.pattern;
                    curActionButton.setImageResource(R.drawable.setting);
                    curActionButton.show();
                    CurAction = ACTIONS.CHOOSE_PATTERN;
                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        patternButton.setOnClickListener(patternDoubleClickListener);

        // Share and magic go through onClick and its one-second throttle.
        bShare.setOnClickListener(this);
        magicButton.setOnClickListener(this);
        // Each tap advances the brush in a cycle of 5, 20, 40 and back to 5 px, updating the
        // pencil icon and stroke width. It also reloads the pattern at 128, 256 and then 64 px, so
        // fillBMP matches the size the pattern tap would load for the new mode.
        modeButton.setOnClickListener(view -> {
            try {
                BitmapDrawable bmd1;
                switch (Mode) {
                    case PEN_DRAW1:
                    default: {
                        bmd1 = new BitmapDrawable(getResources(),
                                Bitmap.createScaledBitmap(
                                        BitmapLoad.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.pencil2, param.height, param.height),param.height, param.height, true));
                        GamesData.brushSize = 20;
                        fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd),128,128),128,128,true);
                        blankView.mPaint.setStrokeWidth(GamesData.brushSize);
                        Mode = PEN_DRAW2;
                        break;
                    }
                    case PEN_DRAW2: {
                        bmd1 = new BitmapDrawable(getResources(),
                                Bitmap.createScaledBitmap(
                                        BitmapLoad.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.pencil3, param.height, param.height),param.height, param.height, true));
                        GamesData.brushSize = 40;
                        fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd),256,256),256,256,true);
                        blankView.mPaint.setStrokeWidth(GamesData.brushSize);
                        Mode = PEN_DRAW3;
                        break;
                    }
                    case PEN_DRAW3: {
                        bmd1 = new BitmapDrawable(getResources(),
                                Bitmap.createScaledBitmap(
                                        BitmapLoad.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.pencil1, param.height, param.height),param.height, param.height, true));
                        GamesData.brushSize = 5;
                        fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd),64,64),64,64,true);
                        blankView.mPaint.setStrokeWidth(GamesData.brushSize);
                        Mode = PEN_DRAW1;
                        break; }
                }
                modeButton.setBackground(bmd1);
                // Puts the selected palette color back on the paint after the mode change.
                blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        // Eraser: clears the shader and paints opaque white at the current brush width, with
        // inkDensity at its full 255. It hides the floating button because ERASER has nothing to
        // repeat.
        eraserButton.setOnClickListener(view -> {
            try {
                StartAnimation(view);
                GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                blankView.mPaint.setShader(null);
                blankView.mPaint.setStrokeWidth(GamesData.brushSize);
                GamesData.inkDensity = 255;
                isErase = true;
                blankView.mPaint.setColor(Color.WHITE);
                blankView.invalidate();
                CurAction = ACTIONS.ERASER;
                curActionButton.hide();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });

        // Replays the last armed action. CHOOSE_COLOR selects slot CurActionParam and opens the
        // color picker; the other two open the matching chooser screen; ERASER matches no case.
        // The performClick at the end of onCreate sets CurAction before this button can be tapped.
        curActionButton.setOnClickListener(view -> {
            switch (CurAction) {
                case CHOOSE_COLOR: {
                    isErase = false;
                    isRain = false;
                    ActiveColorInd = CurActionParam;
                    GamesData.ActiveType = GamesData.RESOURCE_TYPE.none;
                    blankView.mPaint.setShader(null);
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    changeDrawColor();
                    break;
                }
                case CHOOSE_SHADER: {
                    Intent shaderIntent = new Intent(view.getContext(), shader_choose.class);
                    shaderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shaderIntent);
                    break;
                }
                case CHOOSE_PATTERN: {
                    Intent patternIntent = new Intent(view.getContext(), pattern_choose.class);
                    patternIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(patternIntent);
                    break;
                }
            }
        });

        // Starting a fresh page always asks first, through EraseDialog.
        blankButton.setOnClickListener(view -> {
            EraseDialog();
        });

        // Toolbar icons, each decoded and scaled to the square button size; the pattern button
        // shows GamesData.patternImage.
        BitmapDrawable bmd;
        bmd = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.transparent, param.height, param.height),
                        param.height, param.height, true));
        transparentButton.setBackground(bmd);
        BitmapDrawable bmd2;
        bmd2 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.undo, param.height, param.height),
                        param.height, param.height, true));
        undoButton.setBackground(bmd2);
        BitmapDrawable bmd3;
        bmd3 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.share, param.height, param.height),
                        param.height, param.height, true));
        bShare.setBackground(bmd3);
        bShare.setVisibility(View.VISIBLE);
        BitmapDrawable bmd4;
        bmd4 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), GamesData.patternImage, param.height, param.height),
                        param.height, param.height, true));
        patternButton.setBackground(bmd4);
        BitmapDrawable bmd5;
        bmd5 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.magic, param.height, param.height),
                        param.height, param.height, true));
        magicButton.setBackground(bmd5);
        BitmapDrawable bmd6;
        bmd6 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.eraser, param.height, param.height),
                        param.height, param.height, true));
        eraserButton.setBackground(bmd6);
        BitmapDrawable bmd7;
        bmd7 = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                                getResources(), R.drawable.newj, param.height, param.height),
                        param.height, param.height, true));
        blankButton.setBackground(bmd7);
        // Canvas setup runs after all listeners exist: init, load the page, set the color, then a
        // programmatic tap on slot 0. lastClickTime starts at 0, so that tap counts as a single
        // tap and arms CHOOSE_COLOR.
        blankView.BlankViewInit();
        blankView.SetPicture();
        blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
        c1Button.performClick();
    }
    /**
     * Collects resource ids of type sub_resource named main_resource followed by 1, 2, 3 and so
     * on, appending them to images in that order. getIdentifier returns 0 for a missing name,
     * which ends the scan: with name1, name2 and name4 present, only the first two are added.
     */
    public void loadResource(String main_resource, String sub_resource, ArrayList<Integer> images) {
        int i = 1;
        while (true) {
            String resourceName = main_resource + i;
            int id = getResources().getIdentifier(resourceName, sub_resource, getPackageName());
            if (id == 0) {
                break;
            }
            images.add(id);
            i ++;
        }
    }
    /**
     * Static pattern load that reaches resources through the thread-local canvas. Its tiles are
     * twice the size used by the button handlers: 128, 256 and 512 px by mode. If no canvas was
     * stored for the calling thread, requireNonNull throws, the exception is printed and fillBMP
     * keeps its old bitmap.
     */
    static void SetFillBMP()
    {
        try {
            switch (Mode) {
                case PEN_DRAW1:
                default: {
                    fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                            Objects.requireNonNull(blankViewThreadLocal.get()).getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 128, 128), 128, 128, true);
                    break;
                }
                case PEN_DRAW2: {
                    fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                            Objects.requireNonNull(blankViewThreadLocal.get()).getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 256, 256), 256, 256, true);
                    break;
                }
                case PEN_DRAW3: {
                    fillBMP = Bitmap.createScaledBitmap(BitmapLoad.decodeSampledBitmapFromResource(
                            Objects.requireNonNull(blankViewThreadLocal.get()).getResources(), GamesData.Patterns.get(GamesData.PatternResourceInd), 512, 512), 512, 512, true);
                    break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * Minimum gap, in milliseconds, between two accepted taps on share or magic.
     */
    private static final long MIN_CLICK_INTERVAL=1000;
    /**
     * Time of the last accepted tap. Ignored taps leave it alone, so the gap is always measured
     * from the last accepted tap.
     */
    private  long mLastClickTime=0;
    /**
     * Drops taps that come less than MIN_CLICK_INTERVAL after the last accepted one. With taps at
     * 5000 and 5600 ms, the 600 ms gap means the second is ignored; a third at 6000 ms is 1000 ms
     * after the first and is accepted.
     */
    @Override
    public void onClick(View v) {
        System.gc();
        long currentTime=SystemClock.elapsedRealtime();
        if((currentTime-mLastClickTime>= MIN_CLICK_INTERVAL)){
            mLastClickTime=SystemClock.elapsedRealtime();
            if (v.getId() == R.id.share) {
                // Share asks Start for an interstitial before saving and sending; magic is passed
                // to the canvas.
                Start.showInterstitial();
                DoShare();
                return;
            }
            if (v.getId() == R.id.magic) {
                if (blankView != null)
                    blankView.DoMagic();
            }
        }
    }
    /**
     * Asks before restarting the page. Yes reloads the picture with SetPicture, redraws and asks
     * Start for an interstitial; no just closes. Once quit has set blankView to null, yes does
     * nothing.
     */
    public void EraseDialog() {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.erase_msg));
        b.setPositiveButton(getString(R.string.yes_msg), (dialog, id) -> {
            if (blankView != null) {
                blankView.SetPicture();
                blankView.invalidate();
                Start.showInterstitial();
            }
        });
        b.setNegativeButton(getString(R.string.no_msg), (dialog, id) -> {
        });
        b.create().show();
    }
    /**
     * Opens a color picker seeded with the active slot's color. OK stores the new color in
     * GamesData.DrawColor, puts it on the paint and repaints the palette with that slot shown as
     * selected; Cancel leaves everything as it is. ActiveColorInd is read when OK fires, so the
     * slot current at that moment receives the color.
     */
    public void changeDrawColor() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, GamesData.DrawColor[ActiveColorInd], new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                try {
                    GamesData.DrawColor[ActiveColorInd] = color;
                    blankView.mPaint.setColor(GamesData.DrawColor[ActiveColorInd]);
                    blankView.invalidate();
                    switch (ActiveColorInd) {
                        case 0:
                            DrawColors(c1Button, c2Button, c3Button, color1, color2, color3,
                                    GamesData.DrawColor[0], GamesData.DrawColor[1], GamesData.DrawColor[2],isRain);
                            break;
                        case 1:
                            DrawColors(c2Button, c1Button, c3Button, color2, color1, color3,
                                    GamesData.DrawColor[1], GamesData.DrawColor[0], GamesData.DrawColor[2],isRain);
                            break;
                        case 2:
                            DrawColors(c3Button, c2Button, c1Button, color3, color2, color1,
                                    GamesData.DrawColor[2],GamesData.DrawColor[1],GamesData.DrawColor[0],isRain);
                            break;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }
    /**
     * Repaints the palette. The first button and layout belong to the slot shown as selected, and
     * each layout gets the matching color as its background. In color mode the first button gets
     * the big color image, the other two the small one, and the rain button its small shader
     * image. In rain mode all three get the small color image and the rain button the big shader
     * image. The mode is recorded in withShader.
     */
    private void DrawColors(Button B1, Button B2, Button B3, LinearLayout v1, LinearLayout v2, LinearLayout v3
            ,int col1,int col2,int col3, boolean isRain) {
        try {
            if(isRain) {
                v1.setBackgroundColor(col1);
                v2.setBackgroundColor(col2);
                v3.setBackgroundColor(col3);
                BitmapDrawable bmd2 =
                        new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                                BitmapLoad.decodeSampledBitmapFromResource(getResources(), R.drawable.color_small, param.height, param.height),
                                param.height, param.height, true));
                BitmapDrawable bmd1 =
                        new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                                BitmapLoad.decodeSampledBitmapFromResource(getResources(), R.drawable.shader_big, param.height, param.height),
                                param.height, param.height, true));

                B1.setBackground(bmd2);
                B2.setBackground(bmd2);
                B3.setBackground(bmd2);
                rainButton.setBackground(bmd1);
                withShader = true;
            }
            else
            {
                BitmapDrawable bmd1 =
                        new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                                BitmapLoad.decodeSampledBitmapFromResource(getResources(), R.drawable.color_small, param.height, param.height),
                                param.height, param.height, true));
                BitmapDrawable bmd2 =
                        new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                                BitmapLoad.decodeSampledBitmapFromResource(getResources(), R.drawable.color_big, param.height, param.height),
                                param.height, param.height, true));
                BitmapDrawable bmd3 =
                        new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                                BitmapLoad.decodeSampledBitmapFromResource(getResources(), R.drawable.shader_small, param.height, param.height),
                                param.height, param.height, true));

                B1.setBackground(bmd2);
                B2.setBackground(bmd1);
                B3.setBackground(bmd1);
                rainButton.setBackground(bmd3);
                v1.setBackgroundColor(col1);
                v2.setBackgroundColor(col2);
                v3.setBackgroundColor(col3);
                withShader = false;
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the canvas bitmap into a new ARGB_8888 bitmap of BlankView.Width by BlankView.Height,
     * drawn at the top-left corner; any part of mBitmap beyond that size is cut off.
     */
    static void PrepareSavePicture()
    {
        toFile = Bitmap.createBitmap(BlankView.Width, BlankView.Height, Bitmap.Config.ARGB_8888);
        Canvas toExport = new Canvas(toFile);
        toExport.drawBitmap(BlankView.mBitmap, 0, 0,null);
    }
    /**
     * Saves the canvas as prefix plus the current time in milliseconds, for example
     * ColorPage123456.jpg. Nothing is written while BlankView.orig is null, and then uri and
     * LastSavedFile keep their earlier values. Push true suppresses the saved toast on the file
     * path.
     */
    public void StoreByteImage(String prefix, boolean Push) {
        if(BlankView.orig!=null) {
            OutputStream outputStream = null;
            try {
                // From Android 10 on, the image goes into the media store under Pictures, and the
                // URI returned by insert is what DoShare later sends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final String fileName = prefix + System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    outputStream = getContentResolver().openOutputStream(Objects.requireNonNull(uri));
                    PrepareSavePicture();
                    // JPEG at quality 100, the highest setting.
                    toFile.compress(Bitmap.CompressFormat.JPEG, 100, Objects.requireNonNull(outputStream));
                    Objects.requireNonNull(outputStream).close();

                } else {
                    // Before Android 10, a PNG is written to a ColoringImages folder at the root
                    // of external storage; mkdirs does nothing if the folder exists.
                    File filepath = new File(Environment.getExternalStorageDirectory().getPath() + "/ColoringImages");
                    filepath.mkdirs();

                    String RefName = prefix + System.currentTimeMillis();
                    LastSavedFile = filepath + "/" + RefName + ".png";
                    outputStream = new FileOutputStream(filepath + "/" + RefName + ".png");
                    PrepareSavePicture();
                    // PNG is lossless, so the quality argument has no effect here.
                    toFile.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    if (!Push)
                        Toast.makeText(getBaseContext(), getString(R.string.img_saved), Toast.LENGTH_SHORT).show();
                    File filelocation = new File(filepath + "/" + RefName + ".png");
                    // Passes the new file to SingleMediaScanner with this activity as context.
                    new SingleMediaScanner(this, filelocation);
                    // The scratch bitmap is recycled only on this path; on the media-store path
                    // toFile stays alive until the next save replaces it.
                    toFile.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing was saved: DoShare finds nothing to send, and the user is told.
                uri = null;
                LastSavedFile = null;
                Toast.makeText(getBaseContext(), getString(R.string.img_not_saved), Toast.LENGTH_SHORT).show();
            } finally {
                // Closes the stream again on every path, ignoring any error from that second
                // close.
                if (outputStream != null) try { outputStream.close(); } catch (IOException e) { }
            }
        }
    }
    /**
     * Relies on StoreByteImage having just set uri (Android 10 and later) or LastSavedFile
     * (earlier); a failed save clears them and nothing is shared.
     */
    public void DoShare() {
        StoreByteImage("ColorPage", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? uri == null : LastSavedFile == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        // A JPEG from Android 10 on, a PNG before.
        share.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "image/jpeg" : "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            share.putExtra(Intent.EXTRA_STREAM, this.uri);
            // Lets the receiving app read the media-store URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            File media = new File(LastSavedFile);
            // The authority AppData.appID + ".provider" must match a FileProvider the app
            // declares, or getUriForFile throws IllegalArgumentException.
            Uri shareUri = FileProvider.getUriForFile(this, AppData.appID + ".provider", media);
            share.putExtra(Intent.EXTRA_STREAM, shareUri);
        }
        // Shows the system chooser, with an empty title, so the user picks the receiving app.
        startActivity(Intent.createChooser(share, ""));
    }
    /**
     * Back is consumed here and turned into the exit dialog; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Yes saves the page with Push false, so the saved toast can show, and then leaves; No leaves
     * without saving. Either way quit releases the canvas before finishing.
     */
    public void MyFinish()
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.exit_msg_coloring));
        b.setPositiveButton(getString(R.string.yes_msg), (dialog, id) -> {
            StoreByteImage("ColorPage", false);
                quit();
        });
        b.setNegativeButton(getString(R.string.no_msg), (dialog, id) -> {
            quit();
        });
        b.create().show();
    }
    /**
     * Destroys the shared banner, drops the button references and detaches the banner from its
     * layout before the platform's own teardown.
     */
    @Override
    public void onDestroy() {
        if ( Start.bannerAd != null)
            Start.bannerAd.destroy();
        c1Button = null;
        c2Button = null;
        c3Button = null;
        rainButton = null;
        transparentButton = null;
        patternButton = null;
        modeButton = null;
        eraserButton = null;
        undoButton = null;
        blankButton = null;
        magicButton = null;
        bShare = null;
        Start.disconnectBannerAdFromLayout();
        super.onDestroy();
    }
    /**
     * Frees the canvas and clears the field first, so handlers that test blankView for null skip
     * their work afterwards, then finishes the activity.
     */
    public void quit() {
        if (blankView != null) {
            blankView.free();
            blankView = null;
        }
        super.finish();
    }

    /**
     * Splits taps into single and double by their spacing. A tap 300 ms or more after the previous
     * one runs onSingleClick; a closer tap runs onDoubleClick, so a double tap first runs
     * onSingleClick for its first tap. lastClickTime moves on every tap, so taps at 1000, 1200 and
     * 1350 ms give single, double, double.
     */
    public abstract static class DoubleClickListener implements View.OnClickListener {

        // The time in which the second tap should be done in order to qualify as
        // a double click
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

        /**
         * Starting at 0 makes the very first tap a single tap, since its gap from the epoch is far
         * above 300 ms.
         */
        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);
    }
    /**
     * Applies the visibility to whichever banner container Start currently holds as active.
     */
    @Override
    public void setBannerViewVisibility(int visible)
    {
        Start.activeBannerParentLayout.setVisibility(visible);
    }

    /**
     * Sets the screen's layout and reserves room for the banner: 50 dp by default, 90 dp when
     * AdProvider.canFit accepts 728, otherwise 60 dp when it accepts 480. For example, 90 dp at
     * density 3.0 is 270 px. Any exception here closes the activity with finish.
     */
    private void SetContentViewAD()
    {
        try {
            adparams_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
            if (AdProvider.canFit(728,getResources()))
                adparams_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, this.getResources().getDisplayMetrics());
            else
            if (AdProvider.canFit(480,getResources()))
                adparams_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());
            setContentView(R.layout.blank);
            LinearLayout viewBanner = findViewById(R.id.banner_view_layout);
            viewBanner.getLayoutParams().height = adparams_height;
            bannerParentLayout = findViewById(R.id.banner_frame_layout);
            // Attaches Start's shared banner to this screen's frame.
            Start.connectBannerAd2Layout(bannerParentLayout);
        }
        catch(Exception e) {
            finish();
        }
    }
}

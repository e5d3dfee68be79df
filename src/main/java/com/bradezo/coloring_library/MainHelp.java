/*
 * Shows a set of control buttons and steps the user through them with a ShowcaseView overlay.
 * onCreate inflates the help layout and picks one square side from the screen width. It applies
 * that side to a horizontal strip and to every button, gives the buttons scaled bitmap
 * backgrounds, fills the six swatch layouts from colors, and collects numbered resource ids into
 * static lists. Each click routed to onClick moves the overlay to the next control in a fixed
 * eleven-step cycle, scrolling the strip on some steps. Views and id lists sit in static fields,
 * and onDestroy clears the view ones.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradezo.framework_library.BitmapUtils;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;

/**
 * 
 * Help screen that walks through the coloring controls one by one.
 * 
 */
public class MainHelp extends Activity implements View.OnClickListener {

    /**
     * Static, so they outlive this instance until onDestroy sets the button fields back to null.
     */
    public static Button shareButton;
    public static Button saveButton;
    public static DisplayMetrics displayMetrics;

    /**
     * Filled once per onCreate by loadResourceIds, with the ids in numeric suffix order: element 0
     * is the resource named with suffix 1.
     */
    public static ArrayList<Integer> rawIds;
    public static ArrayList<Integer> drawableIds;
    public static ArrayList<Integer> patternIds;
    public static ArrayList<Integer> shaderIds;

    /**
     * Set to this instance in onCreate and cleared in onDestroy.
     */
    static Activity activity;
    static boolean alternate = false;
    
    private Button modeButton;
    private Button eraserButton;
    private Button imagesButton;
    private Button undoButton;
    private Button magicButton;
    
    public static Button col1Button;
    public static Button col2Button;
    public static Button col3Button;
    public static Button col4Button;
    public static Button col5Button;
    public static Button col6Button;
    public static Button rainButton;
    public static Button transparentButton;

    LinearLayout colorLayout1;
    LinearLayout colorLayout2;
    LinearLayout colorLayout3;
    LinearLayout colorLayout4;
    LinearLayout colorLayout5;
    LinearLayout colorLayout6;

    /**
     * Opaque ARGB values, alpha 0xff first. Element k fills swatch layout k+1 through
     * applyThemeBackgrounds.
     */
    public static int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff,
            0xff00ffff, 0xffff00ff, 0xffffff00};

    /**
     * Layout params of the horizontal strip. After onCreate rewrites its height, that height is
     * also the side of every square button and the unit of the tutorial's scroll offsets.
     */
    ViewGroup.LayoutParams buttonParams;

    ShowcaseView tutorial;
    /**
     * Index of the step the next click will show, from 0 to 10. The general description is shown
     * before the first click, so step 0 comes second.
     */
    int clickIndex = 0;
    TextPaint textPaint;
    HorizontalScrollView scrollView;

    Configuration configuration;

    /**
     * Apply the colors to the buttons and layouts.
     */
    private void applyThemeBackgrounds(Button button1, Button button2, Button button3, Button button4,
            Button button5, Button button6,
            LinearLayout layoutColor1, LinearLayout layoutColor2, LinearLayout layoutColor3,
            LinearLayout layoutColor4, LinearLayout layoutColor5, LinearLayout layoutColor6,
            int color1, int color2, int color3, int color4, int color5, int color6,
            boolean alternate) {

        // Any NullPointerException inside, such as from a missing view or from buttonParams being
        // unset, is caught. The method then returns with only the steps before it already applied.
        try {
            BitmapDrawable bitmapColorSmall;
            BitmapDrawable bitmapColorBig;
            BitmapDrawable bitmapShaderSmall;
            BitmapDrawable bitmapShaderBig;

            // Reads the height onCreate has already written, so buttonParams must be assigned and
            // sized before this method is called.
            int buttonHeightInt = buttonParams.height;
            // Both branches give the six layouts their colors. They differ in bitmaps: alternate
            // puts the small color image on all six buttons and the big shader on rainButton.
            // Otherwise button1 gets the big color image and rainButton the small shader.
            if (alternate) {
                layoutColor1.setBackgroundColor(color1);
                layoutColor2.setBackgroundColor(color2);
                layoutColor3.setBackgroundColor(color3);
                layoutColor4.setBackgroundColor(color4);
                layoutColor5.setBackgroundColor(color5);
                layoutColor6.setBackgroundColor(color6);

                // The decoded bitmap is rescaled with filtering to exactly buttonHeightInt by
                // buttonHeightInt. The drawable therefore matches the square button size whatever
                // the decoder returned.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                        R.drawable.color_small,
                        buttonHeightInt, buttonHeightInt);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        buttonHeightInt,
                        buttonHeightInt,
                        true);
                bitmapColorSmall = new BitmapDrawable(getResources(),
                        resizedBitmap);

                bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                        R.drawable.shader_big,
                        buttonHeightInt,
                        buttonHeightInt);
                resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        buttonHeightInt,
                        buttonHeightInt,
                        true);
                bitmapShaderBig = new BitmapDrawable(getResources(),
                        resizedBitmap);

                // One drawable instance is shared as the background of all six buttons. rainButton
                // is the static field, not a parameter, so it must already be found.
                button1.setBackground(bitmapColorSmall);
                button2.setBackground(bitmapColorSmall);
                button3.setBackground(bitmapColorSmall);
                button4.setBackground(bitmapColorSmall);
                button5.setBackground(bitmapColorSmall);
                button6.setBackground(bitmapColorSmall);
                rainButton.setBackground(bitmapShaderBig);

            } else {

                // Same decode-then-scale sequence as the other branch, done three times here
                // because this branch needs three distinct images.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                        R.drawable.color_small,
                        buttonHeightInt, buttonHeightInt);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        buttonHeightInt,
                        buttonHeightInt,
                        true);
                bitmapColorSmall = new BitmapDrawable(getResources(),
                        resizedBitmap);

                bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                        R.drawable.color_big,
                        buttonHeightInt,
                        buttonHeightInt);
                resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        buttonHeightInt,
                        buttonHeightInt,
                        true);
                bitmapColorBig = new BitmapDrawable(getResources(),
                        resizedBitmap);

                bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                        R.drawable.shader_small,
                        buttonHeightInt,
                        buttonHeightInt);
                resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        buttonHeightInt,
                        buttonHeightInt,
                        true);
                bitmapShaderSmall = new BitmapDrawable(getResources(),
                        resizedBitmap);

                // Only the first button receives the big color image. Buttons 2 to 6 share the
                // small one.
                button1.setBackground(bitmapColorBig);
                button2.setBackground(bitmapColorSmall);
                button3.setBackground(bitmapColorSmall);
                button4.setBackground(bitmapColorSmall);
                button5.setBackground(bitmapColorSmall);
                button6.setBackground(bitmapColorSmall);
                rainButton.setBackground(bitmapShaderSmall);
                // Layout colors are set after the bitmaps here. If a decode throws a
                // NullPointerException, the swatches keep their previous colors.
                layoutColor1.setBackgroundColor(color1);
                layoutColor2.setBackgroundColor(color2);
                layoutColor3.setBackgroundColor(color3);
                layoutColor4.setBackgroundColor(color4);
                layoutColor5.setBackgroundColor(color5);
                layoutColor6.setBackgroundColor(color6);
            }

        } catch (NullPointerException e) {
        }
    }

    /**
     * Inflates help_layout. Every findViewById in onCreate depends on this having run first.
     */
    private void setHelpLayout() {
        setContentView(R.layout.help_layout);
    }

    /**
     * Returns if the screen is at least the passed value in dp.
     */
    public static boolean isScreenWidthAtLeast(int value, Resources res) {
        // Converts dp to pixels with the current density, then compares against the pixel width.
        // Example: 728 dp at density 2.0 is 1456 px, so a 1440 px wide screen returns false.
        int valueInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
        return res.getDisplayMetrics().widthPixels >= valueInPixels;
    }
    
    /**
     * Reached from the back key and ends the activity through finishHelp.
     */
    public void exitHelp() {
        finishHelp();
    }

    /* Adds the ids of the resources prefix1, prefix2, ... until one is missing. */
    public void loadResourceIds(String prefix, String resourceType,
            ArrayList<Integer> ids) {
        // Looks up prefix1, prefix2, and so on with getIdentifier, which returns 0 for an unknown
        // name. The loop stops at the first gap: with p1, p2 and p4 present, only p1 and p2 are
        // added. Ids are appended, and the list is not cleared first.
        int resourceId = 0;
        for (int i = 1;; i++) {
            resourceId = getResources().getIdentifier(
                    prefix + String.valueOf(i), resourceType, getPackageName());
            if (0 != resourceId) {
                ids.add(resourceId);
            } else {
                break;
            }
        }
    }

    /**
     * Calls Activity.finish directly.
     */
    public void finishHelp() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // The overlay, the images, magic, share and save buttons all share this listener, so a
        // click on any of them advances the same step counter.
        switch (clickIndex) {
            case 0:
                // Resets the strip to its left end before highlighting the first swatch layout.
                scrollView.scrollTo(0, 0);
                tutorial.setContentText(getString(R.string.color_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.color1, this), true);

                break;
            case 1:
                tutorial.setContentText(getString
                    (R.string.transparency_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.transpar, this), true);
                break;
            case 2:
                // Scrolls by six button sides. At 50 dp and density 2.75 the side is 137 px, so
                // the strip moves 822 px.
                scrollView.scrollTo(buttonParams.height * 6, 0);
                tutorial.setContentText(getString
                        (R.string.rainbow_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.rainbow, this), true);
                break;
            case 3:
                tutorial.setContentText(getString
                        (R.string.mode_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.mode, this), true);
                break;
            case 4:
                tutorial.setContentText(getString
                        (R.string.erase_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.eraser, this), true);
                break;
            case 5:
                tutorial.setContentText(getString
                        (R.string.images_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.images, this), true);
                break;
            case 6:
                // Scrolls by ten button sides, which is 1370 px for a 137 px side.
                scrollView.scrollTo(buttonParams.height * 10, 0);
                tutorial.setContentText(getString
                        (R.string.undo_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.undo, this), true);
                break;
            case 7:
                tutorial.setContentText(getString
                        (R.string.magic_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.magic, this), true);
                break;
            case 8:
                tutorial.setContentText(getString
                        (R.string.share_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.share, this), true);
                break;
            case 9:
                tutorial.setContentText(getString
                        (R.string.save_button_desc));
                tutorial.setShowcase(new ViewTarget(R.id.save, this), true);
                break;
            case 10:
                tutorial.setContentText(getString
                        (R.string.general_desc));
                tutorial.setShowcase(new ViewTarget(R.id.puzzle, this), true);
                // Set to -1 so the increment below brings the cycle back to step 0. The click
                // after the general description shows the first swatch again.
                clickIndex = -1;
                break;
        }
        // Runs after every case, so each click advances exactly one step.
        clickIndex++;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass. Nothing here re-sizes the buttons for the new
        // configuration.
        super.onConfigurationChanged(newConfig);

    }

    /**
     * 
     * Sets up the help layout, the button sizes and backgrounds and the tutorial overlay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Exposes this instance through the static field until onDestroy.
        activity = this;
        
        configuration = getResources().getConfiguration();

        System.gc();

        // Filled again with the same display metrics further down.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setHelpLayout();
        
        HorizontalScrollView colorSelector = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);

        //Find the color buttons
        col1Button = (Button) findViewById(R.id.col1);
        col2Button = (Button) findViewById(R.id.col2);
        col3Button = (Button) findViewById(R.id.col3);
        col4Button = (Button) findViewById(R.id.col4);
        col5Button = (Button) findViewById(R.id.col5);
        col6Button = (Button) findViewById(R.id.col6);

        //Find the shader color buttons:
        rainButton = (Button) findViewById(R.id.rain);
        imagesButton = (Button) findViewById(R.id.images);
        transparentButton = (Button) findViewById(R.id.transpar_button);
        undoButton = (Button) findViewById(R.id.undo);
        magicButton = (Button) findViewById(R.id.magic);

        shareButton = (Button) findViewById(R.id.share);
        saveButton = (Button) findViewById(R.id.save);
        modeButton = (Button) findViewById(R.id.mode);
        eraserButton = (Button) findViewById(R.id.eraser);

        colorLayout1 = (LinearLayout) findViewById(R.id.color1);
        colorLayout2 = (LinearLayout) findViewById(R.id.color2);
        colorLayout3 = (LinearLayout) findViewById(R.id.color3);
        colorLayout4 = (LinearLayout) findViewById(R.id.color4);
        colorLayout5 = (LinearLayout) findViewById(R.id.color5);
        colorLayout6 = (LinearLayout) findViewById(R.id.color6);

        // This object belongs to the strip, so setting its height below also sets the strip's
        // height before the first layout pass.
        buttonParams = colorSelector.getLayoutParams();

        // Screens at least 728 dp wide get a 60 dp side, others 50 dp. Example: at density 2.0, 60
        // dp is 120 px and 50 dp is 100 px.
        if(isScreenWidthAtLeast(728, getResources())) { //Large screen.
            float value = 60;
            buttonParams.height = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        value,
                        getResources().getDisplayMetrics());
        } else {
            float value = 50;
            buttonParams.height = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        value,
                        getResources().getDisplayMetrics());

        }

        // Set the color rectangle sizes.
        ViewGroup.LayoutParams colorParams = col1Button.getLayoutParams();
        // Every button is made square with the strip's height. Icon bitmaps decoded below are
        // scaled to the same side, so they fit without distortion.
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = col2Button.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = col3Button.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = col4Button.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = col5Button.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = col6Button.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = rainButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = imagesButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = transparentButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = undoButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = magicButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;

        colorParams = shareButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = saveButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = modeButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;
        colorParams = eraserButton.getLayoutParams();
        colorParams.height = colorParams.width = buttonParams.height;


        // Must run after buttonParams.height is set and after rainButton is found, since the
        // method reads both.
        applyThemeBackgrounds(col1Button, col2Button, col3Button,
                col4Button, col5Button, col6Button,
                colorLayout1, colorLayout2, colorLayout3, colorLayout4,
                colorLayout5, colorLayout6, colors[0], colors[1], colors[2],
                colors[3], colors[4], colors[5], alternate);

        BitmapDrawable bitmapDrawableFill;
        // The mode button's image is produced by the same decode-and-scale-to-square sequence used
        // for every icon below.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.color_fill,
                buttonParams.height, buttonParams.height);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapDrawableFill = new BitmapDrawable(getResources(), resizedBitmap);
        modeButton.setBackground(bitmapDrawableFill);

        // Set your listeners and drawable backgrounds
        imagesButton.setOnClickListener(this);
        // Only these four buttons and the overlay get this activity as listener. Clicking them
        // advances the tutorial rather than doing anything else.
        magicButton.setOnClickListener(this); 
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        BitmapDrawable bitmapTransparent;
        // Each icon block reuses bitmap and resizedBitmap, with a fresh BitmapDrawable per button.
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.transparent,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapTransparent = new BitmapDrawable(getResources(), resizedBitmap);
        transparentButton.setBackground(bitmapTransparent);

        BitmapDrawable bitmapImages;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.images,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapImages = new BitmapDrawable(getResources(), resizedBitmap);
        imagesButton.setBackground(bitmapImages); 

        BitmapDrawable bitmapUndo;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.undo,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapUndo = new BitmapDrawable(getResources(), resizedBitmap);
        undoButton.setBackground(bitmapUndo); 

        BitmapDrawable bitmapMagic;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.magic,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapMagic = new BitmapDrawable(getResources(), resizedBitmap);
        magicButton.setBackground(bitmapMagic); 

        BitmapDrawable bitmapShare;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.share,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapShare = new BitmapDrawable(getResources(), resizedBitmap);
        shareButton.setBackground(bitmapShare); 

        BitmapDrawable bitmapSave;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.save,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapSave = new BitmapDrawable(getResources(), resizedBitmap);
        saveButton.setBackground(bitmapSave); 

        BitmapDrawable bitmapEraser;
        bitmap = BitmapUtils.decodeSampledBitmap(getResources(),
                R.drawable.eraser,
                buttonParams.height, buttonParams.height);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                buttonParams.height, buttonParams.height, true);
        bitmapEraser = new BitmapDrawable(getResources(), resizedBitmap);
        eraserButton.setBackground(bitmapEraser); 

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
              .getMetrics(displayMetrics);
        
        // New lists are created on each onCreate, so ids from an earlier instance are dropped
        // rather than appended to.
        rawIds = new ArrayList<Integer>();
        drawableIds = new ArrayList<Integer>();
        patternIds = new ArrayList<Integer>();
        shaderIds = new ArrayList<Integer>();
        // The same prefix p is searched in two resource types, giving two independent lists that
        // may differ in length.
        loadResourceIds("p", "raw", rawIds);
        loadResourceIds("p", "drawable", drawableIds);
        loadResourceIds("pattern", "drawable", patternIds);
        loadResourceIds("shader", "drawable", shaderIds);

        if ((null == rawIds) || (null ==drawableIds) || (null ==patternIds) || (null ==shaderIds)) {
            finish();
        }

        // The click is performed only when at least one raw resource named p1 exists.
        if (rawIds.size() != 0) {

            //Always start with the first.
            col1Button.performClick();

        }
        
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // Text size tiers by screen width: at least 728 dp gives 60 dp, at least 480 dp gives 30
        // dp, otherwise 25 dp. Example: a 600 dp wide screen uses 30 dp.
        if (isScreenWidthAtLeast(728, getResources())) {
            float fontSize = 60;
            textPaint.setTextSize(TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            fontSize,
                            getResources().getDisplayMetrics()));
        } else if (isScreenWidthAtLeast(480, getResources())) {
            float fontSize = 30;
            textPaint.setTextSize(TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            fontSize,
                            getResources().getDisplayMetrics()));
        } else {
            float fontSize = 25;
            textPaint.setTextSize(TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            fontSize,
                            getResources().getDisplayMetrics()));
        }
        // Applies to the overlay's content text, since this paint is passed to the builder.
        textPaint.setColor(Color.RED); 

        // Places the tutorial's button at the top-right corner with a 16dp margin on every side.
        // At density 2.75 the margin is 44 px after the int cast truncates it.
        RelativeLayout.LayoutParams closeParams =
                new RelativeLayout.LayoutParams
              (RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int marginPx = (int) (16 * getResources()
                        .getDisplayMetrics().density);
                closeParams.setMargins(marginPx,
                        marginPx,
                        marginPx,
                        marginPx);

        // textPaint is handed to the builder, so textPaint has to be set up before this point.
        // closeParams is applied to the built tutorial right after.
        ShowcaseView.Builder tutorialBuilder;
        // The overlay first highlights the puzzle view with the general description. onClick sends
        // later steps to other targets.
        tutorialBuilder =
                new ShowcaseView.Builder(this);

        tutorialBuilder.setContentText(R.string.general_desc);
        tutorialBuilder.setOnClickListener(this);
        tutorialBuilder.setContentTextPaint(textPaint);
        tutorialBuilder.setTarget(new ViewTarget(R.id.puzzle, this));
        tutorialBuilder.hideOnTouchOutside();

        tutorial  =  tutorialBuilder.build();

        // Can only be applied once build has returned the overlay.
        tutorial.setButtonPosition(closeParams);
        // Same view as colorSelector. onClick scrolls it, so clicks that arrive before this
        // assignment would find it unset.
        scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
    }

    @Override
    public void onDestroy() {
        // Remove view references.
        col1Button = null;
        // Static fields would otherwise keep these views, and through them this activity,
        // reachable after it is destroyed.
        col2Button = null;
        col3Button = null;
        col4Button = null;
        col5Button = null;
        col6Button = null;
        rainButton = null;
        transparentButton = null;
        modeButton = null;
        eraserButton = null;
        imagesButton = null;
        undoButton = null;
        magicButton = null;
        shareButton = null;
        saveButton = null;
        // The id lists, displayMetrics and colors stay set after this point.
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and ends the activity. Every other key falls through to the default
        // handling.
        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:
            exitHelp();
            return true;

        }
        // Returns whatever the superclass decides for keys other than back.
        return super.onKeyDown(keyCode, event);
    }
}

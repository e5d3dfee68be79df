/*
 * Drives a full-screen coloring screen. onCreate builds a bar of square icon buttons around a
 * BlankView, and their handlers change shared static drawing state before asking the view to
 * redraw: the palette, colorIndex, brushLevel, eraserMode, shaderMode, brushBitmap,
 * AppSettings.fillMode and BlankView.strokePaint. A single tap on a color button reapplies
 * applyColorTheme with that button, layout and color passed first, so it gets the large icon; a
 * double tap or long press opens a color picker that rewrites the palette entry. Saving copies the
 * view's canvas into a PNG on external storage, and sharing saves quietly first and then sends
 * that file; both show a permission prompt instead when storageGranted is false. onCreate must run
 * before the handlers, since it fills the static view, button and id fields they read; exitPuzzle
 * releases the view and finishes, and onDestroy clears the static button references.
 */
package com.bradezo.coloring_library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.bradezo.framework_library.AdHelper;
import com.bradezo.framework_library.AdSettings;
import com.bradezo.framework_library.AppConfig;
import com.bradezo.framework_library.BitmapUtils;
import com.bradezo.framework_library.MediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Most fields are static, so their values outlive one instance of the screen. onCreate sets
 * colorIndex, brushLevel, eraserMode and shaderIndex directly, but colorPalette, patternIndex and
 * lastSavedPath keep whatever an earlier instance left.
 */
public class BlankMain extends Activity implements OnClickListener {
    /**
     * Six entries, one per color button; colorIndex selects the entry used as the stroke color.
     * The color picker overwrites entries in place, and because the array is static the edited
     * palette carries over to later instances of the screen.
     */
    public static int[] colorPalette = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN,
            Color.MAGENTA, Color.YELLOW};
    /**
     * Drawable ids for pattern1, pattern2 and so on, filled by collectResourceIds in onCreate;
     * patternIndex picks the entry used to build brushBitmap.
     */
    public static ArrayList<Integer> patternIds;
    /**
     * Drawable ids for shader1, shader2 and so on; the rain handlers decode the entry at
     * shaderIndex as a repeating shader for the stroke.
     */
    public static ArrayList<Integer> shaderIds;
    /**
     * Static so the static and instance methods alike can reach them; onDestroy sets them to null,
     * which is why shakeView tests each one before use.
     */
    public static Button colorButton1, colorButton2, colorButton3, colorButton4,
            colorButton5, colorButton6, rainButton, transparentButton,
            shareButton, saveButton;
    /**
     * Square image of the current pattern, sized by brushLevel in the pattern and mode handlers,
     * or the shader image decoded at full size by the rain handlers.
     */
    public static Bitmap brushBitmap;
    /**
     * Set true only by the eraser button, which also paints white; the color and rain handlers set
     * it back to false.
     */
    public static boolean eraserMode;
    /**
     * True while the rain button's tiled shader is on the stroke. It is passed to applyColorTheme
     * to pick the icon set, and every color handler resets it to false.
     */
    static boolean shaderMode = false;
    public static int colorIndex;
    /**
     * Cycled 2, 3, 4 by the mode button; each level fixes both the stroke width (5, 20, 40) and
     * the pattern brush size (64, 128, 256 px).
     */
    public static int brushLevel;
    /**
     * Index into shaderIds; onCreate sets it to 0.
     */
    public static int shaderIndex;
    /**
     * Filled twice in onCreate from the default display.
     */
    public static DisplayMetrics displayMetrics;
    /**
     * Result of AdHelper.loadBanner; a value of -1 makes setupAds finish the activity.
     */
    public static int adStatus;
    /**
     * Starts true and changes only in onRequestPermissionsResult. While it is false, saveImage and
     * shareImage show a permission prompt instead of writing.
     */
    public static boolean storageGranted = true;
    static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Ties a permission result to the requests made here; onRequestPermissionsResult ignores any
     * other request code.
     */
    static int permissionRequestCode = 200;
    /**
     * Temporary copy of the canvas built by copyCanvasToBitmap, compressed and then recycled by
     * saveImage.
     */
    static Bitmap savedBitmap;
    /**
     * The drawing view from the layout. exitPuzzle sets it to null, and handlers that check for
     * null then skip their work.
     */
    static BlankView blankView;
    /**
     * Set to this in onCreate before setupAds passes it to AdHelper.loadBanner; cleared in
     * onDestroy.
     */
    static Activity activity;
    /**
     * Full path of the PNG that saveImage most recently attempted, or null after a failed write;
     * shareImage sends the file at this path.
     */
    public static String lastSavedPath;
    /**
     * Index into patternIds; onCreate does not reset it, so it keeps its value across instances.
     */
    public static int patternIndex = 0;
    Animation shakeAnimation;
    LinearLayout colorLayout1, colorLayout2, colorLayout3, colorLayout4,
            colorLayout5, colorLayout6;
    /**
     * The scroll view's own LayoutParams object, so setting its height also resizes the scroll
     * view. That height is also the side length used for every square button and its icon.
     */
    ViewGroup.LayoutParams buttonParams;
    Configuration configuration;
    /**
     * Repeating shader built from the current shader image by the rain handlers and set on
     * BlankView.strokePaint.
     */
    BitmapShader shader;
    /**
     * Time of the last accepted share, save or magic click, taken from SystemClock.elapsedRealtime
     * for the one-second guard in onClick. It is separate from the field of the same name in
     * DoubleTapListener.
     */
    private long lastClickTime = 0;
    private Button patternButton;
    private Button modeButton;
    private Button eraserButton;
    private Button undoButton;
    private Button blankButton;
    private Button magicButton;
    private AdView adView;

    /**
     * Makes a fresh ARGB_8888 bitmap of BlankView.width by BlankView.height and draws
     * BlankView.canvasBitmap into it at the origin with no paint. saveImage can then compress and
     * recycle this copy without touching BlankView.canvasBitmap.
     */
    static void copyCanvasToBitmap() {
        savedBitmap = Bitmap.createBitmap(BlankView.width, BlankView.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(savedBitmap);
        canvas.drawBitmap(BlankView.canvasBitmap, 0, 0, null);
    }

    /**
     * Decodes the pattern at patternIndex, downsampled toward a target square and then scaled to
     * exactly that square: brushLevel 2 gives 64 px, 3 gives 128, 4 gives 256 and any other value
     * 64. Resources come from blankView, so after exitPuzzle the call throws NullPointerException,
     * which is caught and printed while brushBitmap keeps its old value. Only that exception is
     * caught; an index outside patternIds is thrown to the caller.
     */
    static void loadBrushBitmap() {
        try {
                switch (brushLevel) {
                    case 2:
                        brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(blankView.getResources(),
                                patternIds.get(patternIndex), 64, 64), 64, 64, true);
                        break;
                    case 3:
                        brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(blankView.getResources(),
                                patternIds.get(patternIndex), 128, 128), 128, 128, true);
                        break;
                    case 4:
                        brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(blankView.getResources(),
                                patternIds.get(patternIndex), 256, 256), 256, 256, true);
                        break;
                    default:
                        brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(blankView.getResources(),
                                patternIds.get(patternIndex), 64, 64), 64, 64, true);
                        break;
                }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the selected blank colors to the color-related UI components (buttons and layouts).
     * In shader mode all color buttons get the small color icon and the rain button the big shader icon.
     * Otherwise the first color button gets the big color icon, the others the small one,
     * and the rain button the small shader icon.
     *
     * @param colorButtonOne    the first color button to be set with the selected theme
     * @param colorButtonTwo    the second color button to be set with the selected theme
     * @param colorButtonThree  the third color button to be set with the selected theme
     * @param colorButtonFour   the fourth color button to be set with the selected theme
     * @param colorButtonFive   the fifth color button to be set with the selected theme
     * @param colorButtonSix    the sixth color button to be set with the selected theme
     * @param colorLayoutOne    the first color layout to set the background color
     * @param colorLayoutTwo    the second color layout to set the background color
     * @param colorLayoutThree  the third color layout to set the background color
     * @param colorLayoutFour   the fourth color layout to set the background color
     * @param colorLayoutFive   the fifth color layout to set the background color
     * @param colorLayoutSix    the sixth color layout to set the background color
     * @param firstBgColor      the first background color
     * @param secondBgColor     the second background color
     * @param thirdBgColor      the third background color
     * @param fourthBgColor     the fourth background color
     * @param fifthBgColor      the fifth background color
     * @param sixthBgColor      the sixth background color
     * @param isShaderMode      the shader mode flag to indicate if shader-based theme is applied
     */
    final void applyColorTheme(Button colorButtonOne, Button colorButtonTwo, Button colorButtonThree,
                               Button colorButtonFour, Button colorButtonFive, Button colorButtonSix,
                               LinearLayout colorLayoutOne, LinearLayout colorLayoutTwo, LinearLayout colorLayoutThree,
                               LinearLayout colorLayoutFour, LinearLayout colorLayoutFive, LinearLayout colorLayoutSix,
                               int firstBgColor, int secondBgColor, int thirdBgColor,
                               int fourthBgColor, int fifthBgColor, int sixthBgColor, boolean isShaderMode) {

        // All twelve views must be present. A single null returns before any background changes,
        // which also covers calls made after onDestroy cleared the static buttons.
        if (colorButtonOne == null || colorButtonTwo == null || colorButtonThree == null || colorButtonFour == null
                || colorButtonFive == null || colorButtonSix == null || colorLayoutOne == null
                || colorLayoutTwo == null || colorLayoutThree == null || colorLayoutFour == null
                || colorLayoutFive == null || colorLayoutSix == null) {
            return;
        }
        // Callers pass the selected button, layout and color first and the rest in matching order,
        // so each layout still receives its own palette entry. Example: for colorIndex 4 the first
        // slot holds layout 5 with palette[4], and the fifth slot holds layout 3 with palette[2].
        if (isShaderMode) {
            try {
                // In this branch the layout colors are set before any icon is decoded, so they
                // stay applied even if a later step throws.
                colorLayoutOne.setBackgroundColor(firstBgColor);
                colorLayoutTwo.setBackgroundColor(secondBgColor);
                colorLayoutThree.setBackgroundColor(thirdBgColor);
                colorLayoutFour.setBackgroundColor(fourthBgColor);
                colorLayoutFive.setBackgroundColor(fifthBgColor);
                colorLayoutSix.setBackgroundColor(sixthBgColor);
                // Each icon is decoded downsampled to about the button height, then scaled to an
                // exact square of that size. One drawable object is shared by all six color
                // buttons.
                Bitmap colorSmallBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_small,
                        buttonParams.height, buttonParams.height), buttonParams.height, buttonParams.height, true);
                BitmapDrawable colorSmallDrawable = new BitmapDrawable(getResources(), colorSmallBitmap);

                Bitmap shaderBigBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.shader_big,
                        buttonParams.height, buttonParams.height), buttonParams.height, buttonParams.height, true);
                BitmapDrawable shaderBigDrawable = new BitmapDrawable(getResources(), shaderBigBitmap);

                colorButtonOne.setBackground(colorSmallDrawable);
                colorButtonTwo.setBackground(colorSmallDrawable);
                colorButtonThree.setBackground(colorSmallDrawable);
                colorButtonFour.setBackground(colorSmallDrawable);
                colorButtonFive.setBackground(colorSmallDrawable);
                colorButtonSix.setBackground(colorSmallDrawable);
                // rainButton is the static field rather than a parameter, so it gets the big
                // shader icon whichever buttons were passed; if it is null, the
                // NullPointerException is swallowed after the color buttons are already set.
                rainButton.setBackground(shaderBigDrawable);
            } catch (NullPointerException e) {
            }

        } else {
            // Here the icons are set before the layout colors, so a null buttonParams or
            // rainButton throws a NullPointerException that is swallowed and leaves the layout
            // colors unchanged.
            try {
                Bitmap colorSmallBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_small,
                        buttonParams.height, buttonParams.height), buttonParams.height, buttonParams.height, true);
                BitmapDrawable colorSmallDrawable = new BitmapDrawable(getResources(), colorSmallBitmap);

                Bitmap colorBigBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_big,
                        buttonParams.height, buttonParams.height), buttonParams.height, buttonParams.height, true);
                BitmapDrawable colorBigDrawable = new BitmapDrawable(getResources(), colorBigBitmap);

                Bitmap shaderSmallBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.shader_small,
                        buttonParams.height, buttonParams.height), buttonParams.height, buttonParams.height, true);
                BitmapDrawable shaderDrawable = new BitmapDrawable(getResources(), shaderSmallBitmap);

                // Only the first parameter gets the large icon, and callers pass the selected
                // button first, so the large icon marks the current color.
                colorButtonOne.setBackground(colorBigDrawable);
                colorButtonTwo.setBackground(colorSmallDrawable);
                colorButtonThree.setBackground(colorSmallDrawable);
                colorButtonFour.setBackground(colorSmallDrawable);
                colorButtonFive.setBackground(colorSmallDrawable);
                colorButtonSix.setBackground(colorSmallDrawable);
                rainButton.setBackground(shaderDrawable);

                colorLayoutOne.setBackgroundColor(firstBgColor);
                colorLayoutTwo.setBackgroundColor(secondBgColor);
                colorLayoutThree.setBackgroundColor(thirdBgColor);
                colorLayoutFour.setBackgroundColor(fourthBgColor);
                colorLayoutFive.setBackgroundColor(fifthBgColor);
                colorLayoutSix.setBackgroundColor(sixthBgColor);
            } catch (NullPointerException e) {
            }
        }
    }

    private boolean isMarshmallowOrLater() {
        // An API level above 22 means Android 6.0 (level 23, M) or later, where dangerous
        // permissions are granted at run time.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private boolean hasPermission(String permission) {
        // Below M the result is true without any check, since such permissions are granted at
        // install time; otherwise it returns this activity's current grant for the permission.
        return !isMarshmallowOrLater() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Saves quietly first, then shares the file at lastSavedPath through FileProvider. The
     * authority AppConfig.packageName + ".provider" must match a provider declared for the app, or
     * getUriForFile throws. When saving is skipped, whatever lastSavedPath already held is shared;
     * when the write fails, nothing is.
     */
    public void shareImage() {
        // quiet is true, so the share flow shows no saved toast; only a failed write shows one.
        if (storageGranted) {
            saveImage("ColorPage", true);
            if (lastSavedPath == null) return;
            File file = new File(lastSavedPath);

            Uri imageUri = FileProvider.getUriForFile(BlankMain.this, AppConfig.packageName + ".provider", file);

            Intent share = new Intent(Intent.ACTION_SEND);
            // The MIME type matches the PNG that saveImage writes, and the empty string gives the
            // chooser no title.
            share.setType("image/png");

            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, ""));
        } else {
            // Without the permission the dialog asks for it. OK requests it on API 23 and later,
            // and the answer updates storageGranted in onRequestPermissionsResult. The share is
            // not repeated afterwards, so the user taps share again.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.request_write_permission));
            dialog.setPositiveButton(getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(permissions, permissionRequestCode);
                            }
                        }
                    });
            AlertDialog dlg = dialog.create();
            dlg.show();
        }
    }

    /**
     * Yes reloads the background, which discards the drawing, and reports the action to AdHelper.
     * No does nothing. blankView is null after exitPuzzle, hence the check.
     */
    public void confirmErase() {
        AlertDialog.Builder eraseDialog = new AlertDialog.Builder(this);
        eraseDialog.setMessage(this.getString(R.string.erase_msg));
        eraseDialog.setPositiveButton(this.getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (blankView != null) {
                            blankView.loadBackground();
                            blankView.invalidate();
                            AdHelper.onUserAction();
                        }
                    }
                });
        // The No listener can be empty because AlertDialog dismisses itself when one of its
        // buttons is pressed.
        eraseDialog.setNegativeButton(this.getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = eraseDialog.create();
        alert.show();
    }

    /**
     * Shown by the back key. Yes saves the drawing with a toast and then exits; No exits without
     * saving. Cancelling the dialog keeps the screen open, since no cancel listener is set.
     */
    public void confirmExit() {
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setMessage(this.getString(R.string.exit_msg_coloring));
        exitDialog.setPositiveButton(this.getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving comes first, while blankView is still set; exitPuzzle then
                        // releases the view and finishes.
                        saveImage("ColorPage", false);
                        exitPuzzle();
                    }
                });
        exitDialog.setNegativeButton(this.getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitPuzzle();
                    }
                });
        AlertDialog alert = exitDialog.create();
        alert.show();
    }

    /**
     * Stops any running animation on the color, rain, transparency, eraser and pattern buttons
     * before starting the shake on v, so a new shake replaces one still running on another of
     * those buttons. Each reference is checked because onDestroy sets them to null. The mode,
     * undo, share, save, magic and blank buttons are not stopped here.
     */
    void shakeView(View v) {
        if (colorButton1 != null) {
            colorButton1.clearAnimation();
        }
        if (colorButton2 != null) {
            colorButton2.clearAnimation();
        }
        if (colorButton3 != null) {
            colorButton3.clearAnimation();
        }
        if (colorButton4 != null) {
            colorButton4.clearAnimation();
        }
        if (colorButton5 != null) {
            colorButton5.clearAnimation();
        }
        if (colorButton6 != null) {
            colorButton6.clearAnimation();
        }
        if (rainButton != null) {
            rainButton.clearAnimation();
        }
        if (transparentButton != null) {
            transparentButton.clearAnimation();
        }
        if (eraserButton != null) {
            eraserButton.clearAnimation();
        }
        if (patternButton != null) {
            patternButton.clearAnimation();
        }

        // shakeAnimation is loaded in onCreate before any handler, including the performClick at
        // its end, can reach this call.
        v.startAnimation(shakeAnimation);
    }

    /**
     * Writes the canvas as a PNG to ColoringImages under the external storage root. The name is
     * imgName plus the current time in milliseconds, for example ColorPage12345.png. When
     * BlankView.backgroundBitmap is null nothing is written and no toast appears. quiet only
     * suppresses the saved toast; a failed write always shows its own.
     */
    public void saveImage(String imgName, boolean quiet) {
        if (storageGranted) {
            if (BlankView.backgroundBitmap != null) {
                FileOutputStream fosImage = null;
                try {


                    // The folder name is fixed, so every save lands in the same folder under the
                    // shared storage root.
                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/ColoringImages");

                    // The result of mkdirs is not checked. If the folder cannot be created,
                    // opening the stream throws IOException, which is handled below.
                    folder.mkdirs();
                    // imgName is a local copy of the argument, so appending the time has no effect
                    // on the caller. The millisecond stamp gives two saves different names unless
                    // they fall in the same millisecond.
                    imgName += System.currentTimeMillis();
                    // lastSavedPath is set before the file is written, and an IOException clears it.
                    lastSavedPath = folder.toString() + "/" + imgName + ".png";
                    fosImage = new FileOutputStream(folder.toString() + "/" + imgName + ".png");
                    // The canvas is copied only after the stream has opened, so a failed open
                    // skips the copy entirely.
                    copyCanvasToBitmap();
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    savedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fosImage);

                    // The stream is closed here so the file is complete before the toast and the
                    // media scan; the close in finally then has no further effect.
                    fosImage.flush();
                    fosImage.close();

                    if (!quiet) {
                        Toast.makeText(this.getBaseContext(), getString(R.string.img_saved), Toast.LENGTH_SHORT).show();
                    }

                    File image = new File(folder.toString() + "/" + imgName + ".png");

                    new MediaScanner(this, image);

                    // The copy is recycled once its pixels are written; copyCanvasToBitmap builds
                    // a new one on the next save.
                    savedBitmap.recycle();


                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the path makes shareImage return without sending a file from a
                    // write that did not finish.
                    lastSavedPath = null;
                    Toast.makeText(this.getBaseContext(), getString(R.string.img_not_saved), Toast.LENGTH_SHORT).show();
                } finally {
                    // Closes the stream when an exception cut the write short; an error from this
                    // close is ignored.
                    if (fosImage != null) try { fosImage.close(); } catch (IOException e) { }
                }
            }
        }
        else {
            // Reached only when storageGranted is false. The answer arrives in
            // onRequestPermissionsResult, and the save itself is not repeated.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.request_write_permission2));
            dialog.setPositiveButton(getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(permissions, permissionRequestCode);
                            }
                        }
                    });
            AlertDialog dlg = dialog.create();
            dlg.show();
        }
    }

    /**
     * Opens AmbilWarnaDialog starting at the current palette color. onOk stores the chosen color,
     * applies it to the stroke and redraws the theme; onCancel changes nothing.
     */
    public void showColorPicker() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, colorPalette[colorIndex],
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int returnColor) {
                        try {
                            // The palette entry is written first, so the new color is kept even if
                            // blankView is null and invalidate throws.
                            colorPalette[colorIndex] = returnColor;
                            BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                            blankView.invalidate();
                            // Each case passes the same argument order as that button's single-tap
                            // handler, so the edited button keeps the large icon and every layout
                            // keeps its own color.
                            switch (colorIndex) {
                                case 0:
                                    applyColorTheme(colorButton1, colorButton2, colorButton3, colorButton4,
                                            colorButton5, colorButton6, colorLayout1, colorLayout2,
                                            colorLayout3, colorLayout4, colorLayout5, colorLayout6,
                                            colorPalette[0], colorPalette[1], colorPalette[2],
                                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);
                                    break;
                                case 1:
                                    applyColorTheme(colorButton2, colorButton1, colorButton3, colorButton4,
                                            colorButton5, colorButton6, colorLayout2, colorLayout1,
                                            colorLayout3, colorLayout4, colorLayout5, colorLayout6,
                                            colorPalette[1], colorPalette[0], colorPalette[2],
                                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);
                                    break;
                                case 2:
                                    applyColorTheme(colorButton3, colorButton1, colorButton2, colorButton4,
                                            colorButton5, colorButton6, colorLayout3, colorLayout1,
                                            colorLayout2, colorLayout4, colorLayout5, colorLayout6,
                                            colorPalette[2], colorPalette[0], colorPalette[1],
                                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);
                                    break;
                                case 3:
                                    applyColorTheme(colorButton4, colorButton1, colorButton2, colorButton3,
                                            colorButton5, colorButton6, colorLayout4, colorLayout1,
                                            colorLayout2, colorLayout3, colorLayout5, colorLayout6,
                                            colorPalette[3], colorPalette[0], colorPalette[1],
                                            colorPalette[2], colorPalette[4], colorPalette[5], shaderMode);
                                    break;
                                case 4:
                                    applyColorTheme(colorButton5, colorButton1, colorButton2, colorButton4,
                                            colorButton3, colorButton6, colorLayout5, colorLayout1,
                                            colorLayout2, colorLayout4, colorLayout3, colorLayout6,
                                            colorPalette[4], colorPalette[0], colorPalette[1],
                                            colorPalette[3], colorPalette[2], colorPalette[5], shaderMode);
                                    break;
                                case 5:
                                    applyColorTheme(colorButton6, colorButton1, colorButton2, colorButton4,
                                            colorButton5, colorButton3, colorLayout6, colorLayout1,
                                            colorLayout2, colorLayout4, colorLayout5, colorLayout3,
                                            colorPalette[5], colorPalette[0], colorPalette[1],
                                            colorPalette[3], colorPalette[4], colorPalette[2], shaderMode);
                                    break;
                                default:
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
     * Looks up startsWith followed by 1, 2, 3 and so on as resources of the given type in this
     * package, and appends each id found to list. It stops at the first name that does not exist,
     * where getIdentifier returns 0. Example: with pattern1, pattern2 and pattern4 present, only
     * the first two are added, because the missing pattern3 ends the loop. The list is not cleared
     * first, and a name ending in 0 is never tried.
     */
    public void collectResourceIds(String startsWith, String resourceType, ArrayList<Integer> list) {
        int i = 1;
        for (; ; ) {
            int n = this.getResources().getIdentifier(startsWith + i, resourceType, this.getPackageName());
            if (n == 0) {
                break;
            }
            list.add(n);

            i++;
        }

    }

    /**
     * Shared handler for the share, save and magic buttons. A click within 1000 ms of the last
     * accepted one is dropped without updating lastClickTime, so rapid repeats cannot start
     * several saves or shares. elapsedRealtime does not jump when the wall clock is changed.
     */
    @Override
    public void onClick(View view) {
        // Asks the runtime for a garbage collection on every click, including clicks the guard
        // below drops.
        System.gc();
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Only share reports a user action to AdHelper; save and magic do not.
        if (view.getId() == R.id.share) {
            AdHelper.onUserAction();
            shareImage();
        } else if (view.getId() == R.id.save) {
            this.saveImage("ColorPage", false);
        } else if (view.getId() == R.id.magic) {
            if (blankView != null) {
                blankView.scatterStamps();
            }
        }
    }

    /**
     * Only passes the change on to the base class; nothing here is rebuilt for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Builds the screen in a fixed order: window flags, shared statics and ads, then view lookups,
     * square button sizes, listeners and icons, and last the canvas setup and a simulated tap on
     * the first color. The listener and icon steps need buttonParams, so they must follow its
     * sizing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features have to be requested before any content view is set, so this comes
        // before setupAds, the only call here that receives the layout id.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come before setupAds, which passes this static field to AdHelper.loadBanner.
        activity = this;

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        configuration = getResources().getConfiguration();
        System.gc();

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If the banner fails, finish is called, but finish only schedules the close, so the rest
        // of onCreate still runs.
        setupAds();

        // These defaults match the first pencil level: stroke width 5 goes with brushLevel 2 and
        // the pencil1 icon set below, the same three values the mode button returns to after level
        // 4.
        AppSettings.strokeWidth = 5;
        colorIndex = 0;
        brushLevel = 2;
        eraserMode = false;
        shaderIndex = 0;

        // Looked up after setupAds, as is every view below.
        blankView = (BlankView) this.findViewById(R.id.puzzle);
        // New lists are made on each create, so an earlier instance's ids are replaced rather than
        // appended to.
        patternIds = new ArrayList<Integer>();
        collectResourceIds("pattern", "drawable", patternIds);

        shaderIds = new ArrayList<Integer>();
        collectResourceIds("shader", "drawable", shaderIds);

        HorizontalScrollView scrollView = (HorizontalScrollView) this.findViewById(R.id.horizontalScrollView1);
        colorButton1 = (Button) this.findViewById(R.id.col1);
        colorButton2 = (Button) this.findViewById(R.id.col2);
        colorButton3 = (Button) this.findViewById(R.id.col3);
        colorButton4 = (Button) this.findViewById(R.id.col4);
        colorButton5 = (Button) this.findViewById(R.id.col5);
        colorButton6 = (Button) this.findViewById(R.id.col6);
        rainButton = (Button) this.findViewById(R.id.rain);
        transparentButton = (Button) this.findViewById(R.id.transpar_button);
        patternButton = (Button) this.findViewById(R.id.pattern);
        modeButton = (Button) this.findViewById(R.id.mode);
        eraserButton = (Button) this.findViewById(R.id.eraser);
        undoButton = (Button) this.findViewById(R.id.undo);
        blankButton = (Button) this.findViewById(R.id.blank);

        magicButton = (Button) this.findViewById(R.id.magic);
        shareButton = (Button) this.findViewById(R.id.share);
        saveButton = (Button) this.findViewById(R.id.save);


        colorLayout1 = (LinearLayout) this.findViewById(R.id.color1);
        colorLayout2 = (LinearLayout) this.findViewById(R.id.color2);
        colorLayout3 = (LinearLayout) this.findViewById(R.id.color3);
        colorLayout4 = (LinearLayout) this.findViewById(R.id.color4);
        colorLayout5 = (LinearLayout) this.findViewById(R.id.color5);
        colorLayout6 = (LinearLayout) this.findViewById(R.id.color6);

        // This is the scroll view's own params object, so the height set next applies to the
        // scroll view as well as serving as the button side.
        buttonParams = scrollView.getLayoutParams();

        // Buttons are 60 dp on screens at least 728 dp wide, and 50 dp otherwise.
        if (MainHelp.isScreenWidthAtLeast(728, this.getResources())) {
            // applyDimension multiplies the dp value by the screen density and the cast truncates:
            // at a density of 2.625, 60 dp gives 157.5 and becomes 157 px; at 1.5, 50 dp gives 75
            // px.
            buttonParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());
        } else {
            buttonParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
        }

        // Each button's own params are edited in place to a square of that side, so all sixteen
        // buttons match the bar height.
        ViewGroup.LayoutParams layoutParams = colorButton1.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = colorButton2.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = colorButton3.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = colorButton4.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = colorButton5.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = colorButton6.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = rainButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = transparentButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = undoButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = magicButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = shareButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = saveButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = modeButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = patternButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = eraserButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        layoutParams = blankButton.getLayoutParams();
        layoutParams.height = buttonParams.height;
        layoutParams.width = buttonParams.height;

        // Draws the first color as selected, using whatever shaderMode an earlier instance left.
        // The performClick at the end of onCreate resets shaderMode to false and applies the theme
        // again.
        applyColorTheme(colorButton1, colorButton2, colorButton3, colorButton4,
                colorButton5, colorButton6, colorLayout1, colorLayout2,
                colorLayout3, colorLayout4, colorLayout5, colorLayout6,
                colorPalette[0], colorPalette[1], colorPalette[2],
                colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);

        // pencil1 is the icon for brushLevel 2, which was set above.
        BitmapDrawable pencilDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(this.getResources(), R.drawable.pencil1, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));

        modeButton.setBackground(pencilDrawable);


        // The color buttons share one scheme. A single tap selects the color, clears the eraser,
        // shader and fill modes, shakes the button and reapplies the theme with that button first.
        // The second of two clicks within 300 ms also opens the color picker. Because the first
        // click of a pair always runs the single-tap path, the double tap only has to add the
        // picker.
        colorButton1.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                try {
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;

                    // The shader has to be removed for the plain color to show, since a paint with
                    // a shader draws the shader's pixels rather than its color.
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                    showColorPicker();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    applyColorTheme(colorButton1, colorButton2, colorButton3, colorButton4,
                            colorButton5, colorButton6, colorLayout1, colorLayout2,
                            colorLayout3, colorLayout4, colorLayout5, colorLayout6,
                            colorPalette[0], colorPalette[1], colorPalette[2],
                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);

                    // After exitPuzzle blankView is null, and the caught NullPointerException ends
                    // the handler here once the state above has already changed.
                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same scheme as the first button with colorIndex 1; the theme call puts button 2, layout
        // 2 and palette[1] first.
        colorButton2.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                try {
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                    showColorPicker();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;

                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    applyColorTheme(colorButton2, colorButton1, colorButton3, colorButton4,
                            colorButton5, colorButton6, colorLayout2, colorLayout1,
                            colorLayout3, colorLayout4, colorLayout5, colorLayout6,
                            colorPalette[1], colorPalette[0], colorPalette[2],
                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);

                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        });

        // A long press opens the picker with the same state changes as a double tap. It returns
        // false, reporting the long press as not consumed, unlike the mode button's long press,
        // which returns true.
        colorButton1.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;

                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                    showColorPicker();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        colorButton2.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                    showColorPicker();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Same scheme with colorIndex 2; the theme call moves button 3, layout 3 and palette[2] to
        // the front and shifts buttons 1 and 2 back one place.
        colorButton3.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                try {
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 2;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                    showColorPicker();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;

                    colorIndex = 2;

                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    applyColorTheme(colorButton3, colorButton1, colorButton2, colorButton4,
                            colorButton5, colorButton6, colorLayout3, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout5, colorLayout6,
                            colorPalette[2], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[4], colorPalette[5], shaderMode);

                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        colorButton3.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 2;

                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
                return false;
            }
        });

        // Same scheme with colorIndex 3; button 4, layout 4 and palette[3] go first, followed by
        // the first three in their usual order.
        colorButton4.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 3;
                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 3;

                    AppSettings.fillMode = AppSettings.FillMode.none;

                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    applyColorTheme(colorButton4, colorButton1, colorButton2, colorButton3,
                            colorButton5, colorButton6, colorLayout4, colorLayout1,
                            colorLayout2, colorLayout3, colorLayout5, colorLayout6,
                            colorPalette[3], colorPalette[0], colorPalette[1],
                            colorPalette[2], colorPalette[4], colorPalette[5], shaderMode);


                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        colorButton4.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 3;

                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
                return false;
            }
        });
        colorButton5.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 4;
                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 4;

                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    // For button 5 the theme call swaps the first and fifth slots against the base
                    // order: button 5, layout 5 and palette[4] move to the front, and button 3,
                    // layout 3 and palette[2] take the fifth slot, so every layout stays paired
                    // with its own color.
                    applyColorTheme(colorButton5, colorButton1, colorButton2, colorButton4,
                            colorButton3, colorButton6, colorLayout5, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout3, colorLayout6,
                            colorPalette[4], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[2], colorPalette[5], shaderMode);

                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        colorButton5.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 4;

                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
                return false;
            }
        });

        colorButton6.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 5;
                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = false;
                    colorIndex = 5;

                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);

                    // For button 6 the same swap moves button 3, layout 3 and palette[2] to the
                    // sixth slot.
                    applyColorTheme(colorButton6, colorButton1, colorButton2, colorButton4,
                            colorButton5, colorButton3, colorLayout6, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout5, colorLayout3,
                            colorPalette[5], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[4], colorPalette[2], shaderMode);

                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        colorButton6.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                eraserMode = false;
                shaderMode = false;
                colorIndex = 5;
                AppSettings.fillMode = AppSettings.FillMode.none;
                BlankView.strokePaint.setShader(null);
                BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                showColorPicker();
                return false;
            }
        });


        // Switches the stroke to a tiled image. The shader image at shaderIndex is decoded at full
        // size and wrapped in a BitmapShader that repeats in both directions, and that shader is
        // set on the stroke paint with shaderMode on and fill mode set to shader. A double tap
        // then also opens choose_blank.
        rainButton.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                try {

                    eraserMode = false;
                    shaderMode = true;
                    // shaderIds.get throws IndexOutOfBoundsException when no shader1 resource
                    // exists; only NullPointerException is caught in this handler.
                    brushBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), shaderIds.get(shaderIndex));
                    shader = new BitmapShader(brushBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    BlankView.strokePaint.setShader(shader);

                    // In shader mode the button order only decides which layout gets which color:
                    // every color button gets the small icon and rainButton the big one.
                    applyColorTheme(colorButton6, colorButton1, colorButton2, colorButton4,
                            colorButton5, colorButton3, colorLayout6, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout5, colorLayout3,
                            colorPalette[5], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[4], colorPalette[2], shaderMode);


                    blankView.invalidate();

                    // Fill mode is set before choose_blank is started, so the value is already in
                    // place when that activity runs.
                    AppSettings.fillMode = AppSettings.FillMode.shader;

                    Intent intent = new Intent(view.getContext(), choose_blank.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSingleTap(View view) {
                try {
                    shakeView(view);
                    eraserMode = false;
                    shaderMode = true;

                    AppSettings.fillMode = AppSettings.FillMode.shader;

                    brushBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), shaderIds.get(shaderIndex));
                    shader = new BitmapShader(brushBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    BlankView.strokePaint.setShader(shader);

                    applyColorTheme(colorButton6, colorButton1, colorButton2, colorButton4,
                            colorButton5, colorButton3, colorLayout6, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout5, colorLayout3,
                            colorPalette[5], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[4], colorPalette[2], shaderMode);

                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // A long press repeats the double-tap steps, including opening choose_blank.
        rainButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    eraserMode = false;
                    shaderMode = true;
                    brushBitmap = BitmapFactory.decodeResource(v.getContext().getResources(), shaderIds.get(shaderIndex));
                    shader = new BitmapShader(brushBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    BlankView.strokePaint.setShader(shader);

                    applyColorTheme(colorButton6, colorButton1, colorButton2, colorButton4,
                            colorButton5, colorButton3, colorLayout6, colorLayout1,
                            colorLayout2, colorLayout4, colorLayout5, colorLayout3,
                            colorPalette[5], colorPalette[0], colorPalette[1],
                            colorPalette[3], colorPalette[4], colorPalette[2], shaderMode);

                    blankView.invalidate();

                    AppSettings.fillMode = AppSettings.FillMode.shader;

                    Intent intent = new Intent(v.getContext(), choose_blank.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // Opens TransparencyMain and changes no drawing state here.
        transparentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Intent intent = new Intent(view.getContext(), TransparencyMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        // blankView is null after exitPuzzle, and undo is skipped then.
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (blankView != null) {
                    blankView.undo();
                }
            }
        });

        // A single tap rebuilds brushBitmap from the pattern at patternIndex at the size for
        // brushLevel and switches fill mode to pattern. A double tap sets pattern mode and opens
        // choose_blank. Neither path changes the stroke shader, shaderMode or eraserMode.
        patternButton.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(View view) {
                shakeView(view);
                AppSettings.fillMode = AppSettings.FillMode.pattern;
                Intent intent = new Intent(view.getContext(), choose_blank.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onSingleTap(View view) {
                try {
                    // Same size table as loadBrushBitmap, but with the activity's resources
                    // instead of blankView's: level 2 gives 64 px, 3 gives 128, 4 gives 256 and
                    // anything else 64.
                    switch (brushLevel) {
                        case 2:
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(),
                                    patternIds.get(patternIndex), 64, 64), 64, 64, true);
                            break;
                        case 3:
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(),
                                    patternIds.get(patternIndex), 128, 128), 128, 128, true);
                            break;
                        case 4:
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(),
                                    patternIds.get(patternIndex), 256, 256), 256, 256, true);
                            break;
                        default:
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(),
                                    patternIds.get(patternIndex), 64, 64), 64, 64, true);
                            break;
                    }

                    // The shake comes after decoding, so a NullPointerException from the lookup
                    // skips the shake and leaves fill mode unchanged.
                    shakeView(view);

                    AppSettings.fillMode = AppSettings.FillMode.pattern;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // These three go through the activity's own onClick and its one-second guard.
        shareButton.setOnClickListener(this);
        magicButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // A long press opens BrushSizeMain and returns true, which consumes the press.
        modeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(view.getContext(), BrushSizeMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });


        // Cycles the brush size and its icon. Level 2, or any value other than 3 and 4, moves to 3
        // with width 20, pencil2 and a 128 px brush; 3 moves to 4 with width 40, pencil3 and 256
        // px; 4 returns to 2 with width 5, pencil1 and 64 px.
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BitmapDrawable drawable;

                    switch (brushLevel) {
                        case 3:
                            drawable = new BitmapDrawable(getResources(),
                                    Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil3, buttonParams.height, buttonParams.height),
                                            buttonParams.height, buttonParams.height, true));
                            AppSettings.strokeWidth = 40;
                            // brushBitmap is rebuilt for the new level whatever the current fill
                            // mode is, and the paint width follows AppSettings.strokeWidth at
                            // once.
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), patternIds.get(patternIndex), 256, 256), 256, 256, true);
                            BlankView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushLevel = 4;

                            break;
                        case 4:
                            drawable = new BitmapDrawable(getResources(),
                                    Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil1, buttonParams.height, buttonParams.height),
                                            buttonParams.height, buttonParams.height, true));
                            AppSettings.strokeWidth = 5;
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), patternIds.get(patternIndex), 64, 64), 64, 64, true);
                            BlankView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushLevel = 2;

                            break;
                        default:
                            drawable = new BitmapDrawable(getResources(),
                                    Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil2, buttonParams.height, buttonParams.height),
                                            buttonParams.height, buttonParams.height, true));
                            AppSettings.strokeWidth = 20;
                            brushBitmap = Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), patternIds.get(patternIndex), 128, 128), 128, 128, true);
                            BlankView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushLevel = 3;
                            break;
                    }

                    modeButton.setBackground(drawable);
                    // Resets the stroke color from the palette, which replaces the white set by
                    // the eraser, while eraserMode stays as it was.
                    BlankView.strokePaint.setColor(colorPalette[colorIndex]);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Erasing paints white at the current width, with no shader and fill mode none. It does
        // not change shaderMode or colorIndex, and the next color tap restores the palette color.
        eraserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    shakeView(view);
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    BlankView.strokePaint.setShader(null);
                    BlankView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                    eraserMode = true;
                    BlankView.strokePaint.setColor(Color.WHITE);
                    blankView.invalidate();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Clearing the drawing goes through confirmErase, so it always asks first.
        blankButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmErase();
            }
        });

        // The remaining icons are scaled to the same square as the buttons; the pattern icon comes
        // from AppSettings.patternIcon rather than a fixed drawable.
        BitmapDrawable transparencyDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.transparent, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        transparentButton.setBackground(transparencyDrawable);

        BitmapDrawable undoDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.undo, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        undoButton.setBackground(undoDrawable);

        BitmapDrawable shareDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.share, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        shareButton.setBackground(shareDrawable);


        BitmapDrawable patternDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), AppSettings.patternIcon, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        patternButton.setBackground(patternDrawable);

        BitmapDrawable magicDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.magic, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        magicButton.setBackground(magicDrawable);

        BitmapDrawable saveDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.save, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        saveButton.setBackground(saveDrawable);

        BitmapDrawable eraserDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.eraser, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        eraserButton.setBackground(eraserDrawable);

        BitmapDrawable newDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.newj, buttonParams.height, buttonParams.height),
                        buttonParams.height, buttonParams.height, true));
        blankButton.setBackground(newDrawable);

        // Reads the display metrics again, replacing the object filled near the start of onCreate.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Runs before the first direct use of BlankView.strokePaint on the lines below, and before
        // performClick fires a handler that uses it.
        BlankView.initialize();

        blankView.loadBackground();

        BlankView.strokePaint.setColor(colorPalette[colorIndex]);

        // The listener's last click time starts at 0, so this click counts as a single tap. It
        // selects color 1, resets the eraser and shader modes, shakes the button and applies the
        // theme again.
        colorButton1.performClick();

        // Requests write access on API 23 and later when it is not yet granted; storageGranted
        // stays true until an answer arrives in onRequestPermissionsResult.
        if (isMarshmallowOrLater()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(permissions[0])) {
                requestPermissions(permissions, permissionRequestCode);
            }
        }
    }

    @Override
    public void onDestroy() {
        // adView stays null if constructing it in setupAds threw.
        if (adView != null) {
            adView.destroy();
        }
        // The button references and activity are cleared, so the static ones stop pointing at this
        // activity and its views. The palette and the indices stay set.
        activity = null;
        colorButton1 = null;
        colorButton2 = null;
        colorButton3 = null;
        colorButton4 = null;
        colorButton5 = null;
        colorButton6 = null;
        rainButton = null;
        transparentButton = null;
        patternButton = null;
        modeButton = null;
        eraserButton = null;
        undoButton = null;
        blankButton = null;
        magicButton = null;
        shareButton = null;
        saveButton = null;

        super.onDestroy();
    }

    /**
     * Back never closes the screen directly: it shows confirmExit and returns true, so the default
     * back handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The banner is paused before the base class pauses, and onResume resumes it after the base
     * class.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty results
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            // Only the first result is read, since permissions holds a single entry; inside this
            // method the parameter named permissions hides the static field.
            storageGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * Sets up the AdMob banner advertisement.
     * <p>
     * This method retrieves the resources and initializes the ad status.
     * If setting up fails, the activity is finished.
     */
    private void setupAds() {
        try {
            Resources resources = this.getResources();
            adView = new AdView(this);
            // loadBanner receives the layout id and the ad container id; activity is the static
            // field that onCreate set just before this call.
            adStatus = AdHelper.loadBanner(adView, resources, activity, R.layout.blank,
                    R.id.ad_view_container, AdSettings.bannerUnit);

            if (adStatus == -1) finish();
        } catch (Exception e) {
            finish();
        }
    }


    /**
     * Releases the view and clears the static blankView. After that, the null checks in the undo,
     * erase and magic handlers skip it.
     */
    public void exitPuzzle() {
        if (blankView != null) {
            blankView.release();
            blankView = null;
        }

        // super.finish closes the activity, and onDestroy then clears the static button
        // references.
        super.finish();
    }

    /**
     * Calls onDoubleTap for a click within 300 ms of the previous one, otherwise onSingleTap.
     */
    public abstract class DoubleTapListener implements OnClickListener {
        /**
         * Kept per listener instance, so each button times its double taps separately. It uses
         * wall-clock time, unlike the activity's one-second guard.
         */
        long lastClickTime = 0L;

        @Override
        public void onClick(View view) {

            long clickTime = System.currentTimeMillis();

            // On the first click the difference from 0 is large, so it always counts as a single
            // tap.
            if (clickTime - this.lastClickTime < 300) {
                onDoubleTap(view);
            } else {
                onSingleTap(view);
            }

            // Updated after both branches, so every click restarts the window. Example: after a
            // pause, clicks at 0, 200 and 400 ms run single, double, double.
            this.lastClickTime = clickTime;
        }

        public abstract void onDoubleTap(View view);

        public abstract void onSingleTap(View view);
    }

}

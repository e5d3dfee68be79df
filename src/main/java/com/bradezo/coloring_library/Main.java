/*
 * Runs the coloring screen: a toolbar of six color swatches, a pattern brush, a brush-size button,
 * an eraser, undo, magic fill, save, share and a picture chooser, all driving a PuzzleView through
 * shared static fields. onCreate sets up ads, looks up and sizes every button, wires the
 * listeners, collects numbered resource ids, loads the first picture and then simulates a tap on
 * the first swatch. Swatch and pattern handlers write palette, currentColorIndex, shaderMode and
 * PuzzleView.strokePaint, and applyPalette redraws which button looks selected. Saving copies
 * PuzzleView.fillBitmap into a PNG on external storage, sharing resends that same file, and both
 * check storageGranted, which the permission callback keeps up to date.
 */
package com.bradezo.coloring_library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.Random;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The activity is also the plain click listener for the images, magic, share and save buttons,
 * which all go through onClick and its one-second guard. Most state is static, so PuzzleView and
 * the other screens can read the current color, brush and mode without holding a reference to this
 * activity.
 */
public class Main extends Activity implements View.OnClickListener
{
    // Palette
    public static int[] palette = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW};

    // Buttons
    public static Button colorButton1, colorButton2, colorButton3, colorButton4, colorButton5, colorButton6, rainButton, transparentButton, shareButton, saveButton;
    /**
     * Of these, imagesButton and magicButton are routed to onClick, while undoButton has its own
     * listener that calls PuzzleView.undo.
     */
    private Button imagesButton, undoButton, magicButton;

    // Button states
    public static boolean highlighted = false, eraserOn;
    /**
     * currentColorIndex is 0 to 5 and selects both the palette entry and the argument order passed
     * to applyPalette. brushMode is only ever 1 to 4: 1 shows the color_fill icon, and 2, 3 and 4
     * show pencil1 to pencil3 with stroke widths 5, 20 and 40. patternIndex selects the entry of
     * shaderIds that the pattern brush decodes, and onCreate resets it to 0.
     */
    public static int currentColorIndex, brushMode, patternIndex;

    // Bitmap
    BitmapShader shader;
    /**
     * Tile image for the pattern brush. Every pattern handler decodes it again from
     * shaderIds.get(patternIndex) and wraps it in a new BitmapShader.
     */
    Bitmap shaderBitmap;
    /**
     * Filled by captureCanvasBitmap and recycled by saveImage once the PNG is written, so it can
     * only be used between those two calls.
     */
    static Bitmap saveBitmap;

    // Result of the ad setup, -1 on failure
    public static int adResult;

    // Last path when image has been saved
    public static String lastSavedPath;

    // AdMob object
    private AdView adView;

    // Last time button was pressed to avoid double clicking
    private long lastClickTime = 0;

    // Last clicked button
    View lastClickedView;

    // Layout params of the button bar; its height sizes every button
    ViewGroup.LayoutParams buttonLayoutParams;

    // Layouts
    LinearLayout colorLayout1, colorLayout2, colorLayout3, colorLayout4, colorLayout5, colorLayout6;

    // Current state of app
    public static int currentState;

    // True while the shader brush is selected
    static boolean shaderMode = false;

    // Views
    static PuzzleView puzzleView;
    /**
     * Set to this in onCreate before initAds, which passes it to AdHelper.loadBanner.
     */
    static Activity mainActivity;
    /**
     * Filled in onCreate before the ads are set up, and read again just before
     * PuzzleView.initBuffers.
     */
    public static DisplayMetrics displayMetrics;

    // Animation
    Animation shakeAnimation;
    /**
     * Each list is filled by loadResourceIds from resources named with a base and a running number
     * (p1, p2, ... and pattern1, shader1, ...). The ids are kept in number order, so patternIndex
     * and the other list indexes follow that order.
     */
    public static ArrayList<Integer> pictureRawIds, pictureDrawableIds, patternIds, shaderIds;

    // Configuration captured at start
    Configuration configuration;

    // Eraser and brush mode buttons
    private Button eraserButton;
    /**
     * Its icon follows brushMode. The mode button's own click handler changes it, and so does the
     * pattern brush when it moves brushMode from 1 to 4.
     */
    Button modeButton;

    /**
     * The first button, layout and color are always the selected swatch, and callers rotate their
     * arguments so that the chosen swatch comes first. Each layout's background holds a palette
     * color, and the button in front of it carries a frame image: color_big for the selected
     * swatch and color_small for the others. When shaderState is true, no swatch is enlarged and
     * the pattern button gets shader_big instead. Only the pairing of layout with color matters.
     * For example, case 4 passes layouts 5,1,2,4,3,6 with palette 4,0,1,3,2,5, so each layout
     * still gets its own color.
     */
    final void applyPalette(Button button1, Button button2, Button button3,
                            Button button4, Button button5, Button button6,
                            LinearLayout colorLayout1, LinearLayout colorLayout2, LinearLayout colorLayout3,
                            LinearLayout colorLayout4, LinearLayout colorLayout5, LinearLayout colorLayout6,
                            int color1, int color2, int color3, int color4, int color5, int color6, boolean shaderState)
    {
        // The static buttons are set to null in onDestroy, so a late call can reach a null view.
        // Such a NullPointerException is caught here and the toolbar is left as it is.
        try
        {
            if (!shaderState)
            {
                // Each frame is decoded at about the bar height and then scaled to an exact square
                // of that size. For example, a 50dp bar on a 2.0-density screen gives 100x100 px.
                // The same drawable instance is set as the background of all five unselected
                // swatches.
                BitmapDrawable colorSmallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_small, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                BitmapDrawable colorBigDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_big, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                // When a plain color is active, the pattern button shows the small frame.
                BitmapDrawable shaderDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.shader_small, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                button1.setBackground(colorBigDrawable);
                button2.setBackground(colorSmallDrawable);
                button3.setBackground(colorSmallDrawable);
                button4.setBackground(colorSmallDrawable);
                button5.setBackground(colorSmallDrawable);
                button6.setBackground(colorSmallDrawable);
                rainButton.setBackground(shaderDrawable);
                colorLayout1.setBackgroundColor(color1);
                colorLayout2.setBackgroundColor(color2);
                colorLayout3.setBackgroundColor(color3);
                colorLayout4.setBackgroundColor(color4);
                colorLayout5.setBackgroundColor(color5);
                colorLayout6.setBackgroundColor(color6);
                // Records that the pattern button is not the highlighted one.
                highlighted = false;
            }
            else
            {
                // In pattern mode the swatch colors are still repainted, so a color changed
                // earlier stays visible while no swatch is selected.
                colorLayout1.setBackgroundColor(color1);
                colorLayout2.setBackgroundColor(color2);
                colorLayout3.setBackgroundColor(color3);
                colorLayout4.setBackgroundColor(color4);
                colorLayout5.setBackgroundColor(color5);
                colorLayout6.setBackgroundColor(color6);
                BitmapDrawable colorSmallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_small, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                BitmapDrawable shaderDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.shader_big, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                button1.setBackground(colorSmallDrawable);
                button2.setBackground(colorSmallDrawable);
                button3.setBackground(colorSmallDrawable);
                button4.setBackground(colorSmallDrawable);
                button5.setBackground(colorSmallDrawable);
                button6.setBackground(colorSmallDrawable);
                rainButton.setBackground(shaderDrawable);
                // Records that the pattern button is the highlighted one.
                highlighted = true;
            }
        }
        catch (NullPointerException e)
        {
        }
    }

    /**
     * Builds a new ARGB_8888 bitmap of PuzzleView.width x PuzzleView.height and draws
     * PuzzleView.fillBitmap onto it at the origin with no paint. Only fillBitmap is copied, so the
     * saved image is exactly what PuzzleView keeps in that buffer. Each call replaces saveBitmap
     * with a new bitmap.
     */
    static void captureCanvasBitmap()
    {
        saveBitmap = Bitmap.createBitmap(PuzzleView.width, PuzzleView.height, Bitmap.Config.ARGB_8888);
        Canvas pictureCanvas = new Canvas(saveBitmap);
        pictureCanvas.drawBitmap(PuzzleView.fillBitmap, 0, 0, null);
    }

    /**
     * The AdView created here is kept in adView, so that onPause, onResume and onDestroy can
     * forward the lifecycle to it.
     */
    private void initAds()
    {
        try
        {
            // loadBanner receives R.layout.main and the ad container id, so the screen's
            // views are only looked up after this call. A result of -1, or any exception, ends the
            // activity.
            adView = new AdView(this);
            adResult = AdHelper.loadBanner(adView, getResources(), mainActivity, R.layout.main, R.id.ad_view_container, AdSettings.bannerUnit);
            if (adResult == -1)
                finish();
        }
        catch (Exception e)
        {
            finish();
        }
    }

    /**
     * True from API 23 on. Those are the versions where storage permission is granted at run time
     * and where checkSelfPermission and requestPermissions exist.
     */
    private boolean needsRuntimePermission()
    {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns five opaque colors. Each is nextInt(0xFFFFFF), a value from 0 to 0xFFFFFE, combined
     * by OR with 0xFF000000 to set full alpha. For example, 0x12AB34 becomes 0xFF12AB34.
     */
    public static int[] randomPalette()
    {
        Random random = new Random();
        return (new int[]{0xFF000000 | random.nextInt(0xFFFFFF), 0xFF000000 | random.nextInt(0xFFFFFF), 0xFF000000 | random.nextInt(0xFFFFFF),
                0xFF000000 | random.nextInt(0xFFFFFF), 0xFF000000 | random.nextInt(0xFFFFFF)});
    }

    /**
     * On versions before API 23, permissions are granted at install time, so the method returns
     * true without checking.
     */
    private boolean hasPermission(String permission)
    {
        if (needsRuntimePermission() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        return true;
    }

    /**
     * With storageGranted set, saves a fresh PNG and sends it through a chooser. Without it, shows
     * a dialog whose OK button asks for the storage permission. The answer only updates
     * storageGranted in onRequestPermissionsResult, so the share is not retried on its own and the
     * user has to tap share again.
     */
    public void shareImage()
    {
        if (storageGranted)
        {
            // Saving in share mode suppresses the "saved" toast. saveImage sets lastSavedPath,
            // which the share below reads, or clears it when nothing could be written.
            saveImage("ColorPage", true);
            if (lastSavedPath == null)
                return;
            File imagePath = new File(lastSavedPath);
            // FileProvider needs an authority that matches a provider declared for the app, here
            // the package name plus ".provider". The file must also lie under a path that the
            // provider exposes.
            Uri imageUri = FileProvider.getUriForFile(this, AppConfig.packageName + ".provider", imagePath);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type matches the PNG format that saveImage writes.
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(shareIntent, ""));
        }
        else
        {
            // The message explains why the permission is needed before the system prompt appears.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.request_write_permission));
            alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        requestPermissions(storagePermissions, permissionRequestCode);
                }
            });
            alert.create().show();
        }
    }

    /**
     * Yes saves the picture and then finishes, and No finishes without saving. Dismissing the
     * dialog in any other way leaves the activity running.
     */
    public void confirmExit()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
        alert.setMessage(getString(R.string.exit_msg_coloring));
        alert.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // saveImage runs synchronously, so the file is written before releaseAndFinish
                // releases the PuzzleView. The finish happens whether or not the save succeeded.
                saveImage("ColorPage", false);
                releaseAndFinish();
            }
        });
        alert.setNegativeButton(getString(R.string.no_msg), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                releaseAndFinish();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Precondition: lastClickedView must already be set, because the Intent takes its context from
     * it. onClick assigns it just before calling this method.
     */
    void openImageChooser()
    {
        // Tells the chooser that a picture, not a pattern, is being picked.
        AppSettings.fillMode = AppSettings.FillMode.pictures;
        Intent intent = new Intent(lastClickedView.getContext(), choose_book.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stops the shake on every swatch, the pattern button and the eraser, so that only the tapped
     * view animates. Each field is checked for null because these static views are cleared in
     * onDestroy.
     */
    void startClickAnimation(View senderView)
    {
        if (colorButton1 != null)
            colorButton1.clearAnimation();
        if (colorButton2 != null)
            colorButton2.clearAnimation();
        if (colorButton3 != null)
            colorButton3.clearAnimation();
        if (colorButton4 != null)
            colorButton4.clearAnimation();
        if (colorButton5 != null)
            colorButton5.clearAnimation();
        if (colorButton6 != null)
            colorButton6.clearAnimation();
        if (rainButton != null)
            rainButton.clearAnimation();
        if (eraserButton != null)
            eraserButton.clearAnimation();
        senderView.startAnimation(shakeAnimation);
    }

    /**
     * Does nothing when PuzzleView.outlineBitmap is null, which means no picture is loaded.
     * Otherwise it writes the current fill buffer as a PNG and registers the file with
     * MediaScanner. Without storageGranted, it asks for permission instead and writes nothing.
     */
    public void saveImage(String fileSaveName, boolean shareModeState)
    {
        if (storageGranted)
        {
            if (PuzzleView.outlineBitmap != null)
            {
                FileOutputStream fileOutputStream = null;
                try
                {
                    // The return value of mkdirs is not checked. If the folder is missing, the
                    // FileOutputStream below throws, and the IOException handler reports it.
                    File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/ColoringImages");
                    dir.mkdirs();
                    // A millisecond suffix keeps the names unique between saves. For example,
                    // "ColorPage" at 123456 ms gives ColorPage123456.png.
                    String fileName = fileSaveName + System.currentTimeMillis();
                    // Set before the write; a failed write clears it again below.
                    lastSavedPath = dir.toString() + "/" + fileName + ".png";
                    fileOutputStream = new FileOutputStream(dir.toString() + "/" + fileName + ".png");
                    // The fill buffer is captured only after the stream opened, so a failed open
                    // never allocates saveBitmap.
                    captureCanvasBitmap();

                    // PNG is lossless, so the quality value 100 is ignored by compress.
                    saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                    fileOutputStream.flush();
                    // The finally block closes the stream again. A second close on a
                    // FileOutputStream does nothing, and the handler there also catches any
                    // IOException.
                    fileOutputStream.close();
                    if (!shareModeState)
                        Toast.makeText(getBaseContext(), getString(R.string.img_saved),
                                Toast.LENGTH_SHORT).show();
                    File f = new File(dir.toString() + "/" + fileName + ".png");
                    // The MediaScanner receives the file only after the stream is closed, so it
                    // sees the whole file.
                    new MediaScanner(this, f);
                    // Frees the pixel memory right away. saveBitmap cannot be used again until the
                    // next captureCanvasBitmap.
                    saveBitmap.recycle();
                }
                catch (IOException e)
                {
                    // Prints the stack trace of the failed open or write.
                    e.printStackTrace();
                    // Nothing was written, so there is no file to share, and the user is told.
                    lastSavedPath = null;
                    Toast.makeText(getBaseContext(), getString(R.string.img_not_saved),
                            Toast.LENGTH_SHORT).show();
                }
                finally
                {
                    // Makes sure the stream is closed when an exception skipped the close inside
                    // the try block.
                    if (fileOutputStream != null)
                        try { fileOutputStream.close(); } catch (IOException e) { }
                }
            }
        }
        else
        {
            // Uses the second permission message, the one for saving. shareImage uses its own
            // message.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.request_write_permission2));
            alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        requestPermissions(storagePermissions, permissionRequestCode);
                }
            });
            alert.create().show();
        }
    }

    /**
     * Opens the AmbilWarna picker on the current palette color. On OK it writes the chosen color
     * into palette[currentColorIndex] and updates the stroke paint. It then calls applyPalette
     * with the same argument rotation as the swatch single-tap handlers, so the edited swatch
     * stays highlighted. Every caller in this class sets shaderMode to false first.
     */
    public void openColorPicker()
    {
        AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener()
        {
            @Override
            public void onOk(AmbilWarnaDialog dialog, final int color)
            {
                try
                {
                    // palette is static, so the new color stays for the rest of the process. A
                    // later onCreate draws it too.
                    Main.palette[Main.currentColorIndex] = color;
                    PuzzleView.strokePaint.setColor(Main.palette[Main.currentColorIndex]);
                    puzzleView.invalidate();
                    switch (Main.currentColorIndex)
                    {
                        case 0:
                            applyPalette(Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout1, colorLayout2, colorLayout3, colorLayout4, colorLayout5, colorLayout6, palette[0], palette[1], palette[2], palette[3], palette[4], palette[5], shaderMode);
                            break;
                        case 1:
                            applyPalette(Main.colorButton2, Main.colorButton1, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout2, colorLayout1, colorLayout3, colorLayout4, colorLayout5, colorLayout6, palette[1], palette[0], palette[2], palette[3], palette[4], palette[5], shaderMode);
                            break;
                        case 2:
                            applyPalette(Main.colorButton3, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout3, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout6, palette[2], palette[0], palette[1], palette[3], palette[4], palette[5], shaderMode);
                            break;
                        case 3:
                            applyPalette(Main.colorButton4, Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton5, Main.colorButton6, colorLayout4, colorLayout1, colorLayout2, colorLayout3, colorLayout5, colorLayout6, palette[3], palette[0], palette[1], palette[2], palette[4], palette[5], shaderMode);
                            break;
                        case 4:
                            applyPalette(Main.colorButton5, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton3, Main.colorButton6, colorLayout5, colorLayout1, colorLayout2, colorLayout4, colorLayout3, colorLayout6, palette[4], palette[0], palette[1], palette[3], palette[2], palette[5], shaderMode);
                            break;
                        case 5:
                            applyPalette(Main.colorButton6, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton3, colorLayout6, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout3, palette[5], palette[0], palette[1], palette[3], palette[4], palette[2], shaderMode);
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            // Cancel leaves the palette and the paint unchanged.
            @Override
            public void onCancel(AmbilWarnaDialog dialog)
            {
            }
        };
        // The picker opens on the color the user is about to replace.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, palette[currentColorIndex], listener);
        dialog.show();
    }

    /**
     * Looks up baseImageName plus 1, 2, 3 and so on by name and stops at the first name that does
     * not exist. For example, if shader1 to shader3 exist and shader4 does not, the three ids are
     * appended in order. A gap ends the scan: if p2 is missing, p3 and later pictures are never
     * found. The method only appends, so onCreate passes a new list each time.
     */
    public void loadResourceIds(String baseImageName, String resourceType, ArrayList<Integer> outputList)
    {
        int index = 1;
        while (true)
        {
            // getIdentifier returns 0 when no resource of that name and type exists in the
            // package.
            int imageResourceId = getResources().getIdentifier(baseImageName + index, resourceType, getPackageName());
            if (imageResourceId != 0)
            {
                outputList.add(imageResourceId);
                index++;
            }
            else break;
        }
    }

    /**
     * Handles share, save, images and magic, which all share one guard. A tap less than 1000 ms
     * after the last accepted tap is ignored. For example, taps at 5000 and 5600 ms let only the
     * first one through. A tap at 6100 ms then passes, because ignored taps do not move
     * lastClickTime.
     */
    @Override
    public void onClick(View v)
    {
        // Only asks the runtime to collect garbage before work that may create large bitmaps.
        System.gc();
        // elapsedRealtime always counts forward, so changing the clock cannot block or release the
        // guard.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (v.getId() == R.id.share)
        {
            AdHelper.onUserAction();
            shareImage();
        }
        else if (v.getId() == R.id.save)
            saveImage("ColorPage", false);
        else if (v.getId() == R.id.images)
        {
            // openImageChooser builds its Intent from this view's context.
            lastClickedView = v;
            AdHelper.onUserAction();
            openImageChooser();
        }
        else if (v.getId() == R.id.magic)
        {
            // Magic fill is skipped once releaseAndFinish has cleared puzzleView.
            if (puzzleView != null)
                puzzleView.fillAllMagic();
        }
    }

    /**
     * Only delegates to the base class. Nothing is laid out again or rescaled here when the
     * configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window calls below must come before the content view is set, which is why they run
        // before initAds.
        super.onCreate(savedInstanceState);
        // The volume keys change the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen hides the status bar, leaving more room for the picture.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mainActivity = this;
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        configuration = getResources().getConfiguration();
        System.gc();
        displayMetrics = new DisplayMetrics();
        // These metrics come from the default display, including its size in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The static state is reset on every create, because a static field keeps its value from
        // any earlier instance in the process.
        currentState = 0;
        initAds();
        // Width 5 goes with brushMode 1, which is set two lines below.
        AppSettings.strokeWidth = 5;
        currentColorIndex = 0;
        brushMode = 1;
        eraserOn = false;
        patternIndex = 0;
        // All view lookups come after initAds, the call that loads the layout.
        puzzleView = (PuzzleView) findViewById(R.id.puzzle);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        colorButton1 = (Button) findViewById(R.id.col1);
        colorButton2 = (Button) findViewById(R.id.col2);
        colorButton3 = (Button) findViewById(R.id.col3);
        colorButton4 = (Button) findViewById(R.id.col4);
        colorButton5 = (Button) findViewById(R.id.col5);
        colorButton6 = (Button) findViewById(R.id.col6);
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

        // These parameters belong to the scroll bar. Their height sets the size of the bar and of
        // every button inside it.
        buttonLayoutParams = horizontalScrollView.getLayoutParams();

        // The bar is 60dp when MainHelp reports a width of at least 728, and 50dp otherwise. For
        // example, at density 3.0 that gives 180 px or 150 px. The cast to int drops any fraction.
        if (MainHelp.isScreenWidthAtLeast(728, getResources()))
            buttonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        else
            buttonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // Every toolbar button is made square at the bar height, and applyPalette and the icon
        // code scale their bitmaps to that same size.
        ViewGroup.LayoutParams params = colorButton1.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = colorButton2.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = colorButton3.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = colorButton4.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = colorButton5.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = colorButton6.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = rainButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = imagesButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = transparentButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = undoButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = magicButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = shareButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = saveButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = modeButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        params = eraserButton.getLayoutParams();
        params.height = params.width = buttonLayoutParams.height;
        // First highlight, with swatch 1 in front. shaderMode may still hold the value of an
        // earlier instance, but the performClick at the end of onCreate sets it back to false.
        applyPalette(Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout1, colorLayout2, colorLayout3, colorLayout4, colorLayout5, colorLayout6, palette[0], palette[1], palette[2], palette[3], palette[4], palette[5], shaderMode);
        // The fill icon matches the starting brushMode of 1.
        BitmapDrawable modeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_fill, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        modeButton.setBackground(modeDrawable);

        // A single tap selects and highlights the swatch. A second tap within 300 ms, or a long
        // press, selects it and opens the color picker. A double tap runs onSingleClick on the
        // first tap and onDoubleClick on the second.
        colorButton1.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    // The shader is removed because a Paint with a shader takes its colors from
                    // the shader and ignores the RGB of setColor.
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    // The selected swatch comes first. For index 0 this is the natural order.
                    applyPalette(Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout1, colorLayout2, colorLayout3, colorLayout4, colorLayout5, colorLayout6, palette[0], palette[1], palette[2], palette[3], palette[4], palette[5], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Returning false leaves the long press unconsumed, so the click listener also runs when
        // the finger lifts.
        colorButton1.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 0;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Same as the first swatch, for index 1. colorButton2, colorLayout2 and palette[1] come
        // first in applyPalette.
        colorButton2.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    applyPalette(Main.colorButton2, Main.colorButton1, Main.colorButton3, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout2, colorLayout1, colorLayout3, colorLayout4, colorLayout5, colorLayout6, palette[1], palette[0], palette[2], palette[3], palette[4], palette[5], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        colorButton2.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 1;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Same as the first swatch, for index 2, with colorButton3 and palette[2] in front.
        colorButton3.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 2;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    applyPalette(Main.colorButton3, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton6, colorLayout3, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout6, palette[2], palette[0], palette[1], palette[3], palette[4], palette[5], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 2;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        colorButton3.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Here the selection state is set before the try block, and only the paint and
                // picker calls are guarded.
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 2;
                AppSettings.fillMode = AppSettings.FillMode.none;
                try
                {
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    openColorPicker();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Same as the first swatch, for index 3, with colorButton4 and palette[3] in front.
        colorButton4.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 3;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    applyPalette(Main.colorButton4, Main.colorButton1, Main.colorButton2, Main.colorButton3, Main.colorButton5, Main.colorButton6, colorLayout4, colorLayout1, colorLayout2, colorLayout3, colorLayout5, colorLayout6, palette[3], palette[0], palette[1], palette[2], palette[4], palette[5], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 3;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
            }
        });
        colorButton4.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 3;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
                return false;
            }
        });
        // Same as the first swatch, for index 4. The unselected swatches are passed in a different
        // order, but each layout keeps its own palette color.
        colorButton5.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 4;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    applyPalette(Main.colorButton5, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton3, Main.colorButton6, colorLayout5, colorLayout1, colorLayout2, colorLayout4, colorLayout3, colorLayout6, palette[4], palette[0], palette[1], palette[3], palette[2], palette[5], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 4;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
            }
        });
        colorButton5.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 4;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
                return false;
            }
        });
        // Same as the first swatch, for index 5, with colorButton6 and palette[5] in front.
        colorButton6.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = false;
                    currentColorIndex = 5;
                    AppSettings.fillMode = AppSettings.FillMode.none;
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                    applyPalette(Main.colorButton6, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton3, colorLayout6, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout3, palette[5], palette[0], palette[1], palette[3], palette[4], palette[2], shaderMode);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 5;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
            }
        });
        colorButton6.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                eraserOn = false;
                shaderMode = false;
                currentColorIndex = 5;
                AppSettings.fillMode = AppSettings.FillMode.none;
                PuzzleView.strokePaint.setShader(null);
                PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
                openColorPicker();
                return false;
            }
        });
        // Pattern brush. A tap builds a tiled BitmapShader from shaderIds.get(patternIndex) and
        // puts it on the stroke paint. A double tap or a long press does the same and then opens
        // choose_book to pick another pattern.
        rainButton.setOnClickListener(new DoubleClickListener()
        {

            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    eraserOn = false;
                    shaderMode = true;
                    AppSettings.fillMode = AppSettings.FillMode.shader;
                    // Precondition: shaderIds must hold an entry at patternIndex. An empty list
                    // throws IndexOutOfBoundsException, which the NullPointerException handler
                    // does not catch.
                    shaderBitmap = BitmapFactory.decodeResource(v.getContext().getResources(), shaderIds.get(patternIndex));
                    shader = new BitmapShader(shaderBitmap, BitmapShader.TileMode.REPEAT,
                            BitmapShader.TileMode.REPEAT);
                    PuzzleView.strokePaint.setShader(shader);
                    // With shaderState true, every swatch gets the small frame and the pattern
                    // button is enlarged, so the order of the swatch arguments does not matter.
                    applyPalette(Main.colorButton6, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton3, colorLayout6, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout3, palette[5], palette[0], palette[1], palette[3], palette[4], palette[2], shaderMode);
                    // The pattern brush never stays in brushMode 1. It moves to the widest pencil,
                    // width 40 and brushMode 4, and the mode button icon changes with it.
                    if (brushMode == 1)
                    {
                        BitmapDrawable modeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil3, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                        AppSettings.strokeWidth = 40;
                        PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                        brushMode = 4;
                        modeButton.setBackground(modeDrawable);
                    }
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDoubleClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = true;
                    shaderBitmap = BitmapFactory.decodeResource(v.getContext().getResources(), shaderIds.get(patternIndex));
                    shader = new BitmapShader(shaderBitmap, BitmapShader.TileMode.REPEAT,
                            BitmapShader.TileMode.REPEAT);
                    PuzzleView.strokePaint.setShader(shader);
                    applyPalette(Main.colorButton6, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton3, colorLayout6, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout3, palette[5], palette[0], palette[1], palette[3], palette[4], palette[2], shaderMode);
                    if (brushMode == 1)
                    {
                        BitmapDrawable modeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil3, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                        AppSettings.strokeWidth = 40;
                        PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                        brushMode = 4;
                        modeButton.setBackground(modeDrawable);
                    }
                    puzzleView.invalidate();
                    // The fill mode is set just before the chooser starts. It is the pattern
                    // counterpart of the setting in openImageChooser.
                    AppSettings.fillMode = AppSettings.FillMode.shader;
                    Intent intent = new Intent(v.getContext(), choose_book.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        rainButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                try
                {
                    eraserOn = false;
                    shaderMode = true;
                    shaderBitmap = BitmapFactory.decodeResource(v.getContext().getResources(), shaderIds.get(patternIndex));
                    shader = new BitmapShader(shaderBitmap, BitmapShader.TileMode.REPEAT,
                            BitmapShader.TileMode.REPEAT);
                    PuzzleView.strokePaint.setShader(shader);
                    applyPalette(Main.colorButton6, Main.colorButton1, Main.colorButton2, Main.colorButton4, Main.colorButton5, Main.colorButton3, colorLayout6, colorLayout1, colorLayout2, colorLayout4, colorLayout5, colorLayout3, palette[5], palette[0], palette[1], palette[3], palette[4], palette[2], shaderMode);
                    if (brushMode == 1)
                    {
                        BitmapDrawable modeDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil3, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                        AppSettings.strokeWidth = 40;
                        PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                        brushMode = 4;
                        modeButton.setBackground(modeDrawable);
                    }
                    puzzleView.invalidate();
                    AppSettings.fillMode = AppSettings.FillMode.shader;
                    Intent intent = new Intent(v.getContext(), choose_book.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                // Unconsumed, so the click listener also runs on release.
                return false;
            }
        });
        imagesButton.setOnClickListener(this);
        // Opens the transparency screen as a separate activity. This activity keeps running
        // underneath.
        transparentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    Intent intent = new Intent(view.getContext(), TransparencyMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Undo is skipped once releaseAndFinish has cleared puzzleView.
                if (puzzleView != null)
                    puzzleView.undo();
            }
        });
        magicButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Returning true consumes the long press, so the brush-size cycle below does not also
        // advance when the finger lifts.
        modeButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Intent intent = new Intent(v.getContext(), BrushSizeMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
        // Each tap moves to the next brush. Without a pattern the order is 1, 2, 3, 4 and back to
        // 1. For example, from 2 the tap sets pencil2, width 20 and brushMode 3. With a pattern
        // active, step 4 goes back to 2, so fill mode is skipped, just as the pattern button skips
        // it.
        modeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    BitmapDrawable drawable;
                    switch (brushMode)
                    {
                        // default covers brushMode 1 and any other value outside 2 to 4.
                        default:
                            drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil1, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                            AppSettings.strokeWidth = 5;
                            PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushMode = 2;
                            break;
                        case 2:
                            drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil2, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                            AppSettings.strokeWidth = 20;
                            PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushMode = 3;
                            break;
                        case 3:
                            drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil3, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                            AppSettings.strokeWidth = 40;
                            PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                            brushMode = 4;
                            break;
                        case 4:
                            if (!shaderMode)
                            {
                                drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.color_fill, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                                // The stroke width is left unchanged here, so it stays at 40 from
                                // step 4.
                                brushMode = 1;
                            }
                            else
                            {
                                drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.pencil1, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
                                AppSettings.strokeWidth = 5;
                                PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                                brushMode = 2;
                            }
                    }
                    modeButton.setBackground(drawable);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Erasing means painting with opaque white at the current stroke width. The shader is
        // removed so the white is not replaced by a pattern. shaderMode and fillMode are not
        // changed.
        eraserButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    startClickAnimation(v);
                    PuzzleView.strokePaint.setShader(null);
                    PuzzleView.strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                    eraserOn = true;
                    PuzzleView.strokePaint.setColor(Color.WHITE);
                    puzzleView.invalidate();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Each icon is decoded and scaled to the bar height, the same as the swatch frames.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.images, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        imagesButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.transparent, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        transparentButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.undo, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        undoButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.magic, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        magicButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.share, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        shareButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.save, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        saveButton.setBackground(drawable);

        drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.eraser, buttonLayoutParams.height, buttonLayoutParams.height), buttonLayoutParams.height, buttonLayoutParams.height, true));
        eraserButton.setBackground(drawable);

        // The metrics are read again right before PuzzleView.initBuffers.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The PuzzleView buffers are set up before loadPicture draws into them.
        PuzzleView.initBuffers();
        pictureRawIds = new ArrayList<Integer>();
        // Pictures are looked up both as raw resources and as drawables under the same p1, p2, ...
        // names.
        loadResourceIds("p", "raw", pictureRawIds);
        pictureDrawableIds = new ArrayList<Integer>();
        loadResourceIds("p", "drawable", pictureDrawableIds);
        patternIds = new ArrayList<Integer>();
        loadResourceIds("pattern", "drawable", patternIds);
        shaderIds = new ArrayList<Integer>();
        loadResourceIds("shader", "drawable", shaderIds);
        if (pictureRawIds == null || pictureDrawableIds == null || patternIds == null || shaderIds == null)
            finish();

        // A picture is loaded only when at least one raw p resource exists.
        if (pictureRawIds.size() != 0)
            puzzleView.loadPicture();
        PuzzleView.strokePaint.setColor(palette[currentColorIndex]);
        // The simulated tap goes through the swatch's DoubleClickListener. Its lastClickTime
        // starts at 0, so it counts as a single tap: it selects swatch 0, clears any shader and
        // highlights the swatch.
        colorButton1.performClick();

        // Request permissions
        if ((needsRuntimePermission()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            // storageGranted starts as true and only changes when the answer to this request
            // arrives in onRequestPermissionsResult.
            if (!hasPermission(storagePermissions[0]))
                requestPermissions(storagePermissions, permissionRequestCode);
        }
    }

    /**
     * Tells single taps from double taps by the time between two taps on the same view. Each
     * listener instance keeps its own lastClickTime, separate from the guard in Main.onClick. It
     * uses System.currentTimeMillis rather than elapsedRealtime.
     */
    public abstract class DoubleClickListener implements View.OnClickListener
    {

        long lastClickTime = 0;

        @Override
        public void onClick(View v)
        {
            long clickTime = System.currentTimeMillis();
            // Every tap updates lastClickTime. So taps at 1000, 1250 and 1500 ms count as single,
            // double and double again, because each gap is 250 ms.
            if (clickTime - lastClickTime < 300)
                onDoubleClick(v);
            else
                onSingleClick(v);
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);
    }

    @Override
    public void onDestroy()
    {
        // The AdView may be null if initAds failed before creating it.
        if (adView != null)
        {
            adView.destroy();
        }
        // Clearing the static buttons keeps the class from holding views of a destroyed activity.
        // puzzleView is cleared in releaseAndFinish, not here.
        colorButton1 = null;
        colorButton2 = null;
        colorButton3 = null;
        colorButton4 = null;
        colorButton5 = null;
        colorButton6 = null;
        rainButton = null;
        transparentButton = null;
        modeButton = null;
        eraserButton = null;
        imagesButton = null;
        undoButton = null;
        magicButton = null;
        shareButton = null;
        saveButton = null;
        super.onDestroy();
    }

    /**
     * Back is consumed and shows the exit dialog instead of closing the activity at once. All
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            result = true;
            confirmExit();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onPause()
    {
        // The ad is paused before super.onPause, and resumed after super.onResume.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Holds a single entry. onCreate checks index 0, and the same array is passed to every
     * permission request.
     */
    static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Lets onRequestPermissionsResult recognize the answer to this class's own requests.
     */
    static final int permissionRequestCode = 200;
    /**
     * Starts as true, so saving is tried until a denial has been received.
     */
    public static boolean storageGranted = true;

    /**
     * Only answers to permissionRequestCode are handled here. Results with any other request code
     * leave storageGranted unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case permissionRequestCode:
            {
                // An interrupted request delivers empty results
                storageGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    /**
     * Releases the PuzzleView and clears the static reference, so that the magic and undo paths
     * see null afterwards. It then finishes the activity.
     */
    public void releaseAndFinish()
    {
        if (puzzleView != null)
        {
            puzzleView.release();
            puzzleView = null;
        }

        super.finish();
    }
}

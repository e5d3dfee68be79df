/*
 * Shows a coloring page that the user paints by flood-filling regions or drawing strokes, with
 * pinch zoom and undo. initBuffers sizes the shared pixel and outline buffers from the display,
 * and loadPicture renders an SVG into a black outline bitmap and mask. Touches then either
 * flood-fill through the pixels array, copied out of and back into fillBitmap, or build a stroke
 * path drawn on fillBitmap's canvas. Each edit is appended to actions, and undo repaints from
 * white and replays what remains. initBuffers must run before loadPicture, touches or undo, since
 * it creates the buffers, paints, path and action list they use.
 */
package com.bradezo.coloring_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

/**
 * The buffers, most paints, the stroke path, the action list and the two page bitmaps are static,
 * so every instance shares them and the last initBuffers or release call affects all of them.
 */
public class PuzzleView extends View {
    private static final Paint antiAliasPaint;

    /**
     * One horizontal run of filled pixels, from startX to endX inclusive on row rowY, queued so
     * the fill can scan the rows above and below it.
     */
    protected class Span {
        public int startX;
        public int endX;

        public int rowY;

        public Span(int startX, int endX, int rowY) {
            this.startX = startX;
            this.endX = endX;
            this.rowY = rowY;
        }

    }

    /**
     * Keeps transform, scale, scaleX and scaleY in step with pinch gestures; onTouchEvent reads
     * scaling and scaleEnded to keep pinches from drawing or filling.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Seeding the last focus with the starting focus makes the pan shift of the first
            // onScale call zero.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            scaling = true;

            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Arms the filter in onTouchEvent that drops touches arriving within 500 ms of the
            // last accepted one.
            scaleEnded = true;
            scaling = false;
            invalidate();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // The transform grows by no more than takes it to 5. For example, at 4.8 a factor of
            // 1.2 becomes 5 / 4.8, and scale becomes 5.
            float factor = Math.min(detector.getScaleFactor(), 5.0f / scale);
            // The tracked scale uses the raw factor, not the capped one, and is then clamped to
            // the range 1 to 5, so it can differ from the matrix; scaleX and scaleY below come
            // from the matrix itself.
            scale *= detector.getScaleFactor();

            scale = Math.max(1, Math.min(scale, 5.0f));
            // Moving the focus point to the origin, scaling, then moving back zooms around the
            // fingers; adding the focus shift also pans with them, e.g. a focus moving from 100 to
            // 110 shifts the image 10 pixels.
            transform.postTranslate(-focusX, -focusY);
            transform.postScale(factor, factor);
            float focusShiftX = focusX - lastFocusX;
            float focusShiftY = focusY - lastFocusY;
            transform.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
            lastFocusX = focusX;
            lastFocusY = focusY;

            // MSCALE_X and MSCALE_Y equal the zoom only while the matrix has no rotation or skew,
            // which these post operations never add.
            transform.getValues(matrixValues);
            scaleX = matrixValues[Matrix.MSCALE_X];
            scaleY = matrixValues[Matrix.MSCALE_Y];

            // Zoomed out below the original size: reset to the fitted view
            if(scaleX < 1 || scaleY < 1){
                // Mapping bounds onto itself yields the identity matrix, undoing both zoom and
                // pan.
                transform.setRectToRect(bounds, bounds, Matrix.ScaleToFit.CENTER);
                scale = 1;
                scaleX = 1;
                scaleY = 1;
            }

            invalidate();
            return true;
        }
    }


    /**
     * Visited flags for the current fill, indexed like pixels; resetFillState replaces the array
     * before each fill.
     */
    protected boolean[]		filled; // Keeps track of filled pixels
    protected Queue<Span> 	spanQueue;

    private Paint bitmapPaint;
    public static Paint strokePaint;
    /**
     * The page outline after loadPicture: opaque black on outline pixels and fully transparent
     * elsewhere.
     */
    public static Bitmap outlineBitmap;
    /**
     * The painted page; the canvas field draws into it, while fills go through pixels and are
     * written back with setPixels.
     */
    static Bitmap fillBitmap;
    private Canvas canvas;
    static Matrix identityMatrix;
    static Paint maskPaint;
    /**
     * Edit history in the order made; undo removes the last entry and replays the rest.
     */
    public static ArrayList<DrawAction> actions;
    public static Context context;

    private static Path strokePath;
    static int width;
    static int height;

    /**
     * Scratch ARGB buffer of width times height pixels in row-major order, so pixel (x, y) is at x
     * + y * width.
     */
    public static int[] pixels;
    private ScaleGestureDetector scaleDetector;
    float lastFocusX;
    float lastFocusY;
    /**
     * Pinch zoom accumulated in onScale, kept between 1 and 5 and used to cap each scale step.
     */
    private float scale = 1.0f;
    private boolean scaleEnded = false;
    private float lastX, lastY;
    private boolean scaling = false;
    /**
     * Time of the last touch event that was not dropped by the post-pinch filter.
     */
    private long lastTouchTime = 0;
    /**
     * Red, green and blue of the pixel where the current fill started, set at the start of each
     * fill.
     */
    protected int[] rgb = new int[]{0,0,0};


    /**
     * Maps bitmap coordinates to the screen; onDraw concatenates it onto the view canvas.
     */
    Matrix transform = new Matrix();
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    static Paint blackPaint;


    /**
     * Covers the strip from the bottom of the picture area to the bottom of the display.
     */
    static RectF viewRect;
    /**
     * The visible part of the bitmap in bitmap coordinates, recorded in onDraw after the transform
     * is applied and used to offset touch points.
     */
    Rect clipRect;
    Bitmap backgroundBitmap;
    float[] matrixValues;

    /**
     * One byte per pixel, 1 on outline pixels and 0 elsewhere; fills treat 1 as a wall and taps on
     * it fill nothing.
     */
    static byte[] outlineMask;
    static int pixelCount;

    static {
        antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new PaintConfig(antiAliasPaint);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipRect = new Rect();
        matrixValues = new float[9];
        // Assigning the static field means the context of the most recently built view is the one
        // loadPicture uses to read the SVG.
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

    }

    private void addAction(int x, int y, Path path, DrawAction.ActionType type, int color, Paint paint){
        DrawAction action = new DrawAction( x, y, path,type, color, paint);
        actions.add(action);
    }

    private void addShaderAction(int x, int y, Path path, DrawAction.ActionType type, int[] palette, Paint paint){
        DrawAction action = new DrawAction( x, y, path,type, palette, paint);
        actions.add(action);
    }

    // Marks every non-transparent pixel as outline and makes it opaque black
    public static void buildOutlineMask(byte[] outlineMask){

        // Only the first pixelCount entries are visited, so both pixels and the given array must
        // hold at least that many; any nonzero value counts as outline, whatever its alpha.
        for(int i = 0; i < pixelCount; i ++){
            if(pixels[i] != 0){
                outlineMask[i] = (byte)1;
                pixels[i] = 0xff000000;
            }else{
                outlineMask[i] = (byte)0;
            }


        }

    }

    /**
     * Computes the picture size from the display and allocates the shared buffers, paints, stroke
     * path and action list; it must run before any other method touches them.
     */
    public static void initBuffers(){

            ViewGroup.LayoutParams lp = Main.colorButton1.getLayoutParams();

            int layoutHeight = lp.height;

            int adHeight = Main.adResult;

            // The picture area is the display height minus the color button's layout height and
            // the ad height; e.g. 1920 - 150 - 168 gives 1602 rows on a display 1080 wide, so
            // pixelCount is 1,730,160.
            height = Main.displayMetrics.heightPixels - layoutHeight - adHeight;
            width = Main.displayMetrics.widthPixels;

            pixelCount = width * height;
            System.gc();
        pixels = new int[pixelCount];
        outlineMask = new byte[pixelCount];

        viewRect = new RectF();

        // Top is the picture height and bottom the full display height, so the rectangle lies
        // below the picture.
        viewRect.top = height;
        viewRect.left = 0;
        viewRect.bottom = Main.displayMetrics.heightPixels;
        viewRect.right = width;

        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.BLACK);

        maskPaint = new Paint();

        strokePath = new Path();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // onDraw sets the width and alpha again from AppSettings on each frame, so setting changes
        // appear in the stroke being drawn.
        strokePaint.setStrokeWidth(AppSettings.strokeWidth);


        actions = new ArrayList<DrawAction>();


    }





    RectF bounds;

    /**
     * Draws the picture into a new width by height bitmap, stretching drawBounds to fill it; the
     * scale is applied before the translate, so the translate is in picture units.
     */
    static Bitmap renderPicture(PictureDrawable picture, RectF drawBounds){

        Bitmap pictureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas pictureCanvas = new Canvas(pictureBitmap);

        // The width - 1 and height - 1 numerators map the picture's far edge onto the last pixel;
        // e.g. a 540 unit wide picture in 1080 pixels scales by 1079 / 540, about 1.998.
        pictureCanvas.scale((float)(width - 1)/drawBounds.width(), (float)(height - 1)/drawBounds.height());
        pictureCanvas.translate(-drawBounds.left, -drawBounds.top);

        pictureCanvas.drawPicture(picture.getPicture());

        return pictureBitmap;
    }


    /**
     * Extends the stroke only while a stroke is in progress and only after the finger moves at
     * least 4 pixels on either axis, which keeps the path from gaining a segment for every tiny
     * move.
     */
    private void trackPath(float x, float y){

        if(drawing){
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if(dx >= 4 || dy >= 4){

            // Ending each curve at the midpoint between the previous and new points, with the
            // previous point as control, joins the pieces smoothly instead of with corners.
            strokePath.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;

        }
        }
    }

    boolean drawing;


    /**
     * Begins a stroke at the touch point in white when the eraser is on, otherwise in the
     * palette's current color; without a path, which release clears, nothing starts.
     */
    private void startPath(float x, float y){

        if (strokePath != null) {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
            drawing = true;
            if(Main.eraserOn){
                strokePaint.setColor(Color.WHITE);
            }else{
                strokePaint.setColor(Main.palette[Main.currentColorIndex]);
            }

        }

    }


    /**
     * Draws the finished stroke on the page, records it as a LINE action holding the shared path
     * and paint, and then resets the shared path for the next stroke.
     */
    private void endPath(){

        if(drawing){

            strokePath.lineTo(lastX, lastY);
            // Ending with a line to the last tracked point draws the leftover half segment that
            // the midpoint curves leave out.
            canvas.drawPath(strokePath, strokePaint);
            addAction(0, 0, strokePath, DrawAction.ActionType.LINE, strokePaint.getColor(), strokePaint);
            strokePath.reset();



        }
    }

    /**
     * Gives every enclosed region its own random color: any pixel still 0 after the earlier fills
     * starts a new flood fill, and its seed point and color are stored as a MAGIC action so undo
     * can replay the batch.
     */
    public void fillAllMagic(){

        try {
            Random r = new Random();
            actions.clear();
            // The scan starts from the outline alone, so the result replaces all earlier fills and
            // strokes; the action list is cleared above to match.
            outlineBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int x = 0; x < width; x++) {

                for (int y = 0; y < height; y++) {

                    // Filled pixels get opaque colors from argbColor and outline pixels are opaque
                    // black, so only untouched region pixels read 0 and each region is filled
                    // once.
                    if (pixels[x + (y * width)] == 0) {
                        // nextInt(255) returns 0 to 254, so no channel reaches 255.
                        int color = argbColor(r.nextInt(255), r.nextInt(255), r.nextInt(255));
                        addAction(x, y, strokePath, DrawAction.ActionType.MAGIC, color, bitmapPaint);
                        floodFill(x, y, color);
                    }

                }
            }

            // Writes the colored pixels into fillBitmap; a size mismatch there raises
            // IllegalArgumentException, which is caught and printed.
            fillBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);
            invalidate();
        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Scanline flood fill on pixels from (x, y), bounded only by outline pixels, already-filled
     * pixels and the picture edges; the colors already on the page do not stop it.
     */
    public void floodFill(int x, int y, int fillColor){

        // A fresh visited array and queue make each fill independent of the last one.
        resetFillState();

        int sourceColor = pixels[ x + (y * width)];
        rgb[0] = (sourceColor >> 16) & 0xFF;
        rgb[1] = (sourceColor >> 8) & 0xFF;
        rgb[2] = sourceColor & 0xFF;

        // Seeds the queue with the run containing the start point; each queued run then seeds runs
        // on the rows above and below.
        fillSpan(x, y, fillColor);

        int pixelIndex;

        while(spanQueue.size() > 0){

            Span range = spanQueue.remove();
            // Both indexes start under and over the run's first column and advance with i, so they
            // stay aligned with the current column.
            pixelIndex = (range.rowY + 1) * width + range.startX; // Below
            int pixelIndex2 = (range.rowY - 1) * width + range.startX; // Above

            int upY = range.rowY - 1;
            int downY = range.rowY + 1;

            for(int i = range.startX; i <= range.endX; i++){

                // Checking the row bound first keeps the index in range; once fillSpan marks a run
                // filled, later columns over the same run skip it, so each run is queued once.
                if(range.rowY > 0 && !filled[pixelIndex2] && (outlineMask[pixelIndex2] == 0))
                    fillSpan(i, upY, fillColor);
                if(range.rowY < (height - 1) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0))
                    fillSpan(i, downY, fillColor);

                pixelIndex++;
                pixelIndex2++;
            }
        }
    }

    /**
     * Like floodFill, but each run is painted in stripes from the palette through fillSpanShader;
     * running out of memory stops the fill and leaves the pixels filled so far.
     */
    public void floodFillShader(int x, int y, int[] fillColors){

                try {

                    resetFillState();

                    int sourceColor = pixels[x + (y * width)];
                    rgb[0] = (sourceColor >> 16) & 0xFF;
                    rgb[1] = (sourceColor >> 8) & 0xFF;
                    rgb[2] = sourceColor & 0xFF;

                    fillSpanShader(x, y, fillColors);
                    int pixelIndex;

                    while (spanQueue.size() > 0) {

                        Span range = spanQueue.remove();


                        pixelIndex = (range.rowY + 1) * width + range.startX; // Below
                        int pixelIndex2 = (range.rowY - 1) * width + range.startX; // Above

                        int upY = range.rowY - 1;
                        int downY = range.rowY + 1;

                        for (int i = range.startX; i <= range.endX; i++) {

                            if (range.rowY > 0 && !filled[pixelIndex2] && (outlineMask[pixelIndex2] == 0))
                                fillSpanShader(i, upY, fillColors);
                            if (range.rowY < (height - 1) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0))
                                fillSpanShader(i, downY, fillColors);


                            pixelIndex++;
                            pixelIndex2++;
                        }
                    }


                } catch (OutOfMemoryError ex) {
                    // Pixels filled before the error stay in pixels, so the caller writes back a
                    // partial fill.
                    ex.printStackTrace();

                }


    }

    /**
     * Fills the run through (x, y) and queues it; e.g. with outline at columns 2 and 8 and x = 5,
     * the left pass fills 5, 4, 3 and the right pass 5, 6, 7, giving Span(3, 7, y).
     */
    public void fillSpan(int x, int y, int fillColor){

        int pixelIndex = x + (y * width);
        int startX = x;
        int endX = x;

            // The start pixel is always filled, then the span grows to the left
            do {


                pixels[pixelIndex] = fillColor;
                filled[pixelIndex] = true;

                // startX is tested before the array is read, so once it passes 0 the short-circuit
                // keeps the loop from reading index -1 of the row.
                startX--;
                pixelIndex--;

            } while ((startX >= 0) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0));
            // The loop ends one step past the last filled pixel, so this step moves back onto it.
            startX++;

            // The right pass restarts at x, which the left pass already filled; the do-while
            // writes it again and only then tests the next pixel.
            pixelIndex = endX + (y * width); // Start from this point

            do {


                pixels[pixelIndex] = fillColor;
                // Sets placeholder pixel to true
                filled[pixelIndex] = true;

                endX++;
                pixelIndex++;

            } while ((endX < width) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0));
            // As on the left, this steps back from the first pixel that stopped the loop.
            endX--;
            Span range = new Span(startX, endX, y);
            spanQueue.offer(range);

    }


    /**
     * Runs the same walk as fillSpan but writes palette colors in bands; e.g. with palette [A, B]
     * from x = 10, the left pass writes 10 to 6 as A and 5 to 1 as B, and the right pass 10 to 14
     * as A and 15 to 19 as B; an empty palette throws at the first write.
     */
    public void fillSpanShader(int x, int y, int[] fillColors){

        int pixelIndex = x + (y * width);
        int startX = x;
        int endX = x;
        int colorIndex = 0;
        int colorThreshold = 0;

                // Colors change every 5 pixels and wrap around at the end of the palette
                do {


                    pixels[pixelIndex] = fillColors[colorIndex];

                    filled[pixelIndex] = true;
                    startX--;
                    pixelIndex--;
                    colorThreshold++;
                    if(colorThreshold == 5){
                        colorIndex++;
                        colorThreshold = 0;
                        if(colorIndex >= fillColors.length) colorIndex = 0;
                    }
                } while ((startX >= 0) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0));
                startX++;

                pixelIndex = endX + (y * width); // Start from this point
                // Restarting at the first color makes the bands mirror around the start column,
                // and each new run restarts from its own seed column.
                colorIndex = 0;
                colorThreshold = 0;
                do {
                    pixels[pixelIndex] = fillColors[colorIndex];

                    // Sets placeholder pixel to true
                    filled[pixelIndex] = true;

                    endX++;
                    pixelIndex++;

                    colorThreshold++;
                    if(colorThreshold == 5){
                        colorIndex++;
                        colorThreshold = 0;
                        if(colorIndex >= fillColors.length) colorIndex = 0;
                    }
                } while ((endX < width) && !filled[pixelIndex] && (outlineMask[pixelIndex] == 0));
                endX--;
                Span range = new Span(startX, endX, y);
                spanQueue.offer(range);

    }



    /**
     * Allocates a new visited array of pixelCount entries and an empty queue for the next fill.
     */
    protected void resetFillState(){


            try {
                filled = new boolean[pixelCount]; // Should be all false on default
                spanQueue = new LinkedList<Span>();

            } catch (OutOfMemoryError ex) {
                // One retry after asking for garbage collection; a second OutOfMemoryError
                // propagates to the caller.
                System.gc();
                filled = new boolean[pixelCount];
                spanQueue = new LinkedList<Span>();
            }

    }

    /**
     * Prepares the current picture: renders its SVG, turns it into black outline pixels and the
     * outline mask, clears the history, paints white plus outline onto fillBitmap and resets the
     * zoom.
     */
    public void loadPicture() {

        Context context = getContext();

        identityMatrix = (identityMatrix == null) ? new Matrix() : identityMatrix;
        // fillBitmap and canvas are created only when missing, so a bitmap made in onSizeChanged
        // is reused at its own size.
        fillBitmap = (fillBitmap == null) ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : fillBitmap;
        canvas = (canvas == null) ? new Canvas(fillBitmap) : canvas;
        actions.clear();
        backgroundBitmap = null;

        try {

            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.white);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, true);
            SVG svg = null;
            try {
                // The SVG's raw resource id is looked up by Main.currentState in
                // Main.pictureRawIds.
                svg = SVG.getFromResource(PuzzleView.context, Main.pictureRawIds.get(Main.currentState));
                PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
                RectF svgBounds = new RectF();
                svgBounds.top = 0;
                svgBounds.left = 0;
                // The document size is truncated to whole units before it becomes the render
                // bounds.
                svgBounds.bottom = (int) svg.getDocumentHeight();
                svgBounds.right = (int) svg.getDocumentWidth();

                outlineBitmap = renderPicture(drawable, svgBounds);
            } catch (SVGParseException e) {
                e.printStackTrace();
                // A picture that can't be read leaves a blank page, not the last picture's outline.
                outlineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }


            // Move pixels from bitmap to array
            outlineBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // Set white pixels to transparent and everything else to opaque black
            for (int i = 0; i < pixelCount; i++) {
                // -1 is opaque white (0xFFFFFFFF), which becomes transparent paper.
                if (pixels[i] == -1) pixels[i] = 0;

                // Every pixel left nonzero, including gray anti-aliased edges and partly
                // transparent ones, becomes opaque black outline.
                if (pixels[i] != 0) pixels[i] = 0xFF000000;
            }

            // All nonzero pixels are already opaque black here, so the call only fills the mask.
            buildOutlineMask(outlineMask);

            outlineBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            bounds = new RectF(0, 0, width, height);

            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

            // The SRC_IN filter with black paints the outline's opaque pixels black and leaves the
            // transparent ones out, so the white page shows through.
            maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);
            backgroundBitmap.recycle();
            backgroundBitmap = null;

            scale = 1.0f;
            scaleX = 1.0f;
            scaleY = 1.0f;
            // Resets the zoom to the identity, matching the new bounds.
            transform.setRectToRect(bounds, bounds, Matrix.ScaleToFit.CENTER);
            invalidate();
        } catch (OutOfMemoryError ex) {
            // The retry repeats the steps after rendering with whatever outlineBitmap already
            // holds, without reading the SVG again.
            System.gc();
            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.white);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, true);

            // Move pixels from bitmap to array
            outlineBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // Set white pixels to transparent and everything else to opaque black
            for (int i = 0; i < pixelCount; i++) {
                if (pixels[i] == -1) pixels[i] = 0;

                if (pixels[i] != 0) pixels[i] = 0xFF000000;
            }
            buildOutlineMask(outlineMask);

            outlineBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

            maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);
            backgroundBitmap.recycle();
            backgroundBitmap = null;

            scale = 1.0f;
            scaleX = 1.0f;
            scaleY = 1.0f;
            transform.setRectToRect(bounds, bounds, Matrix.ScaleToFit.CENTER);
            invalidate();
        }
    }

    /**
     * Removes the last action, repaints white plus outline, replays the remaining actions in order
     * and puts the outline on top again.
     */
    public void undo(){
    try {
        if (!actions.isEmpty()) {

            DrawAction action = actions.remove(actions.size() - 1);
            // fillAllMagic empties the list before adding its MAGIC actions, so a MAGIC entry at
            // the end means the list holds that batch alone, and clearing it undoes the batch at
            // once.
            if (action.getType() != DrawAction.ActionType.MAGIC) action.discard();
            else actions.clear();
            // Repainting from white is needed because fills cannot be reversed in place; every
            // remaining edit is redone.
            canvas.drawColor(Color.WHITE);
            maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);
            // Replay the remaining actions
            for (int i = 0; i < actions.size(); i++) {

                action = actions.get(i);

                if (action.getType() == DrawAction.ActionType.MAGIC) {
                    fillBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                    // Runs a block of consecutive MAGIC actions through one pixels copy; e.g. for
                    // [M, M, L], i = 0 fills, i = 1 fills, reaches L at i = 2, steps back to 1,
                    // and the for loop's increment hands L to the next branch.
                    while (true) {
                        floodFill(action.getX(), action.getY(),   action.getColor());

                        fillBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                        i++;
                        if (i < actions.size()) {
                            action = actions.get(i);
                        }
                        // At the end of the list action still holds the last MAGIC entry, so the i
                        // bound alone ends the loop; the step back stops the for loop's increment
                        // from skipping an action.
                        if (action.getType() != DrawAction.ActionType.MAGIC || i >= actions.size()) {
                            i--;
                            break;
                        }
                    }

                    canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);
                } else if(action.getType() == DrawAction.ActionType.FILL) {

                    fillBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    floodFill(action.getX(), action.getY(), action.getColor());
                    fillBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);
                }else if(action.getType() == DrawAction.ActionType.FILL_SHADER){

                    fillBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    floodFillShader(action.getX(), action.getY(), action.getColors());
                    fillBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);

                }else {
                    Path path = action.getPath();
                    Paint paint = action.getPaint();
                    canvas.drawPath(path, paint);
                }
            }
            // Strokes replayed above may cover outline pixels, so the outline is drawn on top once
            // more.
            maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);

        }

    }catch(IllegalArgumentException ex){

        ex.printStackTrace();
    }
        invalidate();
    }


    /**
     * Draws through the zoom matrix: gray backdrop, the page bitmap, then the stroke still in
     * progress, so the stroke shows before it is committed in endPath.
     */
    @Override
    protected void onDraw(Canvas canvas) {


        try{
            canvas.concat(transform);
            // Clip bounds read after the transform give the visible rectangle in bitmap
            // coordinates, which onTouchEvent uses to map touches.
            clipRect = canvas.getClipBounds();

            if (fillBitmap != null) {
                canvas.drawColor(0xFF7A7A7A);
                strokePaint.setAlpha(AppSettings.alpha);
                strokePaint.setStrokeWidth(AppSettings.strokeWidth);
                canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);
                canvas.drawPath(strokePath, strokePaint);
            }
        }catch (NullPointerException ex){

           Log.d("ERRORRRRRRRRRRRR", "Null PointerException");

        }

    }


    /**
     * Set once setup in onSizeChanged succeeds; it stays false when a null paint or bitmap raises
     * NullPointerException, so the next size change tries again.
     */
    boolean sized = false;

    @Override
    protected void onSizeChanged(int w, int h, int xl, int yl) {
        super.onSizeChanged(w, h, xl, yl);
        if(!sized){
            try {
                // The page bitmap takes the view's size, while fills copy width by height pixels,
                // so getPixels and setPixels throw IllegalArgumentException when the view is
                // smaller than the picture area.
                fillBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(fillBitmap);
                canvas.drawColor(Color.WHITE);

                maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);
                sized = true;
            }catch(NullPointerException ex){

                ex.printStackTrace();

            }
        }

    }

    /**
     * Feeds every event to the pinch detector, maps the point into bitmap coordinates and, unless
     * a pinch is active, either fills on release in fill mode (brushMode 1) or draws a stroke in
     * other modes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            scaleDetector.onTouchEvent(event);
            // e.g. at zoom 2 with the visible area starting at bitmap column 100, a touch at
            // screen x 300 maps to 300 / 2 + 100 = 250.
            int x = (int) (event.getX() / scaleX) + clipRect.left;
            int y = (int) (event.getY() / scaleY) + clipRect.top;
            // Ignore touches shortly after a pinch gesture ended
            if (scaleEnded) {
                strokePath.reset();
                drawing = false;
                // lastTouchTime is not updated while dropping, so touches are ignored until 500 ms
                // after the last accepted event, then the filter turns off.
                if ((SystemClock.elapsedRealtime() - lastTouchTime) < 500) {
                    return true;
                } else {
                    scaleEnded = false;
                }

            }
            lastTouchTime = SystemClock.elapsedRealtime();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    // In fill mode down and move only track the finger; the fill happens on
                    // release.
                    if (!scaling && Main.brushMode != 1) startPath(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:


                    if (!scaling && Main.brushMode != 1) {
                        trackPath(x, y);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (!scaling) {

                        if (Main.brushMode == 1) {
                            //fill part

                            // A tap on an outline pixel fills nothing, whatever the fill.
                            if ((y < height) && (y >= 0) && (x < width) && (x >= 0) && (outlineMask[x + (y * width)] == 0)) {


                                try {

                                    // Copies the current page into pixels so the fill starts from
                                    // what is shown.
                                    fillBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                                    if (Main.eraserOn) {
                                        addAction(x, y, strokePath, DrawAction.ActionType.FILL, Color.WHITE, bitmapPaint);
                                        floodFill(x, y, Color.WHITE);
                                    } else if (Main.highlighted) {

                                        int[] fillColors = Main.randomPalette();

                                        addShaderAction(x, y, strokePath, DrawAction.ActionType.FILL_SHADER, fillColors, bitmapPaint);
                                        floodFillShader(x, y, fillColors);

                                    } else { // normal fill
                                        // don't fill if pixel is black
                                        if (pixels[x + (y * width)] != 0xFF000000) {
                                            // The color is recorded before the fill, so undo
                                            // replays it from the same seed point.
                                            addAction(x, y, strokePath, DrawAction.ActionType.FILL, Main.palette[Main.currentColorIndex], bitmapPaint);
                                            floodFill(x, y, Main.palette[Main.currentColorIndex]);
                                        }
                                    }
                                    // Writes the filled pixels back; drawing the bitmap on its own
                                    // canvas below keeps the canvas path in step with the direct
                                    // pixel write.
                                    fillBitmap.setPixels(pixels, 0, width, 0, 0, width, height);


                                    canvas.drawBitmap(fillBitmap, 0, 0, bitmapPaint);
                                } catch (IllegalArgumentException ex) {

                                    // When a pixel copy fails on size, height is recomputed with
                                    // the formula from initBuffers; width, pixelCount and the
                                    // buffers are left as they are.
                                    ViewGroup.LayoutParams lp = Main.colorButton1.getLayoutParams();
                                    int layoutHeight = lp.height;

                                    int adHeight = Main.adResult;

                                    height = Main.displayMetrics.heightPixels - layoutHeight - adHeight;
                                }
                            }


                        } else {
                            // Outside fill mode the release commits the stroke, and the outline is
                            // redrawn over it so lines never hide the picture's edges.
                            endPath();


                            maskPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(outlineBitmap, identityMatrix, maskPaint);

                        }
                    }
                    break;
                default:
                    break;
            }

            invalidate();

        }catch(NullPointerException ex) {
            ex.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException ex){
            ex.printStackTrace();
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Packs the three channels into an opaque ARGB int; masking keeps each channel in its own
     * byte, e.g. (255, 128, 0) gives 0xFFFF8000.
     */
    public int argbColor(int red, int green, int blue){
        return (0xFF000000 | (red << 16) & 0xFF0000 | (green << 8) & 0xFF00 | blue & 0xFF);
    }

    /**
     * Drops the shared buffers, paints, path and action list; fillBitmap, outlineBitmap, width and
     * height stay set, and initBuffers must run again before the view is used.
     */
    public void release(){

        context = null;

        viewRect = null;
        strokePath = null;
        strokePaint = null;

        blackPaint = null;

        pixels = null;
        outlineMask = null;

        actions.clear();
        actions = null;

        bitmapPaint = null;
        identityMatrix = null;
        canvas = null;
        maskPaint = null;


    }
}

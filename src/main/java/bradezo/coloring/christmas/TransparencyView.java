/*
 * Draws a preview of one ink stroke: a 100 px round-capped horizontal line, on white, across the
 * middle of the area above the number picker. The paint, the size and the bitmap are static and
 * shared with TransparencyMain, which sets the paint's color and alpha after PuzzleViewInit.
 */
package bradezo.coloring.christmas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

public class TransparencyView extends View {
    public static Paint mPaint;
    static int Height, Width;
    static Canvas mCanvas;
    static Bitmap mBitmap;
    boolean isAlreadyMesured = false;

    static public void PuzzleViewInit() {
        final ViewGroup.LayoutParams lp = Objects.requireNonNull(TransparencyMain.numberPickerPtr.get()).getLayoutParams();
        // With a 1920 px tall screen and a 420 px picker, Height is 1500 and the line is drawn at
        // y = 750.
        Height = GetScreenResolution.GetDispMetrics().heightPixels - lp.height;
        Width = GetScreenResolution.GetDispMetrics().widthPixels;

        mPaint = null;
        mCanvas = null;
        mBitmap = null;
        System.gc();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(100);
        mPaint.setAlpha(GamesData.inkDensity);
    }

    public TransparencyView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // mBitmap is only checked here and is not drawn; nothing is painted until
            // onSizeChanged has created it.
            if (TransparencyView.mBitmap != null) {
                canvas.drawColor(Color.WHITE);
                canvas.drawLine(0, Height / 2.0F, Width, Height / 2.0F,
                        mPaint);
            }
        } catch (NullPointerException e) {
            Log.d("ERRORRRRRRRRRRRR", "Null PointerException");
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size falls back to the stored screen-based size. The bitmap and canvas are made
        // once per view instance.
        if (w == 0 || h == 0) {
            w = Width; h = Height;
        }
            super.onSizeChanged(w, h, oldw, oldh);
        if (!isAlreadyMesured) {
            try {
                TransparencyView.mBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);
                TransparencyView.mCanvas = new Canvas(TransparencyView.mBitmap);
                TransparencyView.mCanvas.drawColor(Color.WHITE);
                isAlreadyMesured = true;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}

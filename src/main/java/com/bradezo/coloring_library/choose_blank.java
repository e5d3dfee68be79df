/*
 * Builds a grid of thumbnails from the id list that listedIds picks for the current fill mode. A
 * tap writes the choice into BlankMain's static state before the screen closes. Each getView call
 * decodes a thumbnail and draws it into a fresh 120 x 200 bitmap. A static isLevelChanged flag
 * makes onResume refresh the grid, and onDestroy detaches and clears the thumbnails still on
 * screen.
 */
package com.bradezo.coloring_library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bradezo.framework_library.BitmapUtils;
import com.bradezo.framework_library.DisplayUtils;

import java.util.ArrayList;

/**
 * Grid of the stamp patterns, or of the shader tiles when AppSettings.fillMode is shader. Picking
 * one sets the stamp or the stroke's shader, refreshes the blank view and returns RESULT_OK.
 */
public class choose_blank extends Activity {

    /**
     * Static so that other code can ask for a refresh; onResume clears it before reloading the
     * adapter.
     */
    public static boolean isLevelChanged = false;
    int rewardedPos;
    private ImageAdapter adapter;
    private GridView gridView;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.choose_book);
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);

        /**
         * On Click event for Single Gridview Item
         * */
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            // The shader branch decodes the whole tile on each tap and repeats it on both axes, so
            // the stroke paints the tile over and over. The pattern branch stores the index and
            // then calls loadBrushBitmap.
            if (AppSettings.fillMode == AppSettings.FillMode.shader) {
                BlankMain.shaderIndex = position;
                BlankView.strokePaint.setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), BlankMain.shaderIds.get(position)),
                        BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT));
            } else {
                BlankMain.patternIndex = position;
                BlankMain.loadBrushBitmap();
            }

            // Redraws the blank view so the new stroke appears when this screen closes.
            BlankMain.blankView.invalidate();

            Intent returnIntent = new Intent();
            // The handler always returns RESULT_OK, with the extra "result" set to 0.
            returnIntent.putExtra("result", 0);
            setResult(RESULT_OK, returnIntent);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLevelChanged) {
            isLevelChanged = false;
            adapter.notifyDataSetChanged();
            // Setting the adapter again after notifyDataSetChanged makes the grid rebuild all of
            // its cells.
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        imageView = null;

        GridView gv = (GridView) findViewById(R.id.gridview);

        // getCount counts every item, but getChildAt returns only the on-screen cells and null
        // beyond them, which the null check skips.
        int count = gv.getCount();
        for (int i = 0; i < count; i++) {
            ImageView imgview = (ImageView) gv.getChildAt(i);
            if (imgview != null) {
                if (imgview.getDrawable() != null) {
                    imgview.getDrawable().setCallback(null);
                    imgview.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Read on every call, so the count and the thumbnails follow fillMode as it is at that moment.
     */
    static ArrayList<Integer> listedIds() {
        return AppSettings.fillMode == AppSettings.FillMode.shader ? BlankMain.shaderIds : BlankMain.patternIds;
    }

    public class ImageAdapter extends BaseAdapter {
        private final Context context;

        // Constructor
        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One cell per id in the list for the current mode; an empty list gives an empty grid.
            return listedIds().size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int width;

            // Cells are square and a quarter of the screen width: 270 px on a 1080 px screen.
            width = DisplayUtils.getMetrics(getWindowManager()).widthPixels / 4;

            // A recycled cell keeps its size and scale settings, so only a new cell is configured.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(width, width));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) convertView;
            }
            Resources r = context.getResources();

            // Decodes to about 120 x 200 and then scales to exactly that size, whatever the
            // proportions of the source.
            Bitmap b = BitmapUtils.decodeSampledBitmap(r, listedIds().get(position), 120, 200);
            Bitmap b1 = Bitmap.createScaledBitmap(b, 120, 200, true);

            Bitmap bMiniLock = BitmapUtils.decodeSampledBitmap(r, R.drawable.lock, 128, 128);
            Bitmap bMiniLockScaled = Bitmap.createScaledBitmap(bMiniLock, 64, 64, true);

            Bitmap mutableBitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
            // setBitmap retargets the canvas, so b1 is drawn onto the new ARGB_8888 bitmap that
            // the cell then shows.
            Canvas canvas = new Canvas(b1);
            canvas.setBitmap(mutableBitmap);
            canvas.drawBitmap(b1, 0, 0, null);

            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setAntiAlias(true);
            paint.setTextSize(width * 9 / 30.0F);
            paint.setStrokeWidth(20);
            paint.setTextAlign(Paint.Align.CENTER);

            imageView.setImageDrawable(new BitmapDrawable(imageView.getContext().getResources(), mutableBitmap));

            return imageView;
        }
    }
}

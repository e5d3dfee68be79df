/*
 * Shows a number picker for ink density above a preview that draws one thick stroke with the
 * chosen alpha. onCreate sizes the control area and stores the picker where
 * TransparencyView.PuzzleViewInit can read it. It also wires picker changes to
 * GamesData.inkDensity and the shared paint's alpha, and redraws the preview after each change.
 */
package bradezo.coloring.christmas;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

public class TransparencyMain extends Activity {
    /**
     * Read by TransparencyView.PuzzleViewInit on the same thread, which is why onCreate stores the
     * picker here before calling that method.
     */
    public static final ThreadLocal<NumberPicker> numberPickerPtr = new ThreadLocal<NumberPicker>();

    public void setContext(NumberPicker x) {
        numberPickerPtr.set(x);
    }
    public static int[] DrawColor = {Color.RED, Color.GREEN, Color.BLUE};
    public static int ActiveColorInd;
    public static int ActiveInd = 0;
    NumberPicker np;
    TransparencyView puzzleView;
    Configuration PortraitConfig;

    private void SetContentViewAD() {
        setContentView(R.layout.transparency);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns labels from start up to stop in steps of step. Integer division drops a partial last
     * step, so 0, 25, 10 gives 0, 10, 20. step must not be 0.
     */
    public String[] getArrayWithSteps(int start, int stop, int step) {

        int pData = (stop - start) / step + 1;
        String[] mStringArray = new String[pData];

        for (int index = 0; index < pData; index++) {
            mStringArray[index] = String.valueOf(index * step + start);
        }

        return mStringArray;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        PortraitConfig = getResources().getConfiguration();

        System.gc();

        // Called with the window manager before PuzzleViewInit uses the form that takes no
        // argument.
        GetScreenResolution.GetDispMetrics(getWindowManager());

        ActiveInd = 0;

        SetContentViewAD();

        // Index 0 picks red from DrawColor for the preview.
        ActiveColorInd = 0;

        puzzleView = findViewById(R.id.puzzle);

        np = findViewById(R.id.np);
        setContext(np);

        ViewGroup.LayoutParams controlParam = ((RelativeLayout) findViewById(R.id.control_view)).getLayoutParams();
        // The control area is 160 dp when canFit reports room for 728, and 150 dp otherwise. The
        // picker takes the same height, which PuzzleViewInit subtracts from the screen height.
        if (AdProvider.canFit(728, getResources()))
            controlParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        else
            controlParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        np.getLayoutParams().height = controlParam.height;

        np.setMinValue(0);
        np.setMaxValue(24);
        String[] nums = getArrayWithSteps(15, 255, 10);
        np.setDisplayedValues(nums);
        np.setWrapSelectorWheel(true);
        // Index i stands for the inkDensity it shows, i * 10 + 15, so 0..24 covers 15..255; 255
        // maps back to 24.
        np.setValue((GamesData.inkDensity - 15) / 10);

        np.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Picking index 7 sets the density to 7 * 10 + 15 = 85 and redraws the line at that
            // alpha.
            GamesData.inkDensity = newVal * 10 + 15;
            TransparencyView.mPaint.setAlpha(GamesData.inkDensity);
            puzzleView.invalidate();
        });

        // PuzzleViewInit reads the picker height through numberPickerPtr, so setContext and the
        // height must come first. It also replaces mPaint, so the color is set after it, and the
        // density after the color, which makes the paint opaque.
        TransparencyView.PuzzleViewInit();
        TransparencyView.mPaint.setColor(DrawColor[ActiveColorInd]);
        TransparencyView.mPaint.setAlpha(GamesData.inkDensity);
        puzzleView.invalidate();
    }
}

/*
 * Shows a small floating button over other apps that runs the pending expansion command on tap and
 * moves with the finger otherwise. Each touch goes first to a GestureDetector; a completed single
 * tap is dispatched by pendingAction to the ExpansionListener, and any other event drives the
 * drag, which writes the new position to preferences on every move. The constructor restores the
 * saved position and inflates the view, while hide detaches it, resets pendingAction and notifies
 * the callback. Nothing in this class adds rootView to the window manager or sets isShowing to
 * true, and hide only acts once isShowing is true.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;

import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_COMMAND_SHOW_EXPAND_BUTTON;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_COMMAND_SHOW_UNDO_BUTTON;

public class FabOverlay extends OverlayWindow implements View.OnTouchListener {
    public static final String TAG = FabOverlay.class.getSimpleName();
    public Context context;
    public ImageView fabView;
    public RelativeLayout rootView;
    public DisplayMetrics metrics = new DisplayMetrics();
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    /**
     * Command the next tap runs; 8004 is checked explicitly as the value for which taps do
     * nothing, and hide restores it.
     */
    public int pendingAction = 8004;
    public boolean isShowing = false;
    /**
     * Window position and raw touch point captured at ACTION_DOWN; each move is offset from these
     * rather than from the previous move, so rounding does not build up.
     */
    private int startX = 0;
    private int startY = 0;
    private float touchStartRawX = 0;
    private float touchStartRawY = 0;
    private AppPreferences prefs;
    private GestureDetector gestureDetector;
    private ExpansionListener callback;

    public FabOverlay(Context context, ExpansionListener callback) {
        // Throws only when both arguments are null.
        if (context == null && callback == null) throw new IllegalArgumentException();

        this.context = context;
        this.callback = callback;
        prefs = AppPreferences.getInstance(context);
        gestureDetector = new GestureDetector(context, new GestureListener());

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Wrap-content window layered as an accessibility overlay on Marshmallow and later,
        // otherwise as a priority phone window; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.isSdkAtLeast(Build.VERSION_CODES.M) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are pixel offsets from the screen's top-left corner, so
        // the stored coordinates map directly onto the window position.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = prefs.indicatorHeadX;
        layoutParams.y = prefs.indicatorHeadY;

        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.overlay_fab_layout, null);
        fabView = rootView.findViewById(R.id.overlayFab);

        // Clips the image to the view's outline, so its drawing follows the shape of the
        // background.
        fabView.setClipToOutline(true);

        fabView.setOnTouchListener(this);
    }

    public static void prepare() {
    }

    @Override
    public final void hide() {
        // Guarded so removeView is only called while the view is attached; WindowManager throws
        // for a view it does not hold.
        if (isShowing) {
            windowManager.removeView(rootView);
            isShowing = false;
            pendingAction = 8004;
            callback.onOverlayRemoved();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector reports true for a finished single tap because GestureListener returns true
        // from onSingleTapUp; ACTION_DOWN gets false from the default onDown, so it falls into the
        // drag branch and records the start point.
        if (gestureDetector.onTouchEvent(motionEvent)) {
            if (callback != null && pendingAction != 8004) {
                // Expand and undo leave the button on screen, while opening the phrase list or the
                // suggestion window also hides it.
                switch (pendingAction) {
                    case OUI_COMMAND_SHOW_EXPAND_BUTTON:
                        callback.applyLastReplacement();
                        break;
                    case OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON:
                        callback.openMatchedPhraseList();
                        hide();
                        break;
                    case OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON:
                        callback.openSuggestionList();
                        hide();
                        break;
                    case OUI_COMMAND_SHOW_UNDO_BUTTON:
                        callback.performUndo();
                        break;
                }
            }
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    touchStartRawX = motionEvent.getRawX();
                    touchStartRawY = motionEvent.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: window at x 300, finger pressed at raw x 500 and now at 560 gives x
                    // 360.
                    int x = startX + (int) (motionEvent.getRawX() - touchStartRawX);
                    int y = startY + (int) (motionEvent.getRawY() - touchStartRawY);
                    // Clamps only against the right and bottom edges, using display metrics read
                    // once in the constructor.
                    x = x >= metrics.widthPixels ? metrics.widthPixels : x;
                    y = y >= metrics.heightPixels ? metrics.heightPixels : y;
                    layoutParams.x = x;
                    layoutParams.y = y;

                    // Written on every move event rather than on release.
                    prefs.putInt("X_FOR_INDICATOR_HEAD", layoutParams.x);
                    prefs.putInt("Y_FOR_INDICATOR_HEAD", layoutParams.y);

                    // Changing layoutParams alone does not move an attached window; this call
                    // applies the new x and y.
                    windowManager.updateViewLayout(rootView, layoutParams);
                    return true;
            }
        }

        // A tap also ends here, so after its command runs the event is reported as not consumed.
        return false;
    }

    /**
     * Supplies the tap result onTouch relies on: returning true from onSingleTapUp is what makes
     * onTouchEvent report the tap.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

}

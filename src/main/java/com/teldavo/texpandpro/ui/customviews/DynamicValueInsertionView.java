/*
 * Shows a row of trigger buttons (day, month, year, hour, misc and a Tasker button) that open
 * popups of value buttons built from the anchors AnchorParser supplies. The gesture is
 * press-and-slide. Touching a trigger shows its popup, and the trigger keeps receiving the move
 * and up events, which it forwards to the popup's content view. That view's listener hit-tests the
 * finger's screen position against the popup buttons and highlights the one under it while moving.
 * On release it passes that button's PhraseSnapshot to the AnchorSelectionListener. Integer view
 * tags tie each trigger and popup layout to its PopupWindow field.
 */
package com.teldavo.texpandpro.ui.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.state.PhraseSnapshot;

import java.util.ArrayList;
import java.util.List;

public class DynamicValueInsertionView extends LinearLayout {
    static final String TAG = DynamicValueInsertionView.class.getSimpleName();
    /**
     * Holds the fifteen anchors, split by position in the parser's list into five groups of 3, 3,
     * 2, 3 and 4, one per popup.
     */
    private final List<PhraseSnapshot> dayValues = new ArrayList<>();
    private final List<PhraseSnapshot> monthValues = new ArrayList<>();
    private final List<PhraseSnapshot> yearValues = new ArrayList<>();
    private final List<PhraseSnapshot> hourValues = new ArrayList<>();
    private final List<PhraseSnapshot> miscValues = new ArrayList<>();
    private Context context;
    private Button dayButton;
    private Button monthButton;
    private Button yearButton;
    private Button hourButton;
    private Button miscButton;
    private Button taskerButton;
    /**
     * There is one popup per trigger group; both touch listeners look these up by the tag of the
     * view they are attached to.
     */
    PopupWindow dayPopup;
    PopupWindow monthPopup;
    PopupWindow yearPopup;
    PopupWindow hourPopup;
    PopupWindow miscPopup;
    private AnchorSelectionListener anchorCallback;
    private TriggerTouchListener triggerListener;
    private PopupTouchListener popupListener;

    public DynamicValueInsertionView(Context context) {
        super(context);
        init(context);
    }

    public DynamicValueInsertionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicValueInsertionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DynamicValueInsertionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setElevation(4f);
        popupListener = new PopupTouchListener();
        triggerListener = new TriggerTouchListener();
        // This list needs at least fifteen entries, because indexes 0 to 14 are read below; a
        // shorter list throws IndexOutOfBoundsException.
        List<PhraseSnapshot> anchors = AnchorParser.getInstance(context).getAnchors();

        dayValues.add(anchors.get(0));
        dayValues.add(anchors.get(1));
        dayValues.add(anchors.get(2));
        monthValues.add(anchors.get(3));
        monthValues.add(anchors.get(4));
        monthValues.add(anchors.get(5));
        yearValues.add(anchors.get(6));
        yearValues.add(anchors.get(7));
        hourValues.add(anchors.get(8));
        hourValues.add(anchors.get(9));
        hourValues.add(anchors.get(10));
        miscValues.add(anchors.get(11));
        miscValues.add(anchors.get(12));
        miscValues.add(anchors.get(13));
        miscValues.add(anchors.get(14));

        // The trigger buttons must exist before populatePopup runs, since it attaches the trigger
        // listener to each of them.
        setUpDynamicValueButtons(R.layout.dynamic_value_button_layout);

        dayPopup = new PopupWindow(this.context);
        monthPopup = new PopupWindow(this.context);
        yearPopup = new PopupWindow(this.context);
        hourPopup = new PopupWindow(this.context);
        miscPopup = new PopupWindow(this.context);

        LinearLayout dayLayout = new LinearLayout(this.context);
        LinearLayout monthLayout = new LinearLayout(this.context);
        LinearLayout yearLayout = new LinearLayout(this.context);
        LinearLayout hourLayout = new LinearLayout(this.context);
        LinearLayout miscLayout = new LinearLayout(this.context);

        // popup layouts are tagged 5-9, their trigger buttons 0-4
        dayLayout.setTag(5);
        monthLayout.setTag(6);
        yearLayout.setTag(7);
        hourLayout.setTag(8);
        miscLayout.setTag(9);

        // Each call pairs a group's values with its trigger button and its PopupWindow. The layout
        // tags set above are what PopupTouchListener maps back to these windows.
        populatePopup(dayLayout, dayValues, dayButton, dayPopup);
        populatePopup(monthLayout, monthValues, monthButton, monthPopup);
        populatePopup(yearLayout, yearValues, yearButton, yearPopup);
        populatePopup(hourLayout, hourValues, hourButton, hourPopup);
        populatePopup(miscLayout, miscValues, miscButton, miscPopup);
    }

    /**
     * Fills the layout with one button per value, storing the PhraseSnapshot in the button's tag
     * so handlePopupTouch can report it on release. It then wires both touch listeners and
     * installs the layout as the popup's content.
     */
    private void populatePopup(LinearLayout layout, List<PhraseSnapshot> values, Button trigger, PopupWindow popup) {
        popup.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.generic_idle_bg, context.getTheme()));
        popup.setElevation(1.8f);
        for (PhraseSnapshot value : values) {
            Button button = (Button) LayoutInflater.from(context)
                    .inflate(R.layout.dynamic_value_button_layout, layout, false);
            button.setText(value.insertionNameId);
            button.setTag(value);
            layout.addView(button);
        }
        trigger.setOnTouchListener(triggerListener);
        layout.setOnTouchListener(popupListener);
        popup.setContentView(layout);
        setPopupWindowDimensions(popup);
    }

    private void showPopup(PopupWindow popup, View anchor) {
        // showAsDropDown places the popup below the anchor, and this negative offset lifts it by
        // twice this view's height plus 15 px. With a 48 px high row the offset is -111.
        final int offset = -(getHeight() * 2) - 15;
        popup.showAsDropDown(anchor, getPaddingLeft(), offset);
    }

    private void setPopupWindowDimensions(PopupWindow popup) {
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        popup.setWidth(LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
    }

    private void setUpDynamicValueButtons(int layout) {
        dayButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);
        monthButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);
        yearButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);
        hourButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);
        miscButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);
        // The sixth button gets no tag and no touch listener; its click goes straight to
        // onTaskerRequested when a callback is set.
        taskerButton = (Button) LayoutInflater.from(context)
                .inflate(layout, this, false);

        dayButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_day_name));
        monthButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_month_name));
        yearButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_year_name));
        hourButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_hour_name));
        miscButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_Misc_name));
        taskerButton.setText(getResources().getString(R.string.dynamic_value_trigger_button_tasker_name));

        dayButton.setTag(0);
        monthButton.setTag(1);
        yearButton.setTag(2);
        hourButton.setTag(3);
        miscButton.setTag(4);

        taskerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anchorCallback != null) {
                    anchorCallback.onTaskerRequested();
                }
            }
        });

        addView(dayButton);
        addView(monthButton);
        addView(yearButton);
        addView(hourButton);
        addView(miscButton);
        addView(taskerButton);
    }

    /**
     * Hit-tests in screen coordinates, so it handles events forwarded from a trigger button as
     * well as events that start in the popup. Every child of the content view is cast to Button.
     * ACTION_DOWN only claims the gesture, and ACTION_MOVE activates the buttons under the finger
     * and deactivates the rest. ACTION_UP reports each button under the finger and clears all
     * highlights. Other actions return false.
     */
    public final boolean handlePopupTouch(final PopupWindow window, MotionEvent event) {
        boolean handled = false;

        final LinearLayout layout = (LinearLayout) window.getContentView();

        // Raw coordinates are screen-relative, unlike getX and getY, which are relative to
        // whichever view received the event.
        final int eventX = (int) event.getRawX();
        final int eventY = (int) event.getRawY();

        List<Pair<Button, Boolean>> bounds = new ArrayList<>();

        // get the number of buttons you have
        final int childCount = layout.getChildCount();

        // loop through the buttons to see if any are pressed
        Log.d(TAG, "getButtonInBounds: looking for in bound button...");

        Rect rect = new Rect();
        int[] coordinates = new int[2];

        for (int index = 0; index < childCount; index++) {
            Button button = (Button) layout.getChildAt(index);

            // get the drawing rectangle of the button
            button.getDrawingRect(rect);

            // get the location on the screen
            button.getLocationOnScreen(coordinates);

            // change the rectangle to new
            rect.offset(coordinates[0], coordinates[1]);

            Log.d(TAG, String.format("getButtonInBounds: Event is at x:%d and y:%d and Button %d is at x:%d and y:%d",
                    eventX, eventY, index, coordinates[0], coordinates[1]));

            // The rect began in the button's own coordinates and is now shifted to its screen
            // position, so it matches the raw event point. For example, a 0..200 by 0..100 rect at
            // screen (40, 900) becomes 40..240 by 900..1000, and Rect.contains excludes the right
            // and bottom edges.
            if (rect.contains(eventX, eventY)) {
                Log.d(TAG, "getButtonInBounds: found one!");
                bounds.add(new Pair<>(button, true));
            } else {
                bounds.add(new Pair<>(button, false));
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handled = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (Pair<Button, Boolean> pair : bounds) {
                    if (pair.second) {
                        pair.first.setActivated(true);
                    } else {
                        pair.first.setActivated(false);
                    }
                }
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                for (Pair<Button, Boolean> pair : bounds) {
                    if (pair.second) {
                        if (anchorCallback != null) {
                            anchorCallback.onAnchorSelected((PhraseSnapshot) pair.first.getTag());
                        }
                    }
                    pair.first.setActivated(false);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled;
    }

    /**
     * The trigger keeps the touch stream after ACTION_DOWN, so move and up events are forwarded to
     * the popup's content view, where PopupTouchListener hit-tests them against the popup buttons.
     */
    public final boolean handleTriggerTouch(final PopupWindow window, View view, MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                showPopup(window, view);
                view.setActivated(true);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                view.setActivated(true);
                // pass the view to the current popup and it will handle it
                window.getContentView().dispatchTouchEvent(event);
                // Called again on each move, after the event has been forwarded, while the trigger
                // stays activated under the finger.
                showPopup(window, view);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                view.setActivated(false);
                // Forwarded before dismiss so the popup's buttons are still on screen when the
                // release is hit-tested and the selection reported.
                window.getContentView().dispatchTouchEvent(event);
                // dismiss the popup
                window.dismiss();
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled;
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one. With none set, popup
     * selections and Tasker clicks are dropped.
     */
    public void setOnAnchorSelectedCallback(AnchorSelectionListener callback) {
        anchorCallback = callback;
    }

    /**
     * Receives the PhraseSnapshot chosen from a popup, or the Tasker button's request.
     */
    public interface AnchorSelectionListener {
        void onAnchorSelected(PhraseSnapshot replacement);

        void onTaskerRequested();
    }

    /**
     * Attached to each popup content layout. Its tag (5 to 9) picks the window whose buttons
     * handlePopupTouch tests, and any other tag leaves the event unhandled.
     */
    private final class PopupTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "onTouch: pressing popup window buttons");
            boolean handled = false;
            handled = handlePopUpWindow((int) v.getTag(), event);
            return handled;
        }

        private boolean handlePopUpWindow(int tag, MotionEvent event) {
            boolean handled = false;
            Log.d(TAG, "handlePopUpWindow: handling popup windows...");
            PopupWindow popup = null;
            switch (tag) {
                case 5: {
                    Log.d(TAG, "handlePopUpWindow: handling day popup window ");
                    popup = dayPopup;
                    break;
                }
                case 6: {
                    popup = monthPopup;
                    break;
                }
                case 7: {
                    popup = yearPopup;
                    break;
                }
                case 8: {
                    popup = hourPopup;
                    break;
                }
                case 9: {
                    popup = miscPopup;
                    break;
                }
                default: {
                    return false;
                }
            }

            handled = handlePopupTouch(popup, event);
            return handled;
        }
    }

    /**
     * Attached to the five trigger buttons; tags 0 to 4 select the matching popup, and any other
     * tag returns false.
     */
    private final class TriggerTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.d(TAG, "onTouch: pressing trigger buttons");
            boolean handled = false;
            int tag = (int) view.getTag();
            PopupWindow popup = null;
            switch (tag) {
                case 0: {
                    popup = dayPopup;
                    break;
                }
                case 1: {
                    popup = monthPopup;
                    break;
                }
                case 2: {
                    popup = yearPopup;
                    break;
                }
                case 3: {
                    popup = hourPopup;
                    break;
                }
                case 4: {
                    popup = miscPopup;
                    break;
                }
                default: {
                    return false;
                }
            }
            handled = handleTriggerTouch(popup, view, event);
            return handled;
        }
    }
}

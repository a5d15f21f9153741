/*
 * Live phrase search. Each edit of the toolbar's search field runs a LIKE query on shortcut and
 * phrase text and hands the matches to the list adapter. A long press starts a selection action
 * mode. Taps then toggle entries in selectedPhrases, keyed by adapter position. With one phrase
 * selected, three check items edit that phrase's flags and save it. The delete item opens
 * DeleteConfirmDialog, which reads the same selection from the activity, deletes it, reruns the
 * current query and ends the mode.
 */
package com.teldavo.texpandpro.ui.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.adapters.PhraseActionListener;
import com.teldavo.texpandpro.adapters.PhraseListAdapter;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.customviews.AutoFitRecyclerView;
import com.teldavo.texpandpro.utils.ListDividerDecoration;

public class SearchActivity extends AppCompatActivity implements ActionMode.Callback, PhraseActionListener {

    public static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Package-visible, like database, so DeleteConfirmDialog can reach it through its host
     * activity.
     */
    PhraseListAdapter adapter;
    PhraseRepository database;
    private AutoFitRecyclerView resultsView;
    private EditText searchEditText;
    private ActionMode actionMode;
    /**
     * Keys are positions in the currently shown results, not phrase ids.
     */
    private SparseArray<Phrase> selectedPhrases = new SparseArray<>();
    /**
     * Set true in onCreateActionMode when the selection menu is built, and set false again in
     * onDestroyActionMode.
     */
    private boolean inActionMode = false;
    private RelativeLayout emptyView;
    private CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Valid because setSupportActionBar has just installed the toolbar. The title is cleared
        // so the search field added below is the only content in the toolbar.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setTitle("");

        LinearLayout layout = new LinearLayout(this);

        // This container fills the toolbar and holds the inflated search field.
        android.support.v7.widget.Toolbar.LayoutParams layoutParams = new android.support.v7.widget.Toolbar.LayoutParams(
                android.support.v7.widget.Toolbar.LayoutParams.MATCH_PARENT,
                android.support.v7.widget.Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layout.setLayoutParams(layoutParams);

        searchEditText = (EditText) LayoutInflater.from(this).inflate(R.layout.search_view_edittext, null);

        // tv is fresh, so tv.data is 0 here. The action bar height is read from the theme, with -1
        // as the default when it is not set. -1 equals MATCH_PARENT, so the field then fills its
        // parent's height.
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{android.R.attr.actionBarSize};
        TypedArray styledAttributes = obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();

        // Width 0 with weight 1 makes the field take all the horizontal space left in the
        // container.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, actionBarHeight);
        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutParams.weight = 1.0f;

        searchEditText.setLayoutParams(linearLayoutParams);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The typed text is wrapped in % on both sides so it can match anywhere. For
                // example, "ad" becomes %ad% for both shortcut and phrase, and the results are
                // ordered by shortcut. A % or _ typed by the user also acts as a LIKE wildcard.
                String query = "shortcut LIKE ? or phrase LIKE ? ";
                String[] selectionArgs = new String[]{"%" + s.toString() + "%", "%" + s.toString() + "%"};

                // Whitespace-only input such as "  " empties the list instead of querying.
                if (s.toString() != null && s.toString().trim().isEmpty()) {
                    adapter.setPhrases(new SparseArray<Phrase>());
                } else {
                    adapter.setPhrases(database.queryPhrases(query, selectionArgs, "shortcut"));
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is handled. It returns true just for a blank query; after a
                // real search it returns false, so the default editor action still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = "shortcut LIKE ? or phrase LIKE ? ";
                    String[] selectionArgs = new String[]{"%" + v.getText() + "%", "%" + v.getText() + "%"};

                    if (v.getText() != null && v.getText().toString().trim().isEmpty()) {
                        adapter.setPhrases(new SparseArray<Phrase>());
                        return true;
                    } else {
                        adapter.setPhrases(database.queryPhrases(query, selectionArgs, "shortcut"));
                    }
                }
                return false;
            }
        });

        // Focus goes to the search field as soon as the screen opens.
        searchEditText.requestFocus();

        layout.addView(searchEditText);

        toolbar.addView(layout);

        resultsView = findViewById(R.id.searchResult);
        emptyView = findViewById(R.id.emptyView);
        rootLayout = findViewById(R.id.rootCoordinatorLayout);

        resultsView.setEmptyView(emptyView);

        database = PhraseRepository.getInstance(getApplicationContext());

        // The adapter starts empty and reports taps back to onPhraseAction, because this activity
        // is passed in as its listener.
        adapter = new PhraseListAdapter(new SparseArray<Phrase>(), getApplicationContext(), this);
        resultsView.addItemDecoration(new ListDividerDecoration(this));
        resultsView.setAdapter(adapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPhraseAction(Phrase phrase, int position, boolean longPress) {
        // A long press starts selection mode
        if (longPress && !inActionMode) {
            // If startSupportActionMode calls onCreateActionMode during this call, inActionMode is
            // already true below and the pressed item becomes the first selection.
            actionMode = getDelegate().startSupportActionMode(this);
        }

        if (inActionMode) {
            boolean itemSelected;

            // A tap toggles the position: an absent key is added and highlighted, a present one is
            // removed and unhighlighted.
            Phrase selectedPhrase = selectedPhrases.get(position, null);

            if (selectedPhrase != null) {
                itemSelected = true;
            } else {
                itemSelected = false;
            }

            if (!itemSelected) {
                Log.d(TAG, String.format("itemSelected: item %d wasn't selected adding it to selection", position));

                selectedPhrases.put(position, phrase);
                adapter.selectItem(position);
            } else {
                Log.d(TAG, String.format("itemSelected: item %d wasn't selected removing from selection", position));

                selectedPhrases.delete(position);
                adapter.deselectItem(position);
            }

            int selectedCount = selectedPhrases.size();

            // With exactly one selection, the three option checkboxes are shown and checked from
            // the flags of the phrase that stays selected. For list phrases they are left untouched.
            if (selectedCount == 1) {
                // phrase is re-read from the one remaining selection, which may not be the tapped
                // item. For example, select 3 and 5, then tap 5 again: the size is 1 and phrase
                // becomes item 3.
                phrase = selectedPhrases.valueAt(0);


                if (actionMode != null && !phrase.is_list) {
                    actionMode.getMenu().findItem(R.id.expandsImmediatelyCheckMenu)
                            .setChecked(phrase.expands_immediately).setVisible(true);
                    actionMode.getMenu().findItem(R.id.expandWithinWordsCheckMenu)
                            .setChecked(phrase.expands_within_word).setVisible(true);
                    actionMode.getMenu().findItem(R.id.disableSmartCaseCheckMenu)
                            .setChecked(phrase.disable_smart_case).setVisible(true);
                }


                actionMode.setTitle(String.valueOf(selectedCount));
            } else if (selectedCount > 1) {
                // With two or more selected the check items are hidden, because
                // onActionItemClicked applies them only to a single phrase.
                if (actionMode != null) {
                    actionMode.getMenu().findItem(R.id.expandsImmediatelyCheckMenu).setVisible(false);
                    actionMode.getMenu().findItem(R.id.expandWithinWordsCheckMenu).setVisible(false);
                    actionMode.getMenu().findItem(R.id.disableSmartCaseCheckMenu).setVisible(false);
                }

                actionMode.setTitle(String.valueOf(selectedCount));
            } else {
                // Removing the last selection ends the mode; onDestroyActionMode then clears the
                // flag and the highlights. This branch returns true directly instead of reading
                // inActionMode.
                actionMode.finish();
                return true;
            }
        }

        // Outside selection mode a plain tap returns false.
        return inActionMode;
    }

    /**
     * The database write and the clearing of selectedPhrases happen in the snackbar's onShown
     * callback, so they run only after the snackbar appears. actionMode.finish() runs immediately,
     * without waiting for that callback.
     */
    private void updatePhrase(final Phrase phrase) {
        Snackbar.make(rootLayout, getString(R.string.phrase_updated), Snackbar.LENGTH_SHORT)
                .addCallback(new BaseTransientBottomBar.BaseCallback() {
                    @Override
                    public void onShown(Object transientBottomBar) {
                        // phrase is the same object stored in selectedPhrases, already changed by
                        // onActionItemClicked.
                        database.updatePhrase(phrase);
                        selectedPhrases.clear();
                        super.onShown(transientBottomBar);
                    }
                }).show();

        actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Reuses the add-phrase menu. Delete is shown, and the description and discard items are
        // hidden.
        getMenuInflater().inflate(R.menu.menu_add_phrase, menu);
        menu.findItem(R.id.deletePhraseMenuItem).setVisible(true);
        menu.findItem(R.id.addDescription).setVisible(false);
        menu.findItem(R.id.discard).setVisible(false);

        inActionMode = true;
        // Each new mode starts with an empty selection, which drops entries left from an earlier
        // mode that ended without a save or delete.
        selectedPhrases.clear();

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false leaves the menu as built; check-item visibility is changed directly from
        // onPhraseAction.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // The check state is flipped before it is read, so the phrase receives the new value. For
        // example, clicking an unchecked expands-immediately item sets expands_immediately to
        // true.
        if (item.isCheckable()) {
            item.setChecked(!item.isChecked());
        }
        switch (item.getItemId()) {
            case R.id.deletePhraseMenuItem:
                DeleteConfirmDialog dialog = new DeleteConfirmDialog();
                dialog.show(getFragmentManager(), null);
                break;
            case R.id.expandsImmediatelyCheckMenu:
                // keyAt(0) gives the single selected position, and get returns the phrase stored
                // under it.
                if (selectedPhrases.size() == 1) {
                    int selectedPosition = selectedPhrases.keyAt(0);

                    Phrase phrase = selectedPhrases.get(selectedPosition);

                    if (phrase != null) {
                        phrase.expands_immediately = item.isChecked();
                        updatePhrase(phrase);
                    }
                }
                break;
            case R.id.expandWithinWordsCheckMenu:
                if (selectedPhrases.size() == 1) {
                    int selectedPosition = selectedPhrases.keyAt(0);

                    Phrase phrase = selectedPhrases.get(selectedPosition);

                    if (phrase != null) {
                        phrase.expands_within_word = item.isChecked();
                        updatePhrase(phrase);
                    }
                }
                break;
            case R.id.disableSmartCaseCheckMenu:
                if (selectedPhrases.size() == 1) {
                    int selectedPosition = selectedPhrases.keyAt(0);

                    Phrase phrase = selectedPhrases.get(selectedPosition);

                    if (phrase != null) {
                        phrase.disable_smart_case = item.isChecked();
                        updatePhrase(phrase);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Clears the mode flag and the adapter's highlights. selectedPhrases itself is emptied in onCreateActionMode
     * when the next mode starts, or in updatePhrase.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        inActionMode = false;
        adapter.clearSelection();
    }

    /**
     * Static and nested, so it reaches the selection and the database by casting getActivity() to
     * SearchActivity. It must be shown from that activity.
     */
    public static final class DeleteConfirmDialog extends DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated activity has no selection or action mode, so the prompt for the old
            // selection is closed rather than restored.
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The count is read when the dialog is built. For example, 3 selected gives
            // delete_n_items formatted with 3; 1 or 0 gives the single-item message.
            int selectedCount = ((SearchActivity) getActivity()).selectedPhrases.size();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            String message;

            if (selectedCount > 1) {
                message = String.format(getString(R.string.delete_n_items), selectedCount);
            } else {
                message = getString(R.string.delete_item);
            }

            builder.setMessage(message);

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SearchActivity activity = ((SearchActivity) getActivity());

                    // The current search text is reused so the refreshed list matches what the
                    // text watcher would show, with the same %text% pattern.
                    String query = activity.searchEditText.getText().toString();

                    // Deletes the whole selection. selectedPhrases is not cleared here;
                    // onCreateActionMode empties it when the next mode starts.
                    activity.database.deletePhrases(activity.selectedPhrases);

                    String[] selectionArgs = new String[]{"%" + query + "%", "%" + query + "%"};

                    Log.d(TAG, String.format("deleteSelection: query was %s", query));

                    activity.adapter.setPhrases(activity.database.queryPhrases("shortcut LIKE ? or phrase LIKE ? ", selectionArgs, "shortcut"));
                    // Ending the mode removes the highlights, which point at positions in the list
                    // that has just been replaced.
                    activity.actionMode.finish();
                }
            };

            builder.setPositiveButton(R.string.yes, positiveListener);
            // No keeps both the selection and the mode.
            builder.setNegativeButton(R.string.no, null);

            AlertDialog dialog = builder.create();
            // Touching outside does not close the dialog; only Yes or No does.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }
}

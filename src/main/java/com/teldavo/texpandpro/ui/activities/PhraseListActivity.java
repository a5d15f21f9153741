/*
 * Edits a list-style phrase: a shortcut field plus a RecyclerView of list items, with each item
 * written to PhraseRepository as it is typed rather than on save. onCreate loads an existing
 * phrase from the intent or saved state, or inserts a placeholder phrase row so new items have a
 * parent id (shortcutId) from the start. The adapter and its ItemViewHolders share the activity's
 * `items` list, whose last entry is normally an empty "adder" row that turns into a real item once
 * text is typed and then appends a fresh adder. Back and Up validate the shortcut and then save
 * the phrase, delete it or keep the activity open.
 */
package com.teldavo.texpandpro.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.state.PhraseSnapshot;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.taskerplugin.TaskerVariableDialog;
import com.teldavo.texpandpro.ui.customviews.DynamicValueInsertionView;
import com.teldavo.texpandpro.ui.customviews.PhraseEditText;
import com.teldavo.texpandpro.ui.dialogs.AddDescriptionDialog;
import com.teldavo.texpandpro.ui.dialogs.TaskerConfigDialog;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;
import com.teldavo.texpandpro.utils.ItemMoveListener;
import com.teldavo.texpandpro.utils.ItemTouchCallback;
import com.teldavo.texpandpro.utils.LargeScreenHelper;
import com.teldavo.texpandpro.utils.ViewHolderDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhraseListActivity extends AppCompatActivity implements TaskerVariableDialog.VariableSelectedListener, AddDescriptionDialog.DescriptionListener, TaskerConfigDialog.TaskerConfigListener, DynamicValueInsertionView.AnchorSelectionListener, ViewHolderDragListener {

  /**
   * Tag used by every Log call in the activity and its inner classes.
   */
  private static String logTag = PhraseListActivity.class.getSimpleName();

  /**
   * Matches a percent sign followed by any run of uppercase ASCII letters and digits;
   * applyHighlights looks each match up in imageValues, so "%ABCdef" yields the candidate "%ABC".
   */
  private Pattern valuePattern = Pattern.compile("\\%[A-Z0-9]*");

  PhraseRepository database;

  private LargeScreenHelper layoutHelper;

  private PhraseEditText focusedEditText;

  private Drawable addItemIcon;

  private Drawable listItemIcon;

  /**
   * Filled from AppUtils.getTaskerVariables; keys are compared with valuePattern matches, and the
   * value of a matching key is the label drawn over that text.
   */
  private ArrayMap<String, String> imageValues;

  /**
   * True only when the activity was opened with an existing phrase in the intent; it decides
   * whether Discard deletes the row and whether the delete menu item is made visible.
   */
  private boolean isUpdatingPhrase;

  PhraseListAdapter adapter;

  /**
   * Backing list for PhraseListAdapter, read and changed by the view holders and the adapter.
   * getLastIndex() == 0 means it holds just the adder row and no real items.
   */
  List<ListItem> items = new ArrayList<>();

  private CoordinatorLayout coordinatorLayout;

  private TextInputLayout shortcutLayout;

  private TextInputEditText shortcutInput;

  private DynamicValueInsertionView valueInsertionView;

  /**
   * Anchors from AnchorParser; applyHighlights draws each occurrence of their text as an image.
   */
  private List<PhraseSnapshot> dynamicValues;

  private TaskerVariableDialog taskerDialog;

  private TaskerConfigDialog taskerHelpDialog;

  private AddDescriptionDialog addDescriptionDialog;

  private RecyclerView recyclerView;

  private ItemTouchHelper itemTouchHelper;

  private AppPreferences preferences;

  private MenuItem stickyWindowMenuItem;

  private DiscardChangesDialog discardPromptDialog = new DiscardChangesDialog();

  /**
   * Stays -1 until the end of onCreate, where it takes the phrase's rowId; new list items are
   * stored under this id and the exit paths delete by it.
   */
  private long shortcutId = -1;

  /**
   * Returns true only for a non-blank, single-word shortcut with no character outside the allowed
   * class that is not already stored, unless it equals the current phrase's own trimmed shortcut.
   * Each failure puts an error on shortcutLayout, which later makes getError() non-null for the
   * back and Up handlers. Example: "a b" splits into two words and fails; renaming a phrase from
   * "addr" to "addr" skips the database lookup and passes.
   */
  private boolean validateShortcut() {
    String shortcutName = shortcutInput.getText().toString().trim();
    if (!TextUtils.isEmpty(shortcutName)) {
      if (shortcutName.split("\\s+").length > 1) {
        showError(R.string.shortcut_contains_more_than_one_word, shortcutLayout);
      } else {
        // Negated class: find() succeeds at the first character that is neither in the quoted
        // punctuation nor a letter, mark or number (plus the A-z and 0-9 ranges).
        Pattern pattern = Pattern.compile("[^\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\EA-z0-9\\p{L}\\p{M}\\p{N}]");
        Matcher matcher = pattern.matcher(shortcutName);
        if (matcher.find()) {
          showError(R.string.shortcut_contains_illegal_chars, shortcutLayout);
        } else {
          // phrase is set by the end of onCreate, so the first branch runs in practice, and for a
          // placeholder row it compares against the text saved at insertion.
          if (phrase != null) {
            if (!phrase.shortcut.trim().equals(shortcutName) && database.containsShortcut(shortcutName)) {
              showError(R.string.shortcut_already_exists_error_message, shortcutLayout);
              return false;
            }
          } else {
            if (database.containsShortcut(shortcutName)) {
              showError(R.string.shortcut_already_exists_error_message, shortcutLayout);
              return false;
            }
          }
          return true;
        }
      }
    } else {
      showError(R.string.no_shortcut_error_message, shortcutLayout);
    }
    return false;
  }

  /**
   * Focusing the shortcut field first keeps the error message in view next to the field it belongs
   * to.
   */
  private void showError(int error, TextInputLayout layout) {
    shortcutInput.requestFocus();
    layout.setError(getString(error));
  }

  /**
   * The phrase row being edited: from the intent extra, from saved state, or the placeholder
   * inserted in onCreate.
   */
  private Phrase phrase;

  private void showDiscardDialog() {
    Log.d(logTag, "onCreateDialog: showing discard dialog...");
    discardPromptDialog.show(getFragmentManager(), null);
  }

  /**
   * The Discard button casts getActivity() to PhraseListActivity to reach its fields, so the
   * dialog only works when shown from this activity. Keep Editing has a null listener, so it just
   * dismisses.
   */
  public static final class DiscardChangesDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.discard_changes);
      builder.setMessage(R.string.discard_prompt_message);
      builder.setPositiveButton(getString(R.string.keep_editing), null);
      builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          PhraseListActivity activity = (PhraseListActivity) getActivity();
          // A row that this activity inserted as a placeholder is removed on discard, while an
          // existing phrase being edited is left in the database.
          if (!activity.isUpdatingPhrase) {
            activity.database.deletePhrase(activity.shortcutId);
          }
          activity.finish();
        }
      });

      return builder.create();
    }

  }

  /**
   * Called from the drag-handle touch listener; adder rows are filtered out so the trailing empty
   * row can't be dragged.
   */
  @Override
  public void startDrag(RecyclerView.ViewHolder viewHolder) {
    if (!items.get(viewHolder.getAdapterPosition()).isAdder) {
      itemTouchHelper.startDrag(viewHolder);
    }
  }

  /**
   * Inserts at the selection end of the last focused row; when focusedEditText is null (a regular
   * row just lost focus) the selection is dropped.
   */
  @Override
  public void onAnchorSelected(PhraseSnapshot phraseSnapshot) {
    if (focusedEditText != null) {
      focusedEditText.getEditableText().insert(focusedEditText.getSelectionEnd(), phraseSnapshot.text);
    }
  }

  @Override
  public void onVariableSelected(String variable) {
    if (focusedEditText != null) {
      focusedEditText.getEditableText().insert(focusedEditText.getSelectionEnd(), variable);
    }
  }

  /**
   * Only the in-memory phrase changes; it reaches the database the next time updatePhrase runs
   * (saving on exit or toggling the sticky-window option).
   */
  @Override
  public void onDescriptionAdded(String description) {
    phrase.description = description;
  }

  @Override
  public void onTaskerHelpSkipped() {
    taskerDialog.show(getFragmentManager(), null);
  }

  /**
   * On the first request the configuration help is shown and the flag is stored, so later requests
   * open the variable picker directly; skipping the help also opens the picker through
   * onTaskerHelpSkipped.
   */
  @Override
  public void onTaskerRequested() {
    AppUtils.isAlwaysEnabled();
    if (!preferences.offeredTaskerConfigurationHelp) {
      taskerHelpDialog.show(getFragmentManager(), null);
      preferences.putBoolean("OFFERED_TASKER_CONFIGURATION_HELP", true);
    } else {
      taskerDialog.show(getFragmentManager(), null);
    }
  }

  /**
   * Branches in order: blank shortcut with no items deletes the placeholder and closes; a valid
   * shortcut with items saves the trimmed shortcut and closes; no items deletes the row by
   * shortcutId, even one being edited, and closes. Otherwise the activity stays open with the
   * error that validateShortcut just set. Example: empty shortcut and one item gives
   * getLastIndex() == 1, so it fails the first check, validation sets the "no shortcut" error, and
   * nothing finishes.
   */
  @Override
  public void onBackPressed() {

    // Only when an error is already displayed and the activity stays open below.
    if (shortcutLayout.getError() != null && adapter.getLastIndex() > 0 && !validateShortcut()) {

      showDiscardDialog();

    }

    if (shortcutInput.getText().toString().trim().isEmpty() && adapter.getLastIndex() == 0) {

      if (shortcutId != -1) {

        database.deletePhrase(shortcutId);

      }

      finish();

    } else if (validateShortcut() && adapter.getLastIndex() > 0) {

      // The shortcut is copied from the field only here, at save time; list items were already
      // persisted while typing.
      phrase.shortcut = shortcutInput.getText().toString().trim();
      database.updatePhrase(phrase);

      finish();

    } else if (adapter.getLastIndex() == 0) {

      database.deletePhrase(shortcutId);

      finish();

    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (getResources().getBoolean(R.bool.isLarge)) {
      layoutHelper.applyLargeScreenLayout();
    }
  }

  /**
   * Sets up views, dialogs and the drag helper, then builds `items` from the database and finally
   * makes sure a phrase row exists. The large-screen layout is applied before setContentView.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    layoutHelper = new LargeScreenHelper(this);

    if (getResources().getBoolean(R.bool.isLarge)) {
      layoutHelper.applyLargeScreenLayout();
    }

    setContentView(R.layout.activity_list_phrase_creator);

    AppUtils.isAlwaysEnabled();
    setTitle(null);

    coordinatorLayout = findViewById(R.id.rootCoordinatorLayout);
    shortcutInput = findViewById(R.id.shortcut);
    shortcutLayout = findViewById(R.id.shortcutTextInputLayout);
    valueInsertionView = findViewById(R.id.dynamicValueInsertionView);
    valueInsertionView.setOnAnchorSelectedCallback(this);

    dynamicValues = AnchorParser.getInstance(this).getAnchors();
    taskerHelpDialog = new TaskerConfigDialog();
    taskerDialog = new TaskerVariableDialog();
    addDescriptionDialog = new AddDescriptionDialog();
    preferences = AppPreferences.getInstance(this);

    taskerHelpDialog.listener = this;
    addDescriptionDialog.listener = this;
    taskerDialog.listener = this;


    adapter = new PhraseListAdapter(this);
    recyclerView = findViewById(R.id.editableRV);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    // ItemTouchCallback passes drag moves to the adapter's onItemMove, which swaps rows and stores
    // their new sort positions.
    ItemTouchCallback itemTouchHelperCallback = new ItemTouchCallback(adapter);

    itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

    itemTouchHelper.attachToRecyclerView(recyclerView);

    addItemIcon = getResources().getDrawable(R.drawable.ic_add_list_phrase_item, getTheme());
    listItemIcon = getResources().getDrawable(R.drawable.ic_phrase_list_item, getTheme());

    shortcutInput.requestFocus();
    shortcutInput.setSelection(shortcutInput.getSelectionEnd());
    imageValues = AppUtils.getTaskerVariables(this);
    database = PhraseRepository.getInstance(this);


    // Saved state is used only when there is no update extra; the items are re-read from the
    // database for the saved phrase, because the items themselves are not kept in the Bundle.
    if (savedInstanceState != null && !getIntent().hasExtra("PHRASE_ROW_FOR_UPDATING")) {
      phrase = (Phrase) savedInstanceState.getSerializable("LAST_PHRASE_ROW");
      shortcutInput.setText(savedInstanceState.getString("SHORTCUT_NAME"));
      SparseArray<PhraseListItem> phraseListItemSparseArray = database.getListItems(phrase);

      for (int i = 0; i < phraseListItemSparseArray.size(); i++) {
        int key = phraseListItemSparseArray.keyAt(i);
        items.add(new ListItem(phraseListItemSparseArray.get(key), false));
      }

    }


    // SparseArray.keyAt walks keys in ascending order, so items are added in key order; both
    // branches end by appending the adder row.
    if (getIntent().hasExtra("PHRASE_ROW_FOR_UPDATING")) {

      phrase = (Phrase) getIntent().getSerializableExtra("PHRASE_ROW_FOR_UPDATING");
      shortcutInput.setText(phrase.shortcut.trim());
      shortcutInput.requestFocus();
      shortcutInput.setSelection(phrase.shortcut.trim().length());
      isUpdatingPhrase = true;
      SparseArray<PhraseListItem> phraseListItemSparseArray = database.getListItems(phrase);

      Log.d(logTag, String.format("onCreate: there are %d items parent id is %d", phraseListItemSparseArray.size(), phrase.rowId));

      for (int i = 0; i < phraseListItemSparseArray.size(); i++) {

        int key = phraseListItemSparseArray.keyAt(i);
        Log.d(logTag, String.format("onCreate: adding item %s", phraseListItemSparseArray.get(key).item_content));
        items.add(new ListItem(phraseListItemSparseArray.get(key), false));

      }

      items.add(new ListItem(null, true));

    } else {
      items.add(new ListItem(null, true));
    }

    // Inserts a placeholder phrase holding the current shortcut text, so typed items have a parent
    // row; it is re-read by id so `phrase` carries the rowId the database assigned.
    if (phrase == null) {

      long id = database.insertPhrase(new Phrase(0, shortcutInput.getText().toString(), "   ", " ", " ", 0, 0, false, false, false, true, false));
      phrase = database.getPhraseById(id);
      isUpdatingPhrase = false;

    }
    shortcutId = phrase.rowId;
  }

  /**
   * Row model. `item` is null for the adder until text is typed into it, when afterTextChanged
   * fills it with the inserted database row.
   */
  public final class ListItem {

    PhraseListItem item;
    // true for the trailing empty row that creates a new item once text is typed into it
    boolean isAdder;

    public ListItem(PhraseListItem item, boolean isAdder) {
      this.item = item;
      this.isAdder = isAdder;
    }

  }

  /**
   * One row: watches its own text, handles the remove button and tracks focus. `item` is
   * reassigned on every bind, so it refers to whatever the row currently shows.
   */
  final class ItemViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    PhraseEditText editText;

    ImageView removeIcon;

    ListItem item;

    public ImageView icon;

    public RelativeLayout dragHandle;

    public ItemViewHolder(View itemView) {
      super(itemView);
      editText = itemView.findViewById(R.id.editTextItem);
      icon = itemView.findViewById(R.id.editTextItemIcon);
      removeIcon = itemView.findViewById(R.id.removeEditTextItemIcon);
      dragHandle = itemView.findViewById(R.id.dragHandle);

      editText.setOnFocusChangeListener(this);
      removeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

      switch (view.getId()) {
        case R.id.removeEditTextItemIcon:

          final int position = getAdapterPosition();

          // Position and item are captured before removal so Undo can reinsert the same object at
          // the same index. The database row stays until the snackbar is dismissed without its
          // action, so Undo needs no re-insert.
          final ListItem deletedItem = items.get(position);

          Snackbar snackbar = Snackbar.make(coordinatorLayout, getText(R.string.list_item_removed), Snackbar.LENGTH_LONG).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onShown(Snackbar transientBottomBar) {
              super.onShown(transientBottomBar);
            }

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
              if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                // dont delete item because user requested undo
              } else {
                // user didn't undo so we need to delete item from database
                database.deleteListItem(deletedItem.item.itemRowId);
              }
              super.onDismissed(transientBottomBar, event);
            }
          }).setAction(getText(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              adapter.undoRemoveItem(position, deletedItem);
            }
          });

          snackbar.show();

          // Removes only from the list and the RecyclerView; the database deletion happens in
          // onDismissed above.
          adapter.removeItem(getAdapterPosition());

          break;
        default:
          break;
      }
    }

    /**
     * The value-insertion bar is visible while any row has focus. Regular rows attach this
     * TextWatcher only while focused, so the setText done during binding does not trigger database
     * writes; the adder's watcher is added in onBindViewHolder instead.
     */
    @Override
    public void onFocusChange(View view, boolean isFocused) {

      if (isFocused) {

        valueInsertionView.setVisibility(View.VISIBLE);

        if (!items.get(getAdapterPosition()).isAdder) {
          removeIcon.setVisibility(View.VISIBLE);
        }

      } else {

        valueInsertionView.setVisibility(View.GONE);
        removeIcon.setVisibility(View.GONE);

      }

      if (item.isAdder) {
        Log.d(logTag, "onFocusChange: we don't add textwatcher to the item adder it has one already");
        focusedEditText = editText;
      } else {

        if (isFocused) {
          Log.d(logTag, String.format("onFocusChange: Focused. Adding text watcher. props => %s", editText.toString()));
          focusedEditText = editText;
          editText.addTextChangedListener(this);
        } else {
          Log.d(logTag, "onFocusChange: Lost focus. Removing text watcher.");
          focusedEditText = null;
          editText.removeTextChangedListener(this);
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs on every edit. Example: with two items and the adder at index 2, typing "x" makes index
     * 2 a real item stored with sort position 2, and a new adder is appended at index 3. For an
     * existing item whose text changed, it updates the in-memory content and writes it to the
     * database.
     */
    @Override
    public void afterTextChanged(Editable editable) {
      String editableString = editable.toString();

      if (item.isAdder && !editable.toString().trim().isEmpty()) {

        items.get(getAdapterPosition()).isAdder = false;
        ListItem listItem = items.get(getAdapterPosition());
        // The adapter position becomes the new item's sort position, and shortcutId links it to
        // the phrase row.
        listItem.item = database.addPhraseItem(editable.toString(), shortcutId, getAdapterPosition());
        editText.setHint(null);

        if (!items.get(getAdapterPosition()).isAdder) {
          icon.setImageDrawable(listItemIcon);
          dragHandle.setVisibility(View.VISIBLE);
          removeIcon.setVisibility(View.VISIBLE);
        }

        // The watcher added at bind stays on this row, so its next edits take the update branch
        // below.
        adapter.addItem(new ListItem(null, true));
      } else {
        if (item.item != null && !item.item.item_content.equals(editable.toString())) {
          ListItem listItem = items.get(getAdapterPosition());
          if (listItem.item != null) {
            listItem.item.item_content = editableString;
          }
          database.updateListItem(item.item);
        }
      }

      applyHighlights();

      Log.d(logTag, String.format("afterTextChanged: ** Contents updated => %s", editable.toString()));
    }


    /**
     * Overlays ImageSpans on anchor text and known Tasker variables; the text is unchanged and
     * only drawn differently. It runs on every text change and bind, adding spans over ranges that
     * may already carry them.
     */
    public void applyHighlights() {

      for (PhraseSnapshot snapshot : dynamicValues) {

        Matcher matcher = Pattern.compile(snapshot.text.replace("[", "\\[").replace("]", "\\]").replace("/", "\\/"))
          .matcher(editText.getText().toString());

        while (matcher.find()) {

          // android.R.color.black is stored in the snapshot's position field before its drawable
          // is built; the snapshots are shared by all rows, so the change persists.
          if (snapshot.text.equals("[cursor]")) {

            snapshot.position = android.R.color.black;

          }

          Drawable toShowImage = AppUtils.createAnchorDrawable(PhraseListActivity.this, snapshot);
          ImageSpan imageSpan = new ImageSpan(toShowImage);
          editText.getEditableText().setSpan(imageSpan,
            matcher.start(),
            matcher.end(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

      // Second pass: only valuePattern matches that are keys of imageValues get a span, labelled
      // with the key's value.
      Matcher matcher = valuePattern.matcher(editText.getText().toString());
      while (matcher.find()) {

        String result = editText.getText().subSequence(matcher.start(), matcher.end()).toString();

        if (imageValues.containsKey(result)) {

          String variableDescription = imageValues.get(result);

          Drawable toShowImage = AppUtils.createTextAnchorDrawable(PhraseListActivity.this, variableDescription);

          ImageSpan imageSpan = new ImageSpan(toShowImage);

          editText.getEditableText()
            .setSpan(imageSpan,
              matcher.start(),
              matcher.end(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
  }

  /**
   * A single view type; onBindViewHolder configures a row as either the adder or a regular item.
   */
  public final class PhraseListAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    ViewHolderDragListener callback;

    public PhraseListAdapter(ViewHolderDragListener callback) {
      this.callback = callback;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      return new ItemViewHolder(LayoutInflater.from(PhraseListActivity.this).inflate(R.layout.editable_list_item_layout, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      final ItemViewHolder itemHolder = (ItemViewHolder) holder;
      ListItem listItem = items.get(position);

      itemHolder.item = listItem;

      // The adder's text is cleared because a recycled holder may still show a previous item's
      // text.
      if (listItem.isAdder) {
        Log.d(logTag, "bindData: adding new item adder...");
        itemHolder.editText.getText().clear();
        itemHolder.editText.setHint("List item");
        itemHolder.icon.setImageDrawable(addItemIcon);
        itemHolder.removeIcon.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the handle's space, so adder and item rows stay
        // aligned.
        itemHolder.dragHandle.setVisibility(View.INVISIBLE);
        itemHolder.editText.addTextChangedListener(itemHolder);
      } else {
        Log.d(logTag, String.format("bindData: adding \"%s\" to list ...", listItem.item));
        itemHolder.editText.setText(listItem.item.item_content);
        itemHolder.applyHighlights();
        itemHolder.icon.setImageDrawable(listItemIcon);
        itemHolder.dragHandle.setVisibility(View.VISIBLE);
      }

      // Returning false leaves the touch unconsumed; startDrag ignores adder rows.
      itemHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            callback.startDrag(itemHolder);
          }
          return false;
        }
      });
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Called for each step of a drag. A move onto the adder's index is refused, which keeps the
     * adder last. After the swap, both rows get their new indices as sort_position and are saved.
     * Example: moving 0 to 1 stores sort position 1 for the dragged item and 0 for the one it
     * passed.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
      boolean move = false;
      if (items.get(toPosition).isAdder) {
        // nothing may be moved onto the item adder's position
        move = false;
      } else {
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        items.get(toPosition).item.sort_position = toPosition;
        database.updateListItem(items.get(toPosition).item);
        items.get(fromPosition).item.sort_position = fromPosition;
        database.updateListItem(items.get(fromPosition).item);
        move = true;
      }
      return move;
    }

    /**
     * Index of the trailing row; 0 means the list holds only the adder.
     */
    public int getLastIndex() {
      return items.size() - 1;
    }

    public void addItem(ListItem listItem) {
      items.add(listItem);
      notifyItemInserted(this.getLastIndex());
    }


    public void removeItem(int position) {

      Log.d(logTag, String.format("removeItem: removing item at position %s", position));
      items.remove(position);
      notifyItemRemoved(position);

    }

    /**
     * Reinserts at the index captured when the row was removed; if the list shrank meanwhile,
     * List.add throws for an index past its size.
     */
    public void undoRemoveItem(int position, ListItem item) {
      items.add(position, item);
      notifyItemInserted(position);


    }

  }

  /**
   * A reference to the sticky-window item is kept so onOptionsItemSelected can flip its check
   * state.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.list_creator_activity_menu, menu);
    stickyWindowMenuItem = menu.findItem(R.id.show_in_sticky_window);

    if (phrase != null) {
      stickyWindowMenuItem.setChecked(phrase.show_in_sticky_window);
    }

    return true;
  }

  @Override
  protected void onDestroy() {
    Log.d(logTag, "onDestroy: destroying...");
    super.onDestroy();
  }

  /**
   * Add Description pre-fills the dialog only when a description exists. Delete does not touch the
   * database here; it sends the row id in a broadcast limited to this package and closes. The
   * sticky toggle flips the check mark and saves it on the phrase at once.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.addDescription:

        if (!phrase.getTrimmedDescription().isEmpty()) {
          Bundle args = new Bundle();
          args.putString(AddDescriptionDialog.DESCRIPTION_ARG, phrase.getTrimmedDescription());
          addDescriptionDialog.setArguments(args);
        }

        addDescriptionDialog.show(getFragmentManager(), null);

        break;

      case R.id.deletePhraseMenuItem:

        Intent intent = new Intent("PHRASE_ROW_DELETED");
        intent.setPackage(getPackageName());
        intent.putExtra("PHRASE_ROW_ID", phrase.rowId);
        sendBroadcast(intent);
        finish();
        break;

      case R.id.show_in_sticky_window:

        if (!item.isChecked()) {
          stickyWindowMenuItem.setChecked(true);
        } else {
          stickyWindowMenuItem.setChecked(false);
        }

        phrase.show_in_sticky_window = stickyWindowMenuItem.isChecked();
        database.updatePhrase(phrase);

        break;

      case android.R.id.home:

        // Unlike onBackPressed, any existing error opens the discard prompt, without checking item
        // count or validating again.
        if (shortcutLayout.getError() != null) {

          showDiscardDialog();

        }

        // Same outcomes as onBackPressed. Returning true consumes the event.
        if (shortcutInput.getText().toString().trim().isEmpty() && adapter.getLastIndex() == 0) {

          if (shortcutId != -1) {
            database.deletePhrase(shortcutId);
          }

          finish();

        } else if (validateShortcut() && adapter.getLastIndex() > 0) {

          phrase.shortcut = shortcutInput.getText().toString().trim();
          database.updatePhrase(phrase);

          finish();

        } else if (adapter.getLastIndex() == 0) {
          if (shortcutId != -1) {
            database.deletePhrase(shortcutId);
          }
          finish();
        }
        return true;
    }


    return super.onOptionsItemSelected(item);
  }

  /**
   * The delete item is made visible only while editing an existing phrase; otherwise it keeps its
   * state from the menu resource.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if (isUpdatingPhrase) {
      Log.i(logTag, " trying to hide deletePhrase menu item we dont need it now");
      menu.findItem(R.id.deletePhraseMenuItem).setVisible(true);
    }

    return true;
  }

  /**
   * Stores the phrase row and the raw shortcut text, which onCreate restores when there is no
   * update extra.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("LAST_PHRASE_ROW", phrase);
    outState.putLong("SHORTCUT_ID", shortcutId);
    outState.putString("SHORTCUT_NAME", shortcutInput.getText().toString());
  }
}

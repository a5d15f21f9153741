package com.teldavo.texpandpro.core.listeners;

import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;

/**
 * Callbacks for choosing a phrase or list item and for switching between the editor, list,
 * clipboard and search views.
 */
public interface ExpansionListener {
    void onPhraseSelected(Phrase phrase, boolean insertAtCaret);

    void onListItemSelected(PhraseListItem selectedPhraseListItem,
                            Phrase parentPhraseWithNoTemplate,
                            boolean insertAtCaret, boolean isEditorSnapshotAvailable);

    void onSearchToggled(boolean toggle);

    void showPhraseEditor();

    void showPhraseList();

    void showClipboard();

    void hideKeyboard();

    void onCancel2();
}

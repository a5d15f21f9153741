package com.teldavo.texpandpro.core.listeners;

import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;

/**
 * Callbacks from the overlays: choosing a phrase or list item, applying or undoing the last
 * replacement, opening the suggestion or phrase list, and an overlay being removed.
 */
public interface ExpansionListener {
    void onPhraseSelected(Phrase phrase, boolean insertAtCaret);

    void onListItemSelected(PhraseListItem selectedPhraseListItem,
                            Phrase parentPhraseWithNoTemplate,
                            boolean insertAtCaret, boolean isEditorSnapshotAvailable);

    void removeTypedShortcut(boolean fromPreview);

    void applyLastReplacement();

    void performUndo();

    void openSuggestionList();

    void openMatchedPhraseList();

    void onOverlayRemoved();
}

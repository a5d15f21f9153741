/*
 * Orders exclusion entries alphabetically by their label, ignoring letter case.
 */
package com.teldavo.texpandpro.ui.activities;

import java.util.Comparator;

final class ExclusionEntryComparator implements Comparator {
  final ExclusionsActivity activity;

  ExclusionEntryComparator(ExclusionsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final int compare(Object first, Object second) {
    // Both arguments are cast without checks, so a non-entry object throws ClassCastException.
    return ((ExclusionsActivity.ExclusionEntry) first).label.compareToIgnoreCase(((ExclusionsActivity.ExclusionEntry) second).label);
  }
}

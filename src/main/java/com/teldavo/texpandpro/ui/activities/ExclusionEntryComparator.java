package com.teldavo.texpandpro.ui.activities;

import java.util.Comparator;

/**
 * Orders exclusion entries by label, ignoring case, from A to Z. A null label throws a
 * NullPointerException.
 */
final class ExclusionEntryComparator implements Comparator {
  final ExclusionsActivity activity;

  ExclusionEntryComparator(ExclusionsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final int compare(Object obj, Object obj2) {
    return ((ExclusionsActivity.ExclusionEntry) obj).label.compareToIgnoreCase(((ExclusionsActivity.ExclusionEntry) obj2).label);
  }
}

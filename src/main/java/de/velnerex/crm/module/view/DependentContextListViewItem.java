package de.velnerex.crm.module.view;

import android.os.Parcelable;

/**
 * A row of a selectable list level. The lists sort and filter by getDisplay(); offline, rows that
 * are not isAvailableOffline() are shown disabled.
 */
public interface DependentContextListViewItem extends Parcelable {

    String getEntityName();

    String getDisplay();

    String getDisplayAppendix();

    boolean isAvailableOffline();
}

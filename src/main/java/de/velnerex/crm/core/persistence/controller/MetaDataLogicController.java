package de.velnerex.crm.core.persistence.controller;

import android.os.Parcelable;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.session.parcelable.metadata.MetaDataParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;

/**
 * Static access to the METADATA table, which keeps loaded data as JSON under a name: MyCRM, the
 * task list, the key ranges and the lookup symbol images.
 */
public class MetaDataLogicController {

    /**
     * Stores the value under the name, replacing a value stored before. With useTransaction false
     * the write joins the caller's transaction.
     */
    public static void set(String name, String value, boolean useTransaction) {
        DatabaseManager.getInstance().create(new MetaDataParcelable(name, value), useTransaction);
    }

    /**
     * Returns null when nothing is stored under the name.
     */
    public static String resolveValue(String name) {
        MetaDataParcelable metaData = DatabaseManager.getInstance().readSingleEntry(MetaDataParcelable.class,
                new Predicate(new Condition("NAME", name)));
        return metaData != null ? metaData.value : null;
    }

    /**
     * Maps the stored JSON; null when nothing is stored or the JSON does not map.
     */
    public static <T extends Parcelable> T resolve(String name, Class<T> clazz) {
        String value = resolveValue(name);
        return value != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(value, clazz) : null;
    }

    /**
     * Maps the stored JSON list. Nothing stored gives an empty list, JSON that does not map gives
     * null.
     */
    public static <T extends Parcelable> ArrayList<T> resolveArrayList(String name, Class<T> clazz) {
        String value = resolveValue(name);
        return value != null ? ObjectMapperHelper.INSTANCE.getMappedArrayListParcelable(value, clazz) : new ArrayList<T>();
    }
}

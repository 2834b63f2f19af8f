package de.velnerex.crm.core.cache;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

/**
 * Property values of the fields of one entry model, keyed by the field's binding expression (its
 * attribute id). A value not yet set is worked out by {@link #determineValue} and kept.
 */
public abstract class EntryPropertyCache<V> extends PropertyCache<V> {

    public V get(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
        V result = this.mCacheValues.get(bindingExpression);
        if (result == null) {
            result = this.determineValue(refEntry, bindingExpression);
            this.mCacheValues.put(bindingExpression, result);
        }
        return result;
    }

    /**
     * @return the default of the property for the field, from its attribute metadata.
     */
    protected abstract V determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression);
}

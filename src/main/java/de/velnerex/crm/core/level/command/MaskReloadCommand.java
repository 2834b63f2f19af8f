package de.velnerex.crm.core.level.command;

import android.view.View;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.entity.field.IFieldView;

import java.util.List;

/**
 * Initialises the given fields of a level's mask again, so each field applies the read-only,
 * visible and validation state of the current entry and attaches its listeners. Location fields
 * are found under their "_location" tag as well.
 */
public class MaskReloadCommand extends AbstractCommand {

    private final List<String> mFieldNames;
    private final AbstractLevelFragment mLevelFragment;

    public MaskReloadCommand(List<String> fieldNames, AbstractLevelFragment levelFragment) {
        mFieldNames = fieldNames;
        mLevelFragment = levelFragment;
    }

    @Override
    protected boolean handleResultInUI() {
        View view = mLevelFragment.getView();
        // A level whose view is gone has no mask to reload.
        if (view != null) {
            for (String fieldName : mFieldNames) {
                initField(view.findViewWithTag(fieldName));
                initField(view.findViewWithTag(fieldName + "_location"));
            }
        }
        return super.handleResultInUI();
    }

    private void initField(View field) {
        if (field instanceof IFieldView) {
            ((IFieldView) field).init(mLevelFragment.getTag());
        }
    }
}

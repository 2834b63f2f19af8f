/*
 * Builds a form of field views for an entity at runtime. generateMask loads the entity's attribute
 * metadata and its stored mask string, maps the string into an AppMaskParcelable and lays out only
 * the first tab into the given ConstraintLayout. Each group becomes a CardView chained under the
 * previous card, and each visible column in it becomes a title TextView followed by field views
 * from createFieldView, chained top to bottom. On phones a group whose columns carry a vertical
 * position stacks its columns; otherwise columns sit side by side between vertical guidelines
 * placed at cumulative column widths. Cards, guidelines and fields are found again by rebuilding
 * the key strings given to Utilities.generateViewId, and two static fields carry state between the
 * methods during one build.
 */
package de.velnerex.crm.module.entity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.entity.field.FieldBigDecimalView;
import de.velnerex.crm.module.entity.field.FieldBooleanView;
import de.velnerex.crm.module.entity.field.FieldDecimalView;
import de.velnerex.crm.module.entity.field.FieldEntityBoardView;
import de.velnerex.crm.module.entity.field.FieldHtmlView;
import de.velnerex.crm.module.entity.field.FieldImageView;
import de.velnerex.crm.module.entity.field.FieldIntegerView;
import de.velnerex.crm.module.entity.field.FieldLocationView;
import de.velnerex.crm.module.entity.field.FieldLongView;
import de.velnerex.crm.module.entity.field.FieldMailView;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.entity.field.FieldMemoView;
import de.velnerex.crm.module.entity.field.FieldPasswordView;
import de.velnerex.crm.module.entity.field.FieldPhoneView;
import de.velnerex.crm.module.entity.field.FieldScanMemoView;
import de.velnerex.crm.module.entity.field.FieldScanView;
import de.velnerex.crm.module.entity.field.FieldSplittedDateTimeView;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;
import de.velnerex.crm.module.entity.field.FieldTextView;
import de.velnerex.crm.module.entity.field.FieldUrlView;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskColumnParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskFieldParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskGroupParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskParcelable;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskTabParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.CodeScanType;
import de.velnerex.crm.module.session.parcelable.metadata.FieldType;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static, and the two static fields hold state of the build in progress, so two
 * builds must not run interleaved.
 */
class MaskBuilder {

    /**
     * Index of the last group in the first tab, for example 2 when the tab has three groups.
     * generateMask sets it before any group is built, and generateColumnViewLayout compares
     * against it to give the very last field of the form its extra bottom padding.
     */
    private static int mMaxGroupCount;


    /**
     * Adds the views straight into layout and returns the raw mask string, or null without
     * touching the layout when the entity has no mask. The context must be a CursorMainActivity,
     * because the cast on the next statement needs it to reach the retained fragment.
     */
    public static String generateMask(ConstraintLayout layout, Context context, WorkSpaceTableModelParcelable model,
                                      boolean mobile) {

        String rawMask;
        int columnTopViewIdToUse = 0;

        // The retained fragment registered under this tag supplies the entity metadata from which
        // the mask string is resolved.
        RetainedFragment mRetainedFragment = (RetainedFragment) (
                (CursorMainActivity) context).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        ArrayList<AttributeMetaDataParcelable> attributeMetaDataParcelables
                = AttributeMetaDataLogicController.resolveAttributeMetaDataListFor(model.entity);

        // The mobile flag is passed to resolveMask, which picks the mask string for that case from
        // the entity metadata.
        rawMask = EntityMetaDataLogicController.resolveMask(mobile,
                EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, model.entity));

        if (Utilities.isEmpty(rawMask))
            return null;

        // Only the first tab of the mapped mask is laid out; any further tabs are ignored here.
        AppMaskParcelable maskParcelable =
                ObjectMapperHelper.INSTANCE.getMappedParcelable(rawMask, AppMaskParcelable.class);
        AppMaskTabParcelable firstTab = maskParcelable.tabs.get(0);

        // The rule field names are passed unchanged down to every field view's create call.
        List<String> fieldList = maskParcelable.getRuleFields();

        mMaxGroupCount = firstTab.groups.size() - 1;

        int groupCount = 0;

        // groupCount is the group's position in the mask, and the card and guideline keys are
        // built from it.
        for (AppMaskGroupParcelable group : firstTab.groups) {
            int newId = generateGroupViewLayout(model, layout, group, context, attributeMetaDataParcelables, groupCount,
                    columnTopViewIdToUse, fieldList);
            // A returned id of 0 keeps the previous anchor, so the next group's column titles
            // attach below the last id any group returned.
            if (newId != 0)
                columnTopViewIdToUse = newId;
            groupCount++;
        }

        return rawMask;
    }

    /**
     * Builds one group card inside parent and returns the id that later groups anchor under: in
     * stacked mode the id of the last rendered column's last field, otherwise the id of the last
     * field in the highest column.
     */
    private static int generateGroupViewLayout(WorkSpaceTableModelParcelable model, ConstraintLayout parent,
                                               AppMaskGroupParcelable group, Context context,
                                               ArrayList<AttributeMetaDataParcelable> attrListComplete, int groupCount,
                                               int columnTopViewIdToUse, List<String> fieldList) {

        LinkedList<AppMaskFieldParcelable> fields;

        int lastIdForGroup = 0;
        // Decided before anything is created, because stacked mode sorts the columns and needs no
        // guidelines.
        boolean shouldSortColumsVertically = shouldSortColumnsVerticallyIn(group, context);

        CardView cardViewGroup = new CardView(context);
        // The key "cardViewGroup" plus the index is rebuilt for the previous index further down,
        // so chaining cards relies on the same key giving the same id.
        cardViewGroup.setId(Utilities.generateViewId("cardViewGroup" + groupCount));
        cardViewGroup.setElevation(3);
        cardViewGroup.setPreventCornerOverlap(true);
        cardViewGroup.setNestedScrollingEnabled(false);
        cardViewGroup.setUseCompatPadding(true);
        ConstraintLayout.LayoutParams layoutParams
                = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Only cards after the first get a 10dp gap above them.
        if (groupCount > 0)
            layoutParams.setMargins(0, (Utilities.dp2px(context, 10)), 0, 0);
        cardViewGroup.setLayoutParams(layoutParams);

        ConstraintLayout columnPartLayout = new ConstraintLayout(context);
        columnPartLayout.setId(Utilities.generateViewId("cardGroup" + groupCount));

        cardViewGroup.addView(columnPartLayout);

        // The card has to be in parent before clone, so that the cloned set contains it and
        // applyTo can position it.
        parent.addView(cardViewGroup);
        ConstraintSet set = new ConstraintSet();
        set.clone(parent);
        set.connect(cardViewGroup.getId(), ConstraintSet.RIGHT,
                parent.getId(), ConstraintSet.RIGHT);
        set.connect(cardViewGroup.getId(), ConstraintSet.LEFT,
                parent.getId(), ConstraintSet.LEFT);

        // The first card sits at the top of parent; every later card is tied to the bottom of the
        // card built for the previous index.
        if (groupCount == 0)
            set.connect(cardViewGroup.getId(), ConstraintSet.TOP,
                    parent.getId(), ConstraintSet.TOP);
        else {
            int idForConnect = Utilities.generateViewId("cardViewGroup" + (groupCount - 1));
            set.connect(cardViewGroup.getId(), ConstraintSet.TOP,
                    idForConnect, ConstraintSet.BOTTOM);
        }
        set.applyTo(parent);

        if (shouldSortColumsVertically) {
            // Sorts group.columns in place, so the highest-column search and the column loop below
            // both see the new order.
            doSortColumnsVerticallyIn(group);
        } else {
            ConstraintSet setGuidelines = new ConstraintSet();
            setGuidelines.clone(columnPartLayout);
            int columnCount = group.columns.size();
            float percent = 0.0f;
            // A group with n columns gets n-1 guidelines, one at the right edge of each column
            // except the last. Each one sits at the running sum of the widths so far: widths 0.25,
            // 0.5, 0.25 give guidelines at 0.25 and 0.75, and the last column's width is never
            // read.
            for (int column = 0; column < columnCount; column++) {
                if (column != (columnCount - 1)) {
                    // The key pattern group_column_guideline is rebuilt in
                    // generateColumnViewLayout to find the guidelines on each side of a column.
                    int idGuideline = Utilities.generateViewId(groupCount + "_" + column + "_guideline");
                    setGuidelines.create(idGuideline, ConstraintSet.VERTICAL_GUIDELINE);
                    // A column with width 0 or less adds nothing to the running percent, but
                    // still gets its guideline so neighbouring columns can find it.
                    if (group.columns.get(column).width > 0)
                        percent = percent + (float) group.columns.get(column).width;
                    setGuidelines.setGuidelinePercent(idGuideline, percent);
                }
            }

            // Applied to the card's inner layout, which is where the column titles and fields are
            // later looked up and connected.
            setGuidelines.applyTo(columnPartLayout);
        }

        // Worked out after any sorting, so the index matches the order the loop below walks.
        int columnGroupToResolveLastId = getColumnIndexOfHighestColumnIn(group);
        // A group without columns returns 1, which is nonzero, so generateMask takes it as the
        // next anchor.
        if (group.columns.size() == 0)
            lastIdForGroup = 1;
        else
            lastIdForGroup = 0;

        int columnNumber = 0;
        // Reset for each group, so the first column built in this group captures the id passed in
        // from the previous group.
        mIdForColumnTopView = -1;
        for (AppMaskColumnParcelable column : group.columns) {

            fields = getColumnFields(model, column);

            //If column is not visible skip it
            if (fields == null || fields.size() == 0) {
                // columnNumber still advances for a skipped column, so guideline keys and
                // last-column checks keep using the column's position in the mask.
                columnNumber++;
                continue;
            }

            // Create column view First
            int columnTopViewId = generateColumnViewLayout(model, columnPartLayout, column, shouldSortColumsVertically,
                    context, attrListComplete,
                    groupCount,
                    columnNumber, group.columns.size(), columnTopViewIdToUse, fieldList, fields);

            // In stacked mode each column hangs below the one before it, so the id from the latest
            // rendered column is the bottom of the whole group.
            if (shouldSortColumsVertically)
                lastIdForGroup = columnTopViewId;
            else if (columnGroupToResolveLastId == columnNumber) {
                // This column is the highest in group
                lastIdForGroup = resolveIdOfLastFieldInCol(fields);
            }

            // The next column's anchor: in stacked mode this is the previous column's last field,
            // side by side it is the title id, or the last field id for the last column.
            columnTopViewIdToUse = columnTopViewId;

            columnNumber++;
        }

        return lastIdForGroup;
    }

    private static int mIdForColumnTopView = -1;

    /**
     * Adds one column's title and fields to parent and returns the id the next column anchors to:
     * the last field's id in stacked mode or for the last column, otherwise the title's id. Fields
     * are chained from the title down, and each view's focus-forward target is set to the view
     * placed below it.
     */
    private static int generateColumnViewLayout(WorkSpaceTableModelParcelable model, ConstraintLayout parent,
                                                AppMaskColumnParcelable column, boolean shouldSortColumsVertically,
                                                Context context,
                                                ArrayList<AttributeMetaDataParcelable> attrListComplete,
                                                int groupCount, int columnNumber, int columnCount, int columnTopViewId,
                                                List<String> fieldList, List<AppMaskFieldParcelable> fields) {

        TextView viewColumnTitle = new TextView(context);
        // The key includes the title, group and column, so titles in different columns or groups
        // get different keys even when the titles match.
        viewColumnTitle.setId(Utilities.generateViewId(column.title + groupCount + "_" + columnNumber + "_title"));

        viewColumnTitle.setTextAppearance(context, android.R.style.TextAppearance_Small);
        // Padding steps of 4dp, 8dp and 16dp, chosen below by phone or tablet and by a field's
        // position.
        int smallestPaddingUnit = Utilities.dp2px(context, 4);
        int smallPaddingUnit = Utilities.dp2px(context, 8);
        int biggerPaddingUnit = Utilities.dp2px(context, 16);

        viewColumnTitle.setPadding(smallPaddingUnit, biggerPaddingUnit, smallPaddingUnit, smallPaddingUnit);
        viewColumnTitle.setBackgroundColor(ContextCompat.getColor(context, R.color.color_grey_100));
        viewColumnTitle.setText(column.title);
        viewColumnTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        parent.addView(viewColumnTitle);
        ConstraintSet set = new ConstraintSet();
        set.clone(parent);

        if (shouldSortColumsVertically) {
            // Stacked titles span the full width. Only the first column of the first group starts
            // at the top of parent; all others hang below the id passed in, which is the previous
            // column's last field.
            if (groupCount == 0) {

                if (columnNumber == 0)
                    set.connect(viewColumnTitle.getId(), ConstraintSet.TOP,
                            parent.getId(), ConstraintSet.TOP);
                else
                    set.connect(viewColumnTitle.getId(), ConstraintSet.TOP,
                            columnTopViewId, ConstraintSet.BOTTOM);
            } else
                set.connect(viewColumnTitle.getId(), ConstraintSet.TOP,
                        columnTopViewId, ConstraintSet.BOTTOM);

            set.connect(viewColumnTitle.getId(), ConstraintSet.START,
                    parent.getId(), ConstraintSet.START);

            set.connect(viewColumnTitle.getId(), ConstraintSet.END,
                    parent.getId(), ConstraintSet.END);

        } else {

            if (groupCount == 0)
                set.connect(viewColumnTitle.getId(), ConstraintSet.TOP,
                        parent.getId(), ConstraintSet.TOP);
            else {
                // For groups after the first, the first column built stores the id it received, so
                // every column title in this group lines up under that same id instead of under a
                // neighbouring column's title.
                if (mIdForColumnTopView == -1)
                    mIdForColumnTopView = columnTopViewId;
                set.connect(viewColumnTitle.getId(), ConstraintSet.TOP,
                        mIdForColumnTopView, ConstraintSet.BOTTOM);
            }

            // The first column runs from the parent's start edge to guideline 0.
            if (columnNumber == 0) {
                set.connect(viewColumnTitle.getId(), ConstraintSet.START,
                        parent.getId(), ConstraintSet.START);
                int idGuideline = Utilities.generateViewId(groupCount + "_" + columnNumber + "_guideline");
                View guidelineNextColumn = parent.findViewById(idGuideline);
                // A group with a single column has no guideline, so the title then reaches the
                // parent's end edge.
                if (guidelineNextColumn != null)
                    set.connect(viewColumnTitle.getId(), ConstraintSet.END,
                            guidelineNextColumn.getId(), ConstraintSet.START);
                else
                    set.connect(viewColumnTitle.getId(), ConstraintSet.END,
                            parent.getId(), ConstraintSet.END);
            } else {
                // Any later column starts at the guideline left of it, which has index
                // columnNumber-1, and ends at its own guideline or, for the last column, at the
                // parent's end.
                int idGuidelineThisColumn = Utilities.generateViewId(groupCount + "_" + (columnNumber - 1) + "_guideline");
                View guideline = parent.findViewById(idGuidelineThisColumn);
                set.connect(viewColumnTitle.getId(), ConstraintSet.START,
                        guideline.getId(), ConstraintSet.START);

                if (columnNumber == columnCount - 1)
                    set.connect(viewColumnTitle.getId(), ConstraintSet.END,
                            parent.getId(), ConstraintSet.END);
                else {
                    int idGuidelineNextColumn = Utilities.generateViewId(groupCount + "_" + columnNumber + "_guideline");
                    View guidelineNextColumn = parent.findViewById(idGuidelineNextColumn);
                    set.connect(viewColumnTitle.getId(), ConstraintSet.END,
                            guidelineNextColumn.getId(), ConstraintSet.START);
                }

            }
        }
        // The title's height is MATCH_CONSTRAINT only when it is empty, the device is a phone and
        // the column has a vertical position; in every other case it wraps its text.
        set.constrainHeight(viewColumnTitle.getId(),
                (Utilities.isEmpty(column.title) && !Utilities.isTablet(context)) && column.verticalPos != -1 ? ConstraintSet.MATCH_CONSTRAINT : ConstraintSet.WRAP_CONTENT);
        // Width 0dp makes the title fill the space between its start and end anchors.
        set.constrainWidth(viewColumnTitle.getId(), ConstraintSet.MATCH_CONSTRAINT);
        set.applyTo(parent);

        // Running anchor: each field is tied below this id, which then moves on to that field.
        int fieldTopId = viewColumnTitle.getId();


        if (fields == null || fields.size() == 0)
            return fieldTopId;

        // Create all fields for this column
        int count = 0;
        int fieldCount = fields.size();
        for (AppMaskFieldParcelable field : fields) {
            // Ordinary fields use the metadata entry whose id equals the field's attributeName. A
            // special field takes the first entry and replaces it with made-up metadata, so it
            // gets no view when the metadata list is empty.
            for (AttributeMetaDataParcelable attrMeta : attrListComplete) {
                boolean isSpecialField = isSpecialAppField(field._type);
                if (!(attrMeta.id.equals(field.attributeName) || isSpecialField))
                    continue;

                if (isSpecialAppField(field._type)) {
                    // Reassigning the loop variable leaves attrListComplete unchanged; only
                    // Location fields get a display name, and both special kinds use componentId
                    // as the id.
                    attrMeta = new AttributeMetaDataParcelable();
                    if (field._type.equals("Location"))
                        attrMeta.displayName = field.title;
                    attrMeta.id = field.componentId;
                    attrMeta._type = field._type;
                }

                View viewField = createFieldView(context, model, field, attrMeta, fieldList);

                int paddingRight = 0;
                int paddingTop = 0;

                // Example on a phone, for the second field of a middle column side by side: left
                // 8dp, top 4dp, right 0, and bottom 4dp unless it is the column's last field.
                int paddingLeft = Utilities.isTablet(context) ? biggerPaddingUnit : smallPaddingUnit;


                if (count == 0)
                    paddingTop = Utilities.isTablet(context) ?
                            biggerPaddingUnit : smallPaddingUnit;
                else
                    paddingTop = !Utilities.isTablet(context) ?
                            smallestPaddingUnit : smallPaddingUnit;

                // Right padding is only added at the form's outer edge, which is every stacked
                // column or the last side-by-side column.
                if (shouldSortColumsVertically)
                    paddingRight = !Utilities.isTablet(context) ?
                            smallPaddingUnit : biggerPaddingUnit;
                else if (columnNumber == columnCount - 1)
                    paddingRight = !Utilities.isTablet(context) ?
                            smallPaddingUnit : biggerPaddingUnit;


                int paddingBottom;
                // The last field of a column gets a larger bottom gap, and in the last group that
                // gap is the fab_size dimension instead of 8dp or 16dp.
                if (count == fieldCount - 1) {
                    if (groupCount == mMaxGroupCount) {
                        paddingBottom = (int) context.getResources().getDimension(R.dimen.fab_size);
                    } else {
                        paddingBottom = Utilities.isTablet(context) ?
                                biggerPaddingUnit : smallPaddingUnit;
                    }
                } else
                    paddingBottom = !Utilities.isTablet(context) ?
                            smallestPaddingUnit : smallPaddingUnit;

                viewField.setPadding(paddingLeft,
                        paddingTop,
                        paddingRight,
                        paddingBottom);


                // The field has to be added before the set is cloned so that the new constraints
                // reach it.
                parent.addView(viewField);

                ConstraintSet setNextView = new ConstraintSet();
                setNextView.clone(parent);


                // Each field hangs below the title or the field placed before it in this column.
                setNextView.connect(viewField.getId(), ConstraintSet.TOP,
                        fieldTopId, ConstraintSet.BOTTOM);
                if (shouldSortColumsVertically) {
                    setNextView.connect(viewField.getId(), ConstraintSet.START,
                            parent.getId(), ConstraintSet.START);

                    setNextView.connect(viewField.getId(), ConstraintSet.END,
                            parent.getId(), ConstraintSet.END);
                } else {
                    if (columnNumber == 0) {

                        setNextView.connect(viewField.getId(), ConstraintSet.START,
                                parent.getId(), ConstraintSet.START);
                        int idGuidelineNextColumn = Utilities.generateViewId(groupCount + "_" + columnNumber + "_guideline");
                        View guidelineNextColumn = parent.findViewById(idGuidelineNextColumn);
                        if (guidelineNextColumn != null)
                            setNextView.connect(viewField.getId(), ConstraintSet.END,
                                    guidelineNextColumn.getId(), ConstraintSet.START);
                        else
                            setNextView.connect(viewField.getId(), ConstraintSet.END,
                                    parent.getId(), ConstraintSet.END);

                    } else {
                        // This condition holds whenever columnNumber is above 0, since
                        // columnNumber stays below columnCount.
                        if (columnCount > 1) {
                            int idGuidelineThisColumn = Utilities.generateViewId(groupCount + "_" + (columnNumber - 1) + "_guideline");
                            View guidelineThisColumn = parent.findViewById(idGuidelineThisColumn);
                            setNextView.connect(viewField.getId(), ConstraintSet.START,
                                    guidelineThisColumn.getId(), ConstraintSet.START);

                            if (columnNumber == columnCount - 1)
                                setNextView.connect(viewField.getId(), ConstraintSet.END,
                                        parent.getId(), ConstraintSet.END);
                            else {
                                int idGuidelineNextColumn = Utilities.generateViewId(groupCount + "_" + columnNumber + "_guideline");
                                View guidelineNextColumn = parent.findViewById(idGuidelineNextColumn);
                                setNextView.connect(viewField.getId(), ConstraintSet.END,
                                        guidelineNextColumn.getId(), ConstraintSet.START);
                            }
                        }
                    }

                }

                // Fields wrap their height and stretch between the same anchors as the column
                // title.
                setNextView.constrainHeight(viewField.getId(), ConstraintSet.WRAP_CONTENT);
                setNextView.constrainWidth(viewField.getId(), ConstraintSet.MATCH_CONSTRAINT);

                setNextView.applyTo(parent);

                // The view above this field, either the title or the previous field, passes focus
                // forward to it; for the last field the method returns here.
                if (count == fieldCount - 1) {
                    View viewPreviousField = parent.getViewById(fieldTopId);
                    if (viewPreviousField != null)
                        viewPreviousField.setNextFocusForwardId(viewField.getId());
                    return (shouldSortColumsVertically || columnNumber == columnCount - 1) ?
                            viewField.getId() : viewColumnTitle.getId(); // Last id to use with column stacking style i do not need to split group card
                } else {
                    // Chains focus from the view above to this field and moves the anchor down for
                    // the next field.
                    int previousViewId = fieldTopId;
                    fieldTopId = viewField.getId();
                    View viewSingleField = parent.getViewById(previousViewId);

                    if (viewSingleField != null)
                        viewSingleField.setNextFocusForwardId(fieldTopId);


                }

                // Only the first matching metadata entry is used. A field with no matching entry
                // gets no view, but count still advances, so the last-field branch may never run.
                break;
            }

            count++;
        }

        // Reached when the column's last field found no metadata; the result is then the last
        // created field's id, or the title's id if none was created.
        return fieldTopId;
    }

    /**
     * Infoboard and Location entries are laid out from the mask itself and not from an entity
     * attribute.
     */
    private static boolean isSpecialAppField(String _type) {
        return _type.equals("Infoboard") || _type.equals("Location");
    }

    /**
     * Returns null when the column has no field list or is hidden, and otherwise a list, possibly
     * empty, of the fields that are visible for this model, in mask order.
     */
    private static LinkedList<AppMaskFieldParcelable> getColumnFields(WorkSpaceTableModelParcelable model,
                                                                      AppMaskColumnParcelable column) {
        LinkedList<AppMaskFieldParcelable> fields = null;
        boolean columnVisible;

        if (column.fields != null)
            columnVisible = PropertyType.VISIBLE.get(model, column.componentId);
        else
            return null;


        if (columnVisible) {

            fields = new LinkedList<>();
            for (AppMaskFieldParcelable singleField : column.fields) {
                // Visibility of a field is looked up by its attributeName, while visibility of a
                // column is looked up by its componentId.
                if (PropertyType.VISIBLE.get(model, singleField.attributeName)) //Check if field is visible
                    fields.add(singleField);
            }
        }
        return fields;
    }

    /**
     * Picks the view class from the mask's field type, or from the Infoboard or Location kind, or
     * from the attribute type, then lets it build itself from the metadata. A FieldType with no
     * case here leaves viewAttribute null, and the method then returns null.
     */
    private static View createFieldView(Context context, WorkSpaceTableModelParcelable model,
                                        AppMaskFieldParcelable field, AttributeMetaDataParcelable attrMeta,
                                        List<String> fieldList) {
        View viewField;

        IFieldView viewAttribute = null;
        if (field.type != null && !field.type.equals(FieldType.DEFAULT.name())) {
            // Enum valueOf throws IllegalArgumentException when field.type names no FieldType
            // constant.
            switch (FieldType.valueOf(field.type)) {

                case PHONE_FIELD:
                    // Without telephony hardware the number is shown as plain text
                    final PackageManager pm = context.getPackageManager();
                    int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, context.getPackageName());
                    int hasPerm2 = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
                    boolean isNullTelephony = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                            .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                    // The plain text view needs both permissions granted as well as no phone type;
                    // if either permission is missing, FieldPhoneView is used even without
                    // telephony hardware.
                    if (hasPerm == PackageManager.PERMISSION_GRANTED &&
                            hasPerm2 == PackageManager.PERMISSION_GRANTED &&
                            isNullTelephony)
                        viewAttribute = new FieldTextView(context);
                    else
                        viewAttribute = new FieldPhoneView(context);
                    break;
                case URL_FIELD:
                    viewAttribute = new FieldUrlView(context);
                    break;
                case MAIL_FIELD:
                    viewAttribute = new FieldMailView(context);
                    break;
                case LOCATION_FIELD:
                    viewAttribute = new FieldLocationView(context);
                    break;
                case SIGNATURE_FIELD:
                    viewAttribute = new FieldImageView(context, FieldType.SIGNATURE_FIELD);
                    break;
                case SIGNATURE_TIMESTAMP_FIELD:
                    viewAttribute = new FieldImageView(context, FieldType.SIGNATURE_TIMESTAMP_FIELD);
                    break;
                case CODE_FIELD:
                    // Code fields on an EDITOR_PANE attribute get the memo variant of the scan
                    // view; codeType must name a CodeScanType constant.
                    if (attrMeta._type.equals(AttributeType.EDITOR_PANE.name()))
                        viewAttribute = new FieldScanMemoView(context, CodeScanType.valueOf(field.codeType));
                    else
                        viewAttribute = new FieldScanView(context, CodeScanType.valueOf(field.codeType));
                    break;
            }
        } else {
            if (field._type.equals("Infoboard"))
                viewAttribute = new FieldEntityBoardView(context, field.title,
                        field.boardIds, field.openDirect);
            else if (field._type.equals("Location"))
                viewAttribute = new FieldMarkLocationView(context, field.latField, field.lngField, field.hgtField);
            else {
                // For the remaining fields the attribute's own type decides the view, and any type
                // without a case falls back to FieldTextView.
                switch (AttributeType.valueOf(attrMeta._type)) {
                    case LONG_TEXT_FIELD:
                        viewAttribute = new FieldLongView(context);
                        break;
                    case INTEGER_TEXT_FIELD:
                        viewAttribute = new FieldIntegerView(context);
                        break;
                    case BIGDECIMAL_FIELD:
                        viewAttribute = new FieldBigDecimalView(context);
                        break;
                    case DECIMAL_FIELD:
                        viewAttribute = new FieldDecimalView(context);
                        break;
                    case DATE_TEXT_FIELD:
                    case SPLITTED_DATE_TIME_FIELD:
                        viewAttribute = new FieldSplittedDateTimeView(context);
                        break;
                    case LOOKUP_FIELD:
                        viewAttribute = new FieldSplittedLookupView(context);
                        break;
                    case JCHECK_BOX:
                        viewAttribute = new FieldBooleanView(context);
                        break;
                    case URL_FIELD:
                        viewAttribute = new FieldUrlView(context);
                        break;
                    case PASSWORD_FIELD:
                        viewAttribute = new FieldPasswordView(context);
                        break;
                    case IMAGE_SELECTION_FIELD:
                        viewAttribute = new FieldImageView(context, FieldType.DEFAULT);
                        break;
                    case HTML_EDITOR:
                        viewAttribute = new FieldHtmlView(context);
                        break;
                    case EDITOR_PANE:
                        viewAttribute = new FieldMemoView(context);
                        break;
                    default:
                        viewAttribute = new FieldTextView(context);
                        break;
                }
            }
        }

        if (attrMeta != null) {
            // For ordinary fields this writes onto the entry held in the metadata list from
            // generateMask, before create reads it.
            attrMeta.fieldMaskType = field.type;
            attrMeta.fieldHeight = field.heightFactor;
        }

        if (viewAttribute != null)
            viewAttribute.create(attrMeta, model, fieldList);
        viewField = (View) viewAttribute;

        if (viewAttribute != null) {
            // Location views are tagged with their latitude field name plus "_location"; other
            // views are tagged with their attributeName.
            if (field._type.equals("Location"))
                viewField.setTag(field.latField + "_location");
            else if (field._type.equals("Infoboard"))
                viewField.setTag(field.attributeName);
            else {
                viewField.setTag(field.attributeName);
                viewField.setId(field.attributeName.hashCode());
            }

            // set id
            viewField.setId(Utilities.generateViewId(field.attributeName + "_view"));
        }

        return viewField;
    }

    private static int getColumnIndexOfHighestColumnIn(AppMaskGroupParcelable group) {
        // Make sure we connect TOP-BOTTOM of Group with the highes Column
        int columnHighest = 0;
        int heightHihgest = 0;
        // Sums heightFactor over every field in the mask, hidden ones included, and keeps the
        // first column with a strictly larger sum. Heights [2,3], [5] and [1,1,1] give sums 5, 5
        // and 3, so index 0 wins the tie; when every sum is 0 the result is also 0.
        for (int column = 0; column < group.columns.size(); column++) {
            AppMaskColumnParcelable columnParcel = group.columns.get(column);
            int height = 0;
            if (columnParcel.fields != null) {
                for (int field = 0; field < columnParcel.fields.size(); field++) {
                    height = height + columnParcel.fields.get(field).heightFactor;
                }
            }
            if (height > heightHihgest) {
                heightHihgest = height;
                columnHighest = column;
            }
        }

        return columnHighest;
    }

    private static boolean shouldSortColumnsVerticallyIn(AppMaskGroupParcelable group, Context context) {
        // On phones the columns are stacked as soon as any column has a vertical position
        boolean shouldSortColumnsVertically = false;
        for (AppMaskColumnParcelable column : group.columns) {
            // A verticalPos of -1 means no vertical position; on a tablet the flag is never set,
            // so tablet groups always use guidelines.
            if (!Utilities.isTablet(context) && column.verticalPos != -1) {
                shouldSortColumnsVertically = true;
                break;
            }
        }
        return shouldSortColumnsVertically;
    }

    private static void doSortColumnsVerticallyIn(AppMaskGroupParcelable group) {
        // Ascending by verticalPos, so columns at -1 come first. Collections.sort is stable, so
        // columns with equal positions keep their mask order.
        Collections.sort(group.columns, new Comparator<AppMaskColumnParcelable>() {
            @Override
            public int compare(AppMaskColumnParcelable o1, AppMaskColumnParcelable o2) {
                if (o1.verticalPos > o2.verticalPos)
                    return 1;
                else if (o1.verticalPos < o2.verticalPos)
                    return -1;
                else
                    return 0;
            }
        });
    }

    /**
     * Rebuilds the key createFieldView used for the last field's id. An empty list gets a random
     * key that no field view is created under.
     */
    private static int resolveIdOfLastFieldInCol(List<AppMaskFieldParcelable> fields) {
        if (fields.size() > 0)
            return Utilities.generateViewId(fields.get(fields.size() - 1).attributeName + "_view");
        else
            return Utilities.generateViewId("empty_" + UUID.randomUUID().toString() + "_view");

    }
}

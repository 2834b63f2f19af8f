/*
 * A read-only field that shows a grey "Infoboard" label, a board icon and the display name as a
 * single line of HTML text, all laid out in one ConstraintLayout row. A tap on any part of the row
 * opens the entity board. onInterceptTouchEvent tracks down, move and up, and an up without a
 * large move hides the keyboard and sends an EntityBoardEvent with the display name, board IDs and
 * fragment tag to DefaultObservable. When built with openDirect set, init sends the same event at
 * once, except for new entries or when isReachable is false. setValue re-derives editability from
 * the read-only flag before the base class stores the value.
 */
package de.velnerex.crm.module.entity.field;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class FieldEntityBoardView extends AbstractFieldView<AttributeValueDataDimensionParcelable> {

    /**
     * The threshold is in pixels despite its name: 20 dp at density 2 gives 40 px. It can call
     * getContext() because the View constructor has already run when field initialisers execute.
     */
    private final float MOVE_THRESHOLD_DP = Utilities.dp2px(getContext(), 20);
    private String mDisplayName;
    private ArrayList<String> mBoardIDs;
    private boolean mOpenDirect;
    private boolean mMoveOccured;
    private float mDownPosX;
    private float mDownPosY;

    public FieldEntityBoardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the constructor for code use. The XML constructors leave mDisplayName null, which
     * makes getFieldView throw when requireNonNull checks it.
     */
    public FieldEntityBoardView(final Context context, final String displayName,
                                final ArrayList<String> boardKeys, final boolean openDirect) {
        super(context);
        mDisplayName = displayName;
        mBoardIDs = boardKeys;
        mOpenDirect = openDirect;
    }

    public FieldEntityBoardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(final int id) {
        final ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        ConstraintLayout.LayoutParams constraintLayoutParams;

        constraintLayout.setId(Utilities.generateViewId("constraintLayout" + id));

        final AppCompatEditText fieldTitle = new AppCompatEditText(getContext());

        // The edit text is disabled, unfocusable and has no input type, so it acts only as a label
        // that keeps the edit-text underline, tinted grey below.
        fieldTitle.setEnabled(false);
        fieldTitle.setFocusable(false);
        fieldTitle.setFocusableInTouchMode(false);
        fieldTitle.setInputType(InputType.TYPE_NULL);
        fieldTitle.setSingleLine(true);
        fieldTitle.setEllipsize(TextUtils.TruncateAt.END);
        fieldTitle.setGravity(Gravity.BOTTOM);

        fieldTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);

        fieldTitle.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.color_grey));
        fieldTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey));

        fieldTitle.setId(Utilities.generateViewId("fieldTitleView" + id));

        fieldTitle.setText("Infoboard");

        // The label is fixed at 132dp and the icon at 40dp, so the display name always starts at
        // the same offset.
        constraintLayoutParams = new ConstraintLayout.LayoutParams(
                Utilities.dp2px(getContext(), 132), AbstractFieldView.getViewHeight(getContext(), id));

        fieldTitle.setLayoutParams(constraintLayoutParams);

        constraintLayout.addView(fieldTitle, constraintLayoutParams);

        // Each ConstraintSet clones the layout only after its view has been added. The order
        // matters: the icon anchors to the label's right side, and the text anchors to the icon's
        // right side.
        final ConstraintSet constraintSet1 = new ConstraintSet();

        constraintSet1.clone(constraintLayout);

        constraintSet1.connect(fieldTitle.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 0));
        constraintSet1.connect(fieldTitle.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);

        constraintSet1.applyTo(constraintLayout);

        final ImageView fieldImage = new ImageView(getContext());

        fieldImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fieldImage.setClickable(true);
        fieldImage.setFocusable(false);
        fieldImage.setFocusableInTouchMode(false);

        fieldImage.setId(Utilities.generateViewId("fieldImageView" + id));

        constraintLayoutParams = new ConstraintLayout.LayoutParams(
                Utilities.dp2px(getContext(), 40), AbstractFieldView.getViewHeight(getContext(), id));

        fieldImage.setLayoutParams(constraintLayoutParams);

        fieldImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_entity_board));

        constraintLayout.addView(fieldImage, constraintLayoutParams);

        final ConstraintSet constraintSet2 = new ConstraintSet();

        constraintSet2.clone(constraintLayout);

        constraintSet2.connect(fieldImage.getId(), ConstraintSet.LEFT, fieldTitle.getId(), ConstraintSet.RIGHT, Utilities.dp2px(getContext(), 0));
        constraintSet2.connect(fieldImage.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet2.connect(fieldImage.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);

        constraintSet2.applyTo(constraintLayout);

        final TextView fieldText = new TextView(getContext());

        fieldText.setFocusable(false);
        fieldText.setClickable(true);
        fieldText.setFocusableInTouchMode(false);

        fieldText.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);

        fieldText.setTextColor(getResources().getColor(R.color.color_indigo_400));

        fieldText.setGravity(Gravity.CENTER_VERTICAL);
        fieldText.setSingleLine();

        fieldText.setEllipsize(TextUtils.TruncateAt.END);

        fieldText.setId(Utilities.generateViewId("fieldTextView" + id));

        constraintLayoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, AbstractFieldView.getViewHeight(getContext(), id));

        fieldText.setLayoutParams(constraintLayoutParams);

        // The display name is rendered through text2Html, so markup in it is shown as formatted
        // text.
        fieldText.setText(Utilities.text2Html(Objects.requireNonNull(Objects.requireNonNull(mDisplayName))));

        constraintLayout.addView(fieldText, constraintLayoutParams);

        final ConstraintSet constraintSet3 = new ConstraintSet();

        constraintSet3.clone(constraintLayout);

        constraintSet3.connect(fieldText.getId(), ConstraintSet.LEFT, fieldImage.getId(), ConstraintSet.RIGHT, Utilities.dp2px(getContext(), 8));
        constraintSet3.connect(fieldText.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);

        constraintSet3.applyTo(constraintLayout);

        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        return constraintLayout;
    }

    @Override
    public void init(String fragmentTag) {
        super.init(fragmentTag);

        // Auto-opening is skipped for entries that are not yet saved, or when isReachable reports
        // false. The cast assumes the context is an Activity.
        if (AttributeContainerLogicController.isNewEntry(mWorkSpaceTableModel.mContextWorkSpaceResolver
                .mCurrentEntry) || !Utilities.isReachable(((Activity) getContext()))) {
            return;
        }

        // The tag passed to init is used here, while a tap uses the workspace model's fragmentTag.
        checkOpenDirect(mFragmentTag);
    }

    @Override
    public AttributeMetaDataParcelable getAttributeProperties() {
        return mAttributeProperties;
    }

    @Override
    public void setValue(AttributeValueDataDimensionParcelable value, FieldChangeReason reason) {
        // Editability is recomputed on every setValue from isReadOnly(false), before the base
        // class applies the value.
        setEditable(!mAttributeProperties.isReadOnly(false));
        super.setValue(value, reason);
    }

    public void checkOpenDirect(String fragmentTag) {
        if (mOpenDirect) {
            DefaultObservable.getInstance().handleOpenEntityBoard(new EntityBoardEvent(
                    this, mDisplayName, mBoardIDs, fragmentTag));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This only watches the gesture. The superclass's result is returned, so this method does
        // not itself take events away from the child views.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new press clears the move flag and records the start point that later moves
                // are measured from.
                mMoveOccured = false;
                mDownPosX = ev.getX();
                mDownPosY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past the threshold on either axis cancels the tap. For example, with a 40
                // px threshold, a press at (10,10) that moves to (60,15) gives dx 50 > 40, so the
                // board does not open.
                if (Math.abs(ev.getX() - mDownPosX) > MOVE_THRESHOLD_DP ||
                        Math.abs(ev.getY() - mDownPosY) > MOVE_THRESHOLD_DP) {
                    mMoveOccured = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Here a lift counts as a tap only when no move crossed the threshold since the
                // press.
                if (!mMoveOccured) {
                    Utilities.hideKeyBoardFrom(getContext(), getRootView());
                    DefaultObservable.getInstance().handleOpenEntityBoard(new EntityBoardEvent(
                            this, mDisplayName, mBoardIDs, mWorkSpaceTableModel.fragmentTag));
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}

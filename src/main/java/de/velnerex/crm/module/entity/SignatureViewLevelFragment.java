package de.velnerex.crm.module.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tenonedesign.t1autograph.T1Autograph;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.action.ApplyImageAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.ResetToDefaultImageAction;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Signature attribute level: the stored signature is shown, and a signature pad above it takes a
 * new one. Applying stores the drawn signature in the field, stamped with the current date and
 * time for signature-with-timestamp fields.
 */
public class SignatureViewLevelFragment extends AbstractImageViewLevelFragment {

    private T1Autograph mAutograph;

    public static SignatureViewLevelFragment newInstance(AttributeValueDataDimensionParcelable attributeValue, AttributeMetaDataParcelable attributeMetaData,
                                                         String attributePK, boolean includeTimestamp, int level, String levelTag) {
        SignatureViewLevelFragment fragment = new SignatureViewLevelFragment();

        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(level));
        args.putString("sourceTag", levelTag);
        args.putParcelable("value", attributeValue);
        args.putString("entryPk", attributePK);
        args.putParcelable("attributeMetadata", attributeMetaData);
        args.putBoolean("includeTimestamp", includeTimestamp);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The pad exists before the actions that use it are resolved in super.
        if (!getAttributeMetaData().readOnlyApp) {
            mAutograph = new T1Autograph(getContext());
            ((ViewGroup) getView().findViewById(R.id.signature_t1_view)).addView(mAutograph,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected List<IButtonAction> resolveAvailableActions() {
        List<IButtonAction> availableActions = new ArrayList<>();
        // A read-only field has no pad, so apply only closes the level.
        availableActions.add(new ApplyImageAction(mAutograph, true));
        if (!getAttributeMetaData().readOnlyApp) {
            availableActions.add(new ResetToDefaultImageAction((AttributeValueDataDimensionParcelable) getArguments().getParcelable("value"), mAutograph));
        }
        return availableActions;
    }

    @Override
    public boolean beforeClose(AbstractCommand currentCommand) {
        // A signature drawn but not applied is applied on close.
        new ApplyImageAction(mAutograph, false).execute(getRetainedVO().mRetainedFragment);
        return super.beforeClose(currentCommand);
    }

    /**
     * The signature as stored: for timestamp fields the current date and time is written into its
     * lower left corner.
     */
    public Bitmap stampTimestamp(Bitmap signature) {
        if (signature == null || !getArguments().getBoolean("includeTimestamp")) {
            return signature;
        }
        Bitmap stamped = signature.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Utilities.dp2px(getContext(), 12));
        String timestamp = new SimpleDateFormat(getString(R.string.dateTimeFormat), Locale.getDefault()).format(new java.util.Date());
        new Canvas(stamped).drawText(timestamp, Utilities.dp2px(getContext(), 8), stamped.getHeight() - Utilities.dp2px(getContext(), 8), paint);
        return stamped;
    }

    @Override
    public int resolveDefaultBitmap() {
        return R.drawable.ic_signature_default;
    }

    @Override
    protected int resolveLevelIcon() {
        return R.drawable.ic_signature_default;
    }
}

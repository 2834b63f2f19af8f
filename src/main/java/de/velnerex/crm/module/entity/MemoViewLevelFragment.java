/*
 * Opens a memo field's text in a full-size EditText as its own closable level. newInstance packs
 * the content, field metadata, editable flag and the detail view's tag into the arguments.
 * onCreateView fills the editor once and makes it read-only when not editable. When the level
 * closes, beforeClose compares the text with the original and, only if it changed, publishes a
 * ValueChangeEvent through DefaultObservable carrying the source tag, metadata and new value. The
 * level offers no FAB actions.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Level that shows a memo or description field's text in a full-size editor. When the level
 * closes, edited text goes back to the field of the detail view it came from.
 */
public class MemoViewLevelFragment extends AbstractFabLevelFragment {

    private EditText mEditView;

    /**
     * The level number is stored as a string under "fragmentTag", the detail view's tag under
     * "sourceTag".
     */
    public static MemoViewLevelFragment newInstance(AttributeMetaDataParcelable attributeMetadata, String content,
                                                    boolean isEditable, int level, String levelTag) {
        MemoViewLevelFragment fragment = new MemoViewLevelFragment();

        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(level));
        args.putString("sourceTag", levelTag);
        args.putString("content", content);
        args.putParcelable("attributeMetadata", attributeMetadata);
        args.putBoolean("editable", isEditable);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mEditView = rootView.findViewById(R.id.memo_edit_text);
        // A recreated view restores the edited text itself.
        if (savedInstanceState == null) {
            mEditView.setText(getArguments().getString("content"));
        }
        boolean isEditable = getArguments().getBoolean("editable");
        // Turning off focus and long click blocks typing and the text selection menu without
        // disabling the view. The grey colour marks the text as read-only.
        mEditView.setFocusable(isEditable);
        mEditView.setFocusableInTouchMode(isEditable);
        mEditView.setLongClickable(isEditable);
        mEditView.setTextColor(ContextCompat.getColor(getContext(), isEditable ? R.color.black : R.color.color_grey));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super, once the fragment's view exists, because the FAB setup is given
        // getView().
        initFabActions(getView());
    }

    /**
     * Edited text of an editable field is handed to the source field before the level closes.
     */
    @Override
    public boolean beforeClose(AbstractCommand command) {
        // mEditView is null if the view was never created. Read-only fields never send a change.
        if (mEditView != null && getArguments().getBoolean("editable")) {
            String text = mEditView.getText().toString();
            String content = getArguments().getString("content");
            // A null original counts as "". For example, null content with untouched text "" sends
            // nothing, while content "abc" edited to "abcd" sends "abcd".
            if (!text.equals(content == null ? "" : content)) {
                AttributeValueStringParcelable value = new AttributeValueStringParcelable();
                value.value = text;
                // The event carries the sourceTag from newInstance together with the field
                // metadata, so it names the detail view and field the text belongs to.
                DefaultObservable.getInstance().handleValueChange(new ValueChangeEvent(getArguments().getString("sourceTag"),
                        (AttributeMetaDataParcelable) getArguments().getParcelable("attributeMetadata"), value));
            }
        }
        // Returns true whether or not a change was sent, so this level never blocks closing.
        return true;
    }

    @Override
    protected void resolveActionStrategy(View view) {
        // The memo level offers no actions; closing it applies the text.
        actionResolverStrategy = new AbstractEntryActionStrategy() {
            @Override
            protected List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
                // An empty list, so the level shows no FABs in online or offline mode.
                return new ArrayList<>();
            }
        };
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_memo;
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public String getDisplayName(Context context) {
        // The title is the field's display name from the metadata given to newInstance, converted
        // with text2Html.
        return Utilities.text2Html(((AttributeMetaDataParcelable) getArguments().getParcelable("attributeMetadata")).displayName);
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_document);
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }
}

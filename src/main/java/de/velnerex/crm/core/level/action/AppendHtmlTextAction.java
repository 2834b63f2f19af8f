/*
 * Holds an HTML level and its text box, and on execute sends the typed comment as a two-command
 * chain. First HandleHtmlEditorTextCommand takes the level's arguments webview_value, sourceTag
 * and attributeMetadata plus the comment. Then an anonymous command empties the box and reloads
 * the web view when its result reaches the UI. The action works offline. After dispose() clears
 * both references, execute returns at its first check.
 */
package de.velnerex.crm.core.level.action;

import android.widget.EditText;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.command.HandleHtmlEditorTextCommand;
import de.velnerex.crm.module.entity.HtmlViewLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * Adds the comment typed in the HTML level's box to the top of the description. The box is
 * emptied and the description shown again afterwards.
 */
public class AppendHtmlTextAction implements IButtonAction {

    /**
     * Set by the constructor and nulled by dispose().
     */
    private HtmlViewLevelFragment mFragment;
    private EditText mEditView;

    public AppendHtmlTextAction(HtmlViewLevelFragment fragment, EditText editView) {
        mFragment = fragment;
        mEditView = editView;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_add;
    }

    @Override
    public int getStringRes() {
        return R.string.AppendHtmlTextAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // A blank box, or a disposed action, sends nothing. For example, "a\r\nb" becomes
        // "a<br>b", since \R matches \r\n as one break.
        if (mEditView == null || Utilities.isEmpty(mEditView.getText().toString())) {
            return;
        }
        // Line breaks become HTML breaks, as when the comment is saved on close.
        String comment = mEditView.getText().toString().replaceAll("\\R", "<br>");
        // These local copies are what the anonymous command uses, so a dispose() that runs before
        // the chain finishes does not null them for it.
        final HtmlViewLevelFragment fragment = mFragment;
        final EditText editView = mEditView;

        // The list order puts the text command before the command that clears the box.
        ArrayList<AbstractCommand> commands = new ArrayList<>();
        commands.add(new HandleHtmlEditorTextCommand(fragment.getArguments().getString("webview_value"),
                fragment.getArguments().getString("sourceTag"),
                (AttributeMetaDataParcelable) fragment.getArguments().getParcelable("attributeMetadata"), comment));
        commands.add(new AbstractCommand() {
            @Override
            protected boolean handleResultInUI() {
                editView.setText("");
                // The web view can be null if the level has no view; reloading it shows the
                // updated description.
                if (fragment.mWebView != null) {
                    fragment.mWebView.reload();
                }
                return super.handleResultInUI();
            }
        });
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, commands);
    }

    @Override
    public void dispose() {
        // Dropping the references lets the fragment and the box be released.
        mFragment = null;
        mEditView = null;
    }
}

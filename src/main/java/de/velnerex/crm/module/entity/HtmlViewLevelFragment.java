/*
 * Shows an HTML attribute value in a WebView loaded from the string passed at creation. When the
 * value is editable, it also adds a three-line text box with one floating action built around it.
 * Closing is gated: beforeClose vetoes the close while the box holds text and queues a yes/no
 * popup. The dialog callbacks then resume every suspended command chain, and on "yes" they first
 * append a command carrying the text with its line breaks turned into HTML breaks. Every lookup
 * reads the argument bundle filled in newInstance, so instances must come from that factory.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.AppendHtmlTextAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.core.level.command.HandleHtmlEditorTextCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the confirm dialog's clicks, since beforeClose names this fragment's tag as the
 * dialog's listener tag.
 */
public class HtmlViewLevelFragment extends AbstractWebViewLevelFragment implements ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener
{
    /**
     * Text box for a new comment; it stays null until onCreateView runs, which is why beforeClose
     * checks it for null.
     */
    private EditText mEditView;

    /**
     * Stores every input in the argument bundle so it survives fragment recreation; the level
     * number becomes the "fragmentTag" string (level 2 gives "2"), and levelTag is kept as
     * "sourceTag" for the later save command.
     */
    public static HtmlViewLevelFragment newInstance(AttributeMetaDataParcelable attributeMetadata, String webviewValue,
                                                    boolean isEditable,
                                                    int level,
                                                    String levelTag)
    {
        HtmlViewLevelFragment myFragment = new HtmlViewLevelFragment();

        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(level));
        args.putString("sourceTag", levelTag);
        args.putString("webview_value", webviewValue);
        args.putParcelable("attributeMetadata", attributeMetadata);
        args.putBoolean("editable", isEditable);

        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Assumes getArguments() is non-null, which holds only for instances built by newInstance.
        boolean isEditable = getArguments().getBoolean("editable");

        mEditView = rootView.findViewById(R.id.webview_editView);
        // GONE rather than INVISIBLE, so a read-only view gives the box no space at all.
        mEditView.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        if(isEditable)
        {
            ViewGroup.LayoutParams param = mEditView.getLayoutParams();
            // The cast assumes the box's parent is a LinearLayout; any other parent type throws
            // ClassCastException here.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) param;

            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A wrap_content height with min and max both set to 3 keeps the box at three lines,
            // so long input does not grow it.
            mEditView.setMaxLines(3);
            mEditView.setMinLines(3);

            mEditView.setLayoutParams(layoutParams);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // initFabActions needs the root view, which exists here because onCreateView has already
        // returned it.
        initFabActions(getView());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void resolveActionStrategy(View rootView)
    {
        // The strategy offers a single action whatever isAccessible is, and gives that action this
        // fragment and the text box.
        actionResolverStrategy = new AbstractEntryActionStrategy()
        {
            @Override
            protected List<IButtonAction> resolveLevelFragmentFABs(final boolean isAccessible)
            {
                List<IButtonAction> availableActions = new ArrayList<>();
                availableActions.add(new AppendHtmlTextAction(HtmlViewLevelFragment.this, mEditView));

                return availableActions;
            }
        };
    }

    @Override
    public boolean isClosable() { return true; }

    /***
     * Resolves the resource layout file.
     * @return The resource layout file of the child fragment.
     */
    @Override
    protected int getLayoutResourceId() { return R.layout.fragment_level_webview; }

    /***
     * Resolves the WebView resource id.
     * @return The resource id of the to-be-initialized WebView.
     */
    @Override
    public int getWebViewResourceID() { return R.id.mWebView_memo; }


    @Override
    public String getDisplayName(Context context) {
        // Reads the metadata parcelable on each call; a missing "attributeMetadata" argument would
        // throw a NullPointerException here.
        return Utilities.text2Html(((AttributeMetaDataParcelable)getArguments().getParcelable("attributeMetadata")).displayName);
    }

    @Override
    public Drawable getExtendedLevelIcon(Context context) {
        // The extended icon is chosen by the attribute's entity name.
        return Utilities.resolveDrawable(context, ((AttributeMetaDataParcelable)getArguments().getParcelable("attributeMetadata")).entityName);
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_document);
    }

    @Override
    public LevelType getLevelType() { return LevelType.ENTITY; }

    @Override
    protected void handleWebView(boolean isEditEntry)
    {
        // Uses the same id that getWebViewResourceID returns; isEditEntry plays no part.
        WebView myWebView = getView().findViewById(R.id.mWebView_memo);
        myWebView.getSettings().setAllowFileAccess(true);

        // "webview_value" is passed to loadUrl, so it is treated as a URL, not as inline markup.
        myWebView.loadUrl(getArguments().getString("webview_value"));
    }

    @Override
    public boolean beforeClose(final AbstractCommand currentCommand)
    {
        // Any non-empty text blocks the close; an empty box, or one not yet created, lets the
        // method return true at once.
        if(mEditView != null && !Utilities.isEmpty(mEditView.getText().toString()))
        {
            DialogConfigurationVO dialogConfiguration = new DialogConfigurationVO();
            // The fragment's own tag is given so the confirm dialog can route its button clicks
            // back to this listener.
            dialogConfiguration.mDialogTagForListener = getTag();
            dialogConfiguration.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
            dialogConfiguration.mMessage = getString(R.string.memoView_addComment_message);
            dialogConfiguration.mTitle = getString(R.string.memoView_addComment_title);
            dialogConfiguration.mPositiveButtonText = getString(R.string.yes);
            dialogConfiguration.mNegativeButtonText = getString(R.string.no);

            ArrayList<AbstractCommand> newCommands = new ArrayList<>();
            newCommands.add(new HandlePopupCommand(dialogConfiguration));

            // The popup command goes right after the current command, so it runs within that chain
            // once the close is vetoed.
            CommandLogicController.getINSTANCE().appendCommandsTo(currentCommand, newCommands);

            // Returning false stops the close for now; the dialog handlers resume the chain later.
            return false;
        }

        return true;
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog) {
        dialog.dismiss();

        // Each suspended chain gets its own save command and is resumed; chains that are not
        // suspended are left untouched.
        for(CommandChain suspendedChain : getRetainedVO().mRetainedFragment.getCommandLogicController().getCommandChains())
        {
            if(suspendedChain.isSuspended())
            {
                // "\R" matches any line-break sequence, so "a\r\nb" becomes "a<br>b" and fits the
                // HTML value.
                String newCommentWithLineBreak = mEditView.getText().toString().replaceAll("\\R", "<br>");
                AbstractCommand currentCommand = new HandleHtmlEditorTextCommand(getArguments().getString("webview_value"), getArguments().getString("sourceTag"), (AttributeMetaDataParcelable)getArguments().getParcelable("attributeMetadata"), newCommentWithLineBreak);
                currentCommand.mContext = getActivity();

                ArrayList<AbstractCommand> newCommands = new ArrayList<>();
                newCommands.add(currentCommand);

                // Appending after the chain's current command puts the save ahead of whatever the
                // chain still had queued, and resume then runs it.
                CommandLogicController.getINSTANCE().appendCommandsTo(suspendedChain.getCurrentCommand(), newCommands);

                suspendedChain.resume();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(final DialogFragment dialog) {
        dialog.dismiss();

        // On "no" the chains resume without any save command added, so the typed text is not
        // stored.
        for(CommandChain suspendedChain : getRetainedVO().mRetainedFragment.getCommandLogicController().getCommandChains())
        {
            if(suspendedChain.isSuspended())
            {
                suspendedChain.resume();
            }
        }
    }

    @Override
    public void onDialogNeutralClick(final DialogFragment dialog) { dialog.dismiss(); }
}

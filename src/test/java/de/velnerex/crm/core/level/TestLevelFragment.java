/*
 * A bare level for the navigation tests, whose tag, level type and veto flag are stored in its
 * arguments Bundle by newInstance and read back by the getters. Without the veto, beforeClose lets
 * the level close. With it, beforeClose refuses and appends a command to the closing command's
 * chain, and that command logs to CLOSE_LOG whether the level was still added when it ran.
 */
package de.velnerex.crm.core.level;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain level for the navigation tests. With "vetoClose" it asks to stay in beforeClose and
 * appends a command that records when it ran.
 */
public class TestLevelFragment extends AbstractLevelFragment {

    /**
     * Static and shared by every instance; nothing in this class clears it.
     */
    static final List<String> CLOSE_LOG = new ArrayList<>();

    public static TestLevelFragment newInstance(int tag, LevelType type, boolean vetoClose) {
        Bundle args = new Bundle();
        // The tag is stored as text, so tag 3 shows as "Level 3".
        args.putString("fragmentTag", String.valueOf(tag));
        args.putString("levelType", type.name());
        args.putBoolean("vetoClose", vetoClose);
        TestLevelFragment level = new TestLevelFragment();
        level.setArguments(args);
        return level;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        view.setText(getDisplayName(getContext()));
        return view;
    }

    @Override
    public LevelType getLevelType() {
        // valueOf takes the name newInstance stored from type.name(), so the type comes back as it
        // went in.
        return LevelType.valueOf(getArguments().getString("levelType"));
    }

    @Override
    public String getDisplayName(Context context) {
        return "Level " + getArguments().getString("fragmentTag");
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return null;
    }

    @Override
    public boolean beforeClose(AbstractCommand command) {
        if (!getArguments().getBoolean("vetoClose")) {
            return true;
        }
        // The tag is taken into a final local here so the command logs the tag the level had when
        // the close was asked.
        final String tag = getTag();
        ArrayList<AbstractCommand> cleanUp = new ArrayList<>();
        cleanUp.add(new AbstractCommand() {
            @Override
            protected boolean handleResultInUI() {
                // isAdded is read only when the command runs, so the entry shows whether the level
                // was still attached at that point.
                CLOSE_LOG.add("cleaned " + tag + ", still open: " + isAdded());
                return true;
            }
        });
        CommandLogicController.getINSTANCE().appendCommandsTo(command, cleanUp);
        // Returning false asks for the level to stay open.
        return false;
    }
}

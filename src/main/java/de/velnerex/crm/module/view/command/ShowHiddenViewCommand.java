package de.velnerex.crm.module.view.command;

import android.view.View;
import android.view.animation.Animation;

import de.velnerex.crm.core.command.AbstractCommand;

/**
 * Makes a hidden view visible once the commands before it have run, with the given animation when
 * one is given.
 */
public class ShowHiddenViewCommand extends AbstractCommand {

    private final View mView;
    private final Animation mAnimation;

    public ShowHiddenViewCommand(View view, Animation animation) {
        mView = view;
        mAnimation = animation;
    }

    @Override
    protected boolean handleResultInUI() {
        mView.setVisibility(View.VISIBLE);
        if (mAnimation != null) {
            mView.startAnimation(mAnimation);
        }
        return super.handleResultInUI();
    }
}

/*
 * Shows a BPMN task as a vertical stepper dialog. Each process phase gets a step cell, and the
 * phase in the edit state is expanded into a card with the task title, description, message and
 * its options. onCreateDialog reads the task container from the arguments and builds the layout,
 * calling handleEditPhase for the edit phase, which fills mCommandView and, for list options,
 * mPicker. onResume attaches click and layout listeners to those views and onPause detaches them,
 * so they rely on onCreateDialog having already built them. Completing, claiming and deleting a
 * task are all handed as command chains to the fragment tagged "RETAINED_FRAGMENT_MAIN".
 */
package de.velnerex.crm.module.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.command.ClaimTaskDataCommand;
import de.velnerex.crm.module.bpm.command.CompleteTaskDataCommand;
import de.velnerex.crm.module.bpm.command.DeleteTaskCommand;
import de.velnerex.crm.module.bpm.command.GetTaskDataCommand;
import de.velnerex.crm.module.bpm.parcelable.BpmnPhaseItemParcelable;
import de.velnerex.crm.module.bpm.parcelable.BpmnTaskContainerParcelable;
import de.velnerex.crm.module.bpm.parcelable.OptionPaneTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.OptionsTaskParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BpmnMessageDialogFragment extends DialogFragment
{
    /**
     * Argument key under which newInstance stores the task container; onCreateDialog, onResume and
     * onPause all read it back from there.
     */
    public static final String      MESSAGE = "confirmMessage";
    /**
     * Set only by handleEditPhase, so it stays null when no phase is in the edit state, and
     * onResume and onPause then skip all listener work.
     */
    private LinearLayout            mCommandView;
    /**
     * Holds only the listener created last; each button also keeps its own listener under the tag
     * key R.id.options_button_item, which is what onPause uses to remove it.
     */
    private TextCutOffListener      mTextCutOffListener;
    /**
     * Created only for LIST options; ConfirmListButtonClickListener reads its value when OK is
     * pressed.
     */
    private NumberPicker            mPicker;

    /**
     * Completes the task with the chosen option and closes the dialog right away.
     */
    private class ConfirmButtonClickListener implements View.OnClickListener{
        /**
         * Task id, process variable name and the option id that becomes that variable's value.
         */
        private String mId;
        private String mVariable;
        private String mValue;

        public ConfirmButtonClickListener(String id, String variable, String value)
        {
            super();
            this.mId = id;
            this.mVariable = variable;
            this.mValue = value;
        }

        @Override
        public void onClick(View v)
        {
            // If no fragment with this tag exists, or it is not a RetainedFragment, nothing is
            // sent and the dialog stays open.
            Fragment retainedFragment = getFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN") ;
            if(retainedFragment instanceof RetainedFragment) {
                Map<String, Object> variableMap = new HashMap<>();
                // With an empty variable name the task is completed with an empty map. Example:
                // variable "decision" and option id "approve" give the map {decision=approve}.
                if(!Utilities.isEmpty(mVariable)) {
                    variableMap.put(mVariable, mValue);
                }
                CommandLogicController.getINSTANCE().createCommandChain((RetainedFragment)retainedFragment, new CompleteTaskDataCommand(mId, variableMap));
                BpmnMessageDialogFragment.this.dismiss();
            }
        }
    }

    /**
     * Completes the task from the LIST layout's OK button, using the picker's position rather than
     * an option id as the variable value.
     */
    private class ConfirmListButtonClickListener implements View.OnClickListener{
        private String mId;
        private String mVariable;

        public ConfirmListButtonClickListener(String id, String variable)
        {
            super();
            this.mId = id;
            this.mVariable = variable;
        }

        @Override
        public void onClick(View v)
        {
            Fragment retainedFragment = getFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN") ;
            if(retainedFragment instanceof RetainedFragment) {
                Map<String, Object> variableMap = new HashMap<>();
                if(!Utilities.isEmpty(mVariable)) {
                    // Stores the picker's index as an Integer, from 0 to options.size()-1; picking
                    // the third entry sends 2, not that option's id or display name.
                    variableMap.put(mVariable, mPicker.getValue());
                }
                CommandLogicController.getINSTANCE().createCommandChain((RetainedFragment)retainedFragment, new CompleteTaskDataCommand(mId, variableMap));
                BpmnMessageDialogFragment.this.dismiss();
            }
        }
    }

    /**
     * Switches the command view to a vertical layout when the button text gets ellipsized.
     */
    private class TextCutOffListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * The option button whose text layout is checked after every global layout pass.
         */
        private Button mButton;
        public TextCutOffListener(Button button)
        {
            super();
            this.mButton = button;
        }
        @Override
        public void onGlobalLayout()
        {
            // getLayout returns null until the button has been laid out, so early passes do
            // nothing.
            Layout l = mButton.getLayout();
            if(l != null) {
                int numLines = l.getLineCount();

                if(numLines > 0) {
                    // Only the last line is checked for elided characters. Once any are found the
                    // command view is switched to vertical and never switched back, while the
                    // listener stays registered until onPause.
                    if(l.getEllipsisCount(numLines-1) > 0) {
                        // Looks up the command view through the dialog's view tree by id rather
                        // than through mCommandView.
                        LinearLayout cmdView = ((LinearLayout)BpmnMessageDialogFragment.this.getDialog().findViewById(R.id.stepper_command_view));
                        cmdView.setOrientation(LinearLayout.VERTICAL);
                    }
                }
            }
        }
    };

    /**
     * The container is stored only when non-null. Every lifecycle method reads it back from the
     * arguments rather than from a field, so it survives fragment recreation.
     */
    public static BpmnMessageDialogFragment newInstance(BpmnTaskContainerParcelable<OptionPaneTaskParcelable> taskContainer)
    {
        BpmnMessageDialogFragment frag = new BpmnMessageDialogFragment();
        Bundle args = new Bundle();

        if (null != taskContainer)
            args.putParcelable(MESSAGE, taskContainer);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Mirrors onResume: the same views are found again and their listeners detached, so listeners
     * do not pile up across pause and resume cycles.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        BpmnTaskContainerParcelable<OptionPaneTaskParcelable> mBpmnTaskContainerParcelable = getArguments().getParcelable(MESSAGE);
        if(mCommandView != null && mBpmnTaskContainerParcelable != null) {
            if(mBpmnTaskContainerParcelable.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.BUTTONS) {
                for (final OptionsTaskParcelable optionsTaskParcelable : mBpmnTaskContainerParcelable.taskData.options)
                {
                    // Buttons are found by the tag handleEditPhase set, which is the option id's
                    // hashCode boxed as an Integer.
                    final Button btn = (Button) mCommandView.findViewWithTag(optionsTaskParcelable.id.hashCode());
                    btn.setOnClickListener(null);
                    // Removes the exact TextCutOffListener instance stored on that button, not the
                    // shared field, so the listener of every button is removed.
                    btn.getViewTreeObserver().removeOnGlobalLayoutListener((TextCutOffListener) btn.getTag(R.id.options_button_item));
                }
            }else if(mBpmnTaskContainerParcelable.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.LIST) {
                // The LIST layout has a single OK button, found by its view id.
                final Button btn = (Button) mCommandView.findViewById(R.id.options_button_item);
                btn.setOnClickListener(null);
            }
        }
    }

    /**
     * Listeners are attached here rather than in handleEditPhase, so each resume creates fresh
     * ones that onPause can remove.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        BpmnTaskContainerParcelable<OptionPaneTaskParcelable> mBpmnTaskContainerParcelable = getArguments().getParcelable(MESSAGE);
        if(mCommandView != null && mBpmnTaskContainerParcelable != null) {
            if(mBpmnTaskContainerParcelable.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.BUTTONS) {
                for (final OptionsTaskParcelable optionsTaskParcelable : mBpmnTaskContainerParcelable.taskData.options)
                    {
                        final Button btn = (Button) mCommandView.findViewWithTag(optionsTaskParcelable.id.hashCode());
                        btn.setOnClickListener(new ConfirmButtonClickListener(mBpmnTaskContainerParcelable.metaData.id, mBpmnTaskContainerParcelable.taskData.variable, optionsTaskParcelable.id));
                        // A new listener is created per button and overwrites the field; the tag
                        // set next keeps each one reachable for onPause.
                        mTextCutOffListener = new TextCutOffListener(btn);
                        btn.setTag(R.id.options_button_item, mTextCutOffListener);
                        btn.getViewTreeObserver().addOnGlobalLayoutListener(mTextCutOffListener);
                    }
            }else if(mBpmnTaskContainerParcelable.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.LIST) {
                final Button btn = (Button) mCommandView.findViewById(R.id.options_button_item);
                btn.setOnClickListener(new ConfirmListButtonClickListener(mBpmnTaskContainerParcelable.metaData.id, mBpmnTaskContainerParcelable.taskData.variable));
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final BpmnTaskContainerParcelable<OptionPaneTaskParcelable> mBpmnTaskContainer = getArguments().getParcelable(MESSAGE);

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Vertical container that receives step cells, the edit card and the finish marker in the
        // order they are added.
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);

        // When phases are visible, every phase is drawn. Otherwise each non-edit phase is skipped,
        // and the first edit phase is drawn without a title, followed by the finish marker, after
        // which the loop stops.
        boolean isEditShown = mBpmnTaskContainer.phases.isVisible;

        for(BpmnPhaseItemParcelable phase : mBpmnTaskContainer.phases.phases) {
            boolean drawPhase = isEditPhase(phase);

            if(!isEditShown && !drawPhase) {
                continue;
            }

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View guiElement = layoutInflater.inflate(R.layout.stepper_cell_step, null);

            TextView text = (TextView)guiElement.findViewById(R.id.stepper_text);
            // The edit phase is drawn bold in the dark color; all other phases are drawn normal in
            // the disabled grey.
            text.setTextColor(ContextCompat.getColor(getContext(), drawPhase ? R.color.black_overlay : R.color.color_grey_disabled));
            text.setTypeface(null,drawPhase ? Typeface.BOLD : Typeface.NORMAL);
            text.setText(isEditShown ? phase.title : "");
            LinearLayout.LayoutParams lParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(guiElement, lParms);

            Drawable drawable = drawPhase ? handleEditPhase(mBpmnTaskContainer, layout, layoutInflater) : isDonePhase(phase) ? ContextCompat.getDrawable(getContext(), R.drawable.ic_step_done) : (isTodoPhase(phase) ? ContextCompat.getDrawable(getContext(), R.drawable.ic_step_todo) : null);
            ((ImageView)guiElement.findViewById(R.id.stepper_icon)).setImageDrawable(drawable);

            // The connector lines join the cells: the first or only step hides its top line, an
            // end step hides its bottom line, and middle steps show both.
            if(phase.isStart() || !isEditShown) {
                guiElement.findViewById(R.id.stepper_topline).setVisibility(View.INVISIBLE);
                guiElement.findViewById(R.id.stepper_bottomline).setVisibility(View.VISIBLE);
            }  else if(phase.isEnd() || !isEditShown) {
                guiElement.findViewById(R.id.stepper_topline).setVisibility(View.VISIBLE);
                guiElement.findViewById(R.id.stepper_bottomline).setVisibility(View.INVISIBLE);
            } else if(isEditShown) {
                guiElement.findViewById(R.id.stepper_topline).setVisibility(View.VISIBLE);
                guiElement.findViewById(R.id.stepper_bottomline).setVisibility(View.VISIBLE);
            } 
            
            // Adds a finish marker with only a top line, either after the last phase or after the
            // single cell drawn when phases are hidden.
            if(phase.isLast() || !isEditShown) {
                View finishedView = layoutInflater.inflate(R.layout.stepper_cell_step, null);
                finishedView.findViewById(R.id.stepper_topline).setVisibility(View.VISIBLE);
                finishedView.findViewById(R.id.stepper_bottomline).setVisibility(View.INVISIBLE);
                Drawable finishedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_step_finished);
                ((ImageView)finishedView.findViewById(R.id.stepper_icon)).setImageDrawable(finishedDrawable);
                ((TextView)finishedView.findViewById(R.id.stepper_text)).setText("");
                LinearLayout.LayoutParams finishedViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(finishedView, finishedViewLayoutParams);
            }

            // With phases hidden, the loop only ever gets here for the first edit phase, because
            // every other phase was skipped by the continue.
            if(!isEditShown) {
                break;
            }
        }

        builder.setView(layout);

        // A candidate task offers a button that claims the task and then reloads its data in one
        // chain, both using the task id. Deleting the process uses the process instance id
        // instead.
        if(mBpmnTaskContainer.metaData.taskType == TaskType.BPMN_CANDIDATE) {
            builder.setPositiveButton(getString(R.string.taskList_edit_process), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is cancelled before the commands are sent, so it closes even when
                    // no retained fragment is found.
                    dialog.cancel();
                    Fragment mRetainedFragment = getFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
                    if(mRetainedFragment instanceof RetainedFragment) {
                        CommandLogicController.getINSTANCE().createCommandChain((RetainedFragment) mRetainedFragment, new ClaimTaskDataCommand(mBpmnTaskContainer.metaData.id),
                                new GetTaskDataCommand(mBpmnTaskContainer.metaData.id));
                    }
                }
            });
            if (mBpmnTaskContainer.metaData.isCancelAvailable)
                builder.setNeutralButton(getString(R.string.taskList_cancel_process), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Fragment mRetainedFragment = getFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
                        if(mRetainedFragment instanceof RetainedFragment) {
                            CommandLogicController.getINSTANCE().createCommandChain((RetainedFragment) mRetainedFragment, new DeleteTaskCommand(mBpmnTaskContainer.metaData.instanceId));
                        }
                    }
                });
        } else {
            // For other task types no claim button is offered, and the cancel action moves to the
            // positive button when it is allowed.
            if (mBpmnTaskContainer.metaData.isCancelAvailable)
                builder.setPositiveButton(getString(R.string.taskList_cancel_process), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Fragment mRetainedFragment = getFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
                        if(mRetainedFragment instanceof RetainedFragment) {
                            CommandLogicController.getINSTANCE().createCommandChain((RetainedFragment) mRetainedFragment, new DeleteTaskCommand(mBpmnTaskContainer.metaData.instanceId));
                        }
                    }
                });
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // Cancelling by touching outside is always on here.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Inflates the edit card for the current phase. It fills the title and icon, shows the
     * description in grey followed by a blank line and then the message passed through
     * Utilities.text2Html, and builds the command view for the option type. It adds the card to
     * the layout and returns the edit icon for the step cell. As side effects it sets mCommandView
     * and, for LIST options, mPicker.
     */
    public Drawable handleEditPhase(final BpmnTaskContainerParcelable<OptionPaneTaskParcelable> mBpmnTaskContainer, LinearLayout layout, LayoutInflater layoutInflater) {

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_step_edit);
        View guiElement = layoutInflater.inflate(R.layout.stepper_cell_edit_step, null);
        TextView text = (TextView)guiElement.findViewById(R.id.stepper_text);
        text.setText(mBpmnTaskContainer.metaData.title);

        // 8dp gap between the task type icon and the title text on its left.
        text.setCompoundDrawablePadding(Utilities.dp2px(getContext(), 8));
        Drawable iconImage = ContextCompat.getDrawable(getContext(), mBpmnTaskContainer.taskData.iconType.getDrawableRes());
        text.setCompoundDrawablesWithIntrinsicBounds(iconImage, null, null, null);

        final TextView editMessageTextView = (TextView) guiElement.findViewById(R.id.stepper_edit_message);
        String description = mBpmnTaskContainer.metaData.description;
        if(!Utilities.isEmpty(description))
        {
            SpannableString descTxt = new SpannableString(description);
            ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.black_secondary_overlay));
            descTxt.setSpan(grayColorSpan, 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan boldItalicSpan = new StyleSpan(Typeface.NORMAL);
            descTxt.setSpan(boldItalicSpan, 0, descTxt.length(), 0);
            editMessageTextView.append(descTxt);
            editMessageTextView.append("\n\n");
        }
        editMessageTextView.append(Utilities.text2Html(mBpmnTaskContainer.taskData.message));
        // The scroll is posted so it runs after the appended text has been laid out, leaving the
        // message shown from its top.
        editMessageTextView.post(new Runnable() {
            public void run() {
                editMessageTextView.scrollTo(0, 0);
            }
        });


        mCommandView = (LinearLayout) guiElement.findViewById(R.id.stepper_command_view);

        // Options are enabled only for user tasks; candidate tasks show them disabled until they
        // are claimed through the claim button.
        final boolean isEditEnabled = mBpmnTaskContainer.metaData.taskType == TaskType.BPMN_USER;

        // Each option row or OK button row is 52dp high and fills the width.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utilities.dp2px(getContext(), 52));
        ArrayList<OptionsTaskParcelable> options = mBpmnTaskContainer.taskData.options;

        if(mBpmnTaskContainer.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.LIST) {
            mCommandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mCommandView.setVerticalGravity(Gravity.CENTER);

            mPicker = new NumberPicker(getContext());
            // Blocking descendant focus keeps the picker's inner text field from taking focus or
            // being edited by typing.
            mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mPicker.setMinValue(0);
            // The picker's maximum value is clamped at 0. For example, 3 options give 0..2, while
            // 1 option, or none, gives 0..0.
            int limit = options.size()-1;
            mPicker.setMaxValue(limit > 0 ? limit : 0);

            List<String> entries = new ArrayList<>();
            for(final OptionsTaskParcelable optionsTaskParcelable: options) {
                entries.add(optionsTaskParcelable.displayName);
            }

            // Display names are set only when there are at least two options; with one option the
            // picker shows its plain number 0.
            if(limit > 0) {
                mPicker.setDisplayedValues(entries.toArray(new String[entries.size()]));
            }
            mPicker.setEnabled(isEditEnabled);
            LinearLayout.LayoutParams listBtnLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.dp2px(getContext(), 60));
            mCommandView.addView(mPicker, listBtnLayout);

            // The OK button's click listener is attached later, in onResume.
            RelativeLayout itemLayout = (RelativeLayout) layoutInflater.inflate(R.layout.option_pane_grid_view_button, null);

            final Button btn = (Button) itemLayout.findViewById(R.id.options_button_item);
            btn.setText(getString(R.string.ok));
            btn.setEnabled(isEditEnabled);

            mCommandView.addView(itemLayout, param);
        } else if(mBpmnTaskContainer.taskData.optionsType == OptionPaneTaskParcelable.OptionsType.BUTTONS) {
            // BUTTONS start as a horizontal row of wrapped width; TextCutOffListener turns the row
            // vertical when a label gets elided.
            mCommandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            for(final OptionsTaskParcelable optionsTaskParc: options) {
                RelativeLayout itemLayout = (RelativeLayout) layoutInflater.inflate(R.layout.option_pane_grid_view_button, null);
                final Button btn = (Button) itemLayout.findViewById(R.id.options_button_item);
                btn.setEnabled(isEditEnabled);
                // The option id's hashCode is the tag that onResume and onPause use to find this
                // button again.
                btn.setTag(optionsTaskParc.id.hashCode());
                btn.setText(optionsTaskParc.displayName);

                mCommandView.addView(itemLayout, param);
            }
            mCommandView.setOrientation(LinearLayout.HORIZONTAL);
        }

        // A height of 0 with weight 1 lets the edit card take the vertical space left over by the
        // step cells.
        LinearLayout.LayoutParams lParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lParms.weight = 1;
        layout.addView(guiElement, lParms);
        return drawable;
    }

    /**
     * The state helpers compare the result of rootState() rather than the phase's own state value.
     */
    private static boolean isEditPhase(BpmnPhaseItemParcelable phase) {
        return phase.phaseItemState.rootState() == BpmnPhaseItemParcelable.PhaseItemState.BPM_PHASE_EDIT;
    }

    private static boolean isTodoPhase(BpmnPhaseItemParcelable phase) {
        return phase.phaseItemState.rootState() == BpmnPhaseItemParcelable.PhaseItemState.BPM_PHASE_TODO;
    }

    private static boolean isDonePhase(BpmnPhaseItemParcelable phase) {
        return phase.phaseItemState.rootState() == BpmnPhaseItemParcelable.PhaseItemState.BPM_PHASE_DONE;
    }
}

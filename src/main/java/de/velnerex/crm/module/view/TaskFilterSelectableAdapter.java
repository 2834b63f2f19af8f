package de.velnerex.crm.module.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The task type filter of the inbox: one entry per tag (a TaskType name), labelled with its
 * display name and its number of unread tasks. Entries other than ALL toggle; ALL stands for no
 * filter, so choosing it clears the selection, and an empty selection shows ALL as chosen.
 * Subclasses get the selected tags, in tag order, on every click.
 */
public abstract class TaskFilterSelectableAdapter extends RecyclerView.Adapter<TaskFilterSelectableAdapter.ViewHolder> {

    private final List<String> mTags;
    private final List<String> mDisplayNames;
    private final List<String> mDrawables;
    private final Context mContext;
    private final ArrayList<String> mSelectedTags = new ArrayList<>();
    private ArrayList<TaskListItemParcelable> mTasks;

    public TaskFilterSelectableAdapter(List<String> tags, String selectedTag, List<String> displayNames,
                                       List<String> drawables, ArrayList<TaskListItemParcelable> tasks, Context context) {
        mTags = tags;
        mDisplayNames = displayNames;
        mDrawables = drawables;
        mTasks = tasks;
        mContext = context;
        if (selectedTag != null && !TaskType.ALL.name().equals(selectedTag) && tags.contains(selectedTag)) {
            mSelectedTags.add(selectedTag);
        }
    }

    protected abstract void handleGridEntryClicked(List<String> tags);

    /**
     * The selected tags in tag order; empty when ALL is chosen.
     */
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> selected = new ArrayList<>();
        for (String tag : mTags) {
            if (mSelectedTags.contains(tag)) {
                selected.add(tag);
            }
        }
        return selected;
    }

    /**
     * The position of the first selected tag, or of ALL when nothing is selected.
     */
    public int getSelectedIndex() {
        ArrayList<String> selected = getSelectedItems();
        return selected.isEmpty() ? mTags.indexOf(TaskType.ALL.name()) : mTags.indexOf(selected.get(0));
    }

    public void setTasks(ArrayList<TaskListItemParcelable> tasks) {
        mTasks = tasks;
    }

    /**
     * ALL clears the selection; any other tag is toggled.
     */
    public void onEntryClicked(int position) {
        String tag = mTags.get(position);
        if (TaskType.ALL.name().equals(tag)) {
            mSelectedTags.clear();
        } else if (!mSelectedTags.remove(tag)) {
            mSelectedTags.add(tag);
        }
        notifyDataSetChanged();
        handleGridEntryClicked(getSelectedItems());
    }

    /**
     * Unread tasks of the tag's type; ALL counts every unread task.
     */
    int countUnread(String tag) {
        List<TaskListItemParcelable> tasks = mTasks == null ? new ArrayList<TaskListItemParcelable>()
                : TaskType.ALL.name().equals(tag) ? mTasks : TaskType.resolveFilteredTasks(tag, mTasks);
        int count = 0;
        for (TaskListItemParcelable task : tasks) {
            if (!task.isRead) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return mTags.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_cell_text, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String tag = mTags.get(position);
        boolean isSelected = TaskType.ALL.name().equals(tag) ? mSelectedTags.isEmpty() : mSelectedTags.contains(tag);
        int unread = countUnread(tag);

        holder.mTextView.setText(unread > 0 ? mDisplayNames.get(position) + " (" + unread + ")" : mDisplayNames.get(position));
        holder.mTextView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        int iconId = mContext.getResources().getIdentifier("ic_" + mDrawables.get(position).toLowerCase(), "drawable", mContext.getPackageName());
        holder.mTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
        holder.itemView.setSelected(isSelected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onEntryClicked(adapterPosition);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.textView_item);
        }
    }
}

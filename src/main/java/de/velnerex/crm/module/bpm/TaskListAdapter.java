/*
 * Binds task list items to rows of a selectable RecyclerView list, sorts them by their date and
 * shows each task's age as a localized relative duration. handleSorting reorders the inherited
 * mItems list in place. onBindViewHolder combines one item's availability metadata with the
 * offline flag and the selection state inherited from DefaultSelectableListAdapter. printDuration
 * turns elapsed milliseconds into a string resource looked up by name from PERIODS, and ViewHolder
 * caches each row's views so binding only sets values.
 */
package de.velnerex.crm.module.bpm;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.util.Triple;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TaskListAdapter extends DefaultSelectableListAdapter<TaskListItemParcelable,
		TaskListAdapter.ViewHolder> {

	// Resource name, unit length and threshold (in ms) used to format the age of a task
	private static final List<Triple<String, Long, Long>> PERIODS =
			Arrays.asList(
					new Triple<>("Years", TimeUnit.DAYS.toMillis(365),
							TimeUnit.DAYS.toMillis(365 * 2)),
					new Triple<>("Months", TimeUnit.DAYS.toMillis(30),
							TimeUnit.DAYS.toMillis(30 * 2)),
					new Triple<>("Weeks", TimeUnit.DAYS.toMillis(7), TimeUnit.DAYS.toMillis(7 * 2)),
					new Triple<>("Days", TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(2)),
					new Triple<>("Hours", TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(2)),
					new Triple<>("Minutes", TimeUnit.SECONDS.toMillis(60),
							TimeUnit.SECONDS.toMillis(2 * 60)),

					new Triple<>("Minute", TimeUnit.SECONDS.toMillis(60),
							TimeUnit.SECONDS.toMillis(60)),

					new Triple<>("Now", TimeUnit.MILLISECONDS.toMillis(1),
							TimeUnit.MILLISECONDS.toMillis(1)));

	TaskListAdapter(ArrayList<TaskListItemParcelable> containers) {
		super(containers, true);
	}

	@Override
	protected void handleSorting() {
		// Items with a date are ordered by it; items with a null date come last and compare equal
		// to each other.
		Collections.sort(mItems, new Comparator<TaskListItemParcelable>() {
			// The first branch runs only when both dates exist; with mAscSorting set,
			// d2.compareTo(d1) puts later dates first, otherwise earlier dates come first.
			public int compare(TaskListItemParcelable o1, TaskListItemParcelable o2) {
				if (o1.dateToSort() != null && o2.dateToSort() != null) {
					Date d1 = o1.dateToSort();
					Date d2 = o2.dateToSort();

					if (mAscSorting) {
						return d2.compareTo(d1);
					} else {
						return d1.compareTo(d2);
					}
				}

				// Exactly one date is null here; the undated item gets 1 and so sorts after the
				// dated one in either sort direction.
				if (o1.dateToSort() != null || o2.dateToSort() != null) {
					return o1.dateToSort() == null ? 1 : -1;
				}

				return 0;
			}
		});
	}

	@Override
	protected ViewHolder getViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		TaskListItemParcelable taskListItem = getItem(position);

		// Availability comes from the "isAvailable" meta entry when present; without it, only task
		// types that are not jobs count as available. It decides the grey text colors and the
		// greyed icon below.
		boolean isAvailable;
		if (taskListItem.metaInfo.containsKey("isAvailable")) {
			isAvailable = (boolean) taskListItem.metaInfo.get("isAvailable");
		} else if (!taskListItem.taskType.isJobs()) {
			isAvailable = true;
		} else {
			isAvailable = false;
		}

		holder.mTextView.setText(taskListItem.title);
		// In offline mode, only rows whose task is available offline stay enabled.
		holder.mTextView.setEnabled(!mIsOfflineEnabled || taskListItem.isAvailableOffline());
		holder.mTextView.setTextColor(ContextCompat.getColorStateList(holder.mTextView.getContext(),
				isAvailable ? R.color.offline_state_list_item_color : R.color.color_grey_disabled));
		holder.mTextView.setTypeface(null,
				taskListItem.isRead ? Typeface.NORMAL : Typeface.BOLD);

		// The appendix is made visible only for items with a display appendix, and is kept
		// invisible (still taking space) in offline mode; its text is replaced further down by the
		// task's age.
		if (!Utilities.isEmpty(taskListItem.getDisplayAppendix())) {
			holder.mTextViewAppendix.setVisibility(
					mIsOfflineEnabled ? View.INVISIBLE : View.VISIBLE);
			holder.mTextViewAppendix.setText(taskListItem.getDisplayAppendix());
		}

		Drawable d = null;
		// The icon is resolved from the entity name and greyed when offline mode is on and the
		// task is not available offline; d stays null when there is no entity name.
		if (!Utilities.isEmpty(taskListItem.getEntityName())) {
			d = Utilities.resolveDrawable(holder.mTextView.getContext(),
					taskListItem.getEntityName());

			if (d != null) {
				if (mIsOfflineEnabled && !taskListItem.isAvailableOffline()) {
					d = Utilities.grayedDrawable(d);
				}
			}
		}

		// Selection, check mark and enabled state are applied to every row.
		boolean isSelected = mSelectedItems.get(position, false);

		holder.mImageViewSelected.setImageResource(R.drawable.ic_ok);
		holder.mImageViewSelected.setVisibility(
				mShowCheckMarks && isSelected ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setEnabled(!mIsOfflineEnabled || taskListItem.isAvailableOffline());
		// selected marks the single current row (mSelectedPos), while activated marks membership
		// in the multi-selection, so the two can differ.
		holder.itemView.setSelected(mSelectedPos == position);
		holder.itemView.setActivated(isSelected);

		// Unavailable tasks get a greyed icon whether or not offline mode is on.
		if (!isAvailable) {
			d = Utilities.grayedDrawable(d);
		}

		holder.mImageView.setImageDrawable(d);

		holder.mTextViewDescription.setText(taskListItem.description);
		holder.mTextViewDescription.setTextColor(
				ContextCompat.getColorStateList(holder.mTextView.getContext(),
						isAvailable ? R.color.offline_state_list_item_color
								: R.color.color_grey_disabled));

		holder.mTextViewSubDescription.setVisibility(
				Utilities.isEmpty(taskListItem.subDescription) ? View.GONE : View.VISIBLE);
		holder.mTextViewSubDescription.setText(taskListItem.subDescription);

		// Age is now minus the sort date, so past dates give a positive duration and future dates
		// a negative one; items without a date show an empty appendix.
		holder.mTextViewAppendix.setText(taskListItem.dateToSort() == null ? "" :
				printDuration(holder.mTextViewAppendix.getContext(),
				(System.currentTimeMillis() - taskListItem.dateToSort().getTime())));

		holder.mTextViewAppendix.setBackground(null);

		TaskListActionLogicController actionLogicController =
				new TaskListActionLogicController(taskListItem.taskType);
		List<AbstractEntryAction> resolveActions = actionLogicController.resolveActions();

		// The appendix icon is the drawable of the first action resolved for the task type;
		// mutate() gives this row its own drawable state, so the grey tint does not change other
		// users of the same resource.
		Drawable icon = ContextCompat.getDrawable(holder.mImageViewAppendix.getContext(),
				resolveActions.get(0).getDrawableRes()).mutate();
		icon.setTint(ContextCompat.getColor(holder.mImageViewAppendix.getContext(),
				R.color.color_grey));

		holder.mImageViewAppendix.setImageDrawable(icon);
	}

	/**
	 * PERIODS is scanned from longest to shortest; the first entry whose threshold fits into the
	 * duration at least once picks the resource name, and the count is the duration divided by
	 * that entry's unit. Example: 3 days (259,200,000 ms) gives 0 for the year, month and week
	 * thresholds and 1 for the two-day threshold, so "Days" is formatted with 3. Example: 90
	 * seconds gives 0 for "Minutes" (120 s threshold) and hits "Minute" with 1.
	 */
	private static String printDuration(Context context, long itemDuration) {
		String resourceName;
		for (Triple<String, Long, Long> timePeriod : PERIODS) {
			Long timePeriodUnit = itemDuration / timePeriod.getThird();
			if (timePeriodUnit == 0) {
				continue;
			}

			// Integer division truncates toward zero, so a negative (future) duration gives a
			// negative quotient and selects the name with the "In" prefix, e.g. "InDays" for minus
			// 3 days.
			if (timePeriodUnit > 0) {
				resourceName = timePeriod.getFirst();
			} else {
				resourceName = "In" + timePeriod.getFirst();
			}

			int id = context.getResources().getIdentifier(resourceName, "string",
					context.getPackageName());

			// Math.abs keeps the formatted count positive for future durations.
			return context.getString(id, Math.abs(itemDuration / timePeriod.getSecond()));
		}

		// Because the last threshold is 1 ms, this is reached only for a duration of exactly 0;
		// the last entry's string is then fetched without format arguments.
		resourceName = PERIODS.get(PERIODS.size() - 1).getFirst();
		return context.getString(
				context.getResources().getIdentifier(resourceName, "string",
						context.getPackageName()));
	}

	/**
	 * Views are looked up once per inflated row; the check mark starts invisible, and
	 * onBindViewHolder sets its visibility again on every bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView mTextView;
		ImageView mImageView;
		TextView mTextViewDescription;
		TextView mTextViewSubDescription;
		TextView mTextViewAppendix;
		ImageView mImageViewAppendix;
		ImageView mImageViewSelected;

		public ViewHolder(View view) {
			super(view);
			mTextView = view.findViewById(R.id.textView_item);
			mTextViewAppendix = view.findViewById(R.id.textView_appendix_item);
			mTextViewDescription = view.findViewById(R.id.textView_description);
			mTextViewSubDescription = view.findViewById(R.id.textView_sub_description);
			mImageView = view.findViewById(R.id.imageView_item);
			mImageViewAppendix = view.findViewById(R.id.image_view_appendix);
			mImageViewSelected = view.findViewById(R.id.overlay_image_view_item);
			mImageViewSelected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected int getLayoutListResId() {
		return R.layout.listview_cell_tasks;
	}
}

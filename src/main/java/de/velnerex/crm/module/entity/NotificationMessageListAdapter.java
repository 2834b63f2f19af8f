/*
 * Adapter for a ListView that shows notification banners from a list it owns.
 * addNotificationMessage appends. updateNotificationMessage and removeNotificationMessage find
 * their target with equals, and they only notify when something actually changed. getView reuses
 * rows and remembers each row's layout background in the view tag. A message without its own
 * colour then gets that default back instead of a colour left by an earlier message.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.R;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * The notification banners under the toolbar of the main screen, newest last. Messages are equal
 * by notification id, so adding, updating and removing go by that id.
 */
public class NotificationMessageListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Created once and never replaced. getItems hands out this same list, so changes made through
     * it are not announced to the ListView.
     */
    private final ArrayList<AbstractNotificationMessage> mItems = new ArrayList<>();

    public NotificationMessageListAdapter(Context context) {
        mContext = context;
    }

    public boolean contains(AbstractNotificationMessage message) {
        return mItems.contains(message);
    }

    public void addNotificationMessage(AbstractNotificationMessage message) {
        // Does not check contains first, so adding an equal message twice gives two rows.
        mItems.add(message);
        notifyDataSetChanged();
    }

    /**
     * Replaces the message with the same id by message.
     */
    public void updateNotificationMessage(AbstractNotificationMessage message) {
        // Finds the first equal message. If there is none, nothing is added and no refresh
        // happens.
        int index = mItems.indexOf(message);
        if (index >= 0) {
            mItems.set(index, message);
            notifyDataSetChanged();
        }
    }

    public void removeNotificationMessage(AbstractNotificationMessage message) {
        // Removes only the first equal message, and notifies only when one was found.
        if (mItems.remove(message)) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AbstractNotificationMessage> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AbstractNotificationMessage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a message's id changes when an earlier one is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.listview_cell_notification, parent, false);
        // Only a freshly inflated row still has the layout's own background. Its constant state is
        // saved in the tag before a message colour can replace it, and recycled rows keep that
        // tag.
        if (convertView == null && view.getBackground() != null) {
            view.setTag(view.getBackground().getConstantState());
        }
        AbstractNotificationMessage message = getItem(position);

        // mBackgroundColor is a colour resource id, with 0 meaning no colour of its own.
        if (message.mBackgroundColor != 0) {
            view.setBackgroundColor(ContextCompat.getColor(mContext, message.mBackgroundColor));
        } else {
            Drawable.ConstantState defaultBackground = (Drawable.ConstantState) view.getTag();
            // newDrawable gives each row its own drawable instance. Without a saved state, the
            // background is cleared.
            view.setBackground(defaultBackground != null ? defaultBackground.newDrawable() : null);
        }
        ImageView icon = view.findViewById(R.id.imageView_notification);
        // The icon is set or cleared every time, so a recycled row never keeps another message's
        // icon.
        if (message.mIcon != 0) {
            icon.setImageDrawable(ContextCompat.getDrawable(mContext, message.mIcon));
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) view.findViewById(R.id.textView_notification_message)).setText(message.mMessage);
        TextView detail = view.findViewById(R.id.textView_notification_detail);
        detail.setText(message.mDetailMessage);
        // An empty detail message removes the line instead of leaving a blank gap.
        detail.setVisibility(Utilities.isEmpty(message.mDetailMessage) ? View.GONE : View.VISIBLE);
        return view;
    }
}

/*
 * Helpers for a radius-based map search screen. They turn SeekBar progress into a kilometre label,
 * check Play services and GPS, and turn a centre and radius into map bounds. They also draw marker
 * bitmaps and fill the bottom sheet. fillBottomSheetWithInitialData shows a list of all markers,
 * and item clicks go to the fragment. fillBottomSheetWithData replaces that with one marker's
 * header, address button, a row of action buttons and label/value rows built from its metaInfo.
 * All created views and resources use the Context given at construction.
 */
package de.velnerex.crm.module.circumSearch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchMarkerParcelable;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchMetaInfoParcelable;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class CircumSearchUtilities {

    /**
     * Used for resources, view creation and the intents started from button clicks. It must stay
     * valid while the bottom sheet is shown.
     */
    private Context mContext;

    CircumSearchUtilities(Context context) {
        mContext = context;
    }


    /**
     * Appends the localised unit string to the whole-number progress. For example, progress 5
     * gives "5" followed by the km string.
     */
    String getCurrentRadius(int progress){
        Resources resources = mContext.getResources();
        return Integer.toString(progress) + resources.getString(R.string.circumSearchView_km);
    }

    /**
     * Reads the bar, writes the label into the text view found from the bar's root view, and
     * returns the radius in kilometres that the label shows.
     */
    int setUpdateRadius(SeekBar seekBar) {
        TextView radiusTextView = seekBar.getRootView().findViewById(R.id.native_circum_search_current_text_view);
        int progress = seekBar.getProgress();
        // a radius of 0 km is raised to 1 km
        if (progress == 0) {
            progress = 1;
            // Writing the raised value back keeps the bar, the label and the returned radius in
            // agreement.
            seekBar.setProgress(1);
        }
        radiusTextView.setText(getCurrentRadius(progress));
        return progress;
    }

    /**
     * Returns true only when Play services report SUCCESS. In every other state an error dialog
     * for that status is shown on the activity and false is returned.
     */
    boolean checkGooglePlayServices(Activity activity) {
        int gpStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (gpStatus != ConnectionResult.SUCCESS) {
            Dialog gpErrorDialog = GooglePlayServicesUtil.getErrorDialog(gpStatus, activity, 200);
            gpErrorDialog.show();
            return false;
        }
        return true;
    }

    void checkGps(Activity activity) {
        LocationUtilities.checkGps(activity);
    }

    /**
     * Places the corners at radius times the square root of 2 along the diagonals, at 225°
     * (southwest) and 45° (northeast). Each edge then lies one radius from the centre, so the
     * circle fits inside the box. For example, radius 1000 gives corners about 1414 away and a box
     * 2000 wide. The distance is in metres, as computeOffset expects.
     */
    LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0d), 225.0d);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0d), 45.0d);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Builds a marker from two layers. The marker background is scaled to the full marker size,
     * the entity icon is scaled to the smaller image size, and both are drawn onto a new bitmap
     * that uses the background's config.
     */
    Bitmap createCustomMarker(String entityIcon) {
        Resources resources = mContext.getResources();

        Bitmap overlay = Utilities.getBitmap(mContext, R.drawable.marker_background);
        Bitmap originalBitmap = Utilities.getBitmap(Utilities.resolveDrawable(mContext, entityIcon));

        Bitmap overlayScaled = Bitmap.createScaledBitmap(overlay, resources.getDimensionPixelSize(R.dimen.circum_search_marker_size),
                resources.getDimensionPixelSize(R.dimen.circum_search_marker_size), false);
        Bitmap originalScaled = Bitmap.createScaledBitmap(originalBitmap, resources.getDimensionPixelSize(R.dimen.circum_search_marker_entity_image_size),
                resources.getDimensionPixelSize(R.dimen.circum_search_marker_entity_image_size), false);

        Bitmap bitmap = Bitmap.createBitmap(resources.getDimensionPixelSize(R.dimen.circum_search_marker_size),
                resources.getDimensionPixelSize(R.dimen.circum_search_marker_size), overlayScaled.getConfig());
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn first so that the icon, drawn at the same offset on both axes,
        // sits on top of it.
        canvas.drawBitmap(overlayScaled, 0, 0, null);
        canvas.drawBitmap(originalScaled, resources.getDimension(R.dimen.circum_search_marker_position),
                resources.getDimension(R.dimen.circum_search_marker_position), null);

        return bitmap;
    }

    /**
     * Shows one marker in the bottom sheet. Tapping the header opens the record as a CRM_BOOKMARK
     * command, and the button opens a map for the composed address. It then adds the action
     * buttons and data rows.
     */
    void fillBottomSheetWithData(final CircumSearchMarkerParcelable marker, View contextView, AbstractLevelFragment.RetainedVO retainedVO) {
        LinearLayout layoutContainer = contextView.findViewById(R.id.bottom_sheet_container_view);
        // Clearing first keeps repeated marker taps from stacking old content under the new one.
        layoutContainer.removeAllViews();

        // inflate with a root attaches the layout to the container and returns the container, so
        // the lookups below search inside it.
        View bottomSheetContent = retainedVO.mCursorMainFragment.getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_circumsearch, layoutContainer);

        TextView headerView = bottomSheetContent.findViewById(R.id.textView_header_bottomsheet);
        TextView addressView = bottomSheetContent.findViewById(R.id.textView_marker_address);
        final Button button = bottomSheetContent.findViewById(R.id.imageView_circum_marker);

        headerView.setText(marker.displayName);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommandItemParcelable item = new CommandItemParcelable();
                item.entity = marker.entity;
                item.id = marker.pk;
                item.displayName = marker.displayName;
                // The action type is stored as the enum name and read back on the next line, so
                // the controller always runs the bookmark strategy here.
                item.actionType = CommandSearchStrategy.CRM_BOOKMARK.name();

                CommandSearchController ctrl = new CommandSearchController(CommandSearchStrategy.valueOf(item.actionType));
                ctrl.doAction(item, retainedVO);
            }
        });
        addressView.setText(marker.composedAddress);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.startMapIntent(mContext, marker.composedAddress);
            }
        });

        setInfoButtonPanel(marker, bottomSheetContent);
    }

    /**
     * Replaces the sheet content with a scrolling list of every marker. Item clicks are handled by
     * the fragment, which must therefore implement ItemClickSupport's item click listener.
     */
    void fillBottomSheetWithInitialData(CircumSearchLevelFragment fragment, ArrayList<CircumSearchMarkerParcelable> markers) {
        LinearLayout layoutContainer = fragment.getView().findViewById(R.id.bottom_sheet_container_view);
        layoutContainer.removeAllViews();

        View bottomSheetContent = fragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_level_circumsearch_recycler, layoutContainer);

        RecyclerView recyclerView = bottomSheetContent.findViewById(R.id.markerInfos);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(new CircumSearchMarkerInfoRecyclerViewAdapter(markers));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(fragment);
    }

    /**
     * Fills the info container in a fixed order: a separator at index 0, the button row at index
     * 1, then a divider and a data row for each entry from index 2 on. Entries whose metaData is
     * null get neither a button nor a row. For example, two usable entries put a divider at 2, a
     * row at 3, a divider at 4 and a row at 5.
     */
    private void setInfoButtonPanel(CircumSearchMarkerParcelable marker, View bottomSheetView) {
        // Darüber den Helfer an alle Buttons zur Verfügung stellen, damit diese Web, Telefon usw. auslösen
        ArrayList<CircumSearchMetaInfoParcelable> metaDatas = marker.metaInfo;
        LinearLayout infoContainer = bottomSheetView.findViewById(R.id.layout_bottom_sheet_buttons);

        // separator line
        View separator = new View(bottomSheetView.getContext());
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.dp2px(bottomSheetView.getContext(), 1)));
        separator.setBackgroundColor(ContextCompat.getColor(bottomSheetView.getContext(), R.color.color_grey_200));
        infoContainer.addView(separator, 0);

        // buttonContainer
        LinearLayout buttonContainer = new LinearLayout(bottomSheetView.getContext());
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        infoContainer.addView(buttonContainer, 1);

        // Counts only the buttons actually added, so skipped entries leave no gaps in the
        // insertion positions.
        int index = 0;
        for (int i = 0; i < metaDatas.size(); i++) {
            CircumSearchMetaInfoParcelable metaData = metaDatas.get(i);
            if (metaData.metaData != null) {
                buttonContainer.addView(createBottomSheetButton(metaData), index++);
            }
        }

        // Starts after the separator and the button row inserted at 0 and 1.
        index = 2;
        for (int i = 0; i < metaDatas.size(); i++) {
            CircumSearchMetaInfoParcelable metaData = metaDatas.get(i);
            if (metaData.metaData != null) {
                View line = new View(bottomSheetView.getContext());
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.dp2px(bottomSheetView.getContext(), 1)));
                line.setBackgroundColor(ContextCompat.getColor(bottomSheetView.getContext(), R.color.color_grey_200));
                infoContainer.addView(line, index++);
                infoContainer.addView(createDataRow(metaData), index++);
            }
        }
    }

    /**
     * Builds a horizontal row holding a bold "name:" label and the value text, both padded
     * equally. The value comes from value.value.toString(), so that value must be non-null.
     */
    private LinearLayout createDataRow(CircumSearchMetaInfoParcelable metaData) {
        Resources resources = mContext.getResources();
        LinearLayout rowContainer = new LinearLayout(mContext);
        rowContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);

        TextView fieldNameView = new TextView(mContext);
        fieldNameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fieldNameView.setTextColor(resources.getColor(R.color.black_overlay));
        fieldNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_small));
        fieldNameView.setTypeface(null, Typeface.BOLD);
        fieldNameView.setText(metaData.i18nFieldName + ":");
        final int padding = resources.getDimensionPixelSize(R.dimen.fab_margin);
        fieldNameView.setPadding(padding, padding, padding, padding);

        TextView fieldValueView = new TextView(mContext);
        fieldValueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fieldValueView.setTextColor(resources.getColor(R.color.black_overlay));
        fieldValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_small));
        fieldValueView.setText(metaData.value.value.toString());
        fieldValueView.setPadding(padding, padding, padding, padding);

        rowContainer.addView(fieldNameView, 0);
        rowContainer.addView(fieldValueView, 1);
        return rowContainer;
    }

    /**
     * Makes a borderless button with its icon above the label. The metaData is stored in the tag,
     * and the click handler reads it back to choose the intent.
     */
    private Button createBottomSheetButton(CircumSearchMetaInfoParcelable metaData) {
        Resources resources = mContext.getResources();
        Button button = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.circum_bottom_sheet_button_height)));
        button.setCompoundDrawablesWithIntrinsicBounds(null, getButtonIcon(metaData), null, null);
        button.setText(metaData.i18nFieldName);

        int padding = resources.getDimensionPixelSize(R.dimen.settings_top_padding);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_medium));
        button.setTextColor(resources.getColor(R.color.colorPrimary));

        button.setTag(metaData);
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                CircumSearchMetaInfoParcelable metaData = (CircumSearchMetaInfoParcelable) button.getTag();
                // The phone and URL branches cast the value to String, while the mail branch uses
                // toString. A field that matches none of the three does nothing on click.
                if (metaData.isPhoneField()) {
                    Utilities.startCallIntent(mContext, (String) metaData.value.value);
                } else if (metaData.isMailField()) {
                    // ACTION_SENDTO takes the recipients as a String array in EXTRA_EMAIL, here
                    // with a single address.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{metaData.value.value.toString()});
                    Utilities.startMailIntent(mContext, intent);
                } else if (metaData.isUrlField()) {
                    Utilities.startUrlIntent(mContext, (String) metaData.value.value);
                }
            }
        });

        return button;
    }

    /**
     * Uses the same phone, mail, URL order as the click handler, so the icon always matches the
     * action. Anything else gets the generic info icon.
     */
    private Drawable getButtonIcon(CircumSearchMetaInfoParcelable metaData) {
        if (metaData.isPhoneField()) {
            return mContext.getResources().getDrawable(R.drawable.ic_telephone_field);
        } else if (metaData.isMailField()) {
            return mContext.getResources().getDrawable(R.drawable.ic_mail_field);
        } else if (metaData.isUrlField()) {
            return mContext.getResources().getDrawable(R.drawable.ic_url_field);
        }

        return mContext.getResources().getDrawable(R.drawable.ic_info);
    }
}

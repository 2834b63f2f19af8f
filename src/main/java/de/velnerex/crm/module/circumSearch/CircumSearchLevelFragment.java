/*
 * Shows a map centred on the device location with a circle of the chosen search radius, runs a
 * circum search for the selected search type, and places the results as markers, with a bottom
 * sheet that lists results or shows one marker's details. A location from the fused provider, or a
 * radius or search change, goes through handleNewLocation, which clears marker state and requests
 * the map; onMapReady then redraws the circle and either restores saved markers or calls
 * executeCircumSearch. Results arrive in update as a CircumSearchResultContainerParcelable, which
 * fills mMarkerSearchList, mMarkerList and the sheet. The marker, map-click, list-click and sheet
 * handlers share mIsMarkerState, mMarker and mSelectedMarker to keep icons and sheet texts in
 * step.
 */
package de.velnerex.crm.module.circumSearch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.SaveListStateCache;
import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.circumSearch.command.ExecuteCircumSearchCommand;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchMarkerParcelable;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchResultContainerParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own map, location, marker, list-click and observer callback, so all flows converge
 * on the shared fields below; it receives search results only while registered with
 * DefaultObservable, which happens in onResumeFragment.
 */
public class CircumSearchLevelFragment extends AbstractLevelFragment
        implements OnMapReadyCallback
            , Observer
            , LocationListener
            , GoogleMap.OnMapClickListener
            , GoogleMap.OnMarkerClickListener
            , ItemClickSupport.OnItemClickListener
{

    /**
     * Created in initializeComponents and forwards every location in a batch to handleNewLocation;
     * stays null until permission is granted.
     */
    private LocationCallback mLocationCallback;
    /**
     * Payload of the marker whose details are shown; saved across recreation so onMapReady can
     * reselect the matching map marker by equals on the tags.
     */
    private CircumSearchMarkerParcelable mSelectedMarker;
    /**
     * Search results as delivered by update; restored from the retained fragment's list cache
     * rather than the Bundle, and cleared whenever a new location is handled.
     */
    private ArrayList<CircumSearchMarkerParcelable> mMarkerSearchList;
    /**
     * Search radius in the slider's units; it is multiplied by 1000 for the circle radius in
     * metres, so 50 gives a 50,000 m circle, and it is overwritten from the persisted
     * "circumValue" in initializeRadiusSlider.
     */
    private int mCurrentCircumValue = 50;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 56;

    private LocationRequest mLocationRequest = null;
    /**
     * Last known reachability; update compares against it so that it reacts only to transitions
     * between online and offline.
     */
    private boolean mConnected = true;
    private boolean mHasPermission = false;

    private MapView mMapView = null;
    private GoogleMap mMap = null;

    /**
     * Circle centre and search origin; null until the first location arrives or saved state
     * restores it, and onMapReady draws nothing while it is null.
     */
    private Location mLocation = null;
    private SearchParcelable mDefaultCircumSearch = null;

    private BottomSheetBehavior mBottomSheetBehavior = null;

    /**
     * Map markers in the order they were added; onItemClicked uses a list position as an index
     * into it, and the back link rebuilds the sheet list from their tags.
     */
    private ArrayList<Marker> mMarkerList = new ArrayList<>();

    private CircumSearchUtilities mHelper = null;
    /**
     * True while a single marker's details fill the bottom sheet, false while it shows the result
     * list; drives button texts and visibility in the sheet callback and the header click handler.
     */
    private boolean mIsMarkerState;

    /**
     * Currently highlighted map marker; its icon is reset to the custom bitmap when another marker
     * is selected or the map is tapped.
     */
    private Marker mMarker = null;

    /**
     * Made visible by executeCircumSearch and hidden again on the next observer notification.
     */
    private ProgressBar mProcessSpinner = null;

    private FusedLocationProviderClient mLocationProvider;

    /**
     * Stores the tag as a string argument under "fragmentTag", so 3 becomes "3".
     */
    public static CircumSearchLevelFragment newInstance(int fragmentTag)
    {
        CircumSearchLevelFragment circumSearchLevelFragment = new CircumSearchLevelFragment();

        Bundle arguments = new Bundle();
        arguments.putString("fragmentTag", String.valueOf(fragmentTag));

        circumSearchLevelFragment.setArguments(arguments);
        return circumSearchLevelFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reachability decides whether location components start now; if offline, update starts
        // them once the device comes online.
        mConnected = Utilities.isReachable(requireActivity());
        mHelper = new CircumSearchUtilities(getContext());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_level_circumsearch, container, false);
        mMapView = view.findViewById(R.id.mWebView_circumsearch_native);
        // The MapView needs its onCreate before getMapAsync; null is passed here instead of
        // savedInstanceState.
        mMapView.onCreate(null);
        mProcessSpinner = view.findViewById(R.id.mapView_progressbar);

        // On recreation the saved location and selection are restored and the map is requested at
        // once, so onMapReady can redraw the saved markers without a new search.
        if (savedInstanceState != null)
        {
            this.mIsMarkerState = savedInstanceState.getBoolean("markerState");
            this.mLocation = savedInstanceState.getParcelable("location");
            this.mSelectedMarker = savedInstanceState.getParcelable("selectedMarker");

            // The marker list lives in the retained fragment's cache, not the Bundle; the entry is
            // cleared right after reading so it is consumed only once.
            SaveListStateCache<CircumSearchMarkerParcelable> saveListStateCache = new SaveListStateParcelableCacheAccessor<CircumSearchMarkerParcelable>(this.getRetainedVO().mRetainedFragment).getCache();

            this.mMarkerSearchList = saveListStateCache.get("markerSearchList");
            saveListStateCache.clearCacheEntry("markerSearchList");

            this.mMapView.getMapAsync(this);
        }

        if(mConnected)
        {
            initializeComponents();
        }

        // The drop-down is set up before the slider, so mDefaultCircumSearch is already set when
        // the slider's touch handler may use it.
        initializeSearchDropDownList(view);
        initializeRadiusSlider(view);

        mBottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet));
        mBottomSheetBehavior.setHideable(true);

        // Keeps the header button text, the back link and the radius card consistent with the
        // sheet state; for example, collapsed while a marker is selected shows the more-info text
        // and the back link and hides the radius card.
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                TextView showMapsList = requireView().findViewById(R.id.show_maps_list_button);
                TextView showBack2MapsList = requireView().findViewById(R.id.back2maps_list_view);
                CardView showRadiusCardView = requireView().findViewById(R.id.cardView_radius_slider);

                switch (newState)
                {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    {
                        showMapsList.setText(mIsMarkerState ? getResources().getString(R.string.circumSearchView_moreInfo) : getResources().getString(R.string.circumSearchView_showList));
                        showBack2MapsList.setVisibility(mIsMarkerState ? View.VISIBLE : View.GONE );
                        showRadiusCardView.setVisibility(mIsMarkerState ? View.GONE : View.VISIBLE );
                        break;
                    }
                    case BottomSheetBehavior.STATE_EXPANDED:
                    {
                        showMapsList.setText(getResources().getString(R.string.circumSearchView_showMap));
                        showBack2MapsList.setVisibility(mIsMarkerState ? View.VISIBLE : View.GONE );
                        showRadiusCardView.setVisibility(View.GONE );
                        break;
                    }
                    // Hidden always shows the radius card again, unlike collapsed, which shows it
                    // only in list state.
                    case BottomSheetBehavior.STATE_HIDDEN:
                    {
                        showMapsList.setText(mIsMarkerState ? getResources().getString(R.string.circumSearchView_moreInfo) : getResources().getString(R.string.circumSearchView_showList));
                        showBack2MapsList.setVisibility(mIsMarkerState ? View.VISIBLE : View.GONE );
                        showRadiusCardView.setVisibility(View.VISIBLE );
                        break;
                    }
                    // While dragging only the radius card is hidden; the text and the back link
                    // keep their previous state.
                    case BottomSheetBehavior.STATE_DRAGGING:
                    {
                        showRadiusCardView.setVisibility(View.GONE );
                        break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {

            }
        });

        return view;
    }

    private void initializeSearchDropDownList(View view)
    {
        // App settings are stored as a serialized string and mapped to AppSettingsParcelable; if
        // mapping yields null, the drop-down stays empty and mDefaultCircumSearch stays null,
        // which keeps executeCircumSearch from running.
        String raw = PersistenceLogicController.getString(getContext(), "AppSettings","");
        AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(raw, AppSettingsParcelable.class);

        if(appSettings != null)
        {
            final ArrayList<SearchParcelable> circumSearches = appSettings.circumSearches;
            final String recentCircumSearch = PersistenceLogicController.getString(getContext(), "circumSearch", "");
            final List<String> circumSearchText = new ArrayList<>();

            // Display names are collected in adapter order, so an index into this list equals the
            // spinner position.
            for(SearchParcelable search : circumSearches)
            {
                circumSearchText.add(search.displayName);
            }

            final Spinner circumSearchsDropDownList = view.findViewById(R.id.dropdown_circum_searches);
            final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, R.id.textView_spinner, circumSearches);
            circumSearchsDropDownList.setAdapter(spinnerAdapter);

            // Defaults to the first entry; a persisted name that equals the second display name
            // selects index 1, and with duplicate names indexOf picks the first match.
            int preSelectedChoice = 0;
            if(!Utilities.isEmpty(recentCircumSearch) && circumSearchText.contains(recentCircumSearch))
            {
                preSelectedChoice = circumSearchText.indexOf(recentCircumSearch);
            }

            circumSearchsDropDownList.setSelection(preSelectedChoice);

            mDefaultCircumSearch = circumSearches.get(preSelectedChoice);

            circumSearchsDropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // handleNewRadius runs before mDefaultCircumSearch is replaced, so
                    // shouldHandleNewLocation can compare the new search's id with the previous
                    // one.
                    handleNewRadius(circumSearches.get(position));
                    mDefaultCircumSearch = circumSearches.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Falls back to the first configured search.
                    mDefaultCircumSearch = circumSearches.get(0);
                }
            });
        }
    }

    private void initializeRadiusSlider(View view)
    {
        final SeekBar currentSeekBarValue = view.findViewById(R.id.native_circum_search_radius_slider);
        final TextView currentSeekBarValueText = view.findViewById(R.id.native_circum_search_current_text_view);

        currentSeekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The field follows every change, but a reload happens only once the touch ends.
                int currentProgress = mHelper.setUpdateRadius(seekBar);
                mCurrentCircumValue = currentProgress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int currentProgress = mHelper.setUpdateRadius(seekBar);
                mCurrentCircumValue = currentProgress;
                // Reuses the current search; shouldHandleNewLocation detects the change because
                // the radius now differs from the persisted "circumValue", which handleNewRadius
                // overwrites afterwards.
                handleNewRadius(mDefaultCircumSearch);
            }
        });

        // Restores the last persisted radius, defaulting to 50; setProgress may call
        // onProgressChanged, which stores the helper's result back into mCurrentCircumValue.
        mCurrentCircumValue = PersistenceLogicController.getInt(getContext(),"circumValue",50);

        currentSeekBarValue.setProgress(mCurrentCircumValue);
        // Disabled while offline; update enables it again when connectivity returns.
        currentSeekBarValue.setEnabled(mConnected);
        currentSeekBarValueText.setText(mHelper.getCurrentRadius(mCurrentCircumValue));
    }

    private void initializeComponents()
    {
        mHelper.checkGps(getActivity());

        // checkUserPermission both checks and, if the permission is missing, requests it; a grant
        // re-enters this method through onRequestPermissionsResult.
        mHasPermission = checkUserPermission();

        if (mHelper.checkGooglePlayServices(getActivity()))
        {
            if(mHasPermission)
            {
                // Removes the callback of an earlier run before mLocationCallback is replaced, so
                // re-initialising after reconnecting does not leave the old callback registered.
                stopLocationUpdates();
                mLocationProvider = LocationServices.getFusedLocationProviderClient(requireActivity());
                // The cached last location is handled immediately, so the map can appear before
                // the first periodic update.
                mLocationProvider.getLastLocation().addOnSuccessListener(this::handleNewLocation);

                mLocationCallback = new LocationCallback()
                {
                    @Override
                    public void onLocationResult(LocationResult locationResult)
                    {
                        for(Location location : locationResult.getLocations())
                        {
                            handleNewLocation(location);
                        }
                    }
                };

                // Updates every 6 s, never faster than every 2 s, and only after the device moves
                // 1000 m, at high accuracy, so small movements do not restart the search.
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(6000);
                mLocationRequest.setFastestInterval(2000);
                mLocationRequest.setSmallestDisplacement(1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                SettingsClient client = LocationServices.getSettingsClient(requireActivity());
                // Updates start only when the device's location settings satisfy the request; on
                // failure only a log line is written.
                Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                task.addOnSuccessListener(locationSettingsResponse -> startLocationUpdates());
                task.addOnFailureListener(e -> Log.i("Location","Location services connection failed with code " + e.getLocalizedMessage()));
            }
        }
    }


    private void startLocationUpdates()
    {
        // Permission is checked again because it can be revoked between setup and resume; the main
        // looper delivers callbacks on the UI thread.
        if (checkUserPermission())
        {
            mLocationProvider.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        }
    }

    private boolean checkUserPermission()
    {
        // Returns false at once while the request dialog is shown; the answer arrives later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_ACCESS_FINE_LOCATION:
            {
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mHasPermission = true;

                    this.initializeComponents();
                }
                else
                {
                    // Without permission the map is still requested, so it gets its type and
                    // listeners even though no circle is drawn without a location.
                    mMapView.getMapAsync(this);
                }
            }
        }
    }

    @Override
    public Drawable getLevelIcon(Context context)
    {
        return  ContextCompat.getDrawable(context, R.mipmap.ic_circumsearch);
    }

    @Override
    public String getDisplayName(Context context)
    {
        return context.getResources().getString(R.string.circumSearchView_title);
    }

    @Override
    public LevelType getLevelType()
    {
        return LevelType.SINGLETON_CIRCUMSEARCH;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        // Clearing is needed because every new location or radius calls getMapAsync again;
        // otherwise old circles and markers would accumulate.
        googleMap.clear();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMapClickListener(this);
        // Replaces the default my-location action with fitting the camera to the search circle;
        // returning false leaves the default behaviour.
        googleMap.setOnMyLocationButtonClickListener(() ->
        {
            // The button is enabled in the branch below, but mLocation can become null later.
            if (mLocation == null)
            {
                return false;
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mHelper.toBounds(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), (mCurrentCircumValue * 1000)), 5));
            return true;
        });

        this.mMap = googleMap;

        // mLocation is tested first, so no permission request is triggered while no location is
        // known.
        if(mLocation != null && checkUserPermission())
        {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            // Radius 50 gives 50,000 m for the circle; the camera uses the same value so the whole
            // circle fits within the bounds, with 5 px padding.
            long circumRadius = (mCurrentCircumValue * 1000);
            LatLng latLng = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
            final CircleOptions userLocationOptions = new CircleOptions().center(latLng);

            googleMap.addCircle(userLocationOptions
                    .radius(circumRadius)
                    .strokeColor(ContextCompat.getColor(requireContext(), R.color.color_indigo_400))
                    .fillColor(ContextCompat.getColor(requireContext(), R.color.color_blue_100_overlay))
                    .strokeWidth(5.0f));

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mHelper.toBounds(latLng, circumRadius), 5));

            // Restored state: with both a selection and a list present, markers are redrawn from
            // the saved results and the saved selection is matched by equals on the marker tags
            // instead of running a new search.
            if (mSelectedMarker != null && mMarkerSearchList != null)
            {
                setMarkers(mMarkerSearchList);

                for (Marker marker : mMarkerList)
                {
                    if (marker.getTag() != null && marker.getTag().equals(mSelectedMarker))
                    {
                        selectMarker(marker);
                        break;
                    }
                }
            }
            else
            {
                // Every other case starts a fresh search, including after a location or radius
                // change has cleared the selection and the list.
                executeCircumSearch();
            }
        }
    }

    private void setMarkers(List<CircumSearchMarkerParcelable> markers)
    {
        // Without a ready map there is nothing to draw on, and the results stay only in
        // mMarkerSearchList.
        if(mMap == null)
        {
            return;
        }

        LatLng position;
        Marker marker;

        // Sorts the result list case-insensitively by display name, for example "alpha", "Beta",
        // "gamma"; both callers pass mMarkerSearchList itself, so markers are added in that order.
        Collections.sort(mMarkerSearchList, (markerSorted, t1) -> markerSorted.displayName.compareToIgnoreCase(t1.displayName));

        for(CircumSearchMarkerParcelable markerParcelable : markers)
        {
            position = new LatLng(markerParcelable.lat, markerParcelable.lng);
            marker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(mHelper.createCustomMarker(markerParcelable.entity))));

            if (marker != null)
            {
                // Each marker carries its payload as its tag; selectMarker, onMapClick and the
                // back link read it back from there.
                marker.setTag(markerParcelable);
                mMarkerList.add(marker);
            }
        }

        mMap.setOnMarkerClickListener(this);
    }

    @Override
    protected void onResumeFragment()
    {
        // The MapView depends on the host forwarding its resume and pause calls.
        if (mMapView != null)
        {
            mMapView.onResume();
        }

        super.onResumeFragment();

        if(getView() != null)
        {
            final TextView showBottomSheet = getView().findViewById(R.id.show_maps_list_button);
            // The header button toggles the sheet: collapsed goes to expanded; expanded returns to
            // the marker peek in marker state or hides in list state; any other state expands the
            // list, or collapses to the peek in marker state.
            showBottomSheet.setOnClickListener(view ->
            {
                if (this.mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                else
                {
                    if (this.mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    {
                        if (mIsMarkerState)
                        {
                            this.mBottomSheetBehavior.setPeekHeight(Utilities.dp2px(requireContext(), 120));
                            this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        else
                        {
                            this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    }
                    else
                    {
                        if(mIsMarkerState)
                        {
                            this.mBottomSheetBehavior.setPeekHeight(Utilities.dp2px(requireContext(), 120));
                            this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        else
                        {
                            this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }

                    }
                }
            });
        }

        // Registering here and removing in onPauseFragment limits result and connectivity
        // notifications to the time the fragment is resumed.
        DefaultObservable.getInstance().addObserver(this);

        // Restarts updates only if initializeComponents has already created the provider and the
        // request.
        if (mLocationProvider != null && mLocationRequest != null)
        {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPauseFragment()
    {
        if (mMapView != null)
        {
            mMapView.onPause();
        }

        super.onPauseFragment();

        if(getView() != null)
        {
            final TextView showBottomSheet = getView().findViewById(R.id.show_maps_list_button);
            // The click listener is removed while paused and set again on resume.
            showBottomSheet.setOnClickListener(null);
        }

        DefaultObservable.getInstance().deleteObserver(this);
        // Updates are started again on resume or through initializeComponents.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy()
    {
        // Removing the observer again covers a destroy without a preceding pause;
        // java.util.Observable ignores removing an observer that is not registered.
        DefaultObservable.getInstance().deleteObserver(this);

        if (mMapView != null)
        {
            mMapView.onDestroy();
        }

        super.onDestroy();

        // Persists the chosen search's display name so the drop-down can pre-select it on the next
        // creation.
        if(this.mDefaultCircumSearch != null)
        {
            PersistenceLogicController.persistString(getContext(), "circumSearch", mDefaultCircumSearch.displayName);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (mMapView != null)
        {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        if (mMapView!= null)
        {
            mMapView.onSaveInstanceState(new Bundle());
        }

        super.onSaveInstanceState(outState);
        outState.putBoolean("markerState",mIsMarkerState);
        // Location and selection go into the Bundle, while the result list goes into the retained
        // cache that onCreateView reads back.
        outState.putParcelable("location", mLocation);
        outState.putParcelable("selectedMarker", this.mSelectedMarker);

        SaveListStateCache<CircumSearchMarkerParcelable> saveListStateCache = new SaveListStateParcelableCacheAccessor<CircumSearchMarkerParcelable>(this.getRetainedVO().mRetainedFragment).getCache();

        saveListStateCache.put("markerSearchList", this.mMarkerSearchList);
    }

    @Override
    public void update(Observable o, Object arg)
    {
        super.update(o, arg);

        // Connectivity is checked on every notification, but only a change triggers work.
        boolean isOnline = Utilities.isReachable(requireActivity());

        if (this.mConnected != isOnline)
        {
            // Going offline only shows a message; coming online starts the location components
            // that could not start while offline.
            if (this.mConnected)
            {
                Toast.makeText(getContext(), getString(R.string.switchToOffline_message), Toast.LENGTH_SHORT).show();
            }
            else
            {
                initializeComponents();
            }

            final SeekBar currentSeekBarValue = requireView().findViewById(R.id.native_circum_search_radius_slider);
            currentSeekBarValue.setEnabled(isOnline);

            this.mConnected = isOnline;
        }

        // A result container replaces the list, draws its markers, fills the sheet with the list
        // and hides the sheet in list state.
        if(arg instanceof CircumSearchResultContainerParcelable)
        {
            this.mMarkerSearchList = ((CircumSearchResultContainerParcelable)arg).marker;
            this.setMarkers(this.mMarkerSearchList);
            this.mHelper.fillBottomSheetWithInitialData(this, this.mMarkerSearchList);

            this.mIsMarkerState = false;

            final TextView showMapsList = requireView().findViewById(R.id.show_maps_list_button);
            showMapsList.setText(getResources().getString(R.string.circumSearchView_showList));

            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // Any notification hides the progress spinner that executeCircumSearch showed.
        if(mProcessSpinner != null && mProcessSpinner.getVisibility() == View.VISIBLE)
        {
            mProcessSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        handleNewLocation(location);
    }

    private void handleNewLocation(Location location)
    {
        // The one-argument form passes null, which makes shouldHandleNewLocation return true at
        // once, so every provider location resets the map.
        handleNewLocation(location, null);
    }

    private void handleNewLocation(Location location, SearchParcelable defaultCircumSearch)
    {
        if(this.shouldHandleNewLocation(location, defaultCircumSearch))
        {
            // Resets marker state before reloading, so onMapReady finds no selection and runs a
            // new search.
            this.mLocation = location;

            if(mMarkerList != null)
            {
                mMarkerList.clear();
            }

            mMarker = null;
            mSelectedMarker = null;

            if (mMarkerSearchList != null)
            {
                mMarkerSearchList.clear();
            }

            mMapView.getMapAsync(this);
        }
    }

    private boolean shouldHandleNewLocation(Location location, SearchParcelable defaultCircumSearch)
    {
        // Checked in order: a null search (a plain location update) always passes, then a
        // different search id, then a radius that differs from the persisted one, then a missing
        // previous location, and otherwise only moved coordinates; moving the slider from 50 to 30
        // with 50 persisted gives true.
        return defaultCircumSearch == null
                || !defaultCircumSearch.id.equals(mDefaultCircumSearch.id)
                || (mCurrentCircumValue != PersistenceLogicController.getInt(getContext(),"circumValue",50))
                || mLocation == null
                || ( location.getLongitude() != mLocation.getLongitude() || location.getLatitude() != mLocation.getLatitude());
    }

    private void handleNewRadius(SearchParcelable defaultCircumSearch)
    {
        // Search and radius changes reload only with permission and an existing provider; the
        // radius is persisted after handleNewLocation so the comparison there still sees the old
        // value.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (this.mLocationProvider != null)
            {
                this.handleNewLocation(this.mLocation, defaultCircumSearch);
                PersistenceLogicController.persistInt(getContext(), "circumValue", mCurrentCircumValue);
            }
        }
    }

    private void stopLocationUpdates()
    {
        if (mLocationProvider != null)
        {
            mLocationProvider.removeLocationUpdates(mLocationCallback);
        }
    }

    private void executeCircumSearch()
    {
        // Needs both a location and a chosen search; the command receives the radius value as it
        // stands, not the metre value.
        if (this.mLocation != null && mDefaultCircumSearch != null)
        {
            mProcessSpinner.setVisibility(View.VISIBLE);
            executeCommand(new ExecuteCircumSearchCommand(this.mLocation, this.mCurrentCircumValue, this.mDefaultCircumSearch));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        this.selectMarker(marker);
        // Returning false keeps the map's default marker handling, such as showing the info window
        // and moving the camera.
        return false;
    }

    private void selectMarker(Marker marker)
    {
        // Switches to marker state before changing the sheet, so the sheet callback chooses the
        // marker texts.
        this.mIsMarkerState = true;

        this.mBottomSheetBehavior.setPeekHeight(Utilities.dp2px(requireContext(), 120));
        this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        final TextView showMapsList = requireView().findViewById(R.id.show_maps_list_button);
        showMapsList.setText(getResources().getString(R.string.circumSearchView_moreInfo));

        final TextView showBack2MapsList = requireView().findViewById(R.id.back2maps_list_view);
        showBack2MapsList.setVisibility(mIsMarkerState ? View.VISIBLE : View.GONE );

        final CardView showRadiusCardView = requireView().findViewById(R.id.cardView_radius_slider);
        showRadiusCardView.setVisibility(View.GONE);

        if(showBack2MapsList.getVisibility() == View.VISIBLE)
        {
            // The back link rebuilds the list from the marker tags instead of mMarkerSearchList,
            // refills the sheet and expands it with no peek.
            showBack2MapsList.setOnClickListener(view ->
            {
                ArrayList<CircumSearchMarkerParcelable> markerList = new ArrayList<>();

                for(Marker markerObj : mMarkerList)
                {
                    markerList.add((CircumSearchMarkerParcelable) markerObj.getTag());
                }

                mHelper.fillBottomSheetWithInitialData(this, markerList);

                this.mIsMarkerState = false;
                this.mBottomSheetBehavior.setPeekHeight(0);
                this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showBack2MapsList.setVisibility(View.INVISIBLE);
            });
        }

        CircumSearchMarkerParcelable markerParcelable = (CircumSearchMarkerParcelable)marker.getTag();
        this.mSelectedMarker = markerParcelable;

        if (markerParcelable != null)
        {
            this.mHelper.fillBottomSheetWithData(markerParcelable, requireView(), this.getRetainedVO());
        }

        // Hue 240 highlights the selected marker in blue; the previous marker gets its custom
        // bitmap back unless it carries the same payload.
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(240.0F));

        if(this.mMarker != null && this.mMarker.getTag() instanceof CircumSearchMarkerParcelable )
        {
            if(! ((CircumSearchMarkerParcelable)this.mMarker.getTag()).equals(marker.getTag()))
            {
                this.mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(this.mHelper.createCustomMarker(((CircumSearchMarkerParcelable)this.mMarker.getTag()).entity)));
            }
        }

        this.mMarker = marker;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Tapping the map restores the highlighted marker's icon, hides the sheet and shows the
        // radius card again; mIsMarkerState is left unchanged.
        if (this.mMarker != null)
        {
            if (this.mMarker.getTag() instanceof CircumSearchMarkerParcelable)
            {
                this.mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(this.mHelper.createCustomMarker(((CircumSearchMarkerParcelable) this.mMarker.getTag()).entity)));
                this.mMarker = null;
            }
        }

        this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        final CardView showRadiusCardView = requireView().findViewById(R.id.cardView_radius_slider);
        showRadiusCardView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v)
    {
        // The list position indexes mMarkerList directly; the info window opens and the camera
        // pans over 200 ms before the marker is selected.
        Marker selectedMarker = mMarkerList.get(position);
        selectedMarker.showInfoWindow();

        mMap.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()), 200, null);

        selectMarker(selectedMarker);
    }
}

/*
 * Shows the device's position on a map and returns either that position or a nearby place as the
 * activity result. The Play services client connects in onStart, and onConnected reads the last
 * known fix and starts GetNearByLocation. That task runs a nearby-places search off the UI thread,
 * then on the UI thread fills placeList and adds one marker per place, fitting the camera around
 * them. The map's my-location listener keeps mLastLocation current. A delayed check prompts the
 * user to open location settings when no fix has arrived.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivolia.buzzapp.adapters.NearPlaceAdapter;
import com.mivolia.buzzapp.models.PlaceDetails;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets the user pick the current location or a nearby place
 * and returns it as the activity result.
 */
public class SendLocationActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = SendLocationActivity.class.getSimpleName();
    /**
     * Search radius sent as the radius parameter of the nearby search, which the Places API reads
     * in metres.
     */
    private static final int RADIUS = 2000; 
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Null until onConnected or the my-location listener supplies a fix; the send button and
     * GetNearByLocation both read it.
     */
    protected Location mLastLocation;
    private LocationManager manager;
    private GoogleMap gMap;
    private AlertDialog gpsalert;
    private MapFragment mapFragment;
    private ActionBar actionBar;
    /**
     * Posted from onResume with a 5000 ms delay and removed in onPause, so the alert appears only
     * if no fix arrived while the activity stayed resumed.
     */
    private Runnable locRunnable = new Runnable() {
        
        @Override
        public void run() {
            if(mLastLocation == null) {
                buildAlertMessageNoGps();
            }
        }
    };
    /**
     * Backs the list adapter and is filled in the same order as placeMarkerList, so a list
     * position indexes its marker in onItemClick.
     */
    private List<PlaceDetails> placeList = new ArrayList<PlaceDetails>();
    private List<Marker> placeMarkerList = new ArrayList<Marker>();
    private NearPlaceAdapter placeAdapter;
    /**
     * Replaced by each search result and reused by the full-screen toggle to refit the camera; it
     * holds at least the search origin after a search has finished.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    /**
     * Pixel size passed to newLatLngBounds: first the display size, then the map view's size once
     * it is laid out.
     */
    private int width;
    private int height;
    private ListView listView;
    private TextView txtOrSelect;
    private boolean isFullscreen;
    private Handler locHandler = new Handler();
    /**
     * Non-null only while a search task is running; getNearbyPlace uses this to avoid starting a
     * second one.
     */
    private GetNearByLocation getNearLoc;
    private ProgressBar progressBar;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);
        actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.send_location);
        }
        // Display size serves as a fallback in case a search finishes before the map view's first
        // layout pass.
        final Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        width = point.x;
        height = point.y;
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        gMap = mapFragment.getMap();
        ViewTreeObserver viewTreeObserver = mapFragment.getView().getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    // Removing the listener makes it run once; removeOnGlobalLayoutListener needs
                    // API 16, hence the TargetApi annotation.
                    mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    width = mapFragment.getView().getWidth();
                    height = mapFragment.getView().getHeight();
                }
            });
        }
        txtOrSelect = (TextView) findViewById(R.id.txtOrSelectNearbyPlace);
        placeAdapter = new NearPlaceAdapter(getContext(), R.layout.location_list_item, placeList);
        listView = (ListView) findViewById(R.id.usersList);
        listView.setAdapter(placeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marker list and adapter list share indices, so title and snippet here are the
                // tapped place's name and vicinity.
                Marker m = placeMarkerList.get(position);
                Intent data = new Intent();
                // Encoded as "lat,lng", e.g. 12.5 and 77.6 give "12.5,77.6".
                data.putExtra("location", m.getPosition().latitude + ","+m.getPosition().longitude);
                data.putExtra("location_title", m.getTitle());
                data.putExtra("location_address", m.getSnippet());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        final View locationListContainer = findViewById(R.id.locationListContainer);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.btnFullScreen).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hiding the list and its label lets the map expand; the flag is flipped only
                // after the layout change is scheduled.
                if(!isFullscreen) {
                    locationListContainer.setVisibility(View.GONE);
                    txtOrSelect.setVisibility(View.GONE);
                }
                else {
                    locationListContainer.setVisibility(View.VISIBLE);
                    txtOrSelect.setVisibility(View.VISIBLE);
                }
                // The one-second delay lets the layout settle so the map view reports its new size
                // before the camera is refitted to it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            width = mapFragment.getView().getWidth();
                            height = mapFragment.getView().getHeight();
                            // The catch also covers build() throwing when no point has been
                            // included yet, before any search has finished.
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                    width, height, 25);
                            gMap.animateCamera(cameraUpdate);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
                isFullscreen = isFullscreen ? false : true;
            }
        });
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the coordinates are returned here, without the title and address extras
                // that a list pick adds.
                if(mLastLocation != null) {
                    Intent data = new Intent();
                    data.putExtra("location", mLastLocation.getLatitude() + ","+mLastLocation.getLongitude());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(getContext(), R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
        gMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            
            @Override
            public void onMyLocationChange(Location location) {
                // Copying the location keeps a separate instance in mLastLocation. The camera
                // follows each update, but no new search starts.
                mLastLocation = new Location(location);
                if(mLastLocation.hasAccuracy()) {
                    Log.i(TAG, "accuracy "+mLastLocation.getAccuracy());
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                        new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                gMap.animateCamera(cameraUpdate);
            }
        });
        // Client is only built here; connecting and disconnecting follow onStart and onStop.
        buildGoogleApiClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prompt appears at once when GPS is off but the network provider is on; otherwise the
        // delayed check decides.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            locHandler.postDelayed(locRunnable, 5000);
        }
        // Enabling the my-location layer is what makes the map deliver onMyLocationChange updates;
        // onPause turns it off again.
        gMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gMap.setMyLocationEnabled(false);
        // Prevents the no-fix alert from firing after the activity has left the foreground.
        locHandler.removeCallbacks(locRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect is skipped when the client never connected or already dropped.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(getNearLoc != null) {
            getNearLoc.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both connection callbacks, so onConnected,
        // onConnectionSuspended and onConnectionFailed run on it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
    }

    private void buildAlertMessageNoGps() {
        // Dialog is built once and reused, so repeated calls show the same non-cancelable prompt
        // rather than stacking new ones.
        if(gpsalert == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.improve_your_location_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Opens the system location settings; onResume checks the
                                    // providers again when the user comes back.
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
            gpsalert = builder.create();
        }
        gpsalert.show();
    }



    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Fused last location may be null with no recent fix; then no search runs, though the map
        // listener can still set mLastLocation later.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            getNearbyPlace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes
        // might
        // be returned in onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }
    
    private SendLocationActivity getContext() {
        return this;
    }
    
    private void getNearbyPlace() {
        // Guarded by getNearLoc, which onPostExecute and onCancelled reset, so only one search
        // runs at a time.
        if(getNearLoc == null) {
            getNearLoc = new GetNearByLocation();
            getNearLoc.execute();
        }
    }
    
    protected void showMsg(String string) {
        // TextView built in code serves as the dialog's custom view, with centred 18sp text and 10
        // px padding.
        final TextView tv = new TextView(getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(string);
        tv.setPadding(10, 10, 10, 10);
        tv.setTextSize(18f);
        tv.setGravity(Gravity.CENTER);

        new AlertDialog.Builder(getContext()).setView(tv)
        .setPositiveButton("Ok", null)
        .create()
        .show();
    }
    
    /**
     * Title and snippet set here are read back in onItemClick as the location_title and
     * location_address extras.
     */
    protected Marker addMarker(PlaceDetails pdetail) {
        MarkerOptions option = new MarkerOptions();
        option.snippet(pdetail.vicinity);
        option.title(pdetail.name);
        option.position(pdetail.latLng);
        return gMap.addMarker(option);
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects right away after a suspension, whatever the cause.
        mGoogleApiClient.connect();
    }
    
    private class GetNearByLocation extends AsyncTask<Void, Void, String> {
        private LatLng myLatLng;
        /**
         * Filled on the background thread and copied into placeList only in onPostExecute, keeping
         * adapter data on the UI thread.
         */
        private List<PlaceDetails> places = new ArrayList<PlaceDetails>();
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Clearing the list at the start empties the list view while the search runs.
            placeList.clear();
            placeAdapter.notifyDataSetChanged();
            // Origin is captured on the UI thread and later becomes the first point in the camera
            // bounds.
            myLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        @Override
        protected String doInBackground(Void... params) {
            // Coordinates are appended directly, e.g. 12.5 and 77.6 give
            // location=12.5,77.6&radius=2000.
            String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="
                    +mLastLocation.getLatitude()+","+mLastLocation.getLongitude()
                    +"&radius="+RADIUS+"&key=YOUR_PLACES_API_KEY&sensor=true";
            HttpCalls request = new HttpCalls();
            try {
                request.onGetExecute(url);
                // Success returns the empty string; each caught exception returns a localized
                // error message instead, which onPostExecute shows as a toast.
                return extractJson(request.contents);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return getString(R.string.clientprotocol_error);
            } catch (IOException e) {
                e.printStackTrace();
                return getString(R.string.io_error);
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.json_parsing_error);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Error results still fall through to the map update, so places parsed before a JSON
            // failure are shown too.
            if(result != null) {
                if(!result.equals("")) {
                    Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                }
                // A fresh builder starting from the search origin drops points from any earlier
                // search.
                boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(myLatLng);
                // Clearing the map removes every marker, matching the cleared placeMarkerList.
                gMap.clear();
                placeMarkerList.clear();
                placeList.addAll(places);
                placeAdapter.notifyDataSetChanged();
                if(placeList.size() > 0) {
                    for(PlaceDetails pdetail : placeList) {
                        Marker marker = addMarker(pdetail);
                        boundsBuilder.include(marker.getPosition());
                        placeMarkerList.add(marker);
                    }
                    // Bounds cover the origin and every place, padded by 50 px inside the width
                    // and height recorded earlier.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                            width, height, 50);
                    gMap.animateCamera(cameraUpdate);
                } else {
                    // With no places there are no bounds to fit, so the camera zooms to level 17
                    // on the origin instead.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            myLatLng, 17.0f);
                    gMap.animateCamera(cameraUpdate);
                    showMsg(getString(R.string.zero_result_found));
                }
            }
            progressBar.setVisibility(View.GONE);
            // Resetting the field lets getNearbyPlace start a later search.
            getNearLoc = null;
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
            // Cancelling skips onPostExecute, so the progress bar and the guard field are reset
            // here too.
            getNearLoc = null;
        }
        
        private String extractJson(String content) throws JSONException {
            // Missing keys or a wrong type make the getters throw JSONException, which ends
            // parsing for the remaining entries.
            JSONObject json_main = new JSONObject(content);
            JSONArray jarr = json_main.getJSONArray("results");
            // The loop stops early once the task is cancelled. The parsed places reach placeList,
            // which backs the adapter, only in onPostExecute on the UI thread.
            for(int i=0; i<jarr.length() && !isCancelled(); i++) {
                JSONObject json = jarr.getJSONObject(i);
                PlaceDetails pdetails = new PlaceDetails();
                // Each entry must have icon, name, vicinity and geometry.location with lat and
                // lng.
                pdetails.icon = json.getString("icon");
                pdetails.name = json.getString("name");
                pdetails.vicinity = json.getString("vicinity");
                json = json.getJSONObject("geometry").getJSONObject("location");
                double lat = json.getDouble("lat");
                double lng = json.getDouble("lng");
                pdetails.latLng = new LatLng(lat, lng);
                places.add(pdetails);
            }
            // The empty string tells onPostExecute that parsing succeeded and no toast is needed.
            return "";
        }
    }
}

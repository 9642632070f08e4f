/*
 * Lists public-transport stops near the device and opens a stop's passes on tap. Once the activity
 * exists, the progress indicator is shown and requestLocation checks both location permissions; if
 * either is missing it asks for them, and the permission result either retries or shows an error.
 * With permission, the last known fix and then periodic fused-location updates feed
 * onLocationUpdate, which starts a StopsTask lookup only on the first fix or after a move of more
 * than 300 metres from the last lookup. The task parses the reply into Stop objects and fills the
 * list. Updates stop in onPause and restart in onResume.
 */
package nl.selretra.ovnl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyFragment extends Fragment
{
    /**
     * Also guards onPause, so removal is attempted only once updates could have been started.
     */
    FusedLocationProviderClient locationClient;
    /**
     * Position of the most recent lookup, not of the most recent fix; distances are measured from
     * here.
     */
    Location lastLocation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tab_nearby, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getActivity().findViewById(R.id.nearbyProgress).setVisibility(View.VISIBLE);

        requestLocation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts the updates again that onPause removed; locationClient is only set once both
        // permissions are granted.
        if(locationClient != null)
        {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(locationClient != null)
        {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // Only the first result, the coarse permission, is checked; requestLocation checks
                // both permissions again before it uses the location.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestLocation();
                }
                else
                {
                    // On denial, the no-permission message replaces the progress indicator and no
                    // location is requested.
                    TextView errorText = (TextView) getActivity().findViewById(R.id.nearbyErrorText);
                    errorText.setText("Geen permissie voor het bepalen van je locatie");
                    errorText.setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.nearbyProgress).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates, because
     * removal identifies the request by its callback, so it is kept in a field.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            Location location = locationResult.getLastLocation();
            // A result can carry no last location; such results are ignored.
            if (location != null)
            {
                onLocationUpdate(location);
            }
        }
    };

    /**
     * Only reached after requestLocation has checked both location permissions (directly, or from
     * onResume once it has set locationClient), which is why the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000); // 10 seconds
        locationRequest.setFastestInterval(5 * 1000); // 5 seconds

        // The client is fetched again on each start, replacing the one that requestLocation set.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Updates are delivered on the looper of the calling thread, so onLocationUpdate runs
        // there.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Decides whether the device has moved far enough to need a new stop lookup, and if so records
     * the location and starts the request.
     */
    private void onLocationUpdate(Location location)
    {
        Double distance;

        if(lastLocation == null)
        {
            // This value is above the 300 metre threshold, so the first fix always triggers a
            // lookup.
            distance = 9999.0;
        }
        else
        {
            // Haversine distance in metres; coordinates are in degrees
            Double dLon = Math.toRadians(location.getLongitude() - lastLocation.getLongitude());
            Double dLat = Math.toRadians(location.getLatitude() - lastLocation.getLatitude());

            Double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lastLocation.getLatitude())) * Math.cos(Math.toRadians(location.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
            // c is the central angle in radians, and multiplying it by the earth radius below
            // gives metres. Example: two fixes 0.003 degrees of latitude apart give c of about
            // 5.236e-5 and a distance of about 334 m, which is enough for a lookup; 0.002 degrees
            // gives about 222 m and no lookup.
            Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            Double R = 6373000.0;

            distance = R * c;
        }

        // Moves of 300 metres or less since the last lookup are ignored. Because lastLocation
        // advances only here, small moves add up until they pass the threshold.
        if(distance > 300)
        {
            // Coordinates are appended in decimal degrees using Java's default double-to-string
            // formatting.
            String url = "https://ovapi.nl/v2/stop_area/near?latlng=" + location.getLatitude() + "," + location.getLongitude();
            lastLocation = location;

            new StopsTask().execute(url);
        }
    }

    private void requestLocation()
    {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // The last known location may be absent; either way, continuous updates start once the
            // task completes.
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task)
                {
                    // A failed task has no result to get; it is handled as no last location.
                    Location location = task.isSuccessful() ? task.getResult() : null;
                    if(location != null)
                    {
                        onLocationUpdate(location);
                    }

                    startLocationUpdates();
                }
            });
        }
        else
        {
            // Request code 1 is the case that onRequestPermissionsResult handles.
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        }
    }

    /**
     * Fetches the nearby-stops reply off the main thread, then builds the list on the main thread
     * in onPostExecute.
     */
    private class StopsTask extends AsyncTask<String, Void, ApiResponse>
    {
        @Override
        protected ApiResponse doInBackground(String... url)
        {
            // The whole varargs array is passed on; execute is only called here with one URL.
            return new HttpFetcher().fetch(url);
        }

        @Override
        protected void onPreExecute()
        {
            // Any exception while hiding the error text is logged rather than thrown.
            try
            {
                getActivity().findViewById(R.id.nearbyErrorText).setVisibility(View.GONE);
            }
            catch(Exception e)
            {
                Log.e("OVNL", e.toString());
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response)
        {
            try
            {
                final ArrayList<Stop> stops = new ArrayList<>();

                // Any status other than 200 shows the connection-problem message and hides the
                // progress indicator; the body is not read.
                if(response.getStatusCode() != 200)
                {
                    TextView errorText = (TextView) getActivity().findViewById(R.id.nearbyErrorText);
                    errorText.setText("Probleem bij het verbinden met de server");
                    errorText.setVisibility(View.VISIBLE);

                    getActivity().findViewById(R.id.nearbyProgress).setVisibility(View.GONE);
                }
                else
                {
                    JSONObject json = new JSONObject(response.getBody());

                    // A reply without stop_area yields an empty list and the no-stops-nearby
                    // message.
                    if(json.has("stop_area"))
                    {
                        JSONArray stopsJson = json.getJSONArray("stop_area");
                        for(int i = 0; i < stopsJson.length(); i++)
                        {
                            JSONObject stopJson = stopsJson.getJSONObject(i);
                            // Entries without a type, and rail stations, are skipped. A missing
                            // name, town or id makes getString throw, which ends the parse and is
                            // only logged below.
                            if(stopJson.has("type") && !stopJson.getString("type").equals("railStation"))
                            {
                                stops.add(new Stop(
                                        stopJson.getString("name"),
                                        stopJson.getString("town"),
                                        stopJson.getString("type"),
                                        stopJson.getString("id")
                                ));
                            }
                        }
                    }

                    getActivity().findViewById(R.id.nearbyProgress).setVisibility(View.GONE);

                    if(stops.size() > 0)
                    {
                        ListView stopsList = (ListView) getActivity().findViewById(R.id.nearbyListView);
                        stopsList.setAdapter(new StopAdapter(getActivity(), R.layout.listitem_stop, stops));
                        // The listener holds on to the final stops list, so a tapped position maps
                        // straight to its Stop, which is passed serialized under the key stop.
                        stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent i =  new Intent(getActivity(), PassesActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("stop", stops.get(position));
                                i.putExtras(bundle);
                                getActivity().startActivity(i);
                            }
                        });
                    }
                    else
                    {
                        TextView errorText = (TextView) getActivity().findViewById(R.id.nearbyErrorText);
                        errorText.setText("Geen haltes in de buurt gevonden");
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("OVNL", e.toString());
            }
        }
    }
}

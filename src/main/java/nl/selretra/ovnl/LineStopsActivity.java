/*
 * Shows the remaining stops of one journey picked on the departures screen. It reads the Pass sent
 * in the intent, builds a vehicle_journey request from its trip code and runs LoadLineStopsTask.
 * That task fetches through HttpFetcher on a background thread, then on the UI thread joins the
 * JSON's pattern points, stop points and stop times into Departure rows. Pull-to-refresh and the
 * menu's refresh item rerun the same request from the stored url. The pause time is kept across
 * pausing and state saving, so a return after more than an hour goes back to MainActivity.
 */
package nl.selretra.ovnl;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineStopsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * Request address built once in onCreate; every refresh reuses it unchanged.
   */
  private String url = "";
  /**
   * Journey this screen shows. Its trip code forms the request, and its platform value is compared
   * with each stop's area code.
   */
  Pass pass;
  /**
   * Wall-clock milliseconds at the last pause. It is null before the first pause, which onResume
   * reads as no pause.
   */
  private Long pauseTime;
  SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Assigned in onPreExecute, which AsyncTask runs before onPostExecute, so the result handler can
   * use the field without looking the view up again.
   */
  private TextView errorText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_linestops);

    // Get passed data
    pass = (Pass) getIntent().getSerializableExtra("pass");

    // Set toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The intent must carry a Pass under "pass", as the departures list click sends; without it
    // these calls throw.
    toolbar.setTitle(pass.getLineNumber());
    toolbar.setSubtitle(pass.getDestination());
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Setup swipeRefresh
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(this);

    // Get data for listview
    try {
      // The trip code is the last path segment, and HttpFetcher may swap the ovapi.nl host for the
      // ovnl.api setting.
      url = "https://ovapi.nl/v2/vehicle_journey/" + pass.getTripCode();
      new LoadLineStopsTask().execute(url);
    } catch (Exception e) {
      Log.e(this.getApplication().getPackageName(), "" + e.toString());
    }
  }

  /*
   * Menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.refresh_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up only finishes this activity, returning to whatever is below it on the back stack.
        super.finish();
        return true;
      case R.id.refresh:
        // The menu item takes the same path as a pull gesture, so both start a fresh
        // LoadLineStopsTask.
        onRefresh();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /*
   *  Called when SwipeLayout is refreshed (pulled down)
   */
  @Override
  public void onRefresh() {
    // Get data for listview
    new LoadLineStopsTask().execute(url);
  }

  /*
   * Remember when the activity was paused; after a long pause return to the main screen
   */
  @Override
  public void onPause() {
    pauseTime = System.currentTimeMillis();
    super.onPause();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Brings back the pause time after the activity was recreated, so the one-hour test in
    // onResume still sees the earlier pause.
    pauseTime = savedInstanceState.getLong("pauseTime");
  }

  @Override
  public void onResume() {
    // 3600000 ms is one hour. A resume 3600001 ms after the pause reopens MainActivity, while
    // exactly one hour does not, because the test is strict.
    if (pauseTime != null && (System.currentTimeMillis() - pauseTime) > 3600000) {
      Intent i = new Intent(getApplicationContext(), MainActivity.class);
      // CLEAR_TOP finishes the activities above an existing MainActivity in the task instead of
      // stacking a second copy on top.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saved under the same key that onRestoreInstanceState reads back.
    savedInstanceState.putLong("pauseTime", pauseTime);
    super.onSaveInstanceState(savedInstanceState);
  }


  /*
   * Spawn Async task and load data
   */
  private class LoadLineStopsTask extends AsyncTask<String, Void, ApiResponse> {

    @Override
    protected ApiResponse doInBackground(String... params) {
      // Runs off the UI thread. The status code is 0 when the request failed before a status
      // arrived or when the read broke after a 200.
      return new HttpFetcher().fetch(params);
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
      List<Departure> departures = new ArrayList<>();
      // Any status other than 200, including the 0 from a failed request, shows the connection
      // error and leaves the current list in place.
      if (response.getStatusCode() != 200) {
        errorText.setText("Probleem bij het verbinden met de server");
        errorText.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
      } else {
        try {
          // Check if journey is found
          JSONObject json = new JSONObject(response.getBody());
          // A body without stop_time counts as no journey found; it falls through with an empty
          // list, which shows the no-stops message.
          if (json.has("stop_time")) {
            // Pattern points link stop times to stop points; this loop builds the first of three
            // lookups used when reading stop_time.
            JSONArray points = json.getJSONArray("journey_pattern_point");

            Map<String, String> stopPointIds = new HashMap<>(); // pattern point -> stop point
            for (int i = 0; i < points.length(); i++) {
              JSONObject point = points.getJSONObject(i);
              String pointId = point.getString("id");
              // Get the stoppointid
              JSONArray linksarray = point.getJSONArray("_links");
              // Stays empty when no link mentions stop_point, so the map still gets an entry for
              // this point.
              String stopPointId = "";
              for (int j = 0; j < linksarray.length(); j++) {
                String href = linksarray.getJSONObject(j).getString("href");
                int last = href.indexOf("stop_point");
                // The href is cut after the matched word and one separator, so
                // ".../stop_point/123" gives "123". If several links match, the last one wins.
                if (last > -1) {
                  // Okay, cut away the duplicate 'stop_point'
                  stopPointId = href.substring(last + "stop_point".length() + 1);
                }
              }

              // Store point with the stop
              stopPointIds.put(pointId, stopPointId);
            }

            // Maintain stops
            JSONArray stoparray = json.getJSONArray("stop_point");
            Map<String, String> stopnames = new HashMap<>();
            Map<String, String> stopstopAreas = new HashMap<>();
            for (int i = 0; i < stoparray.length(); i++) {
              JSONObject stop = stoparray.getJSONObject(i);
              String id = stop.getString("id");
              String name = stop.getString("name");
              // The display name becomes "Name (platform), Town": name "Centrum", platformCode "B"
              // and town "Delft" give "Centrum (B), Delft". Without platformCode the brackets are
              // left out.
              if (stop.has("platformCode")) name = name + " (" + stop.getString("platformCode") + ")";
              name = name + ", " + stop.getString("town");
              stopnames.put(id, name);
              // Find stoparea
              String stopAreaCode = "";
              JSONArray itemlinks = stop.getJSONArray("_links");
              // Loop links
              for (int j = 0; j < itemlinks.length(); j++) {
                String href = itemlinks.getJSONObject(j).getString("href");
                // Does link contain stop_area identifier?
                int last = href.indexOf("stop_area");
                if (last > -1) {
                  // Okay, cut away the duplicate 'stop_area'
                  stopAreaCode = href.substring(last + "stop_area".length() + 1);
                }
              }
              // Stop area code per stop point, empty when the stop has no stop_area link.
              stopstopAreas.put(id, stopAreaCode);
            }

            // Get the stop times
            JSONArray lineStops = json.getJSONArray("stop_time");
            // Stop times are read in response order, so rows appear in the order the server lists
            // them.
            for (int i = 0; i < lineStops.length(); i++) {
              JSONObject stop = lineStops.getJSONObject(i);
              String tripStatus = "";
              // Rows whose tripStatus is PASSED or CANCEL are dropped. Any other status, or none,
              // is kept and handed to the Departure.
              if (stop.has("tripStatus")) {
                // Check tripstatus
                tripStatus = stop.getString("tripStatus");
                // Skip passed and cancelled stops
                if (tripStatus.equals("PASSED") || tripStatus.equals("CANCEL")) continue;
              }
              JSONArray linksarray = stop.getJSONArray("_links");
              String pointRef = "";
              for (int j = 0; j < linksarray.length(); j++) {
                String href = linksarray.getJSONObject(j).getString("href");
                int last = href.indexOf("journey_pattern_point");
                // pointRef is the id after "journey_pattern_point/", the key into stopPointIds.
                if (last > -1) {
                  // Okay, cut away the duplicate 'journey_pattern_point'
                  pointRef = href.substring(last + "journey_pattern_point".length() + 1);
                }
              }

              String aimedDepartureTime = stop.getString("aimedDepartureTime");
              // The shown time starts as the aimed time and is replaced by the estimate when the
              // server sends one; the aimed time is kept alongside it.
              String departureTime = aimedDepartureTime;
              if (stop.has("estimatedDepartureTime")) {
                departureTime = stop.getString("estimatedDepartureTime");
              }

              // Two-step lookup, from pattern point to stop point to display name. An unknown
              // point gives a null name, because HashMap.get returns null.
              String stopName = stopnames.get(stopPointIds.get(pointRef));
              // Get stopAreacode
              String stopAreaCode = stopstopAreas.get(stopPointIds.get(pointRef));

              // Check if this is in the same stoparea as the pass
              Boolean stopStopAreaSame = false;
              // The flag is true only for a stop whose area code equals the pass's platform string
              // exactly, and it goes into the Departure with the rest of the row.
              if (stopAreaCode.equals(pass.getPlatform())) {
                stopStopAreaSame = true;
              }

              // Make new departure item
              Departure d = new Departure(stopName, tripStatus, aimedDepartureTime, departureTime, stopStopAreaSame);
              departures.add(d);
            }
          }

        } catch (Exception e) {
          // Geen json, of request niet gelukt
          Log.e(getApplication().getPackageName(), "" + e.toString());
        }
        // Reached after parsing whether or not it threw, so the spinner stops and any rows built
        // before an exception are still shown.
        swipeRefreshLayout.setRefreshing(false);
        errorText.setVisibility(View.GONE);

        // Create the view if we have items
        if (departures.size() > 0) {
          ListView lvLines = (ListView) findViewById(R.id.lineStopListView);
          // Every successful load installs a new adapter, so a refresh redraws the whole list.
          DepartureAdapter itemAdapter = new DepartureAdapter(getApplicationContext(), R.layout.listitem_linestop, departures);
          lvLines.setAdapter(itemAdapter);
        }else{
          // No items to show
          errorText.setText("Geen haltes beschikbaar op deze lijn");
          // Reached when the list is empty: no stop_time key, every row PASSED or CANCEL, or a
          // parse error before the first row.
          errorText.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * Runs on the UI thread before doInBackground. It must assign errorText, because onPostExecute
     * uses that field.
     */
    @Override
    protected void onPreExecute() {
      // Show loading latout
      swipeRefreshLayout.setRefreshing(true);
      // Find errorTextView and hide it for now
      errorText = (TextView) findViewById(R.id.lineStopErrorText);
      errorText.setVisibility(View.GONE);
    }
  }
}

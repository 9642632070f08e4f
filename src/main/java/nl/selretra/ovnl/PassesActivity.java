/*
 * Lists the upcoming departures at one stop area and records that stop in the recent list.
 * onCreate reads the Stop from the intent, starts LoadPassesTask for its departures URL, then puts
 * the stop first in a serialized list in the private file "recent". The task fetches through
 * HttpFetcher, then on the UI thread turns the JSON into Pass rows by chaining lookups from
 * journey patterns to routes, lines and destinations. Tapping a row opens LineStopsActivity with
 * that Pass. Refresh reruns the stored request, and a return after more than two hours of pause
 * goes back to MainActivity.
 */
package nl.selretra.ovnl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * Milliseconds at the last pause. It is null before the first pause, which onResume reads as no
   * pause.
   */
  Long pauseTime;
  String url = "";
  /**
   * Stop area shown here. Its id forms the request URL and is also stored in every Pass built from
   * the response.
   */
  Stop stop;
  SwipeRefreshLayout swipeRefreshLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_passes);

    // Get passed data
    stop = (Stop) getIntent().getSerializableExtra("stop");

    // Set toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The intent must carry a Stop under "stop"; without it these calls throw before any request
    // starts.
    toolbar.setTitle(stop.getName());
    toolbar.setSubtitle(stop.getTown());
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Setup swipeRefresh
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setOnRefreshListener(this);

    // Get data for listview
    try {
      // Departures for the whole stop area. HttpFetcher may swap the ovapi.nl host for the
      // ovnl.api setting.
      url = "https://ovapi.nl/v2/stop_area/" + stop.getId() + "/departures?includeNonBoarding=false";
      new LoadPassesTask().execute(url);
    } catch (Exception e) {
      Log.e(this.getPackageName(), "" + e.toString());
    }

    // Add stop top list of recent searched stops
    ArrayList<Stop> recentStops = new ArrayList<>();
    // The current stop goes in first, so the saved list runs newest first.
    recentStops.add(stop);
    // On the first run the file does not exist yet, so the open throws and the list written below
    // holds only this stop.
    try (FileInputStream fis = getApplicationContext().openFileInput("recent")) {
      ObjectInputStream ois = new ObjectInputStream(fis);
      ArrayList<Stop> savedStops = (ArrayList<Stop>) ois.readObject();
      ois.close();
      for (Stop s : savedStops) {
        // Drops an earlier copy of the same stop, as judged by Stop.equals, so revisiting a stop
        // moves it to the front instead of duplicating it.
        if (!stop.equals(s)) recentStops.add(s);
      }
    } catch (Exception e) {
      Log.e(this.getPackageName(), "" + e.toString());
    }
    // Get only the last 10
    if (recentStops.size() > 10) {
      // Removes only the entry at index 10, the oldest one. For example, ten saved stops plus the
      // new one make 11 entries, and this leaves ten.
      recentStops.remove(10);
    }
    // Save the list
    try {
      // MODE_PRIVATE replaces the file's contents, so the list read above is overwritten with the
      // new order; a failure here is only logged.
      FileOutputStream outputStream = getApplicationContext().openFileOutput("recent", Context.MODE_PRIVATE);
      ObjectOutputStream os = new ObjectOutputStream(outputStream);
      os.writeObject(recentStops);
      os.close();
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
        // Up opens the parent activity declared for this one, rather than just finishing.
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
        return true;
      case R.id.refresh:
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
    new LoadPassesTask().execute(url);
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
    // Brings back the pause time after recreation, so the two-hour test in onResume still applies.
    pauseTime = savedInstanceState.getLong("pauseTime");
  }

  @Override
  public void onResume() {
    // 7200000 ms is two hours. A pause of 7200001 ms sends the user back to MainActivity, while
    // exactly two hours does not.
    if (pauseTime != null && (System.currentTimeMillis() - pauseTime) > 7200000) {
      Intent i = new Intent(getApplicationContext(), MainActivity.class);
      // CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
      // another copy.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putLong("pauseTime", pauseTime);
    super.onSaveInstanceState(savedInstanceState);
  }

  /*
   * Spawn Async task and load data
   */
  private class LoadPassesTask extends AsyncTask<String, Void, ApiResponse> {

    @Override
    protected ApiResponse doInBackground(String... params) {
      // Runs in the background. The status code is 0 when the request failed before a status
      // arrived or when the read broke after a 200.
      return new HttpFetcher().fetch(params);
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
      final List<Pass> passes = new ArrayList<>();
      // Any other status, including that 0, shows the connection error and keeps the current list.
      if (response.getStatusCode() != 200) {
        final TextView errorText = (TextView) findViewById(R.id.passesErrorText);
        errorText.setText("Probleem bij het verbinden met de server");
        errorText.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
      } else {
        try {
          // Check if journey is found
          String data = response.getBody();
          JSONObject json = new JSONObject(data);
          // Without stop_time nothing is parsed, and the empty list leads to the no-departures
          // message.
          if (json.has("stop_time")) {
            // First lookup: journey pattern id to its route id and its destination id, both taken
            // from the pattern's links.
            JSONArray pjParray = json.getJSONArray("journey_pattern");
            Map<String, String> linkRoutes = new HashMap<>();
            Map<String, String> linkDestinations = new HashMap<>();
            for (int i = 0; i < pjParray.length(); i++) {
              // Make map
              JSONObject item = pjParray.getJSONObject(i);
              String id = item.getString("id"); // PJP id
              JSONArray itemlinks = item.getJSONArray("_links");
              // Prefill some stuff
              String routeRef = "";
              String desRef = "";
              // Loop links
              for (int j = 0; j < itemlinks.length(); j++) {
                String href = itemlinks.getJSONObject(j).getString("href");
                // Does link contain route identifier?
                int last = href.indexOf("route");
                // The href is cut after the word and one separator, so ".../route/42" gives "42".
                // When several links match, the last one wins.
                if (last > -1) {
                  // Okay, cut away the duplicate 'route'
                  routeRef = href.substring(last + "route".length() + 1);
                }
                // Does the link contain a destination identifier?
                int last1 = href.indexOf("destination");
                // Checked independently of the route test, so a single link could set both
                // references.
                if (last1 > -1) {
                  // Also here
                  desRef = href.substring(last1 + "destination".length() + 1);
                }
              }
              // Save this stuff in the maps
              linkRoutes.put(id, routeRef);
              linkDestinations.put(id, desRef);
            }

            // Next, parse route list
            JSONArray routesArray = json.getJSONArray("route");
            // Second lookup: route id to line id, read from the route's links.
            Map<String, String> routeLines = new HashMap<>();
            for (int i = 0; i < routesArray.length(); i++) {
              // Make map
              JSONObject item = routesArray.getJSONObject(i);
              String id = item.getString("id");
              JSONArray itemlinks = item.getJSONArray("_links");
              // Prefill some stuff
              String lineRef = "";
              // Loop links
              for (int j = 0; j < itemlinks.length(); j++) {
                String href = itemlinks.getJSONObject(j).getString("href");
                // Does link contain line identifier?
                int last = href.indexOf("line");
                // indexOf finds the first "line" anywhere in the href, and the id is whatever
                // follows it after one separator character.
                if (last > -1) {
                  // Okay, cut away the duplicate 'line'
                  lineRef = href.substring(last + "line".length() + 1);
                }
              }
              // Save this stuff in the maps
              routeLines.put(id, lineRef);
            }

            // Parse destination list
            JSONArray destinationArray = json.getJSONArray("destination");
            // Third lookup: destination id to name, used directly as the row's destination text.
            Map<String, String> destinationNames = new HashMap<>();
            for (int i = 0; i < destinationArray.length(); i++) {
              // Make map
              JSONObject item = destinationArray.getJSONObject(i);
              String id = item.getString("id");
              String name = item.getString("name");
              destinationNames.put(id, name);
            }

            // Parse lines list
            JSONArray lineArray = json.getJSONArray("line");
            // Fourth lookup: line id to its code value, which becomes the row's line text.
            Map<String, String> lineCodes = new HashMap<>();
            for (int i = 0; i < lineArray.length(); i++) {
              // Make map
              JSONObject item = lineArray.getJSONObject(i);
              String id = item.getString("id");
              String name = item.getString("code");
              lineCodes.put(id, name);
            }

            // And last, the stoptimes!
            JSONArray timingsArray = json.getJSONArray("stop_time");
            // Each stop time becomes at most one Pass, in response order. Its references come from
            // its own links.
            for (int i = 0; i < timingsArray.length(); i++) {
              // This local stop is a stop_time object and shadows the Stop field, which is why the
              // Pass below reaches the field through PassesActivity.this.
              JSONObject stop = timingsArray.getJSONObject(i);
              JSONArray linksarray = stop.getJSONArray("_links");
              // Prefill some stuff
              String pjptref = "";
              String vijref = "";
              // Loop links
              for (int j = 0; j < linksarray.length(); j++) {
                String href = linksarray.getJSONObject(j).getString("href");
                // Does link contain pjp identifier?
                int last = href.indexOf("journey_pattern_point");
                // The point ref is trimmed to the pattern id used as a key above. When "==_" is
                // present it is kept through "==", so "ab==_3" gives "ab=="; otherwise it ends
                // before the first "_", so "ab_3" gives "ab".
                if (last > -1) {
                  // Okay, cut away the duplicate 'journey_pattern_point'
                  String pjptref2 = href.substring(last + "journey_pattern_point".length() + 1);
                  // Clean out chars behind the standard PJP stuff
                  int cutLoc = pjptref2.indexOf("==_") + 2;
                  // A missing "==_" gives -1 + 2 = 1, which is below 2 and selects the underscore
                  // rule. A ref with no underscore at all then throws, and the catch ends parsing.
                  if (cutLoc < 2) cutLoc = pjptref2.indexOf("_");
                  pjptref = pjptref2.substring(0, cutLoc);
                }
                // Does the link contain a vehicle_journey identifier?
                int last1 = href.indexOf("vehicle_journey");
                // vijref is the vehicle journey id after "vehicle_journey/", which is stored in
                // the Pass.
                if (last1 > -1) {
                  // Also here
                  vijref = href.substring(last1 + "vehicle_journey".length() + 1);
                }
              }

              // Get names for this pass
              String destinationName = destinationNames.get(linkDestinations.get(pjptref));
              // Chained lookups: pattern to route to line to code for the line, and pattern to
              // destination to name above it. Any missing link yields null rather than an
              // exception.
              String lineName = lineCodes.get(routeLines.get(linkRoutes.get(pjptref)));

              // Get and check the time(s)
              String aimedDepartureTime = stop.getString("aimedDepartureTime");
              String departureTime = aimedDepartureTime;
              // The estimated time replaces the aimed one when present, and the aimed time is kept
              // alongside it.
              if (stop.has("estimatedDepartureTime")) {
                departureTime = stop.getString("estimatedDepartureTime");
              }

              // Check tripstatus
              String tripStatus = "";
              // PASSED and CANCEL rows are skipped after their times are read. Any other status is
              // stored on the Pass.
              if (stop.has("tripStatus")) {
                tripStatus = stop.getString("tripStatus");
                // Skip passed and cancelled stops
                if (tripStatus.equals("PASSED") || tripStatus.equals("CANCEL")) continue;
              }

              // Create new pass for this stop
              Pass pass = new Pass(lineName, destinationName, aimedDepartureTime, departureTime, tripStatus, vijref, PassesActivity.this.stop.getId());
              passes.add(pass);
            }
          }

        } catch (Exception e) {
          // Geen json, of request niet gelukt
          Log.e(getApplication().getPackageName(), "" + e.toString());
        }
        // Runs whether or not parsing threw, so the spinner stops and any rows built before an
        // error are shown.
        swipeRefreshLayout.setRefreshing(false);
        final TextView errorText = (TextView) findViewById(R.id.passesErrorText);
        errorText.setVisibility(View.GONE);

        // Create the view if we have items
        if (passes.size() > 0) {
          final ListView lvLines = (ListView) findViewById(R.id.passeslistView);
          Context context = getApplicationContext();
          PassAdapter itemAdapter = new PassAdapter(context, R.layout.listitem_pass, passes);
          // Every load installs a new adapter built from this call's list.
          lvLines.setAdapter(itemAdapter);

          // Attach listener
          lvLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
              Intent intent = new Intent(getApplicationContext(), LineStopsActivity.class);
              Bundle b = new Bundle();
              // Sent under "pass", the key LineStopsActivity reads in onCreate; putSerializable
              // requires Pass to be Serializable.
              b.putSerializable("pass", passes.get(position));
              intent.putExtras(b); // Apply stops List to intent
              startActivity(intent);
            }
          });
        } else {
          // No items to show
          errorText.setText("Geen vertrektijden beschikbaar vanaf deze halte");
          // Reached when no rows survived: no stop_time key, every row PASSED or CANCEL, or a
          // parse error before the first row.
          errorText.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * Runs on the UI thread before the fetch. It shows the spinner and hides any earlier error
     * text.
     */
    @Override
    protected void onPreExecute() {
      // Show loading latout
      swipeRefreshLayout.setRefreshing(true);
      // Find errorTextView and hide it for now
      final TextView errorText = (TextView) findViewById(R.id.passesErrorText);
      errorText.setVisibility(View.GONE);
    }
  }
}

/*
 * Walks from the search tab to a stop's departures and back through AppHost, against the local
 * timetable server that each test class starts once. One test checks the rows, the dropped
 * cancelled trips, both kinds of reload and going up; the other opens a stop the server does not
 * know.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeparturesTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppHost.useStandInServer();
    }

    @Test
    public void departuresShowLinesAndDelaysWithoutCancelledTripsRefreshAndGoUp() throws Exception
    {
        AppHost host = new AppHost();
        host.tab(2);
        host.search("neude");
        host.tap(0);
        PassesActivity passes = (PassesActivity) host.current();
        assertEquals("Neude", passes.getSupportActionBar().getTitle());
        assertEquals("Utrecht", passes.getSupportActionBar().getSubtitle());

        // Line 12 runs 3 minutes late and line 22 2 minutes early while under way; at Neude a
        // trip of line 12 is under way at any time.
        List<String> rows = host.rows();
        for (String row : rows)
        {
            // Each row is line, destination and time, plus the delay only when under way, joined
            // by " | " as AppHost.row joins a row's texts; the delay part is optional because
            // planned trips show no mark.
            assertTrue(row, row.matches("12 \\| Galgenwaard \\| \\d\\d:\\d\\d( \\| \\+3)?|22 \\| Centraal Station \\| \\d\\d:\\d\\d( \\| -2)?"));
        }
        assertTrue(rows.stream().anyMatch(row -> row.endsWith("+3")));

        Set<String> cancelled = new HashSet<>();
        // Fetches the same URL the activity used and collects the trip codes of CANCEL stop times,
        // taken as the last path segment of the second link's href.
        JSONArray stopTimes = new JSONObject(new HttpFetcher().fetch(new String[] {passes.url}).getBody()).getJSONArray("stop_time");
        for (int i = 0; i < stopTimes.length(); i++)
        {
            if (stopTimes.getJSONObject(i).getString("tripStatus").equals("CANCEL"))
            {
                cancelled.add(stopTimes.getJSONObject(i).getJSONArray("_links").getJSONObject(1).getString("href").replaceAll(".*/", ""));
            }
        }
        // Keeps the check below from passing with nothing to check if the server's data held no
        // cancelled trip.
        assertFalse(cancelled.isEmpty());
        ListView list = passes.findViewById(R.id.passeslistView);
        for (int i = 0; i < list.getCount(); i++)
        {
            assertFalse(cancelled.contains(((Pass) list.getItemAtPosition(i)).getTripCode()));
        }

        ListAdapter shown = list.getAdapter();
        host.menu(R.id.refresh);
        // A reload is detected by the adapter being replaced, not by changed rows, so the same
        // check serves the menu item and the pull.
        assertNotSame(shown, list.getAdapter());
        shown = list.getAdapter();
        host.pull();
        assertNotSame(shown, list.getAdapter());

        host.menu(android.R.id.home);
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void unknownStopShowsTheConnectionMessageAndTwoHoursAwayReturnToTheMainScreen()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassesActivity.class);
        intent.putExtra("stop", new Stop("Onbekend", "Nergens", "onstreetBus", "XYZ"));
        AppHost host = new AppHost(intent);
        assertEquals("Probleem bij het verbinden met de server",
            ((TextView) host.current().findViewById(R.id.passesErrorText)).getText().toString());

        // 119 minutes away keeps the stop open and 121 sends the app to the main screen, so the
        // cut-off lies at two hours, counted from the pauseTime that away() moves back in the
        // saved state.
        host.away(119);
        assertTrue(host.current() instanceof PassesActivity);
        host.away(121);
        assertTrue(host.current() instanceof MainActivity);
    }
}

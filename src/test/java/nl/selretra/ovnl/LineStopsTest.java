/*
 * Checks the list of stops that a tapped departure still has to make, reached from search through
 * a stop's departures, and what shows when a trip is opened directly with codes the server does
 * not know.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineStopsTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppHost.useStandInServer();
    }

    @Test
    public void tappedDepartureShowsTheTripsRemainingStopsWithItsOwnStopBold()
    {
        AppHost host = new AppHost();
        host.tab(2);
        host.search("neude");
        host.tap(0);
        // The second departure of line 12 is minutes away, so its stop at Neude is still ahead.
        host.tap(1);
        LineStopsActivity lineStops = (LineStopsActivity) host.current();
        assertEquals("12", lineStops.getSupportActionBar().getTitle());
        assertEquals("Galgenwaard", lineStops.getSupportActionBar().getSubtitle());

        List<String> rows = host.rows();
        // The last row is the trip's destination, the same as the subtitle; passing the whole list
        // as message shows every row if this fails.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Galgenwaard, Utrecht | "));
        // Exactly one row, the stop the departure was tapped at, is bold; AppHost.row wraps bold
        // text in asterisks, and the next check confirms that no other row carries one.
        assertEquals(1, rows.stream().filter(row -> row.startsWith("*Neude (A), Utrecht* | ")).count());
        assertEquals(1, rows.stream().filter(row -> row.contains("*")).count());

        host.menu(android.R.id.home);
        assertTrue(host.current() instanceof PassesActivity);
    }

    @Test
    public void unknownTripShowsTheConnectionMessageAndAnHourAwayReturnsToTheMainScreen()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineStopsActivity.class);
        // The codes given match no trip on the server, so loading fails and the connection message
        // shows.
        intent.putExtra("pass", new Pass("12", "Galgenwaard", "2026-01-01T12:00:00", "2026-01-01T12:00:00", "PLANNED", "XYZ", "UNE"));
        AppHost host = new AppHost(intent);
        assertEquals("Probleem bij het verbinden met de server",
            ((TextView) host.current().findViewById(R.id.lineStopErrorText)).getText().toString());

        // For a trip the limit is one hour: 59 minutes away keeps its stops open, 61 returns to
        // the main screen.
        host.away(59);
        assertTrue(host.current() instanceof LineStopsActivity);
        host.away(61);
        assertTrue(host.current() instanceof MainActivity);
    }
}

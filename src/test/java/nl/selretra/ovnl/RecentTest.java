/*
 * Checks the recent tab, which lists the stops whose departures were opened, newest first, moving
 * a reopened stop to the top instead of repeating it, and keeping at most ten.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppHost.useStandInServer();
    }

    @Test
    public void recentListsOpenedStopsNewestFirstWithoutRepeats()
    {
        AppHost host = new AppHost();
        host.tab(2);
        host.search("neude");
        host.tap(0);
        host.menu(android.R.id.home);
        host.tab(2);
        host.search("centraal");
        host.tap(0);
        host.menu(android.R.id.home);
        host.tab(0);
        assertEquals(List.of("Centraal Station | Bus | Utrecht", "Neude | Bus | Utrecht"), host.rows());

        // Reopening Neude from the recent list itself moves it back to the top.
        host.tap(1);
        host.menu(android.R.id.home);
        assertEquals(List.of("Neude | Bus | Utrecht", "Centraal Station | Bus | Utrecht"), host.rows());
    }

    @Test
    public void recentKeepsTheTenNewestStops()
    {
        // Each AppHost opens the departures screen for one stop, which records it; after eleven,
        // the first has been pushed out, so the list runs from Halte 11 down to Halte 2.
        for (int i = 1; i <= 11; i++)
        {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassesActivity.class);
            intent.putExtra("stop", new Stop("Halte " + i, "Utrecht", "onstreetBus", "S" + i));
            new AppHost(intent);
        }
        List<String> rows = new AppHost().rows();
        assertEquals(10, rows.size());
        assertEquals("Halte 11 | Bus | Utrecht", rows.get(0));
        assertEquals("Halte 2 | Bus | Utrecht", rows.get(9));
    }
}

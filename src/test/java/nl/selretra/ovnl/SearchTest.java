/*
 * Checks the search tab: a query lists matching stop areas with name, type and town, and tapping
 * one opens its departures with name and town in the toolbar. A query without matches and a server
 * that cannot be reached each show their own message.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppHost.useStandInServer();
    }

    @Test
    public void searchListsStopAreasWithoutRailStationsAndOpensTheTappedOne()
    {
        AppHost host = new AppHost();
        host.tab(2);
        host.search("centraal");

        // The exact list, in order, so any extra result, such as a rail station, fails the check.
        assertEquals(List.of("Centraal Station | Bus | Utrecht", "Centraal Station | Metro | Amsterdam"), host.rows());

        host.tap(1);
        assertTrue(host.current() instanceof PassesActivity);
        assertEquals("Centraal Station", ((PassesActivity) host.current()).getSupportActionBar().getTitle());
        assertEquals("Amsterdam", ((PassesActivity) host.current()).getSupportActionBar().getSubtitle());
    }

    @Test
    public void searchMessagesWhenNothingMatchesAndWhenTheServerFails()
    {
        AppHost host = new AppHost();
        host.tab(2);
        TextView message = host.current().findViewById(R.id.searchErrorText);

        host.search("xyz");
        assertEquals("Geen haltes gevonden", message.getText().toString());

        String api = System.getProperty("ovnl.api");
        // The app reads the server address from this property on each search, so an unreachable
        // one makes the next search fail; the finally block restores it for the class's other
        // tests.
        System.setProperty("ovnl.api", "http://localhost:1");
        try
        {
            host.search("neude");
        }
        finally
        {
            System.setProperty("ovnl.api", api);
        }
        assertEquals("Probleem bij het verbinden met de server", message.getText().toString());
    }
}

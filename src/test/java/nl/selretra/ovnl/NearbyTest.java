/*
 * Checks the nearby tab: it asks for both location permissions, lists the stops near the device's
 * reported position, shows messages for a denied permission and for no stops near, and rests its
 * location updates while another screen is on top.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppHost.useStandInServer();
    }

    @Test
    public void nearbyAsksForLocationAndListsTheStopsNearTheDevice()
    {
        AppHost host = new AppHost();
        // Setting a position before the tab opens leaves a last known location, which the list
        // uses once permission is granted, with no further position sent.
        host.position(52.0900, 5.1110);
        host.tab(1);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            shadowOf(host.current()).getLastRequestedPermission().requestedPermissions);

        host.answerPermissions(true);
        // Rows are name, stop type and town, nearest first for the position 52.0900, 5.1110.
        assertEquals(List.of("Centraal Station | Bus | Utrecht", "Vredenburg | Tram | Utrecht", "Neude | Bus | Utrecht"), host.rows());

        ListView list = host.current().findViewById(R.id.nearbyListView);
        ListAdapter shown = list.getAdapter();
        host.tap(2);
        assertTrue(host.current() instanceof PassesActivity);
        assertEquals("Neude", ((PassesActivity) host.current()).getSupportActionBar().getTitle());

        // Behind the departures the location updates rest, and start again on coming back.
        host.position(52.0930, 5.1190);
        // The same adapter object means the position sent behind the departures screen caused no
        // reload.
        assertSame(shown, list.getAdapter());
        host.back();
        // The position is sent again after going back, because the one sent while away did not
        // reach the list; now Neude comes first.
        host.position(52.0930, 5.1190);
        assertEquals("Neude | Bus | Utrecht", host.rows().get(0));
    }

    @Test
    public void nearbyFetchesAgainOnlyAfterMovingMoreThan300MetresAndShowsItsMessages()
    {
        AppHost denied = new AppHost();
        denied.tab(1);
        denied.answerPermissions(false);
        assertEquals("Geen permissie voor het bepalen van je locatie",
            ((TextView) denied.current().findViewById(R.id.nearbyErrorText)).getText().toString());

        AppHost host = new AppHost();
        host.tab(1);
        host.answerPermissions(true);
        host.position(52.0900, 5.1110);
        ListView list = host.current().findViewById(R.id.nearbyListView);
        ListAdapter shown = list.getAdapter();
        // About 260 m away, where Vredenburg would be the nearest.
        host.position(52.0915, 5.1140);
        // Within 300 m of the position last fetched for, so the list is not reloaded, even though
        // the nearest stop would differ.
        assertSame(shown, list.getAdapter());
        // This point is more than 300 m from 52.0900, 5.1110, so the list is fetched again.
        host.position(52.0930, 5.1190);
        assertNotSame(shown, list.getAdapter());
        assertEquals("Neude | Bus | Utrecht", host.rows().get(0));

        // A position well away from the server's stops gives an empty result, which shows its own
        // message.
        host.position(52.2, 5.0);
        assertEquals("Geen haltes in de buurt gevonden",
            ((TextView) host.current().findViewById(R.id.nearbyErrorText)).getText().toString());
    }
}

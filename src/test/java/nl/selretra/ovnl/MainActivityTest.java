/*
 * Starts the main activity directly, without AppHost or a server, and checks its three tab titles
 * and the recent tab's message when no stop has been viewed yet.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startShowsThreeTabsAndNoRecentStops()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the main thread's posted work so the tabs and the recent page are filled in before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.slidingTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Recent", tabs.getTabAt(0).getText());
        assertEquals("In de buurt", tabs.getTabAt(1).getText());
        assertEquals("Zoeken", tabs.getTabAt(2).getText());
        assertEquals("Je hebt nog geen haltes bekeken",
            ((TextView) activity.findViewById(R.id.recentErrorText)).getText().toString());
    }
}

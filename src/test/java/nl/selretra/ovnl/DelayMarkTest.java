/*
 * Checks the status mark that both the stop's departure rows and a trip's pass rows draw: a signed
 * minute delay only while the vehicle is under way, a fixed mark once it has arrived, and nothing
 * while planned, each in its own colour.
 */
package nl.selretra.ovnl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelayMarkTest
{
    private static final String AIMED = "2026-01-01T12:00:00";

    @Test
    public void marksShowDelaysOfVehiclesUnderWayOnly()
    {
        // Each case holds a trip status, the second time given to the row and the mark expected;
        // the delay is that time minus the aimed 12:00, so 12:03 gives +3 and 11:58 gives -2,
        // while a PLANNED trip five minutes late shows no mark.
        String[][] cases = {
            {"DRIVING", "2026-01-01T12:03:00", "+3"},
            {"DRIVING", "2026-01-01T11:58:00", "-2"},
            {"ARRIVED", AIMED, "\u2713"},
            {"PLANNED", "2026-01-01T12:05:00", ""},
        };
        // One colour for each of the first three cases, in case order; the PLANNED case has none,
        // so its colour goes unchecked below.
        int[] colours = {Color.rgb(203, 0, 0), Color.rgb(0, 5, 203), Color.rgb(23, 189, 0)};
        Context context = RuntimeEnvironment.getApplication();
        // Parent for inflating the rows; no old view is passed in, so each adapter builds its row
        // fresh.
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < cases.length; i++)
        {
            List<Pass> passes = new ArrayList<>(List.of(new Pass("12", "Galgenwaard", AIMED, cases[i][1], cases[i][0], "T", "S")));
            List<Departure> departures = new ArrayList<>(List.of(new Departure("Neude", cases[i][0], AIMED, cases[i][1], i == 0)));
            TextView passMark = new PassAdapter(context, R.layout.listitem_pass, passes).getView(0, null, parent).findViewById(R.id.status);
            TextView departureMark = new DepartureAdapter(context, R.layout.listitem_linestop, departures).getView(0, null, parent).findViewById(R.id.status);
            for (TextView mark : new TextView[] {passMark, departureMark})
            {
                assertEquals(cases[i][2], mark.getText().toString());
                if (i < colours.length) assertEquals(colours[i], mark.getCurrentTextColor());
            }
        }
    }
}

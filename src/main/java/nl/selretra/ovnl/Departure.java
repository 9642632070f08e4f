/*
 * Holds one departure row: description, status text, a bold flag, and planned and expected times
 * parsed from timestamp strings without a zone, read by DepartureAdapter as an HH:mm planned time
 * and a whole-minute delay.
 */
package nl.selretra.ovnl;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Departure
{
    private String description;
    private String status;
    private Date plannedTime;
    private Date expectedTime;
    private Boolean bold;

    Departure(String description, String status, String plannedTime, String expectedTime, Boolean bold)
    {
        this.description = description;
        this.status = status;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);

        // If either string fails to parse, the exception is only logged, and any time whose parse
        // did not finish stays null.
        try
        {
            this.plannedTime = sdf.parse(plannedTime);
            this.expectedTime = sdf.parse(expectedTime);
        }
        catch(Exception e)
        {
            Log.e("OVNL", e.toString());
        }

        this.bold = bold;
    }

    String getFormattedTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);

        return sdf.format(plannedTime);
    }

    String getDescription()
    {
        return description;
    }

    Boolean isBold()
    {
        return bold;
    }

    String getStatus()
    {
        return status;
    }

    Integer getDelayMinutes()
    {
        long diff = expectedTime.getTime() - plannedTime.getTime();

        // Integer division truncates toward zero: 179 000 ms late gives 2, and 90 000 ms early
        // gives -1.
        diff = diff / 1000 / 60;

        return (int) diff;
    }
}

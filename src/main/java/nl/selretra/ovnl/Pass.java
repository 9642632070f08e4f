/*
 * Holds one pass of a line at a stop: line number, destination, status, trip code, platform, and
 * planned and expected times parsed from timestamp strings. It is Serializable and its fields are
 * Strings and Dates, so a Pass can be put into a Bundle or written to a stream as a whole.
 */
package nl.selretra.ovnl;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Pass implements Serializable
{
    private String destination;
    private String lineNumber;
    private Date plannedTime;
    private Date expectedTime;
    private String status;
    private String tripCode;
    private String platform;

    Pass(String lineNumber, String destination, String plannedTime, String expectedTime, String status, String tripCode, String platform)
    {
        this.destination = destination;
        this.lineNumber = lineNumber;
        this.status = status;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);

        // A failed parse is only logged, and a time that was not parsed stays null.
        try
        {
            this.plannedTime = sdf.parse(plannedTime);
            this.expectedTime = sdf.parse(expectedTime);
        }
        catch(Exception e)
        {
            Log.e("OVNL", e.toString());
        }

        this.tripCode = tripCode;
        this.platform = platform;
    }

    String getFormattedTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);

        return sdf.format(this.plannedTime);
    }

    String getDestination()
    {
        return destination;
    }

    String getLineNumber()
    {
        return lineNumber;
    }

    String getStatus()
    {
        return status;
    }

    String getPlatform()
    {
        return platform;
    }

    Integer getDelayMinutes()
    {
        long diff = expectedTime.getTime() - plannedTime.getTime();

        // Truncates toward zero: 150 000 ms late gives 2 minutes, and 59 000 ms gives 0.
        diff = diff / 1000 / 60;

        return (int) diff;
    }

    String getTripCode()
    {
        return tripCode;
    }
}

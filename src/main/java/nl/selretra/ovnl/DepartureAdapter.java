/*
 * Binds Departure objects to list rows. Each row shows the description, in bold when the departure
 * is flagged, the planned time as HH:mm, and a delay marker for departures whose status is DRIVING
 * or ARRIVED. Rows are recycled through convertView, and their three TextViews are cached in a
 * holder stored as the view's tag.
 */
package nl.selretra.ovnl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class DepartureAdapter extends ArrayAdapter<Departure>
{
    private Context context;
    private int layoutId;
    private ArrayList<Departure> items = null;

    DepartureAdapter(Context context, int layoutId, List<Departure> items)
    {
        super(context, layoutId, items);

        this.layoutId = layoutId;
        this.context = context;
        // The cast requires callers to pass an ArrayList. The same list backs the base adapter, so
        // positions index it directly.
        this.items = (ArrayList<Departure>) items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        DepartureHolder holder = null;

        // A fresh row is inflated only when no recycled view is offered; the holder saves repeated
        // findViewById lookups when the row is reused later.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);

            holder = new DepartureHolder();
            holder.description = (TextView) row.findViewById(R.id.description);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.status = (TextView) row.findViewById(R.id.status);

            row.setTag(holder);
        }
        else
        {
            holder = (DepartureHolder) row.getTag();
        }

        Departure departure = items.get(position);
        holder.description.setText(departure.getDescription());
        holder.time.setText(departure.getFormattedTime());

        // Both branches set the typeface because a recycled row may still carry the style of its
        // previous item.
        if(departure.isBold())
        {
            holder.description.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        else
        {
            holder.description.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // Set delay
        String status = departure.getStatus();
        if(status.equals("DRIVING") || status.equals("ARRIVED"))
        {
            Integer delay = departure.getDelayMinutes();

            // Positive delays show in red with a plus sign (3 becomes +3), negative ones in blue
            // as they are (-1 stays -1), and zero as a green check mark.
            if(delay > 0)
            {
                holder.status.setText("+" + delay.toString());
                holder.status.setTextColor(Color.rgb(203, 0, 0));
            }
            else if(delay < 0)
            {
                holder.status.setText(delay.toString());
                holder.status.setTextColor(Color.rgb(0, 5, 203));
            }
            else
            {
                holder.status.setText("\u2713");
                holder.status.setTextColor(Color.rgb(23, 189, 0));
            }
        }
        else
        {
            // Cleared so that a recycled row does not keep a previous item's delay marker.
            holder.status.setText("");
        }

        return row;
    }

    private static class DepartureHolder
    {
        TextView description;
        TextView time;
        TextView status;
    }
}

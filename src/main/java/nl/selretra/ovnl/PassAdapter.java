/*
 * Binds Pass objects to list rows showing the destination, the line number, the planned time as
 * HH:mm and, for passes whose status is DRIVING or ARRIVED, the delay in minutes. Recycled rows
 * reuse a holder of their four TextViews stored as the view's tag.
 */
package nl.selretra.ovnl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PassAdapter extends ArrayAdapter<Pass>
{
    private Context context;
    private int layoutId;
    private ArrayList<Pass> items = null;

    PassAdapter(Context context, int layoutId, List<Pass> items)
    {
        super(context, layoutId, items);

        this.layoutId = layoutId;
        this.context = context;
        // Callers must pass an ArrayList or the cast throws. It is the same list the base adapter
        // holds, so positions match.
        this.items = (ArrayList<Pass>) items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        PassHolder holder = null;

        // Inflation and view lookup happen only for new rows; recycled rows get their holder back
        // from the tag.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);

            holder = new PassHolder();
            holder.destination = (TextView) row.findViewById(R.id.destination);
            holder.lineNumber = (TextView) row.findViewById(R.id.lineNumber);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.status = (TextView) row.findViewById(R.id.status);

            row.setTag(holder);
        }
        else
        {
            holder = (PassHolder) row.getTag();
        }

        Pass pass = items.get(position);
        holder.destination.setText(pass.getDestination());
        holder.lineNumber.setText(pass.getLineNumber());
        holder.time.setText(pass.getFormattedTime());

        // Set delay
        String status = pass.getStatus();
        // Example: a DRIVING pass with a delay of 3 shows +3 in red, a delay of -2 shows -2 in
        // blue, and 0 shows a green check mark.
        if(status.equals("DRIVING") || status.equals("ARRIVED"))
        {
            Integer delay = pass.getDelayMinutes();

            if(delay > 0)
            {
                holder.status.setText("+" + delay.toString());
                holder.status.setTextColor(Color.rgb(203,0,0));
            }
            else if(delay < 0)
            {
                holder.status.setText(delay.toString());
                holder.status.setTextColor(Color.rgb(0,5,203));
            }
            else
            {
                holder.status.setText("\u2713");
                holder.status.setTextColor(Color.rgb(23,189,0));
            }
        }
        else
        {
            // Clearing is needed because a recycled row may still show an earlier pass's delay.
            holder.status.setText("");
        }

        return row;
    }

    private static class PassHolder
    {
        TextView destination;
        TextView lineNumber;
        TextView time;
        TextView status;
    }
}

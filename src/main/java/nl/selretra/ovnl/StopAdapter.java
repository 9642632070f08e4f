/*
 * Binds Stop objects to list rows showing the name, the type label from getTypeName and the town.
 * Rows are recycled through a holder of their TextViews kept in the view's tag.
 */
package nl.selretra.ovnl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class StopAdapter extends ArrayAdapter<Stop>
{
    private Context context;
    private int layoutId;
    private ArrayList<Stop> items = null;

    StopAdapter(Context context, int layoutId, List<Stop> items)
    {
        super(context, layoutId, items);

        this.layoutId = layoutId;
        this.context = context;
        // The list must be an ArrayList or the cast throws. It is shared with the base adapter, so
        // positions line up.
        this.items = (ArrayList<Stop>) items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        StopHolder holder = null;

        // New rows are inflated and their views looked up once; reused rows fetch the holder from
        // the tag.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, parent, false);

            holder = new StopHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.type = (TextView) row.findViewById(R.id.type);
            holder.town = (TextView) row.findViewById(R.id.town);

            row.setTag(holder);
        }
        else
        {
            holder = (StopHolder) row.getTag();
        }

        Stop stop = items.get(position);
        holder.name.setText(stop.getName());
        // Unknown types give an empty label rather than null.
        holder.type.setText(stop.getTypeName());
        holder.town.setText(stop.getTown());

        return row;
    }

    private static class StopHolder
    {
        TextView name;
        TextView type;
        TextView town;
    }
}

/*
 * Shows the stops stored in the app-private file recent and opens a stop's passes when one is
 * tapped. The list is rebuilt from the file on every onResume, so it matches the file each time
 * the tab comes into view.
 */
package nl.selretra.ovnl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class RecentFragment extends Fragment
{
    ArrayList<Stop> recentStops;

    @Override
    public void onResume()
    {
        super.onResume();

        recentStops = new ArrayList<>();

        TextView errorText = (TextView) getActivity().findViewById(R.id.recentErrorText);
        errorText.setVisibility(View.GONE);
        // The file is read with Java deserialization as one ArrayList of Stop. If the file is
        // missing or unreadable, the catch shows the no-stops-viewed message and leaves the list
        // empty.
        try(FileInputStream file = getActivity().openFileInput("recent"))
        {
            ObjectInputStream in = new ObjectInputStream(file);
            recentStops.addAll((ArrayList<Stop>)in.readObject());
            in.close();
        }
        catch(Exception e)
        {
            errorText.setText("Je hebt nog geen haltes bekeken");
            errorText.setVisibility(View.VISIBLE);
        }

        ListView stopsList = (ListView) getActivity().findViewById(R.id.recentListView);

        // The adapter is set even when the list is empty, replacing any earlier one.
        stopsList.setAdapter(new StopAdapter(getActivity(), R.layout.listitem_stop, recentStops));
        stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i =  new Intent(getActivity(), PassesActivity.class);
                Bundle bundle = new Bundle();
                // Indexes recentStops, the list the adapter was built from, so the position maps
                // to the tapped stop.
                bundle.putSerializable("stop", recentStops.get(position));
                i.putExtras(bundle);
                startActivity(i);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tab_recent, container, false);
    }
}

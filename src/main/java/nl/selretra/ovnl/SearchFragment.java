/*
 * Searches stop areas by name and lists the results, opening a stop's passes on tap. On each
 * resume an editor-action listener is attached to the search field. The search action URL-encodes
 * the text, starts a SearchTask and hides the keyboard. The task fetches the reply off the main
 * thread, then parses it into Stop objects, skipping rail stations, and either fills the list or
 * shows an error.
 */
package nl.selretra.ovnl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tab_search, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((EditText) getActivity().findViewById(R.id.searchInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search action is handled, and it is consumed by returning true; other
                // actions return false so that the default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    try
                    {
                        // Spaces encode as plus signs, so a query of central station is sent as
                        // q=central+station; an empty field sends an empty q.
                        String url = "https://ovapi.nl/v2/search?type[]=stop_area&q=" + URLEncoder.encode(view.getText().toString(), "UTF-8");
                        new SearchTask().execute(url);

                        // Hide virtual keyboard
                        view.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    catch(Exception e)
                    {
                        // An encoding or task failure is logged under the package name, and the
                        // action is still consumed.
                        Log.e(getActivity().getPackageName(), e.toString());
                    }

                    return true;
                }
                return false;
            }
        });
    }

    private class SearchTask extends AsyncTask<String, Void, ApiResponse>
    {
        @Override
        protected ApiResponse doInBackground(String... url)
        {
            // The varargs array is passed through whole; execute is called with one URL.
            return new HttpFetcher().fetch(url);
        }

        @Override
        protected void onPreExecute()
        {
            // Clears any earlier error and shows progress before the request runs.
            getActivity().findViewById(R.id.searchErrorText).setVisibility(View.GONE);
            getActivity().findViewById(R.id.searchProgress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ApiResponse response)
        {
            try
            {
                final ArrayList<Stop> stops = new ArrayList<>();

                // A status other than 200 shows the connection-problem message and hides progress
                // without reading the body.
                if(response.getStatusCode() != 200)
                {
                    TextView errorText = (TextView) getActivity().findViewById(R.id.searchErrorText);
                    errorText.setText("Probleem bij het verbinden met de server");
                    errorText.setVisibility(View.VISIBLE);

                    getActivity().findViewById(R.id.searchProgress).setVisibility(View.GONE);
                }
                else
                {
                    JSONObject json = new JSONObject(response.getBody());

                    // Without a stop_area array the list stays empty and the not-found message is
                    // shown.
                    if(json.has("stop_area"))
                    {
                        JSONArray stopsJson = json.getJSONArray("stop_area");
                        for(int i = 0; i < stopsJson.length(); i++)
                        {
                            JSONObject stopJson = stopsJson.getJSONObject(i);
                            // Entries without a type, and rail stations, are left out. A missing
                            // name, town or id makes getString throw, which stops parsing and is
                            // only logged.
                            if(stopJson.has("type") && !stopJson.getString("type").equals("railStation"))
                            {
                                stops.add(new Stop(
                                    stopJson.getString("name"),
                                    stopJson.getString("town"),
                                    stopJson.getString("type"),
                                    stopJson.getString("id")
                                ));
                            }
                        }
                    }

                    getActivity().findViewById(R.id.searchProgress).setVisibility(View.GONE);

                    // With no results, the previous adapter and listener stay on the list and only
                    // the error text changes.
                    if(stops.size() > 0)
                    {
                        ListView stopsList = (ListView) getActivity().findViewById(R.id.searchListView);
                        stopsList.setAdapter(new StopAdapter(getActivity(), R.layout.listitem_stop, stops));
                        stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent i =  new Intent(getActivity(), PassesActivity.class);
                                Bundle bundle = new Bundle();
                                // getItemAtPosition returns the adapter's item, which is the Stop
                                // at the same index in stops; it is passed serialized under the
                                // key stop.
                                bundle.putSerializable("stop", (Stop) parent.getItemAtPosition(position));
                                i.putExtras(bundle);
                                startActivity(i);
                            }
                        });
                    }
                    else
                    {
                        TextView errorText = (TextView) getActivity().findViewById(R.id.searchErrorText);
                        errorText.setText("Geen haltes gevonden");
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("OVNL", e.toString());
            }
        }
    }
}

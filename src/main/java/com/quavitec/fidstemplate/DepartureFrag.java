/*
 * Shows a list of departing flights fetched as JSON from a server and optionally limited to those
 * leaving within a chosen number of hours. onCreateView reads the "interval" argument, builds the
 * list adapter and starts the first fetch; each later time the fragment becomes visible it fetches
 * again. getDepartureServer parses each response into string maps and stores them in two lists:
 * arrayDetails, which the adapter shows, and searList, the full result kept as the base for
 * search. search_flight builds a filtered list from searList, and clear_search restores searList.
 * Every refresh or search installs a new Flight_Adapter_Dep instead of updating the existing one.
 */
package com.quavitec.fidstemplate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartureFrag extends Fragment
{
    RecyclerView  recyclerView;
    /**
     * Set in onCreateView, so getInstance returns null until a view has been created and
     * afterwards returns the most recently created instance.
     */
    public static DepartureFrag   depFrag;
    LinearLayoutManager layoutManager;
    Flight_Adapter_Dep rcAdapter;
    /**
     * The list the adapter currently shows; refreshes and searches replace it with a new list
     * rather than changing it in place.
     */
    private ArrayList<Map<String,String>> arrayDetails;
    /**
     * Result of the last successful fetch, used as the source for search_flight and clear_search;
     * it starts empty in onCreateView.
     */
    ArrayList<Map<String,String>> searList;
    HashMap<String,Integer>     imageResourse;
    private ProgressBar progressBar;
    /**
     * Becomes true only in onCreateView, so setUserVisibleHint does not touch progressBar or start
     * a fetch before the views exist.
     */
    private boolean isVisible = false;
    /**
     * Time in milliseconds taken when the request is built; each flight's departure time is
     * measured against it.
     */
    long date;
    /**
     * Hours taken from the interval argument; it stays 0 when the argument has no "interval" key.
     */
    private int period;
    private boolean isAllFlightsClicked = false;
    private static final String TAG = "FLIGHTDETAILS";
    FTPClient client;

    public DepartureFrag() {
    }
    String[] headerContent;
    public static DepartureFrag getInstance(){
        return  depFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View     v = inflater.inflate( R.layout.fragment_departure_farg, container, false);
        recyclerView = v.findViewById( R.id.recyclerViewFlightDetailsDepart);
        progressBar = v.findViewById(R.id.progressDepart);

        // Assumes getArguments() is not null. With no "interval" key, period stays 0 and filtering
        // stays on.
        if (getArguments().containsKey("interval")) {
            if (getArguments().getString("interval").contains("All")) {
                isAllFlightsClicked = true;
            } else {
                // Takes the first space-separated word as the hour count, e.g. "3 Hours" gives 3;
                // a non-numeric first word throws NumberFormatException.
                period = Integer.parseInt(getArguments().getString("interval").split(" ")[0]);
            }
        }

        headerContent = new String[]{"STD", "ETD", "AIRLINE", "F.NO", "DESTINATION", "CHK\nIN", "GATE", "TER.", "STATUS"};

        searList = new ArrayList<>();
        depFrag = this;
        isVisible = true;

         // Double-brace initialisation: an anonymous HashMap subclass fills itself with airline
         // codes mapped to logo drawables for the adapter.
         imageResourse = new HashMap<String,Integer>(){
            {
                put( "UK", R.drawable.ku );
                put( "G8", R.drawable.g8 );
                put( "SG", R.drawable.sg );
                put( "S2", R.drawable.s2 );
                put( "6E", R.drawable.e6 );
                put( "EY", R.drawable.ey );
                put( "AI", R.drawable.ai );
                put( "9W", R.drawable.w9 );
                put( "QR", R.drawable.qr );
                put( "KU", R.drawable.ku );

            }
        };

        layoutManager = new LinearLayoutManager(getActivity());
        arrayDetails  = new ArrayList<>();
        recyclerView.setHasFixedSize( true );
        recyclerView.setLayoutManager( layoutManager );
        rcAdapter = new Flight_Adapter_Dep( getActivity(), arrayDetails,imageResourse,headerContent,recyclerView);
        recyclerView.setAdapter( rcAdapter );
        // First fetch; setUserVisibleHint fetches again each time the fragment becomes visible
        // after this.
        getDepartureServer();
        return v;
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The host may call this before onCreateView, when progressBar is still null; the
        // isVisible flag prevents that.
        if (isVisibleToUser && isVisible) {
            progressBar.setVisibility( View.VISIBLE);
            getDepartureServer();
        }
    }


    public void clear_search()
    {
        // Shares the searList reference instead of copying it, so both fields point to one list
        // until the next fetch.
        arrayDetails   = searList;
        rcAdapter = new Flight_Adapter_Dep( getActivity(), arrayDetails,imageResourse,headerContent,recyclerView);
        recyclerView.setAdapter( rcAdapter );
    }

    /**
     * place selects the field to match: 1 From, 2 airline code joined to flight number, 3
     * GateBelt, 4 Status; any other value leaves only the placeholder row. Fields are lowercased,
     * but inputData is not, so it must already be lowercase to match. Empty input matches every
     * row.
     */
    public void search_flight( int place, String inputData) {

        ArrayList<Map<String,String>> searchList = new ArrayList<>();
        Map<String,String>            map      = new HashMap<>();
        // Placeholder row at index 0, matching the layout that getDepartureServer builds.
        map.put("","");
        searchList.add(map);
        String  strData;
        // Each search starts again from the full list, so a second search does not narrow the
        // first.
        arrayDetails   = searList;

        for( int i = 0; i< arrayDetails.size(); i++)
        {
            // Missing keys become "", so such rows match only empty input. Example for place 2:
            // Air "AI" and Fno "101" give "ai101", which contains "i10".
            String from    = arrayDetails.get(i).get("From")     !=null? arrayDetails.get(i).get("From").toLowerCase():"";
            String status  = arrayDetails.get(i).get("Status")   !=null? arrayDetails.get(i).get("Status").toLowerCase():"";
            String etaetd  = arrayDetails.get(i).get("ETAETD")   !=null? arrayDetails.get(i).get("ETAETD").toLowerCase():"";
            String stastd  = arrayDetails.get(i).get("STASTD")   !=null? arrayDetails.get(i).get("STASTD").toLowerCase():"";
            String gate    = arrayDetails.get(i).get("GateBelt")     !=null? arrayDetails.get(i).get("GateBelt").toLowerCase():"";
            String air     = arrayDetails.get(i).get("Air")      !=null? arrayDetails.get(i).get("Air").toLowerCase():"";
            String fno     = arrayDetails.get(i).get("Fno")      !=null? arrayDetails.get(i).get("Fno").toLowerCase():"";
            strData= air + fno;

            Log.e("Text of Array = ",strData +"\n"+from+"\n"+status+"\n"+etaetd+"\n"+stastd+"\n"+gate);

            switch ( place) {

                case 1:
                    if (from.contains(inputData))
                        searchList.add(arrayDetails.get(i));
                    break;

                case 2:
                    if (strData.contains(inputData))
                        searchList.add(arrayDetails.get(i));
                    break;

                case 3:
                    if (gate.contains(inputData))
                        searchList.add(arrayDetails.get(i));
                    break;

                case 4:
                    if (status.contains(inputData))
                        searchList.add(arrayDetails.get(i));
                    break;

            }
        }

        arrayDetails   = searchList;
        rcAdapter = new Flight_Adapter_Dep( getActivity(), arrayDetails,imageResourse,headerContent,recyclerView);
        recyclerView.setAdapter( rcAdapter );
    }

    public void getDepartureServer() {
        // Captured when the request is built, not when the reply arrives.
        date = Calendar.getInstance().getTimeInMillis();

        // The base address comes from the "fids.departures" system property, with a built-in
        // default; the path is appended to it.
        StringRequest dataRequest = new StringRequest( Request.Method.GET, System.getProperty("fids.departures", "http://203.0.113.17") + "/api/get_departures",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "response : " + response);
                        try {

                            progressBar.setVisibility( View.GONE);

                            JSONObject jObject = new JSONObject(response);
                            // Only a non-empty JSONArray under "msg" replaces the lists; otherwise
                            // the lists are left as they were and msg is shown as a toast. A
                            // missing "msg" key throws JSONException.
                            if(jObject.get("msg") instanceof JSONArray && (jObject.getJSONArray("msg").length()>0)) {
                                arrayDetails = new ArrayList<>();
                                searList     = new ArrayList<>();
                                // One placeholder map is shared as element 0 of both lists.
                                Map<String, String> map = new HashMap<>();
                                map.put("", "");
                                arrayDetails.add(map);
                                searList.add(map);

                                JSONArray jArray = jObject.getJSONArray("msg");
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject interObj = jArray.getJSONObject(i);
                                    Iterator<String> iterator = interObj.keys();
                                    Map<String, String> mapSub = new HashMap<>();

                                    while (iterator.hasNext()) {
                                        String column = iterator.next();
                                        // Every value is stored as a string, whatever its JSON
                                        // type.
                                        mapSub.put(column, interObj.getString(column));
                                    }

                                    if(!isAllFlightsClicked) {

                                        String expDateString = mapSub.get("Date");

                                        // Date must match this pattern; a ParseException stops the
                                        // whole loop, and the catch below only prints it, so the
                                        // adapter is not replaced.
                                        SimpleDateFormat sdf= new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                                        Date mDate = sdf.parse(expDateString);
                                        long diff  = mDate.getTime() - date;
                                        // Converts milliseconds to whole minutes. Example: 150
                                        // minutes ahead gives hours 2 and mint 30.
                                        diff       = diff / 1000  / 60;
                                        long hours = diff / 60;
                                        long mint  = diff % 60;
                                        // Past departures give zero or negative parts, which are
                                        // clamped to 0, so time is 0.0 and passes any period of 0
                                        // or more.
                                        if (hours < 0){
                                            hours = 0;
                                        }
                                        if (mint <0){
                                            mint = 0;
                                        }
                                        // hours and minutes joined as "h.m" and compared to the selected period
                                        double time = Double.parseDouble(hours +"."+mint);

                                        if(time <= period) {
                                            arrayDetails.add(mapSub);
                                            searList.add(mapSub);
                                        }
                                    } else {
                                        arrayDetails.add(mapSub);
                                        searList.add(mapSub);
                                    }
                                }

                                // If the fragment has been detached, the lists stay updated but no
                                // new adapter is installed.
                                if (getActivity() == null)
                                    return;


                                // runOnUiThread runs the block at once on the UI thread and
                                // otherwise posts it there, because only the UI thread may change
                                // the RecyclerView.
                                getActivity().runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {

                                        rcAdapter = new Flight_Adapter_Dep(getActivity(), arrayDetails, imageResourse, headerContent, recyclerView);
                                        recyclerView.setAdapter(rcAdapter);

                                    }
                                } );



                            }
                            else
                            {
                                FlightDetails.ShowToast(getActivity(),jObject.getString("msg"));
                            }
                        } catch ( JSONException e1 ) {
                            // Reached when the reply is not JSON or has no "msg" key; the raw
                            // reply is shown instead.
                            e1.printStackTrace();
                            progressBar.setVisibility( View.GONE);
                            FlightDetails.ShowToast(getActivity(),response);
                        } catch (ParseException e) {
                            // Date parse failure. The progress bar was already hidden before
                            // parsing began.
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.e("TAG", "err : " + error);
                // Network and HTTP failures end here with error.toString() as the toast text.
                progressBar.setVisibility( View.GONE);
                FlightDetails.ShowToast(getActivity(),error.toString());

            }
        }) {

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // Replaces the error with one whose message is the response body, decoded with the
                // platform default charset, so the toast shows the server's text.
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                }

                return volleyError;
            }

            @Override
            public Map<String , String> getHeaders() throws AuthFailureError {
                // Request headers come from FlightDetails.getHeader.
                return FlightDetails.getHeader();
            }

            @Override
            protected Map<String, String> getParams() {
                // No form parameters are added.
                return new HashMap<>();
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded";
            }

        };


        // Queued on the shared queue that SingleTone returns for this activity, so getActivity()
        // must not be null here.
        SingleTone.getInstance(getActivity()).addToRequestQueue( dataRequest );
    }

}

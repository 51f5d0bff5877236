/*
 * Fetches arrival flights from the server, turns each JSON object in the response's "msg" array
 * into a string map, and shows them through Flight_Adapter_Arr. Unless "All" was chosen, only
 * flights due within the chosen number of hours are kept. After a fetch, every list starts with an
 * empty header map at index 0. searList keeps the full list from the last fetch, so search_flight
 * filters it and clear_search puts it back. A fetch runs when the view is created and again each
 * time the fragment becomes visible. getInstance lets other code reach the fragment last created
 * here.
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

public class ArrivalFrag extends Fragment {

    private static final String TAG = "FLIGHTDETAILS";
    RecyclerView recyclerView;
    Flight_Adapter_Arr rcAdapter;
    String[] headerContent;
    private ProgressBar progressBar;
    HashMap<String, Integer> imageResourse;
    /**
     * This is assigned only in onCreateView, so getInstance returns null until a view has been
     * created.
     */
    public static ArrivalFrag arrivalFrag;
    /**
     * This is the list currently handed to the adapter; search and clear replace it with another
     * list instead of editing it.
     */
    private ArrayList<Map<String, String>> arrayDetails;
    /**
     * This holds the full, unfiltered result of the last fetch and is the source for both
     * search_flight and clear_search.
     */
    ArrayList<Map<String,String>> searList;
    private boolean isVisible = false;
    /**
     * This is the hour count for the time filter. Without an "interval" argument it stays 0, so
     * only flights already due are kept.
     */
    private int period;
    private boolean isAllFlightsClicked = false;
    LinearLayoutManager layoutManager;
    FTPClient client;
    /**
     * This is the fetch time in milliseconds, used as "now" when measuring each flight's time.
     */
    long date;

    public static ArrivalFrag getInstance(){
        return arrivalFrag;
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrival, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewFlightDetailsArrival);
        progressBar = view.findViewById(R.id.progressArrival);

        Bundle bundle = getArguments();
        // Arguments must be set. An "interval" containing "All" turns time filtering off.
        // Otherwise the number before its first space is the hour count, so "3 Hours" gives 3
        // and "12 Hours" gives 12.
        if (bundle.containsKey("interval")){
            if (getArguments().getString("interval").contains("All")){
                isAllFlightsClicked = true;
            }else {
                period = Integer.parseInt((getArguments().getString("interval")).split(" ")[0]);
            }
        }

        // These eight column titles are passed unchanged to every adapter built here.
        headerContent = new String[]{"STA", "ETA", "AIRLINE", "F.NO", "ORIGIN", "BELT", "TER.",  "STATUS"};
        searList=new ArrayList<>();
        arrivalFrag = this;
        // setUserVisibleHint can arrive before the view exists. This flag keeps it from refreshing
        // until progressBar is assigned.
        isVisible = true;

        // This maps an airline code to its logo drawable for the adapter.
        imageResourse = new HashMap<String, Integer>() {{
            put("UK", R.drawable.ku);
            put("G8", R.drawable.g8);
            put("SG", R.drawable.sg);
            put("S2", R.drawable.s2);
            put("6E", R.drawable.e6);
            put("EY", R.drawable.ey);
            put("AI", R.drawable.ai);
            put("9W", R.drawable.w9);
            put("QR", R.drawable.qr);
            put("KU", R.drawable.ku);
        }};
        // Init Values
        layoutManager = new LinearLayoutManager(getActivity());
        arrayDetails = new ArrayList<>();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        rcAdapter = new Flight_Adapter_Arr(getActivity(), arrayDetails, imageResourse, headerContent, recyclerView);
        recyclerView.setAdapter(rcAdapter);
        // The first fetch runs here as soon as the adapter is in place, starting from an empty
        // list.
        getArrivalsServer();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The view is refreshed only when the fragment is shown after onCreateView has run; the
        // progress bar is shown again until the response arrives.
        if (isVisibleToUser && isVisible){
            progressBar.setVisibility(View.VISIBLE);
            getArrivalsServer();
        }
    }

    public void clear_search(){
        // This shows searList itself, not a copy, and rebuilds the adapter so the full list from
        // the last fetch reappears.
        arrayDetails = searList;
        rcAdapter = new Flight_Adapter_Arr(getActivity(), arrayDetails, imageResourse, headerContent, recyclerView);
        recyclerView.setAdapter(rcAdapter);
    }

    /**
     * item selects the field to match: 1 origin, 2 airline plus flight number, 3 belt, 4 status.
     * Any other value keeps only the header row. Fields are lowercased but text is not, so text
     * containing letters must already be lowercase: "AI" and "101" become "ai101", which "ai1"
     * matches and "AI1" does not.
     */
    public void search_flight(int item, String text) {
        ArrayList<Map<String, String>> searchList = new ArrayList<>();
        Map<String,String> searchHead = new HashMap<>();
        searchHead.put("","");
        searchList.add(searchHead);
        // Each search starts from the full fetched list, so one search never narrows the result of
        // the one before it.
        arrayDetails = searList;

        for (int i = 0; i < arrayDetails.size(); i++) {

            // A missing key reads as an empty string. An empty text matches every row, because
            // contains("") is true.
            String from = arrayDetails.get(i).get("From") != null ? arrayDetails.get(i).get("From").toLowerCase() : "";
            String status = arrayDetails.get(i).get("Status") != null ? arrayDetails.get(i).get("Status").toLowerCase() : "";
            String eta = arrayDetails.get(i).get("ETAETD") != null ? arrayDetails.get(i).get("ETAETD").toLowerCase() : "";
            String sta = arrayDetails.get(i).get("STASTD") != null ? arrayDetails.get(i).get("STASTD").toLowerCase() : "";
            String gateBelt = arrayDetails.get(i).get("GateBelt") != null ? arrayDetails.get(i).get("GateBelt").toLowerCase() : "";
            String flight = arrayDetails.get(i).get("Air") != null ? arrayDetails.get(i).get("Air").toLowerCase() : "";
            // Airline and flight number are joined with no space, so a search can span both, as in
            // "ai101".
            flight += arrayDetails.get(i).get("Fno") != null ? arrayDetails.get(i).get("Fno").toLowerCase() : "";

            switch (item) {
                case 1: //from
                    if (from.contains(text))
                        searchList.add(arrayDetails.get(i));

                    break;

                case 2: //flight no
                    if (flight.contains(text)) {
                        searchList.add(arrayDetails.get(i));
                    }
                    break;

                case 3: //belt
                    if (gateBelt.contains(text))
                        searchList.add(arrayDetails.get(i));

                    break;

                case 4: //status
                    if (status.contains(text))
                        searchList.add(arrayDetails.get(i));

                    break;
            }

        }

        arrayDetails = searchList;

        // A new adapter is built on each search rather than updating the existing one.
        rcAdapter = new Flight_Adapter_Arr(getActivity(), arrayDetails, imageResourse, headerContent, recyclerView);
        recyclerView.setAdapter(rcAdapter);
    }

    public void getArrivalsServer() {
        // The window is measured from each fetch.
        date = Calendar.getInstance().getTimeInMillis();
        // The endpoint is the server address from FlightDetails with "/api/get_arrivals" appended.
        StringRequest strRequest = new StringRequest(Request.Method.GET, FlightDetails.getServer() + "/api/get_arrivals",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("TAG", "response : " + response);
                        try {
                            // The progress bar is hidden before parsing, so it is gone whichever
                            // branch follows.
                            progressBar.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONObject(response);
                            // The list is rebuilt only when "msg" is a non-empty array. Otherwise
                            // "msg" is shown as a toast and the current list stays. A response
                            // with no "msg" key at all throws JSONException.
                            if (jsonObject.get("msg") instanceof JSONArray && jsonObject.getJSONArray("msg").length() > 0) {
                                // Both lists are replaced on every successful fetch, and the same
                                // header map instance heads each.
                                arrayDetails = new ArrayList<>();
                                searList = new ArrayList<>();
                                Map<String,String> header = new HashMap<>();
                                header.put("","");
                                arrayDetails.add(header);
                                searList.add(header);
                                JSONArray jsonArray = jsonObject.getJSONArray("msg");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    Iterator<String> keys = obj.keys();
                                    Map<String, String> flightDetailsObj = new HashMap<>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Every value is read with getString, so numbers and
                                        // booleans reach the adapter as strings.
                                        flightDetailsObj.put(key, obj.getString(key));
                                    }


                                    if (!isAllFlightsClicked) {
                                        String timeStatus = flightDetailsObj.get("Date");

                                        // This reads 12-hour time with English AM/PM, in the
                                        // default time zone. A date that fails to parse jumps
                                        // to the ParseException handler, and the list is not
                                        // refreshed.
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                                        Date newDate = format.parse(timeStatus);
                                        // This is the number of whole minutes until the flight,
                                        // truncated toward zero: a flight 155 minutes ahead gives
                                        // min 35 and diff 2.
                                        long diff = (newDate.getTime() - date) / 1000L / 60L;
                                        long min = (diff % 60L);
                                        diff = diff / 60L;

                                        // Past flights are clamped to zero. A flight 90 minutes
                                        // ago gives min -30 and diff -1, both become 0, and
                                        // checkVal 0.0 is kept for any period.
                                        diff = diff < 0 ? 0 : diff;
                                        min = min >= 0 ? min : 0;

                                        // hours and minutes until the flight, compared against the selected interval in hours
                                        double checkVal = Double.parseDouble(diff + "." + min);
                                        if (checkVal <= period) {
                                            arrayDetails.add(flightDetailsObj);
                                            searList.add(flightDetailsObj);
                                        }
                                    } else {
                                        arrayDetails.add(flightDetailsObj);
                                        searList.add(flightDetailsObj);
                                    }
                                }

                                // If the fragment is no longer attached, the fetched lists are
                                // kept but nothing is shown.
                                if (getActivity() == null)
                                    return;

                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A new adapter is built around the rebuilt list rather
                                        // than notifying the old one.
                                        rcAdapter = new Flight_Adapter_Arr(getActivity(), arrayDetails, imageResourse, headerContent, recyclerView);
                                        recyclerView.setAdapter(rcAdapter);
                                    }
                                });
                            }else {
                                FlightDetails.ShowToast(getActivity(), jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // When the body is not the expected JSON, the raw response text is
                            // shown as the toast.
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            FlightDetails.ShowToast(getActivity(), response);

                        } catch (ParseException e) {
                            // The progress bar is already hidden here, and the list shown before
                            // this fetch stays on screen.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", "err : " + error);

                progressBar.setVisibility(View.GONE);
                // When the server sent a body, this toast shows the text produced by
                // parseNetworkError below.
                FlightDetails.ShowToast(getActivity(), error.toString());

            }
        }) {

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                // The server's response body, when present, replaces the error so its text reaches
                // onErrorResponse.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    error = new VolleyError(new String(error.networkResponse.data));
                }
                return error;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The request headers come from FlightDetails.getHeader on each request.
                return FlightDetails.getHeader();
            }

            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }


            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // The request is added to the shared queue held by SingleTone, and the listeners above run
        // when it completes.
        SingleTone.getInstance(getActivity()).addToRequestQueue(strRequest);
    }
}

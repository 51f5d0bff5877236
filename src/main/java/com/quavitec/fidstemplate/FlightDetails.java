/*
 * Shows a flight board with Departure and Arrival pages, but only after the user picks a time
 * window from a full-screen dialog that cannot be cancelled. Picking a window builds the tabs and
 * pager, and each page's fragment gets the window label as its "interval" argument. A Timer fires
 * at once and then every minute on its own thread. Each tick asks the visible page's fragment to
 * reload and posts the clock update back to the main thread. Ads are fetched once and rotated by a
 * handler loop when there are several, and a ten-minute handler timeout closes the screen.
 */
package com.quavitec.fidstemplate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightDetails extends FragmentActivity implements Adapter_Interval_dialog.OnItemClickListner {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private TextView date_time, adText;
    private ImageView logo, searchView, adImage;
    public static FlightDetails activity;
    private Dialog dialog, dialogInterval;
    private String spinner_item;
    private LinearLayout adContainer;
    private boolean isSearchClicked = false;
    private Runnable runnable, runnableAds;
    private Handler handler, handlerAds;
    /**
     * One minute in milliseconds (1000 * 60 = 60000): the period between board reloads and clock
     * updates.
     */
    private long NOTIFY_INTERVAL = 1000 * 60;
    /**
     * Ten minutes in milliseconds (600000). After this delay from onCreate, the session runnable
     * stops the timer and closes the screen.
     */
    private long SESSION_TIME_OUT = 1000 * 60 * 10;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the timer thread run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    /**
     * Label of the chosen time window, copied into each fragment's arguments. It is empty until
     * the interval dialog is answered.
     */
    private String selectedPeriod = "";
    /**
     * Each ad is a flat map of its JSON keys to string values, such as type, text, text_color,
     * imagePath and duration.
     */
    private List<HashMap<String, String>> arrAdsData;
    /**
     * Index of the next ad to show. The rotation wraps it back to 0 after the last ad.
     */
    private int position = 0;
    private long adsDelay = 0;
    /**
     * The row index tapped in the interval dialog is used to read the label from this array, so
     * the order must match the dialog rows.
     */
    private String[] arrInterval = {"All Flights", "2 hours", "4 hours", "6 hours", "8 hours"};

    public static FlightDetails getInstance() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_flight_details);
        dialogInterval = new Dialog(FlightDetails.this);
        dialogInterval.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInterval.setContentView(R.layout.dialog_interval_options);
        // Not cancelable, so the only way past the dialog is choosing a row, and that choice is
        // what sets up the tabs and pager.
        dialogInterval.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogInterval.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        RecyclerView recyclerView = dialogInterval.findViewById(R.id.recyclerDialog);
        TextView dialogTitle = dialogInterval.findViewById(R.id.dialogTittle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Adapter_Interval_dialog adapterInterval = new Adapter_Interval_dialog(this, arrInterval);
        recyclerView.setAdapter(adapterInterval);
        adapterInterval.setOnItemClickListener(this);
        dialogInterval.show();
        mTabLayout = findViewById(R.id.tablayout);
        date_time = findViewById(R.id.textViewDateTime);
        mViewPager = findViewById(R.id.container);
        logo = findViewById(R.id.logo);
        searchView = findViewById(R.id.searchView);
        adContainer = findViewById(R.id.adContainer);
        adText = findViewById(R.id.adText);
        adImage = findViewById(R.id.adImage);
        date_time.setTextColor(Color.parseColor("#FFFF00"));
        // Shows the clock at once instead of waiting for the first timer tick.
        date_time.setText(getDate());

        arrAdsData = new ArrayList<>();
        // Asynchronous: the response handler replaces the list, and the ad rotation can only start
        // from there.
        getAdsData();

        // The field starts null, so a fresh create makes a new Timer. Its task runs immediately
        // (delay 0) and then every NOTIFY_INTERVAL.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        } else {
            mTimer = new Timer();
        }
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);


        handler = new Handler();
        // Session expiry stops the refresh timer before finishing, so no further server reloads
        // start after the screen closes.
        runnable = new Runnable() {
            public void run() {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
                ShowToast(FlightDetails.this, "Your Session has been expired");
                finish();
            }
        };

        handlerAds = new Handler();
        // Shows the ad at position, then schedules itself again after that ad's duration, so each
        // ad stays up for its own time.
        runnableAds = new Runnable() {
            public void run() {
                if (arrAdsData.get(position).get("type") != null && !arrAdsData.get(position).get("type").isEmpty()) {
                    if (arrAdsData.get(position).get("type").equalsIgnoreCase("text")) {
                        adText.setVisibility(View.VISIBLE);
                        adImage.setVisibility(View.GONE);
                        adText.setText(arrAdsData.get(position).get("text"));
                        Log.e("Color", "text_color : " + arrAdsData.get(position).get("text_color"));
                        // JSONObject.getString turns a JSON null into the text "null". That text
                        // is treated like a missing or empty value, and the color falls back to
                        // white.
                        String textColor = (arrAdsData.get(position).get("text_color") != null && !arrAdsData.get(position).get("text_color").equalsIgnoreCase("null") && !arrAdsData.get(position).get("text_color").isEmpty()) ? arrAdsData.get(position).get("text_color") : "#ffffff";
                        adText.setTextColor(Color.parseColor(textColor));
                        // Being selected, focusable and horizontally scrolling lets the
                        // single-line text view run as a marquee.
                        adText.setSelected(true);
                        adText.setFocusable(true);
                        adText.setHorizontallyScrolling(true);
                        adText.setFocusableInTouchMode(true);
                    } else if (arrAdsData.get(position).get("type").equalsIgnoreCase("image")) {
                        adText.setVisibility(View.GONE);
                        adImage.setVisibility(View.VISIBLE);
                        // A path containing .gif is loaded with Glide as an animated GIF; any
                        // other path goes to Picasso as a still image.
                        if (arrAdsData.get(position).get("imagePath").contains(".gif")) {
                            Glide.with(FlightDetails.this).asGif().load(getServer() + "/" + arrAdsData.get(position).get("imagePath"))
                                    .into(adImage);
                        } else {
                            Picasso.with(FlightDetails.this).load(getServer() + "/" + arrAdsData.get(position).get("imagePath")).into(adImage);
                        }
                    }
                }

                // Duration is in seconds and is multiplied by 1000; a missing, "null" or empty
                // value means 500 seconds. Example: duration "8" gives 8000 ms before the next ad
                // appears.
                adsDelay = Long.parseLong(arrAdsData.get(position).get("duration") != null && !arrAdsData.get(position).get("duration").equalsIgnoreCase("null") && !arrAdsData.get(position).get("duration").isEmpty() ? arrAdsData.get(position).get("duration") : "500") * 1000;
                // Wraps around: with three ads, position runs 0, 1, 2, 0 and so on.
                if (position == arrAdsData.size() - 1) {
                    position = 0;
                } else {
                    position++;
                }
                handlerAds.postDelayed(runnableAds, adsDelay);
            }
        };
        // Posted once here, so the session ends ten minutes after the activity is created.
        handler.postDelayed(runnable, SESSION_TIME_OUT);

        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new search dialog is built on each tap and kept in the field, so the refresh
                // task and the back key can dismiss it.
                dialog = new Dialog(FlightDetails.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.search_dialog);
                dialog.setCancelable(true);
                final Spinner spinner = dialog.findViewById(R.id.spinner1);
                final EditText edittext = dialog.findViewById(R.id.editText1);
                Button button = dialog.findViewById(R.id.button1);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(FlightDetails.this,
                        android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Categories));
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        spinner_item = spinner.getSelectedItem().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A search needs non-blank text and any category other than index 0. The
                        // category index and the lowercased text go to the fragment on the current
                        // page: 0 for departures, 1 for arrivals.
                        if (!edittext.getText().toString().trim().isEmpty() && spinner.getSelectedItemPosition() != 0) {
                            Toast.makeText(getApplicationContext(), spinner_item + " - " + edittext.getText().toString().trim(), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            // Marks a search filter as active, so the next back press clears it
                            // instead of leaving the screen.
                            isSearchClicked = true;
                            if (mViewPager.getCurrentItem() == 1) {
                                ArrivalFrag.getInstance().search_flight(spinner.getSelectedItemPosition(), edittext.getText().toString().toLowerCase());
                            } else if (mViewPager.getCurrentItem() == 0) {
                                DepartureFrag.getInstance().search_flight(spinner.getSelectedItemPosition(), edittext.getText().toString().toLowerCase());
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "both fields are mandatory!!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Tab order defines the page index: 0 is Departure and 1 is Arrival, matching getItem and
     * setLogo.
     */
    public void setUpTabs() {
        mTabLayout.addTab(mTabLayout.newTab().setText("Departure"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Arrival"));
        // Unselected tab text is white; the selected tab is yellow.
        mTabLayout.setTabTextColors(Color.parseColor("#ffffff"), Color.parseColor("#FFFF00"));
    }

    @Override
    public void onClick(int position) {
        // Called with the tapped row of the interval dialog. The steps run in this order because
        // the pager's page count is read from the tabs just added, which gives two pages.
        dialogInterval.dismiss();
        selectedPeriod = arrInterval[position];
        // The pager opens on page 0, so the departure logo is set to match.
        setLogo(0);
        setUpTabs();
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), mTabLayout.getTabCount()));//setting tab over viewpagers
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Keeps both pages in memory rather than recreating them when the user switches tabs.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());
        // Swiping the pager updates the tabs through the page-change listener, and tapping a tab
        // moves the pager and logo through tabListner, so both stay in step.
        mTabLayout.addOnTabSelectedListener(tabListner);
    }

    /**
     * Builds a new fragment for a page whenever the pager asks for one, and gives each the same
     * interval label.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        int pageCount;

        public SectionsPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("interval", selectedPeriod);
            switch (position) {
                case 0:
                    Fragment fragment1 = new DepartureFrag();
                    fragment1.setArguments(bundle);
                    return fragment1;
                case 1:
                    Fragment fragment2 = new ArrivalFrag();
                    fragment2.setArguments(bundle);
                    return fragment2;
            }
            // Only positions 0 and 1 have a fragment, which matches the two tabs counted into
            // pageCount.
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles come from the adapter; the visible tab labels are the ones added in
            // setUpTabs.
            return null;
        }
    }

    TabLayout.OnTabSelectedListener tabListner = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mViewPager.setCurrentItem(tab.getPosition());
            setLogo(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Page 0 shows the departure image; any other page shows the arrival one.
     */
    public void setLogo(int page) {
        if (page == 0) {
            logo.setBackgroundResource(R.drawable.dep);
        } else {
            logo.setBackgroundResource(R.drawable.arr);
        }
    }

    private String getDate() {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(System.currentTimeMillis());
        // Formats the device clock as weekday, month and day of month, then 12-hour time with AM
        // or PM.
        return DateFormat.format("EEE MMM d , hh:mm a", cal).toString();
    }


    /**
     * Runs once a minute on the Timer's background thread. It calls the server reload directly,
     * and only for the visible page's fragment when its instance exists. View changes are posted
     * to the main thread through mHandler.
     */
    private class TimeDisplayTimerTask extends TimerTask {
        @Override
        public void run() {
            // run on another thread
            if (mViewPager.getCurrentItem() == 1 && ArrivalFrag.getInstance() != null) {
                ArrivalFrag.getInstance().getArrivalsServer();
            } else if (mViewPager.getCurrentItem() == 0 && DepartureFrag.getInstance() != null) {
                DepartureFrag.getInstance().getDepartureServer();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    date_time.setText(getDate());
                    // If the search dialog is still open when a refresh lands, it is closed and
                    // the current page's filter cleared, since the list was just reloaded.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        if (mViewPager.getCurrentItem() == 1) {
                            ArrivalFrag.getInstance().clear_search();
                        } else if (mViewPager.getCurrentItem() == 0) {
                            DepartureFrag.getInstance().clear_search();
                        }
                        isSearchClicked = !isSearchClicked;
                        // Tells the user why the search dialog disappeared.
                        ShowToast(FlightDetails.this, "Data has been refreshed!");
                    }
                }
            });
        }
    }

    /**
     * Stops the minute timer and removes any pending session and ad runnables, so none of them
     * touches this activity's views after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = null;
        handler.removeCallbacks(runnable);
        handlerAds.removeCallbacks(runnableAds);
    }

    @Override
    public void onBackPressed() {
        // While a search is active, back closes the search dialog and clears the current page's
        // filter instead of leaving the screen.
        if (isSearchClicked) {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (mViewPager.getCurrentItem() == 1) {
                ArrivalFrag.getInstance().clear_search();
            } else if (mViewPager.getCurrentItem() == 0) {
                DepartureFrag.getInstance().clear_search();
            }
        } else {
            super.onBackPressed();
        }
        isSearchClicked = !isSearchClicked;
    }

    //-------------------------- get ads api call implementation
    public void getAdsData() {
        // Sends a GET to the ads endpoint with the Basic authorization header and form content
        // type defined below. Volley delivers the listener on the main thread, so it may change
        // views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, getServer() + "/api/ads", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("TAG", "response : " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a non-empty "msg" array replaces the ad list; any other response hides
                    // the whole ad area.
                    if (jsonObject.get("msg") instanceof JSONArray && jsonObject.getJSONArray("msg").length() > 0) {
                        arrAdsData = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("msg");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject adObject = jsonArray.getJSONObject(i);
                            // Every value is stored as a string, so numeric fields such as
                            // duration are parsed later by the rotation.
                            Iterator<String> iterator = adObject.keys();
                            HashMap<String, String> dataMap = new HashMap<String, String>();
                            while (iterator.hasNext()) {
                                String dataKey = iterator.next();
                                dataMap.put(dataKey, adObject.getString(dataKey));
                            }
                            arrAdsData.add(dataMap);
                        }
                        // With more than one ad, the rotation loop starts. A single ad is read at
                        // position, which starts at 0, and drawn once here without being
                        // rescheduled.
                        if (arrAdsData.size() > 1) {
                            handlerAds.post(runnableAds);
                        } else {
                            // With the constant first, a missing type gives false instead of an
                            // exception, and neither branch runs.
                            if ("text".equalsIgnoreCase(arrAdsData.get(position).get("type"))) {
                                adText.setVisibility(View.VISIBLE);
                                adImage.setVisibility(View.GONE);
                                adText.setText(arrAdsData.get(position).get("text"));
                                // Same white fallback as the rotation when text_color is absent,
                                // the text "null", or empty.
                                String textColor = (arrAdsData.get(position).get("text_color") != null && !arrAdsData.get(position).get("text_color").equalsIgnoreCase("null") && !arrAdsData.get(position).get("text_color").isEmpty()) ? arrAdsData.get(position).get("text_color") : "#ffffff";
                                adText.setTextColor(Color.parseColor(textColor));
                                adText.setSelected(true);
                                adText.setFocusable(true);
                                adText.setHorizontallyScrolling(true);
                                adText.setFocusableInTouchMode(true);
                            } else if ("image".equalsIgnoreCase(arrAdsData.get(position).get("type"))) {
                                adText.setVisibility(View.GONE);
                                adImage.setVisibility(View.VISIBLE);
                                if (arrAdsData.get(position).get("imagePath").contains(".gif")) {
                                    Glide.with(FlightDetails.this).asGif().load(getServer() + "/" + arrAdsData.get(position).get("imagePath"))
                                            .into(adImage);
                                } else {
                                    Picasso.with(FlightDetails.this).load(getServer() + "/" + arrAdsData.get(position).get("imagePath")).into(adImage);
                                }
                            }
                        }
                    } else {
                        adContainer.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response hides the ad area rather than leaving an empty strip on
                    // screen.
                    adContainer.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", "err : " + error);
                // Network failures also hide the ad area. The board itself does not depend on ads.
                adContainer.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // When the server sent a body with the error, the error is replaced by one whose
                // message is that body text, so the logged error shows the server's reply.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                }
                return volleyError;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }


            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        // Queued on the shared request queue obtained from SingleTone.
        SingleTone.getInstance(this).addToRequestQueue(stringRequest);
    }


    /** The airport's server, read at each use so that the fids.server setting can point it elsewhere. */
    public static String getServer() {
        return System.getProperty("fids.server", "http://203.0.113.10");
    }

    /**
     * Builds a new map on every call holding one Authorization header: "Basic " followed by the
     * Base64 of user:password. NO_WRAP keeps line breaks out of the header value.
     */
    public static Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();

        String creds1 = String.format("%s:%s", "YOUR_USERNAME", "YOUR_PASSWORD");
        String auth = "Basic " + Base64.encodeToString(creds1.getBytes(), Base64.NO_WRAP);
        header.put("Authorization", auth);
        return header;
    }

    /**
     * Shows a long toast centred on screen. It is static, so the session runnable and the refresh
     * task can call it with the activity as context.
     */
    public static void ShowToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}

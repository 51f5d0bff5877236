/*
 * Feeds a departures board list from the same kind of string maps as the arrivals adapter. Row 0
 * is always a header labelled from headerContent, a null entry past row 0 shows an indeterminate
 * spinner, and every other entry becomes a flight row. Binding reads Status, From, Via1 to Via3,
 * GateBelt, CheckInCounter, ETAETD, STASTD, Air, Fno, Combined and Header from each map. A
 * code-share row gives a SlidingImage_Adapter one logo page per carrier and starts a Timer. That
 * Timer posts to a main-thread Handler every four seconds, moving the pager and the flight number
 * text in step, and onViewRecycled cancels it through the holder that stores it.
 */
package com.quavitec.fidstemplate;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Flight_Adapter_Dep extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Backing rows for the list. Index 0 stands for the header and is never bound as a flight, so
     * getItemCount counts it as a row. Later null entries become spinner rows.
     */
    private List<Map<String, String>> cards;
    /**
     * Type codes that link getItemViewType to the layout and holder chosen in onCreateViewHolder
     * and the branch taken in onBindViewHolder.
     */
    private final int WITH_DATA = 1, PROGRESS_BAR_LOADING = 2, HEADER_VIEW = 3;
    private HashMap<String, Integer> imgRes;
    Context context;
    /**
     * Header labels, read by index: 0 STA, 1 ETA, 2 airline, 3 flight number, 4 destination, 5
     * counter, 6 belt and 8 status. Index 7 is not read by this adapter.
     */
    String[] headerContent;

    /**
     * Keeps the caller's list and array references rather than copies, so entries changed later
     * are what binding reads.
     */
    public Flight_Adapter_Dep(Context context, List<Map<String, String>> cards,
                              HashMap<String, Integer> imgRes, String[] headerContent, RecyclerView recyclerView)
    {
        this.cards = cards;
        this.context = context;
        this.imgRes = imgRes;
        this.headerContent = headerContent;

    }

    @Override
    public int getItemViewType(int position) {

        // The first position is the header no matter what cards holds there. After it, a null map
        // becomes a loading spinner and any non-null map becomes a flight row.
        if (position == 0) {
            return HEADER_VIEW;
        } else if (cards.get(position) != null) {
            return WITH_DATA;
        } else {
            return PROGRESS_BAR_LOADING;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;
        // Each branch inflates its layout unattached, leaving RecyclerView to add the row; any
        // type other than header or spinner gets the flight layout.
        if (viewType == HEADER_VIEW) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.flight_details_header_dep,
                            parent, false);
            viewHolder = new Flight_Adapter_Dep.HeaderViewHolder(itemView);
        } else if (viewType == PROGRESS_BAR_LOADING) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scroll_progress_view, parent, false);
            viewHolder = new Flight_Adapter_Dep.ProgressViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_flight_details_dep, parent, false);
            viewHolder = new Flight_Adapter_Dep.ViewHolder(itemView);
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {

        // No header case is needed here, because the header holder fills its labels in its
        // constructor.
        switch (holder.getItemViewType()) {
            case WITH_DATA:
                final ViewHolder vh = (ViewHolder) holder;
                // A reused holder stops the blink of the flight it showed before.
                vh.status.clearAnimation();
                // The status colour is applied only for a non-null status. Red is used for
                // ARRIVED, SECURITY and DELAYED, cyan for ON TIME, SCHEDULED and DEPARTED, green
                // for BOARDING, coral for BOARDING CLSD, and white for any other text.
                if(cards.get(position).get("Status") != null){
                    switch (cards.get(position).get("Status")) {
                        case "ARRIVED":
                            vh.status.setTextColor(Color.parseColor("#ff0000"));
                            break;
                        case "SECURITY":
                            vh.status.setTextColor(Color.parseColor("#ff0000"));
                            break;
                        case "DELAYED":
                            vh.status.setTextColor(Color.parseColor("#ff0000"));
                            break;
                        case "ON TIME":
                            vh.status.setTextColor(Color.parseColor("#00CCCC"));
                            break;
                        case "SCHEDULED":
                            vh.status.setTextColor(Color.parseColor("#00CCCC"));
                            break;
                        case "DEPARTED":
                            vh.status.setTextColor(Color.parseColor("#00CCCC"));
                            break;
                        case "BOARDING":
                            vh.status.setTextColor(Color.parseColor("#66cc33"));
                            // Only BOARDING starts the blink animation; each bind clears it first.
                            vh.status.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
                            break;
                        case "BOARDING CLSD":
                            vh.status.setTextColor(Color.parseColor("#FF7F50"));
                            break;
                        default:
                            vh.status.setTextColor(Color.parseColor("#ffffff"));
                            break;
                    }
                }
                vh.status.setText(cards.get(position).get("Status"));
                // Over 10 characters the status is left-aligned, otherwise centred. For example,
                // BOARDING CLSD has 13 characters and goes left, while DELAYED has 7 and is
                // centred.
                if(cards.get(position).get("Status").length() > 10)
                {
                    vh.status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                else
                {
                    vh.status.setGravity(Gravity.CENTER);
                }
                // Selected, focusable and horizontally scrolling text stays on one line. A
                // TextView scrolls marquee text only while it is selected or focused, so long
                // status and destination text can scroll.
                vh.status.setSelected(true);
                vh.status.setFocusable(true);
                vh.status.setHorizontallyScrolling(true);
                vh.status.setFocusableInTouchMode(true);
                vh.destination.setSelected(true);
                vh.destination.setFocusable(true);
                vh.destination.setHorizontallyScrolling(true);
                vh.destination.setFocusableInTouchMode(true);
                // Without a first via, From is shown alone and centred. With one, From and Via1 to
                // Via3 are spaced apart on a single left-aligned line; for example, From A and
                // Via1 B give A, twenty spaces, B, twenty spaces, then Via2 and Via3.
                if(cards.get(position).get("Via1").isEmpty()){
                    vh.destination.setGravity(Gravity.CENTER);
                    vh.destination.setText(cards.get(position).get("From"));
                }
                else{
                    vh.destination.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    vh.destination.setText(cards.get(position).get("From") + "                    " + cards.get(position).get("Via1")
                            + "                    " + cards.get(position).get("Via2") + "                    " + cards.get(position).get("Via3"));
                }
                vh.belt.setText(cards.get(position).get("GateBelt"));
                // Only the first character of CheckInCounter is shown; for example, C12 gives C.
                // An empty value sets blank text, so a reused holder shows no counter left over
                // from an earlier flight.
                if(cards.get(position).get("CheckInCounter").length() > 0)
                    vh.counter.setText(cards.get(position).get("CheckInCounter").substring(0,1));
                else
                    vh.counter.setText("");
                // ETAETD and STASTD go into the ETD and STD views, which the holder reads from the
                // textViewETA and textViewSTA ids.
                vh.ETD.setText(cards.get(position).get("ETAETD"));
                vh.STD.setText(cards.get(position).get("STASTD"));

                // One carrier code per logo page, in the order the pager shows them.
                final ArrayList<String> carriers = new ArrayList<String>();
                // An empty Combined means a single flight number and a single logo page, with no
                // timer.
                if(cards.get(position).get("Combined").equals("")){
                    //show first one only
                    vh.flightNumber.setGravity(Gravity.CENTER);
                    vh.flightNumber.setText(cards.get(position).get("Air") + " " + cards.get(position).get("Fno"));
                    carriers.add(cards.get(position).get("Air"));
                    // Header is handed to the pager, which uses it to choose a fallback image when
                    // a logo cannot be loaded.
                    vh.viewPager.setAdapter(new SlidingImage_Adapter(context, cards.get(position).get("Header"), carriers));
                }
                else{
                    //add all data to array list and set adapter for sliding 1, 2 or 3 images and change text after every 4 seconds
                    final ArrayList<String> flightNumbers = new ArrayList<String>();
                    carriers.add(cards.get(position).get("Air"));
                    // Each comma-separated code-share number gives both its full text and its
                    // first two characters as a carrier code. For example, Air XY, Fno 7 and
                    // Combined ZW12,QP34 give flightNumbers [XY 7, ZW12, QP34] and carriers [XY,
                    // ZW, QP], one per page.
                    String[] values = cards.get(position).get("Combined").split(",");
                    String firstline = cards.get(position).get("Air") + " " +cards.get(position).get("Fno");
                    flightNumbers.add(firstline);
                    Log.e("first logo = ", cards.get(position).get("Air")+"\n");
                    for (String s: values)
                    {
                        Log.e("before splitting = ", firstline +"\n");
                        firstline = firstline +"      "+s ;
                        flightNumbers.add(s);
                        Log.e("splitting = ", firstline+"\n" + s.substring(0,2));
                        carriers.add(s.substring(0,2));                //get the carrier code
                    }
                    Log.e("Complete = ", firstline);
                    vh.flightNumber.setGravity(Gravity.CENTER);
                    // The flight number starts on the main Air plus Fno text, matching the first
                    // pager page.
                    vh.flightNumber.setText(flightNumbers.get(0));
                    vh.viewPager.setAdapter(new SlidingImage_Adapter(context, cards.get(position).get("Header"),carriers));
                    // Created while binding on the main thread, so posted Runnables run there and
                    // may change views, while the Timer thread only posts.
                    final Handler handler = new Handler();
                    final Runnable Update = new Runnable() {
                        public void run() {
                            // On the last page the pager snaps back to page 0 without animation
                            // and the text returns to Air plus Fno. Otherwise it slides one page
                            // on and shows that page's number, so three carriers cycle 0, 1, 2, 0
                            // with 4 s between steps.
                            int lengh = carriers.size() - 1;
                            int current = vh.viewPager.getCurrentItem();
                            Log.e("", lengh+"\n"+current);
                            if (current == lengh) {
                                vh.viewPager.setCurrentItem(0, false);
                                vh.flightNumber.setText(cards.get(position).get("Air") + " " + cards.get(position).get("Fno"));
                            }
                            else {
                                vh.viewPager.setCurrentItem(current+1,true);
                                vh.flightNumber.setText(flightNumbers.get(current+1));
                            }
                        }

                    };
                    // Each bind starts a timer, first firing after 4 s and then every 4 s; the
                    // holder keeps it so that onViewRecycled cancels it.
                    vh.timer = new Timer();
                    vh.timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(Update);
                            }
                    }, 4000, 4000);
                }
                break;

            case PROGRESS_BAR_LOADING:
                Flight_Adapter_Dep.ProgressViewHolder progressViewHolder = (Flight_Adapter_Dep.ProgressViewHolder) holder;
                progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes row 0, which the header occupies.
        return cards.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A holder that scrolls away, or that a new adapter replaces, stops its code-share timer.
        if (holder instanceof ViewHolder && ((ViewHolder) holder).timer != null)
            ((ViewHolder) holder).timer.cancel();
    }

    /**
     * The constructor sets every label once, from headerContent. The header is never rebound, so
     * the labels keep the values it had when the holder was created.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
            TextView textViewAirline = v.findViewById(R.id.textViewAirline);
            textViewAirline.setText(headerContent[2]);
            TextView textViewFlightNumber = v.findViewById(R.id.textViewFlightNumber);
            textViewFlightNumber.setText(headerContent[3]);
            TextView textViewSTA = v.findViewById(R.id.textViewSTA);
            textViewSTA.setText(headerContent[0]);
            TextView textViewETA = v.findViewById(R.id.textViewETA);
            textViewETA.setText(headerContent[1]);
            TextView textViewBelt = v.findViewById(R.id.textViewBelt);
            textViewBelt.setText(headerContent[6]);
            TextView textViewCounter = v.findViewById(R.id.textViewCounter);
            textViewCounter.setText(headerContent[5]);
            TextView textViewDestination = v.findViewById(R.id.textViewDestination);
            textViewDestination.setText(headerContent[4]);
            TextView textViewStatus = v.findViewById(R.id.textViewStatus);
            textViewStatus.setText(headerContent[8]);
        }
    }

    /**
     * Static holder with just the spinner; it needs nothing from the adapter.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Caches the departure row's views and the Timer from this holder's latest code-share bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout cardView;
        private TextView STD, ETD, belt, destination, status, flightNumber, counter;
        private MyViewPager viewPager;
        /**
         * Each code-share bind creates a new Timer, because a cancelled one cannot take new tasks.
         * onViewRecycled cancels the one stored here.
         */
        private Timer timer;

        public ViewHolder(View itemView)
        {
            super(itemView);
            ETD = itemView.findViewById(R.id.textViewETA);
            STD = itemView.findViewById(R.id.textViewSTA);
            status = itemView.findViewById(R.id.textViewStatus);
            flightNumber = itemView.findViewById(R.id.textViewFlightNumber);
            belt = itemView.findViewById(R.id.textViewBelt);
            counter = itemView.findViewById(R.id.textViewCounter);
            destination = itemView.findViewById(R.id.textViewDestination);
            viewPager = itemView.findViewById(R.id.pager);
            cardView = itemView.findViewById(R.id.cardViewFlight);
        }
    }

}

/*
 * Feeds an arrivals board list, with one RecyclerView row for each map in cards. Row 0 is always a
 * column header, a null entry past row 0 shows an indeterminate spinner, and every other entry
 * becomes a flight row. onCreateViewHolder picks a layout from the code getItemViewType returns.
 * onBindViewHolder fills a flight row from string keys such as Status, From, Via1 to Via3, ETAETD,
 * STASTD, GateBelt, Air, Fno, Combined and Header. A row with code-share numbers in Combined gives
 * its carrier codes to a SlidingImage_Adapter pager and starts a Timer whose ticks, posted through
 * a Handler, move the pager and the flight number together every four seconds. The holder stores
 * that Timer so onViewRecycled can cancel it.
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

public class Flight_Adapter_Arr extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Backing rows for the list. Index 0 stands for the header and its map is never read for
     * flight data, so the list needs an entry there. A null entry at any later index marks a
     * loading row.
     */
    private List<Map<String, String>> cards;
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder. They only need to differ from one another.
     */
    private final int WITH_DATA = 1, PROGRESS_BAR_LOADING = 2, HEADER_VIEW = 3;
    private HashMap<String, Integer> imgRes;
    Context context;
    /**
     * Header labels, read by index when the header holder is built: 0 STA, 1 ETA, 2 airline, 3
     * flight number, 4 the destination view, 5 belt and 7 status. Index 6 is not read by this
     * adapter.
     */
    String[] headerContent;

    /**
     * Stores the given list and array references as they are, so the adapter reads whatever the
     * caller later puts in cards.
     */
    public Flight_Adapter_Arr(Context context, List<Map<String, String>> cards,
                              HashMap<String, Integer> imgRes, String[] headerContent, RecyclerView recyclerView)
    {
        this.cards = cards;
        this.context = context;
        this.imgRes = imgRes;
        this.headerContent = headerContent;

    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is the header whatever cards holds there. Past that, a null map asks for a
        // spinner row; for example, cards of [any, flight, null] gives header, flight, spinner.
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
        // Each view type inflates its own layout without attaching it to the parent, because
        // RecyclerView attaches rows itself. Any type other than header or spinner falls through
        // to the flight row.
        if (viewType == HEADER_VIEW) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.flight_details_header_arr,
                            parent, false);
            viewHolder = new HeaderViewHolder(itemView);
        } else if (viewType == PROGRESS_BAR_LOADING) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scroll_progress_view, parent, false);
            viewHolder = new ProgressViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_flight_details_arr, parent, false);
            viewHolder = new ViewHolder(itemView);
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // The holder's view type is the one getItemViewType gave when this holder was created, so
        // each cast below matches the holder class built for that type.
        switch (holder.getItemViewType()) {
            // The header needs no binding because HeaderViewHolder fills its text when it is built.
            case WITH_DATA:
                final ViewHolder vh = (ViewHolder) holder;
                // A reused holder stops the blink of the flight it showed before.
                vh.status.clearAnimation();
                // The colour is only set when a status is present. ARRIVED, SECURITY and DELAYED
                // get red; ON TIME, SCHEDULED and DEPARTED get cyan; BOARDING gets green; BOARDING
                // CLSD gets coral; and any other value gets white.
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
                // Status text longer than 10 characters is left-aligned and shorter text is
                // centred. For example, BOARDING CLSD (13 characters) is left-aligned while ON
                // TIME (7) is centred.
                if(cards.get(position).get("Status").length() > 10)
                {
                    vh.status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                else
                {
                    vh.status.setGravity(Gravity.CENTER);
                }
                // The status and origin views are made selected, focusable and horizontally
                // scrolling. This keeps their text on one line, and because a TextView scrolls
                // marquee text only while selected or focused, a long line can scroll.
                vh.status.setSelected(true);
                vh.status.setFocusable(true);
                vh.status.setHorizontallyScrolling(true);
                vh.status.setFocusableInTouchMode(true);
                vh.origin.setSelected(true);
                vh.origin.setFocusable(true);
                vh.origin.setHorizontallyScrolling(true);
                vh.origin.setFocusableInTouchMode(true);
                // With no first via stop, the origin alone is centred. Otherwise From and Via1 to
                // Via3 are joined by long runs of spaces into one left-aligned line; for example,
                // From A and Via1 B give A, spaces, B, spaces, then Via2 and Via3.
                if(cards.get(position).get("Via1").isEmpty()){
                    vh.origin.setGravity(Gravity.CENTER);
                    vh.origin.setText(cards.get(position).get("From"));
                }
                else{
                    vh.origin.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    vh.origin.setText(cards.get(position).get("From") + "                    " + cards.get(position).get("Via1")
                            + "                   " + cards.get(position).get("Via2") + "                   " + cards.get(position).get("Via3"));
                }
                // Times and belt are shown as given, with no formatting. The ETAETD and STASTD
                // keys are the same ones the departure adapter reads.
                vh.ETA.setText(cards.get(position).get("ETAETD"));
                vh.STA.setText(cards.get(position).get("STASTD"));
                vh.belt.setText(cards.get(position).get("GateBelt"));
                // Carrier codes for the logo pager, in display order. The pager makes one page per
                // entry.
                final ArrayList<String> carriers = new ArrayList<String>();
                // An empty Combined means a single carrier, which gives one logo page and starts
                // no timer.
                if(cards.get(position).get("Combined").isEmpty()){
                    //show first one only
                    vh.flightNumber.setGravity(Gravity.CENTER);
                    vh.flightNumber.setText(cards.get(position).get("Air") + " " + cards.get(position).get("Fno"));
                    carriers.add(cards.get(position).get("Air"));
                    // Header is passed on so the pager can choose its fallback image when a logo
                    // fails to load.
                    vh.viewPager.setAdapter(new SlidingImage_Adapter(context, cards.get(position).get("Header"), carriers));
                }
                else{
                    //add all data to array list and set adapter for sliding 1, 2 or 3 images and change text after every 4 seconds
                    final ArrayList<String> flightNumbers = new ArrayList<String>();
                    carriers.add(cards.get(position).get("Air"));
                    // Combined is a comma list of code-share numbers whose first two characters
                    // are the carrier code. For example, Air XY, Fno 12 and Combined ZW345,QP6
                    // give flightNumbers [XY 12, ZW345, QP6] and carriers [XY, ZW, QP], so page i
                    // and flightNumbers[i] describe the same flight.
                    String[] values = cards.get(position).get("Combined").split(",");
                    String firstline = cards.get(position).get("Air") + " " +cards.get(position).get("Fno");
                    flightNumbers.add(firstline);
                    for (String s: values)
                    {
                        firstline = firstline +"  "+s;
                        flightNumbers.add(s);
                        carriers.add(s.substring(0,2));                //get the carrier code
                    }
                    // The row opens on the main flight number, which matches pager page 0.
                    vh.flightNumber.setText(flightNumbers.get(0));
                    vh.viewPager.setAdapter(new SlidingImage_Adapter(context, cards.get(position).get("Header"), carriers));
                    // The Handler is created during binding, which runs on the main thread, so
                    // Update changes the views on the UI thread even though the Timer fires on its
                    // own thread.
                    final Handler handler = new Handler();
                    final Runnable Update = new Runnable() {
                        public void run() {
                            // Each tick advances one page and shows the matching number. On the
                            // last page it jumps back to page 0 without animation and restores Air
                            // plus Fno; with three carriers the pages go 0, 1, 2, 0, each held for
                            // 4 s.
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
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the header, since index 0 of cards stands for it.
        return cards.size();
    }

    /**
     * Header and spinner holders are passed over by the type check. A flight holder never bound
     * with code-share numbers still has a null timer.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A holder that scrolls away, or that a new adapter replaces, stops its code-share timer.
        if (holder instanceof ViewHolder && ((ViewHolder) holder).timer != null)
            ((ViewHolder) holder).timer.cancel();
    }

    /**
     * Labels are set once, when the header holder is created. Because onBindViewHolder does
     * nothing for the header, later changes to headerContent do not reach a header that already
     * exists.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
            TextView textViewAirline = v.findViewById(R.id.textViewAirlineArr);
            textViewAirline.setText(headerContent[2]);
            TextView textViewFlightNumber = v.findViewById(R.id.textViewFlightNumberArr);
            textViewFlightNumber.setText(headerContent[3]);
            TextView textViewSTA = v.findViewById(R.id.textViewSTAArr);
            textViewSTA.setText(headerContent[0]);
            TextView textViewETA = v.findViewById(R.id.textViewETAArr);
            textViewETA.setText(headerContent[1]);
            TextView textViewBelt = v.findViewById(R.id.textViewBeltArr);
            textViewBelt.setText(headerContent[5]);
            TextView textViewDestination = v.findViewById(R.id.textViewDestinationArr);
            textViewDestination.setText(headerContent[4]);
            TextView textViewStatus = v.findViewById(R.id.textViewStatusArr);
            textViewStatus.setText(headerContent[7]);
        }
    }

    /**
     * Holds only the spinner view and needs no adapter state, so it is declared static.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Caches the flight row's views, plus the Timer started by the last code-share bind of this
     * holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout cardView;
        private TextView STA, ETA, belt, origin, status, flightNumber;
        private MyViewPager viewPager;
        /**
         * A cancelled Timer accepts no new tasks, which is why each code-share bind creates a
         * fresh one and stores it here for onViewRecycled to cancel.
         */
        private Timer timer;

        public ViewHolder(View itemView)
        {
            super(itemView);
            ETA = itemView.findViewById(R.id.textViewETAArr);
            STA = itemView.findViewById(R.id.textViewSTAArr);
            status = itemView.findViewById(R.id.textViewStatusArr);
            flightNumber = itemView.findViewById(R.id.textViewFlightNumberArr);
            belt = itemView.findViewById(R.id.textViewBeltArr);
            origin = itemView.findViewById(R.id.textViewDestinationArr);
            viewPager = itemView.findViewById(R.id.pager_arr);
            cardView = itemView.findViewById(R.id.cardViewFlightArr);
        }
    }

}

/*
 * Shows each string of an array as a card in a RecyclerView list and reports a tapped card's
 * position to a listener the caller supplies. onCreateViewHolder inflates the row, the nested
 * ViewHolder wires its card's click to the listener, and onBindViewHolder fills the text from the
 * array at that position. setOnItemClickListener must be called before any card is tapped, because
 * the click handler calls the listener without checking it.
 */
package com.quavitec.fidstemplate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Adapter_Interval_dialog extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    String[] headerContent;
    private OnItemClickListner itemClickListner;
    Context context;


    public Adapter_Interval_dialog(Context context, String[] headerContent) {
        this.context = context;
        this.headerContent = headerContent;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate the item Layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dialog_interval,parent, false);
        return new Adapter_Interval_dialog.ViewHolder(view);
    }


    public void setOnItemClickListener(OnItemClickListner listener) {
        itemClickListner = listener;
    }

    public interface OnItemClickListner {
        void onClick(int position);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever returns this class's ViewHolder.
        ViewHolder vh=(ViewHolder)holder;


        vh.interval.setText(headerContent[position]);
    }

    @Override
    public int getItemCount() {
        return headerContent.length;
    }

    /**
     * Using the position as the view type gives each row its own type, so a holder is never reused
     * for a row at another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView interval;
        private CardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            interval= itemView.findViewById(R.id.textViewItems);
            cardView = itemView.findViewById(R.id.cardViewFl);


            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the listener gets the row's
                    // current position rather than the one it was first bound at.
                    itemClickListner.onClick(getAdapterPosition());
                }
            });
        }
    }

}

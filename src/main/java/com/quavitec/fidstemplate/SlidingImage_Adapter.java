/*
 * Supplies a ViewPager with one page per carrier code. Each page is an image view into which
 * Picasso loads the logo found at the server base plus /uploads/logos/ plus the code plus .jpg.
 * When a load fails, the page shows the bundled departure image if header is D and the arrival
 * image otherwise. No pager state is saved or restored.
 */
package com.quavitec.fidstemplate;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SlidingImage_Adapter extends PagerAdapter{


    /**
     * Carrier codes, one per page, held by reference from the caller.
     */
    private ArrayList<String> imageModelArrayList;
    private LayoutInflater inflater;
    private Context context;
    private String header;

    public SlidingImage_Adapter(Context context, String header, ArrayList<String> imageModelArrayList) {
        this.context = context;
        this.imageModelArrayList = imageModelArrayList;
        this.header = header;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated unattached and then added to the container, as PagerAdapter requires; the view
        // itself serves as the page key.
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false);
        final ImageView imageView = imageLayout
                .findViewById(R.id.image_sliding);

        // For code XY, the URL is the server base followed by /uploads/logos/XY.jpg.
        Picasso.with(context).load(FlightDetails.getServer() + "/uploads/logos/"+imageModelArrayList.get(position)+".jpg")
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError() {
                        // fall back to the bundled departure or arrival image
                        if(header.equals("D"))
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.dep));
                        else
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.arr));
                    }
                });

        view.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager matches a page to its key by equality, which works because instantiateItem
        // returns the page view itself.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null gives the pager nothing to pass back to restoreState.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

}

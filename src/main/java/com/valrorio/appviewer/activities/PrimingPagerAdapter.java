/*
 * Pages a ViewPager through a list of PrimingItem, one page per item. instantiateItem inflates a
 * page, fills its image, title and description from the item at that position and adds the page to
 * the container. destroyItem removes it again, and the inflated view itself serves as the page
 * key.
 */
package com.valrorio.appviewer.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import ca.senecacollege.navigate.R;

import java.util.List;

public class PrimingPagerAdapter extends PagerAdapter {
    /**
     * The list is kept by reference and read on each call.
     */
    private List<PrimingItem> items;

    PrimingPagerAdapter(List<PrimingItem> items){
        super();
        this.items = items;
    }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View layout = inflater.inflate(R.layout.activity_mobile_priming_items, container, false);
            ImageView iconImageView = layout.findViewById(R.id.descriptive_image);
            TextView titleTextView = layout.findViewById(R.id.permission_title);
            TextView descriptionTextView = layout.findViewById(R.id.permission_description);
            PrimingItem permission = items.get(position);
            iconImageView.setImageResource(permission.getIconRes());
            titleTextView.setText(permission.getTitle());
            descriptionTextView.setText(permission.getDescription());
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page layout's root must be a LinearLayout for this cast to hold.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public int getCount() {
            // The page count follows the list's size at each call.
            return items.size();
        }
}

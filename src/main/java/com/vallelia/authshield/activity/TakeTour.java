/*
 * Shows a swipeable tour by passing three drawable images, in order, to a ViewPagerAdapter that is
 * set on the layout's ViewPager.
 */
package com.vallelia.authshield.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.vallelia.authshield.adapter.ViewPagerAdapter;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

public class TakeTour extends AppCompatActivity {
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_take_tour);
        viewPager = findViewById(R.id.tour_viewpager);
        ArrayList<Integer> list = new ArrayList<>();
        // The list order sets the page order in the pager.
        list.add(R.drawable.one);
        list.add(R.drawable.two);
        list.add(R.drawable.three);
        viewPagerAdapter = new ViewPagerAdapter(TakeTour.this, list);
        viewPager.setAdapter(viewPagerAdapter);
    }
}

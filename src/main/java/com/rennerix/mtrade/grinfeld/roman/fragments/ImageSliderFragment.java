/*
 * Full-screen dialog that pages through image URLs passed in the "images" argument, starting at
 * the "position" argument. Each page view is inflated on demand and filled by Glide with a
 * half-size thumbnail. A label shows "n из total", set once on open and then on each page
 * selection. newInstance sets no arguments, so the caller must set them before the view is
 * created.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;

import java.util.ArrayList;

public class ImageSliderFragment extends DialogFragment {

    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    private TextView counterLabel;
    private ArrayList<String> imageUrls;
    private String logTag = ImageSliderFragment.class.getSimpleName();
    private int startPosition = 0;

    public static ImageSliderFragment newInstance() {
        ImageSliderFragment fragment = new ImageSliderFragment();
        return fragment;
    }

    public ImageSliderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NORMAL;
        // Full-screen black theme with no title bar.
        setStyle(style, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_slider, container, false);
        viewPager = root.findViewById(R.id.viewpager);
        counterLabel = root.findViewById(R.id.lbl_count);

        Bundle bundle = getArguments();
        // Arguments and the "images" list must be present, or this throws NullPointerException. A
        // missing "position" gives 0.
        imageUrls = bundle.getStringArrayList("images");
        startPosition = bundle.getInt("position");

        AppUtils.logError(logTag, "images size: "+imageUrls.size());

        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        goToPage(startPosition);

        return root;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateCounter(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Jumps without animation. The counter is set explicitly from startPosition, the only value
     * passed in.
     */
    private void goToPage(int page){
        viewPager.setCurrentItem(page, false);
        updateCounter(startPosition);
    }

    private void updateCounter(int position){
        // Counter is 1-based: position 2 of 5 shows "3 из 5".
        counterLabel.setText(position + 1 + " из " + imageUrls.size());
    }

    public class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own view, as returned by instantiateItem.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.fragment_photo_detaile, container, false);
            ImageView imageView = view.findViewById(R.id.image_preview);
            // Loads the URL at this position and asks for a half-size thumbnail first.
            RequestBuilder<?> drawableRequestBuilder = Glide.with(getActivity()).load(imageUrls.get(position));
            drawableRequestBuilder.thumbnail(0.5f);
            drawableRequestBuilder.into(imageView);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view when the pager drops it.
            container.removeView((View) object);
        }
    }
}

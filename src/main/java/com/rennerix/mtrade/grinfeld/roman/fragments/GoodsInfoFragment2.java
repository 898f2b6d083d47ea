/*
 * Shows one goods item in tabs: onCreateView reads the Goods argument and builds a ViewPager whose
 * adapter gets two titles, plus a third "В пути" tab when the goods has transit data. Each page is
 * a new GoodsInfoFragment that receives its tab position, the goods and the foreign flag. The root
 * view is inflated once and reused, and the action bar title is cleared with a fixed subtitle.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;

import java.util.ArrayList;
import java.util.List;

public class GoodsInfoFragment2 extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View rootView;
    Goods goods;

    /**
     * Packs the goods under "goods" and the foreign flag under "key_foreign";
     * GoodsInfoPagerAdapter.getItem copies both into every page.
     */
    public static Fragment newInstance(Goods goods, boolean isForeign) {

        Fragment fragment = new GoodsInfoFragment2();

        Bundle args = new Bundle();
        args.putParcelable("goods", goods);
        args.putBoolean("key_foreign", isForeign);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViewPager(ViewPager viewPager) {
        GoodsInfoPagerAdapter adapter;
        // From API 26 (O) the pages are held by the child fragment manager; on older versions they
        // use this fragment's own manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adapter = new GoodsInfoPagerAdapter(getChildFragmentManager());
        } else {
            adapter = new GoodsInfoPagerAdapter(getFragmentManager());
        }

        adapter.addTitle("Информация");

        adapter.addTitle("Изображение");

        // The page count follows the number of titles, so goods without transit data gets two
        // tabs, not three.
        if (goods != null && goods.transitList() != null) adapter.addTitle("В пути");

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu and asks the host activity to reset its title before super runs.
        menu.clear();
        ((ActivityHost)getActivity()).updateTitle(null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if ( actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("Информация о товаре");
        }

        Bundle args = getArguments();

        // goods is read again on every onCreateView call, while the pager below is built only
        // once.
        if (args != null) {
            goods = args.getParcelable("goods");
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_client_view_pager, container, false);

            viewPager = rootView.findViewById(R.id.viewpager_visit);
            tabLayout = rootView.findViewById(R.id.tabs_visit);

            setupViewPager(viewPager);

            tabLayout.setupWithViewPager(viewPager);
        }

        return rootView;
    }

    /**
     * The title list alone sets the page count and the tab labels; getItem builds a new page for
     * the position it is given.
     */
    private class GoodsInfoPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {

        private final List<String> titles = new ArrayList<>();

        private GoodsInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addTitle(String title) {
            titles.add(title);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // position is the tab index: 0 for information, 1 for the image, 2 for in transit when
            // present.
            Bundle args = new Bundle();
            args.putInt("position", position);

            GoodsInfoFragment fragment = new GoodsInfoFragment();

            // When goods is null a page receives only its position.
            if (goods != null) {
                args.putParcelable("goods", goods);
                args.putBoolean("key_foreign", getArguments().getBoolean("key_foreign"));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragment.setTargetFragment(getParentFragment(), getTargetRequestCode());
            } else {
                fragment.setTargetFragment(fragment, getTargetRequestCode());
            }

            fragment.setArguments(args);
            return fragment;
        }
    }
}

/*
 * Shows a tabbed journal: a ViewPager whose pages are JournalFragment instances told only their
 * position, with TabLayout tabs taking their titles from the adapter. The layout and pager are
 * built on the first onCreateView and reused afterwards, and the tab list depends on test mode.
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

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

import java.util.ArrayList;
import java.util.List;

public class WorkModeFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View rootView;

    /**
     * Each page's fragment is built by getItem() below; getCount() returns the title count, so the number of
     * pages always equals the number of titles added.
     */
    private class TabPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {

        private final List<String> titles = new ArrayList<>();

        private TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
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

        /**
         * Builds a new JournalFragment on each call, since the state adapter may ask again for a
         * page it destroyed. Position is the only argument, so the same title can land on a
         * different position between modes.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            Fragment fragment = new JournalFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    TabPagerAdapter adapter;

    /**
     * From Android O on, pages go to the child fragment manager; on earlier versions they go to
     * the manager holding this fragment. Test mode gives four titles, otherwise five; for example,
     * the payments tab is at position 2 in test mode and 3 otherwise. The shared JournalFragment
     * page listener is attached last.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new TabPagerAdapter(getChildFragmentManager())
                : new TabPagerAdapter(getFragmentManager());
        if (AppConfig.isTestMode()) {
            adapter.addTitle("Визиты");
            adapter.addTitle("Мониторинги");
        } else {
            adapter.addTitle("Визиты");
            adapter.addTitle("Заявки");
            adapter.addTitle("Возвраты");
        }

        adapter.addTitle("Оплаты");
        adapter.addTitle("Фото");
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(JournalFragment.pageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items other screens added; this screen adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((ActivityHost) getActivity()).updateTitle(null);

        if (rootView == null) {// разметка создаётся только один раз
            // The static flag is reset only on this first build, not when a cached view is
            // returned later.
            JournalFragment.visitMenuEnabled = false;

            setHasOptionsMenu(true);
            rootView = inflater.inflate(R.layout.fragment_work_mode, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
        }
        return rootView;
    }
}

/*
 * Shows a screen of document status tabs. onCreateView sets the action bar title, inflates the
 * layout once and keeps it in rootView, and setupPager fills a pager adapter with four tab titles.
 * TabLayout then takes its tab labels from that adapter, and each page is a StatDocFragment told
 * its tab index through the "position" argument.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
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

import java.util.ArrayList;
import java.util.List;

public class DocStatusFragment extends Fragment {

    private TabLayout tabLayout;
    private View rootView;
    private ViewPager viewPager;

    /**
     * On Android O and later the pages belong to this fragment's child manager; on older versions
     * they go to the manager that holds this fragment. The order of the addTitle calls fixes both
     * the tab order and the position each page receives.
     */
    private void setupPager(ViewPager viewPager) {
        DocTabAdapter adapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adapter = new DocTabAdapter(getChildFragmentManager());
        } else {
            adapter = new DocTabAdapter(getFragmentManager());
        }
        adapter.addTitle("Доставка");
        adapter.addTitle("Заявки");
        adapter.addTitle("Возвраты");
        adapter.addTitle("Долги по накладным");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu drops items that the activity or other fragments added, so this screen
        // shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the onCreateOptionsMenu override above is never called.
        setHasOptionsMenu(true);
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setSubtitle("");
        actionbar.setTitle("Статус документов");
        // The view is built only on the first call, and later calls return the same rootView, so
        // the pager and tabs keep their state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_stat_doc, container, false);
            viewPager = rootView.findViewById(R.id.viewpager);
            viewPager.setOffscreenPageLimit(0);
            tabLayout = rootView.findViewById(R.id.tabs);
            setupPager(viewPager);
            // This must run after setupPager, because the tabs are built from the adapter's
            // titles.
            tabLayout.setupWithViewPager(viewPager);
        }
        return rootView;
    }

    private class DocTabAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {
        private final List<String> titles = new ArrayList<>();

        private DocTabAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addTitle(String title) {
            titles.add(title);
        }

        // число вкладок
        @Override
        public int getCount() {
            return titles.size();
        }

        // заголовок вкладки
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        // фрагмент вкладки
        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page, and the tab index is its only input. For example, the
            // "Возвраты" tab is third, so it gets position 2.
            Bundle args = new Bundle();
            args.putInt("position", position);
            ListFragment statDoc = new StatDocFragment();
            statDoc.setArguments(args);
            return statDoc;
        }
    }
}

/*
 * Shows visit clients in two tabs, "Сегодня" and "Все", each a ClientSelectFragment given its tab
 * index through the "position" argument. The view is inflated once and cached in rootView.
 * onDestroyView detaches it from its parent so it can be reused, and clears
 * ClientSelectFragment.attached at that point. The options menu is handed to the list fragment the
 * adapter created last, and page changes go to a listener shared through ClientSelectFragment.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

import java.util.ArrayList;
import java.util.List;

public class VisitTabsFragment extends Fragment {

    private TabLayout tabLayout;
    private View rootView;
    private ViewPager viewPager;
    // последний созданный фрагмент списка, ему передаётся меню
    ClientSelectFragment visitListFragment;

    /**
     * On Android O and later the pages belong to this fragment's child manager, otherwise to the
     * manager holding this fragment. The title order gives "Сегодня" position 0 and "Все" position
     * 1.
     */
    private void setupPager(ViewPager viewPager) {
        TabAdapter adapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adapter = new TabAdapter(getChildFragmentManager());
        } else {
            adapter = new TabAdapter(getFragmentManager());
        }
        adapter.addTitle("Сегодня");
        adapter.addTitle("Все");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logInfo("#CliViewPr", "requestCode: " + requestCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a returning activity result also pops the top back stack
            // entry before the default handling runs.
            getFragmentManager().popBackStack();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before any page has been created the field is null, and only the default menu handling
        // runs.
        if (visitListFragment != null) {
            visitListFragment.onCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ((ActivityHost) getActivity()).updateTitle(null);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_client_view_pager, container, false);
            viewPager = rootView.findViewById(R.id.viewpager_visit);
            tabLayout = rootView.findViewById(R.id.tabs_visit);
            setupPager(viewPager);
            viewPager.setOffscreenPageLimit(0);
            // The listener is a static member of ClientSelectFragment, so every pager set up here
            // shares the same object.
            viewPager.setOnPageChangeListener(ClientSelectFragment.pageChangeListener);
            tabLayout.setupWithViewPager(viewPager);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            // The flag is reset only when the view was actually attached to a parent.
            ClientSelectFragment.attached = false;
        }
        super.onDestroyView();
    }

    private class TabAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {
        private final List<String> titles = new ArrayList<>();

        private TabAdapter(FragmentManager fm) {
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
            Bundle args = new Bundle();
            args.putInt("position", position);
            visitListFragment = new ClientSelectFragment();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The adapter is not a fragment, so getParentFragment and getTargetRequestCode
                // here belong to the outer VisitTabsFragment. On O and later the page targets the
                // fragment that contains VisitTabsFragment; below O the page targets itself. Both
                // cases use the outer fragment's request code.
                visitListFragment.setTargetFragment(getParentFragment(), getTargetRequestCode());
            } else {
                visitListFragment.setTargetFragment(visitListFragment, getTargetRequestCode());
            }
            visitListFragment.setArguments(args);
            return visitListFragment;
        }
    }
}

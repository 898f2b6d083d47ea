/*
 * Displays one of two PDF manuals bundled as app assets, chosen by a string passed to newInstance.
 * onViewCreated reads that string, sets it as the host's title, records an analytics screen name
 * and loads the matching asset into the PDFView. Any other value leaves the view empty, though the
 * title is still set.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;

public class PdfFragment extends Fragment {

    /**
     * The key written here must match the one read in onViewCreated.
     */
    public static PdfFragment newInstance(final String typeLoadDoc) {
        final Bundle args = new Bundle();
        args.putString("KEY_TYPE_LOAD_DOC", typeLoadDoc);
        final PdfFragment pdfFragment = new PdfFragment();
        pdfFragment.setArguments(args);
        return pdfFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PDFView pdfView = view.findViewById(R.id.pdfView);

        // Nothing is loaded unless arguments exist and the fragment is attached to an activity.
        // The host activity must implement ActivityHost, or the cast throws.
        if (getArguments() != null) {
            if (getActivity() != null) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                final String typeLoadDoc = getArguments().getString("KEY_TYPE_LOAD_DOC");
                if (typeLoadDoc != null) {
                    ((ActivityHost) getActivity()).updateTitle(typeLoadDoc);
                    // Only "faq" and "network" map to asset files; any other string falls through
                    // with no document loaded.
                    switch (typeLoadDoc) {
                        case "faq": {
                            firebaseAnalytics.setCurrentScreen(getActivity(), "Инструкция", null);
                            pdfView.fromAsset("faq.pdf").load();
                            break;
                        }
                        case "network": {
                            firebaseAnalytics.setCurrentScreen(getActivity(), "Стандарты работы с сетями", null);
                            pdfView.fromAsset("networking_standards.pdf").load();
                            break;
                        }
                    }

                }
            }
        }
    }
}

/*
 * Lists visit documents from the database and opens the camera screen for the visit the user taps.
 * onViewCreated loads the documents, gives them to a JournalAdapter and sets a click handler that
 * starts CamActivity with request code 17. When that activity returns, onActivityResult pops the
 * back stack. Below API 26 it first passes the result to the target fragment of the fragment in
 * contentMain.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.CamActivity;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.entity.Document;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;
import com.rennerix.mtrade.grinfeld.roman.adapter.JournalAdapter;

import java.util.ArrayList;

public class VisitJournalFragment extends Fragment
{
    private ListView listView;

    private ArrayList<Document> documents;

    /**
     * Does nothing until documents are loaded. It is called right after loading in onViewCreated.
     */
    private void populateList()
    {
        if (documents == null)
            return;

        JournalAdapter adapter = new JournalAdapter(
                getActivity(),
                R.layout.item_journal,
                documents, AppConstants.ActionType.Visit);

        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 17 is the request code used by the item click handler.
        if(requestCode == 17){
            Fragment fragment = getFragmentManager().findFragmentById(R.id.contentMain);
            if (Build.VERSION.SDK_INT < 26)
                fragment.getTargetFragment().onActivityResult(requestCode, resultCode, data);
            getActivity().getFragmentManager().popBackStack();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((ActivityHost) getActivity()).updateTitle(null);
        return inflater.inflate(R.layout.fragment_journal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Hides the journal_base view, which this visit list does not use.
        View distanceView = view.findViewById(R.id.journal_base);
        distanceView.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.emptyElement));

        SQLiteDatabase db = ((MyApp) getActivity().getApplication()).getDatabase();
        documents = Document.loadList(db, AppConstants.ActionType.Visit);

        populateList();

        // Each tap loads the full Visit by document ID and passes its client code and its ID as a
        // string to CamActivity.
        listView.setOnItemClickListener((parent, foo, position, id) ->
        {
            Document doc = (Document) parent.getItemAtPosition(position);
            Visit visit = Visit.load(db, doc.getID());

            Intent camActivityIntent = new Intent(getActivity(), CamActivity.class);
            camActivityIntent.putExtra("client_code", visit.client().getCode());
            camActivityIntent.putExtra("uuid_key", visit.getID().toString());
            startActivityForResult(camActivityIntent, 17);
        });
    }
}

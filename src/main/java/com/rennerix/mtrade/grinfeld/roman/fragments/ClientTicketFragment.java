/*
 * Shows one client's orders. onCreateView reads the Client from the arguments, shows its name,
 * raises a cancelable progress dialog and starts TicketClientLoadTask with the client code and
 * today's date. The task reports back through onTicketsLoaded, which closes the dialog, reads the
 * result and either fills the list with TicketClientAdapter or shows a toast. Build the fragment
 * with newInstance, since onCreateView expects the "client_key" argument to be present.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.adapter.TicketClientAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.TicketClientLoadTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.TicketClient;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.listener.TicketListListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * "Заявки клиента": the orders of the client passed as "client_key", asked from the server
 * (ПолучитьЗаявкиПоКлиенту) by TicketClientLoadTask with today's date as the period, and listed
 * by TicketClientAdapter.
 */
public class ClientTicketFragment extends Fragment implements TicketListListener {

    private ListView listView;
    private ProgressDialog progressDialog;

    /**
     * Storing the client in the arguments bundle lets onCreateView read it back after the fragment
     * is recreated.
     */
    public static ClientTicketFragment newInstance(Client client) {
        ClientTicketFragment fragment = new ClientTicketFragment();
        Bundle args = new Bundle();
        args.putParcelable("client_key", client);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's items so this screen shows no options menu of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the sales plans layout, which supplies the android.R.id.list ListView and the
        // txt_client header.
        View view = inflater.inflate(R.layout.fragment_sales_plans, container, false);
        ((ActivityHost) getActivity()).updateTitle(null);
        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(android.R.id.list);
        Client client = getArguments().getParcelable("client_key");
        ((TextView) view.findViewById(R.id.txt_client)).setText(client.mName);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Пожалуйста подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        // A null first parameter makes the task send the request instead of parsing a given reply.
        new TicketClientLoadTask(getActivity(), client.getCode(),
                TimeFormatter.ruShortDateFormat.format(new Date()), this).execute((String) null);
        return view;
    }

    @Override
    public void onTicketsLoaded(TicketClientLoadTask task) {
        // The dialog is dismissed before the isAdded check, so it closes even when the fragment
        // has already left its activity.
        progressDialog.dismiss();
        // Starts as null, so an exception from get() falls through to the error toast.
        ArrayList<TicketClient> tickets = null;
        try {
            tickets = task.get();
        } catch (Exception ignored) {
        }
        // Stops here once the fragment is detached, because both the toast and the adapter below
        // need getActivity().
        if (!isAdded()) return;
        // The task gives null when the server answered with <ERR>.
        if (tickets == null) {
            AppUtils.showToast(getActivity(), "Не удалось получить заявки клиента");
            return;
        }
        listView.setAdapter(new TicketClientAdapter(getActivity(), tickets));
    }
}

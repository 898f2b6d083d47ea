/*
 * Shows a client's sales-plan execution per goods group. It reads the client from the arguments,
 * shows its name, and requests the data from the server through ServerApi while a progress dialog
 * is shown. The OkHttp callback runs off the main thread: it parses the response into PlanSales
 * objects and posts the adapter binding to the main thread through mainHandler.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.PlanSalesAdapter;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.PlanSales;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.net.ServerApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesPlansFragment extends Fragment {

    /**
     * Set in onCreateView; used to look up the server code for the request.
     */
    private Context context;
    /**
     * Bound to the main looper so network callbacks can post UI work to it.
     */
    private Handler mainHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            FirebaseAnalytics mFireBaseAnalytics = FirebaseAnalytics.getInstance(activity);
            // Reports this screen's name to Firebase Analytics when the fragment is created.
            mFireBaseAnalytics.setCurrentScreen(getActivity(), "Спецификация содружества", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sales_plans, container, false);
        ((ActivityHost) getActivity()).updateTitle(null);
        setHasOptionsMenu(true);
        final ListView listView = (ListView)view.findViewById(android.R.id.list);
        TextView txtClient = (TextView)view.findViewById(R.id.txt_client);
        context = getActivity();
        mainHandler = new Handler(Looper.getMainLooper());
        Bundle args = getArguments();
        // The "client_key" argument is required; its name and code are used below.
        final Client client = args.getParcelable("client_key");
        txtClient.setText(client.mName);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Пожалуйста подождите...");
        // The user may dismiss the dialog; the request keeps running either way.
        progressDialog.setCancelable(true);
        progressDialog.show();
        ServerApi
                .buildCall("ПолучитьИсполнениеПланаПродаж", client.getCode(), AppConfig.getServerCode(context))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException error) {
                        // On a network failure the dialog is closed and the list stays empty, with
                        // no message.
                        mainHandler.post(progressDialog::dismiss);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            List<PlanSales> list = new ArrayList<>();
                            String jsonStr = response.body().string();
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            // "data" holds the array as JSON text, so it is parsed a second time.
                            String data = jsonObject.getString("data");
                            JSONArray array = new JSONArray(data);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                int planSales = obj.getInt("SKU_План");
                                int factSales = obj.getInt("SKU_Факт");
                                int planPercent =  obj.getInt("ПроцентВыполнения");
                                String groupName = obj.getString("ТоварнаяГруппаНазвание");
                                list.add(new PlanSales(planSales, factSales, planPercent, groupName));
                            }
                            // Views can only be touched on the main thread, so adapter binding and
                            // dismissal are posted.
                            mainHandler.post(() -> {
                                PlanSalesAdapter adapter = new PlanSalesAdapter(getActivity(), list);
                                listView.setAdapter(adapter);
                                progressDialog.dismiss();
                            });
                        } catch (Exception e) {
                            // Any error while reading or parsing only closes the dialog, leaving
                            // the list empty.
                            progressDialog.dismiss();
                        }
                    }
                });

        return view;
    }
}

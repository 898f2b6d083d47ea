/*
 * Fixes the device position at the start of a client visit, stores it and leads on to the visit
 * screen. Creating the view opens a goods tree in contentMain. Each resume with a provider on
 * registers two listeners and polls them once a second, for at most 180 ticks, until a fix of 300
 * or better is held or time runs out. onLocation geocodes the fix, picks a timestamp, builds the
 * Visit and writes a location row, then showAddress reveals the start-visit menu item, whose press
 * inserts the visit and opens VisitFragmentContain. A back press pauses polling through the valve
 * during a cancel prompt.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.LastKnownLocationListener;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.background.NtpTimeTask;
import com.rennerix.mtrade.grinfeld.roman.database.LocationTable;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.Node;
import com.rennerix.mtrade.grinfeld.roman.entity.Visit;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.processors.PublishProcessor;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LocationFragment extends Fragment {

    /**
     * Cached host activity; onLocation runs on an io thread and uses it to post UI work through
     * runOnUiThread.
     */
    private Activity activity;
    private Client client;
    /**
     * Holds the polling subscription; null means no polling is active, which is what onResume
     * checks before starting it again.
     */
    private CompositeDisposable subscriptions = null;
    private AlertDialog gpsDialog, cancelDialog;
    private LocationManager locationManager;
    private LastKnownLocationListener gpsListener, networkListener;
    /**
     * Drives the valve operator on the polling stream: true lets ticks through, false holds them
     * back. valveOpen mirrors the last value pushed so toggleValve can flip it.
     */
    private PublishProcessor<Boolean> valveSubject = PublishProcessor.create();
    private boolean valveOpen = true;
    /**
     * Best fix gathered so far by the polling loop; stays null until a listener reports one.
     */
    private Location lastLocation = null;
    /**
     * Generated anew in each onCreateView and passed to both the Visit and VisitFragmentContain.
     */
    private UUID visitId;
    private String address;
    private Visit visit;
    /**
     * Row ID returned by LocationTable.insertLocation, or -1 when the insert threw; set on the UI
     * thread by showAddress and attached to the visit before it is inserted.
     */
    private int savedVisitCode;
    /**
     * Captured in onCreateOptionsMenu so showAddress can hide the working item and reveal the
     * start-visit item.
     */
    MenuItem startVisitItem;
    MenuItem workingItem;


    /**
     * Creates the composite lazily because stopLocationUpdates disposes and drops it; adding to a
     * disposed CompositeDisposable would dispose the new subscription at once.
     */
    private void addSubscription(Disposable subscription) {
        if (subscriptions == null) subscriptions = new CompositeDisposable();
        subscriptions.add(subscription);
    }

    /**
     * Ends polling and unregisters both listeners. Setting subscriptions to null lets a later
     * onResume start polling again, as long as no visit exists yet.
     */
    private void stopLocationUpdates() {
        if (subscriptions != null) {
            subscriptions.dispose();
            subscriptions = null;
        }
        if (locationManager != null) {
            if (gpsListener != null) locationManager.removeUpdates(gpsListener);
            if (networkListener != null) locationManager.removeUpdates(networkListener);
        }
    }

    /**
     * Closes the valve while the prompt is up (the valve starts open), so polling pauses; Yes
     * finishes the host activity and No toggles the valve back open.
     */
    public void confirmCancel() {
        toggleValve();
        Activity act = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        cancelDialog = builder.create();
        builder.setTitle(getString(R.string.confirmation));
        builder.setMessage(getActivity().getString(R.string.visit_cancel));
        builder.setIcon(R.mipmap.main_icon);
        builder.setCancelable(false);
        builder.setPositiveButton("Да", (dialog, which) -> act.finish());
        builder.setNegativeButton("Нет", (dialog, which) -> {
            dialog.cancel();
            toggleValve();
        });
        builder.show();
    }

    /**
     * Asks the user to turn on location; the prompt cannot be cancelled, and its one button opens
     * the system location settings.
     */
    private void showGpsDialog() {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        gpsDialog = builder.create();
        builder.setTitle("Внимание");
        builder.setMessage(getActivity().getString(R.string.mes_switch_on_GPS));
        builder.setIcon(R.mipmap.main_icon);
        builder.setCancelable(false);
        builder.setPositiveButton("Настройки",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                }
        );
        builder.show();
    }

    /**
     * Returns true only when both the GPS and network providers are off; one enabled provider is
     * enough for onResume to start polling.
     */
    private boolean isGpsDisabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean r = gps_enabled || network_enabled;
        if (r) return false;
        return true;
    }

    /**
     * Stores the client under client_key, which onCreateView reads back.
     */
    public static LocationFragment newInstance(Client client) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("client_key", client);
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Gets the LocationManager on first use and returns without registering when neither fine nor
     * coarse location permission is granted. Otherwise it registers the same listener with both
     * the GPS and network providers at zero minimum time and distance, so each listener receives
     * fixes from either source. Any exception is printed and swallowed.
     */
    private void requestLocation(LastKnownLocationListener locationListener, Context context) {
        try {
            if (locationManager == null)
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            AppUtils.logInfo("#LocationFragment", locationManager + " requestLocationUpdates");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the whole back stack, then adds a GoodsTreeFragment into contentMain with the given
     * load type, group, mode and client, plus fixed price and visit flags in its arguments. It is
     * added rather than replaced, so this fragment stays in the container beneath it.
     */
    private void openGoodsTree(byte LoadType, Node selectedGroup, byte mode, Client selectedClient) {
        Bundle bundle = new Bundle();
        bundle.putByte("LoadType", LoadType);
        bundle.putParcelable("Node", selectedGroup);
        bundle.putByte("Mode", mode);
        bundle.putParcelable("SelectedClient", selectedClient);
        bundle.putString("price", "ok");
        bundle.putInt("visit", 1);
        Fragment fragment = new GoodsTreeFragment();
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .add(R.id.contentMain, fragment, "!->GoodsTreeFragment")
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.location_menu, menu);

        startVisitItem = menu.findItem(R.id.action_start_visit);
        workingItem = menu.findItem(R.id.action_working);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = getActivity();

        ((ActivityHost) getActivity()).updateTitle(null);
        View view = inflater.inflate(R.layout.fragment_location_contain, container, false);

        // Each view creation reads the client and makes a fresh visit UUID, then opens the goods
        // tree on top.
        client = getArguments().getParcelable("client_key");
        visitId = UUID.randomUUID();
        openGoodsTree((byte) 5, null, (byte) 0, client);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here ends the tick stream and unregisters both listeners when the view goes
        // away.
        stopLocationUpdates();
        AppUtils.logInfo("#LocationFragment", "onDestroyView");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Does nothing until onLocation has built a visit; then the location row ID is attached,
        // the visit is inserted, and the content is replaced with the visit screen.
        // commitAllowingStateLoss lets the transaction go through even after state is saved.
        if (item.getItemId() == R.id.action_start_visit) {
            if (visit != null) {
                MyApp app = (MyApp) getActivity().getApplication();
                visit.locationID(savedVisitCode);
                visit.insert(app.getDatabase());

                activity.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.contentMain,
                                VisitFragmentContain.newInstance(client, visit, address, visitId, savedVisitCode))
                        .commitAllowingStateLoss();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With both providers off, the user is prompted and any running polling is stopped; coming
        // back from settings resumes again and, with a provider on, the else branch restarts
        // polling.
        if (isGpsDisabled()) {
            showGpsDialog();
            if (subscriptions != null) stopLocationUpdates();
        } else {
            if (gpsDialog != null) gpsDialog.dismiss();
            if (cancelDialog != null) cancelDialog.dismiss();
            // This guard keeps repeated resumes from registering the listeners twice. lastLocation
            // is not reset, so an earlier fix carries over.
            // Once a fix has been reported and a visit exists, polling is not started again.
            if (subscriptions == null && visit == null) {
                // Fresh listeners each time polling starts; each one is registered with both
                // providers below.
                gpsListener = new LastKnownLocationListener();
                networkListener = new LastKnownLocationListener();
                locationManager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);

                requestLocation(gpsListener, activity);
                requestLocation(networkListener, activity);

                // раз в секунду, не дольше 180 секунд, пока открыт клапан
                addSubscription(io.reactivex.rxjava3.core.Flowable
                        .interval(1, TimeUnit.SECONDS)
                        .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .take(180)
                        .compose(hu.akarnokd.rxjava3.operators.FlowableTransformers.valve(valveSubject, true))
                        .subscribe((aLong) -> {
                            //в этом времени пытаемся получить хороший результат
                            if (lastLocation == null || lastLocation.getAccuracy() > 300) {
                                // Takes the GPS listener's fix, then prefers the network
                                // listener's when it reports a smaller accuracy radius. Example:
                                // GPS 450 and network 120 gives 120; on the next tick 120 is
                                // within 300, so the else branch stops polling and reports it.
                                lastLocation = gpsListener.getLastLocation();
                                if (lastLocation == null) {
                                    lastLocation = networkListener != null ? networkListener.getLastLocation() : null;
                                } else {
                                    Location locationN = networkListener != null ? networkListener.getLastLocation() : null;
                                    if (locationN != null && lastLocation.getAccuracy() > locationN.getAccuracy()) {
                                        lastLocation = locationN;
                                    }
                                }
                            } else {
                                // Disposing ends the stream, but the current tick still goes on to
                                // call onLocation below.
                                stopLocationUpdates();
                                // onLocation does blocking lookups, so it runs here off the UI
                                // thread and posts its menu and toast changes to the UI thread.
                                onLocation(lastLocation);
                            }
                            // Tick 179 is the last of the 180 taken. Here the network listener's
                            // fix wins over the GPS one whenever it exists, whatever its accuracy;
                            // if neither has a fix, lastLocation keeps any earlier value or stays
                            // null, and onLocation then records the failure placeholder.
                            if (aLong >= 179) {
                                if (networkListener != null && networkListener.getLastLocation() != null) {
                                    lastLocation = networkListener.getLastLocation();
                                } else {
                                    if (gpsListener.getLastLocation() != null) {
                                        lastLocation = gpsListener.getLastLocation();
                                    }
                                }
                                stopLocationUpdates();
                                onLocation(lastLocation);
                            }
                        }));
            }
        }
    }

    /**
     * Turns a fix, or null, into a stored visit start. It blocks on the geocoder and on the NTP
     * task, so it is called from the polling thread, and it hands its UI results to showAddress.
     */
    public void onLocation(Location location) {
        AppUtils.logInfo("#LocationFragment", "onLocation onLocation onLocation onLocation onLocation");
        String addressString = null;
        Location lastLocation;
        int locationID;

        // A null fix becomes a placeholder with provider FAIL and zero coordinates, accuracy and
        // speed, so the visit and location row are still written; its zero time lets the time
        // choice below fall back to the device clock.
        if (location == null) {
            activity.runOnUiThread(() -> AppUtils.showToast(activity, "Не удалось определить координату"));
            lastLocation = new Location("FAIL");
            lastLocation.setLatitude(0d);
            lastLocation.setLongitude(0d);
            lastLocation.setAccuracy(0f);
            lastLocation.setSpeed(0);
        } else {
            lastLocation = location;
            // Reverse-geocodes to at most one result and keeps its first address line; an
            // IOException leaves addressString null, which the coordinate fallback below covers.
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    addressString = address.getAddressLine(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Date timeVisit;
        try {
            // get() waits for the NTP task to finish; any failure leaves timeVisit null.
            timeVisit = new NtpTimeTask().execute().get();
        } catch (Exception ex) {
            AppUtils.logInfo("#LocationFragment", ex.getMessage());
            timeVisit = null;
        }

        // Timestamp order: network time when present and non-zero, then the fix's own time when
        // non-zero, else the device clock. Example: NTP fails and the fix time is 0, so the device
        // clock value is used, and it becomes both times of the Visit.
        long time = new Date().getTime();
        if (timeVisit != null && timeVisit.getTime() != 0) {
            time = timeVisit.getTime();
        } else if (lastLocation.getTime() != 0) {
            time = lastLocation.getTime();
        }
        visit = new Visit(visitId, lastLocation, time, time, client);

        try {
            MyApp app = (MyApp) getActivity().getApplication();
            // Writes the location row with the manager code, current device time, float
            // coordinates, accuracy, speed, provider and client code. Any exception is logged and
            // the ID becomes -1, which later goes into the visit.
            locationID = LocationTable.insertLocation(app.getDatabase(),
                    AppConfig.getInstance(getActivity()).getManagerCode(),
                    System.currentTimeMillis(),
                    (float) lastLocation.getLatitude(),
                    (float) lastLocation.getLongitude(),
                    lastLocation.getAccuracy(),
                    lastLocation.getSpeed(),
                    lastLocation.getProvider(),
                    client.getCode(),
                    false);
        } catch (Exception e) {
            AppUtils.logError("#LocationFragment", "Не удалось сохранить визит");
            locationID = -1;
        }

        // The placeholder shows no address; a real fix without a geocoded line shows its latitude
        // and longitude instead.
        if (lastLocation.getProvider().equals("FAIL")) {
            showAddress(null, locationID);
        } else {
            if (addressString == null || addressString.equals("")) {// если мы не можем получить адрес, по координатам выводим только координаты
                addressString = "Широта: " + lastLocation.getLatitude() +
                        ", Долгота: " + lastLocation.getLongitude();
            }
            showAddress(addressString, locationID);
        }
    }

    private void showAddress(String addressString, int locationID) {
        // Field writes and menu changes run on the UI thread; the start-visit item shown here is
        // what leads to onOptionsItemSelected saving the visit.
        activity.runOnUiThread(() -> {
            address = addressString;
            savedVisitCode = locationID;
            workingItem.setVisible(false);
            startVisitItem.setVisible(true);
        });
    }

    /**
     * Flips the stored state and pushes it to valveSubject, so two calls return the valve to where
     * it was; confirmCancel relies on that pairing.
     */
    void toggleValve() {
        this.valveOpen = !valveOpen;
        AppUtils.logInfo("#LocationFragment", "Valve is " + (valveOpen ? "open." : "closed."));
        valveSubject.onNext(valveOpen);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view == null) return;

        // The view must be focusable and focused to receive key events. A released back key opens
        // the cancel confirmation instead of leaving, and other keys pass through.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_BACK) {
                confirmCancel();
                return true;
            }
            return false;
        });
    }
}

/*
 * Shows the privacy policy, rendered from an HTML string resource, with a switch panel for
 * accepting it; acceptance is saved through AppConfig and hides the panel. The back key is caught
 * in onActivityCreated and sent to handleBack. Before acceptance, handleBack only shows a dialog.
 * After acceptance it either opens MainActivity, when hosted by PrivacyPolicyActivity, or pops the
 * fragment back stack.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.MainActivity;
import com.rennerix.mtrade.grinfeld.roman.PrivacyPolicyActivity;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.util.HorizontalRuleTagHandler;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;

public class PrivacyPolicyFragment extends Fragment {

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears every item already in the menu, so this screen shows no options items.
    menu.clear();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();
    if (activity != null) {
      FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
      // The screen name is reported to Firebase Analytics each time the fragment is created.
      mFirebaseAnalytics.setCurrentScreen(getActivity(), "Политика конфиденциальности", null);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    ((ActivityHost) getActivity()).updateTitle(null);

    return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
  }


  @Override
  public void onViewCreated(View view, Bundle arg) {
    super.onViewCreated(view, arg);

    TextView tvContent = view.findViewById(R.id.tvContent);

    // Flags 0 selects legacy HTML parsing; HorizontalRuleTagHandler receives the tags the built-in
    // parser does not handle.
    tvContent.setText(HtmlCompat.fromHtml(getString(R.string.privacy_policy), 0, null,
        new HorizontalRuleTagHandler()));

    tvContent.setClickable(true);


    // Without LinkMovementMethod, links in the rendered HTML would display but not respond to
    // taps.
    tvContent.setMovementMethod(LinkMovementMethod.getInstance());

    final LinearLayout linearLayout = view.findViewById(R.id.linear_layout);


    // An earlier acceptance hides the panel, so the switch is never wired up.
    if (AppConfig.isPrivacyPolicyAccepted(getActivity())) {
      linearLayout.setVisibility(View.GONE);
    } else {

      Switch switchBtn = view.findViewById(R.id.switch_btn);


      switchBtn.setOnCheckedChangeListener((btn, checked) -> {
        // Only switching on counts; once accepted the panel is gone, so acceptance cannot be
        // turned off here.
        if (checked) {
          AppConfig.acceptPrivacyPolicy(getActivity());
          linearLayout.setVisibility(View.GONE);
        }

      });
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    View view = getView();
    if (view != null) {
      // The view must be focusable and focused to receive key events through the OnKeyListener
      // below.
      view.setFocusableInTouchMode(true);
      view.requestFocus();
      // Back key leaves only after the policy has been accepted
      view.setOnKeyListener((view1, keyCode, event) -> {

        // Reacting to ACTION_UP alone handles each press once, since DOWN and UP both arrive;
        // returning true keeps the default back behaviour from running.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

          handleBack();

          return true;
        }
        return false;
      });
    }
  }

  public void handleBack() {
    if (AppConfig.isPrivacyPolicyAccepted(getActivity())) {
      Activity activity = getActivity();
      if (activity instanceof PrivacyPolicyActivity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
      } else {
        getFragmentManager().popBackStack();
      }
    } else {
      AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
      ad.setIcon(R.mipmap.main_icon);
      ad.setTitle(getString(R.string.confirmation));

      String message = "Необходимо ознакомится с политикой конфиденциальности";

      ad.setMessage(message);
      ad.setPositiveButton("OK", null);
      // The OK button has no listener, so it only dismisses the dialog and the user stays on the
      // policy.
      ad.setCancelable(true);

      ad.create().show();
    }
  }
}

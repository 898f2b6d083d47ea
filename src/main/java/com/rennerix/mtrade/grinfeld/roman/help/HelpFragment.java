/*
 * Presents the help and support screen as a fixed list of section headers and topics. Tapping a
 * topic calls support, opens a messenger, a PDF or policy screen, or opens the claim form.
 * onViewCreated loads the items into a HelpAdapter and registers a click listener that passes the
 * tapped FaqItem's HelpTopic to handleItem, which dispatches to one method per topic. Methods that
 * open screens replace the contentMain container through a fragment manager, while phone and
 * messenger topics start external activities with intents.
 */
package com.rennerix.mtrade.grinfeld.roman.help;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.fragments.PdfFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.PrivacyPolicyFragment;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitTabsFragment;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

public class HelpFragment extends Fragment {
    private HelpAdapter adapter;
    /**
     * Set in onAttach; used for the call permission check.
     */
    private Context context;

    /**
     * Display order of the screen; header rows only divide sections and never reach handleItem.
     */
    private final ArrayList<HelpRow> items = new ArrayList<HelpRow>() {{
        add(new FaqItem(R.drawable.ic_call_black_24dp, "Позвонить в службу поддержки", HelpTopic.CALL));
        add(new HeaderItem("Стандарты работы"));
        add(new FaqItem(R.mipmap.help, "Инструкция пользователя", HelpTopic.INSTRUCTIONS));
        add(new FaqItem(R.mipmap.help, "Стандарты работы с сетями", HelpTopic.STANDART_JOB));
        add(new FaqItem(R.drawable.ic_claim, "Претензия", HelpTopic.CLAIM));
        add(new HeaderItem("Задать вопрос"));
        add(new FaqItem(R.drawable.ic_whatsapp2, "Написать в WhatsApp", HelpTopic.WHATSAPP));
        add(new FaqItem(R.drawable.ic_viber2, "Написать в Viber", HelpTopic.VIBER));
        add(new FaqItem(R.drawable.ic_telegram, "Написать в Telegram", HelpTopic.TELEGRAM));
        add(new HeaderItem("Новости"));
        add(new FaqItem(R.drawable.ic_new_releases_black_24dp, "Подписаться на канал в Telegram", HelpTopic.TELEGRAM_CHANNEL));
        add(new FaqItem(R.mipmap.help, "Политика конфиденциальности", HelpTopic.PRIVACY_POLICY));
    }};

    /**
     * Pops the whole back stack first, then shows the privacy policy fragment as a new back stack
     * entry.
     */
    private void openHome() {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
        fm.beginTransaction().replace(R.id.contentMain, privacyPolicyFragment).addToBackStack(null).commit();
    }

    private void openNetworkStandards() {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Passes the key "network" to PdfFragment; openFaq uses "faq" the same way.
        PdfFragment pdfFragment = PdfFragment.newInstance("network");
        fm.beginTransaction().replace(R.id.contentMain, pdfFragment).addToBackStack(null).commit();
    }

    public void callSupport() {
        // ACTION_CALL dials at once and needs the CALL_PHONE runtime permission, so the intent
        // starts only in onGranted; no denial handling is given here.
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + getString(R.string.phone_tech_support)));

        Permissions.check(context, Manifest.permission.CALL_PHONE, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                startActivity(intent);
            }
        });
    }

    public void handleItem(HelpTopic helpTopic) {
        // Each HelpTopic value has its own case.
        switch (helpTopic) {
            case CALL:
                callSupport();
                break;
            case WHATSAPP:
                openWhatsApp();
                break;
            case VIBER:
                openViber();
                break;
            case TELEGRAM:
                openTelegram();
                break;
            case INSTRUCTIONS:
                openFaq();
                break;
            case CLAIM:
                openClaim();
                break;
            case TELEGRAM_CHANNEL:
                openTelegramChannel();
                break;
            case STANDART_JOB:
                openNetworkStandards();
                break;
            case PRIVACY_POLICY:
                openHome();
                break;
        }
    }

    public void openClaim() {
        VisitTabsFragment visitTabsFragment = new VisitTabsFragment();

        FragmentManager fm;
        // From API 26 the claim form targets the parent fragment and uses the activity's fragment
        // manager; below that it uses this fragment's manager and targets this fragment. Request
        // code 20 is passed either way, and unlike the PDF screens the back stack is kept.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            visitTabsFragment.setTargetFragment(getParentFragment(), 20);
            fm = getActivity().getFragmentManager();
        } else {
            fm = getFragmentManager();
            visitTabsFragment.setTargetFragment(HelpFragment.this, 20);
        }

        fm.beginTransaction().addToBackStack(null).replace(R.id.contentMain, visitTabsFragment).commit();

    }

    public void openFaq() {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        PdfFragment pdfFragment = PdfFragment.newInstance("faq");
        fm.beginTransaction().replace(R.id.contentMain, pdfFragment).addToBackStack(null).commit();
    }

    public void openTelegram() {
        try {
            // Throws NameNotFoundException when Telegram is not installed
            getActivity().getPackageManager().getPackageInfo("org.telegram.messenger", PackageManager.GET_META_DATA);
            Uri webpage = Uri.parse(String.format("tg://resolve?domain=%s", "ExampleSupport"));
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(webpage);
            startActivity(intent1);
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.showToast(getActivity(), "Telegram не установлен");
        }
    }

    public void openViber() {
        try {
            // Throws NameNotFoundException when Viber is not installed
            getActivity().getPackageManager().getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            final String phone = "+70000000000";
            Uri webpage = Uri.parse("tel:" + Uri.encode(phone));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent names the WelcomeActivity class in the Viber package explicitly and hands
            // it the encoded phone as a tel: URI.
            intent.setClassName("com.viber.voip", "com.viber.voip" + ".WelcomeActivity");
            intent.setData(webpage);
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.showToast(getActivity(), "Viber не установлен");
        }
    }

    public void openWhatsApp() {
        String messageToSend = "";
        String managerName = AppUtils.getPrefString(MyApp.getAppContext(), R.string.pref_nameManager);
        String server = AppConfig.getServerCode(MyApp.getAppContext());

        // The greeting is used only when both the manager name and the server code are non-empty;
        // otherwise the text parameter stays empty.
        if (managerName != null && !managerName.isEmpty() && server != null && !server.isEmpty()) {
            messageToSend = String.format("Здравствуйте! Вас беспокоит " + managerName + " с региона " + server);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The phone is the same support number that callSupport dials.
        String url = String.format("https://api.whatsapp.com/send?phone=%s&text=%s",
                getString(R.string.phone_tech_support), messageToSend);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void openTelegramChannel() {
        final String groupPath = "https://t.me/joinchat/INVITE_CODE";

        Uri groupUri = Uri.parse(groupPath);

        // ACTION_VIEW on an https link lets the system pick an app or a browser to open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, groupUri);
        startActivity(intent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen name is logged to Firebase Analytics only while an activity is attached.
        final Activity activity = getActivity();
        if (activity != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setCurrentScreen(activity, "Помощь и поддержка", null/* class override */);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((ActivityHost) getActivity()).updateTitle(null);

        return inflater.inflate(R.layout.help_and_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);

        adapter = new HelpAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        // Taps on header rows do nothing; only FaqItem rows reach handleItem.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {
            if (adapter.getItem(position) instanceof FaqItem) {
                HelpTopic nextStep = ((FaqItem) adapter.getItem(position)).getTopic();
                handleItem(nextStep);
            }
        });
    }

    /**
     * Topics a FaqItem can carry; each one maps to one action in handleItem.
     */
    public enum HelpTopic {
        CALL,
        INSTRUCTIONS,
        CLAIM,
        WHATSAPP,
        VIBER,
        TELEGRAM,
        TELEGRAM_CHANNEL,
        STANDART_JOB,
        PRIVACY_POLICY
    }
}

/*
 * Drives the first-launch flow under Robolectric. Until the privacy policy is accepted, the splash
 * screen routes to it, and the registration screen checks a confirmation code split over four
 * fields. Both tests use the application from TestSupport.app(). They read the next started
 * activity from its shadow, and each read takes one queued intent.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rennerix.mtrade.grinfeld.roman.components.GoEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Privacy policy and device registration: what a first start meets. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void policyMustBeAcceptedBeforeBackOpensTheApp() {
        // setup() runs create, start and resume, so by the time it returns the splash screen has
        // already queued its next activity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());

        // The policy screen is built from the very intent the splash sent, so any extras it
        // carries reach the activity.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        // Back before acceptance must launch nothing, which the null from the shadow's queue
        // confirms.
        policy.onBackPressed();
        assertNull(shadowOf(app()).getNextStartedActivity());

        ((CompoundButton) policy.findViewById(R.id.switch_btn)).setChecked(true);
        // Ticking the switch alone stores the acceptance in AppConfig, before any back press
        // happens.
        assertTrue(AppConfig.isPrivacyPolicyAccepted(app()));
        policy.onBackPressed();
        // After acceptance the same back press goes on to MainActivity instead of staying put.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // On a second launch the splash skips the policy, because the acceptance is already
        // stored.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeIsRefusedAndPastedCodeFillsFourFields() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The first code field comes prefilled with five characters, the same length as each
        // pasted group.
        assertEquals(5, ((EditText) activity.findViewById(R.id.reg_first)).getText().length());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds four space-separated groups of five characters. Pasting into the first
        // answer field spreads them over all four fields.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "AAAAA BBBBB CCCCC DDDDD"));
        ((GoEditText) activity.findViewById(R.id.reg_unswer1)).onTextContextMenuItem(android.R.id.paste);
        // Checking the second and the last field shows the split went past the field that received
        // the paste.
        assertEquals("BBBBB", ((EditText) activity.findViewById(R.id.reg_unswer2)).getText().toString());
        assertEquals("DDDDD", ((EditText) activity.findViewById(R.id.reg_unswer4)).getText().toString());

        // The pasted code is not a valid one, so Accept shows the wrong-confirmation-code toast.
        activity.findViewById(R.id.reg_btAccept).performClick();
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast());
        // A refused code is still saved, with the spaces dropped: "AAAAA BBBBB CCCCC DDDDD"
        // becomes the twenty characters "AAAAABBBBBCCCCCDDDDD".
        assertEquals("AAAAABBBBBCCCCCDDDDD", AppUtils.getPrefString(app(), R.string.pref_unswerCode));
        // On refusal the screen stays open and no other activity is started.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

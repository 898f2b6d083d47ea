/*
 * Follows a visit photo from the camera screen to the server. openVisit starts a visit for client
 * K001 and waits until the server holds it. takePhoto opens CamActivity from the visit's photo
 * button, clicks capture and waits for the PaybackPhoto row. Config applies ShadowDeviceCodes and
 * VisitTest.RefusedNtp, and instrumentedPackages lets the shadow apply to the
 * org.apache.commons.net.ntp classes. The first test returns the camera result to the visit and
 * runs the started services, then checks the binding on the server and the local cleanup. The
 * second checks the names given to the file and the URL.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.rennerix.mtrade.grinfeld.roman.database.PhotoFilterTable;
import com.rennerix.mtrade.grinfeld.roman.fragments.VisitFragmentContain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.rennerix.mtrade.grinfeld.roman.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo reports: a photo taken in the visit is uploaded and bound to the visit on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCodes.class, VisitTest.RefusedNtp.class}, instrumentedPackages = "org.apache.commons.net.ntp")
public class PhotoTest {

    // Assumes exactly one Visit row, the one openVisit made.
    private static String visitKey() {
        Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT Key FROM Visit", null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    // Gives null when no row is left, which is how the tests tell a pending photo from one already
    // sent.
    private static String photoUrl() {
        Cursor c = ((MyApp) app()).getDatabase().rawQuery("SELECT url FROM PaybackPhoto", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Opens the camera from the visit, takes a picture and waits for its PaybackPhoto row. */
    private static CamActivity takePhoto(VisitActivity visit) {
        visit.findViewById(R.id.visit_btPhoto).performClick();
        Intent camera = shadowOf(visit).getNextStartedActivity();
        assertEquals(CamActivity.class.getName(), camera.getComponent().getClassName());
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, camera).setup().get();
        cam.findViewById(R.id.action_capture).performClick();
        TestSupport.waitFor("photo row", () -> photoUrl() != null);
        return cam;
    }

    private static VisitActivity openVisit() {
        VisitTest.addClient("K001", VisitTest.today());
        VisitActivity visit = VisitTest.startVisit(VisitTest.tapClient());
        // Waits until the server has stored the visit before any photo is taken.
        TestSupport.waitFor("visit on the server", () -> TestApp.server.store.visits.size() == 1);
        return visit;
    }

    // One photo filter, "001", is added before the visit is opened.
    @Test
    public void visitPhotoIsUploadedAndBoundToTheVisit() throws Exception {
        ((MyApp) app()).getDatabase().execSQL(PhotoFilterTable.insertFilter("001", "Полка"));
        VisitActivity visit = openVisit();
        CamActivity cam = takePhoto(visit);
        File[] files = new File(AppConfig.getInstance(app()).getPhotosDir()).listFiles();
        assertEquals(1, files.length);

        cam.findViewById(R.id.action_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // The result of the camera request is handed to the visit by hand, with CamActivity's
        // result intent, which puts the new photo on the photo button.
        shadowOf(visit).receiveResult(shadowOf(visit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        android.graphics.drawable.Drawable preview = ((android.widget.ImageButton) visit.findViewById(R.id.visit_btPhoto)).getDrawable();
        // the photo just taken shows on the button
        assertEquals(files[0].getPath(), shadowOf(((android.graphics.drawable.BitmapDrawable) preview).getBitmap()).getCreatedFromPath());
        // Runs the services started so far, including the upload.
        TestSupport.runStartedServices();

        List<String> bound = TestApp.server.store.visitPhotos.get(visitKey());
        assertEquals(1, bound.size());
        // The part of the bound link after "/storage/" (9 characters) must be a key of the
        // server's photos: ".../storage/a/b.jpg" gives "a/b.jpg".
        assertTrue(TestApp.server.store.photos.containsKey(bound.get(0).substring(bound.get(0).indexOf("/storage/") + 9)));
        // Once sent, the local file is gone and the PaybackPhoto row is removed.
        assertFalse(files[0].exists());
        assertEquals(null, photoUrl());
        assertEquals("Успешно отправлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFileNameCarriesManagerClientTimeFilterAndVisit() {
        VisitActivity visit = openVisit();
        takePhoto(visit);
        // The single file in the photos directory, named from today's date as yyyyMMdd.
        String name = new File(AppConfig.getInstance(app()).getPhotosDir()).listFiles()[0].getName();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // no photo filters: filter code 000 and flag 1, so the link goes to the payback folder
        assertTrue(name, name.matches("M01_K001_" + day + "_\\d{6}_000_1_" + visitKey() + "\\.jpg"));
        // The URL path starts with the year and a dash, then manager, client, filter 000, payback,
        // and a file name of mtrade_ plus six digits.
        assertTrue(photoUrl(), photoUrl().matches(".*/" + day.substring(0, 4) + "-.*/M01/K001/000/payback/mtrade_\\d{6}\\.jpg"));
    }
}

/*
 * Tests sign-up: the splash delay, entering an email and phone, picking a utility from the
 * server's list, and the screen each kind of user is sent to. It then follows a new user through
 * OTP, profile, terms and the utility splash, and checks the error and offline messages. utilities
 * and choose chain screens through next(), and pass advances the main looper's clock for the
 * splash timers.
 */
package com.velrivex.irestore_firstresponder;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class RegistrationTest extends AppRun {

    static void pass(long millis) {
        // Advances the main looper's clock by millis, running the delayed posts that fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static TenantSelectionActivity utilities(String phone) throws Exception {
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        type(main, R.id.email, "ana@example.com");
        type(main, R.id.phonenumber, phone);
        click(main, "Next");
        return next();
    }

    static Activity choose(TenantSelectionActivity utilities, int position) throws Exception {
        tapRow(utilities.findViewById(R.id.tenant_list), position);
        press(BUTTON_POSITIVE);
        return next();
    }

    @Test
    public void splashOpensRegistrationAfterThreeSeconds() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // At 2.9 s no screen has started, and the further 0.1 s reaches the 3-second mark at which
        // Main3Activity opens.
        pass(2900);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        pass(100);
        assertTrue(next() instanceof Main3Activity);
    }

    @Test
    public void stepOneListsTheServersUtilitiesWithTheirLogos() throws Exception {
        ListView list = utilities("5550101").findViewById(R.id.tenant_list);
        assertEquals("5550101", prefs().getString("phoneNumber", ""));
        // The server offers two utilities. Row 1's height follows Utils.menuItemsHeight, and its
        // logo arrives asynchronously.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Valley Electric", ((TextView) row.findViewById(R.id.tenantName)).getText().toString());
        assertEquals(Utils.menuItemsHeight, row.getLayoutParams().height);
        ImageView logo = row.findViewById(R.id.logo);
        waitFor(() -> shown(logo) != null);
        assertEquals(Color.rgb(63, 81, 181), shown(logo).getPixel(0, 0));
    }

    @Test
    public void stepTwoRoutesEachKindOfUser() throws Exception {
        // Each case is a phone number, a utility position and the screen expected after confirming
        // that choice.
        Object[][] cases = {
                {"5550101", 0, HomeActivity.class}, {"5550102", 0, TermsConditions.class},
                {"5550109", 0, MyProfile.class}, {"5550101", 1, HomeActivity.class},
                {"5550102", 1, TermsConditions.class}, {"5550109", 1, EnterOTP.class},
                {"5550103", 1, AdminApprovalScreen.class}};
        for (Object[] c : cases) {
            // Preferences are cleared per case, so each case runs as a fresh sign-up.
            prefs().edit().clear().commit();
            assertEquals(c[0] + " with utility " + c[1], c[2], choose(utilities((String) c[0]), (int) c[1]).getClass());
        }
        // These values come from the last case, the 5550103 user with utility 1, whose profile,
        // bucket and tenant were saved before AdminApprovalScreen.
        assertEquals("u-203", prefs().getString("userID", ""));
        assertEquals("Cleo Marsh", prefs().getString("firstName", "") + " " + prefs().getString("lastName", ""));
        assertEquals("irestore-valley", prefs().getString("bucketName", ""));
        assertEquals("valley", prefs().getString("tenantName", ""));
    }

    @Test
    public void otpMustMatchTheCodeTheServerSent() throws Exception {
        EnterOTP otp = (EnterOTP) choose(utilities("5550109"), 1);
        // The wrong code is always different from the one StandInServer sent: "111111" when that
        // code is "000000", otherwise "000000".
        type(otp, R.id.otp, "000000".equals(StandInServer.lastOtp) ? "111111" : "000000");
        click(otp, "Next");
        assertEquals(otp.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        type(otp, R.id.otp, StandInServer.lastOtp);
        click(otp, "Next");
        assertTrue(next() instanceof MyProfile);
    }

    @Test
    public void newUserSavesProfileAcceptsTermsAndReturnsThroughTheUtilitySplash() throws Exception {
        MyProfile profile = (MyProfile) choose(utilities("5550109"), 0);
        type(profile, R.id.firstName, "Dana");
        type(profile, R.id.lastName, "Kim");
        click(profile, "Save");
        TermsConditions terms = next();
        assertEquals("Dana Kim", prefs().getString("firstName", "") + " " + prefs().getString("lastName", ""));
        click(terms, "Accept");
        assertTrue(prefs().getBoolean("ACCEPTANCE", false));
        // Accepting the terms sets ACCEPTANCE and opens the utility's splash, which goes to
        // HomeActivity after 3 s.
        assertTrue(next() instanceof SplashClient);
        pass(3000);
        assertTrue(next() instanceof HomeActivity);

        Robolectric.buildActivity(SplashScreen.class).setup();
        pass(3000);
        // On a later launch, the screen the splash opens is built and then leads to SplashClient,
        // which shows the utility's logo.
        next();
        SplashClient splash = next();
        ImageView logo = splash.findViewById(R.id.client_logo);
        waitFor(() -> shown(logo) != null);
        assertEquals(Color.rgb(0, 105, 92), shown(logo).getPixel(0, 0));
    }

    @Test
    public void serverErrorAndNoNetworkShowTheirMessages() throws Exception {
        // The server returns a user record with no last name, and picking a utility for it ends in
        // the error toast.
        TenantSelectionActivity noLastName = utilities("5550104"); // a user record without a last name
        tapRow(noLastName.findViewById(R.id.tenant_list), 0);
        press(BUTTON_POSITIVE);
        waitFor(() -> !Utils.progress.isShowing());
        assertEquals(noLastName.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        TenantSelectionActivity utilities = utilities("5550101");
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        type(main, R.id.phonenumber, "12");
        click(main, "Next");
        // A too-short phone number is rejected with its own toast.
        waitFor(() -> "Please enter a valid phone number".equals(ShadowToast.getTextOfLatestToast()));

        online(false);
        // Offline, both Next and a confirmed utility choice show internet_error. Resetting toasts
        // between them makes the second check prove that the press raised it, and no screen
        // starts.
        click(main, "Next");
        assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        tapRow(utilities.findViewById(R.id.tenant_list), 0);
        ShadowToast.reset();
        press(BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }
}

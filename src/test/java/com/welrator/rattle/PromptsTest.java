package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rating, promotion and share prompts, each with its own counters and dates. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Phone.runTasksInline();
        Phone.acceptEula();
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        prefs.edit().putString("changeLogLastVersion", "1.0").commit();
    }

    private void daysAgo(String key, int days) {
        // DAY is long, so the product is long: 30 days is 2,592,000,000 ms, past the int range.
        prefs.edit().putLong(key, System.currentTimeMillis() - days * DAY).commit();
    }

    private static Dialog shownSince(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Compared by reference: a dialog counts only if it is a new object and still showing.
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    private static String title(Dialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static MainActivity exitFromANewMenu() {
        // Each call builds a new menu, so the exit logic reads the preferences as they are now.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivExit).performClick();
        return main;
    }

    @Test
    public void ratingPromptWaitsForLaunchesAndDaysThenRemindsLaterUntilNoThanks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty launches alone show nothing while the first launch date is today.
        for (int launch = 1; launch <= 20; launch++) {
            assertFalse(RatingHelper.showRatingDialog(main));
        }
        // With the first launch 8 days back, the next call shows the dialog.
        daysAgo("app_first_launch", 8);
        assertTrue(RatingHelper.showRatingDialog(main));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rateDialogTitle), title(rate));
        rate.findViewById(R.id.rating_remindbtn).performClick();
        assertFalse(rate.isShowing());

        // After Remind later, 29 more launches stay quiet until the remind date is 11 days old.
        for (int launch = 1; launch < 30; launch++) {
            assertFalse(RatingHelper.showRatingDialog(main));
        }
        daysAgo("remind_start_date", 11);
        assertTrue(RatingHelper.showRatingDialog(main));
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_nothanksbtn).performClick();
        // After No thanks, even a remind date 30 days back shows nothing.
        daysAgo("remind_start_date", 30);
        assertFalse(RatingHelper.showRatingDialog(main));

        // Counting starts over: these 19 calls and the asserted one make 20 launches.
        prefs.edit().clear().commit();
        for (int launch = 1; launch < 20; launch++) {
            RatingHelper.showRatingDialog(main);
        }
        daysAgo("app_first_launch", 8);
        assertTrue(RatingHelper.showRatingDialog(main));
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_ratebtn).performClick();
        // Rate opens this package's store page, and the prompt stays off afterwards.
        assertEquals("market://details?id=com.welrator.rattle", Phone.nextStarted().getDataString());
        daysAgo("app_first_launch", 30);
        assertFalse(RatingHelper.showRatingDialog(main));
    }

    @Test
    public void theMenuBringsThePromotionsInTurnUntilEachIsSettled() {
        // Set before the menu is built, so even its first resume runs with prompts on.
        ReflectionHelpers.setStaticField(MainActivity.class, "showPrompts", true);
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        daysAgo("promo_app_first_launch", 2);
        List<String> shown = new ArrayList<String>();
        // Each pause and resume counts as one launch; numbering starts at 2 because setup() was
        // the first.
        for (int launch = 2; launch <= 12; launch++) {
            Dialog before = ShadowDialog.getLatestDialog();
            menu.pause().resume();
            Dialog promo = shownSince(before);
            if (promo != null) {
                shown.add(launch + ":" + title(promo));
                // Remind later is chosen each time, so each promotion comes back in its turn.
                promo.findViewById(R.id.promo_remindbtn).performClick();
            }
        }
        MainActivity main = menu.get();
        List<String> expected = new ArrayList<String>();
        expected.add("4:" + main.getString(R.string.promoBabyToyDialogTitle));
        expected.add("9:" + main.getString(R.string.promoLullabyDialogTitle));
        expected.add("12:" + main.getString(R.string.promoDialogTitle));
        assertEquals(expected, shown);

        // With that package installed, the promotion is not shown and is marked as never to show
        // again.
        Phone.install("com.kiddoware.kidsplace");
        daysAgo("promo_remind_start_date", 2);
        assertFalse(PromotionHelper.showKPPromoDialog(main));
        assertTrue(prefs.getBoolean("promo_dontshowagain", false));
    }

    @Test
    public void exitOffersSharingADayAfterTheFirstStartWithRemindLaterAndDontShowAgain() {
        // The first call returns false and leaves the install date stored; the share prompt counts
        // from that date.
        assertFalse(RattleUtility.getFirstTimeSetting(Phone.app()));
        assertTrue(prefs.contains(RattleUtility.KEY_INSTALL_DATE_SETTING));
        Dialog before = ShadowDialog.getLatestDialog();
        exitFromANewMenu();
        // With the install date today, exit shows no share dialog and goes straight to
        // LaunchActivity.
        assertNull(shownSince(before));
        assertEquals(LaunchActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        daysAgo(RattleUtility.KEY_INSTALL_DATE_SETTING, 2);
        MainActivity main = exitFromANewMenu();
        Dialog share = shownSince(before);
        assertEquals(main.getString(R.string.socialShareTitle), title(share));
        // The menu stays open while the share dialog shows; only its button finishes the activity.
        assertFalse(main.isFinishing());
        share.findViewById(R.id.remindbtn).performClick();
        assertTrue(main.isFinishing());

        before = share;
        exitFromANewMenu();
        // Remind later keeps exits quiet until share_remind_start_date is 8 days old.
        assertNull(shownSince(before));
        daysAgo("share_remind_start_date", 8);
        exitFromANewMenu();
        share = shownSince(before);
        share.findViewById(R.id.shareBtn).performClick();
        // Share opens a chooser; after that even a date 30 days back shows nothing.
        Intent chooser = Phone.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        before = share;
        daysAgo("share_remind_start_date", 30);
        exitFromANewMenu();
        assertNull(shownSince(before));
    }

    @Test
    public void exitClearsTheGlobalData() {
        GlobalDataHolder holder = GlobalDataHolder.GetInstance(Phone.app());
        GlobalDataHolder.setPromoContent("promotion");
        GlobalDataHolder.setDisplayPromoOnExit(true);
        exitFromANewMenu();
        assertNull(GlobalDataHolder.getPromoContent());
        assertFalse(GlobalDataHolder.displayPromoOnExit());
        // Exit puts a new holder in place, not only the values cleared.
        assertNotSame(holder, GlobalDataHolder.GetInstance(Phone.app()));
    }
}

/*
 * Runs four settings pages in turn: display, general push, sync and signature. On each page the
 * test makes a choice, checks what the engine saved, and leaves. It then reopens the page from the
 * settings menu to check that the controls read the saved state back. Pages that save on a thread
 * are checked with awaitSaved rather than saved.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.awaitSaved;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.check;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.flip;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.in;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.page;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.pick;
import static com.huawei.anyoffice.mail.fragment.settings.SettingsSteps.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.view.SlidButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Display, push, sync and signature: each page saves what the user chooses in the
 * engine, and shows it again when opened later.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    @Test
    public void pagesSaveWhatTheUserChooses() {
        SettingsSteps.signIn(driver, server);

        // Display: mails per page from the list, sender portraits off
        page(driver, R.id.settings_id_dispiay);
        driver.tap(in(driver, R.id.getEmailNumber));
        // Row 3 of the mails-per-page list is the one the saved value "50" below must come from.
        pick(driver, 3);
        // One flip turns sender portraits off, which the engine must save as "0".
        flip(driver, in(driver, R.id.id_sBtn_display_photo));
        assertEquals("50", saved("mailNumPerPage"));
        assertEquals("0", saved("showPortrait"));
        driver.tap(in(driver, R.id.back));
        // After back, the settings menu is in front, so the row is found with driver.view rather
        // than in().
        driver.tap(driver.view(R.id.settings_id_dispiay));
        assertEquals("50", ((TextView) in(driver, R.id.display_eml_num)).getText().toString());
        // The reopened page must read the switch state back as off.
        assertFalse(((SlidButton) in(driver, R.id.id_sBtn_display_photo)).checked);
        driver.tap(in(driver, R.id.back));

        // Push off, fetch every 15 minutes
        driver.tap(driver.view(R.id.settings_id_general));
        // check is used for the radio button because it has no click listener of its own, so tap
        // would refuse it.
        flip(driver, in(driver, R.id.id_sBtn_push));
        check(driver, in(driver, R.id.rb_push_fminutes));
        // The general page saves on a thread, so both values are polled instead of read once.
        awaitSaved(driver, "isPushEnable", "0");
        awaitSaved(driver, "fetchMailInterval", "15");
        driver.tap(in(driver, R.id.back));
        driver.tap(driver.view(R.id.settings_id_general));
        assertTrue(((RadioButton) in(driver, R.id.rb_push_fminutes)).isChecked());
        driver.tap(in(driver, R.id.back));

        // Sync: download everything, 100 mails at a time, keep mail a week
        driver.tap(driver.view(R.id.settings_id_synchronization));
        check(driver, in(driver, R.id.rb_complete));
        driver.tap(in(driver, R.id.getSyncEmailNumber));
        // Row 3 of each list must give 100 mails per download and 7 days of keeping, as the awaits
        // below require.
        pick(driver, 3);
        driver.tap(in(driver, R.id.getGeneralEmlTime));
        pick(driver, 3);
        // "3" is the download mode the engine must save for the complete radio button.
        awaitSaved(driver, "mailDownloadMode", "3");
        awaitSaved(driver, "mailAutoDownloadNum", "100");
        awaitSaved(driver, "mailSaveDays", "7");
        driver.tap(in(driver, R.id.back));
        driver.tap(driver.view(R.id.settings_id_synchronization));
        assertTrue(((RadioButton) in(driver, R.id.rb_complete)).isChecked());
        // The keep-days label must show the oneweek string, not the number of days.
        assertEquals(driver.top().getString(R.string.oneweek),
            ((TextView) in(driver, R.id.general_eml_time)).getText().toString());
        driver.tap(in(driver, R.id.back));

        // Signature of two lines
        driver.tap(driver.view(R.id.settings_id_idiograph));
        driver.type(in(driver, R.id.id_wenben), "Best regards\nThe team");
        // signature_finish closes the page, and the next tap reopens it from the menu. The line
        // break must survive the round trip.
        driver.tap(in(driver, R.id.signature_finish));
        driver.tap(driver.view(R.id.settings_id_idiograph));
        assertEquals("Best regards\nThe team", ((TextView) in(driver, R.id.id_wenben)).getText().toString());
    }
}

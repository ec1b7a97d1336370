/*
 * Checks the site setup form and the app's FileProvider. fill types all five fields, taking the
 * range from the caller, and taps submit. A full form must store each value in PreferencesService
 * and start LoginActivity, while an empty range must set that field's error and start nothing. The
 * provider test writes a file in the app's files directory and reads its type, name and size back
 * through the content resolver.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.melreno.timetrack.ui.LoginActivity;
import com.melreno.timetrack.ui.LoginBeforeActivity;
import com.melreno.timetrack.utils.PreferencesService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

public class SiteSetupTest extends AppTest {

    private LoginBeforeActivity fill(String range) {
        LoginBeforeActivity activity = launch(LoginBeforeActivity.class, new Intent());
        type(activity, R.id.etSiteName, "Bengaluru");
        type(activity, R.id.etLat, "12.9716");
        type(activity, R.id.etLng, "77.5946");
        type(activity, R.id.etRange, range);
        type(activity, R.id.etCode, "MEL123");
        click(activity, R.id.btn_login);
        return activity;
    }

    @Test
    public void filledFormSavesSiteAndOpensLogin() {
        LoginBeforeActivity activity = fill("200");
        PreferencesService prefs = PreferencesService.getInstance();
        assertEquals("Bengaluru", prefs.getSiteName());
        assertEquals("12.9716", prefs.getLatitude());
        assertEquals("77.5946", prefs.getLongitude());
        assertEquals("200", prefs.getRange());
        assertEquals("MEL123", prefs.getCode());
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void emptyFieldShowsItsErrorAndOpensNothing() {
        // Range is the only empty field, so its message is the one expected.
        LoginBeforeActivity activity = fill("");
        assertEquals("Enter Range in meter", ((EditText) activity.findViewById(R.id.etRange)).getError().toString());
        assertNull(next(activity));
    }

    @Test
    public void fileProviderAnswersUnderItsAuthority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "note.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("time card");
        }
        // The expected URI requires the provider's path mapping for the files directory to be
        // named files.
        Uri uri = FileProvider.getUriForFile(context, "com.melreno.timetrack.provider", file);
        assertEquals("content://com.melreno.timetrack.provider/files/note.txt", uri.toString());
        // getType derives text/plain from the .txt extension.
        assertEquals("text/plain", context.getContentResolver().getType(uri));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 9 is the byte length of "time card": two four-letter words and a space.
            assertEquals(9, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}

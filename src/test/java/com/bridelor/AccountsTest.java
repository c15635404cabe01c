/*
 * Robolectric tests that drive the account screens through their buttons, dialogs and list items,
 * then check what landed in the SharedPreferences files "ptcacct", "geacct" and "account_groups"
 * and in the statuses kept by ClientsHelper. Each test builds its own AccountsManager or
 * ImportExportActivity, and results that arrive after a click are polled through Wait.until rather
 * than read at once. The private helpers find the latest dialog, pick list items, search view
 * trees for text and read RecyclerView rows, so each test reads as a sequence of user actions.
 */
package com.bridelor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridelor.activities.AccountsManager;
import com.bridelor.activities.GoogleRegisterActivity;
import com.bridelor.activities.ImportExportActivity;
import com.bridelor.helpers.ClientsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private Application app;

    @Before
    public void setUp() {
        // ClientsHelper is reached through getInstance, so without clearClients its clients would
        // carry over from an earlier test in the same run.
        app = RuntimeEnvironment.getApplication();
        ClientsHelper.getInstance().clearClients();
    }

    /**
     * Opens the same private preference file the app writes, so a test can seed accounts before a
     * screen starts or check what it stored.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each click may open a new dialog, so callers fetch the latest one again after every step
     * instead of keeping an old reference.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Only works on list-style support AlertDialogs; item is the zero-based position clicked in
     * its ListView.
     */
    private static void pick(Dialog dialog, int item) {
        ListView list = ((AlertDialog) dialog).getListView();
        shadowOf(list).performItemClick(item);
    }

    /**
     * Looks through the dialog window's whole view tree, so it finds message text as well as
     * titles and labels.
     */
    private static boolean shown(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null when no view matches; a substring is not enough.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * tab is the fragment's position in the fragment manager's list; the tests read tab 0 as the
     * Google accounts and tab 1 as the PTC accounts.
     */
    private static RecyclerView list(AccountsManager activity, int tab) {
        return (RecyclerView) activity.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recycler);
    }

    private static String rowText(RecyclerView recycler, int row, int id) {
        // Measuring and laying out at 1000 by 2000 makes the RecyclerView create its row views,
        // which are otherwise missing in the test; row is a child index, not an adapter position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Returns null while no client is registered for the account, so polling it before login has
     * started does not throw.
     */
    private static ClientsHelper.PokemonGoClient.STATUS status(String account) {
        ClientsHelper.PokemonGoClient client = ClientsHelper.getInstance().getClient(account);
        return client == null ? null : client.status;
    }

    /**
     * Fills the PTC dialog and presses OK without waiting, so callers poll for the outcome.
     */
    private void addPtc(AccountsManager activity, String user, String pass) throws Exception {
        activity.findViewById(R.id.btn_add_ptc_acct).performClick();
        final Dialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.ptc_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.ptc_password)).setText(pass);
        dialog.findViewById(R.id.ok).performClick();
    }

    /**
     * An empty username and then an empty password are each refused with their own message; the
     * third try stores the password with the username as key and lists the account as connected on
     * the PTC tab.
     */
    @Test
    public void addsListedPtcAccountAndShowsItConnected() throws Exception {
        final AccountsManager activity = Robolectric.buildActivity(AccountsManager.class).setup().get();
        addPtc(activity, "", "x");
        Wait.until(() -> shown(latest(), activity.getString(R.string.username_empty)));
        addPtc(activity, "brock", "");
        Wait.until(() -> shown(latest(), activity.getString(R.string.password_empty)));
        // Both refused attempts must have left the PTC file empty.
        assertTrue(prefs("ptcacct").getAll().isEmpty());
        addPtc(activity, "brock", "onix3");
        Wait.until(() -> activity.getString(R.string.account_connected).equals(rowText(list(activity, 1), 0, R.id.account_status)));
        assertEquals("onix3", prefs("ptcacct").getString("brock", null));
        assertEquals("brock", rowText(list(activity, 1), 0, R.id.account_identifier));
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        final AccountsManager activity = Robolectric.buildActivity(AccountsManager.class).setup().get();
        addPtc(activity, "gary", "wrong");
        // The login error is searched for in the activity's own window rather than in a dialog.
        Wait.until(() -> find(activity.getWindow().getDecorView(), activity.getString(R.string.bridelor_login_error)) != null);
        assertTrue(prefs("ptcacct").getAll().isEmpty());
    }

    /**
     * Adds one Google account that connects and one that fails, verifies all accounts, then
     * assigns, clears and deletes groups and accounts from the row menus.
     */
    @Test
    public void googleAccountsVerifiedAndGroupsChosen() throws Exception {
        final AccountsManager activity = Robolectric.buildActivity(AccountsManager.class).setup().get();
        activity.findViewById(R.id.btn_add_google_acct).performClick();
        // Option 0 goes through GoogleRegisterActivity, whose returned extra_code leads to the
        // login dialog; option 1, used below, shows that dialog directly.
        pick(latest(), 0);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleRegisterActivity.class.getName(), register.getComponent().getClassName());
        // Robolectric does not run the started activity, so its result is delivered by hand.
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("extra_code", "c0de"));
        Dialog login = latest();
        ((EditText) login.findViewById(R.id.input_email)).setText("ash@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("pikachu1");
        login.findViewById(R.id.ok).performClick();
        Wait.until(() -> status("ash@example.com") == ClientsHelper.PokemonGoClient.STATUS.CONNECTED);
        activity.findViewById(R.id.btn_add_google_acct).performClick();
        pick(latest(), 1);
        login = latest();
        ((EditText) login.findViewById(R.id.input_email)).setText("misty@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("wrong");
        login.findViewById(R.id.ok).performClick();
        Wait.until(() -> status("misty@example.com") == ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED);

        // An account written straight into the file is picked up by the verify button, showing
        // that verification reads accounts from storage.
        prefs("ptcacct").edit().putString("gary", "eevee4").apply();
        activity.findViewById(R.id.btn_verify_accounts).performClick();
        // Also waits for the latest dialog to close, so verification has finished before rows are
        // read.
        Wait.until(() -> status("gary") == ClientsHelper.PokemonGoClient.STATUS.CONNECTED && !latest().isShowing());
        RecyclerView google = list(activity, 0);
        // misty is row 1 of the Google tab and keeps its failed status after verification.
        assertEquals(activity.getString(R.string.bridelor_login_failed), rowText(google, 1, R.id.account_status));

        // new group on the first row, then the same group chosen for the second
        google.getChildAt(0).performClick();
        // Two first-item picks lead to a dialog naming a new group; on the second row the same
        // picks take that group without any name dialog being filled.
        pick(latest(), 0);
        pick(latest(), 0);
        Dialog name = latest();
        ((EditText) name.findViewById(R.id.input)).setText("team");
        name.findViewById(R.id.ok).performClick();
        google.getChildAt(1).performClick();
        pick(latest(), 0);
        pick(latest(), 0);
        assertEquals("team", prefs("account_groups").getString("misty@example.com", null));
        // Row 0 is ash, whose group summary shows the new name.
        assertEquals(activity.getString(R.string.account_group_summary, "team"), rowText(google, 0, R.id.account_group));

        google.getChildAt(0).performClick();
        // Item 1 of the row menu removes the group, and the summary falls back to the none string.
        pick(latest(), 1);
        assertEquals(activity.getString(R.string.account_group_summary, activity.getString(R.string.none)), rowText(google, 0, R.id.account_group));
        google.getChildAt(1).performClick();
        // Item 2 deletes misty from both the account file and the group file, leaving one Google
        // row.
        pick(latest(), 2);
        assertFalse(prefs("geacct").contains("misty@example.com"));
        assertNull(prefs("account_groups").getString("misty@example.com", null));
        assertEquals(1, google.getAdapter().getItemCount());
    }

    /**
     * Seeds one PTC and one Google account before the screen starts; verifying asks for may's
     * captcha, and the Google account is shown as possibly banned.
     */
    @Test
    public void captchaAndBannedAccounts() throws Exception {
        prefs("ptcacct").edit().putString("may", "torchic5").apply();
        prefs("geacct").edit().putString("red@example.com", "charizard6").apply();
        final AccountsManager activity = Robolectric.buildActivity(AccountsManager.class).setup().get();
        final String captcha = activity.getString(R.string.captcha_required, "may");
        activity.findViewById(R.id.btn_verify_accounts).performClick();
        Wait.until(() -> shown(latest(), captcha));
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> activity.getString(R.string.bridelor_login_failed).equals(rowText(list(activity, 1), 0, R.id.account_status)));
        assertEquals(activity.getString(R.string.account_could_be_banned), rowText(list(activity, 0), 0, R.id.account_status));

        activity.findViewById(R.id.btn_verify_accounts).performClick();
        Wait.until(() -> shown(latest(), captcha));
        // the user follows the captcha page's link
        WebView page = (WebView) latest().findViewById(R.id.wv);
        // Takes the first unity: link from the last URL the WebView loaded; calling
        // shouldOverrideUrlLoading with it acts as the user's tap, since Robolectric renders no
        // page.
        Matcher link = Pattern.compile("unity:[\\w-]+").matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group());
        Wait.until(() -> activity.getString(R.string.account_connected).equals(rowText(list(activity, 1), 0, R.id.account_status)));
    }

    @Test
    public void exportImportAndDelete() throws Exception {
        // Creates the shared external directory so the later check that no BrideLor folder appears
        // there is meaningful.
        Environment.getExternalStorageDirectory().mkdirs();
        prefs("ptcacct").edit().putString("brock", "onix3").apply();
        prefs("geacct").edit().putString("ash@example.com", "pikachu1").apply();
        prefs("account_groups").edit().putString("brock", "team").apply();
        // The import/export button only starts an intent; Robolectric does not launch it, so the
        // test builds ImportExportActivity itself.
        AccountsManager manager = Robolectric.buildActivity(AccountsManager.class).setup().get();
        manager.findViewById(R.id.btn_import_export).performClick();
        assertEquals(ImportExportActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());

        final ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        // Starting the screen asks for storage write permission first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second instance told that permission was denied closes itself; both calls pass the
        // same request code.
        ImportExportActivity denied = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        denied.onRequestPermissionsResult(112, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With permission granted and no exports yet, the empty-list message shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items).getVisibility());

        activity.findViewById(R.id.btn_export_accounts).performClick();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        Wait.until(() -> recycler.getAdapter().getItemCount() == 1);
        // Exports go under the app's own external files directory.
        File dir = new File(activity.getExternalFilesDir(null), "BrideLor/exports");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // the passwords stay in the app's own storage, out of the shared folder other apps read
        assertFalse(new File(Environment.getExternalStorageDirectory(), "BrideLor").exists());
        // The name is acct_ followed by digits and .json.
        assertTrue(files[0].getName().matches("acct_\\d+\\.json"));
        assertEquals(View.GONE, activity.findViewById(R.id.no_items).getVisibility());
        assertEquals(activity.getString(R.string.accounts), rowText(recycler, 0, R.id.type));

        // Clearing all three files first shows that the values after import come from the export
        // file.
        prefs("ptcacct").edit().clear().apply();
        prefs("geacct").edit().clear().apply();
        prefs("account_groups").edit().clear().apply();
        recycler.getChildAt(0).performClick();
        // Item 0 of the row menu imports; accounts, passwords and groups come back.
        pick(latest(), 0);
        Wait.until(() -> shown(latest(), activity.getString(R.string.account_imported)));
        assertEquals("onix3", prefs("ptcacct").getString("brock", null));
        assertEquals("pikachu1", prefs("geacct").getString("ash@example.com", null));
        assertEquals("team", prefs("account_groups").getString("brock", null));

        recycler.getChildAt(0).performClick();
        // Item 1 deletes the export file and its row.
        pick(latest(), 1);
        assertFalse(files[0].exists());
        assertEquals(0, recycler.getAdapter().getItemCount());

        // a file without the Google array, one entry without its password: the rest is imported
        prefs("ptcacct").edit().clear().apply();
        // The name fits the acct_ pattern, so a freshly built screen lists the file as its first
        // row.
        Files.write(new File(dir, "acct_1.json").toPath(), "{\"ptc\":[{\"u\":\"gary\"},{\"u\":\"brock\",\"p\":\"onix3\"}]}".getBytes());
        ImportExportActivity again = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        ((RecyclerView) again.findViewById(R.id.recycler)).getChildAt(0).performClick();
        pick(latest(), 0);
        Wait.until(() -> shown(latest(), again.getString(R.string.account_imported)));
        // Comparing the whole map's text shows brock is the only entry.
        assertEquals("{brock=onix3}", prefs("ptcacct").getAll().toString());
    }
}

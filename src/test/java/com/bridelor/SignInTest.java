package com.bridelor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.GoogleRegisterActivity;
import com.bridelor.activities.LoginActivity;
import com.bridelor.helpers.LoginHelper;
import com.bridelor.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mPrefs = mApp.getSharedPreferences("prefs", 0);
    }

    private LoginActivity login(boolean google, String user, String pass) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(google ? R.id.login_email : R.id.login_ptc_user)).setText(user);
        ((EditText) activity.findViewById(google ? R.id.login_password : R.id.login_ptc_password)).setText(pass);
        activity.findViewById(google ? R.id.login_google : R.id.login_ptc).performClick();
        return activity;
    }

    private static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void expectFailure(LoginActivity activity) throws Exception {
        Wait.until(() -> mApp.getString(R.string.bridelor_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        ShadowToast.reset();
    }

    private void expectMap(final LoginActivity activity) throws Exception {
        Wait.until(activity::isFinishing);
        assertEquals(BrideLorActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleAndPtcSignInStoreTheAccountOnlyWhenListed() throws Exception {
        login(true, "red@example.com", "charizard6");
        Wait.until(() -> mApp.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        expectFailure(login(true, "ash@example.com", "wrong"));
        assertTrue(mPrefs.getAll().isEmpty());

        expectMap(login(true, "ash@example.com", "pikachu1"));
        assertEquals("ash@example.com", mPrefs.getString("gemail", ""));
        // the next start skips the login screen, and ends when the map's worker hides the splash
        ActivityController<BrideLorActivity> map = Robolectric.buildActivity(BrideLorActivity.class).setup();
        assertFalse(map.get().isFinishing());
        Wait.until(() -> map.get().findViewById(R.id.splash).getVisibility() == View.GONE);
        map.destroy();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        expectFailure(login(false, "nobody", "onix3"));
        assertEquals("ash@example.com", mPrefs.getString("gemail", ""));
        assertFalse(mPrefs.contains("ptcuser"));

        expectMap(login(false, "brock", "onix3"));
        assertEquals("brock", mPrefs.getString("ptcuser", ""));
        assertFalse(mPrefs.contains("gemail"));
    }

    @Test
    public void emptyFieldNeverReachesLoginHelper() throws Exception {
        final int[] calls = {0};
        Field instance = LoginHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, new LoginHelper() {
            @Override
            public void loginWithGoogle(LoginActivity activity, String email, String password, int retry) {
                calls[0]++;
            }

            @Override
            public void loginWithPtc(LoginActivity activity, String user, String password, int retry) {
                calls[0]++;
            }
        });
        try {
            login(true, "ash@example.com", "");
            assertEquals(mApp.getString(R.string.password_empty), alert());
            login(false, "", "onix3");
            assertEquals(mApp.getString(R.string.username_empty), alert());
            assertEquals(0, calls[0]);
            login(false, "brock", "onix3");
            assertEquals(1, calls[0]);
        } finally {
            instance.set(null, null);
        }
    }

    @Test
    public void registerPageGivesCodeThenPromptsForGoogleAccount() throws Exception {
        StandIns.start(mApp);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        Intent register = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GoogleRegisterActivity.class.getName(), register.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(GoogleRegisterActivity.class, register).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(mPrefs.getString("register_url", ""), url);
        // the user fills the served form
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        HttpURLConnection form = (HttpURLConnection) new URL(action.group(1) + "?email=new%40example.com&password=pw").openConnection();
        form.getResponseCode();
        String landed = form.getURL().toString();
        shadowOf(web).getWebViewClient().onPageStarted(web, landed, null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(landed.endsWith("code=" + shadowOf(page).getResultIntent().getStringExtra("extra_code")));

        shadowOf(login).receiveResult(register, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_email)).setText("misty@example.com");
        ((EditText) prompt.findViewById(R.id.input_password)).setText("starmie2");
        prompt.findViewById(R.id.ok).performClick();
        expectMap(login);
        assertEquals("misty@example.com", mPrefs.getString("gemail", ""));
    }

    @Test
    public void getClientGoesThroughProxyOnlyWhenProxyconIsOne() throws Exception {
        mPrefs.edit().putInt("proxycon", 0).putString("proxy_ip", "127.0.0.1").putString("proxy_port", "3128").apply();
        OkHttpClient direct = BrideLorApp.getClient(mApp, "direct@example.com");
        assertNull(direct.proxy());
        assertSame(direct, BrideLorApp.getClient(mApp, "direct@example.com"));

        mPrefs.edit().putInt("proxycon", 1).putString("proxy_user", "joe").putString("proxy_pass", "secret").apply();
        OkHttpClient proxied = BrideLorApp.getClient(mApp, "proxied@example.com");
        assertEquals(new InetSocketAddress("127.0.0.1", 3128), proxied.proxy().address());
        Response challenge = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(407).message("").build();
        assertEquals(Credentials.basic("joe", "secret"),
                proxied.proxyAuthenticator().authenticate(null, challenge).header("Proxy-Authorization"));
    }
}

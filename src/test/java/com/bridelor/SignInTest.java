package com.bridelor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.InputStream;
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
import static org.junit.Assert.assertNotNull;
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

    private LoginActivity login(int user, int pass, int button, String u, String p) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(user)).setText(u);
        ((EditText) activity.findViewById(pass)).setText(p);
        activity.findViewById(button).performClick();
        return activity;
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
        expectFailure(login(R.id.login_email, R.id.login_password, R.id.login_google, "ash@example.com", "wrong"));
        assertTrue(mPrefs.getAll().isEmpty());

        expectMap(login(R.id.login_email, R.id.login_password, R.id.login_google, "ash@example.com", "pikachu1"));
        assertEquals("ash@example.com", mPrefs.getString("gemail", ""));
        assertEquals("pikachu1", mPrefs.getString("gepass", ""));
        // the next start skips the login screen
        ActivityController<BrideLorActivity> map = Robolectric.buildActivity(BrideLorActivity.class).setup();
        assertFalse(map.get().isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        map.destroy();

        expectFailure(login(R.id.login_ptc_user, R.id.login_ptc_password, R.id.login_ptc, "nobody", "onix3"));
        assertEquals("ash@example.com", mPrefs.getString("gemail", ""));
        assertFalse(mPrefs.contains("ptcuser"));

        expectMap(login(R.id.login_ptc_user, R.id.login_ptc_password, R.id.login_ptc, "brock", "onix3"));
        assertEquals("brock", mPrefs.getString("ptcuser", ""));
        assertEquals("onix3", mPrefs.getString("ptcpass", ""));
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
            login(R.id.login_email, R.id.login_password, R.id.login_google, "ash@example.com", "");
            assertEquals(mApp.getString(R.string.password_empty),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            login(R.id.login_ptc_user, R.id.login_ptc_password, R.id.login_ptc, "", "onix3");
            assertEquals(mApp.getString(R.string.username_empty),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertEquals(0, calls[0]);
            // the same screen with both fields filled does reach it
            login(R.id.login_ptc_user, R.id.login_ptc_password, R.id.login_ptc, "brock", "onix3");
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
        WebView web = findWebView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(mPrefs.getString("register_url", ""), url);
        // fill the served form as the user would and follow where it leads
        String html = read(new URL(url).openConnection().getInputStream());
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        HttpURLConnection form = (HttpURLConnection) new URL(action.group(1) + "?email=new%40example.com&password=pw").openConnection();
        assertEquals(200, form.getResponseCode());
        String landed = form.getURL().toString();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertFalse(page.isFinishing());
        shadowOf(web).getWebViewClient().onPageStarted(web, landed, null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        String code = shadowOf(page).getResultIntent().getStringExtra("extra_code");
        assertTrue(landed.endsWith("code=" + code));

        shadowOf(login).receiveResult(register, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_email)).setText("misty@example.com");
        ((EditText) prompt.findViewById(R.id.input_password)).setText("starmie2");
        prompt.findViewById(R.id.ok).performClick();
        expectMap(login);
        assertEquals("misty@example.com", mPrefs.getString("gemail", ""));
    }

    private static WebView findWebView(Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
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
                .protocol(Protocol.HTTP_1_1).code(407).message("Proxy Authentication Required").build();
        Request answer = proxied.proxyAuthenticator().authenticate(null, challenge);
        assertNotNull(answer);
        assertEquals(Credentials.basic("joe", "secret"), answer.header("Proxy-Authorization"));
    }
}

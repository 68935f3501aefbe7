/*
 * Drives the app under Robolectric as a parent would: launching it, logging in, picking a pupil,
 * opening portal pages and logging out, while every HTTPS request goes through a local PortalStub.
 * setUp routes the https proxy properties to the PortalStub's port, makes HttpsURLConnection trust
 * its certificate by default and starts Firebase. tearDown clears Firebase, closes the PortalStub
 * and removes the proxy properties. Answers come back on background threads, so tests poll with
 * waitUntil. logIn and logInAndComeBack build the screens that several tests start from.
 */
package pritevo.regional.secondary.school.madhubani.bihar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;
import pritevo.regional.secondary.school.madhubani.bihar.activity.HomeActivity;
import pritevo.regional.secondary.school.madhubani.bihar.activity.LoginActivity;
import pritevo.regional.secondary.school.madhubani.bihar.activity.WebViewActivity;
import pritevo.regional.secondary.school.madhubani.bihar.activity.WebViewExternalActivity;
import pritevo.regional.secondary.school.madhubani.bihar.constants.PreferenceManager;
import pritevo.regional.secondary.school.madhubani.bihar.helper.DBHelper;
import pritevo.regional.secondary.school.madhubani.bihar.model.LoginModel;

/** What a parent does in the app, from its launcher, against the portal stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ParentsAppTest {

    /**
     * Login ids whose successful logins the tests expect to give two pupils and one pupil.
     */
    private static final String TWO_PUPILS = "5550101";
    private static final String ONE_PUPIL = "5550202";

    /**
     * Robolectric gives each test a fresh application, so preferences and the database start empty
     * every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub();
        // Sends every HTTPS connection through the PortalStub's loopback port, whatever host the
        // app names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(portal.getPort()));
        // Only HttpsURLConnection objects created after this call pick up the factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(portal.trustingFactory());
        // On a phone FirebaseInitProvider starts Firebase with the process.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() throws Exception {
        // Lets the next test's setUp start Firebase afresh.
        FirebaseApp.clearInstancesForTest();
        portal.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void startShowsLoginWithLastLoginId() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // Saved before the activity is built, since the field is expected to be filled as soon as
        // setup has run.
        PreferenceManager.saveLoginId(ONE_PUPIL, context);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();

        assertFalse(login.getSupportActionBar().isShowing());
        assertEquals(Color.BLACK, login.getWindow().getStatusBarColor());
        assertEquals(ONE_PUPIL, text(login, R.id.login_userId));
    }

    @Test
    public void loginStoresPupilsRegistersDeviceAndOpensDashboard() throws Exception {
        LoginActivity login = logIn(TWO_PUPILS, "secret1");
        // Right after the click, the latest dialog is the progress dialog for the login request.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The checks below expect the login answer to be handled once the registration has
        // arrived.
        waitUntil(() -> portal.registrations.containsKey("9001"));

        // The PortalStub records String.valueOf of the deviceid parameter, so "null" matches a
        // registration sent without that parameter or with the text null.
        assertEquals("null", portal.registrations.get("9001"));
        assertFalse(progress.isShowing());
        assertTrue(login.isFinishing());
        // The dashboard opens for the first pupil's LoginId, 9001.
        assertOpensPage(login, WebViewActivity.class, "dashboard", "https://parents-portal.example/mw/user/mwdashboard?LoginId=9001");
        // The LoginId must not appear anywhere in the log output.
        assertFalse(ShadowLog.getLogs().toString().contains("9001"));
        // The chosen pupil's LoginId goes to FCM_STUD_LOGIN, the same preference the messaging
        // service test seeds.
        assertEquals("9001", context.getSharedPreferences("FCM_STUD_LOGIN", Context.MODE_PRIVATE).getString("loginid", null));
        assertEquals(TWO_PUPILS, PreferenceManager.getLastLoginId(context));
        ArrayList<LoginModel> pupils = new DBHelper(context).getDetails();
        assertEquals(2, pupils.size());
        // Index 1 is the second pupil inserted, since getDetails orders by rowid. Joining the six
        // fields into one string shows them all when any of them differs.
        LoginModel second = pupils.get(1);
        assertEquals("9002|302|Ravi Kumar|IV|B|Regional Secondary School", second.loginId + "|" + second.studentId + "|"
                + second.studentName + "|" + second.className + "|" + second.sectionName + "|" + second.institutionName);
    }

    @Test
    public void emptyFieldsShowTheirErrorAndSendNothing() throws Exception {
        LoginActivity login = logIn("", "secret1");
        assertEquals("Invalid username", ((EditText) login.findViewById(R.id.login_userId)).getError().toString());

        // This is a fresh LoginActivity, so only the password error is checked here.
        login = logIn(TWO_PUPILS, "");
        assertEquals("Enter password", ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        // No dialog in either attempt means neither attempt started a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedOrUnreachableLoginToasts() throws Exception {
        LoginActivity login = logIn(TWO_PUPILS, "wrong");
        waitUntil(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // The concatenation is empty only if both fields were cleared after the refusal.
        assertEquals("", text(login, R.id.login_userId) + text(login, R.id.login_password));

        // With the PortalStub closed, the proxy connection fails; the app reports this as no
        // connection and leaves the login screen open.
        portal.close();
        login = logIn(TWO_PUPILS, "secret1");
        waitUntil(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void requestAccessOpensExternalPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_new_user).performClick();
        assertOpensPage(login, WebViewExternalActivity.class, "Request Access", "http://parents-portal.example/mw/user/requestaccess?");
    }

    @Test
    public void loggedInStartOpensHomeWherePupilIsChosen() throws Exception {
        HomeActivity home = logInAndComeBack(TWO_PUPILS, "secret1");
        Spinner spinner = home.findViewById(R.id.home_student_spinner);
        assertEquals(2, spinner.getCount());
        // Each entry is name, class and section, each followed by a comma and a space.
        assertEquals("Asha Kumari, VI, A, ", spinner.getItemAtPosition(0));
        assertEquals("Ravi Kumar, IV, B, ", spinner.getItemAtPosition(1));

        spinner.setSelection(1);
        // Idling runs the selection callback, which stores the second pupil's LoginId.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9002", context.getSharedPreferences("FCM_STUD_LOGIN", Context.MODE_PRIVATE).getString("loginid", null));
    }

    @Test
    public void tileOpensPortalPageForChosenPupil() throws Exception {
        HomeActivity home = logInAndComeBack(TWO_PUPILS, "secret1");
        ((Spinner) home.findViewById(R.id.home_student_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.home_grid_view);
        // Builds the third tile straight from the adapter, with no recycled view.
        View tile = grid.getAdapter().getView(2, null, grid);
        assertEquals("Homework", ((TextView) tile.findViewById(R.id.grid_textView)).getText().toString());
        assertTrue(((ImageView) tile.findViewById(R.id.grid_imageview)).getDrawable() != null);

        grid.performItemClick(tile, 2, 0);
        // The page carries the chosen pupil's LoginId, 9002, not the first pupil's 9001.
        assertOpensPage(home, WebViewActivity.class, "Homework", "https://parents-portal.example/mw/user/mwhomework?LoginId=9002");
        assertFalse(ShadowLog.getLogs().toString().contains("9002"));
    }

    @Test
    public void logoutShowsLoginAndNextLoginReplacesPupils() throws Exception {
        HomeActivity home = logInAndComeBack(TWO_PUPILS, "secret1");
        home.findViewById(R.id.toolbar_logout).performClick();

        assertTrue(home.isFinishing());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the logout intent, this login screen stays open instead of moving on to home
        // as the launch in logInAndComeBack does. It still shows the last login id.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(TWO_PUPILS, text(login, R.id.login_userId));

        // Logging in with another id replaces the two stored pupils with one.
        home = logInAndComeBack(ONE_PUPIL, "secret2");
        Spinner spinner = home.findViewById(R.id.home_student_spinner);
        assertEquals(1, spinner.getCount());
        assertEquals("Meena Devi, VIII, C, ", spinner.getItemAtPosition(0));
    }

    private LoginActivity logIn(String userId, String password) {
        // Returns right after the click without waiting for any answer; callers do their own
        // waiting.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_userId)).setText(userId);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in, then starts the app again from its launcher, which opens home. */
    private HomeActivity logInAndComeBack(String userId, String password) throws Exception {
        LoginActivity login = logIn(userId, password);
        // A finishing login screen is the sign that the login succeeded.
        waitUntil(login::isFinishing);
        // While logged in, a new launch finishes at once and starts HomeActivity.
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Runs work the home screen posted during setup before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen that the activity started shows the title and loads the URL in its WebView. */
    private static void assertOpensPage(Activity from, Class<? extends WebViewActivity> screen, String title, String url) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next
        // activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(title, page.getSupportActionBar().getTitle());
        // The WebView is the content frame's first child, because WebViewActivity passes it to
        // setContentView.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the last URL given to loadUrl; nothing is fetched.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    /** Lets the main looper run the background requests' answers until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 500 rounds of 10 ms, about 5 seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs callbacks the background threads have posted, such as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

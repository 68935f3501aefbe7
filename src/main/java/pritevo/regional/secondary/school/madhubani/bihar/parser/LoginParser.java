/*
 * Logs a student in through a two-stage pipeline. userLogin sends a GET request through
 * AsyncLoader, and the loader's data callback passes the response to this AsyncTask's execute.
 * doInBackground then parses a JSON array into LoginModel records on a worker thread, and
 * onPostExecute reports the outcome to the listener on the main thread. The loginModelArrayList
 * and msg fields carry results from the worker step to the reporting step, and AsyncTask allows
 * one execute per instance, so each instance serves one login.
 */
package pritevo.regional.secondary.school.madhubani.bihar.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritevo.regional.secondary.school.madhubani.bihar.helper.AsyncLoader;
import pritevo.regional.secondary.school.madhubani.bihar.model.LoginModel;

public class LoginParser extends AsyncTask<String, Void, Boolean> implements AsyncLoader.Listener {

    private static final String METHOD_LOGIN = "https://portal.example/MobileApp/User/Service?";
    private AsyncLoader asyncLoader;
    private Context context;
    private String msg;
    /**
     * Null until doInBackground runs; a partly filled list is discarded when a later entry fails.
     */
    ArrayList<LoginModel> loginModelArrayList;

    /**
     * *** Interface of loginParser **
     */
    public interface LoginParserListener {

        void loginParserDidReceiveData(ArrayList<LoginModel> loginForm);

        void loginParserDidReceivedConnectionError(AsyncLoader.Status status);

        void loginParserDidReceivedProcessingError(String message);
    }

    /**
     * Optional; when it is null, every result is dropped silently.
     */
    public LoginParserListener loginParserListener;

    public void setLoginParserListener(LoginParserListener loginParserListener) {
        this.loginParserListener = loginParserListener;
    }

    public LoginParser(Context context) {
        this.context = context;
    }

    public void userLogin(String username, String password) {
        asyncLoader = new AsyncLoader(AsyncLoader.RequestMethod.GET_HEADER);
        // Only the credentials are URL-encoded; sid and InstId are sent as written. The listener
        // is attached after the request is started.
        asyncLoader.executeRequest(METHOD_LOGIN + "loginid=" + encode(username) + "&loginpwd=" + encode(password) + "&sid=1&InstId=1647|1648");
        asyncLoader.setListener(this);
    }

    // Encodes a query value so special characters cannot alter the request
    private static String encode(String value) {
        // String.valueOf turns a null argument into the text "null" instead of throwing.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this path falls back to the raw
            // value.
            return String.valueOf(value);
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Succeeds only if every entry has ServiceStatus "100". For example, in
        // [{"ServiceStatus":"100"},{"ServiceStatus":"0"}] the first entry is added, and the second
        // sets msg and returns false. An empty array "[]" returns true with an empty list.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(strings[0]);
            loginModelArrayList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // optString returns "" for a missing key, so an entry without a status counts as a
                // failed login.
                if (jsonObject.optString("ServiceStatus").equals("100")) {
                    LoginModel loginModel = new LoginModel();
                    loginModel.loginId = jsonObject.optString("LogInId");
                    loginModel.studentId = jsonObject.optString("StudId");
                    loginModel.studentName = jsonObject.optString("StudentName");
                    loginModel.className = jsonObject.optString("ClassName");
                    loginModel.sectionName = jsonObject.optString("SectionName");
                    loginModel.institutionName = jsonObject.optString("InstName");
                    loginModelArrayList.add(loginModel);
                } else {
                    msg = "Invalid username or password";
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // msg is not set on this path, so the processing-error callback receives whatever msg
            // already holds, null on a new instance.
            return false;
        }
        return true;
    }

    @Override
    public void didReceivedError(AsyncLoader.Status status) {
        // Connection failures reach the listener directly from the loader and never start the
        // AsyncTask.
        if (loginParserListener != null) {
            loginParserListener.loginParserDidReceivedConnectionError(status);
        }
    }

    @Override
    public void didReceivedData(byte[] bytes) {
        // Decodes the bytes with the platform's default charset.
        String result = new String(bytes);
        Log.v("LOGINPARSER", "didReceivedData is " + bytes.length + " bytes");
        // A second execute on the same instance throws IllegalStateException, so a new LoginParser
        // is needed per attempt.
        execute(result);
    }

    @Override
    public void didReceivedProgress(Double aDouble) {
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (loginParserListener != null) {
            if (isSuccess) {
                loginParserListener.loginParserDidReceiveData(loginModelArrayList);
            } else {
                loginParserListener.loginParserDidReceivedProcessingError(msg);
            }
        }
    }
}

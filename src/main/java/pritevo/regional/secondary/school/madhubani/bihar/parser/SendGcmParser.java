/*
 * Reports the device's push token and IMEI to the server for a logged-in user, using the same
 * loader-then-AsyncTask flow as the login parser. sendGCMDetails builds and starts a GET request.
 * didReceivedData logs the body and passes it to execute. doInBackground ignores the body and
 * returns true, so any response that arrives is reported as success. Only loader failures reach
 * the connection-error callback.
 */
package pritevo.regional.secondary.school.madhubani.bihar.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import pritevo.regional.secondary.school.madhubani.bihar.helper.AsyncLoader;

public class SendGcmParser extends AsyncTask<String, Void, Boolean> implements AsyncLoader.Listener {
    private static final String METHOD_SEND_GCM = "https://portal.example/MobileApp/User/Service?";
    private AsyncLoader asyncLoader;
    private Context context;
    private String msg;

    /**
     * *** Interface of sendGcmParser **
     */
    public interface GCMParserListener {

        void gcmParserDidReceiveData(Boolean aBoolean);

        void gcmParserDidReceivedConnectionError(AsyncLoader.Status status);

        void gcmParserDidReceivedProcessingError(String message);
    }

    public GCMParserListener gcmParserListener;

    public void setGcmParserListener(GCMParserListener gcmParserListener) {
        this.gcmParserListener = gcmParserListener;
    }

    public SendGcmParser(Context context) {
        this.context = context;
    }

    /**
     * userdetails must hold at least one element; index 0 is sent as the login id, and all values
     * are appended as given.
     */
    public void sendGCMDetails(ArrayList<String> userdetails, String Gcmid, String imei_no) {
        asyncLoader = new AsyncLoader(AsyncLoader.RequestMethod.GET_HEADER);
        Log.d("Hello", METHOD_SEND_GCM + "sid=16");
        asyncLoader.executeRequest(METHOD_SEND_GCM + "loginid=" + userdetails.get(0) + "&imeino=" + imei_no + "&deviceid=" + Gcmid + "&sid=16");
        asyncLoader.setListener(this);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // The response text in strings[0] is not inspected.
        return true;
    }

    @Override
    public void didReceivedError(AsyncLoader.Status status) {
        if (gcmParserListener != null) {
            gcmParserListener.gcmParserDidReceivedConnectionError(status);
        }
    }

    @Override
    public void didReceivedData(byte[] bytes) {
        String result = new String(bytes);
        Log.v("GCM PARSER", "didReceivedData is " + result);
        // Allowed once per instance, so each registration needs a new SendGcmParser.
        execute(result);
    }

    @Override
    public void didReceivedProgress(Double aDouble) {

    }
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (gcmParserListener != null) {
            if (aBoolean) {
                gcmParserListener.gcmParserDidReceiveData(aBoolean);
            } else {
                gcmParserListener.gcmParserDidReceivedProcessingError("try again");
            }
        }
    }
}

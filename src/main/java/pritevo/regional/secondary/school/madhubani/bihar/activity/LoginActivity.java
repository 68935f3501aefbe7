/*
 * Handles parent sign-in: if a login flag is already saved, it forwards straight to HomeActivity;
 * otherwise it shows a user id and password form. A valid submission runs LoginParser behind a
 * blocking progress dialog. On success, the returned student records are saved through DBHelper
 * and the login flag and typed user id are stored. The students' login ids are then sent with the
 * Firebase token via SendGcmParser, and the dashboard opens in WebViewActivity for the first
 * record. Connection and processing errors dismiss the dialog and show a toast; a processing error
 * also clears both fields.
 */
package pritevo.regional.secondary.school.madhubani.bihar.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import pritevo.regional.secondary.school.madhubani.bihar.R;
import pritevo.regional.secondary.school.madhubani.bihar.constants.PreferenceManager;
import pritevo.regional.secondary.school.madhubani.bihar.helper.AsyncLoader;
import pritevo.regional.secondary.school.madhubani.bihar.helper.DBHelper;
import pritevo.regional.secondary.school.madhubani.bihar.model.LoginModel;
import pritevo.regional.secondary.school.madhubani.bihar.parser.LoginParser;
import pritevo.regional.secondary.school.madhubani.bihar.parser.SendGcmParser;

public class LoginActivity extends AppCompatActivity
{
    private static final String LOGIN_ACTIVITY = "LOGIN_ACTIVITY";
    EditText userIdEditText, passwordEditText;
    Button loginButton, signupButton;
    private final int PERMISSION_REQUEST_CODE = 100;
    String loginId = "";
    /**
     * Firebase token read by the latest sendGCMToServer call; it may be null.
     */
    String registrationId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so that a logged-in user never sees the form; the return
        // keeps initializeViews from running on a finishing activity.
        if (PreferenceManager.getBooleanForKey(this, "is_login"))
        {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        initializeViews();

    }

    private void initializeViews()
    {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // setStatusBarColor exists only from API 21, hence the version guard; translucent status
        // must be cleared and bar-background drawing enabled for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }

        userIdEditText = findViewById(R.id.login_userId);
        passwordEditText = findViewById(R.id.login_password);

        // Prefills the user id saved on the last successful login, so only the password has to be
        // typed.
        userIdEditText.setText(PreferenceManager.getLastLoginId(this));
        userIdEditText.setRawInputType(Configuration.KEYBOARD_12KEY);
        loginButton = findViewById(R.id.login_button);
        signupButton = findViewById(R.id.login_new_user);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // validate marks the first empty field and stops there, so no request is sent
                // while either field is blank.
                if (validate())
                {
                    final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
                    progressDialog.setMessage("Logging in");
                    // Not cancelable, so the form cannot be resubmitted until a callback dismisses
                    // the dialog; each of the three callbacks dismisses it first.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    LoginParser loginParser = new LoginParser(LoginActivity.this);
                    loginParser.userLogin(userIdEditText.getText().toString(), passwordEditText.getText().toString());
                    loginParser.setLoginParserListener(new LoginParser.LoginParserListener()
                    {
                        @Override
                        public void loginParserDidReceiveData(ArrayList<LoginModel> data)

                        {
                            progressDialog.dismiss();
                            // Records are persisted before navigating so that HomeActivity can
                            // later rebuild its student spinner from the database.
                            DBHelper dbHelper = new DBHelper(LoginActivity.this);
                            dbHelper.addLoginDetails(data);
                            // Setting is_login makes the next onCreate skip the form and go to
                            // HomeActivity.
                            PreferenceManager.saveBooleanForKey(LoginActivity.this, "is_login", true);
                            PreferenceManager.saveLoginId(userIdEditText.getText().toString(), LoginActivity.this);
                            // Collects the login id of each returned student so that one
                            // registration call covers all of them.
                            ArrayList<String> loginIdArrayList = new ArrayList<String>();
                            for (int i = 0; i < data.size(); i++)
                            {
                                loginIdArrayList.add(data.get(i).loginId);
                            }
                            sendGCMToServer(loginIdArrayList);


                            // Stores the first record's id under the same key that HomeActivity's
                            // spinner writes, so the preference holds the active student's id;
                            // this callback therefore expects at least one record.
                            SharedPreferences sharedPreferences = getSharedPreferences("FCM_STUD_LOGIN", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString("loginid", data.get(0).loginId);
                            editor.commit();

                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            Log.d("HomeActivity", "https://parents-portal.example/mw/user/mwdashboard?LoginId=" + loginId);
                            // The dashboard URL uses the first record's id, e.g. id 42 gives
                            // .../mwdashboard?LoginId=42.
                            intent.putExtra("URL", "https://parents-portal.example/mw/user/mwdashboard?LoginId=" + data.get(0).loginId);
                            intent.putExtra("TITLE", "dashboard");
                            startActivity(intent);
                            // Finishing removes the form from the back stack, so Back from the
                            // dashboard does not return to it.
                            LoginActivity.this.finish();
                        }

                        @Override
                        public void loginParserDidReceivedConnectionError(AsyncLoader.Status status)
                        {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void loginParserDidReceivedProcessingError(String errorMessage)
                        {
                            progressDialog.dismiss();
                            // Both fields are cleared on a processing error, whereas a connection
                            // error leaves them filled for a retry.
                            userIdEditText.getText().clear();
                            passwordEditText.getText().clear();
                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The access-request page opens in WebViewExternalActivity rather than the
                // WebViewActivity used after login.
                Intent intent = new Intent(LoginActivity.this, WebViewExternalActivity.class);
                intent.putExtra("URL","http://parents-portal.example/mw/user/requestaccess?");
                intent.putExtra("TITLE", "Request Access");
                startActivity(intent);
            }
        });

    }

    /**
     * Checks the user id first and then the password, returning false at the first empty one;
     * whitespace-only input counts as filled.
     */
    private boolean validate()
    {
        if (userIdEditText.getText().toString().equals(""))
        {
            userIdEditText.setError("Invalid username");
            return false;
        } else if (passwordEditText.getText().toString().equals(""))
        {
            passwordEditText.setError("Enter password");
            return false;
        } else
            return true;
    }


    private void sendGCMToServer(final ArrayList<String> loginIdArrayList)
    {
        // getToken returns null while Firebase has not yet produced a token; the value is passed
        // on unchanged either way.
        registrationId = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token arrived, not the token itself.
        System.out.println("Registration id is-----------" + (registrationId != null ? "received" : "null"));
        Log.d("", "Hello" + (registrationId != null ? "received" : "null"));

        SendGcmParser gcmAsyncTask = new SendGcmParser(this);
        // Sends the whole id list and the token in one call, with the literal "NA" as the third
        // argument.
        gcmAsyncTask.sendGCMDetails(loginIdArrayList, registrationId, "NA");
    }

}

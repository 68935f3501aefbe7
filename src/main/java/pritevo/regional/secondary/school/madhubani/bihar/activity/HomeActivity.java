/*
 * Shows the home screen for a logged-in parent: a spinner of students read from the local database
 * and a grid of portal sections. Choosing a student stores that student's login id both in a field
 * and under the "loginid" key of the "FCM_STUD_LOGIN" preferences. Tapping a grid cell opens
 * WebViewActivity on a portal URL built from that id. The logout icon clears the saved login and
 * returns to LoginActivity. The student list is loaded in onCreate before initializeViews runs,
 * because the spinner labels and the selection listener both index into it.
 */
package pritevo.regional.secondary.school.madhubani.bihar.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pritevo.regional.secondary.school.madhubani.bihar.R;
import pritevo.regional.secondary.school.madhubani.bihar.adapter.HomeGridAdapter;
import pritevo.regional.secondary.school.madhubani.bihar.constants.PreferenceManager;
import pritevo.regional.secondary.school.madhubani.bihar.helper.DBHelper;
import pritevo.regional.secondary.school.madhubani.bihar.model.LoginModel;

public class HomeActivity extends AppCompatActivity
{

    /**
     * Student records from DBHelper; spinner positions map one-to-one onto this list, because the
     * labels are built from it in the same order.
     */
    ArrayList<LoginModel> loginModelArrayList;
    Spinner spinner;
    GridView gridView;
    ImageView logoutIcon;
    static final String COMMA_SEPARATOR = ", ";
    /**
     * Login id of the currently selected student; it is set only by the spinner listener and is
     * appended to every grid URL.
     */
    String loginId;

    String extra = "";
    TextView studentDetailsTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        DBHelper dbHelper = new DBHelper(this);
        loginModelArrayList = dbHelper.getDetails();
        initializeViews();
    }

    private void initializeViews()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ArrayList<String> listOfString = new ArrayList<String>();
        // Builds one label per record and ends each label with the separator as well, e.g. name N,
        // class 7, section B gives "N, 7, B, ".
        for (int i = 0; i < loginModelArrayList.size(); i++)
        {
            listOfString.add(loginModelArrayList.get(i).studentName
                    + COMMA_SEPARATOR +
                    loginModelArrayList.get(i).className
                    + COMMA_SEPARATOR +
                    loginModelArrayList.get(i).sectionName
                    + COMMA_SEPARATOR);
        }

        spinner = findViewById(R.id.home_student_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, listOfString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Spinner positions match list indices, so the position picks the matching record;
                // a Spinner also reports its initial selection this way.
                loginId = loginModelArrayList.get(position).loginId;

                SharedPreferences sharedPreferences = getSharedPreferences("FCM_STUD_LOGIN", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("loginid", loginId);
                // commit writes synchronously, so the preference file holds the last chosen
                // student's id once the listener returns.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Both arrays are indexed by grid position, so they must list sections in the same order
        // as the grid_array that HomeGridAdapter displays.
        final String[] urlArray = getResources().getStringArray(R.array.url_array);
        final String[] gridName = getResources().getStringArray(R.array.grid_array);

        gridView = findViewById(R.id.home_grid_view);
        gridView.setAdapter(new HomeGridAdapter(HomeActivity.this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                Log.d("HomeActivity", "https://parents-portal.example/mw/user/" + urlArray[position]);
                // The URL is base + section path + "?LoginId=" + current id, e.g. path x with id
                // 42 gives .../mw/user/x?LoginId=42.
                intent.putExtra("URL", "https://parents-portal.example/mw/user/" + urlArray[position] + "?LoginId=" + loginId);
                intent.putExtra("TITLE", gridName[position]);
                startActivity(intent);
            }
        });


        logoutIcon = findViewById(R.id.toolbar_logout);
        logoutIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logoutIcon.startAnimation(AnimationUtils.loadAnimation(HomeActivity.this,R.anim.icon_click));
                // The saved login is cleared before LoginActivity starts, because LoginActivity
                // forwards straight back here while the "is_login" flag is set; finish removes
                // this screen from the back stack.
                PreferenceManager.clearLogin(HomeActivity.this);
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }

    /**
     * Only defers to the superclass, so the spinner and grid are not rebuilt on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}

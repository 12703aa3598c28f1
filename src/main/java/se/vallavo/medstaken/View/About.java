/*
 * Shows the about screen: fills in a version line, wires the toolbar's navigation icon to normal
 * back handling, and makes an image button open the app whose package name is held in SWISH, but
 * only after checking that the package is installed.
 */
package se.vallavo.medstaken.View;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import se.vallavo.medstaken.R;

public class About extends AppCompatActivity {
    private final String SWISH = "se.bankgirot.swish";


    /**
     * Asks the package manager for the package's info. The lookup throws NameNotFoundException
     * when the package is absent; that exception is caught, reported to the user with a short
     * toast and turned into a false result.
     */
    protected boolean isAppInstalled(Context context, String packageName){
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "Swish not present on your device", Toast.LENGTH_SHORT).show();
        }
        return installed;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_version)).setText(String.format(getString(R.string.version), "1.0", 1));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Custom icon for the back key
        toolbar.setNavigationIcon(R.drawable.ic_menu_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //This allows the back key to function
                onBackPressed();
            }
        });

        ImageButton swishImage = (ImageButton) findViewById(R.id.swish_image);
        swishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The installation check comes first, so a launch intent is only requested for a
                // package the device has. When the package is missing, the user has already seen
                // the toast from isAppInstalled.
                if (isAppInstalled(getBaseContext(), SWISH)) {
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(SWISH);
                    startActivity(LaunchIntent);
                }
            }
        });
    }
}

/*
 * Shows the static help screen from its layout and makes the toolbar's custom back icon close it
 * through the normal back handling, the same way as the about screen.
 */
package se.vallavo.medstaken.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import se.vallavo.medstaken.R;

public class Help extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Custom icon for the back key
        toolbar.setNavigationIcon(R.drawable.ic_menu_back_white);
        // Without this listener the navigation icon would only be drawn and would do nothing when
        // tapped.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //This allows the back key to function
                onBackPressed();
            }
        });
    }
}

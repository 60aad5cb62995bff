/*
 * onCreate inflates the shared help layout, puts whatever getText returns into its text view, and
 * turns on the action bar's Up arrow, which finishes the screen. Subclasses only override getText.
 */
package org.calbetec.bubblelevelpro;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Text screen on how the level works. The other text screens extend it with their own text.
 */
public class ActivityLevelHelp extends AppCompatActivity {

    /**
     * Called once from onCreate, after the layout is set. Subclasses return their own string here.
     */
    protected String getText() {
        return getString(R.string.level_help_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.help_text)).setText(getText());

        // getSupportActionBar returns null when the theme has no action bar, so Up is only turned
        // on when there is one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) closes the screen like Back. Other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

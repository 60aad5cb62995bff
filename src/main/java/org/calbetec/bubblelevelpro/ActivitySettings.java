/*
 * Lets the user view and change the app's stored preferences, highlighting the active choice for
 * each option. initViews fetches the Settings instance, wires each icon and switch to a listener,
 * then paints every control from the stored values. Each handler writes the new value to settings
 * first and then calls the matching update method, so the highlight or label always follows the
 * stored value rather than the click. The other rows open further activities, the store listing or
 * a web page, and the options menu offers a share link and a back action.
 */
package org.calbetec.bubblelevelpro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.EMode;

public class ActivitySettings extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener  {

    private Settings settings;
    private ShareActionProvider shareProvider;
    //rotate
    private ImageView originTopIcon;
    private ImageView originRightIcon;
    private ImageView originBottomIcon;
    private ImageView originLeftIcon;
    private ImageView currentOriginIcon;
    //ruler
    private ImageView rulerTopIcon;
    private ImageView rulerRightIcon;
    private ImageView rulerBottomIcon;
    private ImageView rulerLeftIcon;
    //mode
    private ImageView onePointIcon;
    private ImageView twoPointIcon;
    private ImageView threePointIcon;
    private ImageView fourPointIcon;
    private ImageView currentPointIcon;
    //button
    private SwitchButton gridSwitch;
    private SwitchButton accuracySwitch;
    private SwitchButton soundSwitch;
    private SwitchButton levelRulerSwitch;
    private SwitchButton economicSwitch;
    private SwitchButton measurementSwitch;

    private TextView measureText;

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so callers
     * can try a fallback or show a message.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the privacy policy page in a browser, or shows a short toast if nothing can open it.
     */
    private void openWebsite() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("https://developer.example/privacy"));
        if (!tryStartActivity(myIntent)) {
            Toast.makeText(getApplicationContext(), "Could not open a webbrowser.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store app's market: scheme first and then reuses the same intent with the web
     * store address; the toast appears only when both attempts fail.
     */
    private void openMarket() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
        if (!tryStartActivity(myIntent)) {
            myIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            if (!tryStartActivity(myIntent)) {
                Toast.makeText(getApplicationContext(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The shared text is the store web address for this app's package name.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
        return shareIntent;
    }

    /**
     * Must run after setContentView, since every findViewById here expects the settings layout to
     * be loaded.
     */
    private void initViews() {

        // Every later read and write in this activity goes through this one instance.
        settings = Settings.getInstance(this);

        //rotate
        View.OnClickListener onOriginClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOriginClick(v);
            }
        };
        originTopIcon = findViewById(R.id.origin_0);
        originTopIcon.setOnClickListener(onOriginClick);
        originRightIcon = findViewById(R.id.origin_90);
        originRightIcon.setOnClickListener(onOriginClick);
        originBottomIcon = findViewById(R.id.origin_180);
        originBottomIcon.setOnClickListener(onOriginClick);
        originLeftIcon = findViewById(R.id.origin_270);
        originLeftIcon.setOnClickListener(onOriginClick);

        //ruler
        View.OnClickListener onRulerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRulerClick(v);
            }
        };
        rulerTopIcon = findViewById(R.id.ruler_top);
        rulerTopIcon.setOnClickListener(onRulerClick);
        rulerRightIcon = findViewById(R.id.ruler_right);
        rulerRightIcon.setOnClickListener(onRulerClick);
        rulerBottomIcon = findViewById(R.id.ruler_bottom);
        rulerBottomIcon.setOnClickListener(onRulerClick);
        rulerLeftIcon = findViewById(R.id.ruler_left);
        rulerLeftIcon.setOnClickListener(onRulerClick);

        //point mode
        View.OnClickListener onPointClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPointClick(v);
            }
        };
        onePointIcon = findViewById(R.id.one_point);
        onePointIcon.setOnClickListener(onPointClick);
        twoPointIcon = findViewById(R.id.two_points);
        twoPointIcon.setOnClickListener(onPointClick);
        threePointIcon = findViewById(R.id.three_points);
        threePointIcon.setOnClickListener(onPointClick);
        fourPointIcon = findViewById(R.id.four_points);
        fourPointIcon.setOnClickListener(onPointClick);

        // Plain click rows share this activity's onClick, which switches on the view id.
        findViewById(R.id.calibration_ruler).setOnClickListener(this);
        gridSwitch = findViewById(R.id.switch_grid);
        gridSwitch.setOnCheckedChangeListener(this);
        gridSwitch.setChecked(settings.isRulerGrid());

        findViewById(R.id.calibration_level).setOnClickListener(this);
        accuracySwitch = findViewById(R.id.switch_accuracy);
        accuracySwitch.setOnCheckedChangeListener(this);
        // setSwitchState both syncs the switch and swaps the row's on/off icon, which plain
        // setChecked would not do.
        setSwitchState(settings.isLevelAccurateTenth(), accuracySwitch, R.id.iv_accuracy, R.drawable.ic_settings_level_accuracy_on, R.drawable.ic_settings_level_accuracy_off);

        soundSwitch = findViewById(R.id.switch_sound);
        soundSwitch.setOnCheckedChangeListener(this);
        setSwitchState(settings.isLevelSound(),soundSwitch, R.id.iv_audio, R.drawable.ic_settings_level_sound_on, R.drawable.ic_settings_level_sound_off);

        levelRulerSwitch = findViewById(R.id.switch_level_show_ruler);
        levelRulerSwitch.setOnCheckedChangeListener(this);
        levelRulerSwitch.setChecked(settings.isLevelShowRuler());

        findViewById(R.id.level_help).setOnClickListener(this);

        economicSwitch = findViewById(R.id.switch_economic);
        economicSwitch.setOnCheckedChangeListener(this);
        economicSwitch.setChecked(settings.isEco());

        measureText = findViewById(R.id.text_measure);
        // The measurement switch gets its state from updateMeasureText below rather than here.
        measurementSwitch = findViewById(R.id.switch_measurement);
        measurementSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.language).setOnClickListener(this);

        findViewById(R.id.about).setOnClickListener(this);

        findViewById(R.id.rate).setOnClickListener(this);

        findViewById(R.id.private_policy).setOnClickListener(this);

        // Paints all selectors once from the stored settings; later calls come only from the click
        // handlers.
        updateOriginSelection();
        updateRulerSelection();
        updatePointSelection();
        updateMeasureText();
    }

    /**
     * Checked means inch and unchecked means centimetre, the same mapping onCheckedChanged uses
     * when writing the setting back.
     */
    private void updateMeasureText(){
        if(settings.getMeasure() == EMeasure.INCH){
            measureText.setText(getString(R.string.inch));
            measurementSwitch.setChecked(true);
        } else if(settings.getMeasure() == EMeasure.CM){
            measureText.setText(getString(R.string.cm));
            measurementSwitch.setChecked(false);
        }
    }

    /**
     * Origin is exclusive: the previously highlighted icon is reset to the disabled colour before
     * the new one is marked active. On the first call currentOriginIcon is still null, so there is
     * nothing to reset.
     */
    private void updateOriginSelection(){
        if(settings == null){
            return;
        }
        if(currentOriginIcon != null){
            currentOriginIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
        switch (settings.getRotateOrigin()){
            case TOP:
                currentOriginIcon = originTopIcon;
                break;
            case RIGHT:
                currentOriginIcon = originRightIcon;
                break;
            case BOTTOM:
                currentOriginIcon = originBottomIcon;
                break;
            case LEFT:
                currentOriginIcon = originLeftIcon;
                break;
        }
        currentOriginIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
    }

    /**
     * Same exclusive highlighting as the origin row, keyed on the stored ruler mode instead of the
     * rotate origin.
     */
    private void updatePointSelection(){
        if(settings == null){
            return;
        }
        if(currentPointIcon != null){
            currentPointIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
        switch (settings.getRulerMode()){
            case ONEPOINT:
                currentPointIcon = onePointIcon;
                break;
            case TWOPOINT:
                currentPointIcon = twoPointIcon;
                break;
            case THREEPOINT:
                currentPointIcon = threePointIcon;
                break;
            case FOURPOINT:
                currentPointIcon = fourPointIcon;
                break;
        }
        currentPointIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
    }

    /**
     * Unlike origin and mode, each ruler side is an independent flag, so any number of the four
     * icons can be active at once and each is painted on its own.
     */
    private void updateRulerSelection(){
        if(settings.isRulerShowTop()){
            rulerTopIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
        } else {
            rulerTopIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
        if(settings.isRulerShowRight()){
            rulerRightIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
        } else {
            rulerRightIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
        if(settings.isRulerShowBottom()){
            rulerBottomIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
        } else {
            rulerBottomIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
        if(settings.isRulerShowLeft()){
            rulerLeftIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.ruler_icon_active));
        } else {
            rulerLeftIcon.setBackgroundColor(ContextCompat.getColor(this, R.color.disable));
        }
    }

    /**
     * Stores the origin for the clicked icon, then repaints; for example tapping originRightIcon
     * stores RIGHT, greys the old icon and highlights the right one.
     */
    private void onOriginClick(View v){
        if(originTopIcon == v){
            settings.setRotateOrigin(EPosition.TOP);
        } else if (originRightIcon == v){
            settings.setRotateOrigin(EPosition.RIGHT);
        } else if(originBottomIcon == v){
            settings.setRotateOrigin(EPosition.BOTTOM);
        } else if(originLeftIcon == v){
            settings.setRotateOrigin(EPosition.LEFT);
        }
        updateOriginSelection();
    }

    private void onPointClick(View v){
        if(onePointIcon == v){
            settings.setRulerMode(EMode.ONEPOINT);
        } else if(twoPointIcon == v){
            settings.setRulerMode(EMode.TWOPOINT);
        } else if(threePointIcon == v){
            settings.setRulerMode(EMode.THREEPOINT);
        } else if(fourPointIcon == v){
            settings.setRulerMode(EMode.FOURPOINT);
        }
        updatePointSelection();
    }

    /**
     * Each tap flips only the tapped side: if the top ruler is shown, tapping the top icon hides
     * it and leaves the other three unchanged.
     */
    private void onRulerClick(View v){
        if(rulerTopIcon == v){
            settings.setRulerShowTop(!settings.isRulerShowTop());
        } else if (rulerRightIcon == v){
            settings.setRulerShowRight(!settings.isRulerShowRight());
        } else if(rulerBottomIcon == v){
            settings.setRulerShowBottom(!settings.isRulerShowBottom());
        } else if(rulerLeftIcon == v){
            settings.setRulerShowLeft(!settings.isRulerShowLeft());
        }
        updateRulerSelection();
    }

    /**
     * setChecked is called only when the value differs from the switch, so a call made from inside
     * onCheckedChanged, where they already match, just updates the icon. The icon is set every
     * time.
     */
    private void setSwitchState(boolean value, SwitchButton button, int imageId, int onRes, int offRes){
        if(value != button.isChecked()){
            button.setChecked(value);
        }
        ImageView img = findViewById(imageId);
        img.setImageResource(value ? onRes : offRes);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case persists the new state; only accuracy, sound and measurement also refresh
        // something on screen.
        switch (buttonView.getId()){
            case R.id.switch_grid:
                settings.setRulerGrid(isChecked);
                break;
            case R.id.switch_accuracy:
                settings.setLevelAccurateTenth(isChecked);
                setSwitchState(isChecked, accuracySwitch, R.id.iv_accuracy, R.drawable.ic_settings_level_accuracy_on, R.drawable.ic_settings_level_accuracy_off);
                break;
            case R.id.switch_sound:
                settings.setLevelSound(isChecked);
                // The icon is driven by the value read back from settings, not by isChecked
                // directly.
                setSwitchState(settings.isLevelSound(),soundSwitch, R.id.iv_audio, R.drawable.ic_settings_level_sound_on, R.drawable.ic_settings_level_sound_off);
                break;
            case R.id.switch_level_show_ruler:
                settings.setLevelShowRuler(isChecked);
                break;
            case R.id.switch_measurement:
                // For example, turning the switch on stores INCH and updateMeasureText then shows
                // the inch label.
                settings.setMeasure(isChecked ? EMeasure.INCH: EMeasure.CM);
                updateMeasureText();
                break;
            case R.id.switch_economic:
                settings.setEco(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that only pick a target fall through to the shared openActivity call at the end;
        // every other case returns early.
        Class activity = null;
        // Default exit animation, replaced only for the about screen.
        int animId = R.anim.left_out;
        switch (v.getId()){
            case R.id.calibration_level:
                // Both calibration screens open with the up-in animation instead of the default.
                Utils.openActivity(this, ActivityCalibrationLevel.class, R.anim.activity_up_in, R.anim.hide);
                return;
            case R.id.calibration_ruler:
                Utils.openActivity(this, ActivityCalibrationRuler.class, R.anim.activity_up_in, R.anim.hide);
                return;
            case R.id.level_help:
                activity = ActivityLevelHelp.class;
                break;
            case R.id.language:
                activity = ActivityLanguage.class;
                break;
            case R.id.about:
                activity = ActivityAbout.class;
                animId = R.anim.right_out;
                break;
            case R.id.rate:
                openMarket();
                return;
            case R.id.private_policy:
                openWebsite();
                return;
            default:
                return;
        }
        // Reached only by level help, language and about, so activity is never null here.
        Utils.openActivity(this, activity , animId, R.anim.hide);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Views are wired only after the layout and action bar are set up.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.id_settings_share);
        // The share intent is set as soon as the menu is built, so the share action works on its
        // first use.
        shareProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
        shareProvider.setShareIntent(createShareIntent());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

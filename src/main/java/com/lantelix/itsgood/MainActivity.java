/*
 * Hosts the app's six tabbed screens behind a startup sequence of a welcome image, a terms screen,
 * and then the tab host. setStage moves through stages 0, 1 and 2. onCreate posts the step to 1
 * after a resource-defined delay, and the step to 2 comes from the agree button or from a stored
 * preference; the options menu appears only at stage 2. onCreate puts the activity, tab host, menu
 * strip, root frame and help dialog in static fields so static helpers such as selectTab and
 * showDialog can be called from elsewhere, which works only after onCreate has run. Each onResume
 * reads extras from a travel-time or road-camera launch and jumps to the matching tab, and onPause
 * stops what onResume started.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.TrafficSegment;
import com.lantelix.android.itsgood.util.ErrorHandler;
import com.lantelix.android.itsgood.util.PermissionHelper;
import com.lantelix.android.itsgood.util.TipManager;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.android.itsgood.view.HelpDialog;
import com.lantelix.android.itsgood.view.LibHorizontalScrollView;
import com.lantelix.android.itsgood.view.ServerAddressDialog;
import com.lantelix.android.usage.UsageTracker;
import com.lantelix.its.appwidget.ItsGoodWidgetProvider;
import com.lantelix.its.traveltime.TravelTimeRecord;

import java.io.File;
import java.util.Properties;

public class MainActivity extends TabActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * receive from RuadCam 
     */
    protected static boolean fromRoadCam = false;
    
    public Handler uiHandler = new Handler();
    
    private MyApplication app;

    /**
     * 0 means the welcome image, 1 the terms screen and 2 the tabs; onCreateOptionsMenu builds the
     * menu only at 2.
     */
    private int stage = 0;

    private SharedPreferences prefs;

    private LinearLayout welcomeView;
    private LinearLayout termsView;
    private Button agreeButton;
    private Button disagreeButton;
    private TextView termsContent;

    /**
     * Set in onCreate and used as the Context by the static dialog method and by getWidgetCount.
     */
    protected static TabActivity activity;

    private static TabHost tabHost;

    private static LibHorizontalScrollView menuScroll;

    private static FrameLayout mainView;
    
    /**
     * Null while no help dialog exists; its dismiss listener resets it to null, so the next
     * showDialog builds a fresh one.
     */
    private static HelpDialog dialog;
    
    private View slideTabHost;

    /**
     * Agree moves on to the tabs. Disagree stores showTos=true, so the terms show again on the
     * next launch, and then closes the activity.
     */
    private View.OnClickListener agreeDisagreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.agree:
                setStage(2);
                break;
            case R.id.disagree:
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showTos", true);
                editor.commit();
                finish();
                break;
            }
        }
    };

    /**
     * Hides all three layers first and then shows only the one for the new stage. The tab host is
     * made INVISIBLE rather than GONE, so it keeps its space in the layout while hidden. Stage 1
     * calls back into stage 2 when the terms are switched off.
     */
    private void setStage(int stage) {
        this.stage = stage;
        welcomeView.setVisibility(View.GONE);
        termsView.setVisibility(View.GONE);
        slideTabHost.setVisibility(View.INVISIBLE);
        switch (stage) {
        case 0:
            welcomeView.setVisibility(View.VISIBLE);
            File dir = getDir("welcome", Context.MODE_PRIVATE);
            File file = new File(dir, "welcome.jpg");
            // A welcome.jpg in the private "welcome" directory takes priority over the bundled
            // image.
            if (file.isFile()) {
                welcomeView.setBackgroundDrawable(Drawable
                        .createFromPath(file.getAbsolutePath()));
            } else {
                welcomeView.setBackgroundResource(R.drawable.welcome);
                // With no file on disk, the stored "etag" entry is removed as well.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("etag");
                editor.commit();
            }
            TipManager.getInstance(this).showTip(TipManager.desktopTipId);
            break;
        case 1:
            // Defaults to true, so the terms are shown when the preference has never been written.
            boolean showTos = prefs.getBoolean("showTos", true);
            if (showTos) {
                CheckBox showTosCheckBox = (CheckBox) findViewById(R.id.showTos);
                // Unchecking the box stores false, so on the next launch stage 1 passes straight
                // to stage 2.
                showTosCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("showTos", isChecked);
                        editor.commit();
                    }
                });
                String termsText = getResources().getString(R.string.terms_content);
                // Prefixes every line with a tab, so "a\nb" becomes "\ta\n\tb".
                termsText = "\t" + termsText;
                termsText = termsText.replace("\n", "\n\t");
                termsView.setVisibility(View.VISIBLE);
                termsContent.setText(termsText);
            } else {
                setStage(2);
            }
            break;
        case 2:
            // The two startup layers leave the frame and their fields become null. After this,
            // setStage must not run again, because its opening lines touch these views.
            mainView.removeView(welcomeView);
            mainView.removeView(termsView);
            welcomeView = null;
            termsView = null;
            slideTabHost.setVisibility(View.VISIBLE);
            // the action bar asked for the menu before the tabs showed: ask again
            invalidateOptionsMenu();
            break;
        }
        // Requests a collection after every stage change, including the one that releases the
        // welcome views.
        System.gc();
    }

    /**
     * Finds the name's index in UiConstants.activityNames and clicks that item of the menu strip;
     * an unknown name does nothing. Needs menuScroll from onCreate.
     */
    public static void selectTab(String activityName) {
        for (int i=0; i < UiConstants.activityNames.length; i++) {
            if (UiConstants.activityNames[i].equals(activityName)) {
                menuScroll.clickItem(i);
                break;
            }
        }
    }
    
    /**
     * Static so other screens can toggle it; relies on mainView from onCreate.
     */
    public static void setKeepScreenOn(boolean keepScreenOn) {
        mainView.setKeepScreenOn(keepScreenOn);
    }
    
    public static void showDialog(){
    	// Usage counter 12 is incremented on every call, even when the dialog is already open.
    	UsageTracker.incrementCounter(activity, 12);
    	
        if (dialog == null){
        	dialog = new HelpDialog(activity);
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    		    	MainActivity.dialog = null;
    			}
            });
        }
        dialog.show();
        
    }
    
    public static void dismissDialog(){
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Compares the integer in the "newest_version" setting with the installed versionCode. With
     * "42" against 40 it shows a long custom toast, and with "40" it shows nothing. The text comes
     * from "new_version_message", or from a string resource when that setting is missing or empty.
     * Any exception, such as a non-numeric version, is caught and nothing is shown.
     */
    private void checkForUpdate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Properties settings = app.getSettings();
            String newestVersion = settings.getProperty("newest_version");
            if (newestVersion != null) {
                int newestCode = Integer.parseInt(newestVersion);
                if (newestCode > info.versionCode) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_LONG);
                    View view = inflater.inflate(R.layout.new_version, null);
                    String message = settings.getProperty("new_version_message");
                    if (message == null || message.length() == 0) {
                        message = getResources().getString(R.string.new_version);
                    }
                    TextView textView = (TextView) view.findViewById(R.id.message);
                    textView.setText(message);
                    toast.setView(view);
                    toast.show();
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Runs on every resume, so each extra is cleared after use to keep it from acting again on the
     * next resume.
     */
    private void handleIntentExtras(){
        try {
            String travelTimeText = getIntent().getStringExtra("TravelTime");
            if (travelTimeText != null) {
                app.getUsageAgent().incrementCounter(13);
                // The parsed record goes into AppState.pendingTravelTime before the tab switch.
                AppState.pendingTravelTime = TravelTimeRecord.parse(travelTimeText);
                selectTab("TravelTimeActivity");
                // Overwrites the extra with null, so getStringExtra returns null on later resumes.
                getIntent().putExtra("TravelTime", (String[])null);
            }
        	
        	fromRoadCam = getIntent().getBooleanExtra("RoadCam", false);
        	if(fromRoadCam){
        		String routeId = getIntent().getStringExtra("routeId");
        		// -1 marks a missing mileage and is rejected below.
        		float mileage  = getIntent().getFloatExtra("mileage", -1f);
                
        		Log.i(TAG, "fromRoadCam="+fromRoadCam+",routeId="+routeId+",mileage="+mileage);
        		
        		// Only route ids starting with N or F, with a real mileage, are acted on.
        		if(routeId != null && mileage != -1f &&
        				(routeId.startsWith("N") || routeId.startsWith("F"))){     //接受上下國道的Url
                	app.getUsageAgent().incrementCounter(15);
        			AppState.currentSegment = new TrafficSegment();
        			// The last character of the route id is dropped, so "N1X" becomes road id
        			// "N1".
        			AppState.currentSegment.setRoadId(routeId.substring(0, routeId.length()-1));
        			AppState.currentSegment.setMileage(mileage);
                    selectTab("RealTimeTrafficActivity");
        		}
        		// These three extras are cleared whether or not the route was accepted.
        		getIntent().removeExtra("RoadCam");
        		getIntent().removeExtra("routeId");
        		getIntent().removeExtra("mileage");
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Counts the placed home-screen widgets of ItsGoodWidgetProvider; onPause reports this number.
     */
    private int getWidgetCount(){
    	return AppWidgetManager.getInstance(activity).
    			getAppWidgetIds(new ComponentName(activity.getPackageName(),
    					ItsGoodWidgetProvider.class.getName())).length;
    }

    /**
     * Must run after setContentView; the terms text and buttons are looked up inside termsView.
     */
    public void initViews() {
        mainView = (FrameLayout) findViewById(R.id.mainView);
        welcomeView = (LinearLayout) findViewById(R.id.welcome);
        termsView = (LinearLayout) findViewById(R.id.terms);
        slideTabHost = findViewById(R.id.slidetabhost);
        termsContent = (TextView) termsView.findViewById(R.id.termsContent);
        agreeButton = (Button) termsView.findViewById(R.id.agree);
        disagreeButton = (Button) termsView.findViewById(R.id.disagree);
    }

    public void setClickListeners() {
        agreeButton.setOnClickListener(agreeDisagreeListener);
        disagreeButton.setOnClickListener(agreeDisagreeListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        MainActivity.activity = this;
        app = (MyApplication) getApplication();
        initViews();
        setClickListeners();
        // Loading the config and checking for an update are posted 100 ms later on the main
        // thread, so they run after onCreate returns and in this order.
        uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		        app.loadConfig();
		        checkForUpdate();				
			}
        	
        }, 100);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // 即時路況
        Intent intent = new Intent().setClass(this, RealTimeTrafficActivity.class);
        // Tabs are added at indices 0 to 5, and tabClickListener maps tab1 to tab6 onto those
        // indices, so the two orders must stay in step.
        TabHost.TabSpec spec = tabHost.newTabSpec("RealTimeTrafficActivity").setIndicator("1").setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, SearchMEActivity.class);
        spec = tabHost.newTabSpec("SearchMEActivity").setIndicator("2").setContent(intent);
        tabHost.addTab(spec);

        // 旅行時間
        intent = new Intent().setClass(this, TravelTimeActivity.class);
        spec = tabHost.newTabSpec("TravelTimeActivity").setIndicator("3").setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, NearNodeActivity.class);
        spec = tabHost.newTabSpec("NearNodeActivity").setIndicator("4").setContent(intent);
        tabHost.addTab(spec);

        // 即時事件地圖
        intent = new Intent().setClass(this, TrafficEventActivity.class);
        spec = tabHost.newTabSpec("TrafficEventActivity").setIndicator("5").setContent(intent);
        tabHost.addTab(spec);
        
        // APP廣告
        intent = new Intent().setClass(this, DotAdActivity.class);
        spec = tabHost.newTabSpec("DotAdActivity").setIndicator("6").setContent(intent);
        tabHost.addTab(spec);
        
        menuScroll = (LibHorizontalScrollView) findViewById(R.id.menuScroll);
        menuScroll.setOnItemClickListener(tabClickListener);
        
        // Shows the welcome first; the terms follow after the welcomeTimeOut resource delay, in
        // milliseconds.
        setStage(0);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setStage(1);
            }
        }, getResources().getInteger(R.integer.welcomeTimeOut));
        ErrorHandler.reset();

        // Set keep screen on preference
        SharedPreferences settings = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
        setKeepScreenOn(settings.getBoolean("SCREEN", false));

        // request permission
        PermissionHelper.requestPermissions(this, MyApplication.requiredPermissions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is shown before stage 2; setStage(2) invalidates the menu so that this method
        // runs again.
        if (stage != 2) return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Day/night updates are cancelled and AppState is saved before super.onDestroy.
        app.cancelDayNightUpdates();

        // save app state
        AppState.saveState(this);
    	
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only an intent that carries extras replaces the current one, so handleIntentExtras
            // in the following onResume sees the new data. An intent without extras leaves the old
            // intent in place.
            setIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.setting:{
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
            return true;
        }
        // Any item other than settings opens the server address dialog and then passes the item to
        // the superclass.
        default:
            new ServerAddressDialog(this, app).show();
            return super.onOptionsItemSelected(item);
        }
    }

    private AdapterView.OnItemClickListener tabClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch(view.getId()) {
            case R.id.tab1:{
                tabHost.setCurrentTab(0);
                break;
            }
            case R.id.tab2:{
                tabHost.setCurrentTab(1);
                break;
            }
            
            case R.id.tab3:{
                tabHost.setCurrentTab(2);
                break;
            }
            case R.id.tab4:{
                tabHost.setCurrentTab(3);
                break;
            }
            
            case R.id.tab5:{
                tabHost.setCurrentTab(4);
                break;
            }
            case R.id.tab6:{
                tabHost.setCurrentTab(5);
                break;
            }
            }                              
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        app.getDotAdManager().stop();
        
        // Reports counter 14 together with the current widget count on every pause.
        app.getUsageAgent().addCounter(14, getWidgetCount());
        
        UsageTracker.pauseSession(this);
        app.stopLocationUpdates();
        // Closes any open help dialog.
        dismissDialog();
          
    }
    
    @Override
    public void onResume(){      
        app.getDotAdManager().resume();
        UsageTracker.resumeSession(this);
        app.startLocationUpdates();
        // Extras are handled before super.onResume, so a launch intent switches tabs during this
        // resume.
        handleIntentExtras();
        super.onResume();
    }
}

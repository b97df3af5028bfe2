/*
 * Lets the user pick a road and a start and end node on it for one home-screen widget, then saves
 * that choice and refreshes the widget. onCreate loads the road network from the application and
 * wires the road spinner to a listener that rebuilds the start and end spinners for the chosen
 * road. When the activity is opened through the provider's config URI, onCreate preselects the
 * saved road and nodes. Per-road spinner positions are kept in the selections map, so switching to
 * another road and back restores them. Saving writes a TravelTimeRecord string and the shared
 * auto-refresh flag to the ItsGoodWidgetPrefs preferences, which onCreate reads back when editing.
 */
package com.lantelix.its.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelix.its.gis.Network;
import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.RouteSegment;
import com.lantelix.its.traveltime.TravelTimeRecord;
import com.lantelix.itsgood.MainActivity;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.HashMap;
import java.util.List;

public class ItsGoodWidgetConfiguration extends Activity {
	/**
	 * Stays 0 when the activity starts without extras; otherwise it is read from the launch intent
	 * and is INVALID_APPWIDGET_ID if that extra is absent.
	 */
	private int widgetId = 0;
	private Spinner roadSpinner, startSpinner, endSpinner;
	private MyApplication app;
	private Network roadData;
	private RoadAdapter roadAdapter;
	private PointAdapter startAdapter, endAdapter;
	/**
	 * Keyed by road name, this holds the last start and end spinner positions for each road. It is
	 * filled when the user leaves a road and, when editing, from the saved record before the road
	 * spinner is moved.
	 */
	private HashMap<String, SpinnerSelection> selections = new HashMap<String, SpinnerSelection>(); 
	private boolean autoRefresh;
	/**
	 * Set only when the activity is launched with the provider's config URI; save then sets no
	 * activity result.
	 */
	private boolean isEditing;

	class SpinnerSelection { 
		int startIndex, endIndex;
	}

	/**
	 * Shows each road by its code. The closed spinner uses the item layout and the list uses the
	 * layout passed to setDropDownViewResource, which is overridden to keep that layout here, so
	 * it must be called before the list opens.
	 */
	private class RoadAdapter extends ArrayAdapter<Road> {
		private Context context;
		private int itemResource, dropDownResource;

		public RoadAdapter(Context context, int textViewResourceId,	List<Road> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.itemResource = textViewResourceId;
		}
		
		/**
		 * Reuses convertView when the spinner recycles one, else inflates target without attaching
		 * it. Either way the view is cast to TextView, so both layouts need a TextView root.
		 */
		public View bindView(int position, View convertView, ViewGroup parent, int target) {
			TextView rst;
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				rst = (TextView)inflater.inflate(target, parent, false);
			} else {
				rst = (TextView)convertView;
			}
			
			rst.setText(getItem(position).getCode());
			
			return rst;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent, dropDownResource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent, itemResource);
		}

		@Override
		public void setDropDownViewResource(int resource) {
			dropDownResource = resource;
		}
	}


	/**
	 * Works the same way as RoadAdapter, but for route nodes, and shows each node's label.
	 */
	private class PointAdapter extends ArrayAdapter<RouteNode> {
		private Context context;
		private int itemResource, dropDownResource;

		public PointAdapter(Context context, int textViewResourceId,	List<RouteNode> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.itemResource = textViewResourceId;
		}


		public View bindView(int position, View convertView, ViewGroup parent, int target) {
			TextView rst;
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				rst = (TextView)inflater.inflate(target, parent, false);
			} else {
				rst = (TextView)convertView;
			}
			
			rst.setText(getItem(position).getLabel());
			
			return rst;
		}


		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent, dropDownResource);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent, itemResource);
		}


		@Override
		public void setDropDownViewResource(int resource) {
			dropDownResource = resource;
		}
	}


	/**
	 * Rebuilds the start and end spinners whenever a different road is chosen. selectedRoad
	 * remembers the previous road so its positions can be stored before the switch; on the first
	 * call it is null, so nothing is stored.
	 */
	private AdapterView.OnItemSelectedListener roadSelectionListener = new AdapterView.OnItemSelectedListener() {
		private Road selectedRoad;


		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			Road road = roadAdapter.getItem(position);
			
			// Reselecting the same road is ignored, so the current node positions are kept.
			if (road != selectedRoad) {
				if (selectedRoad != null) {
					SpinnerSelection selection = new SpinnerSelection();
					selection.startIndex = startSpinner.getSelectedItemPosition();
					selection.endIndex = endSpinner.getSelectedItemPosition();

					selections.put(selectedRoad.getName(), selection);
				}

				selectedRoad = road;
				
				// Both spinners list the same forward-segment nodes, so a given position refers to
				// the same node in either spinner.
				startAdapter = new PointAdapter(ItsGoodWidgetConfiguration.this, android.R.layout.simple_spinner_item,
						selectedRoad.getForwardSegment().getNodes());
				startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				startSpinner.setAdapter(startAdapter);


				endAdapter = new PointAdapter(ItsGoodWidgetConfiguration.this, android.R.layout.simple_spinner_item,
						selectedRoad.getForwardSegment().getNodes());
				endAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				endSpinner.setAdapter(endAdapter);

				// Positions are restored only if some were recorded for this road; otherwise the
				// new adapters start at their first item.
				SpinnerSelection selection = selections.get(selectedRoad.getName());

				if (selection != null) {
					startSpinner.setSelection(selection.startIndex, true);
					endSpinner.setSelection(selection.endIndex, true);
				}
			}
		}


		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};


	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ArrayAdapter item IDs are positions, so this rejects the same node in both spinners
			// (for example, both at position 4) and shows a toast instead of saving.
			if (startSpinner.getSelectedItemId() == endSpinner.getSelectedItemId()) {
				Toast.makeText(ItsGoodWidgetConfiguration.this, "起點與終點不應相同", Toast.LENGTH_SHORT).show();
			} else {
				SharedPreferences sp = getSharedPreferences("ItsGoodWidgetPrefs", MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				Road road = (Road)roadSpinner.getSelectedItem();
				RouteNode start = (RouteNode)startSpinner.getSelectedItem();
				RouteNode end = (RouteNode)endSpinner.getSelectedItem();

				// The key must match the one read in onCreate. The direction is 1 (S/N) for a road
				// of rank 1 and 2 (E/W) for any other, as RoadDisplay names them.
				spe.putString(String.format("TravelTime-%d", widgetId),
						TravelTimeRecord.serialize(widgetId, road.getName(), (byte)(road.getRank() == 1 ? 1 : 2), start.getId(),
								start.getDescription(), end.getId(), end.getDescription()));
				// One flag is shared by all widgets, stored without the widget id. The checkbox
				// only changes the field, so this is where the setting gets persisted.
				spe.putBoolean("autoRefresh", autoRefresh);

				// commit writes before returning, ahead of the result and the widget refresh.
				spe.commit();

				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// Only a new widget reports RESULT_OK with its id. This replaces the
					// RESULT_CANCELED set in onCreate, so the host keeps the widget.
					if (!isEditing) {
						Intent result = new Intent();
						result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						setResult(Activity.RESULT_OK, result);
					}


					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ItsGoodWidgetConfiguration.this);

					ItsGoodWidgetProvider.refreshWidgets(ItsGoodWidgetConfiguration.this, appWidgetManager, widgetId);
				}

				finish();
			}
		}
	};

	
	/**
	 * Order matters: the adapter and listener are attached before any saved selection is applied,
	 * so selecting the saved road runs the listener, which restores the node positions.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_time_widget_config);
        
        app = (MyApplication)getApplication();
        roadData = app.getRoadDatabase();        
        roadSpinner = (Spinner)findViewById(R.id.road_spinner);
        startSpinner = (Spinner)findViewById(R.id.start_spinner);
        endSpinner = (Spinner)findViewById(R.id.end_spinner);

		roadAdapter = new RoadAdapter(ItsGoodWidgetConfiguration.this, android.R.layout.simple_spinner_item, 
				roadData.getRoads());
		roadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roadSpinner.setAdapter(roadAdapter);
		roadSpinner.setOnItemSelectedListener(roadSelectionListener);
		
		findViewById(R.id.save_button).setOnClickListener(saveClickListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        // Without extras there is no widget to configure, so the activity closes. finish() only
        // schedules that, so the setup after this block still runs.
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    					AppWidgetManager.INVALID_APPWIDGET_ID);
            
            
            Uri data = intent.getData();
            String uriString = (data == null) ? null : data.toString();

            // The config URI marks an edit of an existing widget; its saved record, if it parses,
            // preselects the road and nodes.
            if (uriString != null && uriString.startsWith(ItsGoodWidgetProvider.configUriString)) {
            	isEditing = true;

            	SharedPreferences sp = getSharedPreferences("ItsGoodWidgetPrefs", MODE_PRIVATE);
        		String strSetting = sp.getString(String.format("TravelTime-%d", widgetId), null);        	
        		TravelTimeRecord setting = TravelTimeRecord.parse(strSetting);

        		// A missing or unparsable record, or a road name no longer in the network, leaves
        		// the spinners at their defaults.
        		if (setting != null) {
        			String[] roadNames = roadData.getRoadNames();

        			for (int i = 0; i < roadNames.length; i++) {
        				if (setting.getRoadName().equals(roadNames[i])) {
        					RouteSegment rs = roadData.getRoad(setting.getRoadName()).getForwardSegment();
        					RouteNode start = rs.getNodeById(setting.getStartId());
        					RouteNode end = rs.getNodeById(setting.getEndId());
        					SpinnerSelection selection = new SpinnerSelection();
        					
        					// Node indexes are stored as spinner positions. The entry must be put
        					// before setSelection below so the listener finds it when it switches
        					// road.
        					selection.startIndex = start.getIndex();
        					selection.endIndex = end.getIndex();

        					selections.put(setting.getRoadName(), selection);
        					roadSpinner.setSelection(i, true);

        					break;
        				}
        			}
        		}
            } else {
            	// For a new widget, setting RESULT_CANCELED now means that leaving without saving
            	// reports a cancel to the widget host.
            	Intent putIntent = new Intent();
            	putIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            	setResult(RESULT_CANCELED, putIntent);
            }
        } else {
        	this.finish();        	
        }

        // Opens the main app and closes this screen; for a new widget the canceled result stays in
        // place.
        findViewById(R.id.its_good_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
            	Intent i = new Intent();
            	i.setClass(ItsGoodWidgetConfiguration.this, MainActivity.class);
            	startActivity(i);
            	
            	finish();
            }
        });

        // The checkbox and its description start from the stored flag, which defaults to off.
        CheckBox cbAuto = (CheckBox)findViewById(R.id.auto_refresh);
        TextView tvAutoDesc = (TextView)findViewById(R.id.auto_refresh_desc);
    	SharedPreferences sp = getSharedPreferences("ItsGoodWidgetPrefs", MODE_PRIVATE);

    	if (sp.getBoolean("autoRefresh", false)) {
    		autoRefresh = true;
    		cbAuto.setChecked(true);
    		tvAutoDesc.setText(getResources().getString(R.string.auto_refresh_on_desc));
    	} else {
    		autoRefresh = false;
    		cbAuto.setChecked(false);
    		tvAutoDesc.setText(getResources().getString(R.string.auto_refresh_off_desc));
    	}

        cbAuto.setChecked(sp.getBoolean("autoRefresh", false));
        // Toggling only updates the field and the description text; nothing is written until save.
        cbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView tvAutoDesc = (TextView)findViewById(R.id.auto_refresh_desc);

				autoRefresh = isChecked;
				if (isChecked) {
		    		tvAutoDesc.setText(getResources().getString(R.string.auto_refresh_on_desc));
				} else {
		    		tvAutoDesc.setText(getResources().getString(R.string.auto_refresh_off_desc));					
				}
			}
        });
    }
}

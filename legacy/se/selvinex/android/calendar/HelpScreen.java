/*
 * Routes the user to widget configuration based on how many widgets are placed. With none it shows
 * a help layout; with one it opens ConfigureActivity for that widget and finishes. With several it
 * lists one "Configure widget" row per id, and a tap opens ConfigureActivity for the chosen
 * widget. renderScreen runs from both onCreate and onResume, so the choice is made again each time
 * the screen returns.
 */
package se.selvinex.android.calendar;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpScreen extends ListActivity {
	
	/**
	 * Backs the adapter; the click handler maps a row position back to a widget id through this
	 * list.
	 */
	private List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>(); 
  
	private void renderScreen()
	{
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, SmoothCalendar.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        if(appWidgetIds.length == 0)
        {
        	setContentView(R.layout.help_screen);
        }
        else if(appWidgetIds.length == 1)
        {
        	int appWidgetId = appWidgetIds[0];
      	    Intent intent = new Intent(this,ConfigureActivity.class);
      	    // NEW_TASK starts ConfigureActivity in its own task, and the finish call below removes
      	    // this screen, so back does not return to it.
      	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	    startActivity(intent);
            finish();
        }
        else
        {
            fillMaps = new ArrayList<HashMap<String,String>>(); 
            for (int appWidgetId : appWidgetIds) 
            {
                HashMap<String, String> map = new HashMap<String,String>();
                // The id is stored as text in SimpleAdapter's string map and parsed back to an
                // integer on click.
                map.put("widgetId", appWidgetId + "");
                map.put("widgetLabel", "Configure widget " + appWidgetId);
                fillMaps.add(map);
            }

            setListAdapter(
            		new SimpleAdapter(
            				this, 
            				fillMaps, 
            				R.layout.list_item, 
            				new String[] {"widgetLabel"},  
            				new int[] {R.id.label}
            		)
            );
            ListView lv = getListView();
            lv.setTextFilterEnabled(true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 Integer appWidgetId = Integer.parseInt(fillMaps.get(position).get("widgetId").toString());
          	     Intent intent = new Intent(
          	       HelpScreen.this,
          	       ConfigureActivity.class
          	     );
          	     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
          	     startActivity(intent);
 	             finish();
              }
            });
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.log("onCreate()");
        renderScreen();
    }

	@Override
	protected void onResume() {
		super.onResume();
        Debug.log("onResume()");
		// Rendering again on resume picks up widgets added or removed while this screen was in the
		// background.
		renderScreen();
	}
}

/*
 * Lists the station screens by title and opens the one tapped. onCreate builds each title from a
 * string resource named after the station class, then shows the titles in STATIONS order; the
 * click handler starts the class at the tapped position, so list positions and array indices must
 * stay aligned.
 */
package net.mivorio.dev260045.app472735;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the station screens' parent (R.array.activity_000_classes): lists the stations
 * by title and opens the chosen one.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Each class needs a string named SimpleName_activity_title, such as
	 * Radio103791_activity_title; otherwise getIdentifier returns 0 and getString throws.
	 */
	static final Class<?>[] STATIONS = {
		Radio103791.class,
		Radio103796.class,
		Radio103801.class,
		Radio103806.class,
		Radio103811.class,
		Radio103831.class,
		Radio103841.class,
		Radio103846.class,
		Radio103851.class,
		Radio103856.class,
		Radio103862.class,
		Radio103867.class,
		Radio103876.class,
		Radio103881.class,
		Radio103886.class,
		Radio157045.class,
		Radio171485.class,
		Radio191648.class,
		Radio225605.class,
		Radio225606.class,
		Radio225607.class,
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Main";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected void setContentView()
	{
		// The base onCreate calls this, and the layout must hold R.id.stations.
		setContentView(R.layout.station_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[STATIONS.length];
		for (int i = 0; i < STATIONS.length; i++)
			titles[i] = getString(getResources().getIdentifier(STATIONS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
		ListView list = (ListView) findViewById(R.id.stations);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter keeps STATIONS order, so position indexes the array directly.
		startActivity(new Intent(this, STATIONS[position]));
	}
}

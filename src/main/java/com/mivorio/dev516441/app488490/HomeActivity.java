/*
 * onCreate resolves each typed-array entry into two parallel arrays. titles feeds the list
 * adapter, and stationClassNames keeps the class name at the same index. A tapped position can
 * then be used directly as an index into stationClassNames.
 */
package com.mivorio.dev516441.app488490;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the stations of R.array.home_stations and opens the one chosen. Each entry
// there is a screen's <Screen>_activity_title string, which names the screen's class too. The
// screens name this activity as their parent (R.array.activity_000_classes), so Up returns here.

public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	private String[] stationClassNames;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Resources resources = getResources();
		TypedArray stations = resources.obtainTypedArray(R.array.home_stations);
		String[] titles = new String[stations.length()];
		stationClassNames = new String[stations.length()];

		for (int index = 0; index < stations.length(); index++)
		{
			int titleResId = stations.getResourceId(index, 0);
			titles[index] = resources.getString(titleResId);
			// The class is looked for in this activity's own package. For an entry named
			// "Radio114309_activity_title" the class name is the package name plus ".Radio114309".
			stationClassNames[index] = getClass().getPackage().getName() + "."
					+ resources.getResourceEntryName(titleResId).replace("_activity_title", "");
		}
		// The typed array is handed back once all entries are read. Nothing reads stations after
		// this.
		stations.recycle();

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position lines up with stationClassNames because the adapter was given titles in the
		// same order.
		startActivity(new Intent().setClassName(this, stationClassNames[position]));
	}
}

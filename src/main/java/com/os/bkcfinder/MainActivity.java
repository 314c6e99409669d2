/*
 * Sets up the main screen: a state spinner, a city spinner and a button that opens
 * AddressActivity. A DBConnect built in onCreate over the file centers.db is given both spinners,
 * and choosing a state passes its text to fillCitySpinner, so the city list follows the current
 * state.
 */
package com.os.bkcfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

public class MainActivity extends Activity {

	/**
	 * Both statics are replaced on every onCreate, so they refer to the latest activity and its
	 * DBConnect; the tests reach the database through MainActivity.dbc.
	 */
	public static MainActivity ma;
	public static DBConnect dbc;
	
	private Spinner spinState,spinCity;
	private Button showAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		spinState = (Spinner)findViewById(R.id.spinState);
		spinCity = (Spinner)findViewById(R.id.spinCity);
		showAddress = (Button)findViewById(R.id.showAddress);
		
		ma = this;
		dbc = new DBConnect(this, "centers.db", spinState, spinCity);
		
		spinState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				dbc.fillCitySpinner(parent.getItemAtPosition(position).toString());
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		showAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AddressActivity.class));
			}
		});
	}
}

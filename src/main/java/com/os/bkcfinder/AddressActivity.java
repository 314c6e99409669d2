/*
 * Shows every center for the state and city picked on the main screen. onCreate opens a progress
 * dialog that cannot be cancelled and starts LoadAddressTask. The task queries MainActivity.dbc on
 * a worker thread, turns each row into five '^'-joined fields and publishes them one at a time.
 * onProgressUpdate inflates one card per row and stacks the cards inside rlInsideScroll. A first
 * message tagged DRAW_UI_VIEW carries the header text instead of a row. MainActivity.ma and
 * MainActivity.dbc must already be set when this activity starts.
 */
package com.os.bkcfinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddressActivity extends Activity {

	ProgressDialog pd;
	/**
	 * Id for the next inflated card, restarted at 1 for each load; card n is laid out BELOW the
	 * view whose id is n-1.
	 */
	private int childCounter=1;
	private LayoutInflater inflater;
	private View insertPoint, myView;
	
	/**
	 * Static handle to the running instance, assigned in onCreate.
	 */
	public static AddressActivity aa;
	TextView cityStateCenterCounterText;
	
	private LoadAddressTask at;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_address_layout);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  	
		
		cityStateCenterCounterText = (TextView)findViewById(R.id.cityStateCenterCounterText);
		// The inflater comes from MainActivity.ma, not from this activity.
		inflater = (LayoutInflater)MainActivity.ma.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		aa = this; 
	    pd = new ProgressDialog(AddressActivity.this); 
		pd.setMessage("Preparing Center List...");
		pd.setCancelable(false);
		// The dialog stays up until onPostExecute cancels it.
		pd.show();
		
		at = new LoadAddressTask();
	    at.execute();
	}
	
	public class LoadAddressTask extends AsyncTask <Void, String, Void> {
		@Override
		protected void onPreExecute() {	
		
		}      	
		@Override
		protected Void doInBackground(Void... params) {
			// Columns are read by index in getAddress's select order: 2 CENTRE, 3 to 6 ADD1 to
			// ADD4, 7 PINCODE, 8 PHONE1, 9 MOBILE, 11 STDCODE, 12 EMAIL. Columns 10, 13 and 14 are
			// not read here.
			Cursor myCursor = MainActivity.dbc.getAddress();				
			if (myCursor!=null) {
				// onProgressUpdate drops everything up to the first colon, so "DRAW_UI_VIEW:X: 3
				// centers, Y: 40 centers" shows as "X: 3 centers, Y: 40 centers".
				publishProgress("DRAW_UI_VIEW:"+ MainActivity.dbc.getSelectedCity() + ": " + myCursor.getCount() + " centers, "+ MainActivity.dbc.getSelectedState() + ": " + MainActivity.dbc.getCenterCountInState(MainActivity.dbc.getSelectedState()) + " centers");
				if (myCursor.moveToFirst()) {					
					childCounter=1;
					if (insertPoint!=null) {
						((ViewGroup) insertPoint).removeAllViews();
					}
					do {
						// Empty defaults mean a NULL column never reaches the string operations
						// below.
						String _center_ ="";
						String _add1_ ="";
						String _add2_ ="";
						String _add3_ ="";
						String _add4_ ="";
						String _pin_ ="";
						String _land_ ="";
						String _mobile_ ="";
						String _std_ ="";
						String _email1_ ="";
						
						if (myCursor.getString(2)!=null) _center_ = myCursor.getString(2);
						// Double and single quotes are stripped from every field except the center
						// name.
						if (myCursor.getString(3)!=null) _add1_ = myCursor.getString(3).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(4)!=null) _add2_ = myCursor.getString(4).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(5)!=null) _add3_ = myCursor.getString(5).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(6)!=null) _add4_ = myCursor.getString(6).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(7)!=null) _pin_ = myCursor.getString(7).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(8)!=null) _land_ = myCursor.getString(8).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(9)!=null) _mobile_ = myCursor.getString(9).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(11)!=null) _std_ = myCursor.getString(11).replaceAll("\"", "").replaceAll("'", "");
						if (myCursor.getString(12)!=null) _email1_ =  myCursor.getString(12).replaceAll("\"", "").replaceAll("'", "");  						

						// Example: ADD1 "12 Road", ADD2 "N.A.", PIN "400001" gives "12
						// Road\nPincode: 400001". Blank or "N.A." lines are skipped.
						String _fullAddress_ = _add1_;
						
						if (!_add2_.trim().equals("") && !_add2_.trim().equals("N.A.")) _fullAddress_+= "\n"+_add2_;
						if (!_add3_.trim().equals("") && !_add3_.trim().equals("N.A.")) _fullAddress_+= "\n"+_add3_;
						if (!_add4_.trim().equals("") && !_add4_.trim().equals("N.A.")) _fullAddress_+= "\n"+_add4_;
						if (!_pin_.trim().equals("") && !_pin_.trim().equals("N.A.")) _fullAddress_+= "\nPincode: "+_pin_;
						// The STD code is prefixed before the empty check below. STD "020" with
						// landline "1234" gives "(020)1234", and with no landline it gives
						// "(020)".
						if (!_std_.trim().equals("") && !_std_.trim().equals("N.A.")) _land_= "("+_std_+")"+_land_;
						
						// Empty fields become "N.A.", which onProgressUpdate treats as absent.
						// This also keeps the email, the last field, non-empty, so split never
						// drops it as a trailing empty string.
						if (_center_.equals("")) _center_ = "N.A.";						
						if (_land_.equals("")) _land_ = "N.A.";
						if (_mobile_.equals("")) _mobile_ = "N.A.";
						if (_email1_.equals("")) _email1_ = "N.A.";						
						
						// Spaces are removed and commas become line breaks: "1111, 2222" becomes
						// "1111\n2222".
						_land_ = _land_.replaceAll(" ","").replaceAll(",","\n");
						_mobile_ = _mobile_.replaceAll(" ","").replaceAll(",","\n");
						
						// fields are joined with '^' and split again in onProgressUpdate
						publishProgress(_center_+"^"+_fullAddress_+"^"+_land_+"^"+_mobile_+"^"+_email1_);						
						
					} while (myCursor.moveToNext());
				}
				myCursor.close();
				
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... msg) {		
			// Marks the header message so it is not split as a row.
			boolean isUI=false;
			
			if (msg[0].contains("DRAW_UI_VIEW")) {
				cityStateCenterCounterText.setText(msg[0].substring(msg[0].indexOf(":")+1));
				cityStateCenterCounterText.setSelected(true);
				isUI=true;
			}
			
			String v_center,v_fullAddress,v_land,v_mobile,v_email1;
			
			if (!isUI) {
				// Interior empty fields, such as a blank address, still take a slot. Because the
				// email is never empty, five entries are always present.
				String[] st = msg[0].split("\\^");
				
				v_center = st[0];
				v_fullAddress = st[1];
				v_land = st[2];
				v_mobile = st[3];
				v_email1 = st[4];			
				
				// Inflated with no parent; it is attached to rlInsideScroll further down.
				myView = inflater.inflate(R.layout.address_layout,null);
				
				myView.setId(childCounter);					
				
				// The first card keeps the layout's default params and sits at the top; every
				// later card is anchored below its predecessor.
				if (childCounter>1){
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, childCounter-1);
					myView.setLayoutParams(params);
				}
				
				TextView _c_ = (TextView) myView.findViewById(R.id.center);
				TextView _a1_ = (TextView) myView.findViewById(R.id.address);	
				
				_c_.setText(v_center);
				_a1_.setText(v_fullAddress);
						
			// The landline icon and text are made visible only when a real number is present.
			if (!v_land.trim().equals("") && !v_land.trim().equals("N.A.")) {
				ImageView _landline_ = (ImageView) myView.findViewById(R.id.landline);
				TextView _landlineText_ = (TextView) myView.findViewById(R.id.landlineText);
				// Two leading spaces separate the number from the icon.
				_landlineText_.setText("  "+v_land);
				
				_landline_.setVisibility(View.VISIBLE);
				_landlineText_.setVisibility(View.VISIBLE);
			}
			
			if (!v_mobile.trim().equals("") && !v_mobile.trim().equals("N.A.")) {
				ImageView _mobile_ = (ImageView) myView.findViewById(R.id.mobile);
				TextView _mobileText_ = (TextView) myView.findViewById(R.id.mobileText);
				_mobileText_.setText(v_mobile);			
				
				_mobile_.setVisibility(View.VISIBLE);
				_mobileText_.setVisibility(View.VISIBLE);
			}
			
			if (!v_email1.trim().equals("") && !v_email1.trim().equals("N.A.")) {
				ImageView _email1_ = (ImageView) myView.findViewById(R.id.email);
				TextView _email1Text_ = (TextView) myView.findViewById(R.id.emailText);
				_email1Text_.setText(v_email1);
				
				_email1_.setVisibility(View.VISIBLE);
				_email1Text_.setVisibility(View.VISIBLE);
			}
			
			// Kept in insertPoint so a later load in doInBackground can clear the previous cards.
			insertPoint = findViewById(R.id.rlInsideScroll);
			((ViewGroup) insertPoint).addView(myView);
			childCounter++;
						
			}
		}

		@Override
		protected void onPostExecute(Void in) {
			// Runs after every row has been published, so the dialog hides only once the whole
			// list is built.
			pd.cancel();			
		}       
	}
}

/*
 * Shows a list of address strings passed in by the caller and hands back the one the user taps.
 * The "Addresses" strings and the "AddressList" Address objects are read from the launching
 * intent. The tapped row's position picks both the Address and its string, which go back as the
 * activity result before the activity finishes. Toasts report an empty list or a missing string
 * list.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ViewAddressesActivity extends Activity {
	private ArrayList<String> addresses = new ArrayList<String>();
	private ArrayList<Address> addressList = new ArrayList<Address>();
	private AddressAdapter address_adapter;
	private ListView listViewAddresses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent i = this.getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				try {
					// The two lists are read as parallel lists: row n of the string list is looked
					// up at index n of the Address list when tapped.
					addresses = extras.getStringArrayList("Addresses");
					addressList = extras.getParcelableArrayList("AddressList");
				} catch (Exception e) {
				}
			}
		}

		showAddresses();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void showAddresses() {
		setContentView(R.layout.address_list);

		// A null list, for example when the "Addresses" key is absent, shows "Error" instead of a
		// list.
		if (addresses != null) {
			if (addresses.size() == 0) {
				Toast.makeText(getApplicationContext(), "No addresses",
						Toast.LENGTH_SHORT).show();
			} else {

				listViewAddresses = (ListView) findViewById(R.id.ListView01);
				address_adapter = new AddressAdapter(this, R.layout.address_row,
						addresses);
				listViewAddresses.setAdapter(address_adapter);
				listViewAddresses
						.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								Intent i = new Intent();
								// The position indexes the Address list directly, so that list
								// must hold at least as many entries as the string list.
								i.putExtra("Address", addressList.get(position));
								i.putExtra("AddressName",
										addresses.get(position));

								// When this activity is embedded inside a parent activity, the
								// result is set on the parent so that the caller receives it
								// there.
								if (getParent() == null) {
									setResult(Activity.RESULT_OK, i);
								} else {
									getParent().setResult(Activity.RESULT_OK,
											i);
								}
								finish();
								Log.d("Position", "" + position);
							}
						});
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT)
					.show();
		}
	}
}

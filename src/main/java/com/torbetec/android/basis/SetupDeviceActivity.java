package com.torbetec.android.basis;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.bluetooth.BluetoothInterface;

/**
 * Pairs the watch: searches for watches nearby, lists them, connects to the one the user picks and
 * then opens the main screen.
 */
public class SetupDeviceActivity extends Activity {

    private TextView statusView;
    private Button searchButton;
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothInterface.DiscoveredDevice[] devices = new BluetoothInterface.DiscoveredDevice[0];
    private boolean connecting;

    /**
     * Set while connecting; tells of the outcome once the connection attempt ends.
     */
    private final BluetoothInterface.StateListener connectListener = new BluetoothInterface.StateListener() {
        @Override
        public void onStateChanged(BluetoothInterface.ConnectionState notified) {
            // Notices may come late or out of order, so the current state decides.
            final BluetoothInterface.ConnectionState state = BasisApp.INSTANCE.bluetooth.getConnectionState();
            synchronized (this) {
                if (state == BluetoothInterface.ConnectionState.PAIRING || !connecting) {
                    return;
                }
                connecting = false;
            }
            BasisApp.INSTANCE.bluetooth.removeListener(this);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (state == BluetoothInterface.ConnectionState.CONNECTED) {
                        Intent intent = new Intent(SetupDeviceActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        statusView.setText(R.string.setup_device_failed);
                        searchButton.setEnabled(true);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_device);
        setTitle(R.string.setup_device_title);

        statusView = (TextView) findViewById(R.id.setup_device_status);
        searchButton = (Button) findViewById(R.id.setup_device_search);
        ListView listView = (ListView) findViewById(R.id.setup_device_list);
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(deviceAdapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices[position]);
            }
        });
        search();
    }

    @Override
    protected void onDestroy() {
        BasisApp.INSTANCE.bluetooth.removeListener(connectListener);
        super.onDestroy();
    }

    private void search() {
        searchButton.setEnabled(false);
        statusView.setText(R.string.setup_device_searching);
        deviceAdapter.clear();
        devices = new BluetoothInterface.DiscoveredDevice[0];
        // discover() blocks until the scan ends, so it runs off the main thread.
        new AsyncTask<Void, Void, BluetoothInterface.DiscoveredDevice[]>() {
            @Override
            protected BluetoothInterface.DiscoveredDevice[] doInBackground(Void... params) {
                return BasisApp.INSTANCE.bluetooth.discover();
            }

            @Override
            protected void onPostExecute(BluetoothInterface.DiscoveredDevice[] found) {
                searchButton.setEnabled(true);
                if (found == null) {
                    statusView.setText(R.string.setup_device_bluetooth_off);
                } else if (found.length == 0) {
                    statusView.setText(R.string.setup_device_none_found);
                } else {
                    devices = found;
                    for (BluetoothInterface.DiscoveredDevice device : found) {
                        deviceAdapter.add(device.name + " " + device.address);
                    }
                    statusView.setText(R.string.setup_device_pick);
                }
            }
        }.execute();
    }

    private void connect(BluetoothInterface.DiscoveredDevice device) {
        searchButton.setEnabled(false);
        statusView.setText(getString(R.string.setup_device_connecting, device.name));
        connecting = true;
        BasisApp.INSTANCE.bluetooth.connectTo(device.address);
        BasisApp.INSTANCE.bluetooth.addListener(connectListener);
        // The attempt may have ended before the listener was added.
        connectListener.onStateChanged(null);
    }
}

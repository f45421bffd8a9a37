/*
 * Stand-in for the phone's Bluetooth radio below BluetoothInterface (test scope). Only the members
 * that touch the adapter and the sockets are replaced, and they reach a FakeWatch instead; the rest
 * of BluetoothInterface (listeners, state, pairing) runs as it is.
 */
package com.torbetec.stubs.watch;

import android.bluetooth.BluetoothAdapter;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.bluetooth.BluetoothException;
import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.bluetooth.ByteList;
import com.torbetec.android.basis.bluetooth.SerialInterface;

public class FakeBluetoothInterface extends BluetoothInterface {
    public final FakeWatch watch;

    private volatile boolean connected;

    public FakeBluetoothInterface(FakeWatch watch) {
        this.watch = watch;
        // Robolectric's adapter starts switched off.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * The watch connects in: pairedWatch is set and CONNECTED goes to the listeners, as
     * onConnected does.
     */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        if (SerialInterface.getInstance() == null) {
            BasisApp.INSTANCE.pairedWatch = new SerialInterface(this);
        }
        connected = true;
        watch.connected(this);
        notifyStateChanged(getConnectionState());
    }

    /** Bytes from the watch, handed on as ConnectedThread hands on what it reads. */
    void fromWatch(ByteList bytes) {
        notifyBytesReceived(bytes);
    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        return connected ? ConnectionState.CONNECTED : super.getConnectionState();
    }

    @Override
    public synchronized void send(ByteList bytes) throws BluetoothException {
        if (!connected) {
            throw new BluetoothException(0, "Can't send bytes when connection state = " + getConnectionState());
        }
        watch.receive(bytes);
        notifyBytesSent(bytes);
    }

    @Override
    public synchronized void disconnect() {
        boolean wasConnected = connected;
        connected = false;
        super.disconnect();
        if (wasConnected) {
            watch.disconnected();
            SerialInterface serial = SerialInterface.getInstance();
            if (serial != null) {
                serial.disconnect();
            }
            notifyStateChanged(getConnectionState());
        }
    }

    /** The paired watch connects in as soon as the phone listens for it. */
    @Override
    public synchronized void listen() {
        if (watch.address.equalsIgnoreCase(getPairedAddress())) {
            connect();
        }
    }

    @Override
    public synchronized void connectTo(String address) {
        disconnect();
        if (watch.address.equalsIgnoreCase(address)) {
            BasisApp.INSTANCE.session.setPairedDeviceAddress(address);
            connect();
        } else {
            notifyStateChanged(getConnectionState());
        }
    }

    /** Finds the stand-in watch when it carries the watch name the app looks for. */
    @Override
    public DiscoveredDevice[] discover() {
        BasisApp.INSTANCE.forgetPairedWatch();
        if (!watch.name.equals(BasisApp.INSTANCE.session.getBasisWatchBluetoothName())) {
            return new DiscoveredDevice[0];
        }
        DiscoveredDevice device = new DiscoveredDevice();
        device.address = watch.address;
        device.name = watch.name;
        return new DiscoveredDevice[]{device};
    }
}

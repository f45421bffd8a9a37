package com.torbetec.android.basis.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.notification.NotificationUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BluetoothInterface {
    /**
     * Serial Port Profile UUID used for the RFCOMM service record.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Channels to try pairing outgoing on.
     */
    private static final int[] CHANNELS = {1, 2, 3, 4, 5};

    //region Public types, abstract classes
    /**
     * Possible states of the Bluetooth connection
     */
    public enum ConnectionState {
        /**
         *  This device does not support Bluetooth
         */
        NO_ADAPTER,

        /**
         * There is no stored 'pairedBluetoothAddress' (we haven't tried to pair to a watch yet)
         * Bluetooth is turned off.
         */
        UNPAIRED_BLUETOOTH_DISABLED,

        /**
         * There is no stored 'pairedBluetoothAddress' (we haven't tried to pair to a watch yet)
         * Bluetooth is turned on, but we're not currently scanning for local Bluetooth devices.
         */
        UNPAIRED_BLUETOOTH_ENABLED,

        /**
         *  There is no stored 'pairedBluetoothAddress' (we haven't tried to pair to a watch yet)
         *  and the adapter is scanning for devices.
         */
        RUNNING_DISCOVERY,

        /**
         *  The outgoing connection thread is running.
         */
        PAIRING,

        /**
         *  We have a 'pairedBluetoothAddress', but Bluetooth is turned off.
         */
        PAIRED_BLUETOOTH_DISABLED,

        /**
         * We have a 'pairedBluetoothAddress' and Bluetooth is on, but no connection thread is running.
         */
        PAIRED_NOT_CONNECTED,

        /**
         * The phone is listening for an incoming RFCOMM connection from the watch.
         */
        LISTEN_INCOMING,

        /**
         * Connected to the watch.
         */
        CONNECTED,

        /**
         * Unknown state/unexpected state.
         */
        UNKNOWN;
    }

    /**
     * Receives Bluetooth connection events. All methods do nothing by default.
     */
    public static class StateListener {
        /**
         * The watch's state changed.
         */
        public void onStateChanged(ConnectionState state) {
            // Do nothing by default.
        }

        public void onBytesReceived(ByteList bytes) {

        }

        public void onBytesSent(ByteList bytes) {

        }
    }
    //endregion

    //region Instance fields
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * This holds at most one worker: a ConnectOutThread, ListenIncomingThread or ConnectedThread.
     * Its class is what getConnectionState() reports. Assign it only while holding the
     * BluetoothInterface lock.
     */
    private Thread activeThread;

    private Set<StateListener> listeners = new HashSet<StateListener>();

    private AdapterStateReceiver adapterStateReceiver = new AdapterStateReceiver();

    /**
     * The bytes of the last read from the watch; empty until one arrives.
     */
    private volatile ByteList lastData = new ByteList();
    //endregion

    /**
     * Called once at the app's start: registers the receivers and, when a watch is paired and
     * Bluetooth is on, listens for it.
     */
    public void init() {
        this.refresh();
        if (this.getConnectionState() == ConnectionState.PAIRED_NOT_CONNECTED) {
            this.listen();
        }
    }

    //region Adapter state receiver
    /**
     * Registers for adapter state and bond state broadcasts.
     */
    public void refresh() {
        // Each call registers the receiver again with the app context.
        this.adapterStateReceiver.register();
    }
    //endregion

    //region BluetoothInterface.StateListener
    public void addListener(StateListener listener) {
        // A null listener is rejected. Adding the same listener twice keeps one entry, because the
        // set ignores duplicates.
        synchronized (this.listeners) {
            if (listener == null) throw new IllegalArgumentException();
            this.listeners.add(listener);
        }
    }

    /**
     * Listeners are called on the app executor, not on the caller's thread. Many callers hold the
     * BluetoothInterface lock, and they never run listener code while holding it.
     */
    protected void notifyStateChanged(final ConnectionState state) {
        BasisApp.INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Iteration holds the listeners lock, so add and remove calls from other threads
                // wait until dispatch ends. A listener that adds or removes a listener from inside
                // its own callback modifies the HashSet during iteration, and the iteration then
                // throws ConcurrentModificationException.
                synchronized (listeners) {
                    for (StateListener listener : listeners) {
                        listener.onStateChanged(state);
                    }
                }
            }
        });
    }

    protected void notifyBytesReceived(final ByteList bytes) {
        this.lastData = bytes;
        BasisApp.INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (StateListener listener : listeners) {
                        listener.onBytesReceived(bytes);
                    }
                }
            }
        });
    }

    protected void notifyBytesSent(final ByteList bytes) {
        BasisApp.INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (StateListener listener : listeners) {
                        listener.onBytesSent(bytes);
                    }
                }
            }
        });
    }

    public ByteList getLastData() {
        return this.lastData;
    }

    public void removeListener(StateListener listener) {
        synchronized (this.listeners) {
            if (listener == null) throw new IllegalArgumentException();
            this.listeners.remove(listener);
        }
    }
    //endregion

    //region Sending
    /**
     * Send bytes to the connected watch.
     */
    public synchronized void send(ByteList bytes) throws BluetoothException {
        Logger.debug(TAG, "Sending bytes to watch: " + bytes);
        byte[] buffer = bytes.toByteArray();
        ConnectionState state = this.getConnectionState();
        if (state != ConnectionState.CONNECTED) {
            Logger.error(TAG, "Can't send bytes when connection state = " + state);
            throw new BluetoothException(0, "Can't send bytes when connection state = " + state);
        }
        ((ConnectedThread) this.activeThread).write(buffer);
    }
    //endregion

    //region Discovery
    /**
     * Whether the Android app has a paired watch.
     */
    public boolean hasPairedWatch() {
        return BasisApp.INSTANCE.session.hasPairedDevice();
    }

    public String getPairedAddress() {
        return BasisApp.INSTANCE.session.getPairedDeviceAddress();
    }

    /**
     * This is true whenever the adapter is on or a worker thread exists. It is false when there is
     * no adapter, Bluetooth is off, or the state is UNKNOWN.
     */
    public boolean isActive() {
        switch (this.getConnectionState()) {
            case UNPAIRED_BLUETOOTH_ENABLED:
            case RUNNING_DISCOVERY:
            case PAIRING:
            case PAIRED_NOT_CONNECTED:
            case LISTEN_INCOMING:
            case CONNECTED:
                return true;

            case NO_ADAPTER:
            case UNPAIRED_BLUETOOTH_DISABLED:
            case PAIRED_BLUETOOTH_DISABLED:
            case UNKNOWN:
            default:
                return false;
        }
    }

    private static final String TAG = "BluetoothInterfaceReal";

    /**
     * Returns a readable name for a Bluetooth bond state.
     */
    public static String bondStateName(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            default: return String.format("BondState-%d", bondState);
        }
    }

    /**
     * The order of the checks matters. A running thread decides the state by its class before the
     * adapter or pairing are looked at. With no thread, a missing adapter wins, then pairing, then
     * whether the adapter is enabled.
     */
    public synchronized ConnectionState getConnectionState() {
        if (this.activeThread == null) {
            if (this.adapter == null) {
                return ConnectionState.NO_ADAPTER;
            } else {
                if (!this.hasPairedWatch()) {
                    if (this.adapter.isEnabled()) {
                        if (this.adapter.isDiscovering()) {
                            return ConnectionState.RUNNING_DISCOVERY;
                        } else {
                            return ConnectionState.UNPAIRED_BLUETOOTH_ENABLED;
                        }
                    } else {
                        return ConnectionState.UNPAIRED_BLUETOOTH_DISABLED;
                    }
                } else {
                    if (!this.adapter.isEnabled()) {
                        return ConnectionState.PAIRED_BLUETOOTH_DISABLED;
                    } else {
                        return ConnectionState.PAIRED_NOT_CONNECTED;
                    }
                }
            }
        } else {
            if (this.activeThread instanceof ConnectOutThread) {
                return ConnectionState.PAIRING;
            } else if (this.activeThread instanceof ListenIncomingThread) {
                return ConnectionState.LISTEN_INCOMING;
            } else if (this.activeThread instanceof ConnectedThread) {
                return ConnectionState.CONNECTED;
            }
        }
        return ConnectionState.UNKNOWN;
    }

    public static class DiscoveredDevice {
        public String address;
        public String name;

        @Override
        public boolean equals(Object o) {
            // Equality uses only the address, and two instances with a null address are never
            // equal. hashCode() dereferences address, so address must be set before an instance
            // goes into a hash-based collection.
            if (o instanceof DiscoveredDevice) {
                DiscoveredDevice other = (DiscoveredDevice) o;
                if (this.address != null && other != null && this.address.equals(other.address)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.address.hashCode();
        }
    }

    /**
     * Use the Bluetooth adapter to discover other Bluetooth devices.
     * Returns null if Bluetooth is off or another thread is already running.
     */
    public DiscoveredDevice[] discover() {
        if (!this.adapter.isEnabled()) {
            return null;
        }

        if (this.activeThread != null) {
            Logger.error(TAG, "Trying to run discovery when we're already running another thread " + this.activeThread.getClass().getSimpleName());
            return null;
        }

        // Make sure we're not paired to the Basis watch anymore.
        BasisApp.INSTANCE.forgetPairedWatch();

        /** Register for broadcasts from the Bluetooth adapter when it discovers new devices */
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        DiscoveredDevice[] results = null;

        DiscoveryReceiver receiver = new DiscoveryReceiver();
        try {
            // The receiver must be registered before startDiscovery(). Otherwise
            // ACTION_DISCOVERY_STARTED and early ACTION_FOUND broadcasts could be missed.
            BasisApp.INSTANCE.getContext().registerReceiver(receiver, filter);

            Logger.debug(TAG, "Starting discovery using BluetoothAdapter: " + this.adapter.getAddress());

            // Stop a discovery already in progress before starting a new one.
            if ( adapter.isDiscovering() ) {
                adapter.cancelDiscovery();
            }

            // Do it! A discovery the adapter refuses to start never finishes, so it is not
            // waited for.
            if (this.adapter.startDiscovery()) {
                // Wait for discovery to finish.
                receiver.awaitFinished();
            }
        } finally {
            // This cleanup runs even if the wait is interrupted. Any discovery still in progress
            // is cancelled and the receiver is unregistered, so a later discover() can register a
            // new one.
            Logger.info(TAG, "Finished with discovery");
            if (this.adapter.isDiscovering()) {
                this.adapter.cancelDiscovery();
            }
            BasisApp.INSTANCE.getContext().unregisterReceiver(receiver);
        }

        // Only devices whose name equals the stored paired name reach this set. It holds one entry
        // per address, so the array may be empty but is never null here.
        results = new DiscoveredDevice[receiver.devices.size()];
        receiver.devices.toArray(results);

        return results;
    }


    private class AdapterStateReceiver extends BroadcastReceiver {
        /**
         * Registers the BroadcastReceiver to receive notifications from the adapter when
         * the phone's Bluetooth state or a device's bond state changes.
         */
        public synchronized void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            BasisApp.INSTANCE.getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "Got action: " + action);

            // Only the four "off" values and STATE_ON are handled. STATE_TURNING_ON and any other
            // value fall through with no action.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                //The local Bluetooth adapter state changed
                int state = (Integer) intent.getExtras().get(BluetoothAdapter.EXTRA_STATE);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_DISCONNECTED:
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        Logger.debug(TAG, "Bluetooth is disconnecting/turning OFF");
                        // Without a paired watch no thread is expected to run, so an adapter
                        // change needs no action.
                        if (!BluetoothInterface.this.hasPairedWatch()) {
                            Logger.debug(TAG, "Ignoring broadcast because Android app doesn't have a paired watch ");
                            break;
                        }
                        synchronized(BluetoothInterface.this) {
                            if (BluetoothInterface.this.activeThread != null) {
                                Logger.debug(TAG, "BluetoothAdapter.State = " + state +".  Disconnecting now because BluetoothAdapter is turning off...");
                                BluetoothInterface.this.disconnect();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.debug(TAG, "Bluetooth has been turned ON");
                        if (!BluetoothInterface.this.hasPairedWatch()) {
                            Logger.debug(TAG, "Ignoring broadcast because Android app doesn't have a paired watch ");
                            break;
                        }
                        // Notification id 2 is the same id used for the bond-lost notification
                        // shown below.
                        NotificationUtil.cancelNotification(2);
                        // Restart listening because Bluetooth was turned on.
                        Logger.debug(TAG, "Restarting ListenIncomming because Bluetooth was turned ON");
                        // listen() throws IllegalStateException unless the state is
                        // PAIRED_NOT_CONNECTED, CONNECTED or LISTEN_INCOMING. A pairing attempt in
                        // progress, for example, makes it throw out of onReceive.
                        BluetoothInterface.this.listen();
                        break;
                }
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bluetooth Pairing state changed at the OS level
                BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    Logger.error(TAG, "Got a bond state changed message with no device info");
                } else {

                    int prevState = intent.getExtras().getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                    int newState = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
                    String prevStateName = bondStateName(prevState);
                    String newStateName = bondStateName(newState);

                    Logger.warn(TAG, String.format("For device '%s' (%s), the bond state changed from %s to %s", device.getName(), device.getAddress(), prevStateName, newStateName));

                    String pairedAddress = BasisApp.INSTANCE.session.getPairedDeviceAddress();

                    if (device.getAddress().equals(pairedAddress)) {
                        // Make sure this is a state that indicates the watch is NO LONGER paired
                        if (prevState == BluetoothDevice.BOND_BONDED && newState != BluetoothDevice.BOND_BONDED) {
                            // Seems as though our Android application is not paired anymore.
                            Logger.warn(TAG, "Basis device is no longer paired at OS level. Removing app level pairing as well." + String.format(" The Basis watch bond state changed from %s to %s", prevStateName, newStateName));
                            NotificationUtil.showForActivity( "Basis can't sync", BasisApp.INSTANCE.getContext().getString(R.string.error_bond_state_changed)
                                    , MainActivity.class, 2);

                            BasisApp.INSTANCE.bluetooth.resetConnection();
                        }
                    } else if (pairedAddress.equals("")) {
                        Logger.debug(TAG, "Bond state changed, we haven't saved the pairedBluetoothAddress yet");
                    } else {
                        Logger.debug(TAG, String.format("Ignoring bond state change because device %s is not the paired device %s", device.getAddress(), pairedAddress));
                    }
                }
            }
        }
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        public Set<DiscoveredDevice> devices = new HashSet<DiscoveredDevice>();

        private CountDownLatch latch = new CountDownLatch(1);

        /**
         * Wait for the call to discovery to finish.
         */
        public void awaitFinished() {
            try {
                // An interrupt ends the wait early. discover() then returns whatever devices were
                // collected so far.
                latch.await();
            } catch (InterruptedException e) {
                // Just return with whatever results we have.
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "Got action: " + action);

            // A device is collected only when its name exactly matches session.getPairedName().
            // Devices with a null name are skipped.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.debug(TAG, "Found Bluetooth device: " + device.getName() + " - " + device.getAddress());
                String name = device.getName();
                String watchName = BasisApp.INSTANCE.session.getBasisWatchBluetoothName();
                if (name != null) {
                    if (name.equals(watchName)) {
                        DiscoveredDevice dd = new DiscoveredDevice();
                        dd.name = device.getName();
                        dd.address = device.getAddress();
                        if (!this.devices.add(dd)) {
                            Logger.warn(TAG, String.format("Found the Basis watch %s for a second time.  Ignoring second occurrence", dd.address));
                        }
                    } else if (name.equals("Basis B1")) {
                        Logger.warn(TAG, "Phone is searching for Bluetooth Name = " + watchName);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                notifyStateChanged(ConnectionState.RUNNING_DISCOVERY);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The latch is released only after listeners are told the post-discovery state.
                notifyStateChanged(getConnectionState());
                latch.countDown();
            }
            Logger.info(TAG, "Finished action: " + action);
        }
    }
    //endregion

    //region Connected to Bluetooth
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket The BluetoothSocket on which the connection was made
     */
    private synchronized void onConnected(BluetoothSocket socket) {
        // Any existing SerialInterface instance is reused. One is created and stored as
        // BasisApp.INSTANCE.pairedWatch only when none exists yet.
        Logger.debug(TAG, "Connected to " + socket.getRemoteDevice());
        SerialInterface active = SerialInterface.getInstance();
        if (active == null) {
            active = new SerialInterface(this);
            BasisApp.INSTANCE.pairedWatch = active;
        }

        // This replaces the ConnectOutThread or ListenIncomingThread that called in, which ends
        // its run() right after. From this point the state reads CONNECTED.
        this.activeThread = new ConnectedThread(socket);
        this.activeThread.start();

        this.notifyStateChanged(this.getConnectionState());
    }
    //endregion

    //region ConnectOutThread, .....
    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectOutThread extends Thread {
        private BluetoothDevice device;

        private BluetoothSocket socket;

        public ConnectOutThread(String deviceAddress) {
            this.device = adapter.getRemoteDevice(deviceAddress);
        }

        /**
         * The field is nulled even when close() throws, so repeated calls are no-ops.
         */
        public void closeSocket() {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Unable to close() socket during connection failure " + e);
                } finally {
                    this.socket = null;
                }
            }
        }

        public void run() {
            String bondStateName = bondStateName(this.device.getBondState());
            Logger.debug(TAG, String.format("BEGIN mConnectOutThread - connecting out to %s, which is currently %s", this.device.getAddress(), bondStateName));

            boolean connected = false;
            setName("ConnectOutThread");

            try {
                int channelTries = 0;
                // The channels are tried in the order they appear in CHANNELS, and the loop stops
                // at the first successful connect(). If all five fail, connected stays false.
                while (!connected && channelTries < CHANNELS.length) {
                    int channel = CHANNELS[channelTries];
                    Logger.info(TAG, "Trying to pair on channel " + channel);
                    // createRfcommSocket(int) is reached by reflection so an explicit channel can
                    // be given. Each loop pass closes the socket that failed and makes a fresh one
                    // for the next channel in CHANNELS.
                    this.socket = (BluetoothSocket) this.device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, channel);
                    Logger.info(TAG, "State = Paired with socket.  Attempting to connect to the watch on channel " + channel);
                    try {
                        this.socket.connect();
                        connected = true;
                        Logger.info(TAG, "Connected on channel " + channel);
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to connect on channel " + channel);
                        Logger.error(TAG, "Could not connect out to BluetoothSocket " + e);
                        this.closeSocket();
                        channelTries++;
                    }
                }

                if (connected) {
                    String boundAddress = this.device.getAddress();
                    bondStateName = bondStateName(this.device.getBondState());
                    Logger.debug(TAG, String.format("Connected with %s, bond state = %s", boundAddress, bondStateName));
                    // The paired address is saved only after a socket has actually connected.
                    BasisApp.INSTANCE.session.setPairedDeviceAddress(device.getAddress());

                    // Clear out the socket so it doesn't get closed in the finally{}
                    BluetoothSocket socket = this.socket;
                    this.socket = null;

                    // Connected!
                    onConnected(socket);
                } else {
                    // When no channel connects, the slot is cleared before notifying, so listeners
                    // see a non-connecting state such as PAIRED_NOT_CONNECTED. A newer worker that
                    // replaced this one keeps the slot.
                    synchronized(BluetoothInterface.this) {
                        if (BluetoothInterface.this.activeThread == this) {
                            BluetoothInterface.this.activeThread = null;
                        }
                    }
                    notifyStateChanged(getConnectionState());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Could not connect out to BluetoothSocket " + e);
                synchronized(BluetoothInterface.this) {
                    if (BluetoothInterface.this.activeThread == this) {
                        BluetoothInterface.this.activeThread = null;
                    }
                }
                notifyStateChanged(getConnectionState());
            } finally {
                this.closeSocket();
            }
        }
    }
    //endregion ConnectOutThread

    //region ListenIncomingThread
    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class ListenIncomingThread extends Thread {
        BluetoothServerSocket serverSocket = null;

        /**
         * The field is nulled even when close() throws, so a later interrupt() or the finally
         * block does nothing further.
         */
        public void closeServerSocket() {
            if (this.serverSocket != null) {
                synchronized(this.serverSocket) {
                    try {
                        Logger.debug(TAG, "Closing the listening Bluetooth server socket");
                        this.serverSocket.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "ListenIncomingThread was unable to close() serverSocket " + e);
                    } finally {
                        serverSocket = null;
                    }
                }
            }
        }

        /**
         * accept() does not react to Thread.interrupt(), so closing the server socket first is
         * what makes a blocked accept() throw and end the thread. The close runs under the
         * BluetoothInterface lock, the same lock disconnect() holds when it calls this.
         */
        @Override
        public void interrupt() {
            synchronized (BluetoothInterface.this) {
                this.closeServerSocket();
                super.interrupt();
            }
        }

        public void run() {
            String pairedAddress = BasisApp.INSTANCE.session.getPairedDeviceAddress();

            Logger.debug(TAG, "BEGIN ListenIncomingThread - listening for connection from " + pairedAddress);

            setName("ListenIncomingThread");
            BluetoothSocket socket = null;

            // Listen on the RFCOMM channel.
            try {
                // The override from Settings is read only when SDK_INT is 16. On every other
                // version badMode stays 0 and the default branch is used.
                int badMode = 0;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    // Get the override set in Settings
                    badMode = BasisApp.INSTANCE.session.getDeviceRfcommChannel();
                }
                // Channels treated specially by the RFCOMM override modes.
                Set<Integer> disallowedChannels = new HashSet<Integer>();
                disallowedChannels.add(8);
                switch (badMode) {
                    default:
                        // Use the standard method without caring about the channel number.
                        this.serverSocket = adapter.listenUsingRfcommWithServiceRecord("com.torbetec.basis", SPP_UUID);
                        Logger.info(TAG, "listenUsingRfcommWithServiceRecord called. Channel = "  + getRfcommChannel(this.serverSocket));
                        break;
                    // This mode keeps a server socket only if its channel IS in
                    // disallowedChannels, and closes and retries otherwise. It makes up to 101
                    // attempts, with iterations running from 0 to 100. A channel of -1 from
                    // getRfcommChannel never matches, so it always triggers a retry.
                    case 1:
                        // Try several times to get a channel we can and/or can't use
                        Logger.warn(TAG, "Forcing Bluetooth to use BAD RFCOMM channel from list " + disallowedChannels);
                        int maxIterations = 100;
                        int iterations = 0;
                        int id;
                        do {
                            this.serverSocket = adapter.listenUsingRfcommWithServiceRecord("com.torbetec.basis", SPP_UUID);
                            id = getRfcommChannel(this.serverSocket);
                            Logger.debug(TAG, String.format("Attempt %d resulted in channel %d", iterations, id));
                            if (!disallowedChannels.contains(id)) {
                                this.serverSocket.close();
                                this.serverSocket = null;
                            }
                        } while (this.serverSocket == null && (++iterations <= maxIterations));

                        if (this.serverSocket == null) {
                            throw new IOException("Tried many times, but still couldn't create an RFCOMM channel in list " + disallowedChannels);
                        } else {
                            Logger.warn(TAG, String.format("Successfully forced RFCOMM channel #%d.  This may cause Bluetooth connections to fail on some phones", id));
                        }
                        break;
                    // This mode discards a server socket whose channel is in disallowedChannels.
                    // It makes up to 4 attempts, with localIterations running from 0 to 3. A
                    // channel of -1 is not in the set, so it is accepted.
                    case 2:
                        // Try several times to get a channel we can and/or can't use
                        Logger.debug(TAG, "Preventing Bluetooth from using RFCOMM channel from list " + disallowedChannels);

                        int localIterations = 0;
                        do {

                            this.serverSocket = adapter.listenUsingRfcommWithServiceRecord("com.torbetec.basis", SPP_UUID);
                            int channelId = getRfcommChannel(this.serverSocket);
                            Logger.debug(TAG, String.format("Attempt %d resulted in channel %d", localIterations, channelId));
                            if (disallowedChannels.contains(channelId)) {
                                this.serverSocket.close();
                                this.serverSocket = null;
                            }
                        } while (this.serverSocket == null && (++localIterations <= 3));

                        if (this.serverSocket == null) {
                            throw new IOException("Tried multiple times, but still couldn't create an RFCOMM channel outside of the list " + disallowedChannels);
                        }
                        break;
                }

                // Actually connect
                boolean watchConnected = false;
                // Connections from any address other than the stored paired address are closed,
                // and accept() is called again on the same server socket. The address comparison
                // ignores case.
                while (!watchConnected) {
                    Logger.info(TAG, "ListenIncomingThread: about to call mmServerSocket.accept()");

                    socket = this.serverSocket.accept();

                    String connectedAddress = socket.getRemoteDevice().getAddress();
                    watchConnected = connectedAddress.equalsIgnoreCase(pairedAddress);

                    if (!watchConnected) {
                        Logger.error(TAG, String.format("The watch that connected (address %s) is not the same one that was setup for this user (address %s).", connectedAddress, pairedAddress));
                        // Close up the socket (we'll go back to the original socket.accept())
                        socket.close();
                    } else {
                        Logger.info(TAG, "ListenIncomingThread: connectedAddress = " + connectedAddress);
                    }
                }

                onConnected(socket);
            } catch (Exception e) {
                Logger.error(TAG, "Failed when listening for incoming Bluetooth connection "+e);
                StackTraceElement[] stackTraces = e.getStackTrace();
                if (stackTraces != null && stackTraces.length > 0) {
                    for (int i = 0; i < stackTraces.length; i++) {
                        Logger.error(TAG, "Failed when listening for incoming Bluetooth connection. Stacktrace " + stackTraces[i]);
                    }
                }
                // A newer worker that replaced this one keeps the slot.
                synchronized(BluetoothInterface.this) {
                    if (BluetoothInterface.this.activeThread == this) {
                        BluetoothInterface.this.activeThread = null;
                    }
                }
                notifyStateChanged(getConnectionState());
                return;
            } finally {
                // This also runs after a successful accept(). Only the accepted socket survives,
                // and the watch cannot open a second connection through this listener.
                this.closeServerSocket();
            }
        }
    }
    //endregion

    /**
     * Use Java reflection to get the RFCOMM channel number used
     * by a given BluetoothServerSocket.
     * @param serverSocket The server socket from which to get the IN-USE channel number.
     * @return The channel number that is in use by this serverSocket.
     * If the channel can't be determined, -1 is returned.
     */
    public static int getRfcommChannel(BluetoothServerSocket serverSocket) {
        // getChannel() is reached by reflection. Any failure, including a missing method, is
        // logged and gives -1.
        try {
            Method getChannel = serverSocket.getClass().getMethod("getChannel");
            return (Integer) getChannel.invoke(serverSocket);
        } catch (Exception e) {
            Logger.error(TAG, "Could not determine RFCOMM channel of BluetoothServerSocket " + e);
        }

        return -1;
    }

    //region Connect/Disconnect
    /**
     * Start connecting out to the device with the given address.
     */
    public synchronized void connectTo(String address) {
        // This stops any running thread first so the single activeThread slot is free.
        this.disconnect();

        this.activeThread = new ConnectOutThread(address);
        this.activeThread.start();

        this.notifyStateChanged(this.getConnectionState());
    }

    /**
     * Try to stay connected to the chosen device.  If we're already listening,
     * this is a no-op.
     */
    public synchronized void listen() {
        ConnectionState state = this.getConnectionState();
        switch (state) {
            case LISTEN_INCOMING:
                return;

            case UNPAIRED_BLUETOOTH_DISABLED:
            case UNPAIRED_BLUETOOTH_ENABLED:
            case RUNNING_DISCOVERY:
            case PAIRED_BLUETOOTH_DISABLED:
            case NO_ADAPTER:
            case PAIRING:
            case UNKNOWN:
                Logger.error(TAG, "Can't listen for incoming Bluetooth because state = " + state);
                throw new IllegalStateException("Can't listen for incoming Bluetooth because state = " + state);

            case CONNECTED:
                // This falls through on purpose. After the ConnectedThread is stopped, control
                // goes to startListening() like PAIRED_NOT_CONNECTED does.
                this.disconnect();
            case PAIRED_NOT_CONNECTED:
            default:
                break;
        }

        this.startListening();
    }

    private synchronized void startListening() {
        this.activeThread = new ListenIncomingThread();
        this.activeThread.start();
        this.notifyStateChanged(this.getConnectionState());
    }

    /**
     * Disconnect from the connected device.
     */
    public synchronized void disconnect() {
        ConnectionState state = this.getConnectionState();
        switch (state) {
            case PAIRING:
            case LISTEN_INCOMING:
            case CONNECTED:
                Logger.debug(TAG, "Disconnecting the current thread.  Current state = " + state);
                // interrupt() on a ListenIncomingThread also closes its server socket, and on a
                // ConnectedThread its socket. The slot is cleared here rather than waiting for the
                // thread to end.
                this.activeThread.interrupt();
                this.activeThread = null;
                break;

            // Discovery has no worker thread, so stopping it only cancels the adapter scan. The
            // blocked discover() call then sees ACTION_DISCOVERY_FINISHED.
            case RUNNING_DISCOVERY:
                this.adapter.cancelDiscovery();
                break;

            case UNPAIRED_BLUETOOTH_DISABLED:
            case UNPAIRED_BLUETOOTH_ENABLED:
            case PAIRED_BLUETOOTH_DISABLED:
            case PAIRED_NOT_CONNECTED:
            case NO_ADAPTER:
            case UNKNOWN:
            default:
                break;
        }
    }

    /**
     * Disconnect and forget the paired watch.
     */
    public synchronized void resetConnection() {
        /** Disconnect/stop listening for incoming connections */
        this.disconnect();

        // Forget the paired watch
        BasisApp.INSTANCE.forgetPairedWatch();

        // Notify listeners of the new state.
        this.notifyStateChanged(this.getConnectionState());
    }
    //endregion

    //region ConnectedThread
    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        /**
         * Each field is nulled after its close attempt, so a second call skips what is already
         * closed.
         */
        public void closeStreams() {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Unable to close() mmInStream during connection failure " + e);
                } finally {
                    this.inputStream = null;
                }
            }
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Unable to close() mmInStream during connection failure " + e);
                } finally {
                    this.outputStream = null;
                }
            }
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Unable to close() socket during connection failure " + e);
                } finally {
                    this.socket = null;
                }
            }
            SerialInterface watch = SerialInterface.getInstance();
            watch.disconnect();
        }


        /**
         * A blocked socket read does not react to Thread.interrupt(), so closing the socket first
         * is what ends it, as ListenIncomingThread does with its server socket.
         */
        @Override
        public void interrupt() {
            synchronized (BluetoothInterface.this) {
                this.closeStreams();
                super.interrupt();
            }
        }

        /**
         * Write to the connected OutStream. The stream is taken from the socket, so a write right
         * after the connection works before run() has fetched the streams.
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                this.socket.getOutputStream().write(buffer);
                // Listeners hear about sent bytes only when write() did not throw.
                notifyBytesSent(new ByteList(buffer));
            } catch (IOException e) {
                Logger.error(TAG, "Exception during write "+e);
                // A failed write closes the streams and socket. The blocked read in run() then
                // fails and the thread's cleanup runs.
                this.closeStreams();
            }
        }

        public void run() {
            Logger.debug(TAG, "BEGIN mConnectedThread");
            setName("ConnectedThread");

            byte[] buffer = new byte[1024 * 4];
            int bytes;

            // Get the BluetoothSocket input and output streams, then keep listening to the InputStream while connected
            try {
                // Reads take at most 4096 bytes at a time from a 32768-byte buffered stream.
                this.inputStream = new BufferedInputStream(this.socket.getInputStream(), 32768);
                this.outputStream = this.socket.getOutputStream();

                while (true) {
                    bytes = this.inputStream.read(buffer);
                    if (bytes > 0) {
                        // Each read is copied into a new ByteList. Listeners, which run later on
                        // the executor, therefore never see the reused buffer.
                        ByteList bytesReceived = new ByteList();
                        for (int i = 0; i < bytes; i++) {
                            bytesReceived.add(buffer[i]);
                        }

                        Logger.info(TAG, "Received bytes: " + bytesReceived);
                        notifyBytesReceived(bytesReceived);
                    }

                    /**
                     * Give it a break before reading again.
                     */
                    sleep(50);
                }
            } catch (InterruptedException e) {
                // We were interrupted, close up shop.
                Logger.warn(TAG, "Thread interrupted.  Disconnected from device. " + e);
                return;
            } catch (Exception e) {
                Logger.warn(TAG, "Could not read input stream.  Disconnected. " + e);
            } finally {
                // Streams are closed on every exit path. If this thread still holds the slot (it
                // was not stopped or replaced) and the adapter is still enabled, a new
                // ListenIncomingThread is started so the watch can reconnect.
                synchronized (BluetoothInterface.this) {
                    this.closeStreams();

                    // If Bluetooth is still enabled, we should listen for future connections
                    if (activeThread == this && adapter.isEnabled()) {
                        startListening();
                    }
                }
            }
        }
    }
    //endregion ConnectedThread
}

package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sends one request at a time to the watch and waits for its reply, and hands every packet the
 * watch sends to the packet listeners. Presence broadcasts (type 0x0300) also update DeviceInfo.
 */
public class SerialTransport extends SerialConnection {

    private static final String TAG = "SerialTransport";

    /**
     * Receives the packets the watch sends. Both methods do nothing by default.
     */
    public static class Listener {
        /**
         * Called for every frame, also while it is still arriving: getCompleteness tells how much
         * of it is there.
         */
        public void onPacket(SerialPacket packet) {
        }

        public void onPresenceBroadcast(PresenceBroadcast presence) {
        }
    }

    /**
     * How long a request waits for its reply.
     */
    long timeoutMillis = 10000;

    private final Object sendLock = new Object();

    private volatile PendingResponse waiting;

    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    public SerialTransport() {
        this(BasisApp.INSTANCE.bluetooth);
    }

    public SerialTransport(BluetoothInterface bluetooth) {
        super(bluetooth);
    }

    public void addPacketListener(Listener listener) {
        listeners.add(listener);
    }

    public void removePacketListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the packet and returns the first reply that the filter matches, once its size,
     * checksum and status are checked. Requests from other threads wait their turn.
     */
    public SerialPacket sendPacket(SerialPacket packet, ResponseFilter filter) throws ProtocolException, ResponseException {
        synchronized (sendLock) {
            PendingResponse response = new PendingResponse(filter);
            waiting = response;
            try {
                sendFrame(packet);
                SerialPacket reply = response.awaitResponse(timeoutMillis);
                if (reply == null) {
                    throw new ResponseException(packet.getType(), "No reply from the watch to " + packet);
                }
                reply.checkSize();
                reply.checkChecksum();
                reply.checkStatus();
                return reply;
            } finally {
                waiting = null;
            }
        }
    }

    /**
     * The link is gone: the request waiting for a reply ends with a ResponseException.
     */
    public void disconnect() {
        PendingResponse response = waiting;
        if (response != null) {
            response.cancel();
        }
        resetAssembler();
    }

    @Override
    protected void onFrame(SerialPacket frame, boolean complete) {
        for (Listener listener : listeners) {
            listener.onPacket(frame);
        }
        if (complete && frame.hasType() && frame.getType() == 0x0300) {
            try {
                PresenceBroadcast presence = new PresenceBroadcast(frame);
                DeviceInfo.current().updatePresence(presence);
                for (Listener listener : listeners) {
                    listener.onPresenceBroadcast(presence);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Ignoring presence broadcast " + frame + ": " + e);
            }
        }
        PendingResponse response = waiting;
        if (response != null) {
            try {
                if (!complete) {
                    response.onPartialResponse(frame);
                } else if (response.acceptResponse(frame)) {
                    response.handleResponse();
                }
            } catch (IllegalStateException e) {
                // The request has timed out or been cancelled in the meantime.
                Logger.warn(TAG, "Reply " + frame + " came after the wait of " + response + " ended");
            }
        }
    }
}

package com.torbetec.android.basis.bluetooth;

/**
 * The byte side of the watch link. Frames go out through the BluetoothInterface, and the bytes it
 * receives are assembled into frames: each complete frame, then the one still arriving, goes to
 * onFrame. SerialTransport adds the requests, their replies and the packet listeners.
 */
public abstract class SerialConnection {

    /**
     * Told about a reply while its frame is still arriving. Does nothing by default.
     */
    public static class ResponseListener {
        public void onPartialResponse(SerialPacket response) {
        }
    }

    protected final BluetoothInterface bluetooth;

    /**
     * Replaced on disconnect, so a frame cut off by the link is never completed by the bytes of
     * the next connection.
     */
    private volatile SerialFrameAssembler assembler = new SerialFrameAssembler();

    protected SerialConnection(BluetoothInterface bluetooth) {
        this.bluetooth = bluetooth;
        // BluetoothInterface calls its listeners one at a time on the app executor, so frames are
        // assembled and handed on in the order the bytes came in.
        bluetooth.addListener(new BluetoothInterface.StateListener() {
            @Override
            public void onBytesReceived(ByteList bytes) {
                receive(bytes);
            }
        });
    }

    protected void sendFrame(SerialPacket packet) throws BluetoothException {
        bluetooth.send(SerialFrameAssembler.encodeFrame(packet));
    }

    private void receive(ByteList bytes) {
        SerialFrameAssembler frames = this.assembler;
        frames.addBytes(bytes);
        while (frames.hasFrames()) {
            SerialPacket frame = frames.takeFrame();
            // An empty frame (AA AB) carries nothing.
            if (frame != null) {
                onFrame(frame, true);
            }
        }
        SerialPacket partial = frames.getCurrentFrame();
        if (partial != null) {
            onFrame(partial, false);
        }
    }

    /**
     * A received frame, complete or still arriving.
     */
    protected abstract void onFrame(SerialPacket frame, boolean complete);

    /**
     * Drops any half-received frame.
     */
    protected void resetAssembler() {
        this.assembler = new SerialFrameAssembler();
    }
}

package com.torbetec.android.basis.bluetooth;

/**
 * Interface to help match PendingResponses with incoming packets
 */
public interface ResponseFilter {
    /**
     * Tells whether a packet matches this filter.
     *
     * @param potentialMatch The packet to check
     * @return True if the packet matches, false otherwise
     */
    public boolean matches(SerialPacket potentialMatch);

}

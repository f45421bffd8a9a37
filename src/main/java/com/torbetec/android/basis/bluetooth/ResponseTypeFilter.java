package com.torbetec.android.basis.bluetooth;

/**
 * A ResponseFilter for type matching
 */
public class ResponseTypeFilter implements ResponseFilter {

    private int type;

    /**
     * Creates a ResponseFilter surrounding the type
     *
     * @param type The packet type to match
     */
    public ResponseTypeFilter(int type) {
        this.type = type;
    }

    /**
     * Matches ONLY against packets with an identical type.
     *
     * @param p the potential matching packet to query
     */
    @Override
    public boolean matches(SerialPacket p) {
        // getType is read only when hasType is true, so untyped packets never match.
        return p.hasType() && p.getType() == this.type;
    }

    @Override
    public String toString() {
        // typeName gives a readable name in log output.
        return "ResponseTypeFilter with type " + SerialPacket.typeName(type);
    }

}

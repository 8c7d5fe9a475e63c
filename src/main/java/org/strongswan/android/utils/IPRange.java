package org.strongswan.android.utils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A CIDR subnet of one address family, held as its first and last address (as unsigned
 * numbers) so that IPRangeSet can merge and cut ranges.
 */
public class IPRange implements Comparable<IPRange> {

    final BigInteger mFrom;
    final BigInteger mTo;
    /** address length in bytes: 4 or 16 */
    final int mBytes;
    private final int mPrefix;

    /**
     * The subnet of the given address and prefix length; host bits of the address are cleared.
     */
    public IPRange(String address, int prefix) throws UnknownHostException {
        this(Utils.parseInetAddress(address).getAddress(), prefix);
    }

    private IPRange(byte[] address, int prefix) {
        this(new BigInteger(1, address), prefix, address.length);
    }

    IPRange(BigInteger address, int prefix, int bytes) {
        int bits = bytes * 8;
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("invalid prefix length " + prefix);
        }
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        mFrom = address.andNot(hostMask);
        mTo = mFrom.or(hostMask);
        mPrefix = prefix;
        mBytes = bytes;
    }

    public InetAddress getFrom() {
        byte[] raw = mFrom.toByteArray();
        byte[] address = new byte[mBytes];
        int length = Math.min(raw.length, mBytes);
        System.arraycopy(raw, raw.length - length, address, mBytes - length, length);
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // cannot happen: the length is 4 or 16
        }
    }

    public int getPrefix() {
        return mPrefix;
    }

    /**
     * IPv4 before IPv6, then by first and last address.
     */
    @Override
    public int compareTo(IPRange other) {
        if (mBytes != other.mBytes) {
            return Integer.compare(mBytes, other.mBytes);
        }
        int cmp = mFrom.compareTo(other.mFrom);
        return cmp != 0 ? cmp : mTo.compareTo(other.mTo);
    }

    @Override
    public String toString() {
        return getFrom().getHostAddress() + "/" + mPrefix;
    }
}

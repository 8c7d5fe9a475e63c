package org.strongswan.android.utils;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A set of addresses of both families, kept as sorted, disjoint, non-adjacent ranges. Adding
 * merges ranges, removing cuts them; subnets (and iteration) gives the fewest CIDR subnets that
 * cover the set exactly.
 */
public class IPRangeSet implements Iterable<IPRange> {

    /** one range: first and last address of a family with the given length in bytes */
    private static class Span {
        final int bytes;
        final BigInteger from, to;

        Span(int bytes, BigInteger from, BigInteger to) {
            this.bytes = bytes;
            this.from = from;
            this.to = to;
        }
    }

    private final List<Span> mSpans = new ArrayList<>();

    /**
     * Parses space-separated subnets ("10.0.0.0/8 fd00::/8"; a bare address is one host). Null or
     * blank gives an empty set, anything unparseable null.
     */
    public static IPRangeSet fromString(String ranges) {
        IPRangeSet set = new IPRangeSet();
        if (ranges == null || ranges.trim().isEmpty()) {
            return set;
        }
        try {
            for (String range : ranges.trim().split("\\s+")) {
                String[] parts = range.split("/", 2);
                int bits = Utils.parseInetAddress(parts[0]).getAddress().length * 8;
                set.add(new IPRange(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : bits));
            }
        } catch (UnknownHostException | IllegalArgumentException e) {
            return null;
        }
        return set;
    }

    public void add(IPRange range) {
        BigInteger from = range.mFrom, to = range.mTo;
        for (Iterator<Span> it = mSpans.iterator(); it.hasNext(); ) {
            Span span = it.next();
            // overlapping or adjacent spans of the same family join the new one
            if (span.bytes == range.mBytes && span.from.compareTo(to.add(BigInteger.ONE)) <= 0
                    && from.compareTo(span.to.add(BigInteger.ONE)) <= 0) {
                from = from.min(span.from);
                to = to.max(span.to);
                it.remove();
            }
        }
        mSpans.add(new Span(range.mBytes, from, to));
        mSpans.sort(Comparator.comparingInt((Span s) -> s.bytes).thenComparing(s -> s.from));
    }

    public void add(IPRangeSet ranges) {
        addAll(ranges.subnets());
    }

    public void addAll(Collection<IPRange> ranges) {
        for (IPRange range : ranges) {
            add(range);
        }
    }

    /**
     * Removes every address of the given set; null removes nothing.
     */
    public void remove(IPRangeSet ranges) {
        if (ranges == null) {
            return;
        }
        for (Span cut : ranges.mSpans) {
            List<Span> kept = new ArrayList<>();
            for (Span span : mSpans) {
                if (span.bytes != cut.bytes || span.to.compareTo(cut.from) < 0 || span.from.compareTo(cut.to) > 0) {
                    kept.add(span);
                    continue;
                }
                if (span.from.compareTo(cut.from) < 0) {
                    kept.add(new Span(span.bytes, span.from, cut.from.subtract(BigInteger.ONE)));
                }
                if (span.to.compareTo(cut.to) > 0) {
                    kept.add(new Span(span.bytes, cut.to.add(BigInteger.ONE), span.to));
                }
            }
            mSpans.clear();
            mSpans.addAll(kept);
        }
    }

    /**
     * The fewest CIDR subnets covering the set, IPv4 first, in address order.
     */
    public List<IPRange> subnets() {
        List<IPRange> subnets = new ArrayList<>();
        for (Span span : mSpans) {
            int bits = span.bytes * 8;
            BigInteger from = span.from;
            while (from.compareTo(span.to) <= 0) {
                // the largest block aligned at from that stays within the span
                int size = from.signum() == 0 ? bits : Math.min(from.getLowestSetBit(), bits);
                while (from.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE).compareTo(span.to) > 0) {
                    size--;
                }
                subnets.add(new IPRange(from, bits - size, span.bytes));
                from = from.add(BigInteger.ONE.shiftLeft(size));
            }
        }
        return subnets;
    }

    /**
     * Number of disjoint ranges (0 for an empty set).
     */
    public int size() {
        return mSpans.size();
    }

    @Override
    public Iterator<IPRange> iterator() {
        return subnets().iterator();
    }
}

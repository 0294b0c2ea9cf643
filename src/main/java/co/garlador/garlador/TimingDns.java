/*
 * DNS resolver for OkHttp that records how long each hostname lookup took, in nanoseconds, so the
 * time can be collected once through removeLookupTime. Both methods synchronize on the instance,
 * so lookups run one at a time.
 */
package co.garlador.garlador;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

class TimingDns implements DnsTimer, Dns {
    private final Map<String, Long> lookupTimes = new HashMap();

    @Override
    public synchronized long removeLookupTime(String hostname) {
        Long nanos = lookupTimes.remove(hostname);
        // Removing the entry means each timing is reported once. A host never looked up, or
        // already read, gives 0.
        return nanos != null ? nanos : 0L;
    }

    @Override
    public synchronized List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            long t0 = System.nanoTime();
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            // A later lookup of the same host overwrites the earlier time. A failed lookup throws
            // before any time is stored.
            lookupTimes.put(hostname, System.nanoTime() - t0);
            return Arrays.asList(addresses);
        }
    }

}

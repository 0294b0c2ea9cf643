/*
 * Reports how long the lookup of a host took, in nanoseconds, once.
 */
package co.garlador.garlador;

interface DnsTimer {
    long removeLookupTime(String hostname);
}

/*
 * Plugs a name resolver into the JDK resolver SPI. It answers forward lookups from the
 * FesteAdressen table and passes everything else, including reverse lookups, to the JVM's built-in
 * resolver handed in through the configuration. A fixed entry is returned only when its address
 * family is one the lookup policy asks for.
 */
package com.galrono.kastra.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.stream.Stream;

/**
 * Auflöser, der zuerst die Tabelle aus {@link FesteAdressen} befragt und alles andere an den eingebauten
 * Resolver der JVM weitergibt.
 */
public class FesteAdressenProvider extends InetAddressResolverProvider {

    @Override
    public InetAddressResolver get(InetAddressResolverProvider.Configuration configuration) {
        InetAddressResolver eingebaut = configuration.builtinResolver();
        return new InetAddressResolver() {
            @Override
            public Stream<InetAddress> lookupByName(String host, InetAddressResolver.LookupPolicy policy)
                    throws UnknownHostException {
                // fuer() normalizes the name and reads the current table on every call, so a table
                // swapped in by setzen takes effect on the next lookup without rebuilding this
                // resolver.
                InetAddress fest = FesteAdressen.fuer(host);
                // Nur bei passender Adressfamilie antwortet die Tabelle, sonst geht die Frage an den eingebauten Resolver.
                if (fest != null && passt(fest, policy)) {
                    return Stream.of(fest);
                }
                // This line is also reached when the table holds only an IPv6 address but the
                // policy asks for IPv4 alone; that name then resolves through the built-in
                // resolver.
                return eingebaut.lookupByName(host, policy);
            }

            @Override
            public String lookupByAddress(byte[] addr) throws UnknownHostException {
                return eingebaut.lookupByAddress(addr);
            }
        };
    }

    /** Paßt die feste Adresse zum Lookup-Typ, damit keine Familie vorgespiegelt wird,
     *  nach der nicht gefragt war. */
    static boolean passt(InetAddress a, InetAddressResolver.LookupPolicy policy) {
        // characteristics() is a bit set. A policy that asks for both families has both IPV4 and
        // IPV6 set, so either kind of fixed address passes.
        int c = policy.characteristics();
        if (a instanceof Inet4Address) {
            return (c & InetAddressResolver.LookupPolicy.IPV4) != 0;
        }
        if (a instanceof Inet6Address) {
            return (c & InetAddressResolver.LookupPolicy.IPV6) != 0;
        }
        return false;
    }

    @Override
    public String name() {
        return "kastra-feste-adressen";
    }
}

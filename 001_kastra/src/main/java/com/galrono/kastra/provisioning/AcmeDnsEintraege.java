/*
 * Builds the TXT records served for the acme-dns zone from stored accounts and their recorded
 * values. alle() walks every account and skips disabled ones. For each remaining account it joins
 * the subdomain with the canonical zone name and takes at most a configured number of distinct
 * values through werteVon, reading newest first by descending id and then sorting them. The zone
 * helpers compare names through DnsService.canonical and read TTL and SOA minimum from the
 * configuration, clamping both. An empty configured zone switches the whole feature off.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AcmeDnsAccount;
import com.galrono.kastra.domain.AcmeDnsTxt;
import com.galrono.kastra.repo.AcmeDnsAccountRepository;
import com.galrono.kastra.repo.AcmeDnsTxtRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die TXT-Eintraege der acme-dns-Zone: pro aktivem Konto die juengsten Werte
 * unter dem vollen Namen des Kontos.
 */
@Component
public class AcmeDnsEintraege
{
	/** Ein fertiger Record mit dem vollen Namen. */
	public record Eintrag(String name, String wert)
	{
	}

	private final AcmeDnsAccountRepository accounts;
	private final AcmeDnsTxtRepository werte;
	private final KastraProperties props;

	public AcmeDnsEintraege(AcmeDnsAccountRepository accounts,
							AcmeDnsTxtRepository werte, KastraProperties props)
	{
		this.accounts = accounts;
		this.werte = werte;
		this.props = props;
	}

	/** Der Name der acme-dns-Zone in kanonischer Form. */
	public String zonenName()
	{
		return DnsService.canonical(props.getAcmeDns().getZone());
	}

	/** {@code true}, wenn eine acme-dns-Zone konfiguriert ist. */
	public boolean eingerichtet()
	{
		// The zone counts as set up only when its canonical name is non-empty; alle() returns an
		// empty list otherwise.
		return !zonenName().isEmpty();
	}

	/** Ist die uebergebene Zone die acme-dns-Zone? */
	public boolean istAcmeZone(String zonenName)
	{
		String eigen = zonenName();
		// The emptiness check stops an unconfigured zone from matching a passed name that also
		// canonicalizes to an empty string.
		return !eigen.isEmpty() && eigen.equals(DnsService.canonical(zonenName));
	}

	/** Der TTL der acme-dns-Eintraege, mindestens 1. */
	public int ttl()
	{
		// A configured TTL of 0 or below becomes 1.
		return Math.max(1, props.getAcmeDns().getTtl());
	}

	/**
	 * Der SOA-MINIMUM fuer die acme-dns-Zone — oder 0 fuer jede andere Zone,
	 * deren Wert dann unveraendert bleibt.
	 */
	public int soaMinimum(String zonenName)
	{
		// A negative configured minimum is clamped to 0, which then looks the same as the result
		// for any other zone.
		return istAcmeZone(zonenName) ? Math.max(0, props.getAcmeDns().getSoaMinimum()) : 0;
	}

	/** Der volle Name einer Zeile: Subdomain + Zone. */
	public String fulldomain(AcmeDnsAccount account)
	{
		return account.getSubdomain() + "." + zonenName();
	}

	/**
	 * Die Werte, die eine Zeile tragen darf: die juengsten N verschiedenen,
	 * sortiert. Gesperrte Konten haben keine.
	 */
	@Transactional(readOnly = true)
	public List<String> werteVon(AcmeDnsAccount account)
	{
		if (account.isDisabled())
			return List.of();
		int grenze = Math.max(1, props.getAcmeDns().getWerte());
		Set<String> neueste = new LinkedHashSet<>();
		// Rows arrive newest first, and the LinkedHashSet drops repeats, so duplicates don't count
		// toward the limit. With a limit of 2 and values A, A, B, C (newest first), the set ends
		// as {A, B}.
		for (AcmeDnsTxt zeile : werte.findByAccountIdOrderByIdDesc(account.getId()))
		{
			// The check runs before adding, so the loop stops as soon as the set holds exactly
			// grenze entries.
			if (neueste.size() >= grenze)
				break;
			neueste.add(zeile.getValue());
		}
		List<String> out = new java.util.ArrayList<>(neueste);
		// Sorting replaces recency order, so a newer row repeating an older value does not change
		// the output order.
		out.sort(Comparator.naturalOrder()); // stabile Reihenfolge
		return out;
	}

	/** Alle Eintraege aller aktiven Konten, nach Name und Wert sortiert. */
	@Transactional(readOnly = true)
	public List<Eintrag> alle()
	{
		if (!eingerichtet())
			return List.of();
		List<Eintrag> out = new java.util.ArrayList<>();
		for (AcmeDnsAccount account : accounts.findAll())
		{
			if (account.isDisabled())
				continue;
			String name = fulldomain(account);
			for (String wert : werteVon(account))
				out.add(new Eintrag(name, wert));
		}
		// Name-then-value ordering gives the whole zone a deterministic order, whatever order
		// findAll returns.
		out.sort(Comparator.comparing(Eintrag::name).thenComparing(Eintrag::wert));
		return out;
	}
}

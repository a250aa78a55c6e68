/*
 * Turns a network host setting into an address. metadataPath maps each recognised special name to
 * an instance metadata key, and resolve fetches that key from the EC2 metadata service and passes
 * the value to InetAddress. Failures are logged as warnings and give null.
 */
package com.lanritec.platform.search.internal;

import com.amazonaws.util.EC2MetadataUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the special network host names of a node on EC2 ("_ec2_", "_ec2:privateIpv4_",
 * "_ec2:privateDns_", "_ec2:publicIpv4_", "_ec2:publicDns_", with "privateIp"/"publicIp" as
 * short forms) through the instance metadata service. Any other host gives null, and so does a
 * metadata lookup that fails, so the caller keeps the host it has.
 */
final class Ec2NameResolver {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.Ec2NameResolver");

	private static final String META_DATA = "/latest/meta-data/";

	private Ec2NameResolver() {
	}

	static InetAddress resolve(String networkHost) {
		String metadataPath = metadataPath(networkHost);
		if (metadataPath == null) {
			return null;
		}
		try {
			String value = EC2MetadataUtils.getData(META_DATA + metadataPath);
			// A blank value is handled as a failure, because InetAddress.getByName of an empty
			// string would return the loopback address.
			if (value == null || value.trim().isEmpty()) {
				oLog.warnForced("The EC2 metadata service gave no value for " + metadataPath);
				return null;
			}
			// An IP string is parsed without a lookup, while the DNS names given for the
			// privateDns and publicDns forms need working name resolution.
			return InetAddress.getByName(value.trim());
		} catch (UnknownHostException | RuntimeException e) {
			// RuntimeException covers errors from the metadata client, such as running where no
			// metadata service answers.
			oLog.warnForced("Cannot resolve network host " + networkHost + " through the EC2 metadata service: " + e.getMessage());
			return null;
		}
	}

	private static String metadataPath(String networkHost) {
		if (networkHost == null) {
			return null;
		}
		// The name is trimmed, then matched exactly and with case: " _ec2:publicIp_ " maps to
		// public-ipv4, while "_EC2_" gives null.
		switch (networkHost.trim()) {
			case "_ec2_":
			case "_ec2:privateIpv4_":
			case "_ec2:privateIp_":
				return "local-ipv4";
			case "_ec2:privateDns_":
				return "local-hostname";
			case "_ec2:publicIpv4_":
			case "_ec2:publicIp_":
				return "public-ipv4";
			case "_ec2:publicDns_":
				return "public-hostname";
			default:
				return null;
		}
	}
}

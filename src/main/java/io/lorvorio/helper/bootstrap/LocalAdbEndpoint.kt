/*
 * Picks the first discovered host and port that point back at this device. A host must pass strict
 * IPv4 or IPv6 literal checks before `InetAddress.getByName` sees it, so only literal-shaped text
 * is parsed. Wildcard and multicast results are rejected. The host must then be loopback or equal
 * to an address bound to a local interface, and the match is rebuilt with that address's
 * normalized text.
 */
package io.lorvorio.helper.bootstrap

import java.net.InetAddress
import java.net.NetworkInterface

private val ipv4 = Regex("""(?:[0-9]{1,3}\.){3}[0-9]{1,3}""")
private val ipv6 = Regex("""[a-fA-F0-9:.]+(?:%[a-zA-Z0-9_.-]+)?""")

/**
 * Returns the first candidate with a valid port whose host is an IP literal that is either
 * loopback or assigned to one of this device's network interfaces.
 */
fun selectLocalEndpoint(candidates: List<DiscoveredEndpoint>): DiscoveredEndpoint? {
    // If enumerating interfaces throws, this list is empty and only loopback hosts can still
    // match.
    val localAddresses = runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            .orEmpty()
            .flatMap { it.inetAddresses.toList() }
    }.getOrDefault(emptyList())
    return candidates.firstNotNullOfOrNull { candidate ->
        if (candidate.port !in 1..65535) return@firstNotNullOfOrNull null
        val literal = candidate.host
        val address = when {
            literal.length !in 2..96 -> null
            ':' in literal -> {
                if (!ipv6.matches(literal)) null else {
                    val scopeStart = literal.indexOf('%').takeIf { it >= 0 }
                    val unparsed = if (scopeStart == null) literal else literal.substring(0, scopeStart)
                    unparsed.runCatching(InetAddress::getByName).getOrNull()
                }
            }
            else -> {
                if (!ipv4.matches(literal) || literal.split('.').any { it.toInt() > 255 || it.length > 1 && it[0] == '0' }) {
                    null
                } else {
                    literal.runCatching(InetAddress::getByName).getOrNull()
                }
            }
        }?.takeIf { !it.isAnyLocalAddress && !it.isMulticastAddress }
        val host = when {
            address == null -> null
            address.isLoopbackAddress -> address.hostAddress
            else -> localAddresses.firstOrNull { it == address }?.hostAddress
        }
        host?.let { DiscoveredEndpoint(it, candidate.port) }
    }
}

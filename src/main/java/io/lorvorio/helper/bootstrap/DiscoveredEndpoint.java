/*
 * Holds a host and port as a value: two endpoints are equal when both fields match, and hashCode
 * agrees with that.
 */
package io.lorvorio.helper.bootstrap;

public final class DiscoveredEndpoint {
    public final String host;
    public final int port;

    public DiscoveredEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DiscoveredEndpoint)) {
            return false;
        } else {
            DiscoveredEndpoint other = (DiscoveredEndpoint)o;
            return this.host.equals(other.host) && this.port == other.port;
        }
    }

    public final int hashCode() {
        int result = this.host.hashCode();
        // Example: a host hash h and port 5555 give h * 31 + 5555, since Integer.hashCode returns
        // the int itself.
        result = result * 31 + Integer.hashCode(this.port);
        return result;
    }

    public final String toString() {
        return "DiscoveredEndpoint(host=" + this.host + ", port=" + this.port + ")";
    }
}

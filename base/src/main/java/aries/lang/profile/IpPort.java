package aries.lang.profile;

public class IpPort {
    public final String ipAddress;
    public final int port;

    public IpPort(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    @Override
    public String toString() {
        return ipAddress + ":" + port;
    }
}

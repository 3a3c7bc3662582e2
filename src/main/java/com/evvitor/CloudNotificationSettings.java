package com.evvitor;

/**
 * Configuration settings for cloud-based notifications
 */
public class CloudNotificationSettings {
    private final String url;
    private final int reconnectRetryLimit;
    private final int keepAliveIntervalSeconds;
    private final String proxyHost;
    private final String proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    /**
     * Primary constructor
     * 
     * @param url Notification bus URL to subscribe to
     * @param reconnectRetryLimit Maximum number of reconnection attempts
     * @param keepAliveIntervalSeconds Keep-alive interval in seconds
     * @param proxyHost Proxy server hostname (optional)
     * @param proxyPort Proxy server port (optional)
     * @param proxyUser Proxy username (optional)
     * @param proxyPassword Proxy password (optional)
     */
    public CloudNotificationSettings(String url, int reconnectRetryLimit, int keepAliveIntervalSeconds,
                                     String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
        // A whitespace-only URL is rejected like null or empty. The retry limit and keep-alive are
        // stored as given, including zero or negative values.
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }
        // The URL is stored trimmed, so " x " and "x" give equal settings with the same hash code.
        this.url = url.trim();
        this.reconnectRetryLimit = reconnectRetryLimit;
        this.keepAliveIntervalSeconds = keepAliveIntervalSeconds;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Constructor with default reconnect and keepalive settings
     * 
     * @param url Notification bus URL to subscribe to
     */
    public CloudNotificationSettings(String url) {
        // Defaults are 30 reconnect attempts, a 30-second keep-alive and no proxy.
        this(url, 30, 30, null, null, null, null);
    }

    /**
     * Constructor with proxy settings, default reconnect and keepalive settings
     * 
     * @param url Notification bus URL to subscribe to
     * @param proxyHost Proxy server hostname
     * @param proxyPort Proxy server port
     * @param proxyUser Proxy username
     * @param proxyPassword Proxy password
     */
    public CloudNotificationSettings(String url, String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
        this(url, 30, 30, proxyHost, proxyPort, proxyUser, proxyPassword);
    }

    /**
     * Constructor with custom reconnect settings, default keepalive
     * 
     * @param url Notification bus URL to subscribe to
     * @param reconnectRetryLimit Maximum number of reconnection attempts
     */
    public CloudNotificationSettings(String url, Integer reconnectRetryLimit) {
        // Auto-unboxing of the Integer throws NullPointerException when reconnectRetryLimit is
        // null.
        this(url, reconnectRetryLimit, 30, null, null, null, null);
    }

    // Getters
    public String getUrl() {
        return url;
    }

    /**
     * The int field is boxed on return, so this never returns null.
     */
    public Integer getReconnectRetryLimit() {
        return reconnectRetryLimit;
    }

    public Integer getKeepAliveIntervalSeconds() {
        return keepAliveIntervalSeconds;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    @Override
    public String toString() {
        // The password is masked as [HIDDEN] even when it is null, while proxyUser is printed.
        return "CloudNotificationSettings{" +
                "url='" + url + '\'' +
                ", reconnectRetryLimit=" + reconnectRetryLimit +
                ", keepAliveIntervalSeconds=" + keepAliveIntervalSeconds +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort='" + proxyPort + '\'' +
                ", proxyUser='" + proxyUser + '\'' +
                ", proxyPassword='[HIDDEN]'" + // Don't expose passwords in toString
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudNotificationSettings that = (CloudNotificationSettings) o;

        // The url is never null after construction, so it is compared directly. The proxy fields
        // may be null and go through Objects.equals.
        if (!url.equals(that.url)) return false;
        if (!java.util.Objects.equals(proxyHost, that.proxyHost)) return false;
        if (!java.util.Objects.equals(proxyPort, that.proxyPort)) return false;
        if (!java.util.Objects.equals(proxyUser, that.proxyUser)) return false;
        if (!java.util.Objects.equals(proxyPassword, that.proxyPassword)) return false;
        if (reconnectRetryLimit != that.reconnectRetryLimit) return false;
        return keepAliveIntervalSeconds == that.keepAliveIntervalSeconds;
    }

    @Override
    public int hashCode() {
        // This uses the same seven fields as equals. Change both together or hash-based
        // collections will misbehave.
        int result = url.hashCode();
        result = 31 * result + reconnectRetryLimit;
        result = 31 * result + keepAliveIntervalSeconds;
        result = 31 * result + java.util.Objects.hashCode(proxyHost);
        result = 31 * result + java.util.Objects.hashCode(proxyPort);
        result = 31 * result + java.util.Objects.hashCode(proxyUser);
        result = 31 * result + java.util.Objects.hashCode(proxyPassword);
        return result;
    }
}

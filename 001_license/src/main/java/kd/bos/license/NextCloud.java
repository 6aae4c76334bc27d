package kd.bos.license;

/**
 * Address and client credentials of the product cloud, read once from the system properties
 * cloud.server.url, cloud.client.id and cloud.client.secret. Callers append paths straight to
 * CLOUD_URL, so a configured URL always ends with "/"; an unset one stays "".
 */
public final class NextCloud {

    public static String CLOUD_URL = withSlash(System.getProperty("cloud.server.url", ""));
    public static String CLIENT_ID = System.getProperty("cloud.client.id", "");
    public static String CLIENT_SECRET = System.getProperty("cloud.client.secret", "");

    private NextCloud() {
    }

    private static String withSlash(String url) {
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }
}

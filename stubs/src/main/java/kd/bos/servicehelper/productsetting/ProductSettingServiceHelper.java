// Stand-in for the host platform: product settings (the host keeps no settings cache here).
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {
    public static void clearAllCache() {
    }
}

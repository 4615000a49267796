/*
 * Carries one package's Wi-Fi and mobile byte counts. The constructor derives each total once, as
 * sent plus received. There are no setters, so the totals keep matching their parts.
 */
package app.usage;

public class NetworkUsage {
  
  private final String packageName;
  private long wifiSent;
  private long wifiReceived;
  private long wifiTotal;
  private long mobileSent;
  private long mobileReceived;
  private long mobileTotal;
  
  /**
   * Parameters are sent before received. Example: wifiSent 300 and wifiReceived 1,200 give
   * wifiTotal 1,500.
   */
  public NetworkUsage(String packageName, long wifiSent, long wifiReceived, long mobileSent, long mobileReceived) {
    this.packageName = packageName;
    this.wifiSent = wifiSent;
    this.wifiReceived = wifiReceived;
    this.wifiTotal = wifiSent + wifiReceived;
    this.mobileSent = mobileSent;
    this.mobileReceived = mobileReceived;
    this.mobileTotal = mobileSent + mobileReceived;
  }
  
  public long getMobileReceived() {
    return mobileReceived;
  }
  public long getMobileSent() {
    return mobileSent;
  }
  public long getMobileTotal() {
    return mobileTotal;
  }
  public String getPackageName() {
    return packageName;
  }
  public long getWifiReceived() {
    return wifiReceived;
  }
  public long getWifiSent() {
    return wifiSent;
  }
  public long getWifiTotal() {
    return wifiTotal;
  }
  
}

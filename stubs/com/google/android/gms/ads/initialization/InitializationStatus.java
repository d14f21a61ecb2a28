// Stands in for InitializationStatus (com.google.android.gms:play-services-ads, not served): no ad adapters here.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    public InitializationStatus() {}
}

package com.lannomex.android.bormdm.app.management.telephony;

public class SimInfoFetcher {
}

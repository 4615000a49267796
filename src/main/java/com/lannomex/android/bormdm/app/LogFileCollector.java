package com.lannomex.android.bormdm.app;

public class LogFileCollector {
}

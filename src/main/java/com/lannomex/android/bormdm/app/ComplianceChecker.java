package com.lannomex.android.bormdm.app;

public class ComplianceChecker {
}

package com.lannomex.android.bormdm.app.services;

public class ContactService {
}

package com.lannomex.android.bormdm.app.filesend;

public class FileSender {
}

/*
 * Serializable holder for an app's listing details, all kept as strings exactly as received, plus
 * two usage figures set only through setters. Instances come from the no-argument constructor or
 * the full constructor. fromKeyValue fills them from named keys in a map, and
 * createNonGooglePlayMeta builds them for apps known only by package name and title.
 */
package com.lannomex.android.bormdm.app.scraper;

import java.io.Serializable;
import java.util.HashMap;

public class AppMeta implements Serializable {

    private String packageName;
    private String title;
    private String price;
    private String size;
    private String genre;
    private String contentRating;
    private String adSupported;
    private String offersIAP;
    /**
     * Neither usage field is set by any constructor or factory here, and both are left out of
     * toString.
     */
    private Long lastUsageDuration;
    private Long lastUsageBucketStartTime;


    /**
     * Leaves every field null.
     */
    public AppMeta() {
        super();
    }

    /**
     * Only package name and title are set; every listing field stays null.
     */
    public static AppMeta createNonGooglePlayMeta(String pkg, String title){
        AppMeta aMeta = new AppMeta();
        aMeta.setPackageName(pkg);
        aMeta.setTitle(title);

        return aMeta;
    }

    /**
     * Reads the keys title, price, size, genre, contentRating, adSupported and offersIAP. Any
     * absent key leaves that field null and extra keys are ignored. A null map throws
     * NullPointerException.
     */
    public static AppMeta fromKeyValue(String pkg, HashMap<String, String> keyValue){
        return new AppMeta(pkg, keyValue.get("title"), keyValue.get("price"), keyValue.get("size"), keyValue.get("genre"), keyValue.get("contentRating"), keyValue.get("adSupported"),keyValue.get("offersIAP") );
    }

    public AppMeta(String packageName, String title, String price, String size, String genre, String contentRating, String adSupported, String offersIAP) {
        this.packageName = packageName;
        this.title = title;
        this.price = price;
        this.size = size;
        this.genre = genre;
        this.contentRating = contentRating;
        this.adSupported = adSupported;
        this.offersIAP = offersIAP;
    }

    public String getAdSupported() {
        return adSupported;
    }

    public String getContentRating() {
        return contentRating;
    }

    public String getGenre() {
        return genre;
    }

    public Long getLastUsageBucketStartTime() {
        return lastUsageBucketStartTime;
    }

    public Long getLastUsageDuration() {
        return lastUsageDuration;
    }

    public String getOffersIAP() {
        return offersIAP;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPrice() {
        return price;
    }

    public String getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public void setAdSupported(String adSupported) {
        this.adSupported = adSupported;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setLastUsageBucketStartTime(Long lastUsageBucketStartTime) {
        this.lastUsageBucketStartTime = lastUsageBucketStartTime;
    }

    public void setLastUsageDuration(Long lastUsageDuration) {
        this.lastUsageDuration = lastUsageDuration;
    }

    public void setOffersIAP(String offersIAP) {
        this.offersIAP = offersIAP;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null'.
        return "AppMeta{" +
                "packageName='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", size='" + size + '\'' +
                ", genre='" + genre + '\'' +
                ", contentRating='" + contentRating + '\'' +
                ", adSupported='" + adSupported + '\'' +
                ", offersIAP='" + offersIAP + '\'' +
                '}';
    }
}

/*
 * Holds a device's manufacturer, model, build id and release, and scores how closely two such
 * descriptions match; current fills one from the running device's build constants.
 */
package device;

import android.os.Build;

import app.log.Logger2;

public class AndroidModel {
    String release;
    String id;
    String model;
    String manufacturer;

    public AndroidModel(String release, String id, String model, String manufacturer) {
        this.release = release;
        this.id = id;
        this.model = model;
        this.manufacturer = manufacturer;
    }
    /**
     * Each field counts only if every earlier one matched, so the score runs from 0 to 4. Same
     * manufacturer (ignoring case) and model but another id gives 2, even if the releases are
     * equal. Fields of this object must be non-null.
     */
    public int score(AndroidModel e)
    {
        int score =0;
        if (this.manufacturer.equalsIgnoreCase(e.manufacturer)){score++;}
        if(score==1&&this.model.equals(e.model))
        {score++;}
        if(score==2&&this.id.equals(e.id))
        {score++;}
        if(score==3&& this.release.equals(e.release))
        {score++;}
        Logger2.debug("AndroidModel","Score is %s for %s compared to %s",score,this.toString(),e);
        return score;
    }
    static public AndroidModel current()
    {
        return new AndroidModel(
                Build.VERSION.RELEASE,
                Build.ID,
                Build.MODEL,
                Build.MANUFACTURER
        );
    }

    public String getId() {
        return id;
    }


    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getRelease() {
        return release;
    }
    @Override
    public String toString() {
        return ""+ manufacturer+";" + model+";" + id+";"+release;
    }
}

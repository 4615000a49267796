package app.devicestate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * Android 4.3 and later: the data partition's size is read in bytes (StatFs long sizes), which
 * stays right on partitions of more than 2^31 blocks.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StorageReporter extends DeviceStateReporter {

    public StorageReporter(Context context) {
        super(context);
    }

    @Override
    protected long[] getDataStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{stat.getAvailableBytes(), stat.getTotalBytes()};
    }
}

package resources2;

/**
 * Static resource id constants.
 */
public final class ResourceIdsSingle {

    /** Id is {@code 0x7f04002a}. */
    public static final int id = com.lannomex.android.bormdm.R.layout.activity_compliance;
}

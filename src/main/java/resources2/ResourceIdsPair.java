package resources2;

/**
 * Static resource id constants.
 */
public final class ResourceIdsPair {

    /** Id is {@code 0x7f070069}. */
    public static final int firstId = com.lannomex.android.bormdm.R.dimen.activity_compliance_textsize;

    /** Id is {@code 0x7f07006a}. */
    public static final int secondId = com.lannomex.android.bormdm.R.dimen.activity_compliance_borderwidth;
}

package app.permission;

/**
 * Immutable row for the permission and settings lists; the request code selects the icon and the
 * status check.
 */
public class PermissionItem {
    private final String title;
    private final String permission;
    private final String explanation;
    private final int requestCode;

    public PermissionItem(String title, String permission, String explanation, int requestCode) {
        this.title = title;
        this.permission = permission;
        this.explanation = explanation;
        this.requestCode = requestCode;
    }

    public String getTitle() {
        return title;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getPermission() {
        return permission;
    }

    public int getRequestCode() {
        return requestCode;
    }
}

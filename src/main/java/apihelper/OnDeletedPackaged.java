package apihelper;

/** Result of ApplicationManager.uninstallPackage; returnCode 1 means deleted. */
public interface OnDeletedPackaged {
    void packageDeleted(boolean succeed);

    void packageDeleted(String packageName, int returnCode);
}

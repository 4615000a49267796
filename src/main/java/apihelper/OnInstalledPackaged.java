package apihelper;

/** Result of ApplicationManager.installPackage; returnCode 1 means installed. */
public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}

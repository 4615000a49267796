package appstate;

public class AppStateHelper {
}

package com.valdaZa.goblockkingdomCAR.hlp;

/**
 * These settings are static, non-final fields, not compile-time constants. A change made at
 * runtime is therefore seen by every reader in the process until it ends, and the next start
 * restores the values written here.
 */
public class AppSettings {

    // ------- START: EDIT THIS SECTION -------

    /* The app's server; every request URL is this plus the request's tag */
    public static String serverUrl = "http://localhost:8080/";

    /* Debugging mode */
    public static boolean debugMode = false;

    /* Page size */
    public static int pageSize = 2;

    /* Maximum items currently displayed at a time */
    public static int maxItems = 10;

    /* Default retry attempts when your network is slow */
    public static int maxRetries = 3;

    /* App's default MIME type */
    public static String defaultMimeType = "*/*";

    /* Use location tracking */
    public static boolean useLocation = false;

    /* Allow user to upload file */
    public static boolean allowUpload = true;

    /* Show splash */
    public static boolean showSplash = true;

    /* Show Login */
    public static boolean showLogin = true;

    /* Show Register */
    public static boolean showRegister = true;

    /* Show menu (bottom bar) */
    public static boolean showMenu = true;

    /* Show search feature */
    public static boolean showSearch = true;

    /* Show Home */
    public static boolean showHome = true;

    /* Show Profile */
    public static boolean showProfile = true;

    /* Force update limit version code: */
    public static boolean forceUpdate = false;

    // ------- END: EDIT THIS SECTION -------
}

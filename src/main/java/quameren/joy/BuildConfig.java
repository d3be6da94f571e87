package quameren.joy;

public final class BuildConfig {
    // Fields from build type: release
    public static final String APPLICATION_ID = "quameren.joy";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String UTSVersion = "37424439324641";
    public static final String OAK = "YOUR_OAK";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.8";
}

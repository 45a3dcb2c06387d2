package local.ipvx.android;

public final class BuildConfig {
	public static final String APPLICATION_ID = "local.ipvx.android";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 1300;
	public static final String VERSION_NAME = "0.13.0";
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}

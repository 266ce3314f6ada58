package pk.brinozo;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "pk.brinozo";
    public static final int VERSION_CODE = 78;
    public static final String VERSION_NAME = "0.9.59-r1-legacy-captcha-compile-fix";
}

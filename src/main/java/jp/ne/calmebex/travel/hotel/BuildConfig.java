package jp.ne.calmebex.travel.hotel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

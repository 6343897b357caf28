/*
 * Gives each string resource the code reads a static int of the same name, so callers write
 * StringIds.x. Every field copies the app's R.string value, so either form gives the same text in
 * getString. Because one field is named R, this class writes com.quatalio.rainrain.R in full
 * throughout and never uses the imported short name.
 */
package app.res;

import com.quatalio.rainrain.R;

/** Ids of the app's resources, under the names the code reads them by (one string is named R: the app's R is written in full). */
public final class StringIds {
    /**
     * Java prefers a variable to a type when a simple name could be either. Inside this class a
     * bare R would therefore mean the int field below, and R.string would not compile.
     */
    public static final int batteryOptimizationHeadline = com.quatalio.rainrain.R.string.batteryOptimizationHeadline;
    public static final int batteryOptimizationIgnored = com.quatalio.rainrain.R.string.batteryOptimizationIgnored;
    public static final int c0 = com.quatalio.rainrain.R.string.c0;
    public static final int d0 = com.quatalio.rainrain.R.string.d0;
    /**
     * Java names are case-sensitive, so H, m, U and u, V and v are each separate fields. Renaming
     * one of them must not merge it with another.
     */
    public static final int H = com.quatalio.rainrain.R.string.H;
    public static final int m = com.quatalio.rainrain.R.string.m;
    public static final int mixesHeaderTitle = com.quatalio.rainrain.R.string.mixesHeaderTitle;
    public static final int n = com.quatalio.rainrain.R.string.n;
    public static final int O = com.quatalio.rainrain.R.string.O;
    public static final int P = com.quatalio.rainrain.R.string.P;
    public static final int permission_name_alarm = com.quatalio.rainrain.R.string.permission_name_alarm;
    public static final int permission_name_notification = com.quatalio.rainrain.R.string.permission_name_notification;
    public static final int permissions_dismiss = com.quatalio.rainrain.R.string.permissions_dismiss;
    public static final int permissions_grant_alarm = com.quatalio.rainrain.R.string.permissions_grant_alarm;
    public static final int permissions_grant_both = com.quatalio.rainrain.R.string.permissions_grant_both;
    public static final int permissions_grant_notification = com.quatalio.rainrain.R.string.permissions_grant_notification;
    public static final int permissions_requires_message = com.quatalio.rainrain.R.string.permissions_requires_message;
    public static final int permissions_requires_title = com.quatalio.rainrain.R.string.permissions_requires_title;
    public static final int Q = com.quatalio.rainrain.R.string.Q;
    /**
     * This field's own initialiser shows why: a bare R.string.R here would point at the field
     * being declared.
     */
    public static final int R = com.quatalio.rainrain.R.string.R;
    public static final int remaining = com.quatalio.rainrain.R.string.remaining;
    public static final int S = com.quatalio.rainrain.R.string.S;
    public static final int soundsHeaderTitle = com.quatalio.rainrain.R.string.soundsHeaderTitle;
    public static final int T = com.quatalio.rainrain.R.string.T;
    public static final int U = com.quatalio.rainrain.R.string.U;
    public static final int u = com.quatalio.rainrain.R.string.u;
    public static final int V = com.quatalio.rainrain.R.string.V;
    public static final int v = com.quatalio.rainrain.R.string.v;
    public static final int w = com.quatalio.rainrain.R.string.w;
    public static final int x = com.quatalio.rainrain.R.string.x;
    public static final int y = com.quatalio.rainrain.R.string.y;
}

/*
 * Turns a request into what goes on the wire. buildParams merges the request's maps with session
 * data, buildUrl appends them as a query to the content host plus the request type, and
 * buildUserAgent forms the agent string. The class reads the session settings and stored identity
 * but keeps no other state, so one instance can serve many requests.
 */
package net.syronix.finteza.api.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.DeviceUtil;
import net.syronix.finteza.util.SecureStorage;

public final class RequestBuilder {
    /**
     * The back end's address, ending in '/'; every URL the library builds starts with it. Like
     * SessionInfo.logLevel it is a process-wide setting, so a host can point the library elsewhere.
     */
    public static String BASE_HOST = "https://content.finteza.com/";

    @NonNull public final SessionInfo settings;
    @NonNull public final SecureStorage identity;

    public RequestBuilder(@NonNull SessionInfo settings, @NonNull SecureStorage identity) {
        this.settings = settings;
        this.identity = identity;
    }

    /**
     * Appends "_fz_uniq=<uid>" in cookie style, separated by ';' from any earlier pair, so "a=1"
     * plus uid "u7" gives "a=1;_fz_uniq=u7". An empty or null uid adds nothing.
     */
    public static void appendUniqParam(StringBuilder builder, String uid) {
        if (TextUtils.isEmpty(uid)) return;

        if (builder.length() > 0) builder.append(';');
        builder.append("_fz_uniq").append('=').append(uid);
    }

    @NonNull
    public final HashMap<String, String> buildParams(@NonNull BaseRequest request) {
        // Later putAll calls override earlier ones. The order is bodyParams, then params, then the
        // session's custom data with gender and age, then settings.params, which therefore win
        // over everything.
        final HashMap<String, String> params = new HashMap<>();
        params.putAll(request.bodyParams);
        params.putAll(request.params);
        // Banner requests skip custom data, gender and age, but they still get settings.params.
        if (!(request instanceof BannerRequest)) {
            final SessionInfo info = this.settings;
            final HashMap<String, String> merged = new HashMap<>();
            merged.putAll(info.customData);

            // The gender code is the position of the Gender constant; NONE sends none.
            switch (info.gender) {
                case MALE:
                    merged.put("gender", "1");
                    break;
                case FEMALE:
                    merged.put("gender", "2");
                    break;
            }

            // An age is sent only when it is positive; zero or less means none was set.
            if (info.age > 0) {
                merged.put("age", String.valueOf(info.age));
            }

            String app_lc = null;
            if (!TextUtils.isEmpty(app_lc)) {
                merged.put("app_lc", app_lc);
            }
            params.putAll(merged);
        }
        params.putAll(this.settings.params);
        return params;
    }

    @NonNull
    public final String buildUrl(@NonNull BaseRequest request, boolean includeUid) {
        StringBuilder url = new StringBuilder(BASE_HOST + request.getType());
        Uri.Builder builder = new Uri.Builder();
        HashMap<String, String> params = buildParams(request);
        // Adding the uid here overrides any fz_uniq that was already merged in.
        if (includeUid) {
            params.put("fz_uniq", this.identity.getOrCreateUid());
        }

        // HashMap iteration order is unspecified, so the order of query parameters can vary.
        // Uri.Builder encodes each key and value.
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        // A Uri built with no scheme or host yields only its "?..." query part, which lands right
        // after the type, as in ".../rq?id=5".
        return url.append(builder.build()).toString();
    }

    @NonNull
    public final String buildUserAgent(@NonNull Context context) {
        final String userAgent = this.settings.userAgent;
        final StringBuilder agent = new StringBuilder();
        // The agent is name, device class, version and OS release, as in "com.app Android
        // Mobile/2.1 (Android 13)". The package name is used when userAgent is empty.
        agent.append(TextUtils.isEmpty(userAgent) ? context.getPackageName() : userAgent);
        agent.append(" Android");
        if (DeviceUtil.isTablet(context)) {
            agent.append(" Tablet");
        } else {
            agent.append(" Mobile");
        }
        agent.append("/");
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            agent.append(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be resolved, the version falls back to "0".
            agent.append("0");
        }
        agent.append(" (Android ").append(Build.VERSION.RELEASE).append(")");
        return agent.toString();
    }
}

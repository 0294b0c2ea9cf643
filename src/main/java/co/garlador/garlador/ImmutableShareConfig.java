/*
 * Holds the settings for one share and hands them out with defaults filled in. The getters replace
 * a null recording id, strategy, message or modal title with a fixed fallback, while the package
 * fields keep the null. The same fields feed three outputs: toString for debugging, addToJson for
 * the JSON report built by InstrumentedActionSerializer, and appendTo for a flat text line. The
 * last two key every value by a caller-supplied path prefix. Only the kind of fallback and the
 * extension of a fallback asset are reported, never the asset path itself.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Fields are package-visible and written directly by other classes in the package; nothing here
 * checks them.
 */
class ImmutableShareConfig implements ReportWriter, Cloneable {
    /* package */ String recordingId;
    /* package */ SharingStrategy strategy;
    /* package */ String fallbackImageAsset;
    /* package */ @androidx.annotation.DrawableRes Integer fallbackImage;
    /* package */ Uri url;
    /* package */ Map<String, Object> data;
    /* package */ String message;
    /* package */ String modalTitle;

    /* package */ @NonNull Share createShare(@NonNull ReferralCode referralCode) {
        // The Share is built from only url and data plus the caller's referral code; the other
        // settings do not reach it.
        return new Share(url, data, referralCode);
    }

    @Keep
    public @NonNull String getRecordingId() {
        return recordingId != null ? recordingId : "";
    }

    @Keep
    public @NonNull SharingStrategy getStrategy() {
        return strategy != null ? strategy : SharingStrategy.LINK;
    }

    @Keep
    public @Nullable String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @Keep
    public int getFallbackImage() {
        // Zero stands for "no fallback image", and addToJson and appendTo test for that value to
        // pick the bitmap branch.
        return (null != fallbackImage) ? fallbackImage : 0;
    }

    @Keep
    public @Nullable Uri getUrl() {
        return url;
    }

    @Keep
    public @Nullable Map<String, Object> getData() {
        return data;
    }

    @Keep
    public @NonNull String getMessage() {
        return null != message ? message : "Check out this game I'm playing!";
    }

    @Keep
    public @NonNull String getModalTitle() {
        return null != modalTitle ? modalTitle : "Share GIF";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ShareConfig(");
        // Prints the raw fields, so a null strategy shows as "null" here even though getStrategy
        // would report LINK.
        sb.append("recordingId=").append(recordingId)
            .append(",strategy=").append(strategy == null ? "null" : strategy.name())
            .append(",fallbackImageAsset=").append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
            .append(",fallbackImage=").append(fallbackImage)
            .append(",url=").append(url == null ? "null" : url)
            .append(",data=");
        if (data == null) {
            sb.append("null");
        } else {
            sb.append("(");
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                sb.append(entry.getKey())
                    .append("=").append(entry.getValue())
                    .append(",");
            }
            // Drop the trailing comma, if any entry was written
            if (!data.isEmpty()) {
                // Removes the comma after the last entry, so data {a=1,b=2} prints as "(a=1,b=2)"
                // rather than "(a=1,b=2,)"; an empty map prints as "()".
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(")");
        }
        sb.append(",modalTitle=");
        if (modalTitle == null) {
            sb.append("null");
        } else {
            sb.append("\"").append(modalTitle).append("\"");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void addToJson(@NonNull JsonObject json, @NonNull String path) {
        String fallback = getFallbackImageAsset();
        // A null data map is reported with size 0, the same as an empty map.
        json.addProperty(path + ".dataSize", data != null ? data.size() : 0);
        // A non-zero fallbackImage wins over a fallback asset path; when both are unset, no
        // fallback keys are written.
        if (getFallbackImage() != 0) {
            json.addProperty(path + ".fallback", "bitmap");
        } else if (fallback != null) {
            json.addProperty(path + ".fallback", "path");
            json.addProperty(path + ".fallbackExt", MediaFiles.extensionOf(fallback));
        }
        // Uses the raw fields, not the getters, so an unset message or title goes out as JSON null
        // rather than as its default text.
        json.addProperty(path + ".message", message);
        json.addProperty(path + ".modalTitle", modalTitle);
        // Uses getStrategy, so an unset strategy is reported as LINK.
        json.addProperty(path + ".strategy", getStrategy().toString());
        if (url != null) {
            json.addProperty(path + ".url", url.toString());
        }
    }

    @Override
    public void appendTo(@NonNull StringBuilder sb, @NonNull String path) {
        String fallback = getFallbackImageAsset();
        // Each key=value pair is followed by a space; with path "share" the line begins
        // "share.dataSize=0 share.fallback=".
        sb.append(path).append(".dataSize=").append(data != null ? data.size() : 0).append(" ");
        sb.append(path).append(".fallback=");
        // If neither fallback is set, ".fallback=" is left with an empty value before the
        // separating space.
        if (getFallbackImage() != 0) {
            sb.append("bitmap");
        } else if (fallback != null) {
            sb.append("path").append(" ");
            sb.append(path).append(".fallbackExt=").append(MediaFiles.extensionOf(fallback));
        }
        sb.append(" ");
        // Quoting is done by TimedAction.appendQuoted, which also receives null when the field is
        // unset.
        sb.append(path).append(".message="); TimedAction.appendQuoted(sb, message); sb.append(" ");
        sb.append(path).append(".modalTitle="); TimedAction.appendQuoted(sb, modalTitle); sb.append(" ");
        sb.append(path).append(".strategy="); sb.append(getStrategy().toString()); sb.append(" ");
        // The last pair has no trailing space.
        sb.append(path).append(".url="); TimedAction.appendQuoted(sb, url != null ? url.toString() : null);
    }

    /** A shallow copy, of the same class, that can be changed without changing this one. */
    @Override
    protected ImmutableShareConfig clone() {
        try {
            return (ImmutableShareConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

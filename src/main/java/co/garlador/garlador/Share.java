/*
 * Represents one share: its state, referral code, custom data, a relative link and timestamps,
 * with Gson field names fixed by SerializedName. The constructor sets the state to SENT, stamps
 * both times and keeps only the path, query and fragment of the given link. buildShareUrl later
 * places that relative link under a caller-given host and path and adds the referral code as a
 * query parameter. Shares sort newest first.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("state")
    private ShareState state;

    @SerializedName("id")
    @NonNull
    private ReferralCode referralCode;

    @SerializedName("data")
    private Map<String, Object> data;

    @SerializedName("url")
    private Uri url;

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("mediaId")
    private String mediaId;

    @SerializedName("gifState")
    private String gifState;

    public int compareByCreatedAt(@NonNull Share other) {
        // The arguments are swapped, so a share created later sorts before an earlier one; both
        // createdAt values must be non-null.
        return other.createdAt.compareTo(this.createdAt); // Reversed: newest first
    }

    boolean isFallback() {
        return "fallback".equals(gifState);
    }

    void setFallbackState() {
        gifState = "fallback";
    }

    private void setSanitizedUrl(@Nullable Uri url) {
        // A missing link becomes the root path, so url is never null when buildShareUrl reads it.
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }

        try {
            // Scheme, host and port of the input are discarded. Any failure while rebuilding also
            // falls back to the root path.
            Uri.Builder b = new Uri.Builder();
            b.encodedPath(url.getEncodedPath());
            b.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
            this.url = b.build();
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            this.url = Uri.parse("/");
        }
    }

    @NonNull
    Uri buildShareUrl(@NonNull String sourceHost, @Nullable String sourcePath) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("https");
        b.authority(sourceHost);
        // A null or empty source path becomes the root.
        b.encodedPath(sourcePath == null || sourcePath.isEmpty() ? "/" : sourcePath);

        String shareUrlPath = url.getEncodedPath();
        // A root-only share path adds nothing, and a leading slash is removed before appending.
        // Example: source path /s with share path /a/b yields /s/a/b, and with share path / it
        // stays /s.
        if (shareUrlPath.equals("/")) {
            shareUrlPath = "";
        }

        if (shareUrlPath.startsWith("/")) {
            shareUrlPath = shareUrlPath.substring(1);
        }

        if (!shareUrlPath.isEmpty()) {
            b.appendEncodedPath(shareUrlPath);
        }

        // Keeps the share link's encoded query; the referral parameter below is appended after it.
        if (url.getEncodedQuery() != null) {
            b.encodedQuery(url.getEncodedQuery());
        }

        // _m carries the referral code text (user id then share id) and is added only when a user
        // id can be resolved.
        if (referralCode.isValid()) {
            b.appendQueryParameter("_m", referralCode.toString());
        }

        b.fragment(url.getFragment());

        return b.build();
    }

    @NonNull
    String getReferralShareId() {
        return referralCode.getShareId();
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void setBaseUrlFromUri(@NonNull Uri uri) {
        // Stores host and path with no scheme; for example, host h and path /p give h/p.
        this.baseUrl = uri.getHost() + uri.getPath();
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    void setSubmitted(boolean submitted) {
        this.isSubmitted = submitted;
    }

    Share(@Nullable Uri url, @Nullable Map<String, Object> data, @NonNull ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        // Both timestamps start as the same Date object.
        this.createdAt = this.updatedAt = MediaFiles.now();
        // A null map becomes an empty HashMap. A given map is stored by reference, so the caller's
        // later changes show through getData.
        this.data = data == null ? new HashMap<String, Object>() : data;
        setSanitizedUrl(url);
    }

    @Override
    public int compareTo(@NonNull Object other) {
        // Casts to Share, so any other object throws ClassCastException.
        return compareByCreatedAt((Share) other);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    @Keep
    @NonNull
    public Map<String,Object> getData() {
        return data;
    }

    @Keep
    @NonNull
    public String getDataAsJson() {
        // Uses the shared Gson from DependencyManager, so any adapters registered there apply to
        // the data values.
        Gson gson = DependencyManager.getInstance().getGson();
        return gson.toJson(this.data);
    }

    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    @Override
    @NonNull
    public String toString() {
        DateFormat df = new Iso8601DateFormat();

        return String.format(
                Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state, referralCode.toString(true), url, data, df.format(createdAt), df.format(updatedAt)
        );
    }
}

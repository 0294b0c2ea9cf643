/*
 * Derives a device id by hashing ANDROID_ID followed by Build.SERIAL with SHA-256 and formatting
 * the first 16 bytes of the digest as a UUID string. The same hardware values therefore give the
 * same id on every run. regenerateDeviceId replaces it in memory with a random UUID.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class DeviceId {
    private String deviceId = null;

    public String getDeviceId() {
        return deviceId;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private String readHardwareSeed(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Missing values become empty strings so the seed never contains the text null.
        if (androidId == null) {
            androidId = "";
        }
        String serial = Build.SERIAL;
        if (serial == null) {
            serial = "";
        }
        return androidId + serial;
    }


    @NonNull
    private String computeDeviceId(Context context) {
        String seed = readHardwareSeed(context);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(MediaFiles.toUtf8Bytes(seed));
            return bytesToUuid(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so its absence is treated as fatal.
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    public void regenerateDeviceId() {
        deviceId = UUID.randomUUID().toString();
    }

    // Uses the first 16 bytes of the hash as the UUID's bits
    private String bytesToUuid(byte[] bytes){
        // Big-endian by default: bytes 0 to 7 form the high long and bytes 8 to 15 the low long.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    public DeviceId(Context context) {
        deviceId = computeDeviceId(context);
    }

    @Override
    public String toString() {
        return getDeviceId();
    }
}

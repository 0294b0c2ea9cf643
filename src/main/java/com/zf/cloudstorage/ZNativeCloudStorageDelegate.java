/*
 * The native side of the game's cloud storage, handed to the CloudSaveManager.
 */
package com.zf.cloudstorage;

public class ZNativeCloudStorageDelegate {
}

/*
 * Stand-in for the licence library's obfuscator settings: the salt, package name and device id
 * that the policy is tied to.
 */
package com.unity3d.plugin.downloader.c;

public final class a_2 {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public a_2(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}

/*
 * Resolves the per-user application data directory for the wallet from the operating system name.
 */
package com.teldedex.desktop.files;

import java.nio.file.Paths;

public final class DirectoryIndex {
    private DirectoryIndex(){}
    /**
     * The name is read and lowercased once at class load, so each call only does substring checks.
     */
    private final static String OS = System.getProperty("os.name")
            .toLowerCase();

    public static String getAppDir(){
        // Branches are tried in order ("win", then "nux", then "mac"), and the first match decides
        // the path.
        if (OS.contains("win"))
            return Paths
                    .get(System.getenv("AppData"),
                            "TelrivelWallet")
                    .toAbsolutePath()
                    .toString();
        else if (OS.contains("nux"))
            return Paths
                    .get(System.getProperty("user.home"),
                            "Library",
                            "Application Support",
                            "TelrivelWallet")
                    .toAbsolutePath()
                    .toString();
        else if (OS.contains("mac"))
            return Paths
                    .get(System.getProperty("user.home"),
                            "TelrivelWallet")
                    .toAbsolutePath()
                    .toString();
        // When no branch matches, this text is returned in place of a path instead of an exception
        // being thrown.
        return "OS not supported";
    }
}

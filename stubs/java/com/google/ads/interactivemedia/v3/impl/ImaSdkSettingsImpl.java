// Stand-in for com.google.ads.interactivemedia.v3.impl.ImaSdkSettingsImpl, which IMA 3.22.0 does
// not ship: a plain holder of the settings of IMA's real ImaSdkSettings interface.
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public final class ImaSdkSettingsImpl implements ImaSdkSettings {
    private String ppid;
    private int maxRedirects = DEFAULT_MAX_REDIRECTS;
    private String language = "en";
    private boolean restrictToCustomPlayer;
    private String playerType;
    private String playerVersion;
    private boolean autoPlayAdBreaks = true;
    private boolean debugMode;

    @Override public String getPpid() { return ppid; }
    @Override public void setPpid(String ppid) { this.ppid = ppid; }
    @Override public int getMaxRedirects() { return maxRedirects; }
    @Override public void setMaxRedirects(int maxRedirects) { this.maxRedirects = maxRedirects; }
    @Override public String getLanguage() { return language; }
    @Override public void setLanguage(String language) { this.language = language; }
    @Override public boolean doesRestrictToCustomPlayer() { return restrictToCustomPlayer; }
    @Override public void setRestrictToCustomPlayer(boolean restrict) { this.restrictToCustomPlayer = restrict; }
    @Override public String getPlayerType() { return playerType; }
    @Override public void setPlayerType(String playerType) { this.playerType = playerType; }
    @Override public String getPlayerVersion() { return playerVersion; }
    @Override public void setPlayerVersion(String playerVersion) { this.playerVersion = playerVersion; }
    @Override public boolean getAutoPlayAdBreaks() { return autoPlayAdBreaks; }
    @Override public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) { this.autoPlayAdBreaks = autoPlayAdBreaks; }
    @Override public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
    @Override public boolean isDebugMode() { return debugMode; }

    @Override
    public String toString() {
        // Only ppid and language show here; the other settings are held but left out.
        return "ImaSdkSettings(ppid=" + ppid + ", language=" + language + ")";
    }
}

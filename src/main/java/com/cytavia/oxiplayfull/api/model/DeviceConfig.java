/*
 * Gson maps the nested "poll" and "commands" objects to PollConfig and CommandsConfig, and the
 * four playback keys to plain strings. No field is checked or converted.
 */
package com.cytavia.oxiplayfull.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Remote-config block from /tvbox/check: polling, commands and the desired
 * playback state (mode/protocol/url/player).
 */
public final class DeviceConfig {
    /**
     * Null when the response omits the object, so getPoll() and getCommands() need a null check
     * before their fields are read.
     */
    @SerializedName("poll") private PollConfig poll;
    @SerializedName("commands") private CommandsConfig commands;
    /**
     * These four are free-form strings taken as sent; nothing here enforces a set of accepted
     * values.
     */
    @SerializedName("mode") private String mode;
    @SerializedName("protocol") private String protocol;
    @SerializedName("url") private String url;
    @SerializedName("player") private String player;

    public PollConfig getPoll() { return poll; }
    public CommandsConfig getCommands() { return commands; }
    public String getMode() { return mode; }
    public String getProtocol() { return protocol; }
    public String getUrl() { return url; }
    public String getPlayer() { return player; }

    public void setPoll(PollConfig poll) { this.poll = poll; }
    public void setCommands(CommandsConfig commands) { this.commands = commands; }
    public void setMode(String mode) { this.mode = mode; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public void setUrl(String url) { this.url = url; }
    public void setPlayer(String player) { this.player = player; }
}

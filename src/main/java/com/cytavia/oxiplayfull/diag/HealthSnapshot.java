/*
 * Mutable holder of the player's health and playback figures; ResolveRenderModeUseCase reads its
 * state, mode and protocolResolved. Every field has a non-null default, so a fresh instance reads
 * as state IDLE in mode tv with nothing playing.
 */
package com.cytavia.oxiplayfull.diag;

public class HealthSnapshot {
    public String state = "IDLE";
    public String mode = "tv";
    public String streamUrl = "";
    public String protocolApi = "auto";
    public String protocolResolved = "unknown";
    public String sourceFactory = "unknown";
    public String lastError = "";
    public int freezeCount = 0;
    public int lastFreezeStage = 0;
    public long lastRelaunchAt = 0L;

    public String playerBootId = "";
    public long positionMs = 0L;
    public long bufferedMs = 0L;
    public float speed = 1f;
    public int droppedFrames = 0;
    public int audioUnderruns = 0;
    public String videoDecoder = "";
    public String audioDecoder = "";
    public boolean playing = false;
    public int videoReattachToken = 0;

    /**
     * Copies each field one by one. All fields are primitives or immutable Strings, so later
     * changes to either object never show in the other. A field added to the class must also be
     * copied here, or the copy keeps its default.
     */
    public HealthSnapshot copy() {
        HealthSnapshot out = new HealthSnapshot();
        out.state = this.state;
        out.mode = this.mode;
        out.streamUrl = this.streamUrl;
        out.protocolApi = this.protocolApi;
        out.protocolResolved = this.protocolResolved;
        out.sourceFactory = this.sourceFactory;
        out.lastError = this.lastError;
        out.freezeCount = this.freezeCount;
        out.lastFreezeStage = this.lastFreezeStage;
        out.lastRelaunchAt = this.lastRelaunchAt;
        out.playerBootId = this.playerBootId;
        out.positionMs = this.positionMs;
        out.bufferedMs = this.bufferedMs;
        out.speed = this.speed;
        out.droppedFrames = this.droppedFrames;
        out.audioUnderruns = this.audioUnderruns;
        out.videoDecoder = this.videoDecoder;
        out.audioDecoder = this.audioDecoder;
        out.playing = this.playing;
        out.videoReattachToken = this.videoReattachToken;
        return out;
    }
}

/*
 * Chooses the render mode from a HealthSnapshot after trimming and lower-casing its state, mode
 * and resolved protocol, with null read as empty.
 */
package com.cytavia.oxiplayfull.domain.usecase;

import com.cytavia.oxiplayfull.diag.HealthSnapshot;
import com.cytavia.oxiplayfull.ui.model.RenderMode;

import java.util.Locale;

public class ResolveRenderModeUseCase {

    public RenderMode resolve(HealthSnapshot snapshot) {
        String state = lower(snapshot.state);
        String mode = lower(snapshot.mode);
        String protocol = lower(snapshot.protocolResolved);

        // LOCAL is checked before RADIO, so state "Offline" with mode "radio" resolves to LOCAL;
        // anything not matched falls back to TV.
        if (state.contains("offline") || "local".equals(mode) || "local".equals(protocol)) {
            return RenderMode.LOCAL;
        }

        if ("radio".equals(mode)) {
            return RenderMode.RADIO;
        }

        return RenderMode.TV;
    }

    private String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

package com.cytavia.oxiplayfull.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytavia.oxiplayfull.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

/** The updates screen: the panel's releases for this device; choosing one installs it; close. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {
    @Rule public final AppHost host = new AppHost();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsPanelVersionsAndInstallsTheChosenOne() throws Exception {
        PanelServer panel = host.standIn(null);
        for (int i = 1; i <= 2; i++) {
            File apk = tmp.newFile("app-" + i + ".apk");
            Files.write(apk.toPath(), ("apk " + i).repeat(1000).getBytes());
            panel.set("update." + i + ".file", apk.getPath());
            panel.set("update." + i + ".version_code", String.valueOf(10 + i));
            panel.set("update." + i + ".version_name", "2." + i);
        }
        host.endpoint(panel.apiUrl());

        UpdatesActivity screen = (UpdatesActivity) host.open(new Intent(host.app, UpdatesActivity.class));
        ViewGroup list = screen.versionList;
        assertTrue(host.runUntil(5_000, () -> list.getChildCount() == 2));
        assertEquals("2.1 (código 11)", ((Button) list.getChildAt(0)).getText().toString());
        assertEquals("2.2 (código 12)", ((Button) list.getChildAt(1)).getText().toString());

        host.click(list.getChildAt(1));
        assertTrue(host.runUntil(5_000, () -> screen.detailText.getText().toString().startsWith("Instalando versión 2.2")));
        assertArrayEquals(Files.readAllBytes(tmp.getRoot().toPath().resolve("app-2.apk")),
                Files.readAllBytes(new File(screen.getCacheDir(), "update.apk").toPath()));
        assertTrue(panel.requests().stream().anyMatch(r -> "installing".equals(r.fields().get("status"))));

        ViewGroup column = (ViewGroup) list.getParent();
        Button close = (Button) column.getChildAt(column.getChildCount() - 1);
        host.click(close);
        assertTrue(screen.isFinishing());
    }
}

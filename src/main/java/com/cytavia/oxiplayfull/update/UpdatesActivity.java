/*
 * Builds an updates screen entirely in code, then asks the panel API which versions this device
 * can install. The installed version code is read first, because it is both shown on screen and
 * sent with the request. The view tree is a scrolling column holding a title, the installed
 * version, a status line, a hidden progress bar and detail text, an empty version list and a close
 * button. The views are kept in public fields, and the activity itself is handed to UpdateCallback
 * when the request is queued.
 */
package com.cytavia.oxiplayfull.update;

import listeners.CloseClickListener;
import listeners.UpdateCallback;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.DeviceIdentity;

import panel.api.PanelApiClient;

public class UpdatesActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE;
    public LinearLayout versionList;
    public TextView statusText;
    public ProgressBar progressBar;
    public TextView detailText;
    /**
     * Stays 0 if the package lookup fails, and that 0 is then sent to the server as the current
     * code.
     */
    public int appVersionCode = 0;

    static {
        DEFAULT_CODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before getApi is called below, and uses the application context rather than this
        // activity.
        PanelApiClient.appContext = getApplicationContext();

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From API 28 the long version code is cast to int, so any bits above 32 are dropped;
            // older releases use the int field directly.
            appVersionCode = (int)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignored) {}

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0b1220"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("Actualizaciones");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setPadding(0, 0, 0, dpToPx(4));
        root.addView(title);

        TextView currentVersion = new TextView(this);
        String vName = "?";
        // A failed lookup leaves "?" on screen, but a null versionName would print as "null".
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = pi.versionName;
        } catch (Exception ignored) {}
        currentVersion.setText("Versión instalada: " + vName + " (código " + appVersionCode + ")");
        currentVersion.setTextColor(Color.parseColor("#9ca3af"));
        currentVersion.setTextSize(13);
        currentVersion.setPadding(0, 0, 0, dpToPx(16));
        root.addView(currentVersion);

        statusText = new TextView(this);
        statusText.setText("Buscando versiones disponibles…");
        statusText.setTextColor(Color.parseColor("#cbd5e1"));
        statusText.setPadding(0, 0, 0, dpToPx(12));
        root.addView(statusText);

        // The horizontal style gives a determinate bar from 0 to 100, hidden until something makes
        // it visible.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        detailText = new TextView(this);
        detailText.setTextColor(Color.parseColor("#9ca3af"));
        detailText.setTextSize(12);
        detailText.setVisibility(View.GONE);
        detailText.setPadding(0, dpToPx(4), 0, dpToPx(8));
        root.addView(detailText);

        versionList = new LinearLayout(this);
        versionList.setOrientation(LinearLayout.VERTICAL);
        root.addView(versionList);

        Button close = new Button(this);
        close.setText("Cerrar");
        close.setOnClickListener(new CloseClickListener(this, 0));
        LinearLayout.LayoutParams clParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clParams.topMargin = dpToPx(20);
        close.setLayoutParams(clParams);
        root.addView(close);

        // The content is set before the network call, so the status text is already showing while
        // the reply is awaited.
        setContentView(scroll);

        String deviceId = new DeviceIdentity(this, 0).stableDeviceId();
        // This value is used only when the platform reports no ABIs; otherwise the first entry,
        // the device's preferred ABI, is sent.
        String cpu = "armeabi-v7a";
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            cpu = Build.SUPPORTED_ABIS[0];
        }

        // enqueue returns at once, and the reply is delivered later to UpdateCallback.
        PanelApiClient.INSTANCE.getApi(this).updateVersions(deviceId, cpu, appVersionCode).enqueue(new UpdateCallback(this));
    }

    /**
     * Truncates rather than rounds: 20 dp at density 2.625 gives 52.5, which becomes 52.
     */
    public final int dpToPx(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int)(dp * d);
    }
}

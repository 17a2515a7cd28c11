/*
 * Builds the technician dialog from a custom layout: a status text and action buttons. When the
 * owning activity is a TechMenuHost with a playback service, the text is assembled from the
 * service's player snapshot, settings, watchdog sample, network and panel details; otherwise it is
 * a string resource. The setup-stream button shows only in MANUAL mode. Four buttons get
 * SettingsClickListener with codes 0 to 3, and the debug button gets a ClickAction.
 */
package app.remote;

import android.app.Dialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.StreamMode;
import app.config.TechSettings;
import app.media.scan.PlayerSnapshot;
import app.utils.AppUtils;
import app.watchdog.Measurement;
import app.watchdog.PlaybackComponents;
import errors.UnmatchedBranchException;
import listeners.ClickAction;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.service.PlaybackService;
import com.cytavia.oxiplayfull.ui.MainActivity;

/** Technician dialog showing playback, network and panel status with service actions. */
public final class TechInfoDialogFragment extends DialogFragment {
  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity ownerActivity = getActivity();
    // Without a TechMenuHost owner, host stays null: the text falls back to a string resource
    // and the buttons get a null host.
    TechMenuHost host =
        ownerActivity instanceof TechMenuHost ? (TechMenuHost) ownerActivity : null;

    View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_tech_info, null, false);
    TextView text = view.findViewById(R.id.techInfoText);
    String infoText;
    if (host != null) {
      // A TechMenuHost that is not a MainActivity makes this cast throw ClassCastException.
      MainActivity activity = (MainActivity) host;
      PlaybackService service = activity.playbackService;
      if (service != null) {
        PlayerSnapshot snap = service.getEngine().snapshot();
        String modeLabel = service.getModeLabel();
        String estadoStr;
        // Maps state ordinals 0 to 4 to Spanish labels; any other ordinal throws
        // UnmatchedBranchException, so a new state value needs its own case here.
        switch (snap.state.ordinal()) {
          case 0:
            estadoStr = "Detenido";
            break;
          case 1:
            estadoStr = "Conectando";
            break;
          case 2:
            estadoStr = "Al aire";
            break;
          case 3:
            estadoStr = "Recuperando";
            break;
          case 4:
            estadoStr = "Señal no disponible";
            break;
          default:
            throw new UnmatchedBranchException();
        }
        TechSettings settings = service.techSettings;
        // An extra panel line appears only in PANEL mode with a non-empty stream URL, otherwise
        // nothing is added.
        String panelUrl = settings.getSetupMode() == StreamMode.PANEL && service.streamUrl.length() > 0
            ? ("\nPanel: " + service.streamUrl) : "";
        // Overlay permission status is what the automatic-start line reports.
        String overlayStatus =
            Settings.canDrawOverlays(service) ? "activado" : "FALTA PERMISO (sobre otras apps)";
        String protocol = snap.protocol;
        // The size gets a separator only when non-empty, so an unknown size adds nothing.
        String videoSize = snap.videoSize.length() > 0 ? (" · " + snap.videoSize) : "";
        PlaybackComponents watchdog = service.watchdog;
        String videoText;
        // Without a watchdog the video line shows a dash; with one, a missing sample or a null or
        // blank summary shows the measuring placeholder, and otherwise the summary.
        if (watchdog != null) {
          Measurement lastM = watchdog.monitor.lastSample;
          if (lastM != null) {
            videoText = lastM.summary();
            if (videoText != null) {
              if (isBlank(videoText)) {
                videoText = null;
              }
              if (videoText == null) {
                videoText = "midiendo… (cada 30 s)";
              }
            } else {
              videoText = "midiendo… (cada 30 s)";
            }
          } else {
            videoText = "midiendo… (cada 30 s)";
          }
        } else {
          videoText = "—";
        }
        String wifiInfo = service.getNetworkType();
        String localIp = AppUtils.getLocalIpAddress(service);
        String panelHost = localIp == null ? "0.0.0.0" : localIp;
        TechSettings pinSettings = service.techSettings;
        String panelPin = pinSettings.getPanelPin();
        String deviceId = service.deviceId;
        String appVersion = service.appVersion;

        infoText = "Modo: " + modeLabel
            + "\nEstado: " + estadoStr + " (" + protocol + ")" + videoSize
            + "\nVideo: " + videoText
            + "\nRed: " + wifiInfo
            + panelUrl
            + "\nPanel: http://" + panelHost + ":8080  (PIN " + panelPin + ")"
            + "\nArranque automático: " + overlayStatus
            + "\nEquipo: " + deviceId + " · v" + appVersion;
      } else {
        // Host present but no playback service: only the no-service message is shown.
        infoText = activity.getString(R.string.tech_info_no_service);
      }
    } else {
      infoText = requireContext().getResources().getString(R.string.tech_info_no_service);
    }
    text.setText(infoText);
    Button btnNet = view.findViewById(2131361892);
    btnNet.setOnClickListener(new SettingsClickListener(this, host, 0));
    // Stays false without a host, so the setup-stream button is hidden then.
    boolean isManual = false;
    if (host != null) {
        TechSettings settings = ((MainActivity) host).techSettings;
        isManual = settings.getSetupMode() == StreamMode.MANUAL;
    }
    Button btnManual = view.findViewById(R.id.setupStreamBtn);
    btnManual.setVisibility(isManual ? View.VISIBLE : View.GONE);
    btnManual.setOnClickListener(new SettingsClickListener(this, host, 1));
    Button btnVideo = view.findViewById(R.id.viewIdeasBtn);
    btnVideo.setOnClickListener(new SettingsClickListener(this, host, 2));
    Button btnAutorun = view.findViewById(R.id.autorunSettingsBtn);
    btnAutorun.setOnClickListener(new SettingsClickListener(this, host, 3));
    Button btnDebug = view.findViewById(R.id.debugBtn);
    btnDebug.setOnClickListener(new ClickAction(9, this));
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(view);
    AlertDialog dialog = builder.create();
    // Focus is requested on the network button before the dialog is returned.
    btnNet.requestFocus();
    return dialog;
  }

  /** Whether the text is empty or consists only of whitespace. */
  private static boolean isBlank(String text) {
    // Checks both isWhitespace and isSpaceChar, so a non-breaking space, which isWhitespace
    // rejects, still counts as blank; an empty string returns true.
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
        return false;
      }
    }
    return true;
  }
}

package com.cytavia.oxiplayfull.kiosk;

import android.app.admin.DeviceAdminReceiver;

/** Receiver de administrador de dispositivo. */
public class OxiDeviceAdminReceiver extends DeviceAdminReceiver {
}

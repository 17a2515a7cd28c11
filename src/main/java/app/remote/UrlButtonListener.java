/*
 * Saves or resets the API base URL override from the endpoint dialog. Mode 0 normalizes the typed
 * text and rejects it if it fails AppUtils.isMatchingPattern; otherwise it stores it under
 * base_url_override. Mode 1 removes the override and puts the store's base URL back into the
 * field. Both call PanelApiClient.INSTANCE.init after the preference changes and report the
 * outcome in the dialog's result view.
 */
package app.remote;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.ApiEndpointStore;
import app.utils.AppUtils;
import panel.api.PanelApiClient;

import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class UrlButtonListener implements View.OnClickListener {
	/**
	 * 0 comes from the first constructor (save) and 1 from the second (reset).
	 */
	public final int mode;

	public final EndpointDialog dialog;

	public final ApiEndpointStore store;

	public final EditText input;

	public UrlButtonListener(EditText editText, ApiEndpointStore apiEndpointStore, EndpointDialog endpointDialog) {
		this.mode = 0;
		this.input = editText;
		this.store = apiEndpointStore;
		this.dialog = endpointDialog;
	}

	@Override
	public final void onClick(View view) {
		EditText editText = this.input;
		EndpointDialog endpointDialog = this.dialog;
		ApiEndpointStore apiEndpointStore = this.store;
		switch (this.mode) {
			case 0:
				Editable text = editText.getText();
				// Null editable text becomes an empty string.
				String trimmed = text != null ? StringsKt.trim(text.toString()).toString() : null;
				String obj = trimmed == null ? "" : trimmed;
				Pattern pattern = ApiEndpointStore.apiUrlPattern;
				String str = AppUtils.normalizeBaseUrl(obj);
				// The check runs on the normalized string, and that normalized form is what gets
				// stored, not the raw input.
				if (!AppUtils.isMatchingPattern(str)) {
					TextView textView = endpointDialog.result;
					if (textView != null) {
						textView.setText("URL inválida. Formato: http(s)://host/.../api/");
						return;
					} else {
						R2.g.g("result");
						throw null;
					}
				}
				// SharedPreferences apply updates the in-memory values at once and writes to disk
				// later, so reads made right after see the new override.
				apiEndpointStore.prefs.edit().putString("base_url_override", str).apply();
				PanelApiClient.INSTANCE.init(endpointDialog.requireContext());
				TextView textView2 = endpointDialog.result;
				if (textView2 != null) {
					textView2.setText("Endpoint guardado.");
					return;
				} else {
					R2.g.g("result");
					throw null;
				}
			default:
				apiEndpointStore.prefs.edit().remove("base_url_override").apply();
				PanelApiClient.INSTANCE.init(endpointDialog.requireContext());
				// With the override removed, getBaseUrl is read again to refill the field.
				editText.setText(apiEndpointStore.getBaseUrl());
				TextView textView3 = endpointDialog.result;
				if (textView3 != null) {
					textView3.setText("Endpoint de producción restablecido.");
					return;
				} else {
					R2.g.g("result");
					throw null;
				}
		}
	}

	public UrlButtonListener(ApiEndpointStore apiEndpointStore, EndpointDialog endpointDialog, EditText editText) {
		this.mode = 1;
		this.store = apiEndpointStore;
		this.dialog = endpointDialog;
		this.input = editText;
	}
}

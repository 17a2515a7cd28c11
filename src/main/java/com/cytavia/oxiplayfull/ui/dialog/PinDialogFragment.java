/*
 * A non-cancelable six-digit PIN keypad dialog that hands the entered PIN to its host activity for
 * checking. Digit buttons append to pinBuffer up to six characters, and renderPinDots redraws the
 * masked display. Confirm runs submitPin, which needs exactly six digits and an activity
 * implementing PinValidator. On success the validator's onPinAccepted runs and the dialog closes.
 * On failure the buffer is cleared and either a countdown locks the keypad or the message and
 * remaining attempts are shown. A lock can also start at open from the initial cooldown argument,
 * and a running timer is cancelled when the view is destroyed.
 */
package com.cytavia.oxiplayfull.ui.dialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cytavia.oxiplayfull.R;

public class PinDialogFragment extends DialogFragment {

    private static final String ARG_INITIAL_COOLDOWN_MS = "initial_cooldown_ms";
    private static final String ARG_TITLE = "title";

    /**
     * Typed digits; bindDigit keeps the length between 0 and 6, and a failed validation empties
     * it.
     */
    private final StringBuilder pinBuffer = new StringBuilder();

    private TextView txtPinDots;
    private TextView txtStatus;
    private View keypadContainer;
    /**
     * Only one countdown is kept: lockForCooldown cancels the previous one before replacing it,
     * and onDestroyView cancels and clears it.
     */
    private CountDownTimer cooldownTimer;

    /**
     * Implemented by the host activity. validatePin decides the outcome, and onPinAccepted is
     * called only after a successful result, just before the dialog dismisses.
     */
    public interface PinValidator {
        PinValidationResult validatePin(String pin);

        void onPinAccepted();
    }

    /**
     * A positive cooldownMs makes submitPin lock the keypad instead of showing message and
     * remainingAttempts; both of those are displayed only when there is no cooldown.
     */
    public static class PinValidationResult {
        public final boolean success;
        public final long cooldownMs;
        public final int remainingAttempts;
        public final String message;

        public PinValidationResult(boolean success, long cooldownMs, int remainingAttempts, String message) {
            this.success = success;
            this.cooldownMs = cooldownMs;
            this.remainingAttempts = remainingAttempts;
            this.message = message;
        }
    }

    public static PinDialogFragment newInstance(long initialCooldownMs, String title) {
        PinDialogFragment fragment = new PinDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INITIAL_COOLDOWN_MS, initialCooldownMs);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        // Back and outside taps cannot close the dialog; only the cancel button, a missing
        // validator or an accepted PIN dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pin_exit, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is 62% of the screen, e.g. 1280 px gives 793 after truncating 793.6.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.62f);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtTitle = view.findViewById(R.id.txt_pin_title);
        txtPinDots = view.findViewById(R.id.txt_pin_dots);
        txtStatus = view.findViewById(R.id.txt_pin_status);
        keypadContainer = view.findViewById(R.id.pin_keypad_container);

        // Falls back to the default prompt when there are no arguments or no title in them.
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE, "Ingresa PIN") : "Ingresa PIN";
        txtTitle.setText(title);

        bindDigit(view, R.id.key_0, "0");
        bindDigit(view, R.id.key_1, "1");
        bindDigit(view, R.id.key_2, "2");
        bindDigit(view, R.id.key_3, "3");
        bindDigit(view, R.id.key_4, "4");
        bindDigit(view, R.id.key_5, "5");
        bindDigit(view, R.id.key_6, "6");
        bindDigit(view, R.id.key_7, "7");
        bindDigit(view, R.id.key_8, "8");
        bindDigit(view, R.id.key_9, "9");

        Button btnDelete = view.findViewById(R.id.key_delete);
        Button btnCancel = view.findViewById(R.id.key_cancel);
        Button btnConfirm = view.findViewById(R.id.key_confirm);

        btnDelete.setOnClickListener(v -> {
            if (pinBuffer.length() > 0) {
                pinBuffer.deleteCharAt(pinBuffer.length() - 1);
                renderPinDots();
            }
        });

        btnCancel.setOnClickListener(v -> dismissAllowingStateLoss());
        btnConfirm.setOnClickListener(v -> submitPin());

        renderPinDots();

        // A positive initial cooldown locks the keypad as soon as the dialog opens; zero or
        // missing shows the entry prompt.
        long initialCooldown = getArguments() != null ? getArguments().getLong(ARG_INITIAL_COOLDOWN_MS, 0L) : 0L;
        if (initialCooldown > 0) {
            lockForCooldown(initialCooldown);
        } else {
            txtStatus.setText("Ingresa 6 digitos");
        }
    }

    private void bindDigit(View root, int id, String value) {
        Button button = root.findViewById(id);
        button.setOnClickListener(v -> {
            // Presses beyond six digits are ignored.
            if (pinBuffer.length() < 6) {
                pinBuffer.append(value);
                renderPinDots();
            }
        });
    }

    private void submitPin() {
        if (pinBuffer.length() != 6) {
            txtStatus.setText("Completa 6 digitos");
            return;
        }

        // Without a PinValidator host there is nothing to check against, so the dialog simply
        // closes without accepting.
        if (!(getActivity() instanceof PinValidator)) {
            dismissAllowingStateLoss();
            return;
        }

        PinValidator validator = (PinValidator) getActivity();
        PinValidationResult result = validator.validatePin(pinBuffer.toString());

        if (result.success) {
            validator.onPinAccepted();
            dismissAllowingStateLoss();
            return;
        }

        // Cleared on every failure so the next attempt starts from an empty display, including
        // after a lock ends.
        pinBuffer.setLength(0);
        renderPinDots();

        if (result.cooldownMs > 0) {
            lockForCooldown(result.cooldownMs);
        } else {
            txtStatus.setText(result.message + " - intentos restantes: " + result.remainingAttempts);
        }
    }

    private void lockForCooldown(long cooldownMs) {
        // Disables the container and, recursively, every key.
        keypadContainer.setEnabled(false);
        setChildrenEnabled(keypadContainer, false);

        // Cancelling the old timer stops two countdowns from both writing the status and
        // re-enabling the keys at different times.
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }

        cooldownTimer = new CountDownTimer(cooldownMs, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds rounded down, never below 1: 30000 ms left shows 30s, and 900 ms
                // left shows 1s instead of 0s.
                long sec = Math.max(1, millisUntilFinished / 1000L);
                txtStatus.setText("Bloqueado. Espera " + sec + "s");
            }

            @Override
            public void onFinish() {
                // Re-enables the whole keypad subtree, the container included, because
                // setChildrenEnabled also sets the view passed in.
                setChildrenEnabled(keypadContainer, true);
                txtStatus.setText("Ingresa 6 digitos");
            }
        };
        cooldownTimer.start();
    }

    private void renderPinDots() {
        // Always six slots: filled ones show an asterisk and empty ones an underscore, separated
        // by spaces; e.g. two digits entered gives "* * _ _ _ _".
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            dots.append(i < pinBuffer.length() ? "*" : "_");
            if (i < 5) {
                dots.append(' ');
            }
        }
        txtPinDots.setText(dots.toString());
    }

    /**
     * Applies the state to this view and recurses through every descendant of a ViewGroup.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChildrenEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view is torn down so later ticks or onFinish do not update detached
        // views.
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
        super.onDestroyView();
    }
}

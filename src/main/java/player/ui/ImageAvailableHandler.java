/*
 * Acts as the InvocationHandler of a dynamic proxy that does work only for onImageAvailable calls.
 * It hands their second argument, as a Bitmap, to a DispatchRunnable posted through playerView.w,
 * and every call returns null.
 */
package player.ui;

import android.graphics.Bitmap;

import androidx.media3.ui.PlayerView;

import app.media.DispatchRunnable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** Handles onImageAvailable calls made through a proxy. */
public final class ImageAvailableHandler implements InvocationHandler {
    public final PlayerView playerView;

    /** Creates a new ImageAvailableHandler. */
    public ImageAvailableHandler(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        
        if (methodName.equals("onImageAvailable")) {
            // The Bitmap must be the second argument; the first is not read.
            Bitmap bitmap = (Bitmap) args[1];
            playerView.w.post(new DispatchRunnable(playerView, 29, bitmap));
        }
        
        return null;
    }
}

package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in: the display surface behind a SurfaceView. Its holder hands out a canvas over a
 * bitmap of the view's size and keeps the last frame posted, so that what the app draws can be
 * looked at; the surface goes when the view leaves the window, and then gives no canvas, as on a
 * phone.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {

	private final Surface surface = new Surface();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return surface;
	}

	@Implementation
	protected void onDetachedFromWindow() {
		surface.gone = true;
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceDestroyed(surface);
		}
	}

	/**
	 * The last frame the view posted, or null.
	 */
	public Bitmap getFrame() {
		return surface.frame;
	}

	class Surface extends FakeSurfaceHolder {
		Bitmap drawing;
		volatile Bitmap frame;
		volatile boolean gone;

		@Override
		public Canvas lockCanvas() {
			if (gone) return null;
			drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
		}
	}
}

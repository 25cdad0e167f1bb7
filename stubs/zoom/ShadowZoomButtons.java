/*
 * Stand-in for the phone's on-screen zoom buttons (the host's part). Robolectric's own shadow of
 * ZoomButtonsController builds no buttons, so the calls osmdroid's MapView makes on them would
 * fail; here they only keep the visible state. Zooming itself stays osmdroid's and the app's.
 */
package zoom;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController
{
	private boolean visible;

	/**
	 * The enabled state is not kept.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled)
	{
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled)
	{
	}

	@Implementation
	protected void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible()
	{
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event)
	{
		// Never consumes a touch, so the MapView handles every touch itself.
		return false;
	}
}

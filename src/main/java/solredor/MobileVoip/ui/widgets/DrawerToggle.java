/*
 * Swaps the toggle's arrow drawable for a subclass that paints a filled circle and centred text
 * over the arrow. The setters only change that drawable's fields and invalidate it, and the badge
 * appears on the next draw pass. It starts hidden, with a red fill and white bold text.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The action bar's slide-menu toggle, whose icon can carry a round badge with a short text (the
 * number of unread notifications) in its top right corner.
 */
public class DrawerToggle extends ActionBarDrawerToggle {
	private final BadgeArrow badge;

	public DrawerToggle(Activity activity, DrawerLayout drawer, int openDescription, int closeDescription) {
		super(activity, drawer, openDescription, closeDescription);
		Context context = activity;
		// The action bar's themed context gives the arrow the bar's colours; without an AppCompat
		// action bar the activity itself is used.
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			context = ((AppCompatActivity) activity).getSupportActionBar().getThemedContext();
		}
		badge = new BadgeArrow(context);
		setDrawerArrowDrawable(badge);
	}

	public void setBadgeColor(int color) {
		badge.circle.setColor(color);
		// draw reads these fields, so invalidateSelf is what makes a change show.
		badge.invalidateSelf();
	}

	public void setBadgeVisible(boolean visible) {
		badge.visible = visible;
		badge.invalidateSelf();
	}

	public void setBadgeText(String text) {
		badge.text = text;
		badge.invalidateSelf();
	}

	public boolean isBadgeVisible() {
		return badge.visible;
	}

	public String getBadgeText() {
		return badge.text;
	}

	/** The toggle's arrow icon with the badge drawn over it. */
	private static class BadgeArrow extends DrawerArrowDrawable {
		final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
		boolean visible;
		String text;

		BadgeArrow(Context context) {
			super(context);
			circle.setColor(Color.RED);
			label.setColor(Color.WHITE);
			label.setTextAlign(Paint.Align.CENTER);
			label.setFakeBoldText(true);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			// The arrow is drawn first so the badge lies on top; when the badge is hidden, only
			// the arrow is drawn.
			if (!visible) {
				return;
			}
			Rect bounds = getBounds();
			// A quarter of the smaller side, so the circle just touches the top and right edges:
			// 48 by 48 bounds give radius 12, centred at (right - 12, top + 12).
			float radius = Math.min(bounds.width(), bounds.height()) / 4f;
			float x = bounds.right - radius;
			float y = bounds.top + radius;
			canvas.drawCircle(x, y, radius, circle);
			if (text != null && !text.isEmpty()) {
				// One character gets 1.5 times the radius (18 for radius 12), longer text 1.1
				// times (13.2), so two digits still fit in the circle.
				label.setTextSize(radius * (text.length() > 1 ? 1.1f : 1.5f));
				// ascent is negative and descent positive, so subtracting half their sum moves the
				// baseline down until the glyphs are centred vertically on y.
				canvas.drawText(text, x, y - (label.descent() + label.ascent()) / 2, label);
			}
		}
	}
}

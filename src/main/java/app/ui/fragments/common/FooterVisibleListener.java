package app.ui.fragments.common;

/**
 * A fragment whose footer can be shown or hidden (View.VISIBLE, View.GONE, ...).
 */
public interface FooterVisibleListener {
	void setFooterVisibility(int visibility);
}

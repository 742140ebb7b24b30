/*
 * Describes a toolbar change: create takes the required style, then setIconsTheme and setAnimate
 * add optional settings. Each setter returns the same event, so calls can be chained before post.
 */
package com.valrorio.appviewer.events;

public class ChangeToolbarEvent extends AppEvent {
    private ToolbarStyle style;
    private IconsTheme iconsTheme;
    /**
     * Stays false unless setAnimate is called.
     */
    private boolean animate = false;

    private ChangeToolbarEvent(ToolbarStyle style) {
        this.style = style;
    }

    public static ChangeToolbarEvent create(ToolbarStyle style) {
        return new ChangeToolbarEvent(style);
    }

    public ChangeToolbarEvent setIconsTheme(IconsTheme iconsTheme) {
        this.iconsTheme = iconsTheme;
        return this;
    }

    public ChangeToolbarEvent setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }

    public boolean isAnimate() {
        return animate;
    }

    public ToolbarStyle getStyle() {
        return style;
    }

    public enum ToolbarStyle {SOLID, TRANSLUCENT_NO_TITLE, TRANSLUCENT_WITH_TITLE, NO_TOOLBAR}
    public enum IconsTheme {DARK, LIGHT}
}

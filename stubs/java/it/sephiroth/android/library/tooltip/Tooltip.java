// Stand-in for target-tooltip-library 1.x (not served here): Tooltip.make with the Builder chain the app calls,
// shown as a PopupWindow below the anchor.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private Tooltip() {}

    /** BOTTOM, the one placement used, shows the tooltip below its anchor. */
    public enum Gravity { BOTTOM }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        /** An outside touch cannot be consumed here: it always reaches the screen below. */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            return this;
        }
    }

    public interface TooltipView {
        void show();

        void remove();
    }

    public static final class Builder {
        final int id;
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration, activateDelay, showDelay;
        int maxWidth, styleId;
        CharSequence text;

        public Builder(int id) { this.id = id; }
        /**
         * The gravity argument is ignored and the popup always drops below the anchor, whereas the
         * library places the tooltip by the gravity given.
         */
        public Builder anchor(View view, Gravity gravity) { anchor = view; return this; }
        public Builder closePolicy(ClosePolicy policy, long millis) { closePolicy = policy; showDuration = millis; return this; }
        public Builder activateDelay(long millis) { activateDelay = millis; return this; }
        public Builder showDelay(long millis) { showDelay = millis; return this; }
        public Builder maxWidth(int pixels) { maxWidth = pixels; return this; }
        public Builder withStyleId(int style) { styleId = style; return this; }
        public Builder text(CharSequence text) { this.text = text; return this; }
        /** Looks only (fade, arrow, overlay, floating): the plain popup has none of them. */
        public Builder fadeDuration(long millis) { return this; }
        public Builder withArrow(boolean arrow) { return this; }
        public Builder withOverlay(boolean overlay) { return this; }
        public Builder floatingAnimation(AnimationBuilder animation) { return this; }
        public Builder build() { return this; }
    }

    public static TooltipView make(Context context, Builder b) {
        TextView view = new TextView(context, null, 0, b.styleId);
        view.setText(b.text);
        if (b.maxWidth > 0) view.setMaxWidth(b.maxWidth);
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(b.closePolicy.outsideClose);
        long[] shownAt = {0};
        return new TooltipView() {
            final Runnable hide = this::remove;
            final Runnable showNow = () -> {
                if (popup.isShowing() || !b.anchor.isAttachedToWindow()) return;
                popup.showAsDropDown(b.anchor);
                shownAt[0] = SystemClock.uptimeMillis();
                if (b.showDuration > 0) b.anchor.postDelayed(hide, b.showDuration);
            };

            {
                // Touches count only after activateDelay; an active outside touch lets the popup dismiss itself.
                popup.setTouchInterceptor((v, e) -> {
                    boolean active = SystemClock.uptimeMillis() - shownAt[0] >= b.activateDelay;
                    if (e.getAction() == MotionEvent.ACTION_OUTSIDE) return !active;
                    if (e.getAction() == MotionEvent.ACTION_DOWN && active && b.closePolicy.insideClose) remove();
                    return b.closePolicy.insideConsume;
                });
            }

            @Override
            public void show() {
                b.anchor.postDelayed(showNow, b.showDelay);
            }

            @Override
            public void remove() {
                b.anchor.removeCallbacks(showNow);
                b.anchor.removeCallbacks(hide);
                popup.dismiss();
            }
        };
    }
}

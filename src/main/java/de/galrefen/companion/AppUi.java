/*
 * Builds the recurring widgets of the screens: headings, the sync indicator, selectable choice
 * cards, step progress bars and review rows. Each helper takes the activity to reach its dp, text,
 * shape and column helpers, so sizes and colors follow the activity's own conventions. reviewRow
 * reuses choice as an unselected card. indicator also stores what it builds on the activity, which
 * is the only state these helpers share.
 */
package de.galrefen.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Building blocks shared by the screens, made from MainActivity's own helpers and Pictogram.
 */
final class AppUi {
    static TextView heading(MainActivity a, String text, int size) {
        TextView heading = a.text(text, size, MainActivity.NAVY, true);
        // Only vertical padding is added, so the heading stays aligned with the screen's left
        // edge.
        heading.setPadding(0, a.dp(8), 0, a.dp(8));
        return heading;
    }

    /**
     * The indicator is handed to the activity, so updateStatus refreshes the one on screen.
     */
    static SyncIndicator indicator(MainActivity a) {
        // Every call replaces the stored reference, so the activity holds only the most recently
        // built indicator.
        a.syncIndicator = new SyncIndicator(a);
        return a.syncIndicator;
    }

    /**
     * A tappable card with pictogram, title and detail. The selected card gets a green frame, a
     * light fill and a check mark.
     */
    static LinearLayout choice(MainActivity a, String icon, String title, String detail, boolean selected,
            Runnable action) {
        LinearLayout card = new LinearLayout(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000),
                a.shape(selected ? 0xFFEDF3EA : 0xFFFFFFFF, selected ? MainActivity.GREEN : 0xFFDADFD4), null));
        card.addView(new Pictogram(a, icon, MainActivity.NAVY), new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        LinearLayout texts = a.column();
        texts.setPadding(a.dp(12), 0, a.dp(8), 0);
        texts.addView(a.text(title, 18, MainActivity.NAVY, true));
        // An empty detail adds no second line; detail must not be null, since isEmpty is called on
        // it.
        if (!detail.isEmpty()) texts.addView(a.text(detail, 14, MainActivity.MUTED, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (selected) card.addView(new Pictogram(a, "check", MainActivity.GREEN),
                new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
        card.setSelected(selected);
        card.setFocusable(true);
        // A selected card titled "Stein" with detail "Acker" is read out as "Stein · Acker ·
        // ausgewählt"; an empty detail drops its separator.
        card.setContentDescription(title + (detail.isEmpty() ? "" : " · " + detail) + (selected ? " · ausgewählt" : ""));
        // setOnClickListener also makes the card clickable, so a tap on its title text resolves to
        // the card.
        card.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        margins.setMargins(0, a.dp(5), 0, a.dp(5));
        card.setLayoutParams(margins);
        return card;
    }

    /**
     * One segment per step; the segments up to position are filled.
     */
    static void progress(MainActivity a, LinearLayout parent, int position, int total) {
        LinearLayout bar = new LinearLayout(a);
        bar.setPadding(0, a.dp(6), 0, a.dp(10));
        // With position 2 and total 4, segments 1 and 2 are green and segments 3 and 4 are grey; a
        // position of 0 fills none.
        for (int i = 1; i <= total; i++) {
            View segment = new View(a);
            segment.setBackground(a.shape(i <= position ? MainActivity.GREEN : 0xFFDADFD4, 0));
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, a.dp(6), 1);
            // Each segment after the first gets a small leading gap; the first has none, so the
            // bar starts flush with its parent.
            size.setMargins(i == 1 ? 0 : a.dp(3), 0, 0, 0);
            bar.addView(segment, size);
        }
        parent.addView(bar);
    }

    static LinearLayout reviewRow(MainActivity a, String icon, String label, String value, Runnable action) {
        // Review rows are never shown as selected; an empty value leaves the row with just its
        // label.
        return choice(a, icon, label, value, false, action);
    }
}

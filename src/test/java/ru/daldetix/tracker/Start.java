package ru.daldetix.tracker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android starts it (the launcher's MainActivity), and
 * prints what the screen shows: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void show() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(a.getTitle() + "\n" + screen(a.findViewById(android.R.id.content)));
    }

    /** The screen's texts, top to bottom; a field shows its hint while empty. */
    static String screen(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            return (t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText()) + "\n";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(screen(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}

package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The tap-to-translate popup as an activity (from Android O on, or when the overlay window cannot
 * be shown): the copied word and the dictionary that looks it up. A tap looks the word up, the
 * swap button switches to the other dictionary, the settings button opens the tap-to-translate
 * settings.
 */
public class TTTCircleActivity extends BaseActivity implements View.OnClickListener {
    private String text;
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttt_circle);
        text = getIntent().getStringExtra("ttt-text");
        ((TextView) findViewById(R.id.hintText)).setText(text);
        for (int id : new int[] {R.id.popupLayout, R.id.closeButton, R.id.swapButton, R.id.settingsButton}) {
            findViewById(id).setOnClickListener(this);
        }
        updateLabels();
    }

    /**
     * The dictionary last opened looks the word up; with a second one the swap button shows.
     */
    private void updateLabels() {
        DictionaryInfo[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
        String last = PreferenceManager.getDefaultSharedPreferences(this).getString("LastOpenDict", null);
        // Index 1 only when a second dictionary exists and is the one last opened. A null or any
        // other key gives 0.
        selectedIndex = dictionaries.length > 1 && dictionaries[1].getFileKey().equals(last) ? 1 : 0;
        ((TextView) findViewById(R.id.firstText)).setText(dictionaries[selectedIndex].getName());
        boolean two = dictionaries.length > 1;
        findViewById(R.id.swapButton).setVisibility(two ? View.VISIBLE : View.GONE);
        findViewById(R.id.secondText).setVisibility(two ? View.VISIBLE : View.GONE);
        if (two) {
            ((TextView) findViewById(R.id.secondText)).setText(dictionaries[1 - selectedIndex].getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.settingsButton) {
            startActivity(new Intent(this, MainActivity.class).setAction(MainActivity.ACTION_CLIPBOARD_SETTINGS));
        } else if (v.getId() == R.id.swapButton) {
            // The swap button shows only with at least two dictionaries, so 1 - selectedIndex is 0
            // or 1.
            DictionaryInfo other = DictionaryManager.getInstance(this).getDictionaries()[1 - selectedIndex];
            // The swap works through the preference: updateLabels reads "LastOpenDict" back to
            // pick the index, so the value must be written first.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LastOpenDict", other.getFileKey()).commit();
            updateLabels();
            // After a swap the popup stays open. The other branches fall through to finish().
            return;
        } else {
            DictionaryManager.getInstance(this).searchWord(this, text);
        }
        finish();
    }
}

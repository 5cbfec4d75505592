/*
 * Builds the dictionary card into the frameCard3 container of the given view. The card shows the
 * first dictionary's name, the entry count and a "more" link whose tap reaches the listener
 * through a DictionaryCard. Nothing is shown until reload runs, and each reload builds the card
 * again from scratch.
 */
package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Fills the home screen's dictionary card: the dictionary in use, its size, and the way to more
 * dictionaries.
 */
public class CardLoader {

    public interface CardListener {
        void onCardAction();
    }

    /**
     * The dictionary card; showAll leads to the other dictionaries.
     */
    public class DictionaryCard {
        public void showAll() {
            listener.onCardAction();
        }
    }

    private final CardListener listener;
    private final ViewGroup frame;
    private DictionaryCard dictionaryCard;

    public CardLoader(CardListener listener, View root) {
        this.listener = listener;
        // Null when the root has no such container; reload then returns at once and
        // getDictionaryCard stays null.
        this.frame = (ViewGroup) root.findViewById(R.id.frameCard3);
    }

    public void reload() {
        if (frame == null) {
            return;
        }
        // Clearing first keeps repeated reloads from stacking cards in the frame.
        frame.removeAllViews();
        View card = LayoutInflater.from(frame.getContext()).inflate(R.layout.card_dictionary, frame, false);
        DictionaryManager manager = DictionaryManager.getInstance(frame.getContext());
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        if (dictionaries.length > 0) {
            ((TextView) card.findViewById(R.id.textDictionaryName)).setText(dictionaries[0].getName());
        }
        TextView words = (TextView) card.findViewById(R.id.textDictionaryWords);
        // With no entries the count line is hidden rather than showing zero.
        if (manager.getEntryCount() > 0) {
            words.setText(frame.getContext().getString(R.string.card_dictionary_words, manager.getEntryCount()));
        } else {
            words.setVisibility(View.GONE);
        }
        // Each reload makes a new card object; the click handler reads the field when tapped, so
        // it uses whichever card is current.
        dictionaryCard = new DictionaryCard();
        card.findViewById(R.id.textDictionaryMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dictionaryCard.showAll();
            }
        });
        frame.addView(card);
    }

    public DictionaryCard getDictionaryCard() {
        return dictionaryCard;
    }
}

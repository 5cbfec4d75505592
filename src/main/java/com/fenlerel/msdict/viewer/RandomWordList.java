/*
 * Loads a lowercase word list from an app asset and answers membership queries on it, using a
 * per-letter table of start indexes to narrow a linear search. Two lazily created shared instances
 * read the excluded and included word files, and each one loads in its constructor. The table
 * expects the file to be grouped by first letter, a to z.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class RandomWordList {
    Context context;
    
    static int letterCount = 26;
    
    /**
     * For each letter a–z, the index in words of that letter's first word, or -1 if the file has
     * none.
     */
    short[] firstIndexByLetter = new short[letterCount];
    ArrayList<String> words = new ArrayList<String>();
    
    String fileName = "ExcludedRandomWords.txt";
    
    boolean loaded = false;
    
    static RandomWordList excludedInstance;
    static RandomWordList includedInstance;
    
    public RandomWordList(Context ctx, String fileName) {
        context = ctx;
        this.fileName = fileName;
        load(context);
    }
    
    public void load(Context context) {
        try {
            // read all the random words defined in a text file
            char lastLetter = '\0';
            for (int i = 0; i < letterCount; ++i) {
                firstIndexByLetter[i] = -1;
            }
            
            InputStream stream = context.getAssets().open(fileName);
            if (stream != null) {
                // read words from word list file
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                reader.readLine(); // skip the first line
                
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lowercased with a fixed locale, so the result does not depend on the device
                    // locale.
                    line = line.toLowerCase(Locale.UK);
                    
                    if (line.length() > 0) { 
                        char currentLetter = line.charAt(0);
                        if (currentLetter != lastLetter) {
                            // Recorded whenever the first letter changes, so a letter that appears
                            // again later overwrites its earlier index. A line starting outside
                            // a–z throws here; the catch below swallows it, leaving words partly
                            // filled and loaded false.
                            firstIndexByLetter[currentLetter - 'a'] = (short)words.size();
                            lastLetter = currentLetter;
                        }
                        
                        words.add(line);
                    }
                }
                reader.close();
                
                // Set only when the whole file was read; a missing asset makes open throw and
                // leaves it false.
                loaded = true;
            }
        } catch (Exception ex) {
        }
    }
    
    public boolean containsWord(String word) {
        boolean res = false;
        
        if (words.size() > 0 && word.length() > 0) {
            // A first character outside a–z gives an index outside the table, and the method
            // returns false.
            int letter = word.toLowerCase(Locale.UK).charAt(0) - 'a';
            if (letter >= 0 && letter < firstIndexByLetter.length) {
                // get range of word to search
                short startIndex = firstIndexByLetter[letter];
                if (startIndex >= 0) {
                    // The end starts at the list size. For letters before y, it is replaced by the
                    // start indexes of later letters that are greater than startIndex, and the
                    // loop keeps the last such index.
                    short endIndex = (short)words.size();
                    if (letter < letterCount - 2) {
                        for (int l = letter + 1; l < letterCount; ++l) {
                            if (firstIndexByLetter[l] > startIndex) {
                                endIndex = firstIndexByLetter[l];
                            }
                        }
                    }
                    
                    // do linear search
                    for (int i = startIndex; i < endIndex; ++i) {
                        // The word is compared exactly as passed, while stored words are
                        // lowercase, so only lowercase input can match.
                        if (word.compareTo(words.get(i)) == 0) {
                            res = true;
                            break;
                        }
                    }                    
                }
            }
        }
        
        return res;
    }

    /**
     * Created on the first call with that call's context, then reused for all later calls.
     */
    public static RandomWordList getExcluded(Context context) {
        if (excludedInstance == null) {
            excludedInstance = new RandomWordList(context, "ExcludedRandomWords.txt");
        }
        
        return excludedInstance;
    }
    
    public static RandomWordList getIncluded(Context context) {
        if (includedInstance == null) {
            includedInstance = new RandomWordList(context, "IncludedRandomWords.txt");
        }
        
        return includedInstance;
    }
    
    public boolean isLoaded() {
        return loaded;
    }
}

/*
 * Builds the sample dictionary in memory and writes it. Each row of WORDS becomes an article: a
 * heading, a paragraph with part of speech and a numbered definition, an example paragraph and a
 * see-also link, plus a listen link for cat when a sound is given. CONTENTS becomes the contents
 * document, a list of groups each holding a list of article links. main reads the optional sound
 * file and writes the result.
 */
package com.fenlerel.dict.data;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.fenlerel.dict.data.DictionaryWriter.attribute;
import static com.fenlerel.dict.data.DictionaryWriter.element;
import static com.fenlerel.dict.data.DictionaryWriter.text;

/**
 * Writes the sample dictionary that ships in src/main/assets/dictionaries:
 * {@code java -cp target/test-classes com.fenlerel.dict.data.SampleDictionary [sound.spx]}.
 */
public class SampleDictionary {
    /**
     * Element kinds passed to element(); only these numbers reach the file, so the names are
     * labels for reading the builder.
     */
    static final int BODY = 0, P = 2, A = 7, UL = 8, LI = 9, H1 = 14, EM = 21, B = 22;

    // headword | part of speech | definition | example | cross-reference
    static final String[][] WORDS = {
        {"apple", "noun", "the round fruit of a tree, with red or green skin", "She ate an apple a day.", "orchard"},
        {"bread", "noun", "food made of flour, water and yeast, baked in an oven", "a slice of fresh bread", "flour"},
        {"café", "noun", "a small restaurant that serves coffee, tea and light meals", "We met at the café on the corner.", "bread"},
        {"cat", "noun", "a small animal with soft fur, kept as a pet", "The cat slept by the fire.", "kitten"},
        {"dog", "noun", "an animal kept as a pet or for guarding, which barks", "He walks the dog every morning.", "puppy"},
        {"eagle", "noun", "a large bird of prey with a hooked beak and broad wings", "An eagle circled over the valley.", "hawk"},
        {"flour", "noun", "a powder made by grinding grain, used to make bread", "Sift the flour into a bowl.", "bread"},
        {"garden", "noun", "a piece of ground where flowers or vegetables are grown", "They grow tomatoes in the garden.", "orchard"},
        {"hawk", "noun", "a bird of prey with short rounded wings", "The hawk dived on a mouse.", "eagle"},
        {"island", "noun", "a piece of land surrounded by water", "a small island in the lake", "ocean"},
        {"jungle", "noun", "a thick tropical forest", "Monkeys chattered in the jungle.", "tiger"},
        {"kitten", "noun", "a young cat", "The kitten chased a ball of wool.", "cat"},
        {"lemon", "noun", "a yellow citrus fruit with sour juice", "a slice of lemon in the tea", "orange"},
        {"mountain", "noun", "a very high hill", "They climbed the mountain at dawn.", "valley"},
        {"night", "noun", "the time of darkness between evening and morning", "The stars shine at night.", "moon"},
        {"moon", "noun", "the natural satellite that circles the earth", "The moon was full last week.", "night"},
        {"ocean", "noun", "the great body of salt water that covers most of the earth", "They sailed across the ocean.", "island"},
        {"orange", "noun", "a round citrus fruit with a thick reddish-yellow skin", "a glass of orange juice", "lemon"},
        {"orchard", "noun", "a piece of land where fruit trees are grown", "an apple orchard", "apple"},
        {"puppy", "noun", "a young dog", "The puppy wagged its tail.", "dog"},
        {"queen", "noun", "a woman who rules a country", "The queen opened the new bridge.", "king"},
        {"king", "noun", "a man who rules a country", "The king lived in a castle.", "queen"},
        {"river", "noun", "a large natural stream of water flowing to the sea", "They swam in the river.", "valley"},
        {"snow", "noun", "frozen water falling from the sky in soft white flakes", "The snow lay thick on the ground.", "winter"},
        {"tiger", "noun", "a large wild cat with a striped coat", "A tiger hunts alone.", "jungle"},
        {"umbrella", "noun", "a folding frame covered with cloth, held over the head against rain", "Take an umbrella, it may rain.", "rain"},
        {"rain", "noun", "water falling from clouds in drops", "The rain stopped at noon.", "umbrella"},
        {"valley", "noun", "low land between hills or mountains", "a river runs through the valley", "mountain"},
        {"winter", "noun", "the coldest season of the year", "Winter nights are long.", "snow"},
        {"xylophone", "noun", "an instrument of wooden bars struck with small hammers", "She played a tune on the xylophone.", "zebra"},
        {"yacht", "noun", "a boat with sails, used for racing or pleasure", "a yacht in the harbour", "ocean"},
        {"zebra", "noun", "an African wild horse with black and white stripes", "Zebras graze on the plains.", "tiger"},
        {"bazaar", "noun", "a market in a Middle Eastern country", "spices bought at the bazaar", "bread"},
    };

    /**
     * Each row is a group name followed by headwords of WORDS, in the order the contents document
     * lists them.
     */
    static final String[][] CONTENTS = {
        {"Animals", "cat", "dog", "eagle", "hawk", "kitten", "puppy", "tiger", "zebra"},
        {"Food", "apple", "bread", "café", "flour", "lemon", "orange"},
        {"Nature", "garden", "island", "jungle", "mountain", "moon", "night", "ocean", "orchard", "rain", "river", "snow", "valley", "winter"},
        {"Other", "bazaar", "king", "queen", "umbrella", "xylophone", "yacht"},
    };

    public static DictionaryWriter build(byte[] sound) {
        DictionaryWriter writer = new DictionaryWriter("Sample English Dictionary", "file:sample.dict", "en");
        // WORDS need not be sorted (king follows queen there): the writer's TreeMap orders the
        // headwords.
        for (String[] w : WORDS) {
            // Only the cat article gets the listen link, and only with a sound; otherwise an empty
            // array adds no bytes when concatenated.
            byte[] soundLink = w[0].equals("cat") && sound != null
                    ? element(P, element(A, attribute(1, "?article&data&id=cat.spx"), text("Listen")))
                    : new byte[0];
            // The heading repeats the headword, w[1] to w[3] fill the text, and the see-also link
            // carries a lookup query for the cross-reference word w[4].
            writer.entry(w[0], element(BODY,
                    element(H1, text(w[0])),
                    element(P, element(EM, text(w[1])), text(" "), element(B, text("1. ")), text(w[2] + ".")),
                    element(P, element(EM, text(w[3]))),
                    element(P, text("See also: "), element(A, attribute(1, "?lookup&q=" + w[4]), text(w[4]))),
                    soundLink));
        }
        byte[][] groups = new byte[CONTENTS.length][];
        for (int g = 0; g < CONTENTS.length; g++) {
            // One fewer item than the row, since the row's first entry is the group name.
            byte[][] items = new byte[CONTENTS[g].length - 1][];
            for (int i = 1; i < CONTENTS[g].length; i++) {
                items[i - 1] = element(LI, element(A, attribute(1, "?article&open&id=" + CONTENTS[g][i]), text(CONTENTS[g][i])));
            }
            // A group's list item holds its own link, with the group name as id, followed by a
            // nested list of its article links.
            groups[g] = element(LI, element(A, attribute(1, "?article&list&id=" + CONTENTS[g][0]), text(CONTENTS[g][0])),
                    element(UL, items));
        }
        // contents() also sets the contents flag in the header.
        writer.contents(element(BODY, element(UL, groups)));
        if (sound != null) {
            // The name matches the id in cat's listen link; resource() also sets the audio flag
            // and the format.
            writer.resource("cat.spx", sound, 2);
        }
        return writer;
    }

    public static void main(String[] args) throws Exception {
        // With no argument sound is null, and neither the listen link nor the resource is written.
        byte[] sound = args.length > 0 ? Files.readAllBytes(Paths.get(args[0])) : null;
        // The path is relative to the working directory, so this is run from the project root.
        build(sound).write(new File("src/main/assets/dictionaries/sample.dict"));
    }
}

package ru.NorneNia.AutoStatic.App;

import android.content.Context;

/**
 * The store of the program's hidden strings. The hidden text is not decoded here: each entry
 * gives a neutral token made from its number alone ("e" + n), the same for the same number, so
 * that a writer and a reader that ask for the same entry meet under the same key. The key
 * material and the cipher of the exchange with the companion app are not decoded either: those
 * calls throw, so the licence and companion checks refuse.
 */
public class StringDecoder {

    public StringDecoder(Context context) {
    }

    public String decodeEntry(int n) {
        return "e" + n;
    }

    public String getEncodedString(int n) {
        return decodeEntry(n);
    }

    public String decodeText(String text, String key) {
        throw notDecoded();
    }

    public String encodeText(String text, String key) {
        throw notDecoded();
    }

    public String getAlphabet() {
        throw notDecoded();
    }

    public int getAlphabetSize() {
        throw notDecoded();
    }

    private static UnsupportedOperationException notDecoded() {
        return new UnsupportedOperationException("the hidden text is not decoded here");
    }
}

package ru.NorneNia.AutoStatic.App;

import android.content.Context;

/** The second name of the string store: see StringDecoder. */
public class AppSignatureHelper extends StringDecoder {

    public AppSignatureHelper(Context context) {
        super(context);
    }
}

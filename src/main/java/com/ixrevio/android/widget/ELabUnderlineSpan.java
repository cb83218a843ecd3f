/*
 * A stateless character span that underlines the text it covers by turning on the paint's
 * underline flag each time the text is drawn; writeToParcel writes nothing.
 */
package com.ixrevio.android.widget;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ELabUnderlineSpan extends CharacterStyle {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    }

    public int getSpanTypeId() {
        return 6;
    }
}

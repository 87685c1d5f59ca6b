/*
 * Stores one card type for each card id in a private SharedPreferences file, using the id string
 * as the key.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.content.SharedPreferences;

class CardTypeUtil {
    private static final String  FILE_NAME_CARDID_TYPE = "safekeyservice_cardid_type";
    public static void saveCardIdAndType(Context context , String cardId , int cardType){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(cardId,cardType);
        // apply writes to disk in the background, but a later getCardType on the same preferences
        // already sees the new value.
        editor.apply();
    }
    public static int getCardType(Context context ,String cardId ){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        // Returns -1 when nothing has been saved for this id.
        return sp.getInt(cardId,-1);
    }
}

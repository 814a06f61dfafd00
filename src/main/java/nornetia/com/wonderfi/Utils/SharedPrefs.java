/*
 * Gives access to one private preferences file under a fixed name, so every reader, writer and the
 * clear call share the same stored values.
 */
package nornetia.com.wonderfi.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static SharedPreferences getSP(Context context){
        SharedPreferences sp = context.getSharedPreferences("SPNAME",Context.MODE_PRIVATE);
        return sp;
    }

    public static SharedPreferences.Editor getEditor(Context context){
        SharedPreferences sp = context.getSharedPreferences("SPNAME",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        return editor;
    }

    public static void clearAllPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SPNAME",Context.MODE_PRIVATE);
        // commit writes synchronously, so the clear has finished when this returns.
        sp.edit().clear().commit();
    }
}

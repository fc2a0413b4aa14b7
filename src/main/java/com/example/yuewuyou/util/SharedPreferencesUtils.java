/*
 * Static helpers that read and write string values in one private preferences file named by
 * FILE_NAME. Each call fetches the preferences from the given Context. Writes use commit(), which
 * saves synchronously and blocks until the file is written.
 */
package com.example.yuewuyou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtils {

     private static final String FILE_NAME="date";


     public static void setParam(Context context,String key,String object){  
       SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
       Editor editor = sp.edit();  
       // A second call with the same key replaces the stored value.
       editor.putString(key, object);  
        editor.commit();  
     }  
        public static String getParam(Context context,String key,String defaultObject){  
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  

          // Returns defaultObject when the key has never been set or was removed.
          return sp.getString(key, defaultObject);  
        }  


        public static void remParam(Context context,String key){  
                SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
                Editor editor = sp.edit();  
                editor.remove(key);  
                editor.commit();  
           }  

           public static void clearData(Context context){  
              SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);  
               // Removes every key in this file, not only the ones written through setParam.
               sp.edit().clear().commit();  
           }  
    }

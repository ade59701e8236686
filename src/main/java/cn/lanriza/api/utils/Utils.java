/*
 * Holds one shared Gson that leaves characters such as < and & unescaped.
 */
package cn.lanriza.api.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
}

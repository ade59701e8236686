package cn.lanriza.api.utils;

import cn.lanriza.api.gson.Gson;
import cn.lanriza.api.gson.GsonBuilder;

public class Utils {
    /**
     * HTML escaping is off, so characters like '<' stay literal in the JSON.
     */
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
}

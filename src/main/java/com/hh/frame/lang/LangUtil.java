package com.hh.frame.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Loads a class's language resource: the UTF-8 properties file named after the class beside it,
 * for the default locale (Name_en_US, then Name_en), else Name.properties.
 */
public class LangUtil {

    /**
     * Empty when no file is found.
     */
    public static Properties loadLangRes(Class<?> clazz) {
        Locale locale = Locale.getDefault();
        String base = clazz.getSimpleName();
        String[] names = {base + "_" + locale.getLanguage() + "_" + locale.getCountry(),
                base + "_" + locale.getLanguage(), base};
        Properties res = new Properties();
        for (String name : names) {
            InputStream in = clazz.getResourceAsStream(name + ".properties");
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    res.load(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return res;
    }
}

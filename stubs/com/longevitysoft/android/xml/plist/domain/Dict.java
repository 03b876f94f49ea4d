// Stand-in for a plist parser that no package registry serves: a small working replacement on the
// platform's SAX parser, reading <array>, <dict>, <key>, <string> and <integer>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;

public class Dict extends HashMap<java.lang.String, PListObject> implements PListObject {
    public String getConfiguration(java.lang.String key) {
        return (String) get(key);
    }

    public String getConfigurationWithDefault(java.lang.String key, String defaultValue) {
        String value = getConfiguration(key);
        return value == null ? defaultValue : value;
    }
}

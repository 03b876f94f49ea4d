// Stand-in for a plist parser that no package registry serves: a small working replacement on the
// platform's SAX parser, reading <array>, <dict>, <key>, <string> and <integer>.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private PListObject rootElement;

    public PListObject getRootElement() {
        return rootElement;
    }

    public void setRootElement(PListObject rootElement) {
        this.rootElement = rootElement;
    }
}

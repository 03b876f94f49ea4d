// Stand-in for a plist parser that no package registry serves: a small working replacement on the
// platform's SAX parser, reading <array>, <dict>, <key>, <string> and <integer>.
package com.longevitysoft.android.xml.plist;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /** Fills the handler's PList; a file that can't be read as XML throws IllegalStateException. */
    public void parse(InputStream source) {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        } catch (Exception e) {
            throw new IllegalStateException("Malformed plist", e);
        }
    }
}

// Stand-in for a plist parser that no package registry serves: a small working replacement on the
// platform's SAX parser, reading <array>, <dict>, <key>, <string> and <integer>.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class PListXMLHandler extends DefaultHandler {
    private final PList plist = new PList();
    private final Deque<PListObject> open = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private String key;

    public PList getPlist() {
        return plist;
    }

    /** The plist DTD is not fetched. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("array") || qName.equals("dict")) {
            PListObject container = qName.equals("array") ? new Array() : new Dict();
            attach(container);
            open.push(container);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("array") || qName.equals("dict")) {
            open.pop();
        } else if (qName.equals("key")) {
            key = text.toString();
        } else if (qName.equals("string") || qName.equals("integer")) {
            com.longevitysoft.android.xml.plist.domain.String leaf = new com.longevitysoft.android.xml.plist.domain.String();
            leaf.setValue(text.toString());
            attach(leaf);
        }
    }

    private void attach(PListObject object) {
        PListObject parent = open.peek();
        if (parent == null) {
            plist.setRootElement(object);
        } else if (parent instanceof Array) {
            ((Array) parent).add(object);
        } else {
            ((Dict) parent).put(key, object);
        }
    }
}

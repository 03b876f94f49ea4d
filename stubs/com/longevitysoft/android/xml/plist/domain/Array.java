// Stand-in for a plist parser that no package registry serves: a small working replacement on the
// platform's SAX parser, reading <array>, <dict>, <key>, <string> and <integer>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends ArrayList<PListObject> implements PListObject {
}

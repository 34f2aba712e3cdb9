/*
 * Turns an XML stream into a list of HelperRowBean rows with a pull parser, one bean per Raw
 * element, filled from its Icon, Title, SubTitle, Description and SubRaw/ChildText children. Two
 * cursors, raw and child, hold the row and the sub-row being built, and a row joins the list at
 * its closing Raw tag. Icon text names a drawable, which getDrawableIdByResoureName resolves by
 * reflection on R.drawable. Any exception ends parsing, and the rows gathered so far are returned.
 */
package com.syrerel.util;

import android.util.Xml;

import com.syrerel.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XMLParser {
    public static List<HelperRowBean> getHelperRows(InputStream xml) {

        // Stays null until START_DOCUMENT, so a stream that fails before that point returns null
        // rather than an empty list.
        List<HelperRowBean> mRows = null;
        HelperRowBean raw = null;
        ArrayList<HelperRowBean.SubBean> child = null;

        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        try {
            // 设置输入流 并指明编码方式
            parser.setInput(xml, "UTF-8");

            int eventType = parser.getEventType();

            // nextText() on Icon, Title and the other text elements consumes through that
            // element's end tag, so only Raw and SubRaw end tags reach the END_TAG branch.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    mRows = new ArrayList<HelperRowBean>();
                    break;
                case XmlPullParser.START_TAG:
                    // Child elements assume an open Raw, and ChildText assumes an open SubRaw;
                    // outside them raw or child is null, and the resulting exception stops the
                    // parse.
                    if ("Raw".equals(parser.getName())) {
                        raw = new HelperRowBean();
                    } else if ("Icon".equals(parser.getName())) {
                        Integer iconId = getDrawableIdByResoureName(parser.nextText());
                        raw.setIcon(iconId);
                    } else if ("Title".equals(parser.getName())) {
                        for (int attrIndex=0;attrIndex<parser.getAttributeCount();attrIndex++) {
                            if (parser.getAttributeName(attrIndex).equals("color")) {
                                // The colour is parsed as hex and forced opaque: "ff0000" gives
                                // 0x00ff0000, and OR with 0xff000000 gives 0xffff0000. An
                                // eight-digit value of 80000000 or above does not fit an int, so
                                // parseInt throws and the parse ends.
                                int color = Integer.parseInt(parser.getAttributeValue(attrIndex),16);
                                raw.setTitleColor(0xff000000|color);
                                break;
                            }
                        }
                        // The colour is read first because attributes are only available while the
                        // parser sits on the start tag, before nextText() moves past it.
                        raw.setTitle(parser.nextText());
                    } else if ("SubTitle".equals(parser.getName())) {
                        raw.setSubTitle(parser.nextText());
                    } else if ("Description".equals(parser.getName())) {
                        raw.setDescription(parser.nextText());
                    } else if ("SubRaw".equals(parser.getName())) {
                        child = new ArrayList<HelperRowBean.SubBean>();
                        raw.addSubRaw(child);
                    } else if ("ChildText".equals(parser.getName())) {
                        // Only an align value of exactly "right" sets right alignment; any other
                        // value, or no align attribute, leaves it false.
                        boolean bRightAlign = false;
                        for (int attrIndex=0;attrIndex<parser.getAttributeCount();attrIndex++) {
                            if (parser.getAttributeName(attrIndex).equals("align")) {
                                if ("right".equals(parser.getAttributeValue(attrIndex))) {
                                    bRightAlign = true;
                                }
                                break;
                            }
                        }

                        HelperRowBean.SubBean subBean = new HelperRowBean.SubBean(parser.nextText(),bRightAlign);
                        child.add(subBean);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("Raw".equals(parser.getName())) {
                        mRows.add(raw);
                        raw = null;
                    } else if ("SubRaw".equals(parser.getName())) {
                        child = null;
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRows;
    }

    /**
     * Looks up a public static field of R.drawable named resName and reads its int value;
     * getInt(null) works because the field is static. An unknown name or a failed read is printed
     * and yields 0.
     */
    public static int getDrawableIdByResoureName(String resName){
        Field field;
        int integer = 0;
        try {
            field = R.drawable.class.getField(resName);
            field.setAccessible(true);
            try {
                integer = field.getInt(null);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return integer;
    }
}

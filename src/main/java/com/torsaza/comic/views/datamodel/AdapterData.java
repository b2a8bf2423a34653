/*
 * Holds one list row's text, image source and layout ids, and turns it into an XML fragment and
 * back. toXMLString fills the fixed template with title, desc, imgUri and the two resource ids.
 * initFromXML pulls each value out again by its tags. AdapterDataList nests these fragments inside
 * its own element.
 */
package com.torsaza.comic.views.datamodel;

import com.torsaza.utils.StringUtils;

public class AdapterData {
    /**
     * Tags resId and iresId carry otherResid and iconResid; neither index nor extra has a slot in
     * this template.
     */
    private static String xmlFormat = "<AdapterData><title>%s</title>"
            + "<desc>%s</desc>" + "<imgUri>%s</imgUri>" + "<resId>%d</resId>"
            + "<iresId>%d</iresId>" + "</AdapterData>";
    /**
     * Position in the owning AdapterDataList; the one-argument add there overwrites it with the
     * list size.
     */
    public int index = 0;
    public String title = "";
    public String desc = "";
    public String imgUri = "";// 如果为null, 则使用iconResid作为图片.
    /**
     * A layout resource that replaces the adapter's default row layout; -1 keeps the default.
     */
    public int otherResid = -1;
    /**
     * Image resource used when imgUri gives no picture; -1 means none.
     */
    public int iconResid = -1;
    public Object extra = null;

    /**
     * Leaves index at 0; the overloads that take an index run this and then set it.
     */
    public AdapterData(String _title, String _desc, String _imgUri,
            int _otherResid, int _iconResid, Object _extra) {
        title = _title;
        desc = _desc;
        imgUri = _imgUri;
        otherResid = _otherResid;
        iconResid = _iconResid;
        extra = _extra;
    }

    /**
     * 初始化默认数据.
     *
     * @param _title
     * @param _desc
     * @param _imgUri
     * @param _otherResid
     * @param _iconResid
     */
    public AdapterData(int _index, String _title, String _desc, String _imgUri,
            int _otherResid, int _iconResid) {
        // Same as the seven-argument form, with extra left null.
        this(_index, _title, _desc, _imgUri, _otherResid, _iconResid, null);
    }

    /**
     * 初始化自定义额外数据.
     *
     * @param _title
     * @param _desc
     * @param _imgUri
     * @param _otherResid
     * @param _iconResid
     * @param _extra
     */
    public AdapterData(int _index, String _title, String _desc, String _imgUri,
            int _otherResid, int _iconResid, Object _extra) {
        this(_title, _desc, _imgUri, _otherResid, _iconResid, _extra);
        index = _index;
    }

    public String toXMLString() {
        return String.format(xmlFormat, title, desc, imgUri, otherResid,
                iconResid);
    }

    public static AdapterData initFromXML(String xml) {
        if (xml != null) {
            // toXMLString writes a null imgUri, which means the icon, as the text "null".
            String imgUri = StringUtils.getStringBetween(xml, "<imgUri>", "</imgUri>");
            // -1 is passed with each resource id text to its parser, the same value the fields use
            // for unset. extra is not restored, so it comes back null.
            return new AdapterData(StringUtils.getIntegerBetween(xml,
                    "<index>", "</index>"), StringUtils.getStringBetween(xml,
                    "<title>", "</title>"), StringUtils.getStringBetween(xml,
                    "<desc>", "</desc>"), "null".equals(imgUri) ? null : imgUri, StringUtils.parseIntegerFromString(
                    StringUtils.getStringBetween(xml, "<resId>", "</resId>"), -1),
                    StringUtils.parseIntegerFromString(StringUtils
                            .getStringBetween(xml, "<iresId>", "</iresId>"), -1));
        }
        // Null input gives null, and AdapterDataList skips such results.
        return null;
    }
}
